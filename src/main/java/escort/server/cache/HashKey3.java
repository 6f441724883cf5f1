/*
 * Packs three values into a HashMap key whose hash is fixed at construction, so the values must
 * not change later; equality needs all three positions equal in order.
 */
package escort.server.cache;

/**
 * Minimal composite key implementation to work as a HashMap key.
 * Objects used as a key, must be immutable.
 */
public class HashKey3 implements Cloneable {

	private final int hashCode;
	private final Object value1;
	private final Object value2;
	private final Object value3;

	public HashKey3(final Object value1, final Object value2, final Object value3) {
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		// Example: hashes 1, 2, 3 give (1 * 31 + 2) * 31 + 3 = 1026; large hashes wrap around in
		// int arithmetic. A null value throws here.
		this.hashCode = (value1.hashCode() * 31 + value2.hashCode()) * 31 + value3.hashCode();
	}

	public int hashCode() {
		return hashCode;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof HashKey3)) {
			return false;
		}
		HashKey3 that = (HashKey3) obj;
		return this.value1.equals(that.value1) && this.value2.equals(that.value2) && this.value3.equals(that.value3);
	}

	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder("Key3[");
		stringBuilder.append(value1);
		stringBuilder.append(',');
		stringBuilder.append(value2);
		stringBuilder.append(',');
		stringBuilder.append(value3);
		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	@Override
	public HashKey3 clone() {
		// New key over the same value references.
		return new HashKey3(value1, value2, value3);
	}
}

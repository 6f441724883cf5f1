/*
 * Pairs two values into a HashMap key whose hash, 31 * hash1 + hash2, is fixed in the constructor,
 * so changing a value later leaves the key in the wrong bucket.
 */
package escort.server.cache;

/**
 * Minimal composite key implementation to work as a HashMap key.
 * Objects used as a key, must be immutable.
 */
public class HashKey2 implements Cloneable {

	private final int hashCode;
	private final Object value1;
	private final Object value2;

	public HashKey2(final Object value1, final Object value2) {
		this.value1 = value1;
		this.value2 = value2;
		// Neither value may be null: this line and equals() both dereference them.
		this.hashCode = value1.hashCode() * 31 + value2.hashCode();
	}

	public int hashCode() {
		return hashCode;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof HashKey2)) {
			return false;
		}
		HashKey2 that = (HashKey2) obj;
		return this.value1.equals(that.value1) && this.value2.equals(that.value2);
	}

	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder("Key2[");
		stringBuilder.append(value1);
		stringBuilder.append(',');
		stringBuilder.append(value2);
		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	@Override
	public HashKey2 clone() {
		// Shares the same value references; only the key object is new.
		return new HashKey2(value1, value2);
	}
}

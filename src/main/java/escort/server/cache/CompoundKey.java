package escort.server.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * Class to use as a composite hash-map cache key.
 * It can be used to implement a search key, which can match other keys using the {@link CompoundKey#ANY_KEY}
 * on some of the positions.
 */
public class CompoundKey implements Cloneable {

	/**
	 * To use as a search key. Matches on any value of the corresponding key.
	 * F.ex. {@code new Key("blue", ANY, null)} would match both {@code new Key("blue", 5, null)}
	 * and {@code new Key("blue", 6, null)} and {@code new Key("blue", null, null)},
	 * but not {@code new Key("red", 5, null)} or {@code new Key("blue", "five", null)}
	 */
	public static final Object ANY_KEY = new Object() {
		public String toString() {return "ANY"; };
	};
	
	/**
	 * Special token object to compare keys of different length
	 */
	private static final Object MISSING_KEY = new Object() {
		// equals always returns false, so a missing position can never equal a real value.
		@Override
		public boolean equals(Object obj) {
			return false;
		}
	};
	
	private final Object[] values;
	
	/**
	 * The array is stored without copying, so changing it afterwards changes both equality and the
	 * cached hash.
	 */
	public CompoundKey(final Object... values) {
		this.values = values;
	}

	/**
	 * Similar to {@link #equals(Object)}, but also matches any instances of these keys.<br>
	 * F.ex. specifying {@link #ANY_KEY} will cause matching on any corresponding value
	 * of the other key.
	 * @param otherObject key to match against
	 * @return true if the keys match
	 */
	public boolean matches(final Object otherObject) {
		if (otherObject == null || !(otherObject instanceof CompoundKey)) {
			return false;
		}
		final CompoundKey other = (CompoundKey) otherObject;
		final int thisKeyLength = this.values.length;
		final int otherKeyLength = other.values.length;
		final int maxLength = Math.max(thisKeyLength, otherKeyLength);
		for (int valueIndex = 0; valueIndex < maxLength; valueIndex++) {
			// Taking the value from a position which might be outside of the key:
			final Object value1 = valueIndex < thisKeyLength ? this.values[valueIndex] : MISSING_KEY;
			// An ANY_KEY in this key matches even positions the other key lacks, so ("a", ANY)
			// matches ("a").
			if (value1 == CompoundKey.ANY_KEY) {
				continue;
			}
			// When this key is longer and its extra value is not ANY_KEY, the keys do not match.
			if (valueIndex >= otherKeyLength) {
				return false;
			}
			final Object value2 = other.values[valueIndex];
			if (value2 == CompoundKey.ANY_KEY) {
				continue;
			}
			if (!Objects.equals(value1, value2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A value of zero means not yet computed; when the real hash is 0 it is computed again on
	 * every call.
	 */
	private int hashCode = 0;
	@Override
	public int hashCode() {
		if (this.hashCode == 0) {
			this.hashCode = Arrays.hashCode(this.values);
		}
		return this.hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
		     return true;
		 }
		if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
		final CompoundKey other = (CompoundKey) obj;
		if (values.length != other.values.length) {
			return false;
		}
		// ANY_KEY entries make equals looser than the hash: ("a", ANY) equals ("a", 5), yet the
		// two hashes usually differ.
		return this.matches(other);
	}
	
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder("Key[");
		for (int index = 0; index < values.length; index++) {
			if (index > 0) {
				stringBuilder.append(',');
			}
			stringBuilder.append(this.values[index]);
		}
		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	@Override
	public CompoundKey clone() throws CloneNotSupportedException {
		return new CompoundKey(Arrays.copyOf(this.values, this.values.length));
	}

	public Object getValue(final int index) {
		return this.values[index];
	}
}

package escort.wf.disp.db;

/**
 * Converts values read with ResultSet.getObject to the boxed types the models use. A SQL NULL
 * stays null instead of becoming 0; any numeric type the driver returns (int2, int4, int8,
 * numeric) is narrowed to the target type.
 */
final class JdbcValueConverter {

	private JdbcValueConverter() {
	}

	static Integer convertToInteger(Object value) {
		if (value == null) {
			return null;
		}
		// intValue drops fractions and wraps values out of range: numeric 3.9 gives 3, int8
		// 4294967297 gives 1.
		return toNumber(value).intValue();
	}

	static Short convertToShort(Object value) {
		if (value == null) {
			return null;
		}
		// shortValue also wraps: 70000 gives 4464.
		return toNumber(value).shortValue();
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		// Anything other than a Number, text included, is rejected here.
		throw new IllegalArgumentException("Not a numeric column value: " + value + " ("
				+ value.getClass().getName() + ")");
	}
}

package escort.wf.disp.db;

/**
 * SQL expression to retrieve next sequence value
 */
class NextInSequence extends SqlExpression {

	/* Sequence name */
	public NextInSequence(String sequenceName) {
		super(sequenceName);
	}
	
	@Override
	public String toString() {
		// The name is placed inside quotes unescaped, so it must not contain a single quote.
		return "nextval('" + expression + "')";
	}
}

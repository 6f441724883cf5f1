/*
 * Wraps raw SQL text so that SaveBatchSqlBuilder.addValue writes it unquoted through its toString
 * fallback.
 */
package escort.wf.disp.db;

class SqlExpression {
    protected final String expression;
    public SqlExpression(String expression) {
        this.expression = expression;
    }
    @Override
    public String toString() {
        return expression;
    }
}

/*
 * Strict greater-than, passing the operands to greaterThan in order; its inverted operator is Lt.
 */
package escort.wf.disp.exparser.operators;

public class Gt extends GreaterOrLess
{
    @Override
    protected boolean compute(Object value1, Object value2)
    {
        return greaterThan(value1, value2);
    }

    @Override
    public Class<?> getInvertedOperator()
    {
        return Lt.class;
    }
}

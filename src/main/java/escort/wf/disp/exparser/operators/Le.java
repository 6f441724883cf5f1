/*
 * Less-or-equal, computed as not (a > b), so null <= null is true; its inverted operator is Ge.
 */
package escort.wf.disp.exparser.operators;

public class Le extends GreaterOrLess
{
    @Override
    protected boolean compute(Object value1, Object value2)
    {
        return !greaterThan(value1, value2);
    }
    
    @Override
    public Class<?> getInvertedOperator()
    {
        return Ge.class;
    }
}

/*
 * Greater-or-equal, computed as not (b > a) with greaterThan, so null >= null is true; its
 * inverted operator is Le.
 */
package escort.wf.disp.exparser.operators;

public class Ge extends GreaterOrLess
{
    @Override
    protected boolean compute(Object value1, Object value2)
    {
        return !greaterThan(value2, value1);
    }
    
    @Override
    public Class<?> getInvertedOperator()
    {
        return Le.class;
    }
}

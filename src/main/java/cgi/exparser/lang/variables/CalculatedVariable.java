/*
 * Wraps an evaluatable and caches its first result until recalculate clears it. createFrom returns
 * an evaluatable that is already Recalculatable unchanged and wraps any other. getEvaluatable
 * offers the parser context the inner evaluatable when that already recalculates, otherwise this
 * wrapper. equals and hashCode compare only the wrapped evaluatable, so two wrappers around equal
 * evaluatables are equal.
 */
package cgi.exparser.lang.variables;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Recalculatable;

public class CalculatedVariable<C> implements Recalculatable<C>, HasEvaluatable<C> {

    /**
     * A sentinel distinct from null, so a null result is cached as well and not recomputed.
     */
    private static final Object NOT_A_VALUE = CalculatedVariable.class;

    private Evaluatable<C> evaluatable;
    private Object value = NOT_A_VALUE;

    private CalculatedVariable(Evaluatable<C> evaluatable) {
        this.evaluatable = evaluatable;
    }

    public void setEvaluatable(Evaluatable<C> evaluatable){
        this.evaluatable = evaluatable;
        recalculate();
    }


    /**
     * Is the evaluatable a RecalculatableEvaluatable?
     * Try to reuse, or  wrap it in a CalculatedVariable
     * @param evaluatable to resolve
     * @param <S> shared data type
     */
    public static <S> Recalculatable<S> createFrom(Evaluatable<S> evaluatable) {

        if (evaluatable instanceof Recalculatable) {
            return (Recalculatable<S>) evaluatable;
        }

        return new CalculatedVariable<>(evaluatable);
    }

    @Override
    public void recalculate() {
        // Only this wrapper's cache is cleared; the wrapped evaluatable is not told to
        // recalculate.
        value = NOT_A_VALUE;

        // Dont recurse.
    }

    @Override
    public Object evaluate(C executionContext) {

        // The execution context is used only on the first call after creation or recalculate;
        // later calls return the cached value whatever context they pass.
        if (value == NOT_A_VALUE) {
            value = evaluatable.evaluate(executionContext);
        }

        return value;
    }

    @Override
    public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {

        // An inner evaluatable that already caches needs no extra caching layer, so it is offered
        // in place of this wrapper.
        if (evaluatable instanceof Recalculatable) {
            return parserContext.reuse(evaluatable);
        }

        return parserContext.reuse(this);
    }

    @Override
    public String toString() {
        return evaluatable.toString();
    }

    @Override
    public int hashCode() {
        return evaluatable == null ? 0 : evaluatable.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        @SuppressWarnings("unchecked")
        final CalculatedVariable<C> other = (CalculatedVariable<C>) obj;
        return evaluatable == null ? other.evaluatable == null : evaluatable.equals(other.evaluatable);
    }
}

package cgi.exparser.util;

import cgi.exparser.lang.Evaluatable;

/**
 * Empty implementation of the EvaluatableCache
 *
 * @param <C> execution context object type.
 */
public class EvaluatableNoCacheImpl<C> implements EvaluatableCache<C> {

    @Override
    public Evaluatable<C> get(Object formula) {
        // Always a miss, so every formula is parsed anew.
        return null;
    }

    @Override
    public void add(Object formula, Evaluatable<C> evaluatable) {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void clear() {
    }
}

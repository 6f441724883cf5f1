/*
 * Caches evaluatables in a HashMap keyed by the formula object, so lookups depend on the key's
 * equals and hashCode; get returns null for an unknown formula.
 */
package cgi.exparser.util;

import cgi.exparser.lang.Evaluatable;

import java.util.HashMap;
import java.util.Map;

/**
 * Map implementation of the EvaluatableCache
 *
 * @param <C> execution context object type.
 */
public class EvaluatableCacheImpl<C> implements EvaluatableCache<C> {

    private Map<Object, Evaluatable<C>> evaluatableMap = new HashMap<>();

    @Override
    public Evaluatable<C> get(Object formula) {
        return evaluatableMap.get(formula);
    }

    @Override
    public void add(Object formula, Evaluatable<C> evaluatable) {
        // Adding an equal formula key again replaces the earlier evaluatable.
        evaluatableMap.put(formula, evaluatable);
    }

    @Override
    public int size() {
        return evaluatableMap.size();
    }

    @Override
    public void clear() {
        evaluatableMap.clear();
    }
}

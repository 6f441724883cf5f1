package cgi.exparser.util;

import cgi.exparser.lang.Evaluatable;

/**
 * Caching mechanism for the parser to speedup parsing of repeated expressions.
 *
 * @param <C> execution context type
 */
public interface EvaluatableCache<C> {

    /**
     * Returns null when there is no entry. Callers must treat that as a miss and parse the
     * formula.
     */
    Evaluatable<C> get(Object formula);

    void add(Object formula, Evaluatable<C> evaluatable);

    int size();

    void clear();
}

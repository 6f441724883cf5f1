/*
 * Marker for context-free evaluatables, which the expression nodes evaluate with a null context
 * when folding.
 */
package cgi.exparser.lang;

public interface Immutable <C> extends Evaluatable <C> {
}

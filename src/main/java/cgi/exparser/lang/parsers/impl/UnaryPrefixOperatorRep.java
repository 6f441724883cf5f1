/*
 * Holds a chain of prefix operators, each node linked to the one added before it. applyOperator
 * wraps the source in this node's operator first, then lets the earlier node wrap that result. So
 * for nodes "-" then "!", x becomes -(!x).
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.expressions.UnaryOperatorExpression;
import cgi.exparser.lang.operators.UnaryPrefixOperator;

class UnaryPrefixOperatorRep<C> {

    private UnaryPrefixOperator<C> operator;
    private UnaryPrefixOperatorRep<C> previous;

    UnaryPrefixOperatorRep(UnaryPrefixOperator<C> operator, UnaryPrefixOperatorRep<C> previous) {
        this.operator = operator;
        this.previous = previous;
    }

    Evaluatable<C> applyOperator(Evaluatable<C> source) {
        Evaluatable<C> result = new UnaryOperatorExpression<C>(operator, source);

        if (previous != null) {
            result = previous.applyOperator(result);
        }

        // Release self:
        operator = null;
        // Clearing both fields makes each node usable for one application only.
        previous = null;

        return result;
    }
}

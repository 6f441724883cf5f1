/*
 * Access to the separate registries for variables, methods and the three operator kinds, plus
 * registration shortcuts; ParserContextImpl implements it and returns itself from getLangRegistry.
 */
package cgi.exparser.context;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.operators.Operator;
import cgi.exparser.lang.operators.UnaryPrefixOperator;
import cgi.exparser.lang.operators.UnarySuffixOperator;

public interface LangRegistry<C> {

    VariableRegistry<C> getVariableRegistry();

    MethodRegistry<C> getMethodRegistry();

    OperatorRegistry<UnaryPrefixOperator<C>> getUnaryPrefixOperatorRegistry();

    OperatorRegistry<UnarySuffixOperator<C>> getUnarySuffixOperatorRegistry();

    OperatorRegistry<BinaryOperator<C>> getBinaryOperatorRegistry();

    void registerMethod(String name, Method<C> method);

    /**
     * In ParserContextImpl this routes by operator type and throws ParserException for any other
     * type.
     */
    void registerOperator(String name, Operator operator);

    void registerVariable(String name, Evaluatable<C> variable);

}

/*
 * Contract of a parser setup: resolvers, registration of methods, operators and variables, access
 * to the parser and the registries, and sharing of equal Evaluatable instances.
 */
package cgi.exparser;

import cgi.exparser.context.LangRegistry;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.operators.Operator;

public interface ParserContext<C> {

    void setVariableResolver(VariableResolver<C> resolver);

    void setMethodResolver(MethodResolver<C> resolver);

    void registerMethod(String name, Method<C> method);

    void registerOperator(String name, Operator operator);

    void registerVariable(String name, Evaluatable<C> variable);

    public ExpressionParser<C> getParser();

    LangRegistry<C> getLangRegistry();

    /**
     * Returns either the argument or an earlier instance that stands in for it.
     */
    Evaluatable<C> reuse(Evaluatable<C> evaluatable);
}

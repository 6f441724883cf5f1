/*
 * Parses an identifier and resolves it either to a method call or to a variable reference. An
 * identifier starts with an ASCII letter or underscore and continues with letters, digits or
 * underscores. If a list follows, possibly after whitespace, the name is looked up in the method
 * registry and becomes a call, with a separate no-arguments form for an empty list. Otherwise the
 * name is looked up as a variable. Unknown names throw a ParserException, and input that does not
 * start with an identifier yields null without consuming anything.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.LangRegistry;
import cgi.exparser.context.MethodRegistry;
import cgi.exparser.context.ParserProvider;
import cgi.exparser.context.VariableRegistry;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.expressions.MethodCallExpression;
import cgi.exparser.lang.expressions.NoArgsMethodCallExpression;
import cgi.exparser.lang.expressions.VariableReference;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

import java.util.List;

public class NamedExpressionParser<C> extends AbstractParser implements EvaluatableParser<C> {

	private static final StringProgressor.CharTester FIRST_CHAR_TESTER = ch -> ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_';

	private static final StringProgressor.CharTester NAME_CHAR_TESTER = ch -> FIRST_CHAR_TESTER.isAcceptable(ch) || ('0' <= ch && ch <= '9');

	private ListParser<C> listParser;

	private MethodRegistry<C> methodRegistry;

	private VariableRegistry<C> variableRegistry;

	public <T extends LangRegistry<C> & ParserProvider<C>> void init(T context) {
		methodRegistry = context.getMethodRegistry();
		variableRegistry = context.getVariableRegistry();
		listParser = context.getListParser();
	}

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
	      if (FIRST_CHAR_TESTER.isAcceptable(progressor.probe())) {
	    	  String identifier = progressor.next(NAME_CHAR_TESTER);
	  		  // Skipping whitespace here lets "f (1)" parse as a call just like "f(1)".
	  		  progressor.skipWhiteSpace();
	    	  List<Evaluatable<C>> methodArgumentList = listParser.parse(progressor);
	    	  // A non-null list, even an empty one, marks a method call; null means no list start
	    	  // character followed, so the name is treated as a variable.
	    	  if (methodArgumentList != null) {
	    		  Method<C> method = methodRegistry.lookup(identifier);
	    		  if (method == null) {
	    			  throw new ParserException("Reference to an unknown method: " + identifier);
   			   	  }
	    		  if (methodArgumentList.isEmpty()) {
	    			  return new NoArgsMethodCallExpression<C>(method);
	    		  } else {
	    			  return new MethodCallExpression<C>(method, methodArgumentList);
	    		  }
	    	  } else {
		    	  Evaluatable<C> variable = variableRegistry.lookup(identifier);
		    	  if (variable == null) {
		    		  throw new ParserException("Reference to an unknown variable: " + identifier);
		    	  }
		    	  return new VariableReference<C>(variable);
	    	  }
	      }
	      return null;
	}

}

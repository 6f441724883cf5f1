/*
 * Copies the heavy-optimization flag from the parser configuration it was built with onto any
 * binary operator passed to configureOperator.
 */
package cgi.exparser.lang.operators;

import cgi.exparser.context.ParserConfig;

public class BinaryOperatorConfigurer<C> {
	private ParserConfig parserConfig;

	public BinaryOperatorConfigurer(ParserConfig parserConfig) {
		this.parserConfig = parserConfig;
	}

	public void configureOperator(BinaryOperator<C> operator) {
		operator.setUseHeavyOptimization(parserConfig.isUseHeavyOptimization());
	}
}

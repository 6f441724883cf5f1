/*
 * Copies the heavy-optimization flag from the parser configuration it was built with onto any
 * AbstractMethod passed to configureMethod.
 */
package cgi.exparser.lang.methods;

import cgi.exparser.context.ParserConfig;

public class MethodConfigurer<C> {
	private ParserConfig parserConfig;

	public MethodConfigurer(ParserConfig parserConfig) {
		this.parserConfig = parserConfig;
	}

	public void configureMethod(AbstractMethod<C> method) {
		method.setUseHeavyOptimization(parserConfig.isUseHeavyOptimization());
	}
}

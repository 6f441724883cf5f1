/*
 * Narrows an operator registry to unary suffix operators and adds no behaviour beyond the
 * inherited OperatorRegistry.
 */
package cgi.exparser.context;

import cgi.exparser.lang.operators.UnarySuffixOperator;

class UnarySuffixOperatorRegistry <C, O extends UnarySuffixOperator<C>> extends OperatorRegistry <O>{
	UnarySuffixOperatorRegistry (LangRegistryConfig registryConfig) {
		super(registryConfig);
	}
}

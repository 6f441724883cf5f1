/*
 * Operator registry for binary operators that passes each operator to a BinaryOperatorConfigurer
 * built from the parser config before the usual registration.
 */
package cgi.exparser.context;

import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.operators.BinaryOperatorConfigurer;

public class BinaryOperatorRegistry<C, O extends BinaryOperator<C>> extends OperatorRegistry<O> {

    private final BinaryOperatorConfigurer<C> binaryOperatorConfigurer;

    BinaryOperatorRegistry(LangRegistryConfig registryConfig,
            BinaryOperatorConfigurer<C> binaryOperatorConfigurer) {
        super(registryConfig);
        this.binaryOperatorConfigurer = binaryOperatorConfigurer;
    }

    @Override
    public void register(String name, O operator) {

        // Runs before super.register names and stores the operator, so extract never returns an
        // operator that skipped the configurer.
        binaryOperatorConfigurer.configureOperator(operator);

        super.register(name, operator);
    }
}

/*
 * Evaluates a formula against the dispatch context and branches on its boolean result: true
 * follows the next rule, false the alternative. Before evaluating, progress pushes a proxy onto
 * the context's execution stack, and it then stores the outcome in that proxy so the proxy prints
 * the rule together with its result. setExpression must run before progress, because the formula
 * is built only there.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.Formula;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalRule extends BaseRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicalRule.class);

    private Formula formula;

    @Override
    public BaseRule progress(DispContext dispContext) {
        // The proxy is stacked before evaluation, so if evaluation throws it stays on the stack
        // with a null result.
        LogicalRuleProxy logicalRuleProxy = new LogicalRuleProxy();
        dispContext.addToExecutionStack(logicalRuleProxy);
        Object logicalResult = formula.evaluate(dispContext);
        // instanceof is false for null, so a null formula result also takes this error branch.
        if (!(logicalResult instanceof Boolean)) {
            throw new DispException("{}: Formula result is not a boolean {}", dispContext, this);
        } else {
            boolean goNext = (Boolean)logicalResult;
            logicalRuleProxy.setEvalResult(goNext);
            return goNext ? getNext() : getAlternative();
        }
    }

    /**
     * Each call replaces the formula with a new one parsed from the given text.
     */
    public void setExpression(String expression) { this.formula = new Formula(expression); }

    @Override
    public void initialize(ClientContext clientContext) { }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        collector.append(",").append(formula);
        return collector;
    }

    protected Formula getFormula() { return formula; }

    class LogicalRuleProxy {
        private Boolean evalResult;

        public void setEvalResult(Boolean evalResult) { this.evalResult = evalResult; }

        @Override
        public String toString() {
            StringBuilder result = LogicalRule.this.toString(null);
            // Appends, for example, " { => true }" after the rule's description, or " { => null }"
            // if no result was recorded.
            result.append(" { => ").append(evalResult).append(" }");
            return result.toString();
        }
    }
}

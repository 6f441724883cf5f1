/*
 * Evaluates a formula, stores the result in a diagram variable slot and then continues with the
 * next rule. setName must run before initialize, which resolves the upper-cased name to a slot
 * index through the client context's variable resolver; progress then writes by that index. A
 * proxy is pushed onto the execution stack so the trace shows the rule together with the value it
 * produced.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.Formula;

import java.sql.Timestamp;
import java.util.Date;

public class AssignmentRule extends BaseRule implements ClientContextAware {
    private String name;
    private int variableIndex;
    private Formula formula;

    @Override
    public BaseRule progress(DispContext dispContext) {
        VarAssignmentRuleProxy assignmentRuleProxy = new VarAssignmentRuleProxy();
        // The proxy is pushed before evaluation, so if the formula throws, the trace shows NOT
        // EVALUATED for this rule.
        dispContext.addToExecutionStack(assignmentRuleProxy);
        Object value = formula.evaluate(dispContext);
        if (value != null) {
            // Empty strings become null, timestamps become plain dates
            Class<?> valueClazz = value.getClass();
            // These are exact class checks: an empty String is stored as null, and a Timestamp
            // becomes a java.util.Date with the same millisecond time.
            if (valueClazz == String.class) {
                if (value.toString().isEmpty()) {
                    value = null;
                }
            } else if (valueClazz == Timestamp.class) {
                value = new Date(((Timestamp) value).getTime());
            }
        }
        dispContext.setDiagramVariable(variableIndex, value);
        assignmentRuleProxy.setEvalResult(value);
        return getNext();
    }

    public void setName(String name) {
        // The name is upper-cased so the resolver lookup uses AMOUNT for amount; a null name
        // throws here.
        this.name = name.toUpperCase();
    }

    public void setExpression(String expression) {
        formula = new Formula(expression);
    }

    @Override
    public void initialize(ClientContext clientContext) {
        Integer foundIndex = clientContext.getVariableResolver().getDiagramVariableIndex(name);
        if (foundIndex == null) {
            throw new DispException("Can't locate assignment variable: ", this);
        }
        variableIndex = foundIndex;
    }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        collector.append(",").append(name).append("=").append(formula);
        return collector;
    }

    class VarAssignmentRuleProxy {
        private Object evalResult = "NOT EVALUATED";

        public void setEvalResult(Object evalResult) {
            this.evalResult = evalResult;
        }

        @Override
        public String toString() {
            StringBuilder collector = AssignmentRule.this.toString(null);
            collector.append(" { => ").append(evalResult).append(" }");
            return collector.toString();
        }
    }
}

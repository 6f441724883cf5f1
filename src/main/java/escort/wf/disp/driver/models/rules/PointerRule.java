package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.context.DispContext;

/**
 * Named jump inside a diagram: the flow goes on at the connector it points to. The connector is
 * stored as the alternative, as with track pointers and subroutine calls; a pointer saved with its
 * connector as the next rule goes on there.
 */
public class PointerRule extends BaseRule {
    private String name;

    @Override
    public BaseRule progress(DispContext dispContext) {
        // Always called first, so whatever the base progress does still happens when the connector
        // is taken.
        BaseRule nextRule = super.progress(dispContext);
        BaseRule connectorRule = getAlternative();
        // Falls back to the next rule only when no connector is set as the alternative.
        return connectorRule != null ? connectorRule : nextRule;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public StringBuilder toString(StringBuilder collector) { return super.toString(collector).append(",-->").append(name); }
}

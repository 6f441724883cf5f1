/*
 * Placeholder rule used while wiring a chain from stored item ids: it holds the ids of the next
 * and other items and the real rule it represents. initializeTargetRule looks both ids up in a map
 * of rules and sets them on the target. setNext and setAlternative are overridden to write to the
 * target rather than to this placeholder, and to replace any placeholder found with its own
 * target. The target must be set first, since both setters dereference it.
 */
package escort.wf.disp.driver.models.rules;

import java.util.Map;

public class BaseRuleProxy extends BaseRule {
    private Integer nextItemId;
    private Integer otherItemId;
    private BaseRule targetRule;
    private short ruleType;
    private String diagramCode;

    public Integer getNextItemId() {
        return nextItemId;
    }

    public void setNextItemId(Integer nextItemId) {
        this.nextItemId = nextItemId;
    }

    public Integer getOtherItemId() {
        return otherItemId;
    }

    public void setOtherItemId(Integer otherItemId) {
        this.otherItemId = otherItemId;
    }

    public BaseRule getTargetRule() {
        return targetRule;
    }

    public void setTargetRule(BaseRule targetRule) {
        this.targetRule = targetRule;
    }

    public short getRuleType() {
        return ruleType;
    }

    public void setRuleType(short ruleType) {
        this.ruleType = ruleType;
    }

    public String getDiagramCode() {
        return diagramCode;
    }

    public void setDiagramCode(String diagramCode) {
        this.diagramCode = diagramCode;
    }

    public BaseRule initializeTargetRule(Map<Integer, BaseRule> ruleMap) {
        setNext(ruleMap.get(nextItemId));
        setAlternative(ruleMap.get(otherItemId));

        // Returns the wired real rule, so it can be used in place of this placeholder.
        return targetRule;
    }

    @Override
    public void setNext(BaseRule next) {
        if (next instanceof BaseRuleProxy) {
            targetRule.setNext(((BaseRuleProxy) next).getTargetRule());
        } else {
            targetRule.setNext(next);
        }
    }

    @Override
    public void setAlternative(BaseRule alternative) {
        if (alternative instanceof BaseRuleProxy) {
            targetRule.setAlternative(((BaseRuleProxy) alternative).getTargetRule());
        } else {
            targetRule.setAlternative(alternative);
        }
    }
}

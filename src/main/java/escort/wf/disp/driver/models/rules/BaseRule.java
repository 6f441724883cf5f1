/*
 * Base node of the rule chain: each rule links to a next rule and an alternative and belongs to a
 * diagram. launch drives a chain by calling progress repeatedly, each call returning the rule to
 * run next, until one returns null. The base progress only records the rule on the context's
 * execution stack and follows next. Subclasses override progress to act and may record a proxy
 * instead of themselves, and they extend the short label built by toString(StringBuilder).
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.Diagram;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseRule.class);

    private int id;
    private int trackCode;
    private BaseRule next;
    private BaseRule alternative;
    private Diagram diagram;

    public BaseRule progress(DispContext dispContext) {
        dispContext.addToExecutionStack(this);
        return getNext();
    }

    public void launch(DispContext dispContext) {
        BaseRule nextBlock = this;
        // All work happens inside progress; the loop stops at the first null it returns.
        while ((nextBlock = nextBlock.progress(dispContext)) != null) {
        }
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final BaseRule getNext() {
        return next;
    }

    public void setNext(BaseRule next) {
        this.next = next;
    }

    public final BaseRule getAlternative() {
        return alternative;
    }

    public void setAlternative(BaseRule alternative) {
        this.alternative = alternative;
    }

    public StringBuilder toString(StringBuilder collector) {
        if (collector == null) {
            collector = new StringBuilder();
        }
        String ruleName = getClass().getSimpleName();
        // A trailing Rule is dropped from the class name, so AssignmentRule with id 5, track 12
        // and diagram code D1 gives Assignment(5):12,D1.
        if (ruleName.endsWith("Rule")) {
            ruleName = ruleName.substring(0, ruleName.length() - 4);
        }
        collector.append(ruleName).append("(").append(id).append("):")
                .append(trackCode).append(",").append(diagram.getCode());
        return collector;
    }

    @Override
    public String toString() {
        return toString(null).toString();
    }

    public final int getTrackCode() {
        return trackCode;
    }

    public final void setTrackCode(int trackCode) {
        this.trackCode = trackCode;
    }

    public final Diagram getDiagram() {
        return diagram;
    }

    public void setDiagram(Diagram diagram) {
        // A null diagram is replaced by the shared UNASSIGNED placeholder, so getDiagram stays
        // non-null after this setter.
        this.diagram = diagram != null ? diagram : UNASSIGNED_DIAGRAM;
    }

    private static final Diagram UNASSIGNED_DIAGRAM = new Diagram("UNASSIGNED", "UNASSIGNED");
}

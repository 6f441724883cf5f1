/*
 * Records itself on the execution stack, sets its text as the message on the current xref track
 * and then continues with the next rule.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.context.DispContext;

public class CommentRule extends BaseRule {
    private String text;

    @Override
    public BaseRule progress(DispContext dispContext) {
        BaseRule nextRule = super.progress(dispContext);
        dispContext.getCurrentTrack().getCurrentTrack().setDispMessage(text);
        return nextRule;
    }

    public void setText(String text) {
        this.text = text;
    }
}

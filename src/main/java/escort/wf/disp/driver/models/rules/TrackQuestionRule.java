/*
 * A logical rule that builds its formula from a question type and a track number instead of taking
 * an expression directly. initialize generates the expression: type 0 asks whether the track has
 * history and type 1 whether it has a disposition. For any other type it passes null as the
 * expression and logs an error. progress throws while no formula is set and otherwise evaluates
 * the formula as LogicalRule does, so initialize must run before progress.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackQuestionRule extends LogicalRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrackQuestionRule.class);

    private static final short HAS_HISTORY = 0;
    private static final short HAS_DISPOSITION = 1;

    private short questionType;
    private int questionTrack;

    @Override
    public BaseRule progress(DispContext dispContext) {
        if (getFormula() == null) {
            throw new DispException("Invalid track question type: {}", this);
        }
        return super.progress(dispContext);
    }

    public void setQuestionType(Short questionType) {
        // Rejects null before unboxing, which would otherwise throw NullPointerException.
        if (questionType == null) { throw new DispException("Track Question Type can't be null: {}", this); }
        this.questionType = questionType;
    }

    public void setQuestionTrack(int questionTrack) { this.questionTrack = questionTrack; }

    @Override
    public void initialize(ClientContext clientContext) {
        if (questionType == HAS_HISTORY) {
            // For example, questionTrack 42 yields "TrackHasHistory(42)".
            setExpression("TrackHasHistory(" + questionTrack + ")");
        } else if (questionType == HAS_DISPOSITION) {
            setExpression("TrackHasDisposition(" + questionTrack + ")");
        } else {
            setExpression(null);
            LOGGER.error("{} Track quesion type is unrecognized. This will fail during evaluation. {}", clientContext, this);
        }
        // LogicalRule.initialize is empty, so this call adds no behavior.
        super.initialize(clientContext);
    }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        collector.append(",questionType=").append(questionType);
        collector.append(",questionTrack=").append(questionTrack);
        return collector;
    }
}

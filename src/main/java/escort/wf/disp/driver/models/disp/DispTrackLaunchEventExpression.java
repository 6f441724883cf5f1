package escort.wf.disp.driver.models.disp;

import cgi.exparser.lang.ParserException;

import escort.server.util.LazyString;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.Formula;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Additional track expression: an event code launched on a track when its expression evaluates to true.
 * */
public final class DispTrackLaunchEventExpression {

	private static final Logger LOGGER = LoggerFactory.getLogger(DispTrackLaunchEventExpression.class);

	private Integer trackCode;
	
	private String eventCode;

	private Formula formula;
	
	private DispEvent trackEvent;

	/**
	 * Returns true if the expression evaluates to true; logs an error and returns false
	 * when the event is not defined or the expression fails.
	 * */
	public boolean evaluate(DispContext executionContext) {

		// trackEvent stays null until initialize runs, and also when the event code was not found
		// there; such an expression never fires and logs on every evaluation.
		if (trackEvent == null) {
			executionContext.getCurrentBatch().getDispLog().error(
					"Can't launch event ({}) on track ({}) from the additional track expressions. The event is not defined.",
					eventCode, trackCode);
			return false;
		}

		try {
			Object res = formula.evaluate(executionContext);
			// Only Boolean.TRUE counts as a match; null or any non-Boolean result gives false.
			return Boolean.TRUE.equals(res);
		} catch (ParserException | DispException e) {
			// Parser and disposition errors are logged to the batch log and swallowed, so one bad
			// formula does not stop the batch; other runtime exceptions still propagate.
			executionContext.getCurrentBatch().getDispLog().error("{}", e);
		}

		return false;
	}

	public DispEvent getEvent() {
		return trackEvent;
	}

	public Integer getTrackCode() {
		return trackCode;
	}

	public void setTrackCode(Integer trackCode) {
		this.trackCode = trackCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public void setExpression(String expression) {
		formula = new Formula(expression);
	}

	/**
	 * A missing event is only logged, not thrown, so getEvent can return null afterwards.
	 */
	public void initialize(ClientContext clientContext, DispTrack dispTrack) {
		DispEvent dispEvent = clientContext.getEventMap().get(eventCode);
		if (dispEvent == null) {
			LOGGER.error("Can't find track event by event code ({}) in additional track ({}) expressions", eventCode,
					trackCode);
		}
		this.trackEvent = dispEvent;
	}

	/**
	 * LazyString defers building the message until it is actually rendered.
	 */
	public Object getEventErrorMessage() {
		return new LazyString(() -> "Can't launch event (" + eventCode + ") on track (" + trackCode
				+ ") from the additional track expressions. The event is not defined."
				);
	}
}

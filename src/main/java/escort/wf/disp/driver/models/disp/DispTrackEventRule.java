/*
 * Pairs an event rule with the track it sits on, so the track code can be read next to the rule;
 * the code is fetched from the track on each call rather than copied.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.models.rules.EventRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Used to keep track event with associated track code
 * */
public final class DispTrackEventRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(DispTrackEventRule.class);

	private final EventRule eventRule;
	private final DispTrack dispTrack;

	public DispTrackEventRule(EventRule eventRule, DispTrack dispTrack) {
		this.eventRule = eventRule;
		this.dispTrack = dispTrack;
	}

	public EventRule getEventRule() {
		return eventRule;
	}

	public int getTrackCode() {
		return dispTrack.getTrackCode();
	}
}

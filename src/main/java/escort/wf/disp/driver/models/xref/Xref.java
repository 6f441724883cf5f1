package escort.wf.disp.driver.models.xref;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.context.DispVariableResolver;
import escort.wf.disp.driver.models.disp.DispEvent;
import escort.wf.disp.driver.models.disp.DispLogMessage;
import escort.wf.disp.driver.models.disp.DispTrack;
import escort.wf.disp.driver.models.disp.DispTrackEventRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of Xref represents the current working copy of an account, consisting of
 * Xref_Variable, and Xp_Track and Xp_Event records.
 */
public final class Xref {

	private static final Logger LOGGER = LoggerFactory.getLogger(Xref.class);

	/** Account being disposed. */
	private final int xrefId;

	/** Account variables. */
	private Object[] xrefVariables;

	/**
	 * Map of Disp_Track instances for dispositioning, keyed by Disp_Track.trackCode.
	 * Initialized at the start of disposition.
	 */
	private Map<Integer, DispXrefTrack> dispXrefTrackMap;

	/**
	 * Map of persisted Xp_Event instances, keyed by Xp_Event.eventCode.
	 * When it's no longer needed it is set to null.
	 */
	private Map<String, XrefEvent> persistedEventMap = new HashMap<>();

	/**
	 * Set of Xp_Track instances that need to be dispositioned.
	 * When it's no longer needed it is set to null.
	 */
	private Set<DispXrefTrack> trackProcessingSet = new HashSet<>();

	/**
	 * Set of Xp_Track instances that were changed as a result of disposition processing.
	 * Set at the end of process().
	 */
	private Set<DispXrefTrack> trackChangedSet;

	/**
	 * The execution stack to use for debugging purposes in case exception occurs.
	 * Non-null until cleanup.
	 */
	private List<Object> executionStack = new ArrayList<>();

	/**
	 * Counts the number of events that were launched on the tracks of this account.
	 */
	private int launchedEventCount;

	/**
	 * Flag indicating that disposition needs to be redone.
	 */
	private boolean redoXref;

	/**
	 * Constructor.
	 *
	 * @param xrefId Unique account ID.
	 */
	public Xref(final int xrefId) {
		this.xrefId = xrefId;
	}

	public int getXrefId() {
		return xrefId;
	}

	public void setAccountVariables(final Object[] accountVariables) {
		this.xrefVariables = accountVariables;
	}

	public Object getAccountVariable(final int varIndex) {
		return xrefVariables[varIndex];
	}

	public void setAccountVariable(final int varIndex, final Object value) {
		xrefVariables[varIndex] = value;
	}

	/**
	 * Associates the track instance with the account object so that the track
	 * can be compared at the end of disposition to determine whether it changed.
	 * Expects the dispXrefTrackMap structure to be built.
	 */
	public void addXrefTrack(final XrefTrack xrefTrack, DispContext dispContext) {
		// Find the track state keyed by Disp_Track.trackCode(aka Xp_Track.trackCode)
		DispXrefTrack dispXrefTrack = this.dispXrefTrackMap.get(xrefTrack.getTrackCode());
		// If no track state exists for this code, the persisted record is left unattached and only
		// the code is counted in session stats. Tracks flagged as subprocedures never get a state
		// in initialize, so their records always end up here.
		if (dispXrefTrack == null) {
			dispContext.getSession().getDispStats().addMissingTrackCode(xrefTrack.getTrackCode());
		} else {
			dispXrefTrack.setPersistedTrack(xrefTrack);
		}
	}

	/**
	 * Associates a persisted Xp_Event instance with this account, keyed by its event code.
	 * A later call with the same event code replaces the previously stored event.
	 *
	 * @param xrefEvent Xp_Event instance.
	 * @param dispContext Disposition runtime context.
	 */
	public void addPersistedXrefEvent(final XrefEvent xrefEvent, DispContext dispContext) {
		// Must be called before process(), which sets persistedEventMap to null; a later call
		// throws NullPointerException.
		persistedEventMap.put(xrefEvent.getEventCode(), xrefEvent);
	}

	/**
	 * Registers the event on every track that uses it and queues a track launcher for each of them.
	 */
    public void queueXrefEvent(XrefEvent xrefEvent, DispEvent dispEvent, DispContext dispContext) {
		List<DispTrackEventRule> dispTrackEventList = dispEvent.getAvailableDispTrackEvents();
		// Only recent events are counted as having no tracks; older ones without tracks are passed
		// over silently.
		if (dispTrackEventList.isEmpty() && dispContext.isEventRecent(xrefEvent.getEventDate())) {
			dispContext.getSession().getDispStats().addEventWithNoTracks(dispEvent.getEventCode());
		}
		for (DispTrackEventRule trackEventRule : dispTrackEventList) {
			// Every track code named by the event's rules must have a track state, otherwise the
			// next line throws NullPointerException.
			DispXrefTrack dispXrefTrack = dispXrefTrackMap.get(trackEventRule.getTrackCode());
			dispXrefTrack.registerPersistentDispositionEvent(xrefEvent);
			dispXrefTrack.registerPersistentTrackEvent(xrefEvent);
			TrackLauncher trackLauncher = new TrackLauncher(xrefEvent, trackEventRule.getEventRule());
			if (queueTrackLauncher(dispXrefTrack, trackLauncher)) {
			}
		}
	}

    /**
	 * Queues track launcher on a specific target track.
	 *
	 * @param targetTrack Disp track instance.
	 * @param trackLauncher Track launcher to queue.
	 */
	public boolean queueTrackLauncher(DispXrefTrack targetTrack, TrackLauncher trackLauncher) {
		// A track joins the work set only if its launcher was accepted, so a rejected launcher
		// never causes redisposition.
		boolean queued = targetTrack.addTrackLauncher(trackLauncher);
		if (queued) {
			trackProcessingSet.add(targetTrack);
		}
		return queued;
	}

	public DispXrefTrack getDispXrefTrack(final Integer trackCode) {
		return dispXrefTrackMap.get(trackCode);
	}

	/**
	 * Copies and associates Disp_Track references for easy referencing in the account object.
	 *
	 * @param dispContext Disposition runtime context.
	 */
	public void initialize(DispContext dispContext) {
		ClientContext clientContext = dispContext.getClientContext();
		// associate track instances for dispositioning.
		List<DispTrack> systemTrackList = clientContext.getDispTracks();
		// Rebuilt on every call. Subprocedure tracks get no state, so they are never dispositioned
		// and cannot be looked up by code.
		dispXrefTrackMap = new HashMap<>(systemTrackList.size());
		for (DispTrack dispTrack : systemTrackList) {
			if (!dispTrack.isSubprocedure()) {
				DispXrefTrack dispXrefTrack = new DispXrefTrack(this.xrefId, dispTrack);
				dispXrefTrackMap.put(dispTrack.getTrackCode(), dispXrefTrack);
				// Initially all tracks need to be disposed
				trackProcessingSet.add(dispXrefTrack);
			}
		}
	}

	/**
	 * "Pushes setup on the account":
	 * logs Xp_Events on the account tracks based on associations of those events with tracks,
	 * and redispositions all tracks, while moving these tracks on the work list between setups.
	 *
	 * @param dispContext Disposition runtime context.
	 */
	public void process(DispContext dispContext) {
		// Associate track events with their disposition events
		for (DispXrefTrack dispXrefTrack : dispXrefTrackMap.values()) {
			// Only tracks loaded with a persisted Xp_Track record get their previous event linked,
			// matched by that record's event code.
			if (dispXrefTrack.getPersistedTrack() != null) {
				XrefEvent persistedEvent = persistedEventMap.get(dispXrefTrack.getPersistedTrack().getEventCode());
				if (persistedEvent != null) {
					dispXrefTrack.registerPersistentDispositionEvent(persistedEvent);
				}
			}
		}

		// The algorithm is to queue events and to redispose the track state(s)
		// that have changed. Redisposition will introduce new events
		// The loop ends when events are logged and no track states remain to be redisposed
		ClientContext clientContext = dispContext.getClientContext();
		Map<String, DispEvent> dispEventMap = clientContext.getEventMap();
		for (XrefEvent persistedEvent : persistedEventMap.values()) {
			DispEvent dispEvent = dispEventMap.get(persistedEvent.getEventCode());
			// Persisted events whose code has no Disp event definition are not queued; they are
			// only recorded in stats.
			if (dispEvent == null) {
				dispContext.getSession().getDispStats().addMissingEventCode(persistedEvent.getEventCode());
			} else {
				queueXrefEvent(persistedEvent, dispEvent, dispContext);
			}
		}

		// Persisted events are no longer needed.
		this.persistedEventMap = null;
		// Now redispose tracks as their events come out from the event queue
		while (!trackProcessingSet.isEmpty()) {
			// Set order is unspecified, so any pending track may go first. redispositionTrack
			// removes it, and processing can queue launchers that re-add this or other tracks. The
			// loop ends only when no track has pending work.
			DispXrefTrack dispXrefTrack = trackProcessingSet.iterator().next();
			redispositionTrack(dispXrefTrack, dispContext);
		}
		// Replays the last track events; the condition is never true, so this block does not run.
		if (redoXref && 1 == (redoXref ? 2 : 3)) {
			dispXrefTrackMap.values().stream().forEach(trackProcessingSet::add);
			for (DispXrefTrack dispXrefTrack : dispXrefTrackMap.values()) {
				XrefEvent lastTrackEvent = dispXrefTrack.getLastTrackEvent();
				if (lastTrackEvent != null) {
					DispEvent dispEvent = clientContext.getEventMap().get(lastTrackEvent.getEventCode());
					// Log the last important event on the track
					queueXrefEvent(lastTrackEvent, dispEvent, dispContext);
				}
			}
			while (!trackProcessingSet.isEmpty()) {
				DispXrefTrack dispXrefTrack = trackProcessingSet.iterator().next();
				redispositionTrack(dispXrefTrack, dispContext);
			}
		}

		if (!hasLaunchedEvents()) {
			Object message = DispLogMessage.createInfo("WARNINIG: No events could be logged for {}.", this);
			LOGGER.debug("{}: {}", dispContext, message);
		}
		// Construct the list of Xp_Track instances that need to be updated after disposition
		trackChangedSet = this.trackProcessingSet;
		// The drained, now empty, work set is reused as the changed set. From here on
		// trackProcessingSet is null, so queueTrackLauncher and redispositionTrack throw if called
		// after process().
		this.trackProcessingSet = null;
		for (Iterator<Map.Entry<Integer, DispXrefTrack>> trackIterator = dispXrefTrackMap.entrySet().iterator(); trackIterator.hasNext(); ) {
			DispXrefTrack track = trackIterator.next().getValue();
			// Only tracks reporting their own change are kept, so needsSaving stays false when
			// nothing changed.
			if (track.isChanged()) {
				trackChangedSet.add(track);
			}
		}
	}

	public void redispositionTrack(DispXrefTrack dispXrefTrack, DispContext dispContext) {
		// Removal comes first, so a track not in the work set is skipped and a repeated call does
		// nothing. redoXref is OR-ed across tracks and, once true, stays true.
		if (trackProcessingSet.remove(dispXrefTrack)) {
			redoXref |= dispXrefTrack.isMissingDispositionEvent();
			dispXrefTrack.processTrack(dispContext);
		}
	}

	/**
	 * Changed Xp_Track instances that require saving after the disposition.
	 *
	 * @return Collection of Xp_Track instances.
	 */
	public Collection<DispXrefTrack> getChangedTracks() {
		// Null until process() has finished.
		return trackChangedSet;
	}

	/**
	 * Predicate indicating if there are tracks that need to be updated in database.
	 *
	 * @return {@code true} if any Xp_Track changes need to be saved.
	 */
	public boolean needsSaving() {
		// False before process() has run, since the set is still null.
		return trackChangedSet != null && !trackChangedSet.isEmpty();
	}

	/**
	 * Adds an object to the execution stack. This information can be useful in
	 * case disposition fails and a snapshot of the execution stack is taken.
	 *
	 * @param stackObject Object to be added to execution stack.
	 */
	public void addToExecutionStack(final Object stackObject) {
		this.executionStack.add(stackObject);
		// Each entry counts as one hop. The error text is put on the stack before throwing so that
		// a dump taken afterwards ends with it.
		if (ClientContext.isInfiniteLoop(executionStack.size())) {
			String errorMsg = "ERROR: Very high number of HOPs. Loop is suspected. Review the execution stack.";
			this.executionStack.add(errorMsg);
			throw new DispException(errorMsg);
		}
	}

	public int getExecutionStackSize() {
		return executionStack.size();
	}

	public void reportLaunchedEvent(final DispXrefTrack dispXrefTrack) {
		if (dispXrefTrack != null) {
			// Calls with a null track are not counted.
			launchedEventCount++;
		}
	}

	/**
	 * Predicate to check if any events were launched on the tracks of this account.
	 */
	private boolean hasLaunchedEvents() {
		return launchedEventCount > 0;
	}

	@Override
	public String toString() {
		return "Account [xref=" + this.xrefId + "]";
	}

	public void cleanup() {
		// After cleanup, the variable accessors, getDispXrefTrack, addXrefTrack,
		// addToExecutionStack and the dump's toString throw NullPointerException.
		this.executionStack = null;
		this.xrefVariables = null;
		this.dispXrefTrackMap = null;
	}

	/**
	 * Produces a snapshot of the execution stack.
	 *
	 * @param dispContext Disposition runtime context.
	 * @return Execution dump object.
	 */
	public Object getExecutionStackDump(DispContext dispContext) {
		// The dump holds the live variable array and stack list, so it shows whatever they contain
		// when toString runs.
		return new XrefExecutionStack(dispContext);
	}

	/**
	 * Appends a track code to a stringbuilder.
	 */
	private static void appendTrackCode(final StringBuilder processedTracks, final DispXrefTrack track) {
		processedTracks.append(track.getTrackCode()).append(",");
	}

	/**
	 * Represents Execution stack information at a certain point in time.
	 */
	class XrefExecutionStack {
		private final DispContext dispContext;
		private final Object[] xrefVariablesCopy;
		private final List<Object> executionStackCopy;

		XrefExecutionStack(DispContext dispContext) {
			this.xrefVariablesCopy = xrefVariables;
			this.executionStackCopy = executionStack;
			this.dispContext = dispContext;
		}

		@Override
		public String toString() {
			// Sized as 90 characters per stack entry plus 2000 for the variables; 10 entries give
			// 90 * 11 + 2000 = 2990.
			StringBuilder executionStackBuilder = new StringBuilder(90 * (executionStackCopy.size() + 1) + 2000);
			executionStackBuilder.append(Xref.this.toString()).append("\n");
			executionStackCopy.forEach(stackEntry -> executionStackBuilder.append(stackEntry).append("\n"));
			// Variables are printed only when a context was given, and null values are skipped.
			if (this.dispContext != null) {
				DispVariableResolver dispVariableResolver = this.dispContext.getClientContext().getVariableResolver();
				int outputIndex = 0;
				for (int index = 0; index < xrefVariablesCopy.length; index++) {
					Object varValueObject = xrefVariablesCopy[index];
					if (varValueObject != null) {
						if (outputIndex++ > 0) {
							executionStackBuilder.append(outputIndex % 6 == 0 ? ",\n" : ",\t");
						}
						// Resolver indexes match the positions in the variable array.
						String variableName = dispVariableResolver.getClientVarName(index);
						executionStackBuilder.append(variableName);
						executionStackBuilder.append("=");
						executionStackBuilder.append(varValueObject);
					}
				}
			}
			return executionStackBuilder.toString();
		}
	}
}

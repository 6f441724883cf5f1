package escort.wf.disp.driver.models.xref;

import escort.wf.config.DefaultConfig;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Runtime representation of a persisted Xp_Event record.
 */
public final class XrefEvent extends XrefAbstractEvent {

    /**
     * If this is a track expression event logged on some other track, this is the target track code. This is a Disp_Track.TRACK_CODE.
     */
    private Integer launchingTrackCode;

    /**
     * The source of this event. If it is not set, it is calculated from the source track code
     * and the user login.
     */
	private String source;
	/**
	 * Track code of the track that produced this event, if any. When set, the event is a connector event.
	 */
	private Integer sourceTrackCode;
	private String sourceEventCode;

	/**
	 * Sequence number of the event in its batch.
	 */
	private int seqNo = 0;

    public XrefEvent(int xrefId) {
        super(xrefId);
    }

	/**
	 * Besides EVENT_SOURCE_USER, these values also count as user-logged in isUserLoggedEvent.
	 * calculateSource never produces them; they only arrive through setSource.
	 */
	private static final String E5_HAMMER_LOGGED = "EL";
	private static final String E5_BATCH_LOGGED = "BL";
	private static final String PHANTOM_LOGGED = "APP";

	private static final String EVENT_SOURCE_USER = "E6U";
	private static final String EVENT_SOURCE_SYSTEM = "E6S";
	public static final String EVENT_SOURCE_CONNECTOR = "E6C";
	public static final String EVENT_SOURCE_TRACK_EXPR = "E6T";

	/**
	 * Identity uses only event code and date. Id, qualifier, wait, user and source are ignored, so
	 * two records with the same code and date collapse into one in hash sets and maps.
	 */
	@Override
	public int hashCode() {
		// Equal events (same code and date) hash alike.
		return Objects.hash(this.getEventCode(), this.getEventDate());
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Exact class match, so only XrefEvent instances can be equal.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		// Compare by event code
		final XrefEvent other = (XrefEvent) obj;
		String eventCode = this.getEventCode();
		String otherEventCode = other.getEventCode();
		boolean equalEventCodes = (eventCode == null) ? (otherEventCode == null) : eventCode.equals(otherEventCode);
		if (!equalEventCodes) {
			return false;
		}
		// Compare by date
		Date eventDate = this.getEventDate();
		Date otherEventDate = other.getEventDate();
		return (eventDate == null) ? (otherEventDate == null) : eventDate.equals(otherEventDate);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		builder.append(this.getClass().getSimpleName());
		builder.append("[");
		builder.append("xref=").append(this.getXrefId());
		builder.append(",code=").append(this.getEventCode());
		builder.append(",date=");
		TypeUtils.appendDate(this.getEventDate(), builder);
		builder.append(",qual=").append(this.getEventQual());
		builder.append(",user=").append(this.getUserLogin());
		builder.append(",wait=").append(this.getEventWait());
		builder.append("]");
		return builder.toString();
	}

	public Integer getSourceTrackCode() {
		return sourceTrackCode;
	}

	public void setSourceTrackCode(Integer sourceTrackCode) {
		this.sourceTrackCode = sourceTrackCode;
	}

	public String getSource() {
		// Computed once and cached. Later changes to sourceTrackCode or userLogin do not alter it
		// until clearEvent or setSource(null) resets it.
		if (this.source == null) {
			calculateSource();
		}
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	private void calculateSource() {
		// A source track code takes precedence, so the event counts as a connector event even when
		// logged by a system user.
		if (this.sourceTrackCode != null) {
			this.setSource(EVENT_SOURCE_CONNECTOR);
		} else if (DefaultConfig.isSystemUser(getUserLogin())) {
			this.setSource(EVENT_SOURCE_SYSTEM);
		} else {
			this.setSource(EVENT_SOURCE_USER);
		}
	}

	private static final Set<String> NON_USER_EVENT_SOURCES = new HashSet<>(8);
	static {
		NON_USER_EVENT_SOURCES.add("SAS");
		NON_USER_EVENT_SOURCES.add("DISP");
		NON_USER_EVENT_SOURCES.add("WFDEF");
		NON_USER_EVENT_SOURCES.add("E5");
		NON_USER_EVENT_SOURCES.add(EVENT_SOURCE_SYSTEM);
		NON_USER_EVENT_SOURCES.add(EVENT_SOURCE_CONNECTOR);
		NON_USER_EVENT_SOURCES.add(EVENT_SOURCE_TRACK_EXPR);
	}

	public boolean isUserLoggedEvent() {
		String eventSource = this.getSource();
		return EVENT_SOURCE_USER.equals(eventSource) || E5_HAMMER_LOGGED.equals(eventSource)
				|| E5_BATCH_LOGGED.equals(eventSource) || PHANTOM_LOGGED.equals(eventSource);
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	/**
	 * Compares how recently this event was logged with the other event.
	 * If event.DTE is the same for both events, for persisted events it compares
	 * the database ID.
	 * If records are not in the database, it can't be certain which was logged later.
	 *
	 * @param event Other activity.
	 * @return Positive if this activity is more recent, negative if it is older, zero if undetermined.
	 */
	public int newerThan(XrefEvent event) {
		// Both dates must be non-null. With equal dates and both persisted, IDs 120 and 97 give
		// 23, so this event is the newer one.
		int compareResult = this.getEventDate().compareTo(event.getEventDate());
		if (compareResult != 0) {
			return compareResult;
		}
		// With equal dates, the activity with the larger ID is the more recent one
		if (persisted && event.persisted) {
			return this.getId() - event.getId();
		}
		// Always zero here, since the dates are equal.
		return compareResult;
	}

	/**
	 * If this field is set, it is the EventCode of the previous event in case of track event.
	 */
	public String getSourceEventCode() {
		return sourceEventCode;
	}

	public void setSourceEventCode(String sourceEventCode) {
		this.sourceEventCode = sourceEventCode;
	}

	@Override
	public boolean isEventChanged(XrefAbstractEvent other) {
		// Throws ClassCastException if other is not an XrefEvent.
		return super.isEventChanged(other)
				|| !TypeUtils.isStringsEqual(this.getSourceEventCode(), ((XrefEvent) other).getSourceEventCode());
	}

	@Override
	public void clearEvent() {
		super.clearEvent();
		// Resetting the source lets getSource recalculate it on the next call.
		this.source = null;
	}

    /**
     * @return If this is a track expression event logged on some other track, this is the target track code.
     * This is a Disp_Track.TRACK_CODE.
     */
    public Integer getLaunchingTrackCode() {
        return launchingTrackCode;
    }

    /**
     * Set the target track code of the event, which is used to identify that the event is logged on the calculated track.
     */
    public void setLaunchingTrackCode(Integer trackCode) {
        launchingTrackCode = trackCode;
    }

    /**
     * Unlike isEventChanged, this ignores date, user and source event code, so the same content
     * logged again at a new date counts as unchanged.
     */
    public boolean isContentChanged(XrefAbstractEvent other) {
        return !TypeUtils.isStringsEqual(getEventCode(), other.getEventCode()) ||
                !TypeUtils.isStringsEqual(getEventQual(), other.getEventQual()) ||
                !TypeUtils.isNumbersEqual(getEventWait(), other.getEventWait());
    }

    public boolean isConnectorEvent() {
        return sourceTrackCode != null;
    }

    public boolean isTrackExpressionEvent() {
        // calculateSource never yields this source, so this is true only when it was set
        // explicitly.
        return EVENT_SOURCE_TRACK_EXPR.equals(this.getSource());
    }

}

/*
 * Holds one persisted Xp_Track row for an account: the event fields inherited from
 * XrefAbstractEvent plus the disposition fields written by disposition. While an XrefEvent is
 * attached, the event code, date, qualifier and wait are read from that event and not from the
 * row's own fields. Identity is the track code alone, and Xref.addXrefTrack uses that code to pair
 * a row with its DispXrefTrack. isDispChanged and the inherited isEventChanged compare two rows so
 * that only changed tracks need saving.
 */
package escort.wf.disp.driver.models.xref;

import java.util.Date;

/**
 * This class represents a Xp_Track record.
 */
public class XrefTrack extends XrefAbstractEvent {

	/**
	 * This is the code of the track in Escort.
	 */
	private final int trackCode;

	/**
	 * When non-null, this event overrides the row's own event code, date, qualifier and wait in
	 * the getters below; getUserLogin is not overridden, so the login still comes from the row.
	 */
	private XrefEvent xrefEvent;

	/**
	 * Disposition type.
	 */
	private Short dispType;
	private String dispCode;
	/**
	 * Disposition group code.
	 */
	private String dispGroup;
	/**
	 * Disposition qualifier.
	 */
	private String dispQual;
	/**
	 * Disposition order.
	 */
	private String dispOrder;
	private String dispMessage;

	private Boolean forceEventSelection;

	/**
	 * Ctor.
	 *
	 * @param trackCode This is the code of the track in Escort.
	 */
	public XrefTrack(int xrefId, final int trackCode) {
		super(xrefId);
		this.trackCode = trackCode;
	}

	/**
	 * Hashes on trackCode only, to match equals, which ignores the account ID and every event and
	 * disposition field.
	 */
	@Override
	public int hashCode() {
		return this.trackCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final XrefTrack other = (XrefTrack) obj;
		return this.trackCode == other.trackCode;
	}

	/**
	 * Returns true as soon as any of the six disposition fields differs from prev; event fields
	 * are left to isEventChanged.
	 */
	public boolean isDispChanged(XrefTrack prev) {
		return !TypeUtils.isNumbersEqual(this.getDispType(), prev.getDispType()) ||
						!TypeUtils.isStringsEqual(this.getDispCode(), prev.getDispCode()) ||
						!TypeUtils.isStringsEqual(this.getDispGroup(), prev.getDispGroup()) ||
						!TypeUtils.isStringsEqual(this.getDispQual(), prev.getDispQual()) ||
						!TypeUtils.isStringsEqual(this.getDispOrder(), prev.getDispOrder()) ||
						!TypeUtils.isStringsEqual(this.getDispMessage(), prev.getDispMessage());
	}

	/**
	 * @return A summary of all relevant variables for debug and logging output.
	 */
	@Override
	public String toString() {
		// Account, track, event code and date are always printed; each other field is appended
		// only when non-null, to keep log lines short.
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[xref=").append(this.getXrefId());
		builder.append(",track=").append(this.trackCode);
		builder.append(",eventCode=").append(this.getEventCode());
		builder.append(",eventDate=");
		TypeUtils.appendDate(this.getEventDate(), builder);
		if (this.getEventQual() != null) {
			builder.append(",eventQual=").append(this.getEventQual());
		}
		if (this.getEventWait() != null) {
			builder.append(",eventWait=").append(this.getEventWait());
		}
		if (this.getDispType() != null) {
			builder.append(",dispType=").append(this.getDispType());
		}
		if (this.getDispCode() != null) {
			builder.append(",dispCode=").append(this.getDispCode());
		}
		if (this.getDispGroup() != null) {
			builder.append(",dispGrp=").append(this.getDispGroup());
		}
		if (this.getDispQual() != null) {
			builder.append(",dispQual=").append(this.getDispQual());
		}
		if (this.getDispOrder() != null) {
			builder.append(",order=").append(this.getDispOrder());
		}
		if (this.getDispMessage() != null) {
			builder.append(",msg=").append(this.getDispMessage());
		}
		if (this.getUserLogin() != null) {
			builder.append(",user=").append(this.getUserLogin());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Predicate indicating if this event activity was logged before the other event activity.
	 *
	 * @param otherTrack Another Xp_Track instance.
	 * @return {@code True} if this track event occurred before.
	 */
	public boolean eventBefore(XrefTrack otherTrack) {
		// Both dates go through the overridden getEventDate, so an attached event's date takes
		// part; a null date on either side throws NullPointerException.
		return this.getEventDate().before(otherTrack.getEventDate());
	}

	public final int getTrackCode() {
		return this.trackCode;
	}

	public final Short getDispType() {
		return this.dispType;
	}

	public final void setDispType(Short dispType) {
		this.dispType = dispType;
	}

	public final String getDispCode() {
		return this.dispCode;
	}

	public final void setDispCode(String dispCode) {
		this.dispCode = dispCode;
	}

	public final String getDispGroup() {
		return this.dispGroup;
	}

	public final void setDispGroup(String dispGroup) {
		this.dispGroup = dispGroup;
	}

	public final String getDispQual() {
		return this.dispQual;
	}

	public final void setDispQual(String dispQual) {
		this.dispQual = dispQual;
	}

	public final String getDispOrder() {
		return this.dispOrder;
	}

	public final void setDispOrder(String dispOrder) {
		this.dispOrder = dispOrder;
	}

	public String getDispMessage() {
		return dispMessage;
	}

	public final void setDispMessage(String dispMessage) {
		this.dispMessage = dispMessage;
	}

	/**
	 * Resets the disposition only; forceEventSelection becomes false, not null, and the event
	 * fields are kept, since clearEvent clears those.
	 */
	protected void clearDisposition() {
		setDispType(null);
		setDispCode(null);
		setDispGroup(null);
		setDispQual(null);
		setDispOrder(null);
		setDispMessage(null);
		forceEventSelection = false;
	}

    public Integer getSourceTrackCode() {
        throw new UnsupportedOperationException("Must be overridden");
    }
    
	/**
	 * @param otherEvent     The other event class.
	 */
	public void copyEventFieldsFrom(XrefAbstractEvent otherEvent) {
		// Values are read through otherEvent's getters, so an XrefTrack source with an attached
		// event passes on that event's values. setEventCode stores an empty code as null, and
		// setEventDate copies the date and throws on a null one. While this row has its own event
		// attached, the copied code, date, qualifier and wait stay hidden behind it.
		this.setEventQual(otherEvent.getEventQual());
		this.setEventCode(otherEvent.getEventCode());
		this.setEventDate(otherEvent.getEventDate());
		this.setEventWait(otherEvent.getEventWait());
		this.setUserLogin(otherEvent.getUserLogin());
	}

	@Override
	public String getEventCode() {
		if (xrefEvent != null) {
			return xrefEvent.getEventCode();
		}
		return super.getEventCode();
	}

	@Override
	public Date getEventDate() {
		if (xrefEvent != null) {
			return xrefEvent.getEventDate();
		}
		return super.getEventDate();
	}

	@Override
	public String getEventQual() {
		if (xrefEvent != null) {
			return xrefEvent.getEventQual();
		}
		return super.getEventQual();
	}

	@Override
	public Short getEventWait() {
		if (xrefEvent != null) {
			return xrefEvent.getEventWait();
		}
		return super.getEventWait();
	}

	public Boolean getForceEventSelection() {
		return forceEventSelection;
	}

	public void setForceEventSelection(Boolean forceEventSelection) {
		this.forceEventSelection = forceEventSelection;
	}

	public final XrefEvent getXrefEvent() {
		return xrefEvent;
	}

	public void setXrefEvent(XrefEvent xrefEvent) {
		this.xrefEvent = xrefEvent;
	}

	/**
	 * The event code may come from the attached event, so a row with no disposition type but an
	 * attached event that has a code is not empty.
	 */
	public boolean isEmpty() {
		return this.getDispType() == null && this.getEventCode() == null;
	}
}

package escort.wf.disp.driver.models.xref;

import java.util.Date;

/**
 * Base class for Xp_Event and Xp_Track.
 */
public abstract class XrefAbstractEvent {

	/**
	 * Record ID. Default value is ZERO.
	 */
	private int id;
	/**
	 * Unique account ID.
	 */
	private final int xrefId;
	/**
	 * Event qualifier.
	 */
	private String eventQual;
	/**
	 * Event code.
	 */
	private String eventCode;
	/**
	 * Event date.
	 */
	private Date eventDate;
	/**
	 * Event wait.
	 */
	private Short eventWait;
	/**
	 * Unique user login that was associated with this event.
	 */
	private String userLogin;
	/**
	 * Predicate indicating whether event exists in database.
	 */
	protected boolean persisted;

    public XrefAbstractEvent(int xrefId) {
        this.xrefId = xrefId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getXrefId() {
        return xrefId;
    }

    public String getEventQual() {
        return eventQual;
    }

    public void setEventQual(String qualifierCode) {
        this.eventQual = qualifierCode;
    }

    public String getEventCode() {
        return eventCode;
    }

	/**
	 * Sets the event code. An empty code is stored as null.
	 *
	 * @param eventCode Event code.
	 */
	public void setEventCode(String eventCode) {
		// Null and empty codes are stored alike as null, so sameEventCode and XrefTrack.isEmpty
		// treat them the same.
		this.eventCode = ((eventCode == null) || (eventCode.isEmpty())) ? null : eventCode;
	}

    public Date getEventDate() {
        return eventDate;
    }

	/**
	 * Sets the event date. We create a copy of the eventDate to minimize
	 * risk of the same instance being shared in multiple places.
	 *
	 * @param eventDate
	 */
    public void setEventDate(Date eventDate) {
        // A null date throws NullPointerException here; only clearEvent sets the date back to
        // null.
        this.eventDate = new Date(eventDate.getTime());
    }

    public Short getEventWait() {
        return eventWait;
    }

    public void setEventWait(Short eventWait) {
        this.eventWait = eventWait;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

	/**
	 * Predicate indicating if this event occurred before the other event.
	 *
	 * @param otherEvent Another Xp_Event instance.
	 * @return {@code True} if this event occurred before the other event.
	 */
    public boolean before(XrefAbstractEvent otherEvent) {
        // Both dates must be non-null. Equal dates give false.
        return eventDate.before(otherEvent.eventDate);
    }

	/**
	 * Predicate indicating if this event has the same of Xp_Event.EVENT_CODE
	 * as the other event.
	 *
	 * @param otherEvent Another Xp_Event instance.
	 * @return {@code True} if the events Xp_Event.EVENT_CODE match.
	 */
	public boolean sameEventCode(XrefAbstractEvent otherEvent) {
		// A null code on this event never matches, not even another null code.
		return (otherEvent != null) && (this.getEventCode() != null) && (this.getEventCode().equals(otherEvent.eventCode));
	}

	/**
	 * Compares the core event attributes: eventCode, eventWait, eventDate,
	 * eventQual, userLogin.
	 * In descendant Xp_Event class it is overridden to also compare
	 * sourceEventCode.
	 *
	 * @param other Another {@code XrefEvent} to compare to.
	 * @return {@code true} if at least one of the eventCode, eventDate,
	 *         eventQual, eventWait, userLogin has changed.
    */
    public boolean isEventChanged(XrefAbstractEvent other) {
        // Uses getters, so an XrefTrack linked to an XrefEvent compares the linked event's code,
        // date, qualifier and wait. The user login is not delegated and comes from the object's
        // own field.
        return !TypeUtils.isStringsEqual(getEventCode(), other.getEventCode()) ||
                !TypeUtils.isDatesEqual(getEventDate(), other.getEventDate()) ||
                !TypeUtils.isStringsEqual(getEventQual(), other.getEventQual()) ||
                !TypeUtils.isNumbersEqual(getEventWait(), other.getEventWait()) ||
                !TypeUtils.isStringsEqual(getUserLogin(), other.getUserLogin());
    }

	public void clearEvent() {
		// The id, account ID and persisted flag are kept.
		this.eventQual = null;
		this.eventCode = null;
		this.eventDate = null;
		this.eventWait = null;
		this.userLogin = null;
	}


}

/*
 * Holds maximum column widths for xref_event and xref_track fields and uses them to trim oversized
 * text on xref objects. Widths come either from a name-to-width map or from a result set of name
 * and width rows, which is first turned into that map. Each validate call truncates offending
 * values in place on the object it receives and gathers one note per truncation. It then writes
 * those notes as a single error entry keyed by the object's xref id, so an object with no
 * oversized fields produces no log entry.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper object holding column widths used for entities validation. Widths are
 * keyed by "table.column" for the xref_event and xref_track columns; values
 * exceeding a width are truncated and reported.
 */
public class EntityValueChecker {
	
	private final int xrefEventSource;
	private final int xrefEventUserCode;
	private final int xrefEventEventCode;
	private final int xrefEventEventQual;
	private final int xrefEventSourceEventCode;
	private final int xrefEventDispCode;
	private final int xrefEventDispGroup;
	private final int xrefEventDispQual;

	private final int xrefTrackEventCode;
	private final int xrefTrackEventQual;
	private final int xrefTrackDispCode;
	private final int xrefTrackDispGroup;
	private final int xrefTrackDispQual;
	private final int xrefTrackDispOrder;
	private final int xrefTrackUserCode;
	

	/**
	 * Every one of the fifteen keys must be present, because the map value is unboxed to int and a
	 * missing key throws NullPointerException while the object is being built. Keys not listed
	 * here are ignored.
	 */
	public EntityValueChecker(Map<String, Integer> widths) {
		xrefEventSource = widths.get("xref_event.source");
		xrefEventUserCode = widths.get("xref_event.user_code");
		xrefEventEventCode = widths.get("xref_event.event_code");
		xrefEventEventQual = widths.get("xref_event.event_qual");
		xrefEventSourceEventCode = widths.get("xref_event.source_event_code");
		xrefEventDispCode = widths.get("xref_event.disp_code");
		xrefEventDispGroup = widths.get("xref_event.disp_group");
		xrefEventDispQual = widths.get("xref_event.disp_qual");

		xrefTrackEventCode = widths.get("xref_track.event_code");
		xrefTrackEventQual = widths.get("xref_track.event_qual");
		xrefTrackDispCode = widths.get("xref_track.disp_code");
		xrefTrackDispGroup = widths.get("xref_track.disp_group");
		xrefTrackDispQual = widths.get("xref_track.disp_qual");
		xrefTrackDispOrder = widths.get("xref_track.disp_order");
		xrefTrackUserCode = widths.get("xref_track.user_code");
	}

	/**
	 * The result set is read to its end before any field is set, so its cursor is exhausted once
	 * the constructor returns.
	 */
	public EntityValueChecker(ResultSet rs) throws SQLException {
		this(buildWidthMap(rs));
	}

	/**
	 * Column 1 is the key and column 2 the width. A repeated key keeps the width from its last
	 * row, and an empty result leaves the map empty, which makes the delegating constructor fail.
	 */
	private static Map<String, Integer> buildWidthMap(ResultSet rs) throws SQLException {
		Map<String, Integer> widths = new HashMap<>(32);
		while(rs.next()) {
			widths.put(rs.getString(1), rs.getInt(2));
		}
		return widths;
	}

	// Getters
	public int getXrefEventSource() {
		return xrefEventSource;
	}

	public int getXrefEventUserCode() {
		return xrefEventUserCode;
	}

	public int getXrefEventEventCode() {
		return xrefEventEventCode;
	}

	public int getXrefEventEventQual() {
		return xrefEventEventQual;
	}

	public int getXrefEventSourceEventCode() {
		return xrefEventSourceEventCode;
	}

	public int getXrefEventDispCode() {
		return xrefEventDispCode;
	}

	public int getXrefEventDispGroup() {
		return xrefEventDispGroup;
	}

	public int getXrefEventDispQual() {
		return xrefEventDispQual;
	}

	public int getXrefTrackEventCode() {
		return xrefTrackEventCode;
	}

	public int getXrefTrackEventQual() {
		return xrefTrackEventQual;
	}

	public int getXrefTrackDispCode() {
		return xrefTrackDispCode;
	}

	public int getXrefTrackDispGroup() {
		return xrefTrackDispGroup;
	}

	public int getXrefTrackDispQual() {
		return xrefTrackDispQual;
	}

	public int getXrefTrackDispOrder() {
		return xrefTrackDispOrder;
	}

	public int getXrefTrackUserCode() {
		return xrefTrackUserCode;
	}


	/**
	 * Checks only the disposition order, disposition qualifier and event qualifier of the track's
	 * available xref track; the other xref_track widths are not checked by this method.
	 */
	public void validate(DispXrefTrack track, DispLog dispLog) {
		StringBuilder msg = null;
		XrefTrack xrefTrack = track.getAvailableTrack();

		String dispOrder = xrefTrack.getDispOrder();
		// Null values are skipped and a value exactly at the width is kept. For a width of 3,
		// 'ABCDE' becomes 'ABC', while the message quotes the original 'ABCDE'.
		if(dispOrder != null && dispOrder.length() > xrefTrackDispOrder) {
			msg = addMsg(msg, DispException.buildMessage("Disposition Order length exceeds length of {}, truncated. '{}'\n",
					xrefTrackDispOrder, dispOrder));
			xrefTrack.setDispOrder(dispOrder.substring(0, xrefTrackDispOrder));

		}
		String dispQual = xrefTrack.getDispQual();
		if(dispQual != null && dispQual.length() > xrefTrackDispQual) {
			msg = addMsg(msg, DispException.buildMessage("Disposition qualifier length exceeds length of {}, truncated. '{}'\n",
					xrefTrackDispQual, dispQual));
			xrefTrack.setDispQual(dispQual.substring(0, xrefTrackDispQual));
		}
		String eventQual = xrefTrack.getEventQual();
		if(eventQual != null && eventQual.length() > xrefTrackEventQual) {
			msg = addMsg(msg, DispException.buildMessage("Disposition event qualifier length exceeds length of {}, truncated. '{}'\n",
					xrefTrackEventQual, eventQual));
			xrefTrack.setEventQual(eventQual.substring(0, xrefTrackEventQual));
		}
		// The track's string form is appended after all the notes, so the log entry shows the
		// already truncated values.
		if(msg != null) {
			msg.append(xrefTrack);
			dispLog.errorXref(xrefTrack.getXrefId(), msg);
		}
	}

	/**
	 * Applies the same trim-and-report steps to an xref event, but only its event qualifier is
	 * checked.
	 */
	public void validate(XrefEvent event, DispLog dispLog) {

		StringBuilder msg = null;
		String eventQual = event.getEventQual();
		if(eventQual != null && eventQual.length() > xrefEventEventQual) {
			msg = addMsg(msg, DispException.buildMessage("Event qualifier length exceeds length of {}, truncated. '{}'\n",
					xrefEventEventQual, eventQual));
			event.setEventQual(eventQual.substring(0, xrefEventEventQual));
		}
		if(msg != null) {
			msg.append(event);
			dispLog.errorXref(event.getXrefId(), msg);
		}
	}

	/**
	 * Creates the builder only when the first note arrives, so a null result in the callers means
	 * nothing was truncated.
	 */
	private static StringBuilder addMsg(StringBuilder collector, String msg) {
		if(msg == null)
			return null;
		if(collector == null)
			collector = new StringBuilder();
		collector.append(msg);
		return collector;
	}
}

/*
 * Holds a brief event record: an event type code, a state, and a date with a fuzzy end date,
 * loaded from a result set in full or by column subset. The static nameOf turns a type code into a
 * localized label through Resources.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomShortEvent extends BusinessObject {

	private int type;
	private Integer state;
	private Date eventDate;
	private Date eventDateFuzzyEnd;

	public DomShortEvent() {
		super();
	}
	
	public DomShortEvent(ResultSet rs) throws SQLException {
		super(rs);
		// getInt turns SQL NULL into 0 for both state and type, so state is never null after this
		// constructor.
		setState(rs.getInt("state"));
		setType(rs.getInt("type"));
		setEventDate(rs.getDate("event_date"));
		setEventDateFuzzyEnd(rs.getDate("event_date_fuzzy_end"));
	}

	public DomShortEvent(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("state"))
			setState(rs.getInt("state"));
		if (cols.contains("event_date"))
			setEventDate(rs.getDate("event_date"));
		if (cols.contains("event_date_fuzzy_end"))
			setEventDateFuzzyEnd(rs.getDate("event_date_fuzzy_end"));
		if (cols.contains("type"))
			setType(rs.getInt("type"));
	}

	/**
	 * Codes 0 to 3 map to the Event.Baptism, Event.Confirmation, Event.Funeral and Event.Wedding
	 * resource keys; null or any other code gives "<unknown>".
	 */
	public static String nameOf(final Integer type) {
		if (type == null) return "<unknown>";
		switch (type) {
		case 0:
			return Resources.getString("Event.Baptism");
		case 1:
			return Resources.getString("Event.Confirmation");
		case 2:
			return Resources.getString("Event.Funeral");
		case 3:
			return Resources.getString("Event.Wedding");
		default:
			return  "<unknown>";
		}
	}
	
	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Date getEventDateFuzzyEnd() {
		return eventDateFuzzyEnd;
	}

	public void setEventDateFuzzyEnd(Date eventDateFuzzyEnd) {
		this.eventDateFuzzyEnd = eventDateFuzzyEnd;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	
}

/*
 * Abstract base for church event records, with the numeric codes for event states and event types.
 * It holds the shared event fields. These can be filled from a full result row, from a row with
 * only some columns, or copied from another event. hasEqualFields compares two events field by
 * field after equals(event).
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Set;

public abstract class DomEvent extends BusinessObject {

	/**
	 * Event states
	 */
	public static final int REGISTERED = 0;
	public static final int READY = 1;
	public static final int COMPLETED = 2;
	public static final int CANCELLED = 3;

	/**
	 * Event types
	 */
	public static final int BAPTISM = 0;
	public static final int CONFIRMATION = 1;
	public static final int FUNERAL = 2;
	public static final int WEDDING = 3;
	public static final int DONATION = 4;
	public static final int PERSON = 5;

	/**
	 * The Integer fields keep SQL NULL as null, so "not set" can be told apart from 0.
	 */
	private Integer congregationId;
	private String congregationName;
	private Date applicationDate;
	private Integer state;
	private Date eventDate;
	private Date eventFuzzyDate;
	private Time eventStart;
	private Time eventEnd;
	private String scripturalPassage;
	private String legitimation;
	private Integer offciantId;
	private Integer locationId;
	/**
	 * Neither result-row constructor sets location. Only the copy constructor carries it across.
	 */
	public String location;
	private String comment;
	private String book;
	private String page;
	private String docNr;

	public DomEvent() {
	}

	public DomEvent(ResultSet rs) throws SQLException {
		super(rs);
		// getInt returns 0 for SQL NULL, so getObject is checked first. This keeps a missing
		// congregation as null.
		setCongregationId(rs.getObject("congregation_id") == null ? null : rs
				.getInt("congregation_id"));
		setCongregationName(rs.getString("congregation_name"));
		setDocNr(rs.getString("doc_nr"));
		setApplicationDate(rs.getDate("application_date"));
		setState(rs.getObject("state") == null ? null : rs.getInt("state"));
		setEventDate(rs.getDate("event_date"));
		// The column event_date_fuzzy_end is stored as eventFuzzyDate.
		setEventFuzzyDate(rs.getDate("event_date_fuzzy_end"));
		setEventStart(rs.getTime("event_start"));
		setEventEnd(rs.getTime("event_end"));
		setScripturalPassage(Util.c(rs.getString("scriptural_passage")));
		setLegitimation(Util.c(rs.getString("legitimation")));
		setOffciantId(rs.getObject("officiant_id") == null ? null : rs
				.getInt("officiant_id"));
		setLocationId(rs.getObject("location_id") == null ? null : rs
				.getInt("location_id"));
		setComment(Util.c(rs.getString("comment")));
		setBook(Util.c(rs.getString("book")));
		setPage(Util.c(rs.getString("page")));
	}

	/**
	 * cols must not be null and holds the column names present in rs. A field whose column is
	 * absent keeps its default of null.
	 */
	public DomEvent(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("congregation_id"))
			setCongregationId(rs.getObject("congregation_id") == null ? null
					: rs.getInt("congregation_id"));
		if (cols.contains("congregation_name"))
			setCongregationName(rs.getString("congregation_name"));
		if (cols.contains("doc_nr"))
			setDocNr(rs.getString("doc_nr"));
		if (cols.contains("application_date"))
			setApplicationDate(rs.getDate("application_date"));
		if (cols.contains("state"))
			setState(rs.getObject("state") == null ? null : rs.getInt("state"));
		if (cols.contains("event_date"))
			setEventDate(rs.getDate("event_date"));
		if (cols.contains("event_date_fuzzy_end"))
			setEventFuzzyDate(rs.getDate("event_date_fuzzy_end"));
		if (cols.contains("event_start"))
			setEventStart(rs.getTime("event_start"));
		if (cols.contains("event_end"))
			setEventEnd(rs.getTime("event_end"));
		// In the full-row constructor, scriptural_passage, legitimation, comment, book and page go
		// through Util.c. Here they are stored just as rs returns them.
		if (cols.contains("scriptural_passage"))
			setScripturalPassage(rs.getString("scriptural_passage"));
		if (cols.contains("legitimation"))
			setLegitimation(rs.getString("legitimation"));
		if (cols.contains("officiant_id"))
			setOffciantId(rs.getObject("officiant_id") == null ? null : rs
					.getInt("officiant_id"));
		if (cols.contains("location_id"))
			setLocationId(rs.getObject("location_id") == null ? null : rs
					.getInt("location_id"));
		if (cols.contains("comment"))
			setComment(rs.getString("comment"));
		if (cols.contains("book"))
			setBook(rs.getString("book"));
		if (cols.contains("page"))
			setPage(rs.getString("page"));
	}

	/**
	 * Copy constructor
	 */
	public DomEvent(DomEvent event) {
		// A null source leaves every field null.
		if (event == null)
			return;
		setId(event.getId());
		this.congregationId = event.congregationId;
		this.docNr = event.docNr;
		this.congregationName = event.congregationName;
		this.applicationDate = event.applicationDate;
		this.state = event.state;
		this.eventDate = event.eventDate;
		this.eventFuzzyDate = event.eventFuzzyDate;
		this.eventStart = event.eventStart;
		this.eventEnd = event.eventEnd;
		this.scripturalPassage = event.scripturalPassage;
		this.legitimation = event.legitimation;
		this.offciantId = event.offciantId;
		this.locationId = event.locationId;
		this.location = event.location;
		this.comment = event.comment;
		this.book = event.book;
		this.page = event.page;
	}

	/**
	 * The comparison short-circuits, so equals(event) must hold before any field is checked.
	 * Util.compare must return 0 for each listed field. congregationName and location are not part
	 * of the comparison.
	 */
	public boolean hasEqualFields(DomEvent event) {
		return equals(event)
				&& Util.compare(congregationId, event.congregationId) == 0
				&& Util.compare(docNr, event.docNr) == 0
				&& Util.compare(applicationDate, event.applicationDate) == 0
				&& Util.compare(state, event.state) == 0
				&& Util.compare(eventDate, event.eventDate) == 0
				&& Util.compare(eventFuzzyDate, event.eventFuzzyDate) == 0
				&& Util.compare(eventStart, event.eventStart) == 0
				&& Util.compare(eventEnd, event.eventEnd) == 0
				&& Util.compare(scripturalPassage, event.scripturalPassage) == 0
				&& Util.compare(legitimation, event.legitimation) == 0
				&& Util.compare(offciantId, event.offciantId) == 0
				&& Util.compare(locationId, event.locationId) == 0
				&& Util.compare(comment, event.comment) == 0
				&& Util.compare(book, event.book) == 0
				&& Util.compare(page, event.page) == 0;
	}

	public String getDocNr() {
		return docNr;
	}

	public void setDocNr(String dn) {
		this.docNr = dn;
	}

	public Date getApplicationDate() {
		return applicationDate;
	}

	public void setApplicationDate(Date applicationDate) {
		this.applicationDate = applicationDate;
	}

	public String getBook() {
		return book;
	}

	public void setBook(String book) {
		this.book = book;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getCongregationName() {
		return congregationName;
	}

	public void setCongregationName(String congregationName) {
		this.congregationName = congregationName;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Date getEventFuzzyDate() {
		return eventFuzzyDate;
	}

	public void setEventFuzzyDate(Date eventDate) {
		this.eventFuzzyDate = eventDate;
	}

	public Time getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(Time eventEnd) {
		this.eventEnd = eventEnd;
	}

	public Time getEventStart() {
		return eventStart;
	}

	public void setEventStart(Time eventStart) {
		this.eventStart = eventStart;
	}

	public String getLegitimation() {
		return legitimation;
	}

	public void setLegitimation(String legitimation) {
		this.legitimation = legitimation;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public Integer getOffciantId() {
		return offciantId;
	}

	public void setOffciantId(Integer offciantId) {
		this.offciantId = offciantId;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getScripturalPassage() {
		return scripturalPassage;
	}

	public void setScripturalPassage(String scripturalPassage) {
		this.scripturalPassage = scripturalPassage;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
}

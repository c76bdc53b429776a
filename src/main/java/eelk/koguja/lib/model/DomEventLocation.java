/*
 * Holds an event location: its name and the congregation it belongs to. It is read from a full or
 * partial result row.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomEventLocation extends BusinessObject {

	String name;
	/**
	 * A primitive int, so a SQL NULL or missing congregation_id becomes 0.
	 */
	int congregationId;

	public DomEventLocation() {
	}

	public DomEventLocation(ResultSet rs) throws SQLException {
		super(rs);
		setName(rs.getString("name"));
		setCongregationId(rs.getInt("congregation_id"));
	}

	/**
	 * Each field is set only if its column name is in cols.
	 */
	public DomEventLocation(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("name"))
			setName(rs.getString("name"));
		if (cols.contains("congregation_id")) {
			setCongregationId(rs.getInt("congregation_id"));
		}
	}

	public int getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(int congregationId) {
		this.congregationId = congregationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name, which is null on a default-constructed object.
	 */
	public String toString() {
		return name;
	}
}

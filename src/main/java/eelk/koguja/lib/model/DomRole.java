/*
 * Holds a role's name, loaded from a result set in full or by column subset, and can copy itself.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomRole extends BusinessObject {

	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DomRole() {
		super();
	}

	public DomRole(ResultSet rs) throws SQLException {
		super(rs);
		setName(rs.getString("name"));
	}

	public DomRole(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		// With a column subset, name is read only when listed, otherwise it stays null.
		if (cols.contains("name"))
			setName(rs.getString("name"));
	}

	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public DomRole clone() {
		// Builds a fresh DomRole and copies id, name and the modified_by and modified_on values
		// over.
		DomRole clone = new DomRole();
		clone.setId(getId());
		clone.setName(getName());
		clone.setModified_by(getModified_by());
		clone.setModified_on(getModified_on());
		return clone;
	}
	
}

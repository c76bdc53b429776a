/*
 * Holds a user account with username, optional linked person id, access level, congregation id and
 * password, loaded from a result set in full or by column subset and copyable through clone. The
 * password is never read from the result set; it is set only by setPassword, which clone also
 * calls.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomUser extends BusinessObject {

	private String username;
	private Integer personId;
	private int accessLevel;
	private int congregationId;
	private String password;

	public DomUser() {
		super();
	}

	public DomUser(ResultSet rs) throws SQLException {
		super(rs);
		setUsername(rs.getString("username"));
		// Casting getObject keeps a SQL NULL person_id as null, whereas access_level and
		// congregation_id go through getInt and become 0.
		setPersonId((Integer)rs.getObject("person_id"));
		setAccessLevel(rs.getInt("access_level"));
		setCongregationId(rs.getInt("congregation_id"));
	}

	public DomUser(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("username"))
			setUsername(rs.getString("username"));
		if (cols.contains("person_id"))
			setPersonId((Integer)rs.getObject("person_id"));
		if (cols.contains("access_level"))
			setAccessLevel(rs.getInt("access_level"));
		if (cols.contains("congregation_id"))
			setCongregationId(rs.getInt("congregation_id"));
	}

	@Override
	public DomUser clone() {
		
		// The copy takes every field of this class, password included, plus id and the modified_by
		// and modified_on values.
		DomUser clone = new DomUser();
		
		clone.setId(getId());
		clone.setUsername(getUsername());
		clone.setPersonId(getPersonId());
		clone.setAccessLevel(getAccessLevel());
		clone.setCongregationId(getCongregationId());
		clone.setPassword(getPassword());
		clone.setModified_by(getModified_by());
		clone.setModified_on(getModified_on());
		
		return clone;
	}
	
	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(int congregationId) {
		this.congregationId = congregationId;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// Returns the username as is, so a user loaded without one prints as null.
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
}

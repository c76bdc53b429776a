/*
 * Holds one user's access to one congregation: ids, the congregation's name and three access
 * flags, loaded from a result set and readable or writable by property name through getProperty
 * and setProperty. The flag setters call each other so that admin implies write and write implies
 * read, which makes every load path and every setProperty call end in a consistent combination.
 * equals compares only the two ids and the flags.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomUserCongregation extends BusinessObject {

	/**
	 * Each constant is both a result-set column label and a property name for getProperty and
	 * setProperty.
	 */
	public final static String P_CONGREGATION_ID = "congregation_id";
	public final static String P_CONGREGATION_NAME = "congregation_name";
	public final static String P_USER_ID = "user_id";
	public final static String P_READ_ACCESS = "read_access";
	public final static String P_WRITE_ACCESS = "write_access";
	public final static String P_ADMIN_ACCESS = "admin_access";
    
	public DomUserCongregation() {
		super();
	}

	public DomUserCongregation(final ResultSet rs) throws SQLException {
		super(rs);
		// Flags are set in read, write, admin order and each setter cascades, so a higher flag
		// wins: a row with read false and write true ends with both true.
		setCongregationId(rs.getInt("congregation_id"));
		setCongregationName(rs.getString("congregation_name"));
		setUserId(rs.getInt("user_id"));
		setReadAccess(rs.getBoolean("read_access"));
		setWriteAccess(rs.getBoolean("write_access"));
		setAdminAccess(rs.getBoolean("admin_access"));
	}

	public DomUserCongregation(final ResultSet rs, final Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains(DomUserCongregation.P_CONGREGATION_ID))
			setCongregationId(rs.getInt(DomUserCongregation.P_CONGREGATION_ID));
		if (cols.contains(DomUserCongregation.P_CONGREGATION_NAME))
			setCongregationName(rs.getString(DomUserCongregation.P_CONGREGATION_NAME));
		if (cols.contains(DomUserCongregation.P_USER_ID))
			setUserId(rs.getInt(DomUserCongregation.P_USER_ID));
		if (cols.contains(DomUserCongregation.P_READ_ACCESS))
			setReadAccess(rs.getBoolean(DomUserCongregation.P_READ_ACCESS));
		if (cols.contains(DomUserCongregation.P_WRITE_ACCESS))
			setWriteAccess(rs.getBoolean(DomUserCongregation.P_WRITE_ACCESS));
		if (cols.contains(DomUserCongregation.P_ADMIN_ACCESS))
			setAdminAccess(rs.getBoolean(DomUserCongregation.P_ADMIN_ACCESS));
	}

	@Override
	public void setProperty(String property, Object value) {
		// Values are cast to the property's type and unboxed, so value must be a non-null Integer
		// or Boolean matching the property; unknown names are ignored.
		if (property == null)
			return;
		if (property.equals(DomUserCongregation.P_CONGREGATION_ID))
			setCongregationId((Integer)value);
		else if (property.equals(DomUserCongregation.P_CONGREGATION_NAME))
			setCongregationName((String)value);
		else if (property.equals(DomUserCongregation.P_USER_ID))
			setUserId((Integer)value);
		else if (property.equals(DomUserCongregation.P_READ_ACCESS))
			setReadAccess((Boolean)value);
		else if (property.equals(DomUserCongregation.P_WRITE_ACCESS))
			setWriteAccess((Boolean)value);
		else if (property.equals(DomUserCongregation.P_ADMIN_ACCESS))
			setAdminAccess((Boolean)value);
	}

	@Override
	public Object getProperty(String property) {
		if (property == null)
			return null;
		if (property.equals(DomUserCongregation.P_CONGREGATION_ID))
			return getCongregationId();
		if (property.equals(DomUserCongregation.P_CONGREGATION_NAME))
			return getCongregationName();
		if (property.equals(DomUserCongregation.P_USER_ID))
			return getUserId();
		if (property.equals(DomUserCongregation.P_READ_ACCESS))
			return isReadAccess();
		if (property.equals(DomUserCongregation.P_WRITE_ACCESS))
			return isWriteAccess();
		if (property.equals(DomUserCongregation.P_ADMIN_ACCESS))
			return isAdminAccess();
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof DomUserCongregation))
			return false;
		DomUserCongregation m = (DomUserCongregation)o;
		// The congregation name and the base object's id are left out, so two objects for the same
		// user, congregation and flags are equal.
		return 
			m.getCongregationId() == getCongregationId() &&
			m.getUserId() == getUserId() &&
			m.isReadAccess() == isReadAccess() &&
			m.isWriteAccess() == isWriteAccess() &&
			m.isAdminAccess() == isAdminAccess();
	}
	
	private int congregationId;
	public int getCongregationId() {
		return congregationId;
	}
	public void setCongregationId(int congregationId) {
		this.congregationId = congregationId;
	}
	private String congregationName;
	public String getCongregationName() {
		return congregationName;
	}
	public void setCongregationName(String name) {
		this.congregationName = name;
	}
	
	private int userId;
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	private boolean readAccess;
	public boolean isReadAccess() {
		return readAccess;
	}
	public void setReadAccess(boolean readAccess) {
		this.readAccess = readAccess;
		// Clearing read also clears write, which in turn clears admin.
		if (!this.readAccess) setWriteAccess(false);
	}
	
	private boolean writeAccess;
	public boolean isWriteAccess() {
		return writeAccess;
	}
	public void setWriteAccess(boolean writeAccess) {
		this.writeAccess = writeAccess;
		// Setting write pulls read up to true and clearing it drops admin; the calls end because
		// setReadAccess(true) cascades no further.
		if (this.writeAccess)
			setReadAccess(true);
		else
			setAdminAccess(false);
	}

	private boolean adminAccess;
	public boolean isAdminAccess() {
		return adminAccess;
	}
	public void setAdminAccess(boolean adminAccess) {
		this.adminAccess = adminAccess;
		// Granting admin sets write and therefore read; revoking admin leaves both as they are.
		if (this.adminAccess)
			setWriteAccess(true);
	}
	
	@Override
	public String toString() {
		// Shows the congregation name, null when the object was loaded without that column.
		return congregationName;
	}
}

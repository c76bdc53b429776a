/*
 * Represents one person's link to a group, with a membership flag and an optional role. The only
 * constructor fills fields from the labels present in a column set. setProperty and getProperty
 * give name-based access to the same six fields, using the strings the constructor reads and the
 * P_ constants hold. equals treats two links as the same when person and group match, whatever the
 * role or flag.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomGroupMember extends BusinessObject {
    /**
     * Property names that match the column labels read by the constructor and the keys handled by
     * setProperty and getProperty.
     */
    public static final String P_IS_MEMBER = "is_member";
    public static final String P_PERSON_ID = "person_id";

    public static final String P_GROUP_ID = "group_id";
    public static final String P_GROUP_NAME = "group_name";

    public static final String P_ROLE_ID = "role_id";
    public static final String P_ROLE_NAME = "role_name";

    private int personId;
    private int groupId;
    private String groupName;
    private boolean isMember;
    private Integer roleId;
    private String roleName;

    /**
     * Labels missing from cols leave their fields at Java defaults: 0 for the ids, false for
     * isMember, null for the rest.
     */
    public DomGroupMember(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs,cols);
        if(cols.contains("person_id")) setPersonId(rs.getInt("person_id"));
        if(cols.contains("group_id")) setGroupId(rs.getInt("group_id"));
        // getBoolean turns SQL NULL into false, so a NULL flag reads as "not a member".
        if(cols.contains("is_member")) setMember(rs.getBoolean("is_member"));
        // Read through getObject so a NULL role stays null; the cast requires the driver to return
        // an Integer for this column, or it throws ClassCastException.
        if(cols.contains("role_id")) setRoleId((Integer)rs.getObject("role_id"));
        if(cols.contains("group_name")) setGroupName(rs.getString("group_name"));
        if(cols.contains("role_name")) setRoleName(rs.getString("role_name"));
    }

    @Override
    public boolean equals(Object o) {
        if(o == null ) return false;
        if(!(o instanceof DomGroupMember)) return false;
        DomGroupMember m = (DomGroupMember)o;
        return m.getPersonId() == this.getPersonId() && m.getGroupId() == this.getGroupId();
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean b) {
        this.isMember = b;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public void setProperty(String property, Object value) {
        if(property == null) return;
        if(property.equals("person_id")) setPersonId((Integer)value);
        else if(property.equals("group_id")) setGroupId((Integer)value);
        else if(property.equals("is_member")) setMember((Boolean)value);
        else if(property.equals("role_id")) setRoleId((Integer)value);
        else if(property.equals("group_name")) setGroupName((String)value);
        else if(property.equals("role_name")) setRoleName((String)value);
    }

    @Override
    public Object getProperty(String property) {
        if(property == null) return null;
        if(property.equals("person_id")) return getPersonId();
        if(property.equals("group_id")) return getGroupId();
        if(property.equals("is_member")) return isMember();
        if(property.equals("role_id")) return getRoleId();
        if(property.equals("group_name")) return getGroupName();
        if(property.equals("role_name")) return getRoleName();
        return null;
    }
}

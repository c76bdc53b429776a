/*
 * Manages groups and people's membership in them. listGroups reads one congregation's groups from
 * v_groups through fromResultSet. populateCashedCongs loads the session congregation's groups into
 * the map that getCashed reads. setMemberShip writes membership rows through set_person_group and
 * then commits. listMembership and listGroupsRoles read per-person rows, optionally limited to one
 * congregation, and create, modify and delete call stored functions.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.GroupExpression;
import eelk.koguja.lib.search.GroupResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MGroup extends Model<DomGroup, GroupExpression, GroupResult>
{
	private static MGroup theInstance;
	/**
	 * Group id to group. It is created by populateCashedCongs, which must run before getCashed.
	 */
	private HashMap<Integer, DomGroup> cashedGroups;
	
	protected MGroup()
	{		
		
	}
	
	public static MGroup instance()
	{
		if (theInstance == null)
			theInstance = new MGroup();
		
		return theInstance;
	}
	
	public static List<DomGroup> listGroups(int congregationId) throws SQLException
	{
		String sql = "SELECT id, name, name_id, congregation_id FROM v_groups " +
					" WHERE congregation_id = ?";		
		PreparedStatement ps = Session.prepareStatement(sql);
		
		ps.setObject(1, congregationId, Types.INTEGER);
		ResultSet rs = ps.executeQuery();		
		
		List<DomGroup> lst = fromResultSet ( rs, Util.createStringSet("id", "name", "name_id", "congregation_id"));
		
		rs.close();
		ps.close();	
		
		return lst;	
	}
	
	/**
	 * One prepared call is rebound and executed for each entry, and the session connection is
	 * committed only after every execute has succeeded. A null list returns without committing,
	 * while an empty list still commits.
	 */
	public static void setMemberShip(List<DomGroupMember> mbs) throws SQLException
	{
		if (mbs == null) return;
		String sql = "{call set_person_group(?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);		
		
		for (DomGroupMember d : mbs)
		{
			cs.setBoolean(1, d.isMember());
			cs.setInt(2, d.getPersonId());
			cs.setInt(3, d.getGroupId());
			// setObject with Types.INTEGER lets a missing role id be sent as SQL NULL.
			cs.setObject(4, d.getRoleId(), Types.INTEGER);
			
			cs.execute();
		}
		
		cs.close();
		Session.connection().commit();		
	}
	
	public static List<DomGroupMember> listMembership(int personId, Integer congId) throws SQLException
	{
		List<DomGroupMember> lst = new ArrayList<DomGroupMember>();
		Set<String> cols = Util.createStringSet("group_id", "group_name",  "person_id", "is_member", "role_id");
		
		// The select list is built from the same set that DomGroupMember is given, so the queried
		// and read columns stay identical.
		String sql = "SELECT " + Util.setToStr(cols) + " FROM v_person_active_groups " +
					" WHERE person_id = ?";
		
		// A null congId lists memberships across all congregations. The second parameter is bound
		// only when this clause is added.
		if (congId != null) 
			sql += " AND group_cong_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		
		ps.setInt(1, personId);
		if (congId != null) 
			ps.setInt(2, congId);
		
		ResultSet rs = ps.executeQuery();
		
		while (rs.next())
		{
			lst.add( new DomGroupMember(rs, cols));			
		}
		
		rs.close();
		ps.close();
		
		return lst;				
	}	
	
	/**
	 * Works like listMembership but reads v_active_groups_roles and adds role_name to the columns.
	 */
	public static List<DomGroupMember> listGroupsRoles(int personId, Integer congId) throws SQLException
	{
		List<DomGroupMember> lst = new ArrayList<DomGroupMember>();
		
		Set<String> cols = Util.createStringSet("group_id", "group_name",  "person_id", "is_member", "role_id", "role_name");
		
		String sql = "SELECT " + Util.setToStr(cols) + " FROM v_active_groups_roles " +
					" WHERE person_id = ?";
		
		if (congId != null) 
			sql += " AND group_cong_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		
		ps.setInt(1, personId);
		if (congId != null) 
			ps.setInt(2, congId);
		
		ResultSet rs = ps.executeQuery();
		
		while (rs.next())
		{
			lst.add( new DomGroupMember(rs, cols));			
		}
		
		rs.close();
		ps.close();
		
		return lst;				
	}	
	
	public static List<DomGroup> fromResultSet(ResultSet rs, java.util.Set<String> fields) throws SQLException
	{
		List<DomGroup> result = new ArrayList<DomGroup>();
		while (rs.next())
			result.add( new DomGroup(rs, fields));		
		return result;			
	}
	

	@Override
	public int create(DomGroup object) throws SQLException {
		String sql = "{? = call create_group(?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1,Types.INTEGER);
		cs.setString(2, object.getName());
		cs.setObject(3, object.getNameId(), Types.INTEGER);
		cs.setObject(4, object.getCongregationId(), Types.INTEGER);
		
		cs.execute();
		
		// The new id is returned, or 0 if the function returns NULL. It is not stored on the
		// passed object.
		int id = cs.getInt(1);

		cs.close();
		
		return id;	
	}

	@Override
	public DomGroup get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}
	
	public DomGroup getCashed(int objectId)
	{
		return cashedGroups.get(objectId);
	}
	
	public void populateCashedCongs() throws SQLException
	{
		if (cashedGroups == null)
			cashedGroups = new HashMap<Integer, DomGroup>();
		
		// Uses the session congregation. Entries are added or replaced by id and never removed.
		for (DomGroup group : listGroups(Session.current().getCongregation().getId()))
			cashedGroups.put(group.getId(), group);
	}

	@Override
	public void modify(DomGroup object) throws SQLException {
		// The function result must be registered for the escape syntax, but it is not read here.
		String sql = "{? = call modify_group(?,?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, object.getId(), Types.INTEGER);
		cs.setString(3, object.getName());
		cs.setObject(4, object.getNameId(), Types.INTEGER);
		cs.setObject(5, object.getCongregationId(), Types.INTEGER);
		cs.execute();			
		
		cs.close();	
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// The out parameter is registered so the call matches the function signature, and its
		// value is not read.
		String sql = "{? = call delete_group(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, objectID, Types.INTEGER);
		cs.execute();			
		
		cs.close();	
	}

	@Override
	public List<GroupResult> search(GroupExpression expression)
			throws SQLException {
		return null;
	}

}

/*
 * Maps role records between the database and DomRole objects. Reads go through the v_roles view
 * using prepared statements. Create, modify and delete call the create_role, modify_role and
 * delete_role functions through JDBC escape syntax. Every statement is taken from Session. Rows
 * become DomRole objects only in fromResultSet, which listRoles feeds with the id and name
 * columns.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RoleExpression;
import eelk.koguja.lib.search.RoleResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MRole extends Model<DomRole, RoleExpression, RoleResult>{
    private static MRole theInstance;

    private MRole() {
    }

    /**
     * The instance is built on the first call, and every later call returns that same object.
     */
    public static MRole instance() {
        if (theInstance == null) {
            theInstance = new MRole();
        }

        return theInstance;
    }

    public static List<DomRole> listRoles() throws SQLException {
        String sql = "SELECT id, name FROM v_roles";
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomRole> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
        rs.close();
        ps.close();
        return lst;
    }

    /**
     * Moves the cursor to its end and builds one DomRole per row from the given field names. The
     * caller still owns and closes rs.
     */
    public static List<DomRole> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomRole> result = new ArrayList<>();
        while(rs.next()){
            result.add(new DomRole(rs, fields));
        }

        return result;
    }

    /**
     * Index 1 is the function's return slot. So the role name binds to index 2, and the new id is
     * read back from index 1 after execution.
     */
    public int create(DomRole object) throws SQLException {
        String sql = "{? = call create_role(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setString(2, object.getName());
        cs.execute();
        int id = cs.getInt(1);
        cs.close();

        return id;
    }

    public DomRole get(int objectID) throws SQLException, ObjectNotFound {
        return null;
    }

    /**
     * The id binds before the name because the function's return slot already takes index 1. The
     * returned integer is registered but not read.
     */
    public void modify(DomRole object) throws SQLException {
        String sql = "{? = call modify_role(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setObject(2, object.getId(), Types.INTEGER);
        cs.setString(3, object.getName());
        cs.execute();
        cs.close();
    }

    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{? = call delete_role(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setObject(2, objectID, Types.INTEGER);
        cs.execute();
        cs.close();
    }

    public List<RoleResult> search(RoleExpression expression) throws SQLException {
        return null;
    }
}

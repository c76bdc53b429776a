/*
 * Reads and writes user accounts and their per-congregation access through views and stored
 * routines, taking every statement from Session. v_my_users rows become DomUser objects.
 * listUserCongregations reads one user's DomUserCongregation rows, and congregationUsers searches
 * person names using MPerson.fromResultSet. setUserCong writes a batch of access rows and commits.
 * create, modify and delete call create_user, modify_user and delete_user.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.UserExpression;
import eelk.koguja.lib.search.UserResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MUser extends Model<DomUser, UserExpression, UserResult> {
    private static MUser theInstance;

    protected MUser() {
        // intentionally empty to prevent external instantiation
    }

    public static MUser instance() {
        if (theInstance == null) {
            theInstance = new MUser();
        }

        return theInstance;
    }

    /**
     * Only rows whose admin_access is TRUE are returned. The same five column names go to DomUser,
     * so it reads exactly what the query selects.
     */
    public static List<DomUser> listMyUsers() throws SQLException {
        String sql = "SELECT id, username, person_id, access_level, congregation_id " +
                "  FROM v_my_users " +
                " WHERE admin_access = TRUE";
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomUser> lst = fromResultSet(rs, Util.createStringSet("id", "username", "person_id", "access_level", "congregation_id"));
        rs.close();
        ps.close();
        return lst;
    }

    public static List<DomUserCongregation> listUserCongregations(int userId) throws SQLException {
        List<DomUserCongregation> lst = new ArrayList<>();

        Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "user_id", "read_access", "write_access", "admin_access");

        // The select list is built from the same set that DomUserCongregation receives, so the
        // selected columns and the fields read stay in step.
        String sql = " SELECT " + Util.setToStr(cols) +
                " FROM v_user_cong_admin_access " +
                " WHERE user_id = ?";

        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, userId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            lst.add(new DomUserCongregation(rs, cols));
        }

        rs.close();
        ps.close();

        return lst;
    }

    public static List<DomPerson> congregationUsers(Integer cong_id, String firstName, String lastName) throws SQLException {
        // cong_id = kui on null, siis ei koondata seda kirikukonnaga.
        String sql = "SELECT id, firstname, lastname, birthdate FROM v_cong_users_persons WHERE ";

        if (cong_id != null) {
            sql += "congregation_id = ? AND ";
        }
        // Both sides are lowercased, so the match ignores case. Each name is wrapped in %
        // wildcards below, so it may match any part of the stored name.
        sql += "LOWER(firstname) LIKE LOWER(?) AND LOWER(lastname) LIKE LOWER(?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        // Binding mirrors the SQL built above. With a congregation id, the two name patterns sit
        // at positions 2 and 3; without it, they sit at 1 and 2. So this test must match the one
        // used when building the query.
        if (cong_id != null) {
            ps.setInt(1, cong_id);
            ps.setString(2, "%" + Util.d(firstName) + "%");
            ps.setString(3, "%" + Util.d(lastName) + "%");
        } else {
            ps.setString(1, "%" + Util.d(firstName) + "%");
            ps.setString(2, "%" + Util.d(lastName) + "%");
        }
        ResultSet rs = ps.executeQuery();
        List<DomPerson> lst = MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate"));
        rs.close();
        ps.close();
        return lst;
    }

    public static int setUserCong(List<DomUserCongregation> list) throws SQLException {
        // A null or empty list returns 0 without preparing a statement or committing.
        if (list == null || list.isEmpty()) return 0;
        String sql = "{call set_user_cong(?,?,?)}";
        int rval = 0;
        Integer permission;
        // One call statement is reused for every row, and all three parameters are rebound on each
        // pass.
        CallableStatement cs = Session.prepareCall(sql);
        for (DomUserCongregation object : list) {
            cs.setObject(1, object.getUserId(), Types.INTEGER);
            cs.setObject(2, object.getCongregationId(), Types.INTEGER);
            // Flags are checked from lowest to highest, so the highest one set wins: read gives 0,
            // write 1, admin 2, and none leaves null. A row with read and write both true sends 1.
            permission = null;
            if (object.isReadAccess()) permission = 0;
            if (object.isWriteAccess()) permission = 1;
            if (object.isAdminAccess()) permission = 2;
            cs.setObject(3, permission, Types.INTEGER);
            cs.execute();
        }
        cs.close();
        // The commit follows the loop, so the rows written by the calls above are committed
        // together in one step.
        Session.connection().commit();
        return rval;
    }

    public static List<DomUser> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomUser> result = new ArrayList<>();
        while (rs.next()) {
            result.add(new DomUser(rs, fields));
        }

        return result;
    }

    /**
     * Parameter 1 is the returned id. Congregation, person and username bind in that order, then
     * the access flag and the password.
     */
    public int create(DomUser object) throws SQLException {
        String sql = "{? = call create_user(?,?,?,?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setObject(2, object.getCongregationId(), Types.INTEGER);
        cs.setObject(3, object.getPersonId(), Types.INTEGER);
        cs.setString(4, object.getUsername());
        // Access level 1 maps to true, and any other level, including 0, maps to false.
        if (object.getAccessLevel() == 1) cs.setObject(5, true, Types.BOOLEAN);
        else cs.setObject(5, false, Types.BOOLEAN);
        cs.setString(6, object.getPassword());
        cs.execute();
        int id = cs.getInt(1);
        cs.close();

        return id;
    }

    public DomUser get(int objectID) throws SQLException, ObjectNotFound {
        return null;
    }

    /**
     * Unlike create, the order here is id, password, congregation, person, then the access flag,
     * and the password passes through Util.c first.
     */
    public void modify(DomUser object) throws SQLException {
            String sql = "{? = call modify_user(?,?,?,?,?)}";
            CallableStatement cs = Session.prepareCall(sql);
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setObject(2, object.getId(), Types.INTEGER);
            cs.setString(3, Util.c(object.getPassword()));
            cs.setObject(4, object.getCongregationId(), Types.INTEGER);
            cs.setObject(5, object.getPersonId(), Types.INTEGER);
            if (object.getAccessLevel() == 1) cs.setObject(6, true, Types.BOOLEAN);
            else cs.setObject(6, false, Types.BOOLEAN);
            cs.execute();
            cs.close();
    }

    /**
     * delete_user is called without a return slot, so nothing is read back after execution.
     */
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        String sql = "{call delete_user(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.setObject(1, objectID, Types.INTEGER);
        cs.execute();
        cs.close();
    }
    public List<UserResult> search(UserExpression expression) throws SQLException {
        return null;
    }
}

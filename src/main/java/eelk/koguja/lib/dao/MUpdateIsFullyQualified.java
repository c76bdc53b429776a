/*
 * Runs the database routine update_fully_qualified through the static UpdateIsFullyQualified
 * method, using a call statement taken from Session and closed after execution. The Model
 * operations below take Object types and carry no behaviour of their own.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.List;

public class MUpdateIsFullyQualified extends Model<Object, Object, Object> {
    private static MUpdateIsFullyQualified theInstance;

    private MUpdateIsFullyQualified() {
        // prevent external instantiation
    }

    public static MUpdateIsFullyQualified instance() {
        if (theInstance == null) {
            theInstance = new MUpdateIsFullyQualified();
        }

        return theInstance;
    }

    /**
     * No parameters or return slot are registered, so the call only triggers the routine and reads
     * nothing back.
     */
    public static void UpdateIsFullyQualified() throws SQLException {
        CallableStatement cs = Session.prepareCall("{call update_fully_qualified()}");
        cs.execute();
        cs.close();
    }

    public int create(Object object) throws SQLException {
        return 0;
    }

    public Object get(int objectID) throws SQLException, ObjectNotFound {
        return null;
    }

    public void modify(Object object) throws SQLException {
    }

    public void delete(int objectID) throws SQLException, ObjectNotFound {
    }

    public List<Object> search(Object expression) throws SQLException {
        return null;
    }
}

/*
 * Manages a congregation's intended uses for donations through the shared Model contract. Listing
 * reads the v_donation_intended_uses view for one congregation, and create, modify and delete call
 * database functions with positional arguments. The static fromResultSet maps rows using the
 * selected column set.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationUseExpression;
import eelk.koguja.lib.search.DonationUseResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDonationUse extends Model<DomDonationUse,DonationUseExpression,DonationUseResult> {

    /** Singlettoni instants. */
    private static MDonationUse theInstance;
    
    /**
     * Default konstruktor. Enamik objekte on modulis on defineeritud default konstruktori privaatseks,
     * et mis objekti reaalsed esinemise arv alati 1.
     */
    private MDonationUse() {}
    
    /* Singlettoni instantsi nõudmine. */
    public static MDonationUse instance() {
        if (theInstance == null) {
            theInstance = new MDonationUse();
        }
        return theInstance;
    }
    
    /**
     * Annetuse kasutusotstarbe nimekiri
     */
    public static List<DomDonationUse> listDonationUses(int congregationId) throws SQLException {
        // Returns only uses tied to this congregation; unlike bank accounts, rows with a null
        // congregation are not included.
        String sql = "SELECT id, name, congregation_id FROM v_donation_intended_uses WHERE congregation_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, congregationId, Types.INTEGER);
        ResultSet rs = ps.executeQuery();
        List<DomDonationUse> lst = fromResultSet(rs, 
                Util.createStringSet("id", "name", "congregation_id"));
        rs.close();
        ps.close();
        return lst;
    }
    
    
    /**
     * Consumes the remaining rows, one DomDonationUse per row limited to the given fields; the
     * caller closes rs.
     */
    public static List<DomDonationUse> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomDonationUse> result = new ArrayList<DomDonationUse>();
        while (rs.next()) {
            result.add(new DomDonationUse(rs, fields));
        }
        return result;
    }


    @Override
    public int create(DomDonationUse object) throws SQLException {
        // The use is created for the congregation set on the object, and the function's result is
        // the new id.
        String sql = "{? = call create_donation_intended_use(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setString(2, object.getName());
        cs.setObject(3, object.getCongregationId(), Types.INTEGER);
        cs.execute();
        int id = cs.getInt(1);
        cs.close();
        return id;
    }

    @Override
    public DomDonationUse get(int objectID) throws SQLException, ObjectNotFound {
        return null;
    }

    @Override
    public void modify(DomDonationUse object) throws SQLException {
        // Only the id and name are sent, so modify cannot move a use to another congregation.
        String sql = "{? = call modify_donation_intended_use(?,?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setObject(2, object.getId(), Types.INTEGER);
        cs.setString(3, object.getName());
        cs.execute();
        cs.close();
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // The integer result registered at 1 is not read by this method.
        String sql = "{? = call delete_donation_intended_use(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setObject(2, objectID, Types.INTEGER);
        cs.execute();
        cs.close();

    }

    @Override
    public List<DonationUseResult> search(DonationUseExpression expression)
            throws SQLException {
        return null;
    }

}

package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.AddressExpression;
import eelk.koguja.lib.search.AddressResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data access for addresses. Writes go through database functions that also receive the current
 * session's congregation id, while reads use the v_address and v_relatives_addresses views.
 */
public class MAddress extends Model<DomAddress, AddressExpression, AddressResult> {
    
    /** Singleton instance of this class. */
    private static MAddress theInstance = null;
    
    /** Private constructor to ensure singleton pattern. */
    private MAddress() {
        // do nothing
    }
    
    /** Return the single instance of this class and create if necessary.
     *  Ennsures singleton behaviour for the class.
     *  @return this instance.
     */
    public static MAddress instance() {
        if (theInstance == null) {
            theInstance = new MAddress();
        }
        return theInstance;
    }
    
    /** Create a new address in the database.
     *
     * Database function: int create_address(country, county, city, street,
     *      house, postcode, phone, comment, congregation)
     * @param address The DomAddress that will be created
     * @return the DB Id of the generated address, or -1 if none was returned
     * @throws SQLException if the database returns an error.
     */
    @Override
    public int create(DomAddress address) throws SQLException {
        // Index 1 is the function's return value, so the nine inputs take positions 2 to 10 in the
        // order listed in the doc comment.
        String sql = "{? = call create_address(?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // Set input parameters
        cs.setString(2, address.getCountry());
        cs.setString(3, address.getCounty());
        cs.setString(4, address.getCity());
        cs.setString(5, address.getStreet());
        cs.setString(6, address.getHouse());
        cs.setString(7, address.getPostcode());
        cs.setString(8, address.getPhone());
        cs.setString(9, address.getComment());
        // The congregation comes from the session, not from the address, so a caller cannot create
        // an address for another congregation through this method.
        cs.setInt(10, Session.congregation().getId());

        // Execute the procedure
        cs.execute();
        
        // Retrieve and return the result
        address.setId((cs.getObject(1) == null)? -1 : cs.getInt(1));
        
        cs.close();
        // The id is also stored on the passed address. A SQL NULL result gives -1 both here and on
        // the object.
        return address.getId();
    }

    /** This method fetches an address from the model.
     *  @param addressId Database ID of the address that will be fetched.
     *  @throws SQLException connection problems.
     *  @throws ObjectNotFound nothing found with this id.
     * @return the fetched address, never null
     */
    @Override
    public DomAddress get(int addressId) throws SQLException, ObjectNotFound {
        // Prepare the SELECT statement
        String sql = "SELECT * " +
                "FROM v_address " +
                "WHERE id = ?";
        
       
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, addressId);
 
        // Execute the query
        java.sql.ResultSet rs = ps.executeQuery();
 
        // Process the result set to create a DomAddress object
        DomAddress result = null;
        // Only the first row is read, since the lookup is by id.
        if (rs.next()) {
            result = new DomAddress(rs);
        }
        rs.close();
        ps.close();
        
        // Checked after both closes so that the statement is released before throwing. This method
        // never returns null.
        if (result == null) {
            throw new ObjectNotFound(addressId);
        }
        
        return result;
    }

    /**
     * Modify an address in the database using modify_address function.
     *
     * Database function: int modify_address(id, country, county, city, street,
     *      house, postcode, phone, comment, congregation)
     * @param address the address that will be updated in the database.
     */
    @Override
    public void modify(DomAddress address) throws SQLException {
        // Same order as create, shifted by one: the id is at 2 and the congregation at 11.
        String sql = "{? = call modify_address(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // Set input parameters
        cs.setInt(2, address.getId());
        cs.setString(3, address.getCountry());
        cs.setString(4, address.getCounty());
        cs.setString(5, address.getCity());
        cs.setString(6, address.getStreet());
        cs.setString(7, address.getHouse());
        cs.setString(8, address.getPostcode());
        cs.setString(9, address.getPhone());
        cs.setString(10, address.getComment());
        cs.setInt(11, Session.congregation().getId());

        // Execute the procedure
        cs.execute();
        
        // The return value is registered because the call syntax has a result placeholder. It is
        // not inspected, so failures reach the caller only as SQLException.
        cs.close();
    }

    /** Deletes an address model.
     * Database function: delete_address(id, congregation)
     * @param addressId
     * @throws SQLException
     * @throws ObjectNotFound
     */
    @Override
    public void delete(int addressId) throws SQLException, ObjectNotFound {
        // There is no result placeholder here, so nothing is registered and the inputs start at
        // index 1.
        String sql = "{call delete_address(?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        // Set input parameters
        cs.setInt(1, addressId);
        cs.setInt(2, Session.congregation().getId());

        // Execute the procedure
        cs.execute();
        
        cs.close();
    }

    /** Search is not implemented for addresses.
     *  @param expression the search parameters
     *  @return always null
     */
    @Override
    public List<AddressResult> search(AddressExpression expression) throws SQLException {
        // Returns null rather than an empty list, so callers must check for it.
        return null;
    }
    
    /** Return all addresses, where the relatives of one person live. 
     */
    public List<DomAddress> listRelativesAddresses(int personId) throws SQLException {
        // Prepare the SELECT statement
        String sql = "SELECT * " +
                "FROM v_relatives_addresses " +
                "WHERE person_id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
 
        // Execute the query
        java.sql.ResultSet rs = ps.executeQuery();
 
        // Process the result set to create the list of DomAddress objects
        List<DomAddress> result;
        // Only these columns are handed to DomAddress. The person_id filter column is not among
        // them.
        result = fromResultSet(rs, Util.createStringSet("id", "country", "county", "city", 
                "street", "house", "postcode", "phone", "comment"));
        
        rs.close();
        ps.close();
        
        return result;
    }
    
    /** Create a list of addresses from given resultset.
     *  This method iterates the resultset and creates a DomAddress 
     *  for each line. The return is a list of all created addresses. 
     * @param rs the Resultset created by some query
     * @param fields the names of the fields, that should be extracted from the Resultset
     * @return the list created from found lines.
     * @throws java.sql.SQLException if resultset could not be processed or is corrupt.
     */
    public List<DomAddress> fromResultSet(java.sql.ResultSet rs, Set<String> fields) throws SQLException {
        // Reads from the cursor's current position to the end and leaves rs open for the caller.
        // An empty result gives an empty list, never null.
        List<DomAddress> result;
        result = new ArrayList<>();
        DomAddress a;

        while (rs.next()) {
            a = new DomAddress(rs, fields);
            result.add(a);
        }
        return result;
    }

    /** Return the number how often is the address used in persons.
     * @deprecated
     * @param addressId the id of the address which use count is returned
     * @return the use count of the address or 0 if not used at all
     * @throws java.sql.SQLException 
     */
    @Deprecated
    public int getAddressUsedCount(int addressId) throws SQLException {
        String sql = "{? = call get_address_used_count(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // Set input parameters
        cs.setInt(2, addressId);
        
        // A SQL NULL result is mapped to 0, meaning the address is not used.
        cs.execute();
        
        // Retrieve and return the result
        int result = (cs.getObject(1) == null)? 0 : cs.getInt(1);
       
        cs.close();
        return result;
    }    
}

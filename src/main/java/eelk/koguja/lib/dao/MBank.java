package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomBankSearch;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BankExpression;
import eelk.koguja.lib.search.BankResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Data access for banks, plus a per-instance cache of DomBankSearch entries keyed by bank id. The
 * field keeps the name cashedSearchAttributes, matching MAttribute.
 */
public class MBank extends Model<DomBank, BankExpression, BankResult> {
    
    /** Singleton instance of this class. */
    private static MBank theInstance = null;
    
    /** This instance holds banks for autocomplete in search. */
    private HashMap<Integer, DomBankSearch> cashedSearchAttributes;
    
    /** Private constructor to ensure singleton pattern. */
    private MBank() {
        // do nothing
    }
    
    /** Return the single instance of this class and create if necessary.
     *  Ennsures singleton behaviour for the class.
     *  @return this instance.
     */
    public static MBank instance() {
        if (theInstance == null) {
            theInstance = new MBank();
        }
        return theInstance;
    }

    
    /**
     * Returns a list of DomBank objects retrieved from the database.
     * Uses banks table ie all records to be fetched.
     *
     * @return List<DomBank> a list of banks
     * @throws SQLException if a database access error occurs
     */
    public static List<DomBank> listBanks() throws SQLException {
       
        
        // Reads the banks table directly rather than a view, ordered by id.
        String sql = "SELECT   id, name, swift, iban, fullname " +
                     "FROM banks "+
                     "ORDER BY id ASC";
        ResultSet rs = null;
        List<DomBank> lst = null;
        
        // Try to execute the query
        PreparedStatement ps = Session.prepareStatement(sql);
         // rs is closed only if executeQuery succeeded. ps is closed in every case.
         try {
            rs = ps.executeQuery();
            // Process the result set
            lst = fromResultSet(rs, Util.createStringSet("id", "name", "swift", "iban", "fullname"));
            
        } finally {
            // Ensure resources are always closed
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
       return lst;
    }
    
    public static List<DomBankSearch> listBanksForSearch() throws SQLException {
        // The constant false columns make every DomBankSearch start unselected and not marked yes.
        String sql = "SELECT   id, name, swift, iban, fullname, false as used_in_search, false as is_yes " +
                     "FROM banks "+
                     "ORDER BY id ASC";
        List<DomBankSearch> lst;
        lst = new ArrayList<>();
        
        // Try to execute the query
        try (PreparedStatement ps = Session.prepareStatement(sql)) {
            try ( // Process the result set
                ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lst.add(new DomBankSearch(rs, Util.createStringSet("id","name",
                                "swift", "iban", "fullname", "used_in_search", "is_yes")));
                }
            }
        } 
        return lst;
    }

    /** Create a list of banks from given resultset.
     *  This method iterates the resultset and creates a DomBank 
     *  for each line. The return is a list of all created banks. 
     * @param rs the Resultset created by some query
     * @param fields the names of the fields, that should be extracted from the Resultset
     * @return the list created from found lines.
     * @throws java.sql.SQLException if resultset could not be processed or is corrupt.
     */
    public static List<DomBank> fromResultSet(java.sql.ResultSet rs, Set<String> fields) throws SQLException {
        List<DomBank> result;
        result = new ArrayList<>();
        DomBank a;

        // Consumes rs to the end without closing it. An empty result gives an empty list.
        while (rs.next()) {
            a = new DomBank(rs, fields);
            result.add(a);
        }
        return result;
    }

    /**
     * Creates a new bank in the database using create_bank() function.
     *
     * @param object the DomBank, that will be stored to the database.
     * @return generated id of the new bank.
     * @throws java.sql.SQLException if the database returns an error.
     */
    @Override
    public int create(DomBank object) throws SQLException {
        // The inputs name, swift, iban and fullname take positions 2 to 5.
        String sql = "{? = call create_bank(?, ?, ?, ?)}";
        
        CallableStatement cs;        
        cs = Session.prepareCall(sql);
        
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        cs.setString(2, object.getName());
        cs.setString(3, object.getSwift());
        cs.setString(4, object.getIban());
        cs.setString(5, object.getFullName());

        
        // getInt gives 0 if create_bank returns SQL NULL.
        cs.execute();
        
        // Retrieve and return the result
        
        int result = cs.getInt(1);
        
        cs.close();
        return result;
    }

    /** This method is not implemented and always returns null.
     * Use listBanks instead.
     * 
     * @param objectID
     * @return null
     * @throws SQLException
     * @throws ObjectNotFound 
     */
    @Override
    public DomBank get(int objectID) throws SQLException, ObjectNotFound {
        // not yet implemented
        return null; 
    }

    /**
     * Modifies a record in the database using modify_bank() function.
     *
     * @param object DomBank, that has the new data.
     * @throws SQLException if the database returns an error.
     */
    @Override
    public void modify(DomBank object) throws SQLException {
        String sql = "{? = call modify_bank(?, ?, ?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        

        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // The id is passed through setObject with an INTEGER type, and the other fields keep the
        // same order as in create, shifted by one.
        cs.setObject(2, object.getId(), Types.INTEGER);
        cs.setString(3, object.getName());
        cs.setString(4, object.getSwift());
        cs.setString(5, object.getIban());
        cs.setString(6, object.getFullName());
        cs.execute();
        // Close the CallableStatement
        cs.close();
    }

    /**
     * Removes the bank by calling the remove_bank() function.
     *
     * @param objectID The id of the bank, that will be removed.
     * @throws SQLException if the database returns an error.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // The function is remove_bank, not delete_bank, and it returns a boolean.
        String sql = "{? = call remove_bank(?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        

        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.BOOLEAN);
        
        cs.setObject(2, objectID, Types.INTEGER);
        cs.execute();
        cs.close();        
    }
    
    /** Try to find if objectId is present in cashedSearchAttributes. */
    public DomBankSearch getCashed(int objectId) {
        // Requires populateCashedSearchAttributes to have run first. Returns null for an unknown
        // bank id.
        return cashedSearchAttributes.get(objectId);
    }
    
    /** Cashes a list of all banks to holder that can be used for search completions.
     */   
    public void populateCashedSearchAttributes() throws SQLException {
      // The same map is reused and emptied, so banks removed from the table also leave the cache.
      if (cashedSearchAttributes == null) {
            cashedSearchAttributes = new HashMap<>();
        }
      cashedSearchAttributes.clear();
      
        // bank id is the key value
      for (DomBankSearch attr: listBanksForSearch()) {
          // If two rows share an id, the later row replaces the earlier one.
          cashedSearchAttributes.put(attr.getId(), attr);
      }
    }

    /** Search is not implemented for banks.
     * @param expression the search parameters
     * @return always null
     */
    @Override
    public List<BankResult> search(BankExpression expression) throws SQLException {
        return null;
    }

    /**
     * Requires a prior populateCashedSearchAttributes. Entries go through clone() and are then
     * sorted, because the HashMap order is arbitrary.
     */
    public List<DomBankSearch> getCashedSearchAttributes() {
        List<DomBankSearch> resultList = new ArrayList<>();
        for (Integer key : cashedSearchAttributes.keySet()) {
            resultList.add(cashedSearchAttributes.get(key).clone());
        }
        Collections.sort(resultList);
        return resultList;
    }
    
}

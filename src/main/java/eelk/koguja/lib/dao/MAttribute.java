package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.AttributeExpression;
import eelk.koguja.lib.search.AttributeResult;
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
 * Data access for attributes, plus a per-instance cache of DomAttributeSearch entries keyed by
 * attribute id for search autocomplete.
 */
public class MAttribute extends Model<DomAttribute, AttributeExpression, AttributeResult> {
    
    /** Singleton instance of this class. */
    private static MAttribute theInstance = null;
    
    /** This instance holds attributes for autocomplete in search. */
    private HashMap<Integer, DomAttributeSearch> cashedSearchAttributes;
    
    /** Private constructor to ensure singleton pattern. */
    private MAttribute() {
        // do nothing
    }
    
    /** Return the single instance of this class and create if necessary.
     *  Ennsures singleton behaviour for the class.
     *  @return this instance.
     */
    public static MAttribute instance() {
        if (theInstance == null) {
            theInstance = new MAttribute();
        }
        return theInstance;
    }

    
    /**
     * Returns a list of DomAttribute objects retrieved from the database.
     * Uses v_attributes view to fetch all attributes.
     *
     * @return List<DomAttribute> a list of attributes
     * @throws SQLException if a database access error occurs
     */
    public static List<DomAttribute> listAttributes() throws SQLException {
       
        
        // The name sort breaks ties between equal ranks, so the order is stable for display.
        String sql = "SELECT   id, rank, name " +
                     "FROM v_attributes "+
                     "ORDER BY rank ASC, name ASC";
        ResultSet rs = null;
        List<DomAttribute> lst = null;
        
        // Try to execute the query
        PreparedStatement ps = Session.prepareStatement(sql);
         // rs is closed only if executeQuery succeeded. ps is closed in every case.
         try {
            rs = ps.executeQuery();
            // Process the result set
            lst = fromResultSet(rs, Util.createStringSet("id", "rank", "name"));
            
        } finally {
            // Ensure resources are always closed
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
       return lst;
    }
    
    public static List<DomAttributeSearch> listAttributesForSearch() throws SQLException {
        // The two constant false columns make every DomAttributeSearch start unselected and not
        // marked yes.
        String sql = "SELECT   id, rank, name, false as used_in_search, false as is_yes " +
                     "FROM v_attributes "+
                     "ORDER BY rank ASC, name ASC";
        List<DomAttributeSearch> lst;
        lst = new ArrayList<>();
        
        // Try to execute the query
        try (PreparedStatement ps = Session.prepareStatement(sql)) {
            try ( // Process the result set
                ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lst.add(new DomAttributeSearch(rs, Util.createStringSet("id","rank",
                            "name", "used_in_search", "is_yes")));
                }
            }
        } 
        return lst;
    }

    /** Create a list of attributes from given resultset.
     *  This method iterates the resultset and creates a DomAttribute 
     *  for each line. The return is a list of all created attributes. 
     * @param rs the Resultset created by some query
     * @param fields the names of the fields, that should be extracted from the Resultset
     * @return the list created from found lines.
     * @throws java.sql.SQLException if resultset could not be processed or is corrupt.
     */
    public static List<DomAttribute> fromResultSet(java.sql.ResultSet rs, Set<String> fields) throws SQLException {
        List<DomAttribute> result;
        result = new ArrayList<>();
        DomAttribute a;

        // Static, unlike MAddress.fromResultSet. It consumes rs to the end without closing it.
        while (rs.next()) {
            a = new DomAttribute(rs, fields);
            result.add(a);
        }
        return result;
    }

    /**
     * Creates a new attribute in the database using create_attribute() function.
     *
     * @param object the DomAttribute, that will be stored to the database.
     * @return generated id of the new attribute.
     * @throws java.sql.SQLException if the database returns an error.
     */
    @Override
    public int create(DomAttribute object) throws SQLException {
        String sql = "{? = call create_attribute(?, ?)}";
        
        CallableStatement cs;        
        cs = Session.prepareCall(sql);
        
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);

        
        // setObject with an explicit INTEGER type also accepts a null value, which setInt cannot
        // take.
        cs.setObject(2, object.getRank(), Types.INTEGER);
        cs.setString(3, object.getName());
        
        // getInt gives 0 for a SQL NULL result. Unlike MAddress.create, there is no mapping to -1.
        cs.execute();
        
        // Retrieve and return the result
        
        int result = cs.getInt(1);
        
        cs.close();
        return result;
    }

    /** This method is not implemented and always returns null.
     *  @param objectID Database ID of the attribute.
     *  @throws SQLException connection problems.
     *  @throws ObjectNotFound nothing found with this id.
     * @return null
     */
    @Override
    public DomAttribute get(int objectID) throws SQLException, ObjectNotFound {
        // not yet implemented
        return null; 
    }

    /**
     * Modifies an attribute in the database using modify_attribute() function.
     *
     * @param object DomAttribute, that has the new data.
     * @throws SQLException if the database returns an error.
     */
    @Override
    public void modify(DomAttribute object) throws SQLException {
        String sql = "{? = call modify_attribute(?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        

        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // The id, rank and name occupy positions 2 to 4. The returned integer is registered but
        // not read.
        cs.setObject(2, object.getId(), Types.INTEGER);
        cs.setObject(3, object.getRank(), Types.INTEGER);
        cs.setString(4, object.getName());
        cs.execute();
        // Close the CallableStatement
        cs.close();
    }

    /**
     * Deletes the attribute by calling the delete_attribute() function.
     *
     * @param objectID The id of the attribute, that will be deleted.
     * @throws SQLException if the database returns an error.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // function returns an integer as result
        String sql = "{? = call delete_attribute(?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        

        
 
        // Register the out parameter before executing
        cs.registerOutParameter(1, Types.INTEGER);
        
        // The returned integer is not read, so success is judged only by the absence of
        // SQLException.
        cs.setObject(2, objectID, Types.INTEGER);
        cs.execute();
        cs.close();        
    }
    
    /** Try to find if objectId is present in cashedSearchAttributes. */
    public DomAttributeSearch getCashed(int objectId) {
        // Requires populateCashedSearchAttributes to have run, since the map is created only
        // there. Returns null for an id not in the cache.
        return cashedSearchAttributes.get(objectId);
    }
    
    /** Cashes a list of all attributes to holder that can be used for search completions.
     */   
    public void populateCashedSearchAttributes() throws SQLException {
      // The same map is reused and emptied, so attributes removed from the database also leave the
      // cache.
      if (cashedSearchAttributes == null) {
            cashedSearchAttributes = new HashMap<>();
        }
      cashedSearchAttributes.clear();
      
        // attribute id is the key value
      for (DomAttributeSearch attr: listAttributesForSearch()) {
          // If two rows share an id, the later row replaces the earlier one.
          cashedSearchAttributes.put(attr.getId(), attr);
      }
    }

    /** Search is not implemented for attributes.
     * @param expression the search parameters
     * @return always null
     */
    @Override
    public List<AttributeResult> search(AttributeExpression expression) throws SQLException {
        return null;
    }

    /**
     * Requires a prior populateCashedSearchAttributes. The HashMap order is arbitrary, so the sort
     * by DomAttributeSearch's natural order fixes the result order.
     */
    public List<DomAttributeSearch> getCashedSearchAttributes() {
        List<DomAttributeSearch> resultList = new ArrayList<>();
        for (Integer key : cashedSearchAttributes.keySet()) {
            // Each entry passes through clone() before being returned.
            resultList.add(cashedSearchAttributes.get(key).clone());
        }
        Collections.sort(resultList);
        return resultList;
    }
    
}

/*
 * Reads citizenship entries from the v_citizenships view. listCitizenships loads every row's id
 * and name through the shared fromResultSet helper, and get loads one row by id or throws
 * ObjectNotFound. The instance methods are reached through the object instance() creates on first
 * use, while the list helpers are static and need no instance.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCitizenship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.CitizenshipExpression;
import eelk.koguja.lib.search.CitizenshipResult;
import eelk.koguja.lib.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MCitizenship extends Model<DomCitizenship, 
                                        CitizenshipExpression, 
                                        CitizenshipResult>
{    
     /**
      * Holds the object returned by instance(), created on the first call and reused afterwards.
      */
     private static MCitizenship instance;
            
    private MCitizenship() { super(); }
    
//#region public methods
    public static MCitizenship instance()
    {
        if (instance == null) instance = new MCitizenship();
        return instance;
    }
    
    /**
     * Loads every citizenship's id and name; with no ORDER BY the list keeps the order the
     * database returns.
     */
    public static List<DomCitizenship> listCitizenships() throws SQLException
    {
        String sql = "SELECT id, name FROM v_citizenships";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        List<DomCitizenship> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
        rs.close(); ps.close();
        
        return lst;
    }
    
    /**
     * Reads from the cursor's current position to its end, building one DomCitizenship per row
     * with the given column names. The caller still owns and closes rs, and a cursor with no rows
     * yields an empty list.
     */
    public static List<DomCitizenship> fromResultSet(ResultSet rs, 
                                                     Set<String> fields)
                                                     throws SQLException
    {
        List<DomCitizenship> result = new ArrayList<>();
        
        while (rs.next()) result.add(new DomCitizenship(rs, fields));
        
        return result;
    }
//#endregion
    
//#region Implementation of abstract methods
    @Override
    public int create(DomCitizenship object) throws SQLException { return -1; }

    /**
     * Loads one citizenship by id with the single-argument DomCitizenship constructor, and throws
     * ObjectNotFound after closing the statement when no row has that id.
     */
    @Override
    public DomCitizenship get(int objectID) throws SQLException, ObjectNotFound 
    {
        DomCitizenship result = null;
        
        String sql = "SELECT * FROM v_citizenships WHERE id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);
        
        ResultSet rs = ps.executeQuery();
        if (rs.next()) result = new DomCitizenship(rs);
        
        rs.close();
        ps.close();
        
        if (result == null) throw new ObjectNotFound(objectID);
        
        return result;
    }

    @Override
    public void modify(DomCitizenship object) throws SQLException { }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound { }

    @Override
    public List<CitizenshipResult> search(CitizenshipExpression expression) throws SQLException 
    {
        return null;
    }
    //#endregion
}

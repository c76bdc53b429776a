/*
 * Reads and writes congregation records through views and stored functions on the shared Session
 * connection. Several static list methods query the views with optional deanery filtering,
 * ordering or permission filtering and build DomCongregation objects through one shared row loop.
 * A lookup map by id on the singleton lets callers fetch a congregation without a query once it
 * has been filled. populateCashedCongs must run before getCashed, because the map stays null until
 * then.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.CongregationExpression;
import eelk.koguja.lib.search.CongregationResult;
import eelk.koguja.lib.util.IDbUtil;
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

public class MCongregation extends Model<DomCongregation, CongregationExpression, CongregationResult> {

  private static MCongregation theInstance;
  // koguduste puhver id järgi
  private HashMap<Integer, DomCongregation> cashedCongregations;

  private MCongregation() {}

  public static MCongregation instance() {
    if (theInstance == null)
      theInstance = new MCongregation();
    return theInstance;
  }

  public static List<DomCongregation> listMyCongregations() throws SQLException {
    // The constant automailer_enabled column is selected so that the field set passed to
    // DomCongregation names a column that exists in every row.
    String sql = "SELECT id, name, location, email, write_access, admin_access, " +
        "       deanery_id, address_id, 0 as automailer_enabled " +
        "  FROM v_my_congregations";
    PreparedStatement ps = Session.prepareStatement(sql);

    ResultSet rs = ps.executeQuery();
    List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", "write_access", "admin_access", "deanery_id", "address_id", "automailer_enabled"));
    rs.close();
    ps.close();
    return lst;

  }

  public static List<DomCongregation> listCongregations() throws SQLException {
    return listCongregations(null);
  }

  public static List<DomCongregation> listCongregations(Integer deaneryId) throws SQLException {
    return listCongregations(deaneryId, null);
  }

  /**
   * Lists congregations, optionally limited to one deanery, sorted by name, and optionally with
   * one congregation moved to the top.
   */
  public static List<DomCongregation> listCongregations(Integer deaneryId, Integer orderByCongId) throws SQLException {
    String sql = "SELECT id, name, location, email, deanery_id, address_id, 0 as automailer_enabled FROM v_congregations";

    if (deaneryId != null)
      sql += " WHERE deanery_id = ?";

    if (orderByCongId != null)
      sql += " ORDER BY id <> ?, " +
             "  name asc";
    else
      sql += " ORDER BY " +
             "  name asc";

    PreparedStatement ps = Session.prepareStatement(sql);
    if (deaneryId != null)
      ps.setObject(1, deaneryId, Types.INTEGER);
    if (orderByCongId != null)
      ps.setObject((deaneryId == null ? 1 : 2), orderByCongId, Types.INTEGER);

    ResultSet rs = ps.executeQuery();
    List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", "deanery_id", "address_id", "automailer_enabled"));
    rs.close();
    ps.close();
    return lst;
  }

  /**
   * Lists the user's congregations filtered by the given permission; any other value, including
   * null, adds no filter and returns all of them.
   */
  public static List<DomCongregation> listMyCongregations(IDbUtil.Permission permission) throws SQLException {
    String sql = "SELECT id, name, location, email, deanery_id, 0 as automailer_enabled " +
                 "  FROM v_my_congregations ";
    if (permission == IDbUtil.Permission.Write)
      sql += " WHERE write_access = TRUE ";
    else if (permission == IDbUtil.Permission.Admin)
      sql += " WHERE admin_access = TRUE ";
    PreparedStatement ps = Session.prepareStatement(sql);

    ResultSet rs = ps.executeQuery();
    List<DomCongregation> lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", "deanery_id", "automailer_enabled"));
    rs.close();
    ps.close();
    return lst;

  }

  /**
   * Builds one DomCongregation per remaining row; the caller still closes the result set and
   * statement.
   */
  private static List<DomCongregation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
    List<DomCongregation> result = new ArrayList<DomCongregation>();

    while (rs.next()) {
      result.add(new DomCongregation(rs, fields));
    }

    return result;
  }

  /**
   * Inserts a congregation and returns the id produced by create_congregation; nullable ids are
   * bound with setObject so null becomes SQL NULL.
   */
  @Override
  public int create(DomCongregation object) throws SQLException {
    String sql = "{? = call create_congregation(?, ?, ?, ?, ?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setString(2, object.getName());
    cs.setObject(3, object.getDeaneryId(), Types.INTEGER);
    cs.setString(4, object.getLocation());
    cs.setString(5, object.getEMail());
    cs.setObject(6, object.getAddressId(), Types.INTEGER);
    cs.execute();

    int id = cs.getInt(1);
    cs.close();

    return id;

  }

  /**
   * Updates name, location, email and address; the deanery is not part of this call.
   */
  @Override
  public void modify(DomCongregation object) throws SQLException {
    String sql = "{? = call modify_congregation(?, ?, ?, ?, ?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setObject(2, object.getId(), Types.INTEGER);
    cs.setString(3, object.getName());
    cs.setString(4, object.getLocation());
    cs.setString(5, object.getEMail());
    cs.setObject(6, object.getAddressId(), Types.INTEGER);
    cs.execute();
    cs.close();
  }

  /**
   * Loads one congregation by id, or returns null when no row matches.
   */
  @Override
  public DomCongregation get(int objectID) throws SQLException, ObjectNotFound {
    String sql = "SELECT *, 0 as automailer_enabled FROM v_congregations WHERE id = ?";
    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setInt(1, objectID);
    ResultSet rs = ps.executeQuery();

    if (rs.next()) {
      DomCongregation result = new DomCongregation(rs);
      rs.close();
      return result;
    }
    rs.close();

    return null;
  }

  public DomCongregation getCashed(int objectId) {
    return cashedCongregations.get(objectId);
  }

  /**
   * Fills the lookup map from listCongregations; existing entries with the same id are replaced
   * and entries are never removed.
   */
  public void populateCashedCongs() throws SQLException {
    if (cashedCongregations == null) {
      cashedCongregations = new HashMap<Integer, DomCongregation>();
    }

    for (DomCongregation cong : listCongregations()) {
      cashedCongregations.put(cong.getId(), cong);
    }
  }
  /**
   * Deletes through delete_congregation; the registered return value is not read.
   */
  @Override
  public void delete(int objectID) throws SQLException, ObjectNotFound {
    String sql = "{? = call delete_congregation(?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setObject(2, objectID, Types.INTEGER);
    cs.execute();
    cs.close();
  }

  @Override
  public List<CongregationResult> search(CongregationExpression expression) throws SQLException {
    return null;
  }

}

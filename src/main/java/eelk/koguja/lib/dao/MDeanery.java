/*
 * Reads and writes deanery records: listDeaneries reads id and name from v_deaneries, and create,
 * modify and delete each call a stored function. The shared row loop builds one DomDeanery per row
 * from the given field set. The class is reached through one lazily created instance, while
 * listing is static.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DeaneryExpression;
import eelk.koguja.lib.search.DeaneryResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MDeanery extends Model<DomDeanery, DeaneryExpression, DeaneryResult> {

  private static MDeanery theInstance;

  private MDeanery() {}

  public static MDeanery instance() {
    if (theInstance == null)
      theInstance = new MDeanery();
    return theInstance;
  }

  /**
   * Returns every deanery with only its id and name filled, in the order the view returns them.
   */
  public static List<DomDeanery> listDeaneries() throws SQLException {

    String sql = "SELECT id, name " +
                 "  FROM v_deaneries";

    PreparedStatement ps = Session.prepareStatement(sql);
    ResultSet rs = ps.executeQuery();
    List<DomDeanery> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
    rs.close();
    ps.close();

    return lst;
  }

  /**
   * Reads rows until the result set is exhausted; closing it is left to the caller.
   */
  public static List<DomDeanery> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
    List<DomDeanery> result = new ArrayList<DomDeanery>();

    while (rs.next()) {
      result.add(new DomDeanery(rs, fields));
    }

    return result;
  }


  /**
   * Creates a deanery from its name and returns the id produced by create_deanery.
   */
  @Override
  public int create(DomDeanery object) throws SQLException {
    String sql = "{? = call create_deanery(?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setString(2, object.getName());
    cs.execute();

    int id = cs.getInt(1);
    cs.close();

    return id;

  }

  /**
   * Renames a deanery by id; the function's integer result is registered but not read.
   */
  @Override
  public void modify(DomDeanery object) throws SQLException {
    String sql = "{? = call modify_deanery(?,?)}";
    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setObject(2, object.getId(), Types.INTEGER);
    cs.setString(3, object.getName());
    cs.execute();
    cs.close();
  }

  @Override
  public DomDeanery get(int objectID) throws SQLException, ObjectNotFound {
    return null;
  }

  /**
   * Deletes a deanery by id through delete_deanery.
   */
  @Override
  public void delete(int objectID) throws SQLException, ObjectNotFound {
    String sql = "{? = call delete_deanery(?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setObject(2, objectID, Types.INTEGER);
    cs.execute();
    cs.close();
  }

  @Override
  public List<DeaneryResult> search(DeaneryExpression expression) throws SQLException {
    return null;
  }
}

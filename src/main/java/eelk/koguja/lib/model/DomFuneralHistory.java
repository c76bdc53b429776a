/*
 * Funeral history row; it reads only what DomFuneral reads and gives history entries their own
 * type.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomFuneralHistory extends DomFuneral {

    public DomFuneralHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
    }

}

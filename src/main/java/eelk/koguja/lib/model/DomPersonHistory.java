package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * One saved state of a person (v_my_persons_history).
 */
public class DomPersonHistory extends DomPerson {

    /**
     * The current state of a person as a history entry.
     */
    public DomPersonHistory(DomPerson person) {
        super(person);
        setId(-1);
    }

    public DomPersonHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
    }
}

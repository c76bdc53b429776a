package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * One saved state of a person (v_my_persons_history).
 */
public class DomPersonHistory extends DomPerson {

    private int personId;

    public DomPersonHistory() {
    }

    /**
     * The current state of a person as a history entry.
     */
    public DomPersonHistory(DomPerson person) {
        super(person);
        setId(-1);
        if (person != null) {
            setPersonId(person.getId());
        }
    }

    public DomPersonHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("person_id")) {
            setPersonId(rs.getInt("person_id"));
        }
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }
}

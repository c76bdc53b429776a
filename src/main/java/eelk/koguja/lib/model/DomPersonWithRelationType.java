/*
 * Extends a person with a relationship name and the id of the main person it relates to, both read
 * from the same row as the person columns. The fields are package-private, so code in the same
 * package can access them directly.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Person with the name of its relationship to a main person.
 */
public class DomPersonWithRelationType extends DomPerson {

    String relationshipName;
    /**
     * A primitive int, so a NULL main_person_id reads as 0, and an unset value also stays 0.
     */
    int mainPersonId;

    public DomPersonWithRelationType() {
    }

    public DomPersonWithRelationType(ResultSet rs) throws SQLException {
        super(rs);

        setRelationshipName(rs.getString("relationship_name"));
        setMainPersonId(rs.getInt("main_person_id"));
    }

    /**
     * When a column is absent from cols, the name stays null and the id stays 0.
     */
    public DomPersonWithRelationType(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);

        if (cols.contains("relationship_name")) {
            setRelationshipName(rs.getString("relationship_name"));
        }
        if (cols.contains("main_person_id")) {
            setMainPersonId(rs.getInt("main_person_id"));
        }
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public int getMainPersonId() {
        return mainPersonId;
    }

    public void setMainPersonId(int mainPersonId) {
        this.mainPersonId = mainPersonId;
    }
}

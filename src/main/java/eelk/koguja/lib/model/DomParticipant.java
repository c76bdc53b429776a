/*
 * Links a DomPerson to an optional role id, building a partial person (id, names, death date) from
 * the joined columns of a result row. The person's id doubles as this participant's identity:
 * equals and hashCode use only that id, and getPersonId and setPersonId read and reshape the
 * nested person. clone shares the same DomPerson, so changes made through one copy's person show
 * in the other.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

public class DomParticipant extends eelk.koguja.lib.model.BusinessObject {

    private Integer roleId;
    private DomPerson person;

    public DomParticipant() {
    }

    /**
     * Reads the death date from the label "deathdate", while the set-taking constructor uses
     * "person_deathdate"; a query must supply whichever label the chosen constructor expects.
     */
    public DomParticipant(ResultSet rs) throws SQLException {
        super(rs);
        if (rs.getObject("person_id") == null) {
            person = null;

        } else {
            person = new DomPerson();
            person.setId(rs.getInt("person_id"));
            person.setFirstName(rs.getString("person_firstname"));
            person.setLastName(rs.getString("person_lastname"));
            person.setDeathDate(rs.getDate("deathdate"));
        }
        setRoleId(rs.getObject("role_id") == null ? null : rs.getInt("role_id"));
    }

    public DomParticipant(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        // The person's name columns are read whenever person_id is listed, without their own
        // check, so a query selecting person_id must also select person_firstname and
        // person_lastname.
        if (cols.contains("person_id")) {
            if (rs.getObject("person_id") == null) {
                person = null;
            } else {
                person = new DomPerson();
                person.setId(rs.getInt("person_id"));
                person.setFirstName(rs.getString("person_firstname"));
                person.setLastName(rs.getString("person_lastname"));
                if (cols.contains("person_deathdate")) {
                    person.setDeathDate(rs.getDate("person_deathdate"));
                }
            }
        }

        if (cols.contains("role_id")) {
            setRoleId(rs.getObject("role_id") == null ? null : rs.getInt("role_id"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof DomParticipant)) return false;
        DomParticipant part = (DomParticipant) o;
        return Objects.equals(part.getPersonId(), getPersonId());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.getPersonId());
        return hash;
    }

    @Override
    public Object clone() {
        DomParticipant result = new DomParticipant();
        result.setId(getId());
        result.setPerson(getPerson());
        result.setRoleId(getRoleId());
        return result;
    }

    /**
     * Amounts to null-aware equality on both personId and roleId: each side passes when both
     * values are null or both are equal. Unlike equals, a role difference makes it false. part
     * must be non-null.
     */
    public boolean hasEqualFields(DomParticipant part) {
        return (getPersonId() != null && getPersonId().equals(part.getPersonId()) || Objects.equals(getPersonId(), part.getPersonId())) && (getRoleId() != null && getRoleId().equals(part.getRoleId()) || getRoleId() == part.getRoleId());

    }

    public Integer getPersonId() {
        return person == null ? null : person.getId();
    }

    /**
     * null drops the whole nested person, names included. A non-null id creates a bare DomPerson
     * only when none exists; otherwise it overwrites the id on the existing object and keeps its
     * names, which also affects any clone sharing that object.
     */
    public void setPersonId(Integer personId) {
        if (personId == null) {
            person = null;
            return;
        }

        if (person == null) {
            person = new DomPerson();
        }
        if (person.getId() != personId.intValue()) {
            person.setId(personId);
        }
    }

    public DomPerson getPerson() {
        return person;
    }

    public void setPerson(DomPerson person) {
        this.person = person;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }
}

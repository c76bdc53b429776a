/*
 * Snapshot of a baptism kept as a history row. It carries every baptism field plus baptismId, the
 * id of the baptism it was taken from, and is built either from such a baptism or from a database
 * row.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomBaptismHistory extends DomBaptism {
    
    private int baptismId;

    public DomBaptismHistory() {
    }

    /**
     * Copies field by field through setters instead of calling super(baptism), so the implicit
     * DomBaptism() runs first; a null baptism throws NullPointerException at the first getter.
     */
    public DomBaptismHistory(DomBaptism baptism) {
        // The history row keeps id -1, the same value a new BusinessObject starts with, and the
        // source's id is stored in baptismId instead.
        setId(-1);
        setBaptismId(baptism.getId());
        setCongregationId(baptism.getCongregationId());
        setCongregationName(baptism.getCongregationName());
        setApplicationDate(baptism.getApplicationDate());
        setState(baptism.getState());
        setEventDate(baptism.getEventDate());
        setEventFuzzyDate(baptism.getEventFuzzyDate());
        setEventStart(baptism.getEventStart());
        setEventEnd(baptism.getEventEnd());
        setDonationId(baptism.getDonationId());
        setScripturalPassage(baptism.getScripturalPassage());
        setLegitimation(baptism.getLegitimation());
        setOffciantId(baptism.getOffciantId());
        setLocationId(baptism.getLocationId());
        setComment(baptism.getComment());
        setPersonId(baptism.getPersonId());
        setPersonFirstName(baptism.getPersonFirstName());
        setPersonLastName(baptism.getPersonLastName());
        setPersonBirthDate(baptism.getPersonBirthDate());
        setPersonCode(baptism.getPersonCode());
        setIsGodFather(baptism.isGodFather());
        setModifiedComment(baptism.getModifiedComment());
        setModified_on(baptism.getModified_on());
        setModified_by(baptism.getModified_by());
    }

    public DomBaptismHistory(ResultSet rs) throws SQLException {
        super(rs);
        // getInt yields 0 when baptism_id is SQL NULL.
        setBaptismId(rs.getInt("baptism_id"));
    }

    public DomBaptismHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("baptism_id")) {
            setBaptismId(rs.getInt("baptism_id"));
        }
    }

    public int getBaptismId() {
        return baptismId;
    }

    public void setBaptismId(int baptismId) {
        this.baptismId = baptismId;
    }

}

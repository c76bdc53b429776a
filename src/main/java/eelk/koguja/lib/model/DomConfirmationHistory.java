package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomConfirmationHistory extends DomConfirmation {
    
    private int confirmationId;

    public DomConfirmationHistory() {
    }

    public DomConfirmationHistory(DomConfirmation confirmation) {
        setId(-1);
        setConfirmationId(confirmation.getId());
        setCongregationId(confirmation.getCongregationId());
        setCongregationName(confirmation.getCongregationName());
        setApplicationDate(confirmation.getApplicationDate());
        setState(confirmation.getState());
        setEventDate(confirmation.getEventDate());
        setEventFuzzyDate(confirmation.getEventFuzzyDate());
        setEventStart(confirmation.getEventStart());
        setEventEnd(confirmation.getEventEnd());
        setScripturalPassage(confirmation.getScripturalPassage());
        setLegitimation(confirmation.getLegitimation());
        setOffciantId(confirmation.getOffciantId());
        setLocationId(confirmation.getLocationId());
        setComment(confirmation.getComment());
        setPersonId(confirmation.getPersonId());
        setPersonFirstName(confirmation.getPersonFirstName());
        setPersonLastName(confirmation.getPersonLastName());
        setPersonBirthDate(confirmation.getPersonBirthDate());
        setPersonCode(confirmation.getPersonCode());
        setMark(confirmation.getMark());
        setModifiedComment(confirmation.getModifiedComment());
        setModified_on(confirmation.getModified_on());
        setModified_by(confirmation.getModified_by());
    }

    public DomConfirmationHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("confirmation_id")) {
            setConfirmationId(rs.getInt("confirmation_id"));
        }
    }

    public int getConfirmationId() {
        return confirmationId;
    }

    public void setConfirmationId(int confirmationId) {
        this.confirmationId = confirmationId;
    }

}

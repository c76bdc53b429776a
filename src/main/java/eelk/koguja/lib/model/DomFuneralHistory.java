package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomFuneralHistory extends DomFuneral {
    
    private int funeralId;

    public DomFuneralHistory() {
    }

    public DomFuneralHistory(DomFuneral funeral) {
        setId(-1);
        setFuneralId(funeral.getId());
        setCongregationId(funeral.getCongregationId());
        setCongregationName(funeral.getCongregationName());
        setApplicationDate(funeral.getApplicationDate());
        setState(funeral.getState());
        setEventDate(funeral.getEventDate());
        setEventFuzzyDate(funeral.getEventFuzzyDate());
        setEventStart(funeral.getEventStart());
        setEventEnd(funeral.getEventEnd());
        setScripturalPassage(funeral.getScripturalPassage());
        setLegitimation(funeral.getLegitimation());
        setOffciantId(funeral.getOffciantId());
        setLocationId(funeral.getLocationId());
        setComment(funeral.getComment());
        setPersonId(funeral.getPersonId());
        setPersonFirstName(funeral.getPersonFirstName());
        setPersonLastName(funeral.getPersonLastName());
        setPersonBirthDate(funeral.getPersonBirthDate());
        setPersonCode(funeral.getPersonCode());
        setDeathDate(funeral.getDeathDate());
        setDeathPlace(funeral.getDeathPlace());
        setDeathCertNo(funeral.getDeathCertNo());
        setDeathReason(funeral.getDeathReason());
        setBurialPermission(funeral.getBurialPermission());
        setCremationTime(funeral.getCremationTime());
        setBurialTime(funeral.getBurialTime());
        setGraveLocation(funeral.getGraveLocation());
        setIsReburial(funeral.isReburial());
        setModifiedComment(funeral.getModifiedComment());
        setModified_on(funeral.getModified_on());
        setModified_by(funeral.getModified_by());
    }

    public DomFuneralHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("funeral_id")) {
            setFuneralId(rs.getInt("funeral_id"));
        }
    }

    public int getFuneralId() {
        return funeralId;
    }

    public void setFuneralId(int funeralId) {
        this.funeralId = funeralId;
    }

}

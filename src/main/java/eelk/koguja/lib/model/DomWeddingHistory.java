/*
 * Holds a copy of a wedding's fields plus the id of the wedding it was taken from, built either
 * from a live DomWedding or from a database row. Construction from a DomWedding copies each field
 * through the setters, while the ResultSet constructors let DomWedding read the shared columns and
 * then add wedding_id.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomWeddingHistory extends DomWedding
{
    private int weddingId;

    public DomWeddingHistory()
    {
    }

    public DomWeddingHistory(DomWedding w)
    {
        super();
        // The copy gets id -1 so it does not take over the source wedding's own id; that id is
        // kept in weddingId on the next line instead.
        setId(-1);
        setWeddingId(w.getId());
        setCongregationId(w.getCongregationId());
        setCongregationName(w.getCongregationName());
        setApplicationDate(w.getApplicationDate());
        setState(w.getState());
        setEventDate(w.getEventDate());
        setEventFuzzyDate(w.getEventDate());
        setEventStart(w.getEventStart());
        setEventEnd(w.getEventEnd());
        setDonationId(w.getDonationId());
        setScripturalPassage(w.getScripturalPassage());
        setLegitimation(w.getLegitimation());
        setOffciantId(w.getOffciantId());
        setLocationId(w.getLocationId());
        setComment(w.getComment());
        setBrideId(w.getBrideId());
        setBrideLastName(w.getBrideLastName());
        setBrideFirstName(w.getBrideFirstName());
        setBrideBirthdate(w.getBrideBirthdate());
        setGroomId(w.getGroomId());
        setGroomLastName(w.getGroomLastName());
        setGroomFirstName(w.getGroomFirstName());
        setGroomBirthdate(w.getGroomBirthdate());
        setModifiedComment(w.getModifiedComment());
        setModified_on(w.getModified_on());
        setModified_by(w.getModified_by());
        setMarriageCertNo(w.getMarriageCertNo());
        setMarriageConvetionVerified(w.isMarriageConvetionVerified());
        setMarriageRegDate(w.getMarriageRegDate());
        setMarriageRegistered(w.isMarriageRegistered());
        setMarriageRegPlace(w.getMarriageRegPlace());
        setNewCongregationId(w.getNewCongregationId());
    }

    /**
     * DomWedding reads the shared columns first; wedding_id must be in the row, or getInt throws
     * SQLException.
     */
    public DomWeddingHistory(ResultSet rs) throws SQLException
    {
        super(rs);
        setWeddingId(rs.getInt("wedding_id"));
    }

    /**
     * cols names the columns the query returned; when wedding_id is not among them, weddingId
     * keeps its default of 0.
     */
    public DomWeddingHistory(ResultSet rs, Set<String> cols) throws SQLException
    {
        super(rs, cols);
        if (cols.contains("wedding_id"))
        {
            setWeddingId(rs.getInt("wedding_id"));
        }
    }

    public int getWeddingId()
    {
        return weddingId;
    }

    public void setWeddingId(int weddingId)
    {
        this.weddingId = weddingId;
    }
}

/*
 * Holds one congregation row: its name, the deanery it belongs to by id, its location, e-mail, an
 * optional address id and an automailer flag, on top of the id and modification data kept by
 * BusinessObject. An object is created empty, from a full result-set row, or from a row where only
 * the columns named in a given set are read. clone builds a new object with the same values for
 * editing.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Kogudus
 */
public class DomCongregation extends BusinessObject {

    // atribuudid
    private String name;
    private int deaneryId;
    private String location;
    private String eMail;
    private Integer addressId;
    /**
     * Boxed, so it can hold null, but every constructor here sets it to false or to a row value;
     * only an explicit setAutomailerEnabled(null) leaves it null.
     */
    private Boolean automailerEnabled;

    public DomCongregation() {
        super();
        this.automailerEnabled = false;
    }

    public DomCongregation(ResultSet rs) throws SQLException {
        super(rs);
        setName(rs.getString("name"));
        setDeaneryId(rs.getInt("deanery_id"));
        setLocation(rs.getString("location"));
        setEMail(rs.getString("email"));
        // getObject is checked first because getInt returns 0 for SQL NULL; this keeps a missing
        // address as null rather than address 0.
        setAddressId(rs.getObject("address_id") == null ? null : rs.getInt("address_id"));
        // A NULL column counts as disabled, so after loading the field is true or false, never
        // null.
        setAutomailerEnabled(rs.getObject("automailer_enabled") != null && rs.getBoolean("automailer_enabled"));
    }

    /**
     * Reads only the columns named in cols, so a query selecting a subset of columns does not fail
     * on the absent ones. Fields for missing columns keep their defaults (null or 0), except
     * automailerEnabled, which is forced to false.
     */
    public DomCongregation(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("name")) {
            setName(rs.getString("name"));
        }
        if (cols.contains("deanery_id")) {
            setDeaneryId(rs.getInt("deanery_id"));
        }
        if (cols.contains("location")) {
            setLocation(rs.getString("location"));
        }
        if (cols.contains("email")) {
            setEMail(rs.getString("email"));
        }
        if (cols.contains("address_id")) {
            setAddressId(rs.getObject("address_id") == null ? null : rs.getInt("address_id"));
        }
        if (cols.contains("automailer_enabled")) {
            setAutomailerEnabled(rs.getBoolean("automailer_enabled"));
        } else {
            setAutomailerEnabled(false);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeaneryId() {
        return deaneryId;
    }

    public void setDeaneryId(int deaneryId) {
        this.deaneryId = deaneryId;
    }

    public String getEMail() {
        return eMail;
    }

    public void setEMail(String mail) {
        eMail = mail;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Boolean getAutomailerEnbled() {
        return automailerEnabled;
    }

    public void setAutomailerEnabled(Boolean automailerEnabled) {
        this.automailerEnabled = automailerEnabled;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds the copy through the setters instead of Object.clone, and also carries over the id
     * and the modification fields, so the copy still refers to the same row.
     */
    @Override
    public DomCongregation clone() {
        DomCongregation clone = new DomCongregation();
        clone.setId(getId());
        clone.setName(getName());
        clone.setDeaneryId(getDeaneryId());
        clone.setLocation(getLocation());
        clone.setEMail(getEMail());
        clone.setAddressId(getAddressId());
        clone.setAutomailerEnabled(getAutomailerEnbled());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    public Integer getAddressId() {
        return addressId;
    }

    public void setAddressId(Integer addressId) {
        this.addressId = addressId;
    }
}

/*
 * Postal address record with each field held as a nullable string, built from a database row, from
 * a chosen set of its columns, or by copying another address. toString joins street, house,
 * postcode, city and country into one line. equals requires the same id through the base class and
 * equal values in all eight fields. The P_ constants name the columns and properties.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomAddress extends BusinessObject {

    public static final String DEFAULT_COUNTRY = "Eesti";

    // Property names, same as the DB column names.
    public static final String P_ID = "id";
    public static final String P_COUNTY = "county";
    public static final String P_COUNTRY = "country";
    public static final String P_CITY = "city";
    public static final String P_STREET = "street";
    public static final String P_HOUSE = "house";
    public static final String P_POSTCODE = "postcode";
    public static final String P_PHONE = "phone";
    public static final String P_COMMENT = "comment";

    private String county;
    private String country;
    private String city;
    private String street;
    private String house;
    private String postcode;
    private String phone;
    private String comment;

    public DomAddress() {
    }

    /**
     * Reads the base columns through super(rs) and then all eight address columns, so the row must
     * contain every one of them or the ResultSet raises SQLException.
     */
    public DomAddress(ResultSet rs) throws SQLException {
        super(rs);
        setCounty(rs.getString("county"));
        setCountry(rs.getString("country"));
        setCity(rs.getString("city"));
        setStreet(rs.getString("street"));
        setHouse(rs.getString("house"));
        setPostcode(rs.getString("postcode"));
        setPhone(rs.getString("phone"));
        setComment(rs.getString("comment"));
    }

    /**
     * Sets only the fields whose column names appear in cols; the rest stay null.
     */
    public DomAddress(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("id")) {
            setId(rs.getInt("id"));
        }
        if(cols.contains("county")) {
            setCounty(rs.getString("county"));
        }
        if(cols.contains("country")) {
            setCountry(rs.getString("country"));
        }
        if(cols.contains("city")) {
            setCity(rs.getString("city"));
        }
        if(cols.contains("street")) {
            setStreet(rs.getString("street"));
        }
        if(cols.contains("house")) {
            setHouse(rs.getString("house"));
        }
        if(cols.contains("postcode")) {
            setPostcode(rs.getString("postcode"));
        }
        if(cols.contains("phone")) {
            setPhone(rs.getString("phone"));
        }
        if(cols.contains("comment")) {
            setComment(rs.getString("comment"));
        }
    }

    /**
     * Base fields come from the BusinessObject copy constructor, and a null address leaves a blank
     * object with id -1. Null fields in the source are skipped, which leaves the matching field of
     * the new object at its initial null.
     */
    public DomAddress(DomAddress address) {
        super(address);
        if(address == null) return;
        if(address.getCounty() != null) setCounty(address.getCounty());
        if(address.getCountry() != null) setCountry(address.getCountry());
        if(address.getCity() != null) setCity(address.getCity());
        if(address.getStreet() != null) setStreet(address.getStreet());
        if(address.getHouse() != null) setHouse(address.getHouse());
        if(address.getPostcode() != null) setPostcode(address.getPostcode());
        if(address.getPhone() != null) setPhone(address.getPhone());
        if(address.getComment() != null) setComment(address.getComment());
    }

    /**
     * Joins the non-null parts in the order street, house, postcode, city, country, with one space
     * between them. For example, street Kesk, house 5, no postcode, city Tartu and no country
     * gives "Kesk 5 Tartu". County, phone and comment are never shown, and an address with all
     * five of those parts null yields an empty string.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Turned on after the first appended part, so each later part gets exactly one space
        // before it and the result has no leading space.
        boolean space = false;
        if(getStreet() != null) {
            buf.append(getStreet());
            space = true;
        }
        if(getHouse() != null) {
            if(space) buf.append(" ");
            buf.append(getHouse());
            space = true;
        }
        if(getPostcode() != null) {
            if(space) buf.append(" ");
            buf.append(getPostcode());
            space = true;
        }
        if(getCity() != null) {
            if(space) buf.append(" ");
            buf.append(getCity());
            space = true;
        }
        if(getCountry() != null) {
            if(space) buf.append(" ");
            buf.append(getCountry());
            space = true;
        }
        return buf.toString();
    }

    /**
     * Both objects must share an id, checked by BusinessObject.equals, and all eight fields must
     * match pairwise under Util.equals.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        if(!(o instanceof DomAddress)) return false;
        DomAddress address = (DomAddress)o;
        return super.equals(o) &&
                Util.equals(getCounty(),address.getCounty()) &&
                Util.equals(getCountry(),address.getCountry()) &&
                Util.equals(getCity(),address.getCity()) &&
                Util.equals(getStreet(),address.getStreet()) &&
                Util.equals(getHouse(),address.getHouse()) &&
                Util.equals(getPostcode(),address.getPostcode()) &&
                Util.equals(getPhone(),address.getPhone()) &&
                Util.equals(getComment(),address.getComment());
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getPhoneNum() {
        // Phone number without spaces
        return phone == null ? null : phone.replace(" ","");
    }
    
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Mixes the eight fields in declaration order as hash = 37*hash + fieldHash, with null
     * counting as 0. Id is not included, so addresses that differ only in id hash alike; this
     * stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + (this.county != null ? this.county.hashCode() : 0);
        hash = 37 * hash + (this.country != null ? this.country.hashCode() : 0);
        hash = 37 * hash + (this.city != null ? this.city.hashCode() : 0);
        hash = 37 * hash + (this.street != null ? this.street.hashCode() : 0);
        hash = 37 * hash + (this.house != null ? this.house.hashCode() : 0);
        hash = 37 * hash + (this.postcode != null ? this.postcode.hashCode() : 0);
        hash = 37 * hash + (this.phone != null ? this.phone.hashCode() : 0);
        hash = 37 * hash + (this.comment != null ? this.comment.hashCode() : 0);
        return hash;
    }
}

/*
 * Links a person id to an address and the dates between which that link holds. The address id has
 * no field of its own: it lives inside the held DomAddress, so setting the id creates, updates or
 * discards that address object. Row constructors read the address columns into a new DomAddress
 * and then apply the address_id column over it. The copy constructor builds new Date and
 * DomAddress objects instead of reusing the source's. equals compares whole links, while
 * hasEqualValidityPeriod compares only their dates.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomPersonAddress extends BusinessObject {

    /**
     * Column labels for the link row. The address's own columns are read by DomAddress from the
     * same row.
     */
    public static final String PERSON_ID = "person_id";
    public static final String ADDRESS_ID = "address_id";
    public static final String VALID_FROM = "valid_from";
    public static final String VALID_TO = "valid_to";
    private Integer personId;
    private DomAddress address;
    private Date validFrom;
    private Date validTo;

    /**
     * Creates a link with only a person id: no address and no dates. The base class's no-argument
     * constructor runs implicitly.
     */
    public DomPersonAddress(Integer personId) {
        setPersonId(personId);
    }

    public DomPersonAddress(Integer personId, DomAddress address) {
        this(personId);
        setAddress(address);
    }

    /**
     * Reads the address first and then sets its id from address_id. A NULL address_id discards the
     * address just read, so the link ends up with no address.
     */
    public DomPersonAddress(ResultSet rs) throws SQLException {
        super(rs);

        setAddress(new DomAddress(rs));

        setAddressId(rs.getObject(ADDRESS_ID) == null ? null : rs.getInt(ADDRESS_ID));
        setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
        setValidFrom(rs.getDate(VALID_FROM));
        setValidTo(rs.getDate(VALID_TO));
    }

    public DomPersonAddress(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);

        if (cols.contains(VALID_FROM)) {
            setValidFrom(rs.getDate(VALID_FROM));
        }
        if (cols.contains(VALID_TO)) {
            setValidTo(rs.getDate(VALID_TO));
        }

        // When address_id is not among cols, the address built here is dropped again by
        // setAddressId(null) just below.
        setAddress(new DomAddress(rs, cols));

        if (cols.contains(ADDRESS_ID)) {
            setAddressId(rs.getObject(ADDRESS_ID) == null ? null : rs.getInt(ADDRESS_ID));
        } else {
            setAddressId(null);
        }
        if (cols.contains(PERSON_ID)) {
            setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
        }
        if (cols.contains(VALID_FROM)) {
            setValidFrom(rs.getDate(VALID_FROM));
        }
        if (cols.contains(VALID_TO)) {
            setValidTo(rs.getDate(VALID_TO));
        }
    }

    /**
     * The source must not be null, since its getters are called directly. Dates are cloned, so
     * later changes to one object's dates do not reach the other.
     */
    public DomPersonAddress(DomPersonAddress personAddress) {
        super(personAddress);

        if (personAddress.getValidFrom() != null) {
            setValidFrom((Date) personAddress.getValidFrom().clone());
        } else {
            setValidFrom(null);
        }

        if (personAddress.getValidTo() != null) {
            setValidTo((Date) personAddress.getValidTo().clone());
        } else {
            setValidTo(null);
        }

        if (personAddress.getAddress() != null) {
            setAddress(new DomAddress(personAddress.getAddress()));
        } else {
            setAddress(null);
        }

        // Applies the id to the freshly copied address. A null id makes setAddressId clear the
        // copied address again.
        if (personAddress.getAddressId() != null) {
            setAddressId(personAddress.getAddressId());
        } else {
            setAddressId(null);
        }
        if (personAddress.getPersonId() != null) {
            setPersonId(personAddress.getPersonId());
        } else {
            setPersonId(null);
        }
    }

    /**
     * A non-DomPersonAddress or null argument is false. Otherwise, base equality and then both
     * dates, the address and both ids must each pass Util.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof DomPersonAddress)) {
            return false;
        }
        DomPersonAddress personAddress = (DomPersonAddress) o;

        boolean res = super.equals(o);

        res = res && Util.equals(getValidFrom(), personAddress.getValidFrom());
        res = res && Util.equals(getValidTo(), personAddress.getValidTo());
        res = res && Util.equals(getAddress(), personAddress.getAddress());
        res = res && Util.equals(getAddressId(), personAddress.getAddressId());
        res = res && Util.equals(getPersonId(), personAddress.getPersonId());

        return res;
    }

    @Override
    public String toString() {
        // Renders as "<address> [ <from> ] - [ <to> ]", with "..." for an open start or end and an
        // empty address part when there is none.
        String res = getAddress() == null ? "" : getAddress().toString();

        res = res + " [ " + (getValidFrom() == null ? "..." : Util.dateToStr(getValidFrom())) + " ] - "
                + "[ " + (getValidTo() == null ? "..." : Util.dateToStr(getValidTo())) + " ]";
        return res;
    }

    /**
     * Compares only the two validity dates through Util.compare. A null argument gives false.
     */
    public boolean hasEqualValidityPeriod(DomPersonAddress address) {
        if (address == null) {
            return false;
        }
        return Util.compare(getValidFrom(), address.getValidFrom()) == 0
                && Util.compare(getValidTo(), address.getValidTo()) == 0;
    }

    public Integer getAddressId() {
        return address == null ? null : address.getId();
    }

    /**
     * A non-null id with no address creates an empty DomAddress just to carry it; for example,
     * setAddressId(7) on a fresh link yields an address whose only set value is id 7. Null removes
     * the whole address, not only its id.
     */
    public void setAddressId(Integer value) {
        if (value == null) {
            address = null;
        } else {
            if (address == null) {
                address = new DomAddress();
            }
            address.setId(value);
        }
    }

    public DomAddress getAddress() {
        return address;
    }

    public void setAddress(DomAddress address) {
        this.address = address;
    }

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
}

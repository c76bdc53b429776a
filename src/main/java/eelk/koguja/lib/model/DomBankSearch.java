/*
 * Bank entry for the search lists that can be copied field by field and ordered by id.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Bank of the search lists (MBank's cache).
 */
public class DomBankSearch extends DomBank implements Comparable<DomBankSearch> {

    public DomBankSearch() {
    }

    public DomBankSearch(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
    }

    @Override
    public DomBankSearch clone() {
        // Builds a fresh instance and copies each field one by one rather than using Object.clone.
        DomBankSearch clone = new DomBankSearch();
        clone.setId(getId());
        clone.setIban(getIban());
        clone.setSwift(getSwift());
        clone.setFullName(getFullName());
        clone.setName(getName());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    /**
     * Same order as the bank lists: by id.
     */
    @Override
    public int compareTo(DomBankSearch o) {
        // Integer.compare gives ids 3 and 7 a negative result without the overflow that
        // subtracting one id from the other could hit.
        return Integer.compare(getId(), o.getId());
    }

}

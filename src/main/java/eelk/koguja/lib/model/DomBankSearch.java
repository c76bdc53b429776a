package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Bank as a search condition: not used, yes or no.
 */
public class DomBankSearch extends DomBank implements Comparable<DomBankSearch> {

    // Property names, same as the DB column names.
    public static final String P_USED_IN_SEARCH = "used_in_search";
    public static final String P_IS_YES = "is_yes";

    private boolean usedInSearch;
    private boolean yes;

    public DomBankSearch() {
    }

    public DomBankSearch(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains(P_USED_IN_SEARCH)) {
            setUsedInSearch(rs.getBoolean(P_USED_IN_SEARCH));
        }
        if(cols.contains(P_IS_YES)) {
            setYes(rs.getBoolean(P_IS_YES));
        }
    }

    @Override
    public DomBankSearch clone() {
        DomBankSearch clone = new DomBankSearch();
        clone.setId(getId());
        clone.setIban(getIban());
        clone.setSwift(getSwift());
        clone.setFullName(getFullName());
        clone.setName(getName());
        clone.setUsedInSearch(isUsedInSearch());
        clone.setYes(isYes());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    /**
     * Same order as the bank lists: by id.
     */
    @Override
    public int compareTo(DomBankSearch o) {
        return Integer.compare(getId(), o.getId());
    }

    public boolean isUsedInSearch() {
        return usedInSearch;
    }

    public void setUsedInSearch(boolean usedInSearch) {
        this.usedInSearch = usedInSearch;
    }

    public boolean isYes() {
        return yes;
    }

    public void setYes(boolean yes) {
        this.yes = yes;
    }

}

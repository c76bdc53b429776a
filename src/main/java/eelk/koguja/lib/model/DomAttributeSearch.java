package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Attribute as a person search condition: not used, the person must have it (yes)
 * or the person must not have it (no).
 */
public class DomAttributeSearch extends DomAttribute implements Comparable<DomAttributeSearch> {

    // Property names, same as the DB column names.
    public static final String P_USED_IN_SEARCH = "used_in_search";
    public static final String P_IS_YES = "is_yes";

    private boolean usedInSearch;
    private boolean yes;

    public DomAttributeSearch() {
    }

    public DomAttributeSearch(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains(P_USED_IN_SEARCH)) {
            setUsedInSearch(rs.getBoolean(P_USED_IN_SEARCH));
        }
        if(cols.contains(P_IS_YES)) {
            setYes(rs.getBoolean(P_IS_YES));
        }
    }

    /**
     * The search table edits the used_in_search column with a check box: each click moves
     * the condition on, not used -> yes -> no -> not used.
     */
    @Override
    public void setProperty(String property, Object value) {
        if(P_USED_IN_SEARCH.equals(property)) {
            if(!isUsedInSearch()) {
                setUsedInSearch(true);
                setYes(true);
            } else if(isYes()) {
                setYes(false);
            } else {
                setUsedInSearch(false);
            }
        }
    }

    @Override
    public Object getProperty(String property) {
        if(P_USED_IN_SEARCH.equals(property)) return isUsedInSearch();
        return null;
    }

    @Override
    public DomAttributeSearch clone() {
        DomAttributeSearch clone = new DomAttributeSearch();
        clone.setId(getId());
        clone.setRank(getRank());
        clone.setName(getName());
        clone.setUsedInSearch(isUsedInSearch());
        clone.setYes(isYes());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    /**
     * Same order as the attribute lists: by rank, then by name.
     */
    @Override
    public int compareTo(DomAttributeSearch o) {
        int result = Util.compare(getRank(), o.getRank());
        if(result != 0) return result;
        return Util.compare(getName(), o.getName());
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

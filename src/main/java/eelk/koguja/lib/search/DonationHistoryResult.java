package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the donation history search (f_search_donation_history), with its modification time and user
 * (getModified_on, getModified_by).
 */
public class DonationHistoryResult extends DonationResult
{
    public DonationHistoryResult(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    public static List<DonationResult> historyFromResultSet(ResultSet rs) throws SQLException
    {
        List<DonationResult> result = new ArrayList<DonationResult>();
        while (rs.next())
        {
            result.add(new DonationHistoryResult(rs));
        }
        return result;
    }
}

/*
 * Supplies the current date from the database server's clock instead of the local one.
 */
package eelk.koguja.lib.util;

import eelk.koguja.lib.Session;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDateProvider implements DateProvider
{
    private final static Logger logger = LogManager.getLogger(ServerDateProvider.class);

    /**
     * Retrieves current date from the database server.
     *
     * @return Current date on database server. Null when exception occurs.
     */
    @Override
    public Date getDate()
    {
        try
        {
            // Try-with-resources closes both the result set and the statement.
            try ( PreparedStatement ps = Session.prepareStatement("SELECT NOW()");  ResultSet rs = ps.executeQuery())
            {
                rs.next();
                return rs.getDate(1);
            }
        }
        catch (SQLException e)
        {
            iExceptionHandler.handleException(e, logger, null, Resources.getErrString("Load"));
            // No handler is passed, so nothing is shown to the user; callers must cope with null.
            return null;
        }
    }
}

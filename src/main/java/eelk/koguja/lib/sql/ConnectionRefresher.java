/*
 * Keeps the session's database connection alive from a background thread that wakes each second
 * and, once no query has run for longer than maxIdleSeconds, sends "SELECT 1" through Session's
 * connection. Code running queries calls queryExecuted to reset the idle clock, and terminate ends
 * the loop.
 */
package eelk.koguja.lib.sql;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the database connection alive by running a trivial query after a period of inactivity.
 */

public class ConnectionRefresher implements Runnable
{

    private final static Logger logger = LogManager.getLogger(ConnectionRefresher.class);
    private Date lastQueryTime = Calendar.getInstance().getTime();
    /**
     * Can be overridden by the db.maxIdleSeconds system property; a non-numeric value makes the
     * constructor throw NumberFormatException.
     */
    private long maxIdleSeconds = 300; // default is 5 minutes
    private boolean terminated = false;

    public ConnectionRefresher()
    {
        String maxIdleSeconds = System.getProperty("db.maxIdleSeconds");
        if (maxIdleSeconds != null)
        {
            this.maxIdleSeconds = Long.parseLong(maxIdleSeconds);
        }
        // The thread starts inside the constructor, so checks begin as soon as the object exists.
        Thread thread = new Thread(this);
        thread.start();
    }

    public synchronized void queryExecuted()
    {
        lastQueryTime = Calendar.getInstance().getTime();
    }

    @Override
    public void run()
    {
        while (!terminated)
        {
            try
            {
                Thread.sleep(1000);

                // Integer division: with 300 seconds the ping fires only once 301000 ms have
                // passed.
                if ((millisFromLastQuery() / 1000) > maxIdleSeconds)
                {
                    Session.connection().prepareCall("SELECT 1").execute();
                    // Resetting the clock stops the ping from repeating on every one-second tick.
                    queryExecuted();
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is only logged and the loop goes on; only terminate ends it.
                logger.debug("Exception in ConnectionRefresher: " + ex.toString());
            }
            catch (SQLException ex)
            {
                iExceptionHandler.handleException(ex, logger, null, Resources.getErrString("Err"));
            }
        }
    }

    public void terminate()
    {
        // The loop sees this after its current sleep, up to about one second later.
        terminated = true;
    }

    private long millisFromLastQuery()
    {
        return Calendar.getInstance().getTime().getTime() - lastQueryTime.getTime();
    }
}

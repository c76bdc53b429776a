package eelk.koguja.lib.util;

import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

/**
 * Static helpers that log an exception and optionally show it through an implementation's
 * showMessage.
 */
public interface iExceptionHandler
{
    /**
     * Number of stack trace elements to include in log message for each exception. Longer stack traces will be
     * truncated.
     */
    public static final int STACK_TRACE_LEVEL = 15;

    /**
     * If t is SQL exception then calls handleSQLException else calls handleException. Either logs an exception and
     * displays user friendly message or just logs exception. The method works synchronously.
     *
     * @param t Throwable exception to be handled.
     * @param logger Implementation of logger.
     * @param eh Implementation of iExceptionHandler.
     * @param message Message to be added to logger.
     * @param arguments Arguments for message.
     */
    public static void handleException(Throwable t, Logger logger, iExceptionHandler eh, String message,
            Object... arguments)
    {
        // SQL errors go through the SQLState check, so cancelled queries are only logged.
        if (t instanceof SQLException)
        {
            iExceptionHandler.handleSQLException((SQLException) t, logger, eh, message, arguments);
        }
        else
        {
            iExceptionHandler.handleException(t, logger, true, eh, message, arguments);
        }
    }

    /**
     * Checks & converts SQL exception to more appropriate message. Either logs an exception and displays user friendly
     * message or just logs exception. The method works synchronously.
     *
     * @param ex SQLException to process.
     * @param logger Implementation of logger.
     * @param eh Implementation of iExceptionHandler.
     * @param message Message to be added to logger.
     * @param arguments Arguments for message.
     */
    public static void handleSQLException(SQLException ex, Logger logger, iExceptionHandler eh, String message,
            Object... arguments)
    {
        /**
         * SQLException constants
         */
        final String QUERY_CANCELLED = "57014";
        boolean showMessage = true;
        // 57014 is the standard SQLState for a cancelled statement.
        if (QUERY_CANCELLED.equals(ex.getSQLState()))
        { // Don't show when query was cancelled by user
            showMessage = false;
        }
        handleException(ex, logger, showMessage, eh, message, arguments);
    }

    /**
     * Either logs an exception and displays user friendly message or just logs exception. The method works
     * synchronously.
     *
     * @param t Throwable exception to be handled.
     * @param logger Implementation of logger.
     * @param eh Implementation of iExceptionHandler.
     * @param showMessage Indicates whether message should be displayed too or not.
     * @param message Message to be added to logger.
     * @param arguments Arguments for message.
     */
    public static void handleException(Throwable t, Logger logger, boolean showMessage, iExceptionHandler eh,
            String message, Object... arguments)
    {
        // message is a MessageFormat pattern. Arguments fill {0}, {1} and so on, and a literal '
        // or { in the text must be quoted.
        StringBuffer mLog = new StringBuffer(MessageFormat.format(message, arguments));
        StringBuffer mDisplay = new StringBuffer(MessageFormat.format(message, arguments));
        // Main exception stack info
        mLog.append(" [").append(t.getMessage()).append("]");
        mDisplay.append("\n\n").append(t.getMessage());
        addTrace(t, mLog);
        // Caused By exception stack info
        Throwable cause = t.getCause();
        if (cause != null)
        {
            mLog.append(" Caused By [").append(cause.getMessage()).append("]");
            addTrace(cause, mLog);
            mDisplay.append("\n Caused By ").append(cause.getMessage());
        }
        logger.error(mLog);
        // display message
        if (showMessage && eh != null)
        {
            eh.showMessage(mDisplay.toString());
        }
        System.gc();
    }

    /**
     * Appends stack trace, limited by STACK_TRACE_LEVEL, to StringBuffer.
     *
     * @param t Throwable exception to process.
     * @param sb StringBuffer to be appended.
     */
    static void addTrace(Throwable t, StringBuffer sb)
    { // Appends stack trace
        StackTraceElement[] st = t.getStackTrace();
        if (st != null)
        {
            // Adds at most STACK_TRACE_LEVEL (15) frames and skips null entries.
            for (int k = 0; k < st.length && k < iExceptionHandler.STACK_TRACE_LEVEL; k++)
            {
                if (st[k] != null)
                {
                    sb.append(" [").append(st[k].toString()).append("]");
                }
            }
        }
    }

    /**
     * Displays message to user.
     *
     * @param message Message to be displayed.
     */
    public void showMessage(String message);

    /**
     * Defined for convenience.
     *
     * @param t Throwable exception to be handled.
     * @param logger Implementation of logger.
     * @param message Message to be added to logger.
     * @param arguments Arguments for message.
     */
    public void Ex(Throwable t, Logger logger, String message, Object... arguments);
}

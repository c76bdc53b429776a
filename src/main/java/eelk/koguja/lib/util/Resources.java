package eelk.koguja.lib.util;

import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static access to localized strings loaded from one properties file. Keys are grouped under the
 * Gen., Err. and Msg. prefixes.
 */
public class Resources
{
    public static final String CANNOT_LOAD_RESOURCES = "Unable to load resources! Program will shut down immediately.";
    public static final String MISSING_STRING_VALUE = "?";
    private static final String RESOURCES_FILE = "eelk/koguja/lang/koguja_et.txt";
    private static final String DEFAULT_ERROR_CAPTION = "Error";
    public static final Logger logger = LogManager.getLogger(Resources.class);
    /**
     * Null until a load succeeds. Until then every getter returns "?".
     */
    private static PropertyResourceBundle resources;
    // Error/info message captions...
    private static final String ERR_MSG_KEY = "ErrorCaption";
    private static final String INFO_MSG_KEY = "InformationCaption";
    private static final String WARN_MSG_KEY = "WarningCaption";
    private static final String QST_MSG_KEY = "QuestionCaption";
    // String keys
    private static final String GENERAL_STRING = "Gen";
    private static final String ERROR_STRING = "Err";
    private static final String MESSAGE_STRING = "Msg";

    /**
     * Loads the default resources file.
     *
     * @return Indication if resources loading was successful
     */
    public static boolean loadResources()
    {
        return loadResources(RESOURCES_FILE);
    }

    /**
     * Looks the file up on the class path first, then as a file path. Any failure is logged and
     * gives false, and the earlier bundle, if any, is kept.
     */
    public static boolean loadResources(String fileName)
    {
        try
        {
            URL url = Util.getResource(fileName);
            resources = new PropertyResourceBundle(url.openStream());
            return true;
        }
        catch (Exception ex)
        {
            iExceptionHandler.handleException(ex, logger, null, "Failed to load resource file {0}", fileName);
            return false;
        }
    }

    /**
     * Returns the String resource corresponding to the specified key. Returns "?" if the key is not found.
     *
     * @param key Key of the required String resource
     * @return Required String resource
     */
    public static String getString(String key)
    {
        if (resources == null)
        {
            return MISSING_STRING_VALUE;
        }
        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException e)
        {
            return MISSING_STRING_VALUE;
        }
    }

    /**
     * Returns the general String resource corresponding to the specified key. Returns "?" if the key is not found.
     *
     * @param key Key of the required General String resource
     * @return Required String resource
     */
    public static String getGenString(String key)
    {
        // Example: key "true" reads the entry "Gen.true".
        return getString(GENERAL_STRING + "." + key);
    }

    /**
     * Returns the Error String resource corresponding to the specified key. Returns "?" if the key is not found.
     *
     * @param key : required Error String resource;
     * @return : required String resource.
     */
    public static String getErrString(String key)
    {
        return getString(ERROR_STRING + "." + key);
    }

    /**
     * Returns error message title.
     *
     * @return
     */
    public static String getErrMsgTitle()
    {
        // Only the error caption falls back to "Error". The info, warning and question captions
        // return "?" when missing.
        String result = getGenString(ERR_MSG_KEY);
        return (result.equals(MISSING_STRING_VALUE) ? DEFAULT_ERROR_CAPTION : result);
    }

    public static String getInfoMsgTitle()
    {
        return getGenString(INFO_MSG_KEY);
    }

    public static String getWarnMsgTitle()
    {
        return getGenString(WARN_MSG_KEY);
    }

    public static String getQuestMsgTitle()
    {
        return getGenString(QST_MSG_KEY);
    }

    /**
     * Returns the Message String resource corresponding to the specified key. Returns "?" if the key is not found.
     *
     * @param key : required Message String resource;
     * @return : required String resource.
     */
    public static String getMsgString(String key)
    {
        return getString(MESSAGE_STRING + "." + key);
    }

    /**
     * Returns the PropertyResourceBundle instance for getting any required resource. Returns null if resources are not
     * specified yet.
     *
     * @return
     */
    public static ResourceBundle getBundle()
    {
        // Null before a successful load.
        return resources;
    }
}

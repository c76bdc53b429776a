/*
 * Keeps search criteria keyed by system name and turns their values into a text of "name=value;"
 * pairs and back, using '%' to escape '%', '=' and ';'. getExpression picks the subclass for a
 * search mode. decode only fills criteria already registered through addCriterion, so criteria
 * must be added before decoding. encode writes only criteria whose value is set, while toString
 * joins the criteria's own display text.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Expression
{
    public static final String P_DELIMITER = ";";
    public static final String P_SET = "=";
    public static final String P_ESCAPE = "%";

    protected final Map<String, Criterion<?>> criteria = new HashMap<String, Criterion<?>>();

    public static String escapeChars(String s)
    {
        String result = s;
        // '%' is escaped first; doing it later would double the '%' just added before '=' and ';'.
        // Example: "50%=a;b" becomes "50%%%=a%;b".
        result = result.replace(P_ESCAPE, P_ESCAPE + P_ESCAPE);
        result = result.replace(P_SET, P_ESCAPE + P_SET);
        result = result.replace(P_DELIMITER, P_ESCAPE + P_DELIMITER);
        return result;
    }

    public static String restoreChars(String s)
    {
        String result = s;
        result = result.replace(P_ESCAPE + P_ESCAPE, P_ESCAPE);
        result = result.replace(P_ESCAPE + P_SET, P_SET);
        result = result.replace(P_ESCAPE + P_DELIMITER, P_DELIMITER);
        return result;
    }
    
    /**
     * Any mode not listed here, including null, yields null, so callers must check the result.
     */
    public static Expression getExpression(Session.SearchMode mode)
    {
        if (mode == Session.SearchMode.PERSON)
        {
            return new PersonExpression();
        }
        else if (mode == Session.SearchMode.BAPTISM)
        {
            return new BaptismExpression();
        }
        else if (mode == Session.SearchMode.CONFIRMATION)
        {
            return new ConfirmationExpression();
        }
        else if (mode == Session.SearchMode.FUNERAL)
        {
            return new FuneralExpression();
        }
        else if (mode == Session.SearchMode.DONATION)
        {
            return new DonationExpression();
        }
        else if (mode == Session.SearchMode.WEDDING)
        {
            return new WeddingExpression();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Counts the run of '%' right before pos; an odd count means the character is escaped. In
     * "x%%;" the ';' follows two, which form an escaped '%', so it is a real delimiter.
     */
    private static boolean isEscaped(String s, int pos)
    {
        int count = 0;
        while (pos - count - 1 >= 0 && String.valueOf(s.charAt(pos - count - 1)).equals(P_ESCAPE))
        {
            count++;
        }
        return count % 2 == 1;
    }

    public Map<String, Criterion<?>> getCriteria()
    {
        return criteria;
    }

    public void addCriterion(Criterion<?> criterion)
    {
        if (criterion == null)
        {
            throw new IllegalArgumentException("Criteria cannot be null");
        }
        // A criterion with the same system name replaces the earlier one.
        criteria.put(criterion.getSystemName(), criterion);
    }

    /**
     * Parses "name=value;" pairs and sets the values of the matching criteria.
     *
     * @param encoded
     */
    public void decode(String encoded)
    {
        int begin = 0, pos = encoded.indexOf(P_DELIMITER, begin);
        while (pos != -1)
        {
            // '%;' should be ignored
            while (pos != -1 && isEscaped(encoded, pos))
            {
                // Escaped delimiters are skipped, so a value may contain ';'.
                pos = encoded.indexOf(P_DELIMITER, pos + 1);
            }
            if (pos == -1)
            {
                // Text after the last unescaped ';' is dropped, so every pair needs its closing
                // ';'.
                break;
            }
            String currentPair = encoded.substring(begin, pos);
            int localBegin = 0, pos2 = currentPair.indexOf(P_SET, localBegin);
            // '%=' should be ignored
            if (String.valueOf(currentPair.charAt(pos2 - 1)).equals(P_ESCAPE))
            {
                pos2 = currentPair.indexOf(P_SET, pos2 + 1);
            }
            String currentSysName = currentPair.substring(0, pos2);
            // Only the part after '=' is unescaped before it is handed to the criterion.
            String currentValue = restoreChars(currentPair.substring(pos2 + 1));
            Criterion<?> cri = criteria.get(currentSysName);
            // Names with no registered criterion are ignored, and those criteria keep their
            // current values.
            if (cri != null)
            {
                cri.setEncodedValue(currentValue);
            }
            // The next pair starts just after this delimiter.
            begin = pos + 1;
            pos = encoded.indexOf(P_DELIMITER, begin);
        }
    }

    public String encode()
    {
        StringBuilder result = new StringBuilder();
        // HashMap iteration order is not insertion order, so the order of pairs can vary.
        Set<String> keySet = criteria.keySet();
        for (String systemName : keySet)
        {
            Criterion<?> criterion = criteria.get(systemName);
            // Criteria with a null value are left out, so decoding this text leaves them
            // unchanged.
            if (criterion.getValue() != null)
            {
                result.append(escapeChars(criterion.getSystemName())).append(P_SET);
                result.append(escapeChars(criterion.getEncodedValue())).append(P_DELIMITER);
            }
        }
        return result.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        Set<String> keySet = criteria.keySet();
        for (String systemName : keySet)
        {
            Criterion<?> criterion = criteria.get(systemName);
            // Util.c gives null for null or blank text, so criteria that display as blank are
            // skipped.
            if (criterion.getValue() != null && Util.c(criterion.toString()) != null)
            {
                result.append(criterion.toString()).append(P_DELIMITER);
            }
        }
        if (Util.c(result.toString()) == null)
        {
            return "";
        }
        else
        {
            // Removes the trailing ';' added after the last entry.
            return result.substring(0, result.length() - 1);
        }
    }
}

package eelk.koguja.lib.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Estonian personal identification code (isikukood) GYYMMDDSSSC: G gives the century of birth and the sex (1, 2 -
 * 1800s; 3, 4 - 1900s; 5, 6 - 2000s; odd - male, even - female), YYMMDD is the date of birth, SSS a serial number and
 * C the check digit.
 */
public class PersonCode
{
    private static final int[] WEIGHTS_1 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 1 };
    private static final int[] WEIGHTS_2 = { 3, 4, 5, 6, 7, 8, 9, 1, 2, 3 };

    /**
     * Returns true if the code has 11 digits, a valid century and date of birth and a matching check digit.
     *
     * @param code Personal code, may be null.
     */
    public static boolean isCorrect(String code)
    {
        String c = Util.c(code);
        if (c == null || !c.matches("\\d{11}"))
        {
            return false;
        }
        if (birthDate(c) == null)
        {
            return false;
        }
        return checkDigit(c) == c.charAt(10) - '0';
    }

    /**
     * Returns the sex given by a correct code: 0 male, 1 female (as DomPerson.MALE, DomPerson.FEMALE); -1 if the code
     * is not correct.
     *
     * @param code Personal code, may be null.
     */
    public static int getSex(String code)
    {
        if (!isCorrect(code))
        {
            return -1;
        }
        int g = Util.c(code).charAt(0) - '0';
        return g % 2 == 1 ? 0 : 1;
    }

    /**
     * Returns the date of birth given by a correct code; null if the code is not correct.
     *
     * @param code Personal code, may be null.
     */
    public static Date getDate(String code)
    {
        if (!isCorrect(code))
        {
            return null;
        }
        return birthDate(Util.c(code)).getTime();
    }

    /**
     * Check digit of the first ten digits: their weighted sum (weights 1..9,1) modulo 11; if that is 10, the sum with
     * weights 3..9,1,2,3 modulo 11; if that is 10 too, 0.
     */
    private static int checkDigit(String code)
    {
        int check = weightedSum(code, WEIGHTS_1) % 11;
        if (check == 10)
        {
            check = weightedSum(code, WEIGHTS_2) % 11;
            if (check == 10)
            {
                check = 0;
            }
        }
        return check;
    }

    private static int weightedSum(String code, int[] weights)
    {
        int sum = 0;
        for (int i = 0; i < weights.length; i++)
        {
            sum += (code.charAt(i) - '0') * weights[i];
        }
        return sum;
    }

    /**
     * Date of birth from the digits GYYMMDD; null if the century digit is not 1-6 or the date does not exist.
     */
    private static Calendar birthDate(String code)
    {
        int g = code.charAt(0) - '0';
        if (g < 1 || g > 6)
        {
            return null;
        }
        int year = 1800 + (g - 1) / 2 * 100 + Integer.parseInt(code.substring(1, 3));
        int month = Integer.parseInt(code.substring(3, 5));
        int day = Integer.parseInt(code.substring(5, 7));
        Calendar cal = new GregorianCalendar(year, month - 1, day);
        cal.setLenient(false);
        try
        {
            cal.getTime();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        return cal;
    }
}

/*
 * Checks personal code handling in two places: directly through PersonCode's date and sex
 * extraction, and indirectly through a donation's INF4 line, which comes back null when the code
 * is invalid.
 */
package eelk.koguja.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.lib.model.DomDonation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class PersonCodeTest
{
    /** INF4 line of a tax-returned donation by a person: it carries the code only if the code is correct. */
    private static String inf4Line(String code)
    {
        DomDonation d = new DomDonation();
        d.setDonationFrom(DomDonation.P_DONATOR_PERSON);
        d.setIsTaxReturned(true);
        d.setPersonFirstName("Mari");
        d.setPersonLastName("Maasikas");
        d.setPersonCode(code);
        d.setAmount(new BigDecimal("10"));
        // Everything else about the donation is fixed and valid, so the personal code alone
        // decides whether a line comes back.
        return d.getINF4Line(new DecimalFormat("0.00"));
    }

    @Test
    void checkDigitDecidesWhetherTheCodeGoesToTheInf4File()
    {
        // weights 1..9,1
        assertEquals("Mari Maasikas;37605030299;" + new DecimalFormat("0.00").format(10), inf4Line("37605030299"));
        assertNull(inf4Line("37605030298"));
        // first sum mod 11 is 10: weights 3..9,1,2,3 give 3
        assertNotNull(inf4Line("49202290073"));
        assertNull(inf4Line("49202290070"));
        // both sums mod 11 are 10: check digit 0
        assertNotNull(inf4Line("49202290560"));
        // 1991 had no 29 February
        assertNull(inf4Line("49102290011"));
    }

    @Test
    void birthDateAndSexComeFromTheFirstSevenDigits()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // First digit 3 gives the 1900s and sex 0; 4 gives the 1900s and sex 1; 1 gives the 1800s;
        // 6 gives the 2000s and sex 1.
        assertEquals("1976-05-03", f.format(PersonCode.getDate("37605030299")));
        assertEquals(0, PersonCode.getSex("37605030299"));
        assertEquals("1992-02-29", f.format(PersonCode.getDate("49202290073")));
        assertEquals(1, PersonCode.getSex("49202290073"));
        assertEquals("1889-12-31", f.format(PersonCode.getDate("18912310017")));
        assertEquals("2005-01-01", f.format(PersonCode.getDate("60501010000")));
        assertEquals(1, PersonCode.getSex("60501010000"));
        // A wrong check digit makes getDate return null, and a code cut to seven digits gives sex
        // -1.
        assertNull(PersonCode.getDate("37605030298"));
        assertEquals(-1, PersonCode.getSex("3760503"));
    }
}

/*
 * Checks that search expressions survive a trip through their text encoding, and that their search
 * line prints only criteria that have values. assertRoundTrip encodes a filled expression, decodes
 * it into a fresh one of the same class, and compares each criterion by system name. The system
 * name goes into the failure message, so a broken criterion is named.
 */
package eelk.koguja.lib.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.sql.Time;

import org.junit.jupiter.api.Test;

/**
 * A search saved as history (Expression.encode, VSearchComposite.storeSearchPrefs) must come back with the same
 * values (Expression.decode), and the search line (toString) shows only the criteria that are set.
 */
public class ExpressionTest
{
    /** decodes the encoded expression into target and checks that every criterion has the same value */
    private static void assertRoundTrip(Expression source, Expression target)
    {
        // Every criterion of the source is compared, including ones never set, so unset values
        // must also come back unchanged.
        target.decode(source.encode());
        for (Criterion<?> criterion : source.getCriteria().values())
        {
            assertEquals(criterion.getValue(), target.getCriteria().get(criterion.getSystemName()).getValue(),
                criterion.getSystemName());
        }
    }

    @Test
    public void personSearchRoundTrip()
    {
        PersonExpression e = new PersonExpression();
        e.lastName.setValue("Tamm;Kask");
        e.firstName.setValue("Mari=Liis");
        e.code.setValue("4%5");
        e.city.setValue("Tallinn%");
        // Values mix ';', '=' and '%' characters, single, doubled and at the ends, so the round
        // trip passes only if encode keeps such characters intact inside values.
        e.comment.setValue("50% = pool; %= %; ==");
        e.congregation.setValue(12);
        e.fullMemberLastYear.setValue(true);
        e.ageFrom.setValue(18);
        e.sex.setValue(1);
        // Float, integer, boolean and date criteria are filled too, so each value type has to
        // decode back to an equal object.
        e.donationFrom.setValue(12.5f);
        e.donationDateFrom.setValue(Date.valueOf("2020-01-31"));
        e.donationDateTo.setValue(Date.valueOf("2020-12-31"));
        // as VPersonSearchAdvanced.fillExp builds them
        e.positiveAttributes.setValue("3;7;");
        e.negativeAttributes.setValue("5;");
        assertRoundTrip(e, new PersonExpression());
    }

    @Test
    public void weddingSearchRoundTrip()
    {
        WeddingExpression e = new WeddingExpression();
        e.documentNumberFrom.setValue("2021/1=a");
        // An empty string must come back as an empty string, since assertEquals tells it apart
        // from null.
        e.documentNumberTo.setValue("");
        e.state.setValue(2);
        e.eventDateStart.setValue(Date.valueOf("1999-06-19"));
        // A Time value is included beside the dates.
        e.eventTimeStart.setValue(Time.valueOf("12:30:00"));
        e.place.setValue(4);
        e.brideLastName.setValue("Saar%Mets");
        e.groomFirstName.setValue("Jaan;Peeter");
        e.groomBirthDate.setValue(Date.valueOf("1970-02-28"));
        e.participantLastName.setValue("%;%=%%x");
        assertRoundTrip(e, new WeddingExpression());
    }

    @Test
    public void searchLineLeavesOutEmptyCriteria()
    {
        PersonExpression e = new PersonExpression();
        e.lastName.setValue("Tamm");
        e.firstName.setValue("");
        // Empty and blank strings both count as unset and are left out of the line.
        e.code.setValue("   ");
        // fullMemberLastYear and fullMemberThisYear stay false
        assertEquals(Resources.getString("IndividualEventExpression.lastName") + ": Tamm", e.toString());

        e.lastName.setValue(null);
        // With nothing set the line is empty, with no separator left over.
        assertEquals("", e.toString());
    }
}

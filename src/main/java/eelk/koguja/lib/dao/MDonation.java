/*
 * Reads and writes donation records for the Model contract and for report screens, running every
 * statement on the shared Session connection. Writes go through stored database functions called
 * by position. Reads select from views and map each row into a domain object, either whole or
 * limited to a named column set. listMyDonationsSumByYear builds on listMyDonations and depends on
 * its descending date order, isDirty relies on the singleton's get, and search hands over to
 * searchHistory when the expression asks for history.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationHistory;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.DonationHistoryResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * One shared instance serves the Model overrides, reached through instance(); isDirty uses it for
 * its lookup.
 */
public class MDonation extends Model<DomDonation,DonationExpression,DonationResult> {
    /** Singlettoni instants. */
    private static MDonation theInstance;

    /**
     * Default konstruktor. Enamik objekte on modulis on defineeritud default konstruktori privaatseks,
     * et mis objekti reaalsed esinemise arv alati 1.
     */
    private MDonation() {
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static MDonation instance() {
        if (theInstance == null) {
            theInstance = new MDonation();
        }
        return theInstance;
    }

    /**
     * Annetuste listi dokument.
     * @param personId isiku id; null korral kõik annetused
     */
    public static List<DomDonationWithTypeName> listMyDonations(Integer personId) throws SQLException {
        List<DomDonationWithTypeName> lst = new ArrayList<DomDonationWithTypeName>();
        // The WHERE clause and its one placeholder are added only when a person is given, which is
        // why index 1 is bound below under the same condition.
        String sql = "SELECT * FROM v_donations_and_types";
        if (personId!=null) {
        	sql += " WHERE person_id = ?";
        }
        // Newest donations come first, and listMyDonationsSumByYear relies on this so that each
        // year's rows arrive as one unbroken run.
        sql += " ORDER BY donation_date DESC";
        PreparedStatement ps = Session.prepareStatement(sql);
        if (personId!=null) {
    		ps.setObject(1, personId, Types.INTEGER); 		
    	}
        ResultSet rs = ps.executeQuery();
        // Each row becomes one list entry; no rows give an empty list, not null.
        while (rs.next()) {
            lst.add(new DomDonationWithTypeName(rs));
        }
        rs.close();
        ps.close();
        return lst;
    }

    /**
     * Returns one DomDonationsSum entry per donation, plus a year total for each year whose group
     * reports isSum(), placed ahead of that year's entries. Example: donations dated 2021, 2020,
     * 2020 are processed in that order. When 2020 first appears, the 2021 group is flushed if it
     * is a sum. Later 2020 donations are folded into the open group. The 2020 group is flushed
     * after the loop.
     */
    public static List<DomDonationsSum> listMyDonationsSumByYear(Integer personId) throws SQLException {
        List<DomDonationWithTypeName> lst = listMyDonations(personId);
        List<DomDonationsSum> sumList = new ArrayList<DomDonationsSum>();
        DomDonationsSum sumYear = null;
        
        for (DomDonationWithTypeName donation:lst) {
            // The year is read in the JVM's default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(donation.getDonationDate());
            
            // The donation is in the same year as the open group, so it joins that group's running
            // total.
            if ((sumYear!=null)&&(cal.get(Calendar.YEAR)==sumYear.getYear())) {
                sumYear.add(donation);
            }
            else {
                // The year has changed, so the previous group is closed. Its total is inserted
                // getSumOf() positions back from the end, before that group's own entries. For
                // example, with 5 entries and getSumOf() of 2, it goes to index 3. This runs
                // before the current donation is appended, so the offset does not count it.
                if ((sumYear!=null)&&(sumYear.isSum())) {
                    sumList.add(sumList.size()- sumYear.getSumOf(), sumYear);
                }
                sumYear = new DomDonationsSum(donation);
            }
            // Every donation also gets its own entry, whichever branch ran.
            sumList.add(new DomDonationsSum(donation));
        }
        // The last year's group never sees a year change inside the loop, so it is flushed here.
        if ((sumYear!=null)&&(sumYear.isSum())){
            sumList.add(sumList.size()- sumYear.getSumOf(), sumYear);
        }
        
        return sumList;
    }

    /**
     * INF4 seadetest annetuste andmete lugemine ühe kogudusega seotud isikute kohta.
     * @param congId koguduse id
     */
    public static List<DomDonation> listINF4ReportDonations(int congId) throws SQLException {
    	List<DomDonation> result = new ArrayList<>();
    	// Reads rows for one congregation, sorted by last name and then first name.
    	String sql = "SELECT   person_firstname," 
				+ "          person_lastname,"
				+ "          person_code,"
				+ "          amount,"
				+ "          congregation_id,"
				+ "          donation_from," 
				+ "          is_tax_returned"
	    		+ "     FROM v_inf4_donations"
	    		+ "    WHERE congregation_id = ?"
	    		+ " ORDER BY person_lastname ASC,"
	    		+ "          person_firstname ASC";
    	PreparedStatement ps = Session.prepareStatement(sql);
    	ps.setInt(1, congId);
    	ResultSet rs = ps.executeQuery();
    	while (rs.next()) {
    		// The column set names exactly the seven selected columns, so DomDonation reads only
    		// those from this narrower row.
    		result.add(new DomDonation(rs, Util.createStringSet("person_firstname", "person_lastname", "person_code",
    				"amount", "congregation_id", "donation_from", "is_tax_returned")));
    	}
    	rs.close();
    	return result;
    }
    
    /**
     * Eelmise aasta leidmise
     */
    public static String getLastYear() throws SQLException {
        // Stays empty when the query returns no row.
        String result = "";
        // The year comes from the database server's current_date, not from the JVM clock.
        String sql = "SELECT date_part('year',current_date)-1 as current_year";
        PreparedStatement ps = Session.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result = rs.getString("current_year");
        }
        rs.close();
        return result;
    }
    
    /**
     * Kontorollib kas anne on bd-s muutunud.
     * @param donation kontrollitav anne
     */
    public static boolean isDirty(DomDonation donation) throws SQLException {
        // Null input counts as not changed.
        if (donation == null) {
            return false;
        }
        DomDonation d = null;
        try {
            // A donation that can no longer be found is reported as not changed, instead of
            // passing ObjectNotFound on.
            d = (DomDonation) instance().get(donation.getId());
        } catch (ObjectNotFound e) {
            return false;
        }
        // True only when the stored modification time is strictly later than the caller's copy,
        // meaning the row was saved after this copy was loaded; equal times give false.
        return (donation.getModified_on().before(d.getModified_on()));
    }    
    
    /**
     * Antud sisestaja kogudusele järgmise annetuse doc_id arvutamine
     */
    public static String getNextDocNr(Integer congregation) throws SQLException {
        // The database function computes the next document number for the given congregation and
        // returns it as text.
        String sql = "{? = call get_next_donation_doc_nr(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setObject(2, congregation, Types.INTEGER);
        cs.execute();
        String result = cs.getString(1);
        cs.close();
        return result;
    }
    
    public static List<DomDonationHistory> getDonationHistory(int donationId) throws SQLException {
    	// There is no ORDER BY, so history rows come back in whatever order the view yields.
    	String sql = " SELECT * FROM v_my_donations_history WHERE donation_id = ? ";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, donationId, Types.INTEGER);
        List<DomDonationHistory> result = new ArrayList<DomDonationHistory>();
        ResultSet rs = ps.executeQuery();
        // These names must match the view's column names for DomDonationHistory to read them.
        Set<String> cols = Util.createStringSet("id", "donation_id", "doc_nr", 
        		"type_id", "is_mbs_donation", "intended_use_id", "donation_from", "person_id", 
        		"person_firstname", "person_lastname", "person_birthdate", "person_code", "group_id", 
        		"group_name", "congregation_id", "donation_date", "donation_object", "amount", 
        		"is_approx_amount", "is_tax_returned", "payment_method", "book", "page", "comment", 
        		"modified_comment", "modified_on", "modified_by");
        while (rs.next()) {
            result.add(new DomDonationHistory(rs, cols));
        }
        rs.close();
        ps.close();
        return result;
    }
    
    /**
     * Annetuse salvestamine
     */
    @Override
    public int create(DomDonation donation) throws SQLException {
        
        // Seventeen inputs follow the result slot at index 1, and their order must match the
        // database function's signature.
        String sql = "{? = call create_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
         
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        // Nullable Integer fields go through setNull, because passing a null Integer to setInt
        // would unbox it and throw NullPointerException.
        if(donation.getCongregationId() == null) {
            cs.setNull(2, Types.INTEGER);
        } else {
            cs.setInt(2, donation.getCongregationId());
        }
        // The document number is sent only on create; modify does not pass it.
        cs.setString(3, donation.getDocNr());
        if(donation.getTypeId() == null) {
            cs.setNull(4, Types.INTEGER);
        } else {
            cs.setInt(4, donation.getTypeId());
        }
        if(donation.getIntendedUseId() == null) {
            cs.setNull(5, Types.INTEGER);
        } else {
            cs.setInt(5, donation.getIntendedUseId());
        }
        if(donation.getDonationFrom() == null) {
            cs.setNull(6, Types.INTEGER);
        } else {
            cs.setInt(6, donation.getDonationFrom());
        }
        if(donation.getPersonId() == null) {
            cs.setNull(7, Types.INTEGER);
        } else {
            cs.setInt(7, donation.getPersonId());
        }
        if(donation.getGroupId() == null) {
            cs.setNull(8, Types.INTEGER);
        } else {
            cs.setInt(8, donation.getGroupId());
        }
        cs.setString(9, donation.getGroupName());
        cs.setDate(10, donation.getDonationDate());
        cs.setString(11, donation.getDonationObject());
        // A null amount is bound as SQL NULL of type REAL; other amounts are bound as BigDecimal.
        if (donation.getAmount()==null) {
            cs.setNull(12, Types.REAL);
        }
        else { 
			cs.setBigDecimal(12, donation.getAmount()); 
        }
        if(donation.isApproxAmount() == null) {
            cs.setNull(13, Types.BOOLEAN);
        } else {
        	cs.setBoolean(13, donation.isApproxAmount());
        }
        if(donation.isTaxReturned() == null) {
            cs.setNull(14, Types.BOOLEAN);
        } else {
        	cs.setBoolean(14, donation.isTaxReturned());
        }
        if(donation.getPaymentMethod() == null) {
            cs.setNull(15, Types.INTEGER);
        } else {
            cs.setInt(15, donation.getPaymentMethod());
        }
        cs.setString(16, donation.getComment());
        cs.setString(17, donation.getBook());
        cs.setString(18, donation.getPage());
        
        cs.execute();
        // getInt yields 0 for an SQL NULL result, so getObject is checked before the id is
        // assigned; the method still returns 0 in that case.
        int result = cs.getInt(1);
        if (cs.getObject(1)!=null) {
            donation.setId(result);
        }
        cs.close();
        return result;
    }

    /**
     * Annetuse muutmine
     */
    @Override
    public void modify(DomDonation donation) throws SQLException {
        
        // Parameter 2 is the donation id and parameter 19 carries the modification comment; the
        // integer result registered at 1 is not read.
        String sql = "{? = call modify_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
         
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, donation.getId());
        if(donation.getCongregationId() == null) {
            cs.setNull(3, Types.INTEGER);
        } else {
            cs.setInt(3, donation.getCongregationId());
        }
        if(donation.getTypeId() == null) {
            cs.setNull(4, Types.INTEGER);
        } else {
            cs.setInt(4, donation.getTypeId());
        }
        if(donation.getIntendedUseId() == null) {
            cs.setNull(5, Types.INTEGER);
        } else {
            cs.setInt(5, donation.getIntendedUseId());
        }
        if(donation.getDonationFrom() == null) {
            cs.setNull(6, Types.INTEGER);
        } else {
            cs.setInt(6, donation.getDonationFrom());
        }
        if(donation.getPersonId() == null) {
            cs.setNull(7, Types.INTEGER);
        } else {
            cs.setInt(7, donation.getPersonId());
        }
        if(donation.getGroupId() == null) {
            cs.setNull(8, Types.INTEGER);
        } else {
            cs.setInt(8, donation.getGroupId());
        }
        cs.setString(9, donation.getGroupName());
        cs.setDate(10, donation.getDonationDate());
        cs.setString(11, donation.getDonationObject());
        if (donation.getAmount()==null) {
            cs.setNull(12, Types.REAL);
        }
        else { 
			cs.setBigDecimal(12, donation.getAmount()); 
        }
        if(donation.isApproxAmount() == null) {
            cs.setNull(13, Types.BOOLEAN);
        } else {
        	cs.setBoolean(13, donation.isApproxAmount());
        }
        if(donation.isTaxReturned() == null) {
            cs.setNull(14, Types.BOOLEAN);
        } else {
        	cs.setBoolean(14, donation.isTaxReturned());
        }
        if(donation.getPaymentMethod() == null) {
            cs.setNull(15, Types.INTEGER);
        } else {
            cs.setInt(15, donation.getPaymentMethod());
        }
        cs.setString(16, donation.getComment());
        cs.setString(17, donation.getBook());
        cs.setString(18, donation.getPage());
        // Create has no counterpart to this parameter.
        cs.setString(19, donation.getModifiedComment());

        cs.execute();
        cs.close();
    }

    /**
     * Annetuste objekti leidmine id järgi.
     */
    @Override
    public DomDonation get(int objectID) throws SQLException, ObjectNotFound {
        DomDonation result = null;
        // Reads from the v_my_donations view; only the first matching row is used.
        String sql = "SELECT * FROM v_my_donations WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = new DomDonation(rs);
        }
        rs.close();
        ps.close();
        // Statement resources are already closed when the not-found case is raised.
        if (result == null) {
            throw new ObjectNotFound(objectID);
        }
        return result;
    }

    /**
     * Annetuse kustutamine id järgi.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
        // This body raises nothing itself beyond what the database call reports as SQLException.
        String sql = "{call delete_donation(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.setInt(1, objectID);
        cs.execute();
        cs.close();
    }

    /**
     * Annetuse otsimine 
     */
	@Override
	public List<DonationResult> search(DonationExpression e) throws SQLException {
		// A null searchHistory flag counts as false.
		if (e.searchHistory.getValue()!=null && e.searchHistory.getValue()) {
			return searchHistory(e);
		}
       
        // Nine filters are bound by position. The select list comes from
        // DonationResult.getFields(), so it matches what DonationResult.fromResultSet reads.
        String sql = " SELECT " + DonationResult.getFields() + " FROM f_search_donation(?, ?, ?, ?, ?, ?, ?, ?, ?)";
          
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, e.donationFrom.getValue(), Types.INTEGER);
        // Name filters pass through Util.metaToDb before they are bound.
        ps.setString(2, Util.metaToDb(e.lastName.getValue()));
        ps.setString(3, Util.metaToDb(e.firstName.getValue()));
        ps.setObject(4, e.group.getValue(), Types.INTEGER);
        ps.setDate(5, e.dateFrom.getValue());
        ps.setDate(6, e.dateTo.getValue());
        ps.setObject(7, e.congregation.getValue(), Types.INTEGER);
        ps.setObject(8, e.amountFrom.getValue(), Types.REAL);
        ps.setObject(9, e.amountTo.getValue(), Types.REAL);
       
        ResultSet rs = ps.executeQuery();
        List<DonationResult> list = DonationResult.fromResultSet(rs);
        rs.close();
        ps.close();
        return list;
	}

	public List<DonationResult> searchHistory(DonationExpression e) throws SQLException {
		// Takes the same nine filters as search, plus the history date range as parameters 10 and
		// 11.
		String sql = " SELECT " + DonationResult.getFields() + " FROM f_search_donation_history(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
          
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, e.donationFrom.getValue(), Types.INTEGER);
        ps.setString(2, Util.metaToDb(e.lastName.getValue()));
        ps.setString(3, Util.metaToDb(e.firstName.getValue()));
        ps.setObject(4, e.group.getValue(), Types.INTEGER);
        ps.setDate(5, e.dateFrom.getValue());
        ps.setDate(6, e.dateTo.getValue());
        ps.setObject(7, e.congregation.getValue(), Types.INTEGER);
        ps.setObject(8, e.amountFrom.getValue(), Types.REAL);
        ps.setObject(9, e.amountTo.getValue(), Types.REAL);
        ps.setDate(10, e.historyFrom.getValue());
        ps.setDate(11, e.historyTo.getValue());
       
        ResultSet rs = ps.executeQuery();
        // Rows are mapped by DonationHistoryResult.historyFromResultSet, while the select list
        // still comes from DonationResult.getFields().
        List<DonationResult> list = DonationHistoryResult.historyFromResultSet(rs);
        rs.close();
        ps.close();
        return list;
	}
}

package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Holds one past version of a donation: every DomDonation field plus donationId, which points back
 * to the donation that version came from. It can be built from a live DomDonation or read from a
 * result row. When built from a DomDonation, the history object gets its own id slot, and the
 * source id moves into donationId.
 */
public class DomDonationHistory extends  DomDonation {
	
	/**
	 * Id of the donation this history row belongs to. It is kept apart from getId(), which is this
	 * history object's own id.
	 */
	private int donationId;

	public DomDonationHistory() {
	}

	/**
	 * Converts a DomDonation to history object
	 */
	public DomDonationHistory(DomDonation donation) {
		
		// The id is set to -1 instead of being copied, so that getId() and donationId never hold
		// the same value. The source's id is kept in donationId on the next line.
		setId(-1);
		setDonationId(donation.getId());
		
		setDocNr(donation.getDocNr());
		
		setTypeId(donation.getTypeId());
		setIntendedUseId(donation.getIntendedUseId());
		
		setDonationFrom(donation.getDonationFrom());
		setPersonId(donation.getPersonId());
		setPersonFirstName(donation.getPersonFirstName());
		setPersonLastName(donation.getPersonLastName());
		setPersonBirthDate(donation.getPersonBirthDate());
		setPersonCode(donation.getPersonCode());

		setGroupId(donation.getGroupId());
		setGroupName(donation.getGroupName());
		
		setCongregationId(donation.getCongregationId());
		setDonationDate(donation.getDonationDate());
		setDonationObject(donation.getDonationObject());
		setAmount(donation.getAmount());
		setIsApproxAmount(donation.isApproxAmount());
		setIsTaxReturned(donation.isTaxReturned());
		setPaymentMethod(donation.getPaymentMethod());
		setComment(donation.getComment());
		setBook(donation.getBook());
		setPage(donation.getPage());
		setModifiedComment(donation.getModifiedComment());
		setModified_on(donation.getModified_on());
		setModified_by(donation.getModified_by()); 
	}
	 
	/**
	 * The superclass reads the DomDonation columns first. getInt yields 0 when donation_id is SQL
	 * NULL.
	 */
	public DomDonationHistory(ResultSet rs) throws SQLException {
		super(rs);
		setDonationId(rs.getInt("donation_id"));
	}

	/**
	 * cols holds the column names present in rs. donationId stays 0 when "donation_id" is not
	 * among them.
	 */
	public DomDonationHistory(ResultSet rs, Set<String> cols)
			throws SQLException {
		super(rs, cols);
		if (cols.contains("donation_id"))
			setDonationId(rs.getInt("donation_id"));
	}

	public int getDonationId() {
		return donationId;
	}

	public void setDonationId(int donationId) {
		this.donationId = donationId;
	}

}

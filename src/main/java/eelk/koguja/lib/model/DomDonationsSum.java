/*
 * Adds up several DomDonationWithTypeName records into one running total. The first donation's
 * date, object and type name are kept, and a count is taken of how many donations were added. Once
 * more than one donation has been added, getDate shows only the year and getTypeName returns an
 * empty string.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.math.BigDecimal;
import java.util.Calendar;

public class DomDonationsSum extends DomDonationWithTypeName {

	/**
	 * Holds the first donation's date. Calendar.getInstance uses the default time zone, and
	 * getYear reads the year from that zone.
	 */
	private final Calendar date = Calendar.getInstance();
	/**
	 * This field hides the inherited amount. getAmount is overridden below to return this running
	 * total.
	 */
	private BigDecimal amount;
	private final String typeName;
	private int sumOf;

	/**
	 * The donation date must not be null, because Calendar.setTime reads it. The object starts
	 * with sumOf = 1 and the first donation's amount as the total.
	 */
	public DomDonationsSum(DomDonationWithTypeName donation) {
		date.setTime(donation.getDonationDate());
		amount = donation.getAmount();
		setDonationObject(donation.getDonationObject());
		typeName = donation.getTypeName();
		sumOf = 1;
	}

	/**
	 * Adds a donation to sum
	 */
	public void add(DomDonationWithTypeName donation) {
		if (donation == null)
			return;
		if (amount == null) {
			amount = new BigDecimal("0");
		}
		amount = amount
				.add(donation.getAmount() == null ? new BigDecimal("0")
						: donation.getAmount());
		sumOf++;
	}

	public int getYear() {
		return date.get(Calendar.YEAR);
	}

	/**
	 * Returns how many donations sums
	 */
	public int getSumOf() {
		return sumOf;
	}

	public boolean isSum() {
		return sumOf > 1;
	}

	public String getDate() {
		// For a single donation this is the full date string from Util.dateToStr. For a sum it is
		// only the year number turned into text.
		return isSum() ? getYear() + "" : Util.dateToStr(date.getTime());
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getTypeName() {
		return isSum() ? "" : typeName;
	}
}

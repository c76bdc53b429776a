/*
 * Checks donation storage through three independent tests. The first runs one donation through
 * create, read-back, search, modify, history search and delete. The second checks the per-person
 * sum of last year's tax-returnable donations that the INF4 report lists. The third creates,
 * renames and deletes donation types and intended uses. Every donation is built by newDonation,
 * which takes a new document number for the session's congregation and sets tax return on; tests
 * override fields only where they need another case.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationHistory;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.DonationResult;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Donation jobs: create, get, search, modify (history and its search), delete; the INF4 rows;
 * donation types and intended uses.
 */
public class DonationDaoTest extends DbTestBase {

	private final MDonation donations = MDonation.instance();

	@Test
	public void createSearchModifyHistoryDelete() throws Exception {
		DomPerson donor = createPerson("Helga", "Heldene", "1950-08-08", 1);
		DomDonationType type = new DomDonationType();
		// The nanoTime suffix makes the type name differ from run to run, so the later check by
		// type name matches this type only.
		type.setName("Kirikumaks " + System.nanoTime());
		type.setIsMbsDonation(true);
		int typeId = MDonationType.instance().create(type);
		DomDonation d = newDonation(donor, typeId, Date.valueOf("2024-03-15"), "12.50");
		// The number is kept before create so it can be compared with what get returns.
		String docNr = d.getDocNr();
		int id = donations.create(d);

		DomDonation got = donations.get(id);
		assertEquals(docNr, got.getDocNr());
		assertEquals(donor.getLastName(), got.getPersonLastName());
		assertEquals(new BigDecimal("12.50"), got.getAmount());
		// The donor's donation list carries the type's name, not just its id.
		List<DomDonationWithTypeName> listed = MDonation.listMyDonations(donor.getId());
		assertEquals(type.getName(), listed.get(0).getTypeName());

		DonationExpression e = new DonationExpression();
		// newDonation sets donationFrom 0 on every donation, so the filter matches. The amount
		// range 10 to 20 holds 12.50.
		e.donationFrom.setValue(0);
		e.lastName.setValue(donor.getLastName());
		e.amountFrom.setValue(10f);
		e.amountTo.setValue(20f);
		List<DonationResult> found = donations.search(e);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());

		// Raising the amount to 125.00 moves it outside 10 to 20, so the same expression must now
		// find nothing among current rows.
		got.setAmount(new BigDecimal("125.00"));
		got.setModifiedComment("koma oli vales kohas");
		donations.modify(got);
		assertEquals(new BigDecimal("125.00"), donations.get(id).getAmount());
		assertTrue(donations.search(e).isEmpty());
		// The single history row holds the amount from before the change, 12.50, together with the
		// change comment.
		List<DomDonationHistory> history = MDonation.getDonationHistory(id);
		assertEquals(1, history.size());
		assertEquals(new BigDecimal("12.50"), history.get(0).getAmount());
		assertEquals("koma oli vales kohas", history.get(0).getModifiedComment());

		// With history search on and historyFrom set to today, the expression matches the history
		// row written by today's modify, whose amount is still 12.50.
		e.searchHistory.setValue(true);
		e.historyFrom.setValue(Date.valueOf(LocalDate.now()));
		found = donations.search(e);
		assertEquals(1, found.size());
		assertEquals(new BigDecimal("12.50"), found.get(0).getAmount());

		donations.delete(id);
		assertThrows(ObjectNotFound.class, () -> donations.get(id));
	}

	@Test
	public void inf4SumsLastYearsTaxReturnableDonationsPerPerson() throws Exception {
		DomPerson donor = createPerson("Ilmar", "Maksja", "1945-04-04", 0);
		// Of the four donations, only the two dated last year with tax return on should count:
		// 10.00 + 15.50 = 25.50. The 99.00 one is dated this year, and the 7.00 one has tax return
		// set off.
		int lastYear = LocalDate.now().getYear() - 1;
		donations.create(newDonation(donor, null, Date.valueOf(lastYear + "-02-01"), "10.00"));
		donations.create(newDonation(donor, null, Date.valueOf(lastYear + "-12-31"), "15.50"));
		donations.create(newDonation(donor, null, Date.valueOf(LocalDate.now()), "99.00"));
		DomDonation notReturned = newDonation(donor, null, Date.valueOf(lastYear + "-06-01"), "7.00");
		notReturned.setIsTaxReturned(false);
		donations.create(notReturned);

		// The report lists rows for the whole congregation, so the donor's row is picked by its
		// unique last name. get() fails the test if the row is missing.
		DomDonation row = MDonation.listINF4ReportDonations(congregation.getId()).stream()
				.filter(r -> donor.getLastName().equals(r.getPersonLastName())).findFirst().get();
		assertEquals(new BigDecimal("25.50"), row.getAmount());
	}

	@Test
	public void donationTypesAndIntendedUses() throws Exception {
		DomDonationType type = new DomDonationType();
		type.setName("Orelifond " + System.nanoTime());
		type.setIsMbsDonation(false);
		// create returns the new id, which is stored back so that modify and delete address the
		// same row.
		type.setId(MDonationType.instance().create(type));
		type.setName(type.getName() + " 2");
		MDonationType.instance().modify(type);
		assertTrue(MDonationType.listDonationTypes(false).stream().anyMatch(t -> t.getName().equals(type.getName())));
		MDonationType.instance().delete(type.getId());
		// After delete, the type must be absent from the list returned with the flag true.
		assertTrue(MDonationType.listDonationTypes(true).stream().noneMatch(t -> t.getId() == type.getId()));

		DomDonationUse use = new DomDonationUse();
		use.setName("Katuse remont");
		use.setCongregationId(congregation.getId());
		// The use belongs to the session's congregation, and it is listed back through that
		// congregation's id.
		use.setId(MDonationUse.instance().create(use));
		use.setName("Torni remont");
		MDonationUse.instance().modify(use);
		List<DomDonationUse> uses = MDonationUse.listDonationUses(congregation.getId());
		// Matching on both the id and the new name shows that modify changed the existing row
		// rather than adding one.
		assertTrue(uses.stream().anyMatch(u -> u.getId() == use.getId() && u.getName().equals("Torni remont")));
		MDonationUse.instance().delete(use.getId());
		assertTrue(MDonationUse.listDonationUses(congregation.getId()).stream().noneMatch(u -> u.getId() == use.getId()));
	}

	/**
	 * Builds an unsaved donation. typeId may be null, as in the INF4 test. Each call asks
	 * getNextDocNr anew.
	 */
	private DomDonation newDonation(DomPerson donor, Integer typeId, Date date, String amount) throws Exception {
		DomDonation d = new DomDonation();
		d.setDocNr(MDonation.getNextDocNr(congregation.getId()));
		d.setCongregationId(congregation.getId());
		d.setTypeId(typeId);
		d.setDonationFrom(0);
		d.setPersonId(donor.getId());
		d.setDonationDate(date);
		d.setAmount(new BigDecimal(amount));
		d.setIsTaxReturned(true);
		return d;
	}
}

/*
 * Builds the fixture for the report and file tests before each test: a new congregation set on the
 * session, three related persons, one shared address, memberships, a donation type and three
 * donations. The records go through the same DAO calls the program uses and are not committed.
 * Each last name carries a unique suffix, so the tests can find each person's rows in report text.
 * results wraps ids as the result tables would give them.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.search.Result;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

/**
 * Records of a family in a congregation of its own, made as the program makes them (uncommitted):
 * father and mother (married, at one address) and their child, all members of the congregation;
 * the father's two donations and a choir's one, all made last year.
 */
public abstract class ReportTestBase extends GuiTestBase {

	protected DomCongregation cong;
	protected DomPerson father;
	protected DomPerson mother;
	protected DomPerson child;
	/**
	 * The previous calendar year, used both for the donation dates and by tests that query that
	 * year.
	 */
	protected final int lastYear = LocalDate.now().getYear() - 1;

	@BeforeEach
	public void createFamily() throws Exception {
		cong = new DomCongregation();
		// Base-36 nanoTime keeps the congregation name unique and short.
		cong.setName("Aruannete kogudus " + Long.toString(System.nanoTime(), 36));
		// create returns the new id, which is set back on the object because the session and every
		// later call use cong.getId().
		cong.setId(MCongregation.instance().create(cong));
		Session.current().setCongregation(cong);

		// ages 45, 43 and 15, whatever the year
		father = person("Jaan", "38001010227", LocalDate.now().minusYears(45).minusDays(10), 0);
		mother = person("Mari", "48202010228", LocalDate.now().minusYears(43).minusDays(10), 1);
		child = person("Mati", null, LocalDate.now().minusYears(15).minusDays(10), 0);
		relate(child, father, 1);
		relate(child, mother, 1);
		relate(father, mother, 2);

		// One address row is created and then linked to both father and mother.
		DomAddress a = new DomAddress();
		a.setStreet("Pikk");
		a.setHouse("1");
		a.setPostcode("10101");
		a.setCity("Tallinn");
		MAddress.instance().create(a);
		for (DomPerson p : new DomPerson[] { father, mother }) {
			// Each person gets a list of their own, passed whole to setPersonAddresses.
			List<DomPersonAddress> l = new ArrayList<DomPersonAddress>();
			l.add(new DomPersonAddress(p.getId(), a));
			MPerson.setPersonAddresses(p.getId(), l);
		}
		for (DomPerson p : new DomPerson[] { father, mother, child }) {
			MPerson.instance().setCongregation(p.getId(), cong.getId());
		}

		DomDonationType type = new DomDonationType();
		type.setName("Liikmeannetus " + Long.toString(System.nanoTime(), 36));
		type.setIsMbsDonation(true);
		int typeId = MDonationType.instance().create(type);
		// The two person donations, 50.00 and 25.50, sum to 75.50; the group's 100.00 brings the
		// total to 175.50.
		donation(typeId, father, null, "50.00", lastYear + "-03-01");
		donation(typeId, father, null, "25.50", lastYear + "-06-01");
		donation(typeId, null, "Koor", "100.00", lastYear + "-06-01");
	}

	/**
	 * Creates an uncommitted person whose last name, Tamm-<first name>-<suffix>, differs per
	 * person and per run.
	 */
	private DomPerson person(String firstName, String code, LocalDate birthDate, int sex) throws Exception {
		DomPerson p = new DomPerson();
		p.setFirstName(firstName);
		p.setLastName("Tamm-" + firstName + "-" + Long.toString(System.nanoTime(), 36));
		p.setCode(code);
		p.setBirthDate(Date.valueOf(birthDate));
		p.setSex(sex);
		MPerson.instance().create(p);
		return p;
	}

	private static void relate(DomPerson p1, DomPerson p2, int type) throws Exception {
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(p1.getId());
		r.setPerson2Id(p2.getId());
		r.setTypeId(type);
		MRelationship.instance().set(r);
	}

	/**
	 * Each donation takes the congregation's next document number just before it is created, so
	 * the numbers follow one another.
	 */
	private void donation(int typeId, DomPerson donor, String group, String amount, String date) throws Exception {
		DomDonation d = new DomDonation();
		d.setDocNr(MDonation.getNextDocNr(cong.getId()));
		d.setCongregationId(cong.getId());
		d.setTypeId(typeId);
		// A donor person gives donationFrom 0 and a person id; otherwise donationFrom 1, a group
		// name and no person.
		d.setDonationFrom(donor != null ? 0 : 1);
		d.setPersonId(donor != null ? donor.getId() : null);
		d.setGroupName(group);
		d.setDonationDate(Date.valueOf(date));
		d.setAmount(new BigDecimal(amount));
		// Only person donations are marked tax-returned, which keeps the group donation out of the
		// INF4 file.
		d.setIsTaxReturned(donor != null);
		MDonation.instance().create(d);
	}

	/** the chosen rows as the result tables give them */
	protected static List<Result> results(final int... ids) {
		List<Result> list = new ArrayList<Result>();
		for (final int id : ids) {
			Result r = new Result() {
			};
			r.setId(id);
			list.add(r);
		}
		return list;
	}
}

/*
 * Exercises create, modify and delete for the reference lists kept in the administration dialogs.
 * These are deaneries and congregations; group names, roles and attributes; groups and locations;
 * and banks and donation methods. A last test reads the lists the database is seeded with. Most
 * tests follow one pattern: create returns the id, which is stored back on the object; a change is
 * saved with modify and read back through a list or get call; after delete, find returns null for
 * that id.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.model.DomLocation;
import eelk.koguja.lib.model.DomRelationshipType;
import eelk.koguja.lib.model.DomRole;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Create, modify and delete of each list, as the administration dialogs do it.
 */
public class ListsDaoTest extends DbTestBase {

	/**
	 * Shortens the calls to BusinessObject.find. The tests expect null when no element of the list
	 * has the id, and that is how deletion is asserted.
	 */
	private static BusinessObject find(List<? extends BusinessObject> list, int id) {
		return BusinessObject.find(list, id);
	}

	@Test
	public void deaneryAndCongregation() throws Exception {
		DomDeanery d = new DomDeanery();
		d.setName("Tartu praostkond");
		// The id returned by create is stored back so that modify, the lookups and delete all
		// address the new row.
		d.setId(MDeanery.instance().create(d));
		d.setName("Tartu praostkond (uus)");
		MDeanery.instance().modify(d);
		assertEquals("Tartu praostkond (uus)", ((DomDeanery) find(MDeanery.listDeaneries(), d.getId())).getName());

		DomCongregation c = new DomCongregation();
		c.setName("Elva");
		c.setDeaneryId(d.getId());
		// The congregation is placed in the new, otherwise empty deanery, so that deanery lists
		// exactly one congregation.
		c.setId(MCongregation.instance().create(c));
		assertEquals(1, MCongregation.listCongregations(d.getId()).size());
		c.setEMail("elva@example.ee");
		MCongregation.instance().modify(c);
		assertEquals("elva@example.ee", MCongregation.instance().get(c.getId()).getEMail());
		MCongregation.instance().delete(c.getId());
		// For congregations, get returns null after delete instead of throwing. The deanery is
		// deleted only after the congregation that refers to it.
		assertEquals(null, MCongregation.instance().get(c.getId()));
		MDeanery.instance().delete(d.getId());
		assertEquals(null, find(MDeanery.listDeaneries(), d.getId()));
	}

	@Test
	public void groupNamesRolesAndAttributes() throws Exception {
		DomGroupName gn = new DomGroupName();
		gn.setName("Kammerkoor");
		gn.setId(MGroupName.instance().create(gn));
		gn.setName("Poistekoor");
		MGroupName.instance().modify(gn);
		// The renamed group name is looked up among the names usable by the session's
		// congregation, while its removal is checked against the full list.
		assertEquals("Poistekoor", ((DomGroupName) find(MGroupName.getCongUsableGroupNames(congregation.getId()), gn.getId())).getName());
		MGroupName.instance().delete(gn.getId());
		assertEquals(null, find(MGroupName.listGroupNames(), gn.getId()));

		DomRole r = new DomRole();
		r.setName("Laulja");
		r.setId(MRole.instance().create(r));
		r.setName("Solist");
		MRole.instance().modify(r);
		assertEquals("Solist", ((DomRole) find(MRole.listRoles(), r.getId())).getName());
		MRole.instance().delete(r.getId());
		assertEquals(null, find(MRole.listRoles(), r.getId()));

		DomAttribute a = new DomAttribute();
		a.setName("Vajab transporti");
		// The attribute is stored with a rank, and the rest of the check uses only its name.
		a.setRank(2);
		a.setId(MAttribute.instance().create(a));
		a.setName("Vajab abi");
		MAttribute.instance().modify(a);
		assertEquals("Vajab abi", ((DomAttribute) find(MAttribute.listAttributes(), a.getId())).getName());
		MAttribute.instance().delete(a.getId());
		assertEquals(null, find(MAttribute.listAttributes(), a.getId()));
	}

	@Test
	public void groupsAndLocations() throws Exception {
		DomGroup g = new DomGroup();
		g.setName("Noored");
		// A group needs a group name id, and the first existing name is used. The database must
		// therefore hold at least one group name.
		g.setNameId(MGroupName.listGroupNames().get(0).getId());
		g.setCongregationId(congregation.getId());
		g.setId(MGroup.instance().create(g));
		g.setName("Noorteõhtu");
		MGroup.instance().modify(g);
		assertEquals("Noorteõhtu", ((DomGroup) find(MGroup.listGroups(congregation.getId()), g.getId())).getName());
		MGroup.instance().delete(g.getId());
		assertEquals(null, find(MGroup.listGroups(congregation.getId()), g.getId()));

		DomLocation l = new DomLocation();
		l.setName("Kalmistu kabel");
		l.setCongregationId(congregation.getId());
		// The return value of create is not kept. The steps below rely on l.getId() holding the
		// new id afterwards.
		MLocation.instance().create(l);
		l.setName("Metsakalmistu kabel");
		MLocation.instance().modify(l);
		assertEquals("Metsakalmistu kabel", MLocation.instance().get(l.getId()).getName());
		// A stored location is also listed among the event locations of its congregation.
		assertTrue(find(MEventLocation.listEventLocations(congregation.getId()), l.getId()) != null);
		MLocation.instance().delete(l.getId());
		// Removal is checked against the locations of the session's current congregation, which
		// the base class set before the test.
		assertEquals(null, find(MLocation.listCurrentCongLocations(), l.getId()));
	}

	@Test
	public void banksAndBankAccounts() throws Exception {
		DomBank b = new DomBank();
		b.setName("Pank");
		b.setSwift("PANKEE2X");
		b.setId(MBank.instance().create(b));
		b.setFullName("Pank AS");
		MBank.instance().modify(b);
		assertEquals("Pank AS", ((DomBank) find(MBank.listBanks(), b.getId())).getFullName());

		DomDonationMethod m = new DomDonationMethod();
		m.setName("Arvelduskonto");
		m.setCongregationId(congregation.getId());
		// The donation method refers to the new bank, so the method is deleted before the bank.
		m.setBankId(b.getId());
		m.setBankAccountNo("EE001");
		m.setId(MDonationMethod.instance().create(m));
		m.setBankAccountNo("EE002");
		MDonationMethod.instance().modify(m);
		// Reading the method back by id shows the account number was replaced, not added as a
		// second row.
		assertEquals("EE002", MDonationMethod.instance().get(m.getId()).getBankAccountNo());
		MDonationMethod.instance().delete(m.getId());
		assertEquals(null, find(MDonationMethod.listDonationMethods(congregation.getId()), m.getId()));

		MBank.instance().delete(b.getId());
		assertEquals(null, find(MBank.listBanks(), b.getId()));
	}

	@Test
	public void seededLists() throws Exception {
		// These lists are only read. They must be non-empty in a freshly built database.
		assertFalse(MNationality.listNationalities().isEmpty());
		assertFalse(MReligion.listNamesOfReligions().isEmpty());
		assertFalse(MCitizenship.listCitizenships().isEmpty());
		// The relationship types with ids 1 to 4 must exist with base types 0, 1, 2 and 2. Parent
		// maps to 0, spouse to 1, and sibling and godparent both to 2.
		List<DomRelationshipType> types = MRelationshipType.listRelationshipTypes();
		// ACreateFamily and VBaptismEdit set 1 parent, 2 spouse, 3 sibling, 4 godparent
		assertEquals(0, ((DomRelationshipType) find(types, 1)).getBaseType().intValue());
		assertEquals(1, ((DomRelationshipType) find(types, 2)).getBaseType().intValue());
		assertEquals(2, ((DomRelationshipType) find(types, 3)).getBaseType().intValue());
		assertEquals(2, ((DomRelationshipType) find(types, 4)).getBaseType().intValue());
	}
}

/*
 * Tests person storage and what hangs off a person. This covers the record and its history;
 * congregation membership, citizenship and attributes with the search criteria they feed; the
 * full-member search flags; addresses shared between relatives; merging two persons; family
 * relationships; and group membership. Each test builds its own persons through createPerson,
 * whose unique last-name suffix lets a last-name search isolate them. Two helpers repeat program
 * steps: set stores a typed relationship between two persons, and membership picks the offered
 * membership row for one group.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Person jobs: create, get, modify, search, delete; addresses, relationships, groups.
 */
public class PersonDaoTest extends DbTestBase {

	private final MPerson persons = MPerson.instance();

	@Test
	public void createGetModifySearchDelete() throws Exception {
		DomPerson p = createPerson("Mari", "Tamm", "1980-05-01", 1);
		// createPerson stores the person and fills in the id, so it can be read back at once.
		assertEquals("Mari", persons.get(p.getId()).getFirstName());

		p.setFirstName("Maria");
		p.setModifiedComment("nimi parandatud");
		persons.modify(p);
		assertEquals("Maria", persons.get(p.getId()).getFirstName());
		// One modify must leave exactly one history row. It holds the first name from before the
		// change together with the change comment.
		List<DomPersonHistory> history = MPerson.getPersonHistory(p.getId());
		assertEquals(1, history.size());
		assertEquals("Mari", history.get(0).getFirstName());
		assertEquals("nimi parandatud", history.get(0).getModifiedComment());

		PersonExpression e = new PersonExpression();
		e.lastName.setValue(p.getLastName());
		List<PersonResult> found = persons.search(e);
		assertEquals(1, found.size());
		assertEquals(p.getId(), found.get(0).getId());

		persons.delete(p.getId());
		assertThrows(ObjectNotFound.class, () -> persons.get(p.getId()));
		// After delete, get throws and the search by the same last name returns nothing.
		assertTrue(persons.search(e).isEmpty());
	}

	@Test
	public void membershipCitizenshipAndSearchCriteria() throws Exception {
		DomPerson p = createPerson("Jaan", "Kask", "1990-12-24", 0);
		persons.setCongregation(p.getId(), congregation.getId());
		assertEquals(congregation.getId(), persons.getCongregation(p.getId()).intValue());
		// The citizenship with id 1 must exist in the seeded list.
		persons.setCitizenship(p.getId(), 1);
		assertEquals(1, persons.getCitizenshipId(p.getId()).intValue());

		DomAttribute attr = new DomAttribute();
		attr.setName("Kodukülastus");
		attr.setId(MAttribute.instance().create(attr));
		MPerson.setAttributes(p.getId(), Collections.singletonList(attr));
		assertEquals(attr.getId(), MPerson.getAttributes(p.getId()).get(0).getId());

		PersonExpression e = new PersonExpression();
		e.lastName.setValue(p.getLastName());
		e.congregation.setValue(congregation.getId());
		// The person was born in December, so a lower birth-month bound of 12 still includes them.
		e.monthOfBirthFrom.setValue(12);
		// Attribute criteria take ids as a semicolon-terminated string, here a single id followed
		// by ';'. The person has this attribute, so asking for it positively finds one row and
		// asking for it negatively finds none.
		e.positiveAttributes.setValue(attr.getId() + ";");
		assertEquals(1, persons.search(e).size());
		e.positiveAttributes.setValue(null);
		e.negativeAttributes.setValue(attr.getId() + ";");
		assertTrue(persons.search(e).isEmpty());
	}

	@Test
	public void fullMemberMadeMembershipDonation() throws Exception {
		DomPerson p = createPerson("Ülle", "Annetaja", "1955-11-11", 1);
		DomDonationType type = new DomDonationType();
		type.setName("Liikmeannetus");
		// The type is flagged with setIsMbsDonation(true). The search below counts a donation of
		// such a type as full membership.
		type.setIsMbsDonation(true);
		DomDonation d = new DomDonation();
		d.setCongregationId(congregation.getId());
		d.setTypeId(MDonationType.instance().create(type));
		d.setDonationFrom(0);
		d.setPersonId(p.getId());
		// The donation is dated today, so it falls in this year.
		d.setDonationDate(new Date(System.currentTimeMillis()));
		d.setAmount(new BigDecimal("25.00"));
		MDonation.instance().create(d);

		PersonExpression e = new PersonExpression();
		e.lastName.setValue(p.getLastName());
		// Today's donation must make the person a full member this year but not last year.
		e.fullMemberThisYear.setValue(true);
		assertEquals(1, persons.search(e).size());
		e.fullMemberThisYear.setValue(false);
		e.fullMemberLastYear.setValue(true);
		assertTrue(persons.search(e).isEmpty());
	}

	@Test
	public void addAndEndAddress() throws Exception {
		DomPerson p = createPerson("Peeter", "Saar", "1970-01-01", 0);
		DomAddress a = new DomAddress();
		a.setCity("Tartu");
		a.setStreet("Ülikooli");
		MAddress.instance().create(a);
		MPerson.setPersonAddresses(p.getId(), Collections.singletonList(new DomPersonAddress(p.getId(), a)));
		// The link is stored without a valid-to date, and the address then counts as the person's
		// active one.
		assertEquals("Tartu", persons.getPersonsActiveAddress(p.getId()).getCity());

		DomPersonAddress link = MPerson.getPersonAddresses(p.getId()).get(0);
		// A valid-to of two days ago (2 × 24 × 3600 × 1000 ms before now) ends the link. The
		// person then has no active address, yet the ended link stays listed.
		link.setValidTo(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
		MPerson.setPersonAddresses(p.getId(), Collections.singletonList(link));
		assertNull(persons.getPersonsActiveAddress(p.getId()));
		assertEquals(1, MPerson.getPersonAddresses(p.getId()).size());
	}

	@Test
	public void shareAndRemoveAddressOfRelatives() throws Exception {
		DomPerson mother = createPerson("Ene", "Kivi", "1950-01-01", 1);
		DomPerson son = createPerson("Mihkel", "Kivi", "1980-01-01", 0);
		set(son, mother, 1);
		DomAddress a = new DomAddress();
		a.setCity("Viljandi");
		MAddress.instance().create(a);
		MPerson.setPersonAddresses(mother.getId(), Collections.singletonList(new DomPersonAddress(mother.getId(), a)));

		// The son is linked to the mother, so her address is offered as a relative's address. The
		// son is then linked to that same address row, so two public persons share it.
		DomAddress reused = MAddress.instance().listRelativesAddresses(son.getId()).get(0);
		assertEquals(a.getId(), reused.getId());
		MPerson.setPersonAddresses(son.getId(), Collections.singletonList(new DomPersonAddress(son.getId(), reused)));
		assertEquals(2, MPerson.listPublicPersonsWithAddress(a.getId()).size());

		// modifyAll is given the address id, not a person, yet it changes the son's link too.
		// Every link to the address gets valid-from 2000-01-01.
		MPersonAddress.instance().modifyAll(a.getId(), Date.valueOf("2000-01-01"), null);
		assertEquals(Date.valueOf("2000-01-01"), MPerson.getPersonAddresses(son.getId()).get(0).getValidFrom());
		// Deleting the shared address removes the links of both persons.
		MAddress.instance().delete(a.getId());
		assertNull(persons.getPersonsActiveAddress(mother.getId()));
		assertTrue(MPerson.getPersonAddresses(son.getId()).isEmpty());
	}

	@Test
	public void mergeMovesAddressesAndMembership() throws Exception {
		DomPerson kept = createPerson("Aino", "Vaher", "1940-01-01", 1);
		DomPerson duplicate = createPerson("Aino", "Vaher", "1940-01-01", 1);
		// Only the duplicate has the membership and the address. The merge must move both to the
		// kept person.
		persons.setCongregation(duplicate.getId(), congregation.getId());
		DomAddress a = new DomAddress();
		a.setCity("Pärnu");
		MAddress.instance().create(a);
		MPerson.setPersonAddresses(duplicate.getId(), Collections.singletonList(new DomPersonAddress(duplicate.getId(), a)));

		// as SeqMergePersons does it
		MPersonAddress.instance().changePerson(duplicate.getId(), kept.getId());
		// Addresses and membership are moved before the duplicate is deleted, so they survive on
		// the kept person.
		persons.alterPersonCongregations(duplicate.getId(), kept.getId());
		persons.delete(duplicate.getId());
		assertEquals("Pärnu", persons.getPersonsActiveAddress(kept.getId()).getCity());
		assertEquals(congregation.getId(), persons.getCongregation(kept.getId()).intValue());
		assertFalse(persons.exists(duplicate.getId()));
	}

	@Test
	public void addAndEndRelationships() throws Exception {
		DomPerson father = createPerson("Ants", "Mets", "1950-03-01", 0);
		DomPerson mother = createPerson("Anne", "Mets", "1952-04-01", 1);
		DomPerson child = createPerson("Kati", "Mets", "1980-06-01", 1);
		DomPerson godparent = createPerson("Tiina", "Org", "1960-01-01", 1);
		// as ACreateFamily and VBaptismEdit set them
		set(child, father, 1);
		set(mother, child, 1);
		set(father, mother, 2);
		set(godparent, child, 4);

		// The father link puts the child first, while the mother link puts the mother first.
		// getFather and getMother still return the right parent for the child.
		assertEquals(father.getId(), persons.getFather(child.getId()).getId());
		assertEquals(mother.getId(), persons.getMother(child.getId()).getId());
		assertEquals(child.getId(), persons.getChildren(mother.getId()).get(0).getId());
		assertEquals(mother.getId(), persons.getSpouse(father.getId()).getId());
		// The godparent link (type 4) comes back among the child's other relatives under this
		// name.
		assertEquals("Ristivanem", persons.getOtherRelatives(child.getId()).get(0).getRelationshipName());
		// The child has three links in all (father, mother and godparent), and findRelatives with
		// 1 returns three persons.
		assertEquals(3, persons.findRelatives(child.getId(), 1).size());

		// end is called with the mother first, although the spouse link was stored with the father
		// first. Afterwards neither getSpouse nor get in the other order finds the link.
		MRelationship.instance().end(mother.getId(), father.getId());
		assertNull(persons.getSpouse(father.getId()));
		assertNull(MRelationship.instance().get(father.getId(), mother.getId()));
	}

	/**
	 * Stores a relationship of the given type with p1 as person 1 and p2 as person 2. The person
	 * order is kept exactly as passed.
	 */
	private static void set(DomPerson p1, DomPerson p2, int type) throws Exception {
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(p1.getId());
		r.setPerson2Id(p2.getId());
		r.setTypeId(type);
		MRelationship.instance().set(r);
	}

	@Test
	public void joinAndLeaveGroup() throws Exception {
		DomPerson p = createPerson("Liis", "Lepp", "2000-02-02", 1);
		DomGroup g = new DomGroup();
		g.setName("Segakoor");
		g.setNameId(MGroupName.listGroupNames().get(0).getId());
		g.setCongregationId(congregation.getId());
		int groupId = MGroup.instance().create(g);
		DomRole role = MRole.listRoles().get(0);

		// The membership row is taken from what the program offers for this group, then flagged as
		// member with a role and saved.
		DomGroupMember m = membership(p.getId(), groupId);
		m.setMember(true);
		m.setRoleId(role.getId());
		MGroup.setMemberShip(Arrays.asList(m));
		List<DomGroupMember> active = MGroup.listGroupsRoles(p.getId(), congregation.getId());
		assertEquals(1, active.size());
		assertEquals(role.getName(), active.get(0).getRoleName());

		// A fresh row is fetched again before leaving. Saving it with member set to false takes
		// the person out of the group, and no active roles remain.
		m = membership(p.getId(), groupId);
		m.setMember(false);
		MGroup.setMemberShip(Arrays.asList(m));
		assertTrue(MGroup.listGroupsRoles(p.getId(), congregation.getId()).isEmpty());
	}

	/**
	 * Returns the row for the given group among those listMembership offers the person in the
	 * session's congregation. If the group is not offered, it fails the test with an
	 * AssertionError instead of returning null.
	 */
	private DomGroupMember membership(int personId, int groupId) throws Exception {
		for (DomGroupMember m : MGroup.listMembership(personId, congregation.getId())) {
			if (m.getGroupId() == groupId) {
				return m;
			}
		}
		throw new AssertionError("group " + groupId + " is not offered");
	}
}

/*
 * Checks the database-side access rules by logging in as logins made with createLogin and then
 * back as the test user. The tests call the check functions through check and go through the DAO
 * classes. A refused read shows up as ObjectNotFound or an empty result, and a refused write shows
 * up as an SQLException. Data the other login must see is committed first, since it is read
 * through a new login.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Logging in, and the congregation access rules that check_user_* and the v_my_* views apply.
 */
public class AccessTest extends DbTestBase {

	@Test
	public void createdLoginListsItsCongregations() throws Exception {
		String login = createLogin(0, congregation.getId());
		// login returns the congregations this login may use; here it is the one it was created
		// for.
		List<DomCongregation> congs = login(login, login);
		assertEquals(1, congs.size());
		assertEquals(congregation.getId(), congs.get(0).getId());
		// The login has no congregation it may write to.
		assertTrue(MCongregation.listMyCongregations(IDbUtil.Permission.Write).isEmpty());
		assertThrows(SQLException.class, () -> login(login, "wrong"));
	}

	@Test
	public void otherCongregationDoesNotSeePersonUntilGivenAccess() throws Exception {
		DomPerson p = createPerson("Mart", "Mägi", "1975-07-07", 0);
		DomCongregation other = new DomCongregation();
		other.setName("Muu kogudus " + System.nanoTime());
		other.setId(MCongregation.instance().create(other));
		// Committed so the person and the congregation are visible after logging in as the other
		// login.
		Session.connection().commit();
		String login = createLogin(1, other.getId());

		login(login, login);
		// Until access is granted, every route hides the person: get, search, the public list and
		// the check function.
		assertThrows(ObjectNotFound.class, () -> MPerson.instance().get(p.getId()));
		PersonExpression e = new PersonExpression();
		e.lastName.setValue(p.getLastName());
		assertTrue(MPerson.instance().search(e).isEmpty());
		assertTrue(MPerson.listPublicPersons(p.getFirstName(), p.getLastName(), null, null, false).isEmpty());
		assertFalse(check("check_user_person", IDbUtil.Permission.Read, p.getId()));

		// Back as the test user to switch on read access for the other congregation's row for this
		// person.
		login(USER, PASSWORD);
		DomCongregationPerson access = MPerson.listCongregationPersons(p.getId(), false).stream()
				.filter(cp -> cp.getCongregationId() == other.getId()).findFirst().get();
		access.setReadAccess(true);
		MPerson.setCongPersonAccess(Collections.singletonList(access));

		login(login, login);
		assertEquals(p.getLastName(), MPerson.instance().get(p.getId()).getLastName());
		assertTrue(check("check_user_person", IDbUtil.Permission.Read, p.getId()));
		// Read access alone does not give write.
		assertFalse(check("check_user_person", IDbUtil.Permission.Write, p.getId()));
	}

	@Test
	public void readAccessRefusesWrites() throws Exception {
		DomPerson p = createPerson("Kalle", "Kuusk", "1985-08-08", 0);
		Session.connection().commit();
		String login = createLogin(0, congregation.getId());
		// Counted first so that, after the refused create, the user list can be shown unchanged.
		int usersBefore = MUser.listMyUsers().size();

		login(login, login);
		assertTrue(check("check_user_cong", IDbUtil.Permission.Read, congregation.getId()));
		assertFalse(check("check_user_cong", IDbUtil.Permission.Write, congregation.getId()));
		assertFalse(check("check_user_person", IDbUtil.Permission.Delete, p.getId()));
		assertFalse(check("is_superuser", null, 0));
		p.setFirstName("Karl");
		assertThrows(SQLException.class, () -> MPerson.instance().modify(p));
		// Each refused statement is rolled back before the next attempt starts.
		Session.rollback();
		assertThrows(SQLException.class, () -> createPerson("Uus", "Isik", null, 0));
		Session.rollback();
		DomUser u = new DomUser();
		u.setUsername("t_refused");
		u.setPassword("x");
		u.setCongregationId(congregation.getId());
		assertThrows(SQLException.class, () -> MUser.instance().create(u));
		Session.rollback();
		DomBank bank = new DomBank();
		bank.setName("Pank");
		assertThrows(SQLException.class, () -> MBank.instance().create(bank));
		Session.rollback();

		// As the test user again, the user count and the first name show that none of the refused
		// writes took effect.
		login(USER, PASSWORD);
		assertEquals(usersBefore, MUser.listMyUsers().size());
		assertEquals("Kalle", MPerson.instance().get(p.getId()).getFirstName());
	}
}

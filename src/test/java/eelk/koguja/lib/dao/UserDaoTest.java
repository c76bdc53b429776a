/*
 * Drives user administration through MUser and checks its effects by logging in as the users it
 * makes. Each test starts from the base class's session, creates a login with createLogin, changes
 * or deletes it, and switches identity with login. login throws SQLException when the credentials
 * are refused. Changes that a later login must see are committed explicitly.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * User administration as VUsers does it: create, list, access, modify (password), delete.
 */
public class UserDaoTest extends DbTestBase {

	@Test
	public void createModifyDeleteUser() throws Exception {
		DomPerson pastor = createPerson("Toomas", "Õpetaja", "1965-09-09", 0);
		String login = createLogin(0, congregation.getId());
		// The new user is found by its generated login name; get() fails the test if listMyUsers
		// does not show it.
		DomUser user = MUser.listMyUsers().stream().filter(u -> u.getUsername().equals(login)).findFirst().get();
		assertEquals(congregation.getId(), user.getCongregationId());
		assertEquals(0, user.getAccessLevel());

		DomUserCongregation access = MUser.listUserCongregations(user.getId()).stream()
				.filter(a -> a.getCongregationId() == congregation.getId()).findFirst().get();
		// A level-0 user starts with read but no write access to its home congregation.
		assertTrue(access.isReadAccess());
		assertFalse(access.isWriteAccess());
		access.setWriteAccess(true);
		user.setPassword("uus-parool");
		user.setPersonId(pastor.getId());
		MUser.instance().modify(user);
		// Congregation rights are saved through setUserCong, apart from modify, which here carries
		// the password and the person link.
		MUser.setUserCong(Collections.singletonList(access));

		// The person link set above is what getUserRelatedPerson resolves for this login name.
		assertEquals(pastor.getId(), MPerson.instance().getUserRelatedPerson(login).getId());
		assertTrue(MUser.congregationUsers(congregation.getId(), "Toomas", pastor.getLastName()).size() == 1);

		// Logging in with the new password shows modify stored it; the one writable congregation
		// is the one just granted.
		login(login, "uus-parool");
		assertEquals(1, MCongregation.listMyCongregations(IDbUtil.Permission.Write).size());
		// Logged in as a level-0 user, listMyUsers shows no users.
		assertTrue(MUser.listMyUsers().isEmpty());

		login(USER, PASSWORD);
		MUser.instance().delete(user.getId());
		// The deletion is committed before the login is retried, so the refusal reflects stored
		// state rather than an open transaction.
		Session.connection().commit();
		assertThrows(SQLException.class, () -> login(login, "uus-parool"));
	}

	@Test
	public void onlySuperuserCreatesSuperuser() throws Exception {
		String admin = createLogin(2, congregation.getId());
		login(admin, admin);
		DomUser user = new DomUser();
		user.setUsername("t_super_" + System.nanoTime());
		user.setPassword("x");
		user.setCongregationId(congregation.getId());
		user.setAccessLevel(1);
		// Access level 1 is refused when the logged-in user has level 2.
		assertThrows(SQLException.class, () -> MUser.instance().create(user));
		// Rolling back clears the failed create before the same user object is retried at level 0.
		Session.rollback();
		user.setAccessLevel(0);
		int id = MUser.instance().create(user);
		MUser.instance().delete(id);
		Session.connection().commit();
	}
}

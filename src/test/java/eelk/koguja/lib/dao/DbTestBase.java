package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that go through lib/dao against a database built with db/create.sh.
 * The connection comes from the system properties db.host, db.port, db.name, test.user and
 * test.password (the superuser login that db/create.sh created). Each test starts logged in as
 * that superuser in its own congregation; whatever the test leaves uncommitted is rolled back.
 */
public abstract class DbTestBase {

	protected static final String HOST = System.getProperty("db.host", "localhost");
	protected static final String PORT = System.getProperty("db.port", "5432");
	protected static final String DB = System.getProperty("db.name");
	protected static final String USER = System.getProperty("test.user");
	protected static final String PASSWORD = System.getProperty("test.password");

	/** the superuser's own congregation */
	protected DomCongregation congregation;

	private final List<Integer> createdUsers = new ArrayList<>();

	@BeforeEach
	public void openSession() throws Exception {
		// Without db.name the tests are skipped, not failed.
		Assumptions.assumeTrue(DB != null, "no test database: set db.name, db.host, db.port, test.user, test.password");
		login(USER, PASSWORD);
		// congregation stays null if USER is not among the listed users.
		for (DomUser u : MUser.listMyUsers()) {
			if (u.getUsername().equals(USER)) {
				congregation = MCongregation.instance().get(u.getCongregationId());
			}
		}
		Session.current().setCongregation(congregation);
	}

	@AfterEach
	public void closeSession() throws Exception {
		// The rollback comes first, so the test's uncommitted rows go before the cleanup commits.
		Session.rollback();
		if (!createdUsers.isEmpty()) {
			// A test may end logged in as another login, so the superuser logs in again to delete
			// users.
			login(USER, PASSWORD);
			// those the test has not deleted itself
			for (DomUser u : MUser.listMyUsers()) {
				// Only logins still present are deleted; the test may have deleted some itself.
				if (createdUsers.contains(u.getId())) {
					MUser.instance().delete(u.getId());
				}
			}
			Session.connection().commit();
		}
		Session.closeCurrent();
	}

	/**
	 * Opens the program's session as the given login (closing the current one) as SeqLogin does,
	 * and picks the first of its congregations.
	 */
	protected static List<DomCongregation> login(String user, String password) throws SQLException {
		Session.closeCurrent();
		DomConnection conn = new DomConnection();
		Session.loadDriver(conn);
		Session.createSession(conn, user, password, HOST, PORT, DB, "false");
		List<DomCongregation> congs = MCongregation.listMyCongregations();
		MUpdateIsFullyQualified.UpdateIsFullyQualified();
		// With no congregations, the session's congregation is left as it is.
		if (!congs.isEmpty()) {
			Session.current().setCongregation(congs.get(0));
		}
		return congs;
	}

	/**
	 * Creates (and commits) a login with the given access level (0 read, 1 write, 2 admin) in the
	 * congregation; it is deleted after the test. The current session must be an admin's.
	 * @return the login name, whose password is the same
	 */
	protected String createLogin(int level, int congregationId) throws SQLException {
		// The base-36 nanoTime suffix makes the name unique; the password is the same as the name.
		String name = "t_" + Long.toString(System.nanoTime(), 36);
		DomUser user = new DomUser();
		user.setUsername(name);
		user.setPassword(name);
		user.setCongregationId(congregationId);
		int id = MUser.instance().create(user);
		// The id is recorded right after create, so the login is removed even if the access setup
		// below fails.
		createdUsers.add(id);
		DomUserCongregation access = new DomUserCongregation();
		access.setUserId(id);
		access.setCongregationId(congregationId);
		access.setReadAccess(true);
		// Read access is always given; level 1 adds write and level 2 adds admin.
		access.setWriteAccess(level >= 1);
		access.setAdminAccess(level >= 2);
		MUser.setUserCong(Collections.singletonList(access));
		return name;
	}

	/**
	 * Creates a person in the session's congregation as the program does (uncommitted).
	 * @param lastName the last name, made unique by a suffix
	 */
	protected static DomPerson createPerson(String firstName, String lastName, String birthDate, int sex)
			throws SQLException {
		DomPerson p = new DomPerson();
		p.setFirstName(firstName);
		// For example, "Mägi" is stored as "Mägi-" plus a base-36 nanoTime, so runs do not find
		// each other's persons.
		p.setLastName(lastName + "-" + Long.toString(System.nanoTime(), 36));
		p.setBirthDate(birthDate == null ? null : Date.valueOf(birthDate));
		p.setSex(sex);
		MPerson.instance().create(p);
		return p;
	}

	/**
	 * Calls an access check as DbUtil.checkUser* and DbUtil.isSuperuser do (permission null: is_superuser()).
	 */
	protected static boolean check(String function, IDbUtil.Permission permission, int id) throws SQLException {
		CallableStatement cs;
		if (permission == null) {
			// Parameter 1 is the return value, so the call's arguments are numbered 2 to 4.
			cs = Session.prepareCall("{? = call " + function + "()}");
		} else {
			cs = Session.prepareCall("{? = call " + function + "(?, ?, ?)}");
			cs.setInt(2, permission.getCode());
			cs.setInt(3, id);
			cs.setBoolean(4, false);
		}
		cs.registerOutParameter(1, Types.BOOLEAN);
		cs.execute();
		boolean result = cs.getBoolean(1);
		cs.close();
		return result;
	}
}

/*
 * Links persons to addresses with validity dates through stored routines, and most calls pass the
 * congregation of the current Session. create returns the new link id, while modify and delete act
 * on one link by its id. modifyAll passes one address id with a new date range, and changePerson
 * passes an old and a new person id. Each method prepares, runs and closes its own
 * CallableStatement.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonAddressExpression;
import eelk.koguja.lib.search.PersonAddressResult;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

/**
 * MPersonAddress
 *
 */
public class MPersonAddress extends Model<DomPersonAddress, PersonAddressExpression, PersonAddressResult> {

	private static MPersonAddress theInstance;

	private MPersonAddress() {

	}

	public static MPersonAddress instance() {
		if (theInstance == null) theInstance = new MPersonAddress();
		return theInstance;
	}

	@Override
	public int create(DomPersonAddress address) throws SQLException {
		// {? = call create_person_address(?,?,?,?,?)}
		final String sql = "{? = call create_person_address(?, ?, ?, ?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		// A missing person id goes in as SQL NULL rather than failing on unboxing.
		if (address.getPersonId() == null)
			cs.setNull(2, java.sql.Types.INTEGER);
		else
			cs.setInt(2, address.getPersonId());
		cs.setInt(3, address.getAddressId());
		cs.setDate(4, address.getValidFrom());
		cs.setDate(5, address.getValidTo());
		cs.setInt(6, Session.congregation().getId());
		cs.execute();
		// A SQL NULL result stores -1 in the address instead of the 0 that getInt would give. For
		// example, a null return leaves getId() at -1, and that stored value is what the method
		// returns.
		address.setId(cs.getObject(1) == null ? -1 : cs.getInt(1));
		cs.close();
		return address.getId();
	}

	@Override
	public DomPersonAddress get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomPersonAddress address) throws SQLException {
		// There is no return slot here. The link id binds at 1, the two dates at 2 and 3, and the
		// person id at 4.
		final String sql = "{call modify_person_address(?, ?, ?, ?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, address.getId());
		cs.setDate(2, address.getValidFrom());
		cs.setDate(3, address.getValidTo());
		// The person id is unboxed here, unlike in create, so it must be non-null.
		cs.setInt(4, address.getPersonId());
		cs.setInt(5, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	@Override
	public void delete(int addressId) throws SQLException {
		// {call delete_person_address(?,?)}
		final String sql = "{call delete_person_address(?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, addressId);
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	/**
	 * No single link id is passed. The only arguments are the address id, the new date range and
	 * the session congregation.
	 */
	public void modifyAll(int addressId, Date validFrom, Date validTo) throws SQLException {
		final String sql = "{call modify_persons_addresses(?, ?, ?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, addressId);
		cs.setDate(2, validFrom);
		cs.setDate(3, validTo);
		cs.setInt(4, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	public void changePerson(int oldPersonId, int newPersonId) throws SQLException {
		final String sql = "{call modify_address_person(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// The old id binds first and the new id second. Unlike the other calls in this class, this
		// one passes no congregation id.
		cs.setInt(1, oldPersonId);
		cs.setInt(2, newPersonId);
		cs.execute();
		cs.close();
	}

	@Override
	public List<PersonAddressResult> search(PersonAddressExpression expression) throws SQLException {
		return null; //TODO implementation?
	}
}

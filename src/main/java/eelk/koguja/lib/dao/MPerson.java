package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class handling database operations concerning domains of type <code>Person</code>.
 * According to the Singleton pattern, only one instance exists at any one time.
 */
public class MPerson extends Model<DomPerson, PersonExpression, PersonResult> {
    private static MPerson theInstance;

    protected MPerson() {
    }
    
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static MPerson instance() 	{ 
    	if (theInstance == null)
    		theInstance = new MPerson(); 
    	return theInstance;
    }
    

    
	/**
	 * Listing the public data of all persons or a subset of persons matching the search
	 * criteria.
	 * @param firstName	The first name
	 * @param lastName	The last name
	 * @param birthDate	The birth date
	 * @param code		The unique person code
	 * @param all		Whether to list all persons, or only those accessible by this user
	 * 
	 */
	public static List<DomPerson> listPublicPersons(String firstName, String lastName, 
			Date birthDate, String code, boolean all) throws SQLException {

		// The congregation-limited search wraps names in % to match substrings. The all-persons
		// search gets the values as given, so callers supply their own patterns, as the
		// no-argument overload does with "%".
		if (!all) {
			firstName = "%" + Util.d(firstName) + "%";
			lastName = "%" + Util.d(lastName) + "%";
		}
		
		String sql = "SELECT id, firstname, lastname, birthdate, deathdate, code, sex FROM " +
		(all ? 
		"f_search_all_persons(?, ?, ?, ?, ?)"
		:			
		"f_search_cong_access_persons(?, ?, ?, ?, ?, ?)");

		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setString(1, firstName);
		ps.setString(2, lastName);
		ps.setDate(3, birthDate);
		ps.setString(4, code);
		// Position 5 is always NULL. Position 6 exists only in the congregation-limited function,
		// which takes one extra parameter.
		ps.setNull(5, Types.INTEGER);
		if (!all)
			ps.setInt(6, Session.congregation().getId());
		
	   	ResultSet rs = ps.executeQuery();
	   	List<DomPerson> lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate", "deathdate", "code", "sex"));
	   	rs.close();
		ps.close();
		
	   	return lst;
	}

	/**
	 * Listing the public data of all persons
	 */
	public static List<DomPerson> listPublicPersons() throws SQLException {
		// Passes "%" for names and code and no birth date, with all set, so the
		// congregation-limited function is not used.
		return listPublicPersons("%", "%", null, "%", true);
	}
	
	
	/**
	 * Listing the data of all persons belonging to an address
	 * @param address_id
	 */
	public static List<DomPerson> listPublicPersonsWithAddress(Integer address_id) throws SQLException {
		String sql = "SELECT id, firstname, lastname FROM f_get_address_persons(?);";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, address_id);
	   	ResultSet rs = ps.executeQuery();
	   	List<DomPerson> lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
	   	rs.close();
		ps.close();
		
	   	return lst;
	}
	
	/**
	 * Listing the congregation access rights of the selected person
	 * @param PersonId the person ID
	 * @param authorized the required read access value
	 * @return list of congregational access rights of the selected person
	 */
	public static List<DomCongregationPerson> listCongregationPersons(int PersonId, boolean authorized) throws SQLException {
		List<DomCongregationPerson> lst = new ArrayList<DomCongregationPerson>();
		Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "person_id", "read_access", "write_access", "admin_access");
		
	 	// The same column set drives both the SELECT list and what each domain object reads.
	 	String sql = " SELECT " + Util.setToStr(cols) + 
		" FROM v_cong_person_access " + 
		" WHERE person_id = ? " + 
		" AND read_access = ?";

		ResultSet rs = null;
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			// Only rows whose read_access equals authorized are returned. Passing false lists the
			// congregations where the person lacks read access.
			ps.setObject(1, PersonId, Types.INTEGER);
			ps.setBoolean(2, authorized);
			rs = ps.executeQuery();
		    while (rs.next()) {
		   		lst.add(new DomCongregationPerson(rs, cols));
		    }
		}
		finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
		
	    return lst;
	}
	
	/**
	 * Altering the permission system of the passed list of person-congregation relations.
	 * @param list a list containing the congregation IDs and person IDs and the required access to them
	 * @throws SQLException
	 */
	public static void setCongPersonAccess(List<DomCongregationPerson> list) throws SQLException {
		 // access = 0 read, access = 1 write, access = 2 admin
		String sql = "{call set_cong_person(?, ?, ?)}";
		Integer permission = null;

		CallableStatement cs = Session.prepareCall(sql);
		for(DomCongregationPerson object: list) {
			cs.setObject(1, object.getCongregationId(), Types.INTEGER);
			cs.setObject(2, object.getPersonId(), Types.INTEGER);

			// Reset for every row, so a row with no flag set passes NULL instead of the previous
			// row's level.
			permission = null;
			// The checks run from weakest to strongest and each one overwrites the last, so the
			// highest flag wins. For example, read and admin both set gives 2.
			if (object.isReadAccess()) permission = 0; 
			if (object.isWriteAccess()) permission = 1; 
			if (object.isAdminAccess()) permission = 2; 
			cs.setObject(3, permission, Types.INTEGER);

			cs.execute();
		}
		cs.close();
		// The commit runs once, after every row in the list has executed.
		Session.connection().commit();
	}
	
	
	
	/**
	 * Getting the short events belonging to the selected person
	 * @param personId the person ID
	 * @return list of the person's events
	 */
 	public static List<DomShortEvent> listEvents(int personId) throws SQLException, ObjectNotFound {
		List<DomShortEvent> lst = new ArrayList<DomShortEvent>();
	   	String sql = "SELECT id, state, type, event_date, event_date_fuzzy_end FROM v_all_events WHERE person_id = ?";
	   	
		ResultSet rs = null;
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			ps.setObject(1, personId, Types.INTEGER);
		   	rs = ps.executeQuery();

		   	Set<String> cols = Util.createStringSet("id", "state", "type", "event_date", "event_date_fuzzy_end");
		    while (rs.next()) {
		    	DomShortEvent o = new DomShortEvent(rs, cols);
		    	lst.add(o);
		    }
		}
		finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
		
	    return lst;
	}
 	
 	/**
	 * Getting all person history items belonging to the selected person
	 * @param personId the person ID
	 */
 	public static List<DomPersonEventHistory> listEventHistory(int personId) throws SQLException, ObjectNotFound {
		List<DomPersonEventHistory> lst = new ArrayList<DomPersonEventHistory>();
	   	String sql = " SELECT event_type, time_type, event_date, target_name " +
	   	" FROM v_all_person_history WHERE person_id = ?";
	   	
		ResultSet rs = null;
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			ps.setObject(1, personId, Types.INTEGER);
		   	rs = ps.executeQuery();

		   	Set<String> cols = Util.createStringSet("event_type", "time_type", "event_date", "target_name");
		    while (rs.next()) {
		    	DomPersonEventHistory o = new DomPersonEventHistory(rs, cols);
		    	lst.add(o);
		    }
		}
		finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
		
	    return lst;
	}

 	
 	
 	/**
 	 * Getting the modification history records of the selected person.
 	 * @param personId the person ID
 	 * @return list of history records
 	 * @throws SQLException
 	 */
	public static List<DomPersonHistory> getPersonHistory(int personId) throws SQLException {
		
		String sql = " SELECT * FROM v_my_persons_history WHERE person_id = ? ";

		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, personId, Types.INTEGER);
		
		List<DomPersonHistory> result = new ArrayList<DomPersonHistory>();
		ResultSet rs = ps.executeQuery();
		Set<String> cols = Util.createStringSet("id", "person_id", "firstname", "lastname", 
		    	"code", "sex", "birthplace", 
		    	"birthdate", "birthdate_fuzzy_end", "deathdate", "deathdate_fuzzy_end", "membercard", 
		    	"profession", "e-mail", "link", 
		    	"phone", "nationality_id", "religion_id", "comment", "modified_comment", 
		    	"modified_on", "modified_by", "deleted");
		while (rs.next())
			result.add(new DomPersonHistory(rs, cols));
		rs.close();
		ps.close();
		return result;
	}
	
	
	/**
	 * Transforming a <code>ResultSet</code> instance into its corresponding
	 * <code>Person</code> equivalents, reading the given fields.
	 * @param rs <code>ResultSet</code> instance to convert.
	 * @param fields the fields to read
	 * @return List of <code>Person</code> instances.
	 */	
	public static List<DomPerson> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomPerson> result = new ArrayList<DomPerson>();
		while (rs.next())
			result.add(new DomPerson(rs, fields));
		return result;
	}	
	
	
	/**
	 * Getting a list of all addresses from a person with their validity period
	 */
	public static List<DomPersonAddress> getPersonAddresses(int personId) throws SQLException {
		String sql = "SELECT * FROM v_persons_address WHERE person_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);
		List<DomPersonAddress> result = new ArrayList<DomPersonAddress>();
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			result.add(new DomPersonAddress(rs));
		rs.close();
		ps.close();
		
		return result;
	}
	
	
	/**
	 * Establishing a set of links between the person and the passed addresses. Performing
	 * the necessary deletion and creation of links.
	 * @param addresses	list of addresses
	 */
	public static void setPersonAddresses(int personId, List<DomPersonAddress> addresses) throws SQLException {
		List<DomPersonAddress> lst = getPersonAddresses(personId);
		
		// Entries are matched to the stored links by address equality alone. A matched entry is
		// sent to modify only when its validity period differs.
		for (DomPersonAddress current: addresses) {
			boolean isNew = true;
			for (DomPersonAddress prev: lst) {
				if (current.getAddress().equals(prev.getAddress())) {
					isNew = false;
					if (!current.hasEqualValidityPeriod(prev))
						MPersonAddress.instance().modify(current);
					break;
				}
			}
			
			if (isNew) {
				// Only new links get the person ID set here. Matched entries are passed to modify
				// as they were given.
				current.setPersonId(personId);
				MPersonAddress.instance().create(current);
			}
		}
		
		// Removal runs after all creations and changes. A stored link whose address no longer
		// appears is deleted by its own link ID, so an empty list deletes every stored link.
		for (DomPersonAddress prev: lst) {
			boolean removed = true;
			for (DomPersonAddress current: addresses) {
				if (prev.getAddress().equals(current.getAddress())) {
					removed = false;
					break;
				}
			}
			if (removed)
				MPersonAddress.instance().delete(prev.getId());
		}
	}
	

	
	/**
	 * Getting the list of attributes assigned to a person.
	 */
	public static List<DomAttribute> getAttributes(int personId) throws SQLException {
		List<DomAttribute> result = new ArrayList<DomAttribute>();
		String sql = "SELECT * FROM v_person_attributes WHERE person_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			result.add(new DomAttribute(rs));
		rs.close();
		ps.close();
		
		return result;
	}
	
	
	/**
	 * Calculates the age of a person as a string, taking into account that either birth
	 * date or death date may be fuzzy and optional.
	 * @param person Person object
	 * @return Age string
	 */
	public static String getAge(DomPerson person) {
		java.util.Date birth = person.getBirthDate();
		java.util.Date birthFuzzyEnd;
		if (person.getBirthDateFuzzyEnd() != null)
			birthFuzzyEnd = person.getBirthDateFuzzyEnd();
		else
			birthFuzzyEnd = birth;
		
		java.util.Date death = person.getDeathDate();
		java.util.Date deathFuzzyEnd;
		if (person.getDeathDateFuzzyEnd() != null)
			deathFuzzyEnd = person.getDeathDateFuzzyEnd();
		else
			deathFuzzyEnd = death;
		
		// The age range pairs the dates. The smallest age runs from the latest possible birth to
		// the exact death date, and the largest from the exact birth to the latest possible death.
		// A date without a fuzzy end uses its exact date, so with no fuzzy dates both bounds are
		// equal.
		int youngest = Util.age(birthFuzzyEnd, death);
		int oldest = Util.age(birth, deathFuzzyEnd);
		
		// Equal bounds give a single number such as "50". Otherwise both are joined, so bounds of
		// 49 and 50 give "49-50".
		if (youngest == oldest)
			return "" + youngest;
		else
			return youngest + "-" + oldest;
	}	
	
	
	/**
	 * Synchronizing the person's attributes with the given list: adding the new ones
	 * and removing those no longer in the list.
	 */
	public static void setAttributes(int personId, List<DomAttribute> attributes) throws SQLException {
		// Membership below is tested with List.contains, so matching depends on DomAttribute's
		// equals.
		List<DomAttribute> old = getAttributes(personId);
		String sql = "{call add_person_attribute(?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		// Person and congregation stay fixed for the whole loop. Only the attribute ID in position
		// 2 changes between calls.
		cs.setInt(1, personId); // as parameter of stored procedure
		cs.setInt(3, Session.congregation().getId());
		
		for (DomAttribute attr : attributes) 
			if (!old.contains(attr)) {
				cs.setInt(2, attr.getId()); // the different attribute IDs
				cs.execute();
			}
		cs.close();
		
		sql = "{call remove_person_attribute(?, ?, ?)}";
		cs = Session.prepareCall(sql);
		cs.setInt(1, personId); // as parameter of stored procedure
		cs.setInt(3, Session.congregation().getId());
		
		// Removal looks only at the attributes read before the additions, so attributes just added
		// are never removed here.
		for (DomAttribute attr : old) {
			if (!attributes.contains(attr)) {
				cs.setInt(2, attr.getId()); // the different attribute IDs
				cs.execute();
			}
		}
		cs.close();
	}

	/**
	 * Whether the given person was modified in the database by someone else
	 * after the given object's modification time.
	 * @param person the person object
	 * @return true if stored record is newer and was modified by another user
	 */
	public static boolean isDirty(DomPerson person) throws SQLException {
		// A null person, or one that can no longer be found, counts as not dirty.
		if(person == null) return false;
		DomPerson p = null;
		try {
			 p = instance().get(person.getId());
		} catch (ObjectNotFound e) {
			return false;
		}
		// True only when the stored record is strictly newer and was saved by a different user. A
		// later save by the same user does not count.
		return person.getModified_on().before(p.getModified_on()) && !person.getModified_by().equals(p.getModified_by());
	}
	
	/**
	 * Creates a person in the database.
	 * @param object     Domain object to create in the database.
	 * @return           ID of the created object
	 */
	@Override
	public int create(DomPerson object) throws SQLException {
		// One out parameter followed by 23 inputs. The positions below must follow create_person's
		// argument order.
		String sql = "{? = call create_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		// A negative congregation ID is sent as NULL.
		if(Session.current().getCongregation().getId() >= 0){
			cs.setInt(2, Session.current().getCongregation().getId());
		} else {
			cs.setNull(2, Types.INTEGER);
		}
		cs.setString(3, object.getFirstName());
		cs.setString(4, object.getLastName());
		cs.setString(5, object.getMaidenName());
		cs.setString(6, object.getCode());
		if (object.getSex() != null) cs.setInt(7, object.getSex());
		else cs.setNull(7, Types.INTEGER);
		
		cs.setString(8, object.getBirthPlace());
		cs.setDate(9, object.getBirthDate());
		cs.setDate(10, object.getBirthDateFuzzyEnd());
		cs.setDate(11, object.getDeathDate());
		cs.setDate(12, object.getDeathDateFuzzyEnd());
		cs.setString(13, object.getMembercard());
		if (object.getMaritalStatus() != null) cs.setInt(14, object.getMaritalStatus());
		else cs.setNull(14, Types.INTEGER);
		
		cs.setString(15, object.getProfession());
		cs.setString(16, object.getEmail());
		cs.setString(17, object.getLink());
		cs.setString(18, object.getPhone());
		if (object.getNationalityId() != null) cs.setInt(19, object.getNationalityId());
		else cs.setNull(19, Types.INTEGER);
		
		if (object.getReligionId() != null) cs.setInt(20, object.getReligionId());
		else cs.setNull(20, Types.INTEGER);
		
		cs.setString(21, object.getComment());
		cs.setString(22, object.getBook());
		cs.setString(23, object.getPage());
		cs.setString(24, object.getModifiedComment());
		
		cs.execute();
		// getInt gives 0 when the function returns NULL. In that case the ID is left unchanged on
		// the object, while the method still returns 0.
		int result = cs.getInt(1);
		if(cs.getObject(1) != null)	object.setId(result);
		cs.close();
		
		return result;
	}	
	
	
	/**
	 * Modifies a domain object in the database.
	 * @param object Domain object to modify.
	 */
	@Override
	public void modify(DomPerson object) throws SQLException {
		// One out parameter and 25 inputs. Position 25 is the person's active address, looked up
		// in a separate query just before execution.
		String sql = "{? = call modify_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, object.getId());
		cs.setInt(3, Session.current().getCongregation().getId());
		cs.setString(4, object.getFirstName());
		cs.setString(5, object.getLastName());
		cs.setString(6, object.getMaidenName());
		cs.setString(7, object.getCode());
		if(object.getSex() == null){
			cs.setNull(8, Types.INTEGER);
		} else {
			cs.setInt(8, object.getSex());
		}
		cs.setString(9, object.getBirthPlace());
		cs.setDate(10, object.getBirthDate());
		cs.setDate(11, object.getBirthDateFuzzyEnd());
		cs.setDate(12, object.getDeathDate());
		cs.setDate(13, object.getDeathDateFuzzyEnd());
		cs.setString(14, object.getMembercard());
		
		if(object.getMaritalStatus() == null){
			cs.setNull(15, Types.INTEGER);
		} else {
			cs.setInt(15, object.getMaritalStatus());
		}
		
		cs.setString(16, object.getProfession());
		cs.setString(17, object.getEmail());
		
		cs.setString(18, object.getLink());
		cs.setString(19, object.getPhone());
		
		if(object.getNationalityId() == null){
			cs.setNull(20, Types.INTEGER);
		} else {
			cs.setInt(20, object.getNationalityId());
		}
		
		if(object.getReligionId() == null){
			cs.setNull(21, Types.INTEGER);
		} else {
			cs.setInt(21, object.getReligionId());
		}
		
		cs.setString(22, object.getComment());
		cs.setString(23, object.getBook());
		cs.setString(24, object.getPage());
		
		// When the person has no active address, NULL is sent.
		DomAddress mostRecentAddress = instance().getPersonsActiveAddress(object.getId());
		if(mostRecentAddress != null){
			cs.setInt(25, mostRecentAddress.getId());
		} else {
			cs.setNull(25, Types.INTEGER);
		}
		
		cs.setString(26, object.getModifiedComment());
		
		cs.execute();
		cs.close();
	}
	
	
	
	/**
	 * Retrieves the persons data.
	 * @param objectID  id of the person.
	 * @return          The person, filled out with the data of
	 * @throws ObjectNotFound  If no such person could be found by the DAO.
	 */
	@Override
	public DomPerson get(int objectID) throws SQLException, ObjectNotFound {
		// This reads through v_my_persons, while getFromAll reads through a different function.
		return get(objectID, "SELECT * FROM v_my_persons WHERE id = ?");
	}
	
	
	
	/**
	 * Deletes a domain object from the database.
	 * @param objectID  id of the person to delete
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call delete_person(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, objectID);
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		cs.close();
	}
		
	/**
	 * Retrieves the person related to a user.
	 * @param relatedUserId   id of the user related to the person.
	 * @return          The person, filled out with the data of
	 * @throws ObjectNotFound  If no such person could be found by the DAO.
	 */
	public DomPerson getUserRelatedPerson(int relatedUserId) throws SQLException, ObjectNotFound {		
		String sql = " SELECT p.* "
				+ " FROM v_my_persons p JOIN v_my_users u ON (p.id = u.person_id) "
				+ " WHERE u.id = ?";

		// The user ID is bound in place of a person ID, and the join maps it to the person. A miss
		// therefore reports the user ID in ObjectNotFound.
		return get(relatedUserId, sql);
	}
	
	/**
	 * Retrieves the person related to a user.
	 * @param userName  name of the user related to the person.
	 * @return          The person, filled out with the data of
	 * @throws ObjectNotFound  If no such person could be found by the DAO.
	 */
	public DomPerson getUserRelatedPerson(String userName) throws SQLException, ObjectNotFound {
		String sql = " SELECT p.* "
				+ " FROM v_my_persons p JOIN v_my_users u ON (p.id = u.person_id) "
				+ " WHERE u.username = ?";

		DomPerson result = null;
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setString(1, userName);
		ResultSet rs = ps.executeQuery();
		
		// if no result set, throw exception
		if (rs.next()) {
			result = new DomPerson(rs);
		} 
		rs.close();
		ps.close();
		
		// A user name has no numeric ID, so the exception carries 0.
		if (result == null)
			throw new ObjectNotFound(0);
		
		return result;
	}
	
	/**
	 * Getting a person even if not flagged as congregational
	 * @param personId
	 * @return
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getFromAll(int personId) throws SQLException, ObjectNotFound {
		// Only these columns are read, so callers of this method get no other person data.
		return get(personId, "SELECT * FROM f_get_person(?)", "id", "firstname", "lastname", "birthdate", "code", "sex", "marital_status");	
	}
	
	/**
	 * Retrieves the persons data.
	 * @param id Identifier of the person.
	 * @return The person, filled out with the data of
	 * @throws ObjectNotFound  If no such person could be found by the DAO.
	 */
	private DomPerson get(int id, String sql, String... fields) throws SQLException, ObjectNotFound {		
		DomPerson result = null;
	    
	    PreparedStatement ps = Session.prepareStatement(sql);

	    ps.setInt(1, id);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next())
	    	result = fields.length == 0 ? new DomPerson(rs) : new DomPerson(rs, Util.createStringSet(fields));
	    rs.close();
	    ps.close();
		
		// if no result set, throw exception
	    if (result == null)
	    	throw new ObjectNotFound(id);
	    
	    return result;
	}   
	
	/**
	 * Checks whether a given person exists. Access checks are disabled
	 * @param objectId Identifier of the person.
	 * @return True if exists, false if not.
	 * @throws SQLException
	 */
	public boolean exists(int objectId) throws SQLException {
		String sql = "{? = call check_person(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.BOOLEAN);
		cs.setInt(2, objectId);
		// The false argument goes with the doc's note that access checks are disabled.
		cs.setBoolean(3, false);
		cs.execute();
		boolean result = cs.getBoolean(1);
		cs.close();
		
		return result;
	}

	
	/**
	 * Returning the Address object containing the active address defined for the person.
	 * @param personId	the person ID
	 * @return		the actual address of the person or null
	 * @throws SQLException 
	 */
	public DomAddress getPersonsActiveAddress(int personId) throws SQLException {
		Set<String> cols = Util.createStringSet("id", "county", "country", "city", "street", "house", "postcode", "phone", "comment");
		String sql = " SELECT " + Util.setToStr(cols) + " FROM get_person_address(?)";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, personId, Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		// The function is read as always returning one row. An ID of 0 in that row means the
		// person has no active address.
		rs.next();
		DomAddress result = new DomAddress(rs, cols);
		if (result.getId() == 0 )
			result = null;
		rs.close();
		ps.close();
		
		return result;
	}

	/**
	 * Retrieves the nationality of person.
	 * 
	 * @param person_id
	 *            identifier of the person.
	 * @return The nationality of person.
	 */
	public Integer getCitizenshipId(int person_id) throws ObjectNotFound, SQLException {
		return getPersonMembership("{? = call get_person_citizenship(?)}", person_id);
	}
	
	/**
	 * Reassigns the nationality of person.
	 * 
	 * @param person_id
	 *            identifier of the person being reassigned.
	 * @param citizenship_id
	 *            identifier of the new nationality (or NULL, to remove the
	 *            current nationality).
	 * @return The value returned by the database function, or null.
	 */
	public Integer setCitizenship(int person_id, Integer citizenship_id) throws SQLException {
		String sql = "{? = call set_person_citizenship(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, person_id);
		if(citizenship_id != null) cs.setInt(3, citizenship_id);
		else cs.setNull(3, Types.INTEGER);
		cs.execute();
		// getObject is checked first because getInt turns a NULL result into 0.
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
		
		return result;
	}
	
	/**
	 * Retrieves the congregational membership of person.
	 * @param person_id    identifier of the person.
	 * @return The congregation of person.
	 */
	public Integer getCongregation(int person_id) throws SQLException{
		return getPersonMembership("{? = call get_person_cong(?)}", person_id);
	}
	
	/**
	 * Joins the person to new congregation.
	 * @param person_id    identifier of the person being made a respective
	 *                     congregational member.
	 * @param cong_id      identifier of the new congregation (or NULL, to
	 *                     remove the current congregational membership).
	 */
	public Integer setCongregation(int person_id, Integer cong_id) throws SQLException {
		String sql = "{? = call set_person_cong(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);

		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, person_id);
		if (cong_id == null) cs.setNull(3, Types.INTEGER);
		else cs.setInt(3, cong_id);

		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
		
		return result;
	}
	
	
	/**
	 * Calling PL/PgSQL function for congregation change.
	 * @param oldPersonId
	 * @param newPersonId
	 */
	public void alterPersonCongregations(int oldPersonId, int newPersonId) {
		String sql = "{call person_cong_change_person(?, ?)}";
		
		try {
			CallableStatement cs = Session.prepareCall(sql);
			cs.setInt(1, oldPersonId);
			cs.setInt(2, newPersonId);
			
		    cs.execute();
		    cs.close();
		}
		catch(SQLException e) {
			// SQL errors are printed and not passed on, so callers cannot tell whether the change
			// ran.
			e.printStackTrace();
		}
	}

	/**
	 * Sets the marital status of person to the given status, or removes
	 * the marital status of person if NULL is given. 
	 *         
	 * @param person_id    identifier of the person being reassigned
	 * @param marital_status new marital status of person
	 */
	public Integer setMaritalStatus(int person_id, Integer marital_status) throws SQLException {
		String sql = "{? = call set_person_marital_status(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);

		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, person_id);
		if (marital_status == null)
			cs.setNull(3, Types.INTEGER);
		else
			cs.setInt(3, marital_status);

		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
		
		return result;
	}

	/**
	 * Searches persons in the database.
	 * @param e          Search expression containing the search criteria.
	 * @return           List of PersonResult objects
	 */
	@Override
	public List<PersonResult> search(PersonExpression e) throws SQLException {
		
		// The search query runs only after this call, which takes the same 29 parameters in the
		// same order. Its doc says it builds a temporary table that the search results are joined
		// with.
		this.preparePersonSearch(e);
		
		String sql = " SELECT distinct " + PersonResult.getFields() +
			"   FROM f_search_person_test(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, " +
			"        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		try ( PreparedStatement ps = Session.prepareStatement(sql) ) {
			setPersonSearchParameters(ps, e);
			ResultSet rs = ps.executeQuery();
			return PersonResult.fromResultSet(rs);
		}
	}
	
	public List<PersonResult> findRelatives(int person_id, int level) throws SQLException {
		String sql = " SELECT DISTINCT " + PersonResult.getFields() + 
				" FROM f_search_person_relatives(?, ?)";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, person_id, Types.INTEGER);
		ps.setObject(2, level, Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		List<PersonResult> list = PersonResult.fromResultSet(rs);
		rs.close();
		ps.close();
		
		return list;
	}
	
	// helper function for the stored procedures returning the person's congregation or citizenship
	private Integer getPersonMembership(String sql, int person_id) throws SQLException{
		
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, person_id);

		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
		
		return result;
	}

	/**
	 * Retrieving the biological father (if known) of the actual person.
	 * @param personId	the ID of the person
	 * @return		Person object containing the father, or null if father unknown
	 */
	public DomPerson getFather(int personId) throws SQLException, ObjectNotFound {
		String sql = "{? = call get_father_id(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, personId);
		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
				
		// A NULL from the function means no father is known, and null is returned without a
		// further lookup.
		if (result == null)
			return null;
    	// getFromAll is used because, per its doc, it also finds persons not flagged as
    	// congregational.
    	return getFromAll(result);
	}
	
	
	/**
	 * Retrieving the biological mother (if known) of the actual person.
	 * @param personId	the ID of the person
	 * @return		Person object containing the mother, or null if mother unknown
	 */
	public DomPerson getMother(int personId) throws SQLException, ObjectNotFound {
		String sql = "{? = call get_mother_id(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, personId);
		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
				
		if (result == null)
			return null;
    	return getFromAll(result);
	}
	
	
	/**
	 * Retrieving the corresponding spouse (if applicable) of a person.
	 * @param personId	the ID of the original person
	 * @return		Person object containing the corresponding spouse, or null
	 */
	public DomPerson getSpouse(int personId) throws SQLException, ObjectNotFound {
		String sql = "{? = call get_partner_id(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, personId);
		cs.execute();
		Integer result = cs.getObject(1) == null ? null : cs.getInt(1);
		cs.close();
		
		if (result == null)
			return null;
    	return getFromAll(result);
	}
	
	
	/**
	 * Getting the children of the actual person
	 * @param personId	the ID of the person
	 * @return		a list of Person objects containing the child persons
	 */
	public List<DomPerson> getChildren(int personId) throws SQLException, ObjectNotFound {
		String sql = "SELECT * FROM get_children_persons(?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, personId, Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		
		// Only id, first name and last name are read for each child.
		return fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));	
	}
	
	
	/**
	 * Getting the list of other relatives of the actual person, with their relation type.
	 * @param personId
	 * @return
	 */
	public List<DomPersonWithRelationType> getOtherRelatives(int personId) throws SQLException {
		List<DomPersonWithRelationType> result = new ArrayList<DomPersonWithRelationType>();
		String sql = "SELECT * FROM v_other_relatives WHERE main_person_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			result.add(new DomPersonWithRelationType(rs));
		rs.close();
		ps.close();
		
		return result;
	}
	
	/**
	 * Returns the names of congregations containing possible duplicates of the given person.
	 * 
	 * @param firstName first name of the person
	 * @param lastName last name of the person
	 * @param birthDate birth date of the person
	 * @param personId optional (-1 if not given), personId to filter himself
	 * @return the names of the congregations
	 */
	public List<String> getDuplicatePersonsCongregations(String firstName, String lastName, 
			Date birthDate, int personId) throws SQLException {
		
		String sql = "select * FROM find_duplicate_persons_congregations(?, ?, ?, ?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setString(1, firstName);
		ps.setString(2, lastName);
		ps.setDate(3, birthDate);
		// -1 means there is no person to exclude, and it is sent as NULL.
		if(personId != -1){
			ps.setInt(4, personId);
		} else {
			ps.setNull(4, Types.INTEGER);
		}
		
		ResultSet rs = ps.executeQuery();
		List<String> lst = new ArrayList<String>();
		while (rs.next()) {
			lst.add(rs.getString(1));
		}
		
		return lst;
	}
	
	/**
	 * Checking whether the code provided is already in use.
	 * @param code	the unique code of the person
	 * @return		true if found
	 */
	public boolean personCodeExists(String code) throws SQLException {
		String sql = "select * from check_not_person_code(?, null, false)";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setString(1, code);
	   	ResultSet rs = ps.executeQuery();
		// The query is expected to return one row, and its first column is the result.
		rs.next();
		boolean result = rs.getBoolean(1);
		rs.close();
		
		return result;
	}
	
	/**
	 * Setting the parameters of the Person search stored procedure.
	 * @param ps	PreparedStatement object
	 * @param e		PersonExpression
	 * @throws SQLException 
	 */
	private void setPersonSearchParameters(PreparedStatement ps, PersonExpression e) throws SQLException {
		
		// These positions must match the placeholders in both preparePersonSearch and search. Last
		// name comes first, before the first name.
		ps.setString(1, Util.metaToDb(e.lastName.getValue()));
		ps.setString(2, Util.metaToDb(e.firstName.getValue()));
		ps.setString(3, e.code.getValue());
		ps.setObject(4, e.congregation.getValue(), Types.INTEGER);
		
		// An unchecked flag is sent as NULL, so false never reaches the function as a value; only
		// a checked flag is passed as true.
		if(!e.fullMemberLastYear.getValue()){
			ps.setObject(5, null, Types.BOOLEAN);
		} else {
			ps.setObject(5, e.fullMemberLastYear.getValue(), Types.BOOLEAN);
		}
		
		// Same rule as position 5: only a checked flag is passed, otherwise NULL.
		if(!e.fullMemberThisYear.getValue()){
			ps.setObject(6, null, Types.BOOLEAN);
		} else {
			ps.setObject(6, e.fullMemberThisYear.getValue(), Types.BOOLEAN);
		}
		
		ps.setObject(7, e.ageFrom.getValue(), Types.INTEGER);
		ps.setObject(8, e.ageTo.getValue(), Types.INTEGER);
		
		/* Birth day and month range */
		ps.setObject(9, e.dayOfBirthFrom.getValue(), Types.INTEGER);
		ps.setObject(10, e.monthOfBirthFrom.getValue(), Types.INTEGER);
		ps.setObject(11, e.dayOfBirthTo.getValue(), Types.INTEGER);
		ps.setObject(12, e.monthOfBirthTo.getValue(), Types.INTEGER);
		
		ps.setString(13, e.city.getValue());
		ps.setString(14, e.postcode.getValue());
		ps.setString(15, e.comment.getValue());
		
		/* optional Sex */
		ps.setObject(16, e.sex.getValue(), Types.INTEGER);
		
		ps.setString(17, e.positiveAttributes.getValue());
		ps.setString(18, e.negativeAttributes.getValue());
		ps.setObject(19, e.group.getValue(), Types.INTEGER);
		
		/* optional Donation amount range */
		ps.setObject(20, e.donationFrom.getValue(), Types.REAL);
		ps.setObject(21, e.donationTo.getValue(), Types.REAL);

		/* Donation date range and type */
		ps.setDate(22, e.donationDateFrom.getValue());
		ps.setDate(23, e.donationDateTo.getValue());
		// No SQL type is given here, so the driver picks the type from the value.
		ps.setObject(24, e.donationType.getValue());

		/* Death date from and to */
		ps.setDate(25, e.deathDateFrom.getValue());
		ps.setDate(26, e.deathDateTo.getValue());

		/* optional Event */
		ps.setObject(27, e.eventType.getValue(), Types.INTEGER);
		ps.setDate(28, e.eventDateFrom.getValue());
		ps.setDate(29, e.eventDateTo.getValue());
	}
	
	/**
	 * The PostgreSQL database function is a table returning function,
	 * we would like to join it with other tables. That reason this method
	 * prepares the result for the search as a temporary table, so we could
	 * join the results with other queries that needs PersonResult instances.
	 * @param e
	 * @throws SQLException
	 */
	private void preparePersonSearch(PersonExpression e) throws SQLException {
		String sql = "SELECT prepare_person_search(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, " +
				"       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		try ( PreparedStatement ps = Session.prepareStatement(sql) ) {
			setPersonSearchParameters(ps, e);
			ps.execute();
		}
	}


}

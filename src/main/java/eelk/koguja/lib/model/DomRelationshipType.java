/*
 * Holds one relationship type row, a nullable integer base type and a name, filled from a JDBC
 * result set either in full or from a chosen column subset, with toString passing the name through
 * Util.d.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomRelationshipType extends BusinessObject {

	public final static int PARENT_RELATIONSHIP = 0;
	public final static int WIFE_HUSBAND_RELATIONSHIP = 1;
	public final static int CUSTOM_RELATIONSHIP = 2;
	
	public final static String BASE_TYPE = "base_type";
	public final static String NAME = "name";

	private Integer baseType;

	public Integer getBaseType() {
		return baseType;
	}

	public void setBaseType(Integer baseType) {
		this.baseType = baseType;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DomRelationshipType() {
		super();
	}

	public DomRelationshipType(ResultSet rs) throws SQLException {
		super(rs);
		// Checking getObject first keeps a SQL NULL as null, since getInt alone would turn it into
		// 0.
		setBaseType(rs.getObject(BASE_TYPE) == null ? null : rs.getInt(BASE_TYPE));
		setName(rs.getString(NAME));
	}

	public DomRelationshipType(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		// Columns missing from cols leave the field at its default, null.
		if (cols.contains(BASE_TYPE))
			setBaseType(rs.getObject(BASE_TYPE) == null ? null : rs.getInt(BASE_TYPE));
		if (cols.contains(NAME))
			setName(rs.getString(NAME));
	}

	@Override
	public String toString() {
		return Util.d(getName());
	}
	
}

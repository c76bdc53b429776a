/*
 * Describes a report column by its column name, display name and sort direction, with static
 * helpers that join a list's column names and look one up by name.
 */
package eelk.koguja.lib.model;

import java.util.List;

public class DomReportField extends BusinessObject {

	private String columnName;
	private String userName;
	private boolean asc;
	
	public DomReportField(String columnName, String userName) {
		super();
		setColumnName(columnName);
		setUserName(userName);
		// The id is the column name's hash code, so columnName must be non-null here and two
		// fields with equal names get the same id.
		setId(this.columnName.hashCode());
	}

	public static String toColumnNames(List<DomReportField> fields, String sep) {
		StringBuilder sb = new StringBuilder();
		if (fields == null || fields.isEmpty())
			return sb.toString();
		if (sep == null) sep = "";
		for (DomReportField f : fields) {
			sb.append(f.getColumnName());
			sb.append(sep);
		}
		// Drops the separator appended after the last name: ["a","b"] with "," builds "a,b," and
		// is cut back to "a,b".
		sb.setLength(sb.length() - sep.length());
		return sb.toString();
	}

	public static DomReportField find(List<DomReportField> fields, String columnName) {
		if (fields == null || columnName == null)
			return null;
		for (DomReportField f : fields) {
			if (columnName.equals(f.getColumnName())) {
				return f;
			}
		}
		return null;
	}
	
	
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return userName;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}
	
	
}

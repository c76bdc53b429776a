/*
 * Holds settings with defaults: database type postgresql, output type html, 25 rows per page, font
 * size 12, and zero or empty values for the rest. The constructor takes an IPreference but does
 * not read it, so every new instance starts from these defaults. Each setting has a plain getter
 * and setter with no checks, so any value, including negative numbers or null strings, is stored
 * as given.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.preference.IPreference;

public class State {
	private String dbtype = "postgresql";
	private int layout = 0;
	private String basehref = "";
	private String q = "";
	private int mode = 0;
	private String type = "html";
	private int rowsperpage = 25;
	private int page = 0;
	private int debug = 0;
	private int sens = 0;
	private int fontsize = 12;
	public State (IPreference prefs) {
	}
	public String getDbtype () {
		return dbtype;
	}
	public void setDbtype (String dbtype) {
		this.dbtype = dbtype;
	}
	public int getLayout () {
		return layout;
	}
	public void setLayout (int layout) {
		this.layout = layout;
	}
	public String getBasehref () {
		return basehref;
	}
	public void setBasehref (String basehref) {
		this.basehref = basehref;
	}
	public String getQ () {
		return q;
	}
	public void setQ (String q) {
		this.q = q;
	}
	public int getMode () {
		return mode;
	}
	public void setMode (int mode) {
		this.mode = mode;
	}
	public String getType () {
		return type;
	}
	public void setType (String type) {
		this.type = type;
	}
	public int getRowsperpage () {
		return rowsperpage;
	}
	public void setRowsperpage (int rowsperpage) {
		this.rowsperpage = rowsperpage;
	}
	public int getPage () {
		return page;
	}
	public void setPage (int page) {
		this.page = page;
	}
	public int getDebug () {
		return debug;
	}
	public void setDebug (int debug) {
		this.debug = debug;
	}
	public int getSens () {
		return sens;
	}
	public void setSens (int sens) {
		this.sens = sens;
	}
	public int getFontsize () {
		return fontsize;
	}
	public void setFontsize (int fontsize) {
		this.fontsize = fontsize;
	}
	
	
}

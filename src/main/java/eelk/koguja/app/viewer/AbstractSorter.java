package eelk.koguja.app.viewer;

import eelk.koguja.lib.util.Util;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts the rows of a table by the values of one column, ascending or
 * descending. Until a column is chosen the rows keep the order of the source.
 * Strings are compared by the rules of the current locale.
 */
public abstract class AbstractSorter extends ViewerComparator {
	private final Collator collator = Collator.getInstance ();
	private int column = -1;
	private boolean ascending = true;

	/**
	 * @return the value the element is sorted by in the given column (may be null)
	 */
	@SuppressWarnings ("rawtypes")
	public abstract Comparable getSortValue (Object element, int column);

	/**
	 * @return the column sorted by, or -1
	 */
	public int getColumn () {
		return column;
	}
	public boolean isAscending () {
		return ascending;
	}
	public void setColumn (int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}
	@SuppressWarnings ({"rawtypes", "unchecked"})
	@Override
	public int compare (Viewer viewer, Object e1, Object e2) {
		if (column < 0) return 0;
		Comparable c1 = getSortValue (e1, column);
		Comparable c2 = getSortValue (e2, column);
		int result;
		if (c1 instanceof String && c2 instanceof String)
			result = collator.compare (c1, c2);
		else
			result = Util.compare (c1, c2);
		return ascending ? result : -result;
	}
}

package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.AbstractSorter;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.events.IBusinessObjectListener;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table of the search results of one search mode. A new search replaces the
 * rows, adds to them, keeps only the rows it found too or removes the rows it
 * found ({@link ResultMode}). Rows of deleted objects are removed.
 */
public abstract class VResult extends View implements IBusinessObjectListener {

	/**
	 * How the rows of a new search are combined with the rows shown.
	 */
	public enum ResultMode {
		/** the new rows replace the rows shown */
		ClearExisting,
		/** the new rows are added to the rows shown */
		KeepExisting,
		/** only the rows shown that are among the new rows remain */
		IntersectExisting,
		/** the rows shown that are among the new rows are removed */
		Subtract
	}

	private TableEx tblResult;
	private DomTableViewer<Result> vwrResult;
	private List<Result> results;

	public VResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VResult(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return Resources keys of the column headers
	 */
	protected abstract String[] getColumnKeys();

	/**
	 * @return text of the result in the column
	 */
	protected abstract String getColumnText(Result result, int column);

	/**
	 * @return value the rows are sorted by in the column
	 */
	@SuppressWarnings("rawtypes")
	protected abstract Comparable getSortValue(Result result, int column);

	/**
	 * @return true if the object is of the kind the table shows
	 */
	protected abstract boolean isOfKind(BusinessObject object);

	@Override
	protected void initControls() {
		setLayout(new FillLayout());
		results = new ArrayList<Result>();
		tblResult = new TableEx(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		tblResult.setHeaderVisible(true);
		tblResult.setLinesVisible(true);
		for (String key : getColumnKeys()) {
			TableColumn column = new TableColumn(tblResult.getTable(), SWT.LEFT);
			column.setText(Resources.getString(key));
		}
		DomLabelProvider<Result> labelProvider = new DomLabelProvider<Result>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				return Util.d(VResult.this.getColumnText((Result) element, columnIndex));
			}
		};
		AbstractSorter sorter = new AbstractSorter() {
			@SuppressWarnings("rawtypes")
			@Override
			public Comparable getSortValue(Object element, int column) {
				return VResult.this.getSortValue((Result) element, column);
			}
		};
		vwrResult = new DomTableViewer<Result>(tblResult.getTable(), labelProvider, sorter);
		vwrResult.setSource(results);
		BusinessObjectEventFactory.addListener(this);
	}

	/**
	 * @return the table of the results
	 */
	public Table getTblResult() {
		return tblResult.getTable();
	}

	/**
	 * @return the results shown
	 */
	public List<Result> getResults() {
		return results;
	}

	/**
	 * @return the selected results in the order of the table
	 */
	public List<Result> getSelectedResults() {
		List<Result> selected = new ArrayList<Result>();
		IStructuredSelection selection = (IStructuredSelection) vwrResult.getViewer().getSelection();
		for (Object o : selection.toList())
			selected.add((Result) o);
		return selected;
	}

	/**
	 * Combines the found results with the results shown; rows with the same
	 * id are the same row (BusinessObject.equals).
	 * @param found results of a search; null (a failed search) leaves the table as it is
	 * @param mode how they are combined
	 */
	public void setResults(List<? extends Result> found, ResultMode mode) {
		if (found == null)
			return;
		switch (mode) {
		case ClearExisting:
			results.clear();
			results.addAll(found);
			break;
		case KeepExisting:
			Set<Result> shown = new HashSet<Result>(results);
			for (Result r : found)
				if (shown.add(r))
					results.add(r);
			break;
		case IntersectExisting:
			results.retainAll(new HashSet<Result>(found));
			break;
		case Subtract:
			results.removeAll(new HashSet<Result>(found));
			break;
		}
		vwrResult.getViewer().refresh();
	}

	/**
	 * Adds a row (a created object) and selects it.
	 */
	public void addResult(Result result) {
		results.add(result);
		vwrResult.getViewer().refresh();
		vwrResult.setSelectedObject(result.getId());
	}

	/**
	 * Removes all rows.
	 */
	public void clearResults() {
		results.clear();
		vwrResult.getViewer().refresh();
	}

	/**
	 * @return the date, followed by the end of its period when the date is not exact
	 */
	protected static String dateText(Date date, Date fuzzyEnd) {
		return Util.dateToStr(date) + (fuzzyEnd != null ? " - " + Util.dateToStr(fuzzyEnd) : "");
	}

	/**
	 * @return name of the sex (DomPerson.MALE, DomPerson.FEMALE)
	 */
	protected static String sexText(Integer sex) {
		if (sex == null)
			return "";
		if (sex.intValue() == DomPerson.MALE)
			return Resources.getString("VResult.Male");
		if (sex.intValue() == DomPerson.FEMALE)
			return Resources.getString("VResult.Female");
		return "";
	}

	/**
	 * @return given name and surname
	 */
	protected static String name(String firstName, String lastName) {
		return (Util.d(firstName) + " " + Util.d(lastName)).trim();
	}

	@Override
	public void businessObjectCreated(BusinessObject object, Object... data) {
	}

	@Override
	public void businessObjectModified(BusinessObject object) {
	}

	/**
	 * Removes the rows of a deleted object.
	 */
	@Override
	public void businessObjectDeleted(BusinessObject object) {
		if (isDisposed() || !isOfKind(object))
			return;
		if (results.removeIf(r -> r.getId() == object.getId()))
			vwrResult.getViewer().refresh();
	}
}

package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * TableViewer, mille sisendiks on see objekt ise; read tulevad contentProvider'i allikast.
 * A click on a column header sorts the rows by that column (again: reverse order).
 * Cell editors set by the caller modify the objects through a {@link DomCellModifier}.
 * @param <D> viewerite poolt hallatavate objektide tyyp
 */
public class DomTableViewer <D extends BusinessObject> extends DomAbstractStrucuredViewer <D> {
	private final TableViewer tableViewer;
	private final AbstractSorter sorter;
	private final DomCellModifier<D> cellModifier;

	/**
	 * Table showing the objects' toString() in the first column.
	 */
	public DomTableViewer (Table table) {
		this (table, null, null);
	}
	public DomTableViewer (Table table, ITableLabelProvider tableLabelProvider) {
		this (table, tableLabelProvider, null);
	}
	/**
	 * @param sorter sorts by the sorter's values; null sorts by the column texts
	 */
	public DomTableViewer (Table table, ITableLabelProvider tableLabelProvider, AbstractSorter sorter) {
		super ();
		if (tableLabelProvider != null) this.labelProvider = tableLabelProvider;
		final ITableLabelProvider columnTexts = (ITableLabelProvider) this.labelProvider;
		this.sorter = (sorter != null) ? sorter : new AbstractSorter () {
			@Override
			public Comparable<String> getSortValue (Object element, int column) {
				return columnTexts.getColumnText (element, column);
			}
		};
		this.tableViewer = new TableViewer (table);
		this.tableViewer.setContentProvider (this.contentProvider);
		this.tableViewer.setLabelProvider (this.labelProvider);
		this.tableViewer.setComparator (this.sorter);
		this.cellModifier = new DomCellModifier<D> (this.tableViewer);
		this.tableViewer.setCellModifier (this.cellModifier);
		// no column is editable until the caller sets its column properties and cell editors
		this.tableViewer.setColumnProperties (new String [0]);
		this.tableViewer.setInput (this);
		TableColumn [] columns = table.getColumns ();
		for (int i = 0; i < columns.length; i++) {
			final int column = i;
			columns [i].addListener (SWT.Selection, e -> {
				boolean ascending = this.sorter.getColumn () != column || !this.sorter.isAscending ();
				sort (column, ascending);
			});
		}
	}
	@Override
	public StructuredViewer getViewer () {
		return this.tableViewer;
	}
	public DomCellModifier<D> getCellModifier () {
		return this.cellModifier;
	}
	/**
	 * Sorts the rows ascending by the given column.
	 */
	public void sort (int column) {
		sort (column, true);
	}
	private void sort (int column, boolean ascending) {
		Table table = this.tableViewer.getTable ();
		this.sorter.setColumn (column, ascending);
		table.setSortColumn (table.getColumn (column));
		table.setSortDirection (ascending ? SWT.UP : SWT.DOWN);
		this.tableViewer.refresh ();
	}
	/**
	 * Sets the width of each column to fit its header and contents.
	 */
	public void packColumns () {
		for (TableColumn column : this.tableViewer.getTable ().getColumns ())
			column.pack ();
	}
}

package eelk.koguja.app.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A table that sizes its columns to its width: fixed size columns keep their
 * width, the other columns share the rest of the width equally, each one at
 * most its maximum width (a percentage of the table width).
 */
public class TableEx extends Composite
{
	private final Table table;
	private int[] colMaxWidths = new int[0];
	private boolean[] fixedSizeColumns = new boolean[0];

	/**
	 * @param style style of the table (SWT.BORDER, SWT.FULL_SELECTION...)
	 */
	public TableEx(Composite parent, int style)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		table = new Table(this, style);
		table.addListener(SWT.Resize, e -> layoutColumns());
	}

	public Table getTable()
	{
		return table;
	}

	/**
	 * Redraws the table too.
	 */
	@Override
	public void redraw()
	{
		super.redraw();
		table.redraw();
	}

	public void setHeaderVisible(boolean show)
	{
		table.setHeaderVisible(show);
	}

	public void setLinesVisible(boolean show)
	{
		table.setLinesVisible(show);
	}

	/**
	 * @param maxWidths for each column its maximum width in percent of the table width
	 */
	public void setColMaxWidths(int... maxWidths)
	{
		colMaxWidths = maxWidths;
		layoutColumns();
	}

	/**
	 * @param fixed for each column whether its width stays as it is
	 */
	public void setFixedSizeColumns(boolean... fixed)
	{
		fixedSizeColumns = fixed;
		layoutColumns();
	}

	private void layoutColumns()
	{
		TableColumn[] columns = table.getColumns();
		int width = table.getClientArea().width;
		ScrollBar vBar = table.getVerticalBar();
		if (vBar != null && !vBar.isVisible())
			width -= vBar.getSize().x; // keep room for the scroll bar that appears with more rows
		if (columns.length == 0 || width <= 0)
			return;

		int free = width;
		List<Integer> open = new ArrayList<Integer>();
		for (int i = 0; i < columns.length; i++)
		{
			if (i < fixedSizeColumns.length && fixedSizeColumns[i])
			{
				if (columns[i].getWidth() == 0)
					columns[i].pack();
				free -= columns[i].getWidth();
			}
			else
				open.add(i);
		}
		// columns whose maximum is below their share get the maximum; the rest share what is left
		boolean capped = true;
		while (capped && !open.isEmpty())
		{
			capped = false;
			int share = Math.max(free, 0) / open.size();
			for (int k = 0; k < open.size(); k++)
			{
				int i = open.get(k);
				int max = maxWidth(i, width);
				if (max < share)
				{
					columns[i].setWidth(max);
					free -= max;
					open.remove(k);
					capped = true;
					break;
				}
			}
		}
		if (!open.isEmpty())
		{
			int share = Math.max(free, 0) / open.size();
			for (int i : open)
				columns[i].setWidth(share);
		}
	}

	private int maxWidth(int column, int tableWidth)
	{
		int percent = column < colMaxWidths.length ? colMaxWidths[column] : 100;
		return tableWidth * percent / 100;
	}
}

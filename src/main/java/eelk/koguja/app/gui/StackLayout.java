package eelk.koguja.app.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Stacks all children of a composite on the same area and shows only the
 * {@link #topControl}. Unlike org.eclipse.swt.custom.StackLayout the preferred
 * size may be that of the top control only, so the composite shrinks and grows
 * with the control shown.
 */
public class StackLayout extends Layout
{
	/** The control shown; the others are hidden. */
	public Control topControl;

	private final boolean sizeOfAll;

	/**
	 * @param sizeOfAll true: the preferred size fits every child; false: it fits the top control only
	 */
	public StackLayout(boolean sizeOfAll)
	{
		this.sizeOfAll = sizeOfAll;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
	{
		int width = 0;
		int height = 0;
		for (Control child : composite.getChildren())
		{
			if (!sizeOfAll && child != topControl)
				continue;
			Point size = child.computeSize(wHint, hHint, flushCache);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		if (wHint != SWT.DEFAULT)
			width = wHint;
		if (hHint != SWT.DEFAULT)
			height = hHint;
		return new Point(width, height);
	}

	@Override
	protected boolean flushCache(Control control)
	{
		return true;
	}

	@Override
	protected void layout(Composite composite, boolean flushCache)
	{
		Rectangle area = composite.getClientArea();
		for (Control child : composite.getChildren())
		{
			child.setBounds(area);
			child.setVisible(child == topControl);
		}
	}
}

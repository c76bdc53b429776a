/*
 * A composite that pairs a push button with a down-arrow button and a popup menu. Both buttons and
 * every menu item report to widgetSelected. Depending on the source, it either opens the menu, or
 * records selectedIndex and fires an SWT.Selection event on the composite. Listeners registered
 * through addSelectionListener receive that event. When alwaysShowPopup is true, the text button
 * also opens the menu and no longer fires a selection of its own.
 */
package eelk.koguja.app.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;

public class ArrowButton extends org.eclipse.swt.widgets.Composite implements SelectionListener
{
	/**
	 * When true, pressing the text button only opens the popup menu.
	 */
	private boolean alwaysShowPopup = false;
	/**
	 * Holds -1 after a text-button press, otherwise the index stored on the chosen menu item.
	 */
	private int selectedIndex = -1;
	
	private org.eclipse.swt.widgets.Button btnText;
	private org.eclipse.swt.widgets.Button btnArrow;
	private org.eclipse.swt.widgets.Menu miPopupList;

	public ArrowButton(org.eclipse.swt.widgets.Composite parent, int style)
	{
		super(parent, style);
		initControls();
	}

	public boolean getAlwaysShowPopup() {
		return alwaysShowPopup;
	}

	public void setAlwaysShowPopup(boolean value) {
		this.alwaysShowPopup = value;
	}

	public String getText() 
	{
		return btnText.getText();
	}

	public void setText(String text) 
	{
		btnText.setText(text);
	}

	public void addPopupItem(String text)
	{
		MenuItem mi = new MenuItem(miPopupList, SWT.NONE);
		mi.setText(text);
		mi.addSelectionListener(this);
		// Stores the item's position at insertion time, so the first item added gets 0 and the
		// third gets 2. widgetSelected reads this back as selectedIndex.
		mi.setData(miPopupList.getItemCount()-1);
	}

	public String getPopupItem(int index)
	{
		return miPopupList.getItem(index).getText();
	}

	public void setPopupItem(int index, String text)
	{
		miPopupList.getItem(index).setText(text);
	}

	public String removePopupItem(int index)
	{
		String result = miPopupList.getItem(index).getText();
		miPopupList.getItem(index).dispose();
		return result;
	}
	
	public void removeAllPopupitems()
	{
		miPopupList = new Menu(this);
	}

	public int getSelectedIndex() {				
		return selectedIndex;
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();

		// Wrapping lets the composite's untyped Selection and DefaultSelection events reach the
		// listener's widgetSelected and widgetDefaultSelected methods.
		TypedListener typedListener = new TypedListener(listener);
		this.addListener(SWT.Selection, typedListener);
		this.addListener(SWT.DefaultSelection, typedListener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();

		this.removeListener(SWT.Selection, listener);
		this.removeListener(SWT.DefaultSelection, listener);
	}
	
	public void widgetSelected(SelectionEvent e) 
	{
		// The arrow always opens the menu, and the text button opens it only when alwaysShowPopup
		// is set.
		if(btnArrow.equals(e.getSource()) || (getAlwaysShowPopup() && btnText.equals(e.getSource())))
		{
			miPopupList.setVisible(true);
		}
		else if(btnText.equals(e.getSource()) && !getAlwaysShowPopup())
		{
			selectedIndex = -1;
			// A text-button press reaches listeners with getSelectedIndex returning -1.
			notifyListeners(SWT.Selection, new Event());
		}
		else if (e.getSource() instanceof MenuItem)
		{
			// The cast relies on the Integer data that addPopupItem set on the item.
			selectedIndex = (Integer)((MenuItem)e.getSource()).getData();
			notifyListeners(SWT.Selection, new Event());
		}
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Default selection, such as keyboard activation, is handled exactly like a normal
		// selection.
		widgetSelected(e);
	}
	
	protected void initControls()
	{
	    setLayout(new FormLayout());
	    // create button arrow
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		// The arrow is pinned to the top, right and bottom edges and keeps its natural width.
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		btnArrow = new org.eclipse.swt.widgets.Button(this, SWT.ARROW | SWT.DOWN);
		btnArrow.setLayoutData(formData);
		btnArrow.addSelectionListener(this);
	    // create button text
		formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		formData.top = new FormAttachment(0, 0);
		// The text button stretches from the left edge to the arrow's left side, taking all
		// remaining width.
		formData.right = new FormAttachment(btnArrow);
		formData.bottom = new FormAttachment(100, 0);
		btnText = new org.eclipse.swt.widgets.Button(this, SWT.PUSH);
		btnText.setLayoutData(formData);
		btnText.addSelectionListener(this);
	    // The popup is parented to the composite and is only shown by widgetSelected.
	    miPopupList = new Menu(this);
	}
	
	/**
	 * Only the two child buttons are toggled; the composite's own enabled state stays unchanged.
	 */
	public void setEnabled(boolean value)
	{
		btnText.setEnabled(value);
		btnArrow.setEnabled(value);
	}
}

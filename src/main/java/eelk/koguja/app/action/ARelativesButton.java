/*
 * Drop-down toolbar action that runs a relatives search at one of three levels. A plain click on
 * the button runs the level-one search. The arrow opens a popup menu whose items each hold one of
 * the three AFindRelatives actions as item data, and one shared selection listener runs the action
 * held by whichever item was chosen. The popup is kept in the outer field miPopup and rebuilt on
 * every request, after the previous one is disposed.
 */
package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Drop-down toolbar action for finding relatives up to a chosen level
 */
public class ARelativesButton extends AAbstractAction {
	private Menu miPopup;
	private AFindRelatives actFindLevel1;
	private AFindRelatives actFindLevel2;
	private AFindRelatives actFindLevel3;
	//--------------------------------------------------------
	public ARelativesButton(DlgMain dlgMain, String text) {
		// AS_DROP_DOWN_MENU makes JFace draw the button with an arrow and ask the menu creator set
		// in init for the popup.
		super(dlgMain, text, IAction.AS_DROP_DOWN_MENU);
		setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.FINDRELATIVES));
		init();
	}
	//--------------------------------------------------------
	private void init() {
		// The three actions are created once and reused by every rebuilt menu, so init must run
		// before getMenu reads these fields.
		actFindLevel1 = new AFindRelatives(getMainDlg(), Resources.getString("MainToolbar.RelativesButton.Level1"), 1);
		actFindLevel2 = new AFindRelatives(getMainDlg(), Resources.getString("MainToolbar.RelativesButton.Level2"), 2);
		actFindLevel3 = new AFindRelatives(getMainDlg(), Resources.getString("MainToolbar.RelativesButton.Level3"), 3);
		setMenuCreator(new MenuCreator());
	}
	//--------------------------------------------------------
	@Override
	public void run() {
		// A click on the button itself, rather than its arrow, always searches at level 1.
		actFindLevel1.run();
	}
	//--------------------------------------------------------
	private class MenuCreator implements IMenuCreator, SelectionListener {
		public void dispose() {
			if (miPopup != null) {
				miPopup.dispose();
				miPopup = null;
			}
		}
		//--------------------------------------------------------
		public Menu getMenu(Control parent) {
			// Disposing the previous popup first keeps each arrow click from leaving an old menu
			// behind.
			dispose();
			miPopup = new Menu (parent);

			MenuItem item = new MenuItem (miPopup, SWT.NONE);
			item.setText(Resources.getString("MainToolbar.RelativesButton.Level1"));
			// The item data ties the menu item to its action, so widgetSelected can run it without
			// knowing which level was picked.
			item.setData(actFindLevel1);

			item = new MenuItem (miPopup, SWT.NONE);
			item.setText(Resources.getString("MainToolbar.RelativesButton.Level2"));
			item.setData(actFindLevel2);

			item = new MenuItem (miPopup, SWT.NONE);
			item.setText(Resources.getString("MainToolbar.RelativesButton.Level3"));
			item.setData(actFindLevel3);

			for(MenuItem mi : miPopup.getItems())
				mi.addSelectionListener(this);

			return miPopup;
		}
		//--------------------------------------------------------
		public Menu getMenu(Menu menu) {
			// No cascading submenu is provided when the action is placed inside a menu.
			return null;
		}
		//--------------------------------------------------------
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource()  instanceof MenuItem) {
				// The cast relies on getMenu having stored an action as the data of every item
				// this listener is attached to.
				Action act = (Action) ((MenuItem) e.getSource()).getData();
				act.run();
			}
		}
		//--------------------------------------------------------
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default selection behaves exactly like an ordinary click.
			widgetSelected(e);
		}
	}

}

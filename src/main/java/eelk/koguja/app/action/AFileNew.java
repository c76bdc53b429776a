/*
 * Provides a drop-down style action for creating new records. Pressing the action itself runs the
 * sub-action for the main view's current search mode, while the drop-down lists all six
 * sub-actions and runs whichever item is picked. The sub-actions are built once in the constructor
 * and shared by both paths; the popup menu is rebuilt on each request.
 */
package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * AFileNew.java
 */
public class AFileNew extends AAbstractAction
{
	/** Drop-down menu of the action */
	private Menu miPopup;
	
	/** List of actions to add to menu */
	private ANewPerson actNewPerson;
	private ANewBaptism actNewBaptism;
	private ANewConfirmation actNewConf;
	private ANewWedding actNewWed;
	private ANewFuneral actNewFuneral;
	private ANewDonation actNewDonation;
	
	
	/**
	 * Constructor.
	 */
	public AFileNew(DlgMain dlgMain, String text)
	{
		// AS_DROP_DOWN_MENU makes JFace ask the menu creator set in init for the drop-down.
		super(dlgMain, text, AS_DROP_DOWN_MENU);
		setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.NEW));
		// Must run here, because run and the menu both dereference the sub-action fields it fills.
		init();
	}
	/**
	 * Runs the new-record action matching the current search mode.
	 */
	@Override
	public void run()
	{
		// A mode other than the six listed does nothing.
		VMain.SearchMode mode = DlgMain.instance().getVMain().getMode();  
		if (mode.equals(VMain.SearchMode.PERSON)) actNewPerson.run();
		else if (mode.equals(VMain.SearchMode.BAPTISM)) actNewBaptism.run();
		else if (mode.equals(VMain.SearchMode.CONFIRMATION)) actNewConf.run();
		else if (mode.equals(VMain.SearchMode.WEDDING)) actNewWed.run();
		else if (mode.equals(VMain.SearchMode.FUNERAL)) actNewFuneral.run();
		else if (mode.equals(VMain.SearchMode.DONATION)) actNewDonation.run();
	}

	/**
	 * Creates the sub-actions and the drop-down menu creator.
	 */
	private void init()
	{
		
		actNewPerson = new ANewPerson(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewPerson"));
		actNewBaptism = new ANewBaptism(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewBaptism"));
		actNewConf = new ANewConfirmation(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewConf"));
		actNewWed =new ANewWedding(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewWedding"));
 		actNewFuneral = new ANewFuneral(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewFuneral"));
 		actNewDonation = new ANewDonation(getMainDlg(), 
				Resources.getString("MainMenu.miFile.actFileNewDonation"));
		// Set new menu creators
		setMenuCreator(new MenuCreator());
	}
	
	/**
	 * MenuCreator.java
	 */
	private class MenuCreator implements IMenuCreator, SelectionListener
	{
		@Override
		public void dispose()
		{
			// Disposes the popup from the previous getMenu call, if any; getMenu calls this first
			// so only one popup exists at a time.
			if (miPopup != null)
			{
				miPopup.dispose();
				miPopup = null;
			}
		}

		@Override
		public Menu getMenu(Control parent)
		{
			dispose();
			miPopup = new Menu(parent);
			MenuItem item;
			
			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewPerson"));
			// The item's data holds the action that widgetSelected runs.
			item.setData(actNewPerson);
			
			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewBaptism"));
			item.setData(actNewBaptism);			

			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewConf"));
			item.setData(actNewConf);
			
			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewWedding"));
			item.setData(actNewWed);
			
			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewFuneral"));
			item.setData(actNewFuneral);
			
			item = new MenuItem(miPopup, SWT.NONE);
			item.setText(Resources.getString("MainMenu.miFile.actFileNewDonation"));
			item.setData(actNewDonation);
  
			
			// Add listeners
			for (MenuItem mi : miPopup.getItems())
			{
				mi.addSelectionListener(this);
			}

			return miPopup;
		}

		/**
		 * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
		 */
		@Override
		public Menu getMenu(Menu menu)
		{
			// No cascading submenu form is offered; only the control-based getMenu builds items.
			return null;
		}

		/**
		 * Runs the action stored in the selected menu item.
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Item data is cast to Action, so every item must carry one, as getMenu sets.
			if (e.getSource() instanceof MenuItem)
 			{
				MenuItem item = (MenuItem)e.getSource();
				((Action)item.getData()).run();
 			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{
			// Default selection, such as pressing Enter on an item, behaves like a normal
			// selection.
			widgetSelected(e);
		}
	}
}

package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.action.ToolBarManager;

/**
 * The toolbars of the main window. They use the actions of the menus
 * (MainMenu), which are created first.
 */
public class MainToolBar {

	private MainToolBar() {
	}

	/**
	 * File: new record (drop-down of the kinds), modify, delete.
	 */
	public static ToolBarManager createFileToolBar(DlgMain dlg, ToolBarManager toolBar) {
		toolBar.add(new AFileNew(dlg, Resources.getString("MainToolbar.actFileNew")));
		toolBar.add(MainMenu.getActFileModify());
		toolBar.add(MainMenu.getActFileDelete());
		return toolBar;
	}

	/**
	 * Edit: merge persons, create a family.
	 */
	public static ToolBarManager createEditToolBar(DlgMain dlg, ToolBarManager toolBar) {
		toolBar.add(MainMenu.getActEditMerge());
		toolBar.add(MainMenu.getActEditCreateFamily());
		return toolBar;
	}

	/**
	 * Person: find relatives (drop-down of the levels).
	 */
	public static ToolBarManager createPersonToolBar(DlgMain dlg, ToolBarManager toolBar) {
		toolBar.add(new ARelativesButton(dlg, Resources.getString("MainToolbar.RelativesButton")));
		return toolBar;
	}
}

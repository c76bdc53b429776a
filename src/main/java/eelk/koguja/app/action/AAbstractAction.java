package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

/**
 * AAbstractAction.java
 * Base of the main window's actions: knows the main window it acts in.
 */
public abstract class AAbstractAction extends Action
{
	private final DlgMain dlgMain;

	public AAbstractAction(DlgMain dlgMain, String text)
	{
		super(text);
		this.dlgMain = dlgMain;
	}

	public AAbstractAction(DlgMain dlgMain, String text, int style)
	{
		super(text, style);
		this.dlgMain = dlgMain;
	}

	protected DlgMain getMainDlg()
	{
		return dlgMain;
	}

	protected Shell getShell()
	{
		return dlgMain.getShell();
	}
}

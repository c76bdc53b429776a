/*
 * Lets the user pick an officiant from a dialog. exec builds the dialog's widgets, loads the
 * officiant list through Operation.run with a progress monitor, refreshes the view and opens the
 * dialog modally. On OK the chosen person is stored for getPerson and the sequence reports
 * completion; any other return code reports cancellation.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSelectOfficiant;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqSelectOfficiant extends Sequence {
//––– Attributes ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
	public static final Logger logger = LogManager.getLogger(SeqSelectOfficiant.class);
	/**
	 * Null until the dialog is closed with OK; a later cancel leaves the previously chosen person
	 * in place.
	 */
	private DomPerson person = null;
	private DlgSelectOfficiant dlgSelectOfficiant;

//––– Construction ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––	
	public SeqSelectOfficiant(Shell parent) {
		super(parent);
	}
	
//––– Methods ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––	
	public DomPerson getPerson() {
		return person;
	}
//==========================
	@Override
	protected SeqResult exec() {
		// The dialog object is created once and kept for later runs of this sequence, but create()
		// is called on every exec.
		if (dlgSelectOfficiant == null)
			dlgSelectOfficiant = new DlgSelectOfficiant(modalParent);
		dlgSelectOfficiant.create();

		Operation.run(parent, true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException 
			{
				try 
				{
					// Load errors are rolled back and reported, and the dialog is still refreshed
					// and opened afterwards.
					dlgSelectOfficiant.getSelectOfficiantsView().load(monitor);
				} 
				catch (SQLException ex) 
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
				}
				catch (ObjectNotFound ex)
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));									
				}
			}
		});
		// Refreshed after Operation.run returns, so the view shows whatever the load managed to
		// fetch.
		dlgSelectOfficiant.getSelectOfficiantsView().refresh();
		if((dlgSelectOfficiant.open()) == Window.OK) {
			this.person = dlgSelectOfficiant.getSelectOfficiantsView().getPerson();
			return SeqResult.SeqCompleted;
		}
		else
			return SeqResult.SeqCancelled;
	}
}

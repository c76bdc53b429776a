/*
 * Lets the user pick a person from a dialog filtered by search conditions. Callers set the
 * conditions with setSearchCond before running the sequence; exec builds the dialog, passes those
 * conditions to its view, loads matching persons through Operation.run with a progress monitor,
 * refreshes the view and opens the dialog. On OK the chosen person's id is stored for getPersonId
 * and the sequence reports completion, otherwise cancellation.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSelectPerson;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqSelectPerson extends Sequence {
//––– Attributes ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
	public static final Logger logger = LogManager.getLogger(SeqSelectPerson.class);
	/**
	 * The search conditions are held here between setSearchCond and exec; fields left unset pass
	 * through to the view as null, or false for all.
	 */
	private String firstName;
	private String lastName;
	private Date date;
	private String code;
	private boolean all;
	/**
	 * Null until the dialog is closed with OK; a later cancel keeps the id chosen earlier.
	 */
	private Integer personId;
	private DlgSelectPerson dlgSelectPerson;

//––– Construction ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––	
	public SeqSelectPerson(Shell parent) {
		super(parent);
	}

//––– Methods ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––	
	public void setSearchCond(String firstName, String lastName, 
			Date date, String code, boolean all) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.date = date; 
		this.code = code; 
		this.all = all;		
	}
				
	public Integer getPersonId() {
		return personId;
	}

	@Override
	protected SeqResult exec() {
		// The dialog object is created once and reused, with create() called again on every exec.
		if (dlgSelectPerson == null)
			dlgSelectPerson = new DlgSelectPerson(modalParent);
		dlgSelectPerson.create();
		// The conditions must reach the view before load runs, because load fetches the persons
		// that are listed.
		dlgSelectPerson.getSelectPersonsView().setSearchCond(firstName, 
				 												lastName, date, code, all);
		Operation.run(parent, true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException 
			{
				try 
				{
					// SQL and not-found errors roll back the session and are reported, and the
					// dialog still opens afterwards.
					dlgSelectPerson.getSelectPersonsView().load(monitor);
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
		dlgSelectPerson.getSelectPersonsView().refresh();
		if((dlgSelectPerson.open()) == Window.OK) {
			// The id is read from the view only on OK, so a cancelled dialog never changes it.
			this.personId = dlgSelectPerson.getSelectPersonsView().getObjectID();
			return SeqResult.SeqCompleted;
		}
		else
			return SeqResult.SeqCancelled;
	}
}

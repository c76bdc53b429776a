/*
 * Handles removing an address. It lists the persons using the address and asks the user only when
 * more than one shares it; with one or none, global is set false without asking. The address row
 * is deleted when the dialog's removeAll() answers true. The result is kept in a field so the
 * progress runnable can turn it into SeqFailed.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgRemoveAddress;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqRemoveAddress extends SeqManageAddress {
	public final static Logger logger = LogManager.getLogger(SeqRemoveAddress.class);

	private SeqResult seqResult;
	private DlgRemoveAddress dlgRemAddress;
	
	public SeqRemoveAddress(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (dlgRemAddress == null) {
			dlgRemAddress = new DlgRemoveAddress(modalParent.getShell());
		}

		dlgRemAddress.setAddressText(getAddress().toString());
		List<DomPerson> lstPersonsOnAddress = getPersonsUsingAddress();
		dlgRemAddress.setPersons(lstPersonsOnAddress);
		// With one or no person on the address, no dialog is shown.
		if (lstPersonsOnAddress.size() > 1) {
			if (dlgRemAddress.open() != Dialog.OK) {
				return SeqResult.SeqCancelled;
			}
			setGlobal(dlgRemAddress.removeAll()); 
		} else {
			setGlobal(false); 
		}

		// Preset to completed; the runnable overwrites it with SeqFailed on an SQL or not-found
		// error, and exec() returns the field after Operation.run.
		seqResult = SeqResult.SeqCompleted;
		Operation.run(parent, true,
		new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
		    	try {
					monitor.beginTask(Resources.getMsgString("Save"), -1);
		    		// The address is deleted only when removeAll() answers true.
		    		if (dlgRemAddress.removeAll()) {
						MAddress.instance().delete(getAddress().getId());
		    		}
				    monitor.done();
		    	} catch (SQLException ex) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));	//$NON-NLS-1$
					seqResult = SeqResult.SeqFailed;
		    	} catch (ObjectNotFound ex) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));	//$NON-NLS-1$
					seqResult = SeqResult.SeqFailed;
		    	}
			}
		});

		return seqResult;
	}

}

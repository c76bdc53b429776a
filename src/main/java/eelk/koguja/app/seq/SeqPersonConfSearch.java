/*
 * Chooses the confirmation record for a person. An existing confirmation matching the person and
 * event date is looked up, and the user decides between reusing it and creating a fresh one. The
 * result, and whether it is new, go into the inherited event state, which the caller reads once
 * the sequence completes.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSelectEvent;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqPersonConfSearch extends SeqPersonEventSearch<DomConfirmation> {
	private static final Logger logger = LogManager.getLogger(SeqPersonConfSearch.class);

	private DlgSelectEvent dlgSelectEvent;
	
	public SeqPersonConfSearch(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent)) {
			return SeqResult.SeqFailed;
		}

		// Searching before the dialog lets setCanUseFound offer reuse only when a record was
		// found.
		findConfirmation();
		if (dlgSelectEvent == null) {
			dlgSelectEvent = new DlgSelectEvent(modalParent);
		}
		dlgSelectEvent.setCanUseFound(null != getEvent());
		// A return code other than 0 (Dialog.OK) cancels the sequence.
		if (dlgSelectEvent.open() != 0)
			return SeqResult.SeqCancelled;
		
		if (dlgSelectEvent.getEventResult() == DlgSelectEvent.SelectEventResult.CREATE_NEW) {
			setEvent(createConfirmation());
			setIsNewEvent(true);
		} else {
			setIsNewEvent(false);
			// Reusing a record ties it to this person by writing the person id.
			getEvent().setPersonId(getPerson().getId());
		}

		return SeqResult.SeqCompleted;
	}
	
	private DomConfirmation createConfirmation() {
		DomConfirmation result = new DomConfirmation();
		// A new confirmation starts in state 2 with an unknown congregation, the person's id, and
		// a copy of the event date as a java.sql.Date.
		result.setState(2);
		result.setCongregationName(Resources.getGenString("Unknown"));
		result.setEventDate(new Date(getEventDate().getTime()));
		result.setPersonId(getPerson().getId());
		return result;
	}

	private void findConfirmation() {
		// The event is reset so that an SQL error during the lookup leaves it null and reuse
		// unavailable.
		setEvent(null);
		Operation.run(parent, true,
			new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask(Resources.getMsgString("Load.Loading"), -1);
						setEvent(MConfirmation.getConfirmationForPerson(
								new Date(getEventDate().getTime()), 
								getPerson()));
					    monitor.done();
						} catch (SQLException ex) {
							monitor.done();
							SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));	//$NON-NLS-1$
						}
					
				}
			});
	}

}

/*
 * Selects the funeral record for a person. A funeral matching the person and event date is
 * searched for, and the user then reuses it or asks for a new one, pre-filled from the person. The
 * selected record and the new-or-existing flag are kept in the inherited event state for the
 * caller.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSelectEvent;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.model.DomFuneral;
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

public class SeqPersonFuneralSearch extends SeqPersonEventSearch<DomFuneral> {

	private static final Logger logger = LogManager.getLogger(SeqPersonFuneralSearch.class);
	
	private DlgSelectEvent dlgSelectEvent;
	
	public SeqPersonFuneralSearch(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent)) {
			return SeqResult.SeqFailed;
		}

		// Searching first tells setCanUseFound whether a found funeral can be offered.
		findFuneral();
		if (dlgSelectEvent == null) {
			dlgSelectEvent = new DlgSelectEvent(modalParent);
		}
		dlgSelectEvent.setCanUseFound(null != getEvent());
		// Only a return code of 0, which is Dialog.OK, lets the sequence continue.
		if (dlgSelectEvent.open() != 0)
			return SeqResult.SeqCancelled;
		
		if (dlgSelectEvent.getEventResult() == DlgSelectEvent.SelectEventResult.CREATE_NEW) {
			setEvent(createFuneral());
			setIsNewEvent(true);
		} else {
			setIsNewEvent(false);
			// An existing funeral is linked to this person through its person id.
			getEvent().setPersonId(getPerson().getId());
		}

		return SeqResult.SeqCompleted;
	}
	
	private DomFuneral createFuneral() {
		DomFuneral result = new DomFuneral();
		// Besides state 2 and an unknown congregation, the new funeral copies the person's death
		// date. It marks the death place and certificate number as unknown and starts with no
		// burial permission and no reburial.
		result.setState(2);
		result.setCongregationName(Resources.getGenString("Unknown"));
		result.setEventDate(new Date(getEventDate().getTime()));
		result.setPersonId(getPerson().getId());
		result.setDeathDate(getPerson().getDeathDate());
		result.setDeathPlace(Resources.getGenString("Unknown"));
		result.setDeathCertNo(Resources.getGenString("Unknown"));
		result.setBurialPermission(false);
		result.setIsReburial(false);
		return result;
	}

	private void findFuneral() {
		// Resetting the event keeps a failed lookup from leaving a stale record that could be
		// reused.
		setEvent(null);
		Operation.run(parent, true,
			new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask(Resources.getMsgString("Load.Loading"), -1);
						setEvent(MFuneral.getFuneralForPerson(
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

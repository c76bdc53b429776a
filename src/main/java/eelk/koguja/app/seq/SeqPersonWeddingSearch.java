/*
 * Selects the wedding record for a person. A wedding for the person and event date is looked up,
 * then the user reuses it or creates one. The person's sex value decides whether they fill the
 * groom or the bride side; the other side of a new wedding is marked unknown. An SQL error during
 * the lookup rolls back the session before it is reported.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSelectEvent;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomWedding;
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

public class SeqPersonWeddingSearch extends SeqPersonEventSearch<DomWedding> {
	private static final Logger logger = LogManager.getLogger(SeqPersonWeddingSearch.class);
	
	private DlgSelectEvent dlgSelectEvent;
	
	public SeqPersonWeddingSearch(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent)) {
			return SeqResult.SeqFailed;
		}

		findWedding();
		if (dlgSelectEvent == null) {
			dlgSelectEvent = new DlgSelectEvent(modalParent);
		}
		// Reuse is offered only when the lookup produced a wedding.
		dlgSelectEvent.setCanUseFound(null != getEvent());
		// Any return code other than 0 (Dialog.OK) cancels.
		if (dlgSelectEvent.open() != 0)
			return SeqResult.SeqCancelled;
		
		if (dlgSelectEvent.getEventResult() == DlgSelectEvent.SelectEventResult.CREATE_NEW) {
			setEvent(createWedding());
			setIsNewEvent(true);
		} else {
			setIsNewEvent(false);
			// For a reused wedding, a sex value of 0 puts the person in the groom slot and any
			// other value puts them in the bride slot; the other slot is left as found.
			if (getPerson().getSex().intValue() == 0) {
				getEvent().setGroomId(getPerson().getId());
			} else {
				getEvent().setBrideId(getPerson().getId());
			}
		}

		return SeqResult.SeqCompleted;
	}
	
	private DomWedding createWedding() {
		// new Date(0) is the epoch instant, used as the birthdate of the unknown partner.
		final Date DEFAULT_BIRTHDATE = new Date(0);
		DomWedding result = new DomWedding();
		result.setState(2);
		result.setCongregationName(Resources.getGenString("Unknown"));
		result.setEventDate(new Date(getEventDate().getTime()));
		// The person's id, names, birthdate and code fill their own side. The other side gets
		// unknown names and the default birthdate, with no id set.
		if (getPerson().getSex().intValue() == 0) {
			result.setGroomId(getPerson().getId());
			result.setGroomFirstName(getPerson().getFirstName());
			result.setGroomLastName(getPerson().getLastName());
			result.setGroomBirthdate(getPerson().getBirthDate());
			result.setGroomCode(getPerson().getCode());
			result.setBrideFirstName(Resources.getGenString("Unknown"));
			result.setBrideLastName(Resources.getGenString("Unknown"));
			result.setBrideBirthdate(DEFAULT_BIRTHDATE);
		} else {
			result.setBrideId(getPerson().getId());
			result.setBrideFirstName(getPerson().getFirstName());
			result.setBrideLastName(getPerson().getLastName());
			result.setBrideBirthdate(getPerson().getBirthDate());
			result.setBrideCode(getPerson().getCode());
			result.setGroomFirstName(Resources.getGenString("Unknown"));
			result.setGroomLastName(Resources.getGenString("Unknown"));
			result.setGroomBirthdate(DEFAULT_BIRTHDATE);
		}
		
		// A new wedding starts with neither marriage registration nor convention verification
		// marked.
		result.setMarriageRegistered(false);
		result.setMarriageConvetionVerified(false);
		return result;
	}

	private void findWedding() {
		// Resetting first leaves no wedding after a failed lookup, which disables reuse in the
		// dialog.
		setEvent(null);
		Operation.run(parent, true,
			new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask(Resources.getMsgString("Load.Loading"), -1);
						setEvent(MWedding.getWeddingForPerson(
								new Date(getEventDate().getTime()), 
								getPerson()));
					    monitor.done();
						} catch (SQLException ex) {
							monitor.done();
					    	// On an SQL error the session is rolled back before the error goes to
					    	// the shared handler.
					    	Session.rollback();
							SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));	//$NON-NLS-1$
						}
					
				}
			});
	}


}

/*
 * Decides how saving a confirmation should go. exec asks MConfirmation.isDirty about the current
 * object, then picks the result of warn for Dirty.Confirmation when that is true and Save when it
 * is false. The query runs through Operation.run under a progress monitor of unknown length, and
 * its answer comes back through the isDirty field that the anonymous runnable writes.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqCanSaveConfirmation extends SeqCanSave<DomConfirmation> {

	public static final Logger logger = LogManager.getLogger(SeqCanSaveConfirmation.class);
	private boolean isDirty;

	public SeqCanSaveConfirmation(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		setSaveAction(isDirty() ? warn("Dirty.Confirmation") : SaveAction.Save);
		return SeqResult.SeqCompleted;
	}
	
	private boolean isDirty() {
		// The field is cleared before each run so a failed query cannot return a stale true.
		isDirty = false;
		Operation.run(parent, true, new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) 
					throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
					isDirty = MConfirmation.isDirty(getObject());
					monitor.done();
				} 
				catch (final SQLException ex) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
				}
			}
		});
		return isDirty;
	}
}

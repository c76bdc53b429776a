package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Aadressi haldamise jada alus: aadress, mida muudetakse, ning kas muudatus
 * kehtib kõigile aadressi kasutavatele isikutele või ainult ühele isikule.
 *
 * @see SeqModifyAddressValidity
 * @see SeqRemoveAddress
 */
public abstract class SeqManageAddress extends Sequence {

	private static final Logger logger = LogManager.getLogger(SeqManageAddress.class);

	private DomAddress address;
	private boolean global;
	private List<DomPerson> persons;

	public SeqManageAddress(Shell parent) {
		super(parent);
	}

	public DomAddress getAddress() {
		return address;
	}

	public void setAddress(DomAddress address) {
		this.address = address;
	}

	/**
	 * @return true if the change was made for all persons using the address
	 */
	public boolean isGlobal() {
		return global;
	}

	protected void setGlobal(boolean global) {
		this.global = global;
	}

	/**
	 * Loads the persons that use the address.
	 *
	 * @return the persons (empty if the loading failed)
	 */
	protected List<DomPerson> getPersonsUsingAddress() {
		persons = new ArrayList<DomPerson>();
		Operation.run(parent, true, new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
				try {
					p.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
					persons = MPerson.listPublicPersonsWithAddress(getAddress().getId());
					p.done();
				} catch (SQLException ex) {
					p.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
				}
			}
		});
		return persons;
	}
}

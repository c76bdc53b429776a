package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgAddressEdit;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Uue aadressi sisestamine (DlgAddressEdit). Isiku aadress salvestatakse koos
 * isiku kaardiga, koguduse aadress kinnitatakse kohe.
 */
public class SeqNewAddress extends Sequence {

	private static final Logger logger = LogManager.getLogger(SeqNewAddress.class);

	private DomAddress address;
	private boolean congregationAddress;
	private Integer prefillCong;

	public SeqNewAddress(Shell parent) {
		super(parent);
	}

	/**
	 * @return the created address (when the sequence was completed)
	 */
	public DomAddress getAddress() {
		return address;
	}

	/**
	 * @param value true if the address is a congregation's address
	 */
	public void setCongregationAddress(boolean value) {
		congregationAddress = value;
	}

	/**
	 * @param congregationId the congregation whose address prefills the locality
	 *                       of the new address, or null
	 */
	public void setPrefillCong(Integer congregationId) {
		prefillCong = congregationId;
	}

	@Override
	protected SeqResult exec() {
		DlgAddressEdit dlgAddressEdit = new DlgAddressEdit(modalParent);
		dlgAddressEdit.create();
		dlgAddressEdit.getView().setObjectID(null);
		dlgAddressEdit.getView().setPrefillCong(prefillCong);

		if (dlgAddressEdit.open() != Window.OK)
			return SeqResult.SeqCancelled;
		address = dlgAddressEdit.getView().getAddress();

		if (congregationAddress) {
			try {
				Session.connection().commit();
			} catch (SQLException ex) {
				Session.rollback();
				SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
				return SeqResult.SeqFailed;
			}
		}
		return SeqResult.SeqCompleted;
	}
}

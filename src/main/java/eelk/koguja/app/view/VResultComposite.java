/*
 * Shows search results in one view per search mode, all stacked in the same area with only the
 * current mode's view visible. initControls puts a FormLayout composite inside a scrolled
 * composite, creates six result views that each fill that composite, hides them, and registers
 * this panel for business-object events. setMode switches which view is visible; addResult and
 * getResult pick a view by the index from SearchMode.getMode(). When a business object is created,
 * it is wrapped in the matching result type and added to its mode's view, whichever mode is shown.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.events.IBusinessObjectListener;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.search.ConfirmationResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.WeddingResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public class VResultComposite extends View implements IBusinessObjectListener {

	private SearchMode mode;
	private Composite cmpResult;
	/**
	 * Indexed by SearchMode.getMode(); null until initControls runs.
	 */
	private List<VResult> lstResult;
	
	public VResultComposite(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VResultComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public SearchMode getMode() {
		return mode;
	}

	public void setMode(SearchMode mode) {
		// Modes are compared by their index, so setting the current mode again does nothing; mode
		// must not be null.
		if (getMode() != null && mode.getMode() == getMode().getMode())
			return;
		if (getMode() != null)
			lstResult.get(getMode().getMode()).setVisible(false);
		lstResult.get(mode.getMode()).setVisible(true);
		this.mode = mode;
	}

	@Override
	protected void initControls() {
		this.setLayout(new FillLayout());
		ScrolledComposite cmpAll = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		cmpAll.setExpandHorizontal(true);
		cmpAll.setExpandVertical(true);
		cmpResult = new Composite(cmpAll, SWT.NONE);
		cmpResult.setLayout(new FormLayout());
		cmpAll.setContent(cmpResult);
		initResultViews();
		// Minimum size is computed once here, from the views as first created.
		cmpAll.setMinSize(cmpResult.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		BusinessObjectEventFactory.addListener(this);
	}

	/** The list order must match the indexes returned by SearchMode.getMode(). */
	private void initResultViews() {
		lstResult = new ArrayList<VResult>();		
		lstResult.add(new VBaptismResult(cmpResult));
		lstResult.add(new VConfirmationResult(cmpResult));
		lstResult.add(new VDonationResult(cmpResult));
		lstResult.add(new VFuneralResult(cmpResult));
		lstResult.add(new VPersonResult(cmpResult));
		lstResult.add(new VWeddingResult(cmpResult));
		// Every view starts hidden, so nothing shows until setMode is called.
		for (VResult vw : lstResult) {			
			vw.setVisible(false);
			vw.setLayoutData(createResultFormData());
		}
	}

	private FormData createResultFormData() {
		FormData result = new FormData();
		// Attachments at 0% and 100% on all four sides make each view cover the whole result area.
		result.left = new FormAttachment(0, 0);
		result.top = new FormAttachment(0, 0);
		result.right = new FormAttachment(100, 0);
		result.bottom = new FormAttachment(100, 0);
		return result;
	}

	public void addResult(SearchMode mode, Result value) {
		lstResult.get(mode.getMode()).addResult(value);
	}
	
	public VResult getCurrent() {
		// Null until setMode has been called once.
		if (getMode() == null)
			return null;
		else
			return lstResult.get(getMode().getMode());
	}

	public VResult getResult(SearchMode m) {
		return lstResult.get(m.getMode());
	}
	
	public List<VResult> getLstResult() {
		return lstResult;
	}

	public void clearAllResults() {
		// Does nothing before initControls has created the list.
		if (lstResult == null)
			return;
		for (VResult r : lstResult) {
			r.clearResults();
		}
	}

	@Override
	public void businessObjectCreated(BusinessObject object, Object... data) {
		// The extra data depends on the type: a person expects a DomAddress in data[0], and a
		// donation expects its type in data[0] and its congregation in data[1]; other types ignore
		// data, and unlisted types add nothing.
		if (object instanceof DomPerson) {
			PersonResult result = new PersonResult((DomPerson) object, (DomAddress) data[0]);
			getResult(SearchMode.PERSON).addResult(result);			
		} else if (object instanceof DomBaptism) {
			BaptismResult result = new BaptismResult((DomBaptism) object);
			getResult(SearchMode.BAPTISM).addResult(result);
		} else if (object instanceof DomConfirmation) {
			ConfirmationResult result = new ConfirmationResult((DomConfirmation) object);
			getResult(SearchMode.CONFIRMATION).addResult(result);
		} else if (object instanceof DomWedding) {
			WeddingResult result = new WeddingResult((DomWedding) object);
			getResult(SearchMode.WEDDING).addResult(result);
		} else if (object instanceof DomFuneral) {
			FuneralResult result = new FuneralResult((DomFuneral) object);
			getResult(SearchMode.FUNERAL).addResult(result);
		} else if (object instanceof DomDonation) {
			DonationResult result = new DonationResult((DomDonation) object, (DomDonationType) data[0], (DomCongregation) data[1]);
			getResult(SearchMode.DONATION).addResult(result);
		}
	}

	@Override
	public void businessObjectModified(BusinessObject object) {}

	@Override
	public void businessObjectDeleted(BusinessObject object) {}
}

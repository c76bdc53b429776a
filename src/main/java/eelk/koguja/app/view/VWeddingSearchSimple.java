/*
 * Builds a simple wedding search panel with two single-line fields, one for the bride's surname
 * and one for the groom's, side by side. initControls creates the fields and lays them out.
 * fillExp writes their text into a WeddingExpression and sets every other criterion it touches to
 * null, while loadExp copies only the two surnames back into the fields. The text fields are
 * assigned only in initControls, so fillExp, loadExp and registerSubmitOnEnter need it to have run
 * first.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VWeddingSearchSimple extends VSimpleSearch<WeddingExpression> {
	private Text txtBrideSurename;
	private Text txtGroomSurename;

	public VWeddingSearchSimple (Composite parent) {
		this (parent, SWT.NONE);
	}
	public VWeddingSearchSimple (Composite parent, int style) {
		super (parent, style);
	}
	@Override
	protected void initControls () {
		FormLayout ltForm = new FormLayout ();
		// Leaves a 5-pixel margin on every side of the panel.
		ltForm.marginWidth = 5;
		ltForm.marginHeight = 5;
		setLayout (ltForm);
		Label lblBrideSurename = new Label (this, SWT.LEFT);
		lblBrideSurename.setText (Resources.getString ("VWeddingSearchSimple.lblBrideSurename"));
		txtBrideSurename = new Text (this, SWT.SINGLE | SWT.BORDER);
		txtBrideSurename.setTextLimit (MAX_TEXT_SIZE);
		
		Label lblGroomSurename = new Label (this, SWT.LEFT);
		lblGroomSurename.setText (Resources.getString ("VWeddingSearchSimple.lblGroomSurename"));
		txtGroomSurename = new Text (this, SWT.SINGLE | SWT.BORDER);
		txtGroomSurename.setTextLimit (MAX_TEXT_SIZE);
		
		FormData data = new FormData ();
		// The label has only a top attachment, centred on its text field, so it sits at the left
		// margin and lines up vertically with the field.
		data.top = new FormAttachment (txtBrideSurename, 0, SWT.CENTER);
		lblBrideSurename.setLayoutData (data);
		data = new FormData ();
		data.left = new FormAttachment (lblBrideSurename, 5);
		// The bride field ends 20 pixels before the middle of the panel. This leaves a gap before
		// the groom column, which starts 10 pixels past the middle.
		data.right = new FormAttachment (50, -20);
		txtBrideSurename.setLayoutData (data);
		
		data = new FormData ();
		data.top = new FormAttachment (txtGroomSurename, 0, SWT.CENTER);
		data.left = new FormAttachment (50, 10);
		lblGroomSurename.setLayoutData (data);
		data = new FormData ();
		data.left = new FormAttachment (lblGroomSurename, 5);
		// The groom field stretches to the panel's right edge.
		data.right = new FormAttachment (100, 0);
		txtGroomSurename.setLayoutData (data);
	}

	@Override
	public void fillExp (WeddingExpression e) {
		if (e == null) return;
		// Clearing every other criterion stops values already on the expression from narrowing a
		// search that shows only the two surnames.
		e.state.setValue (null);		
		e.stateExcept.setValue (null);		
		e.appDateStart.setValue (null);
		e.appDateEnd.setValue (null);
		e.eventDateStart.setValue (null);
		e.eventDateEnd.setValue (null);
		e.eventTimeStart.setValue (null);
		e.eventTimeEnd.setValue (null);
		e.place.setValue (null);
		e.brideLastName.setValue (Util.c (txtBrideSurename.getText ()));
		e.brideFirstName.setValue (null);
		e.groomLastName.setValue (Util.c(txtGroomSurename.getText ()));
		e.groomFirstName.setValue (null);
		e.brideBirthDate.setValue (null);
		e.groomBirthDate.setValue (null);
	}

	@Override
	public void loadExp (WeddingExpression e) {
		if (e == null) return;
		// Only the two surnames are read; any other criteria on the expression are not shown.
		txtBrideSurename.setText (Util.d(e.brideLastName.getValue ()));
		txtGroomSurename.setText (Util.d(e.groomLastName.getValue ()));
	}

	@Override
	public WeddingExpression createExp () {
		return new WeddingExpression ();
	}

	@Override
	public VMain.SearchMode getMode () {
		return VMain.SearchMode.WEDDING;
	}
	@Override
	public void registerSubmitOnEnter (KeyListener keyListener) {
		txtBrideSurename.addKeyListener (keyListener);
		txtGroomSurename.addKeyListener (keyListener);
	}
}

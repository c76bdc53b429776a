/*
 * Lays out a compact search form with only surname and given name fields and maps them onto an
 * IndividualEventExpression. initControls places both fields in two halves of a FormLayout.
 * fillExp copies the names and resets the state, date, time, place, birth date, age and sex
 * criteria, so a simple search filters by name alone. loadExp restores only the two names.
 * registerSubmitOnEnter hooks the caller's key listener onto both fields.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.IndividualEventExpression;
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

public abstract class VIndividualSearchSimple<S extends IndividualEventExpression> extends VSimpleSearch<S> {
	protected Label lblSurename;
	protected Text txtSurename;
	protected Label lblGivenName;
	protected Text txtGivenName;

	public VIndividualSearchSimple(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VIndividualSearchSimple(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void registerSubmitOnEnter(KeyListener keyListener) {
		// The fields are created in initControls, so this must be called after them; the supplied
		// listener decides what a key press does.
		txtSurename.addKeyListener(keyListener);
		txtGivenName.addKeyListener(keyListener);
	}

	@Override
	protected void initControls() {
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;
		setLayout(formLayout);
		lblSurename = new Label(this, SWT.LEFT);
		lblSurename.setText(Resources.getString("VIndividualSearchSimple.lblSurename"));
		txtSurename = new Text(this, SWT.BORDER | SWT.SINGLE);
		// MAX_TEXT_SIZE is inherited and caps the length of each name.
		txtSurename.setTextLimit(MAX_TEXT_SIZE);
		lblGivenName = new Label(this, SWT.LEFT);
		lblGivenName.setText(Resources.getString("VIndividualSearchSimple.lblGivenName"));
		txtGivenName = new Text(this, SWT.BORDER | SWT.SINGLE);
		txtGivenName.setTextLimit(MAX_TEXT_SIZE);

		FormData data;
		data = new FormData();
		// Each label is centred vertically on its text field, so it lines up whatever the field's
		// height.
		data.top = new FormAttachment(txtSurename, 0, SWT.CENTER);
		data.left = new FormAttachment(0, 0);
		lblSurename.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(lblSurename, 5);
		// The surname field ends at the middle of the form; the given name label starts 25 pixels
		// past the middle, which leaves a gap between the two halves.
		data.right = new FormAttachment(50, 0);
		txtSurename.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(txtGivenName, 0, SWT.CENTER);
		data.left = new FormAttachment(50, 25);
		lblGivenName.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(lblGivenName, 5);
		// The given name field stretches to the right edge.
		data.right = new FormAttachment(100, 0);
		txtGivenName.setLayoutData(data);
	}

	@Override
	public void fillExp(S e) {
		if (e == null)
			return;
		// nullify some property values all *Expression variants of this class
		// are derived from IndividualEventExpression
		e.state.setValue(null);
		e.stateExcept.setValue(null);
		e.appDateStart.setValue(null);
		e.appDateEnd.setValue(null);
		e.eventDateStart.setValue(null);
		e.eventDateEnd.setValue(null);
		e.eventTimeStart.setValue(null);
		e.eventTimeEnd.setValue(null);
		e.place.setValue(null);
		// Names pass through Util.c before being stored; every other criterion is forced to null.
		e.lastName.setValue(Util.c(txtSurename.getText()));
		e.firstName.setValue(Util.c(txtGivenName.getText()));
		e.birthDate.setValue(null);
		e.ageFrom.setValue(null);
		e.ageTo.setValue(null);
		e.sex.setValue(null);
	}

	@Override
	public void loadExp(S e) {
		if (e == null)
			return;
		// Only the names are shown. The other criteria in the expression are kept here but cleared
		// by the next fillExp.
		txtSurename.setText(Util.d(e.lastName.getValue()));
		txtGivenName.setText(Util.d(e.firstName.getValue()));
	}
}

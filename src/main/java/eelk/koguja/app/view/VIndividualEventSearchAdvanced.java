/*
 * Builds the individual's part of an advanced event search form and moves its values to and from
 * an IndividualEventExpression. getSpecificPane creates the surname, given name, birth date, age
 * range and sex widgets and stores them in fields, so it must run before fillExp or loadExp touch
 * them. fillExp turns the entered text into expression properties through Util helpers and then
 * lets the superclass fill the common event criteria. loadExp does the reverse, with the
 * superclass loading first. The class listens to its own two sex checkboxes so that ticking one
 * clears the other.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.IndividualEventExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Fragment of advanced search view to render group of fields of
 * event related to one individual
 */
public abstract class VIndividualEventSearchAdvanced<S extends IndividualEventExpression> extends VEventSearchAdvanced<S>
		implements SelectionListener {

	/**
	 * The widget fields stay null until getSpecificPane has built the pane.
	 */
	private Text txtSurename;
	private Text txtGivenName;
	private Text txtDateOfBirth;
	private Text txtAgeBegin;
	private Text txtAgeEnd;
	private Button chkSexMale, chkSexFemale;

	public VIndividualEventSearchAdvanced(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VIndividualEventSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Supplies the caption of the group box, so each concrete subclass decides which individual
	 * these fields describe.
	 */
	protected abstract String getIndividualTitleName();

	@Override
	protected Composite getSpecificPane(Composite parent, int style) {
		Composite specificPane;

		Label lblSurename, lblGivenName;
		Label lblDateOfBirth, lblAge, lblSex;

		specificPane = new Composite(parent, style);
		specificPane.setLayout(new FillLayout());

		Group grpIndividual = new Group(specificPane, SWT.NONE);
		grpIndividual.setText(getIndividualTitleName());
		// Four columns give two label-field pairs per row: surname and given name on the first
		// row, birth date and age on the second, and the sex label with its checkboxes on the
		// third.
		grpIndividual.setLayout(new GridLayout(4, false));

		lblSurename = new Label(grpIndividual, SWT.NONE);
		lblSurename.setText(Resources.getString("VIndividualEventSearchAdvanced.lblSurename"));
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblSurename.setLayoutData(data);
		txtSurename = new Text(grpIndividual, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtSurename.setLayoutData(data);

		lblGivenName = new Label(grpIndividual, SWT.NONE);
		lblGivenName.setText(Resources.getString("VIndividualEventSearchAdvanced.lblGivenName"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblGivenName.setLayoutData(data);
		txtGivenName = new Text(grpIndividual, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtGivenName.setLayoutData(data);

		lblDateOfBirth = new Label(grpIndividual, SWT.NONE);
		lblDateOfBirth.setText(Resources.getString("VIndividualEventSearchAdvanced.lblDateOfBirth"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblDateOfBirth.setLayoutData(data);
		txtDateOfBirth = new Text(grpIndividual, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtDateOfBirth.setLayoutData(data);

		lblAge = new Label(grpIndividual, SWT.NONE);
		lblAge.setText(Resources.getString("VIndividualEventSearchAdvanced.lblAge"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblAge.setLayoutData(data);
		// The age range needs two inputs in one grid cell, so it gets a nested three-column
		// composite (from, dash, to) with zero margins that lines up with the single text fields.
		Composite age = new Composite(grpIndividual, SWT.NONE);
		GridLayout ageLayout = new GridLayout(3, false);
		ageLayout.marginWidth = 0;
		ageLayout.marginHeight = 0;
		age.setLayout(ageLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		age.setLayoutData(data);
		txtAgeBegin = new Text(age, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		// A small width hint keeps the preferred size low, so the two age boxes share the cell by
		// grabbing excess space instead of widening the column.
		data.widthHint = 10;
		txtAgeBegin.setLayoutData(data);
		Label lblDash = new Label(age, SWT.NONE);
		lblDash.setText("-");
		txtAgeEnd = new Text(age, SWT.BORDER | SWT.SINGLE);
		txtAgeEnd.setLayoutData(data);

		lblSex = new Label(grpIndividual, SWT.NONE);
		lblSex.setText(Resources.getString("VIndividualEventSearchAdvanced.lblSex"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblSex.setLayoutData(data);
		Composite sexComposite = new Composite(grpIndividual, SWT.NONE);
		GridLayout sexLayout = new GridLayout(3, false);
		sexLayout.marginWidth = 0;
		sexLayout.marginHeight = 0;
		sexComposite.setLayout(sexLayout);
		data = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END);
		// Spans the three remaining columns so the checkboxes take the rest of the row after the
		// sex label.
		data.horizontalSpan = 3;
		sexComposite.setLayoutData(data);
		chkSexMale = new Button(sexComposite, SWT.CHECK);
		chkSexMale.setText(Resources.getString("VIndividualEventSearchAdvanced.chkSexMale"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		chkSexMale.setLayoutData(data);
		// Both checkboxes report to widgetSelected, which keeps at most one ticked.
		chkSexMale.addSelectionListener(this);
		chkSexFemale = new Button(sexComposite, SWT.CHECK);
		chkSexFemale.setText(Resources.getString("VIndividualEventSearchAdvanced.chkSexFemale"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		chkSexFemale.setLayoutData(data);
		chkSexFemale.addSelectionListener(this);

		return specificPane;
	}

	@Override
	protected void initControls() {
		super.initControls();
	}

	@Override
	public void fillExp(S e) {
		// A null expression is ignored, and the superclass fields are then not filled either.
		if (e == null)
			return;
		e.lastName.setValue(Util.c(txtSurename.getText()));
		e.firstName.setValue(Util.c(txtGivenName.getText()));
		// The text is parsed by Util.strToDate and cast to java.sql.Date; what blank or malformed
		// input yields depends on that helper.
		e.birthDate.setValue((Date) Util.strToDate(txtDateOfBirth.getText()));
		// Age bounds are converted separately, so either end of the range can be given on its own.
		e.ageFrom.setValue(Util.i(txtAgeBegin.getText()));
		e.ageTo.setValue(Util.i(txtAgeEnd.getText()));
		// 0 = male, 1 = female
		if (chkSexMale.getSelection())
			e.sex.setValue(0);
		else if (chkSexFemale.getSelection())
			e.sex.setValue(1);
		else
			e.sex.setValue(null);
		// The superclass fills its event criteria after the individual ones are set.
		super.fillExp(e);
	}

	@Override
	public void loadExp(S e) {
		if (e == null)
			return;
		// The superclass loads first here, the reverse of the order in fillExp.
		super.loadExp(e);
		txtSurename.setText(Util.d(e.lastName.getValue()));
		txtGivenName.setText(Util.d(e.firstName.getValue()));
		txtDateOfBirth.setText(Util.dateToStr(e.birthDate.getValue()));
		txtAgeBegin.setText(Util.dInt(e.ageFrom.getValue()));
		txtAgeEnd.setText(Util.dInt(e.ageTo.getValue()));
		// Both boxes are cleared when no sex is set or the code is neither 0 nor 1; for example, a
		// stored value of 2 leaves neither ticked, and the next fillExp writes null back.
		if (e.sex.getValue() == null || (e.sex.getValue().intValue() != 0 && e.sex.getValue().intValue() != 1)) {
			chkSexMale.setSelection(false);
			chkSexFemale.setSelection(false);
		}
		else {
			if (e.sex.getValue().intValue() == 0) {
				chkSexMale.setSelection(true);
				chkSexFemale.setSelection(false);
			}
			else if (e.sex.getValue().intValue() == 1) {
				chkSexFemale.setSelection(true);
				chkSexMale.setSelection(false);
			}
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Clearing the partner on every click keeps at most one box ticked. setSelection does not
		// raise SWT selection events, so this handler does not call itself again.
		if (chkSexMale == e.getSource()) {
			chkSexFemale.setSelection(false);
		}
		else if (chkSexFemale == e.getSource()) {
			chkSexMale.setSelection(false);
		}
	}

	/**
	 * Checkboxes need no handling for default selection.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}

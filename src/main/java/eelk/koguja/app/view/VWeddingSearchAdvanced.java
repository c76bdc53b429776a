/*
 * Adds wedding-specific criteria to the shared event search form: a bride group and a groom group
 * placed side by side, each with first name, last name and birth date fields. fillExp copies these
 * fields into a WeddingExpression after the base class fills its own fields, and loadExp shows an
 * expression's values in them again. fillStandardList supplies four ready-made searches, one for
 * each state value 0 to 3.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.DomEventLocation;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VWeddingSearchAdvanced extends VEventSearchAdvanced<WeddingExpression>{

	private Text txtBrideName;
	private Text txtBrideSurename;
	private Text txtBrideDateOfBirth;
	private Text txtGroomName;
	private Text txtGroomSurename;
	private Text txtGroomDateOfBirth;

	public VWeddingSearchAdvanced(Composite parent) {
		this(parent, SWT.NONE);
		
	}
	
	public VWeddingSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	protected String getEventTitleName() {
		return Resources.getString("VWeddingSearchAdvanced.grpEvent");
	}
	
	/**
	 * Both groups fill the pane's height and split its width at the middle, with a two-pixel gap
	 * between them.
	 */
	@Override
	protected Composite getSpecificPane(Composite parent, int style) {
		Composite specificPane = new Composite(parent, style);
		specificPane.setLayout(new FormLayout());
		Group grpBride = new Group(specificPane, SWT.NULL);
		grpBride.setText(Resources.getString("VWeddingSearchAdvanced.grpBride"));
		
		Group grpGroom = new Group(specificPane, SWT.NULL);
		grpGroom.setText(Resources.getString("VWeddingSearchAdvanced.grpGroom"));
		
		grpBride.setLayout(new GridLayout(2, false));
		grpGroom.setLayout(new GridLayout(2, false));
		
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		// Example: with a pane 400 pixels wide, the bride group ends at 199 and the groom group,
		// attached one pixel to its right, starts at 200.
		data.right = new FormAttachment(50, -1);
		grpBride.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		// The groom group's bottom follows the bride group's bottom so both stay the same height.
		data.bottom = new FormAttachment(grpBride, 0, SWT.BOTTOM);
		data.left = new FormAttachment(grpBride, 1);
		data.right = new FormAttachment(100, 0);
		grpGroom.setLayoutData(data);
		
		Label lblBrideName = new Label(grpBride, SWT.NONE);
		lblBrideName.setText(Resources.getString("VWeddingSearchAdvanced.lblBrideName"));
		lblBrideName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtBrideName = new Text(grpBride, SWT.BORDER | SWT.SINGLE);
		txtBrideName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblBrideSurename = new Label(grpBride, SWT.NONE);
		lblBrideSurename.setText(Resources.getString("VWeddingSearchAdvanced.lblBrideSurename"));
		lblBrideSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtBrideSurename = new Text(grpBride, SWT.BORDER | SWT.SINGLE);
		txtBrideSurename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblBrideDateOfBirth = new Label(grpBride, SWT.NONE);
		lblBrideDateOfBirth.setText(Resources.getString("VWeddingSearchAdvanced.lblBrideDateOfBirth"));
		lblBrideDateOfBirth.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtBrideDateOfBirth = new Text(grpBride, SWT.BORDER | SWT.SINGLE);
		// Birth date fields keep their natural width instead of stretching like the name fields.
		txtBrideDateOfBirth.setLayoutData(new GridData(SWT.NONE));

		Label lblGroomName = new Label(grpGroom, SWT.NONE);
		lblGroomName.setText(Resources.getString("VWeddingSearchAdvanced.lblGroomName"));
		lblGroomName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtGroomName = new Text(grpGroom, SWT.BORDER | SWT.SINGLE);
		txtGroomName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblGroomSurename = new Label(grpGroom, SWT.NONE);
		lblGroomSurename.setText(Resources.getString("VWeddingSearchAdvanced.lblGroomSurename"));
		lblGroomSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtGroomSurename = new Text(grpGroom, SWT.BORDER | SWT.SINGLE);
		txtGroomSurename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblGroomDateOfBirth = new Label(grpGroom, SWT.NONE);
		lblGroomDateOfBirth.setText(Resources.getString("VWeddingSearchAdvanced.lblGroomDateOfBirth"));
		lblGroomDateOfBirth.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtGroomDateOfBirth = new Text(grpGroom, SWT.BORDER | SWT.SINGLE);
		txtGroomDateOfBirth.setLayoutData(new GridData(SWT.NONE));
	
		return specificPane;
	}
	
	@Override
	protected void initControls() {
		super.initControls();
		
	}

	@Override
	public void fillExp(WeddingExpression e) {
		// A null expression is ignored; otherwise the base class fills the shared event criteria
		// before the bride and groom fields are added.
		if(e == null) return;
		super.fillExp(e);
		e.brideLastName		.setValue(Util.c(txtBrideSurename   .getText()));
		e.brideFirstName	.setValue(Util.c(txtBrideName       .getText()));
		e.groomLastName		.setValue(Util.c(txtGroomSurename   .getText()));
		e.groomFirstName	.setValue(Util.c(txtGroomName       .getText()));
	
		// The typed text is parsed with Util.strToDate and the result is cast to java.sql.Date,
		// the type the expression fields take.
		e.brideBirthDate	.setValue((Date) Util.strToDate(txtBrideDateOfBirth	.getText()));
		e.groomBirthDate	.setValue((Date) Util.strToDate(txtGroomDateOfBirth	.getText()));
	}

	@Override
	public void loadExp(WeddingExpression e) {
		if(e == null) return;
		super.loadExp(e);
		txtBrideSurename   .setText(Util.d(e.brideLastName		.getValue())); 
		txtBrideName       .setText(Util.d(e.brideFirstName		.getValue()));
		txtGroomSurename   .setText(Util.d(e.groomLastName		.getValue())); 
		txtGroomName       .setText(Util.d(e.groomFirstName		.getValue()));
	
		// Util.dateToStr turns the stored dates back into text for the birth date fields.
		txtBrideDateOfBirth.setText(Util.dateToStr(e.brideBirthDate	.getValue())); 
		txtGroomDateOfBirth.setText(Util.dateToStr(e.groomBirthDate	.getValue())); 
	}
	
	@Override
	public WeddingExpression createExp() {
		return new WeddingExpression();
	}

	@Override
	public void setEventLocations(List<DomEventLocation> locations) {
		getVwrPlace().setSource(locations);
	}

	@Override
	protected int getEventType() {
		// Same event type value that VWeddingEdit passes to its event pane.
		return 3;
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.WEDDING;
	}

	@Override
	protected void fillStandardList() {
		// Each preset sets only the state criterion; the four are added in the order 0, 1, 2, 3.
		WeddingExpression e = new WeddingExpression();
		e.state.setValue(0);
		getStandard().add(e);

		e = new WeddingExpression();
		e.state.setValue(1);
		getStandard().add(e);
		
		e = new WeddingExpression();
		e.state.setValue(2);
		getStandard().add(e);
		
		e = new WeddingExpression();
		e.state.setValue(3);
		getStandard().add(e);
		
	}

	@Override
	protected String getEventDateLabel() {
		return Resources.getString("VWeddingSearchAdvanced.lblEventDate");
	}

}

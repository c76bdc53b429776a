/*
 * Manages database users in one composite: a user table on the left, a form for the username,
 * access level, owner congregation and password, a related-person panel, and a table of
 * per-congregation read, write and admin flags edited with checkboxes. Selecting a user fills the
 * form and loads that user's access rows and related person inside a progress operation, and an
 * empty selection resets the form. Add, modify, delete and clear come from an outside button panel
 * whose clicks reach widgetSelected. Each database action runs in a progress runnable that commits
 * or rolls back and then calls load to refill the users and ownerCongregations fields. After the
 * operation returns, refresh and refreshUserData push those fields into the viewers.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dao.dao.MUserSwt;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own listener twice: as ISelectionChangedListener for the user table viewer and as
 * SelectionListener for the four buttons of the attached button panel.
 */
public class VUsers
	extends View
	implements ISelectionChangedListener, SelectionListener
{
	// Variables
	private static final Logger logger = LogManager.getLogger( VUsers.class );
	// - Controls
	protected DomLabelProvider labelProvider;
	/**
	 * Written inside the creation runnable and read by createUser after Operation.run returns, to
	 * decide whether the password fields must be emptied.
	 */
	private boolean userCreationFailed = false;

	private DomTableViewer<DomUser> vwrUsers;
	/**
	 * Filled by load and shown by refresh; createUser takes its last element to be the newly
	 * created user.
	 */
	private List<DomUser> users;
	private DomComboViewer<DomCongregation> vwrOwnerCongregations;
	/**
	 * Only congregations returned for the Admin permission level, so only these can be picked as a
	 * user's owner.
	 */
	private List<DomCongregation> ownerCongregations;
	/**
	 * Access rows of the selected user; replaced with an empty list whenever no user is selected.
	 */
	private List<DomUserCongregation> congregationAccesses;
	/**
	 * Rows edited in the access table, captured by collect just before a modification and passed
	 * to setUserCong in the same transaction as the user change.
	 */
	private List<DomUserCongregation> ModifiedCongregationAccesses;
	private DomTableViewer<DomUserCongregation> vwrCongAccess;

	private Text txtUsername;
	private Button btnNormalUser;
	private Button btnSuperUser;
	private Combo cmbOwner;
	private Text txtPassword;
	private Text txtPasswordRepeat;
	private VPersonData vwRelatedPerson;

	private VAddModDel cmpButtons;

	public VUsers( Composite parent ) {
		super( parent );
	}

	public VUsers( Composite parent, int style ) {
		super( parent, style );
	}

	/**
	 * Builds every widget, wires the viewers and lays out the four areas with a FormLayout; the
	 * button panel is added later through setButtonsPanel.
	 */
	@Override
	protected void initControls()
	{
		// Table of Users
		TableEx tblUsers;
		TableColumn colUsername;
		tblUsers = new TableEx( this, SWT.FULL_SELECTION | SWT.BORDER );
		tblUsers.setHeaderVisible( true );
		tblUsers.setLinesVisible( true );
		colUsername = new TableColumn( tblUsers.getTable(), SWT.CENTER );
		colUsername.setText( Resources.getString( "VUsers.colUsername" ) );
		colUsername.pack();
		// No label provider is passed here, unlike the access table; this viewer is the source of
		// selection events that drive the whole form.
		vwrUsers = new DomTableViewer<DomUser>(tblUsers.getTable() );
		vwrUsers.getViewer().addSelectionChangedListener( this );

		// User Fields
		Group grpUser;
		grpUser = new Group( this, SWT.NONE );
		grpUser.setText( Resources.getString( "VUsers.grpUser" ) );
		grpUser.setLayout( new GridLayout( 2, false ) );
		// - Username
		Label lblUsername;
		lblUsername = new Label( grpUser, SWT.NONE );
		lblUsername.setText( Resources.getString( "VUsers.lblUsername" ) );
		lblUsername.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_END ) );
		GuiUtil.displayAsMandatory( lblUsername );
		txtUsername = new Text( grpUser, SWT.BORDER );
		txtUsername.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		// - Access Level
		Label lblLevel;
		lblLevel = new Label( grpUser, SWT.NONE );
		lblLevel.setText( Resources.getString( "VUsers.lblLevel" ) );
		lblLevel.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER ) );
		GuiUtil.displayAsMandatory( lblLevel );
		Group grpLevel;
		grpLevel = new Group( grpUser, SWT.NONE );
		grpLevel.setLayout( new FillLayout( SWT.VERTICAL ) );
		grpLevel.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		btnNormalUser = new Button( grpLevel, SWT.RADIO );
		btnNormalUser.setText( Resources.getString( "VUsers.btnNormalUser" ) );
		btnSuperUser = new Button( grpLevel, SWT.RADIO );
		btnSuperUser.setText( Resources.getString( "VUsers.btnSuperUser" ) );
		// - Owner
		Label lblOwner;
		lblOwner = new Label( grpUser, SWT.NONE );
		lblOwner.setText( Resources.getString( "VUsers.lblOwner" ) );
		lblOwner.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_END ) );
		GuiUtil.displayAsMandatory( lblOwner );
		cmbOwner = new Combo( grpUser, SWT.READ_ONLY | SWT.BORDER );
		cmbOwner.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		// The owner combo is read through this viewer, whose selected object ID becomes the new or
		// modified user's congregation ID.
		vwrOwnerCongregations = new DomComboViewer<DomCongregation>(cmbOwner);
		// - Password
		Label lblPassword;
		lblPassword = new Label( grpUser, SWT.NONE );
		lblPassword.setText( Resources.getString( "VUsers.lblPassword" ) );
		lblPassword.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_END ) );
		GuiUtil.displayAsMandatory( lblPassword );
		txtPassword = new Text( grpUser, SWT.BORDER | SWT.PASSWORD );
		txtPassword.setLayoutData( new GridData( SWT.PASSWORD | GridData.FILL_HORIZONTAL ) );
		// - Repeat Password
		Label lblPasswordRepeat;
		lblPasswordRepeat = new Label( grpUser, SWT.NONE );
		lblPasswordRepeat.setText( Resources.getString( "VUsers.lblPasswordRepeat" ) );
		lblPasswordRepeat.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_END ) );
		GuiUtil.displayAsMandatory( lblPasswordRepeat );
		txtPasswordRepeat = new Text( grpUser, SWT.BORDER | SWT.PASSWORD );
		txtPasswordRepeat.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		// Related Person
		Group grpRelatedPerson;
		grpRelatedPerson = new Group( this, SWT.NONE );
		grpRelatedPerson.setText( Resources.getString( "VUsers.grpRelatedPerson" ) );
		grpRelatedPerson.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		grpRelatedPerson.setLayout( new FillLayout() );
		GuiUtil.displayAsMandatory( grpRelatedPerson );
		vwRelatedPerson = new VPersonData( grpRelatedPerson, true, false, true, false, SWT.NONE );

		// User Access Table and Buttons
		Group grpAccess;
		grpAccess = new Group( this, SWT.FULL_SELECTION );
		grpAccess.setText( Resources.getString( "VUsers.grpAccess" ) );
		grpAccess.setLayout( new GridLayout( 1, false ) );
		TableEx tblAccess;
		TableColumn colCongregation;
		TableColumn colRead;
		TableColumn colWrite;
		TableColumn colAdmin;
		int style;
		style =
			SWT.SINGLE         |
			SWT.FULL_SELECTION |
			SWT.HIDE_SELECTION |
			SWT.V_SCROLL       |
			SWT.H_SCROLL       |
			SWT.BORDER;
		tblAccess = new TableEx( grpAccess, style );
		tblAccess.setHeaderVisible( true );
		tblAccess.setLinesVisible( true );
		//  - Set Location
		tblAccess.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		colCongregation = new TableColumn( tblAccess.getTable(), SWT.CENTER );
		colCongregation.setText( Resources.getString( "VUsers.colCongregation" ) );
		colCongregation.pack();
		colRead = new TableColumn( tblAccess.getTable(), SWT.CENTER );
		colRead.setText( Resources.getString( "VUsers.colRead" ) );
		colRead.pack();
		colWrite = new TableColumn( tblAccess.getTable(), SWT.CENTER );
		colWrite.setText( Resources.getString( "VUsers.colWrite" ) );
		colWrite.pack();
		colAdmin = new TableColumn( tblAccess.getTable(), SWT.CENTER );
		colAdmin.setText( Resources.getString( "VUsers.colAdmin" ) );
		colAdmin.pack();
		// Maps table columns to text: column 0 is the congregation name and columns 1 to 3 are the
		// read, write and admin flags rendered by Util.blnToStr; a null row or any other column
		// index gives an empty string.
		labelProvider = new DomLabelProvider<DomUserCongregation>()
		{
			@Override
			public String getColumnText( Object o, int column )
			{
				if( o == null ) return "";
				String res = "";
				DomUserCongregation userCong = (DomUserCongregation)o;
				switch( column )
				{
					case 0:
						res = userCong.getCongregationName();
						break;
					case 1:
						res = Util.blnToStr( userCong.isReadAccess() );
						break;
					case 2:
						res = Util.blnToStr( userCong.isWriteAccess() );
						break;
					case 3:
						res = Util.blnToStr( userCong.isAdminAccess() );
						break;
				}
				return res;
			}
		};
		vwrCongAccess = new DomTableViewer<DomUserCongregation>(tblAccess.getTable(), labelProvider );
		CellEditor[] cellEditors;
		// Column 0 has no editor, so the congregation name cannot be changed, while the three flag
		// columns toggle with checkboxes.
		cellEditors = new CellEditor[4];
		cellEditors[0] = null;
		cellEditors[1] = new CheckboxCellEditor( tblAccess.getTable() );
		cellEditors[2] = new CheckboxCellEditor( tblAccess.getTable() );
		cellEditors[3] = new CheckboxCellEditor( tblAccess.getTable() );
		// JFace pairs these property names with the editors at the same index, so the order must
		// match the columns and the cellEditors array.
		String[] colNames = { "congregation_name", "read_access", "write_access", "admin_access" };
		TableViewer tableViewer;
		tableViewer = (TableViewer)vwrCongAccess.getViewer();
		tableViewer.setColumnProperties( colNames );
		tableViewer.setCellEditors( cellEditors );

		// setLayout and setData
		if( getLayout() == null )
			setLayout( new FormLayout() );
		// With a parent 1000 px wide and 600 px tall, the user table spans x 10 to 200 and y 10 to
		// 480, the user group runs from the table's right edge plus 10 to x 600 and y 10 to 210,
		// the person group fills the rest of that band, and the access group sits 10 px below the
		// user group down to y 480.
		FormData formData = null;
		formData = new FormData();
		formData.top = new FormAttachment( 0, 10 );
		formData.left = new FormAttachment( 0, 10 );
		formData.right = new FormAttachment( 20, 0 );
		formData.bottom = new FormAttachment( 80, 0 );
		tblUsers.setLayoutData( formData );
		formData = new FormData();
		formData.top = new FormAttachment( 0, 10 );
		formData.left = new FormAttachment( tblUsers, 10 );
		formData.right = new FormAttachment( 60, 0 );
		formData.bottom = new FormAttachment( 0, 210 );
		grpUser.setLayoutData( formData );
		formData = new FormData();
		formData.top = new FormAttachment( 0, 10 );
		formData.left = new FormAttachment( grpUser, 10 );
		formData.right = new FormAttachment( 100, 0 );
		formData.bottom = new FormAttachment( 0, 210 );
		grpRelatedPerson.setLayoutData( formData );
		formData = new FormData();
		formData.top = new FormAttachment( grpUser, 10 );
		formData.left = new FormAttachment( tblUsers, 10 );
		formData.right = new FormAttachment( 100, 0 );
		formData.bottom = new FormAttachment( 80, 0 );
		grpAccess.setLayoutData( formData );

		// Set Defaults
		btnNormalUser.setSelection( true );
		// Normal user is preselected, and only a superuser may switch the access level; for others
		// both radio buttons stay disabled, so every user they create gets level 0.
		if( !DbUtil.isSuperuser( getShell(), false ) )
		{
			btnNormalUser.setEnabled( false );
			btnSuperUser.setEnabled( false );
		}
	}

	/**
	 * Reparents the given panel into this view, pins it 10 px from the bottom-right corner and
	 * routes its four buttons here. It must be called before the user table's selection can
	 * change, because selectionChanged ends in checkButtons, which dereferences cmpButtons.
	 */
	public void setButtonsPanel( VAddModDel cmp )
	{
		cmpButtons = cmp;
		cmpButtons.setParent( this );
		FormData formData = new FormData();
		formData.right = new FormAttachment( 100, -10 );
		formData.bottom = new FormAttachment( 100, -10 );
		cmpButtons.setLayoutData( formData );
		cmpButtons.getBtnAdd().addSelectionListener( this );
		cmpButtons.getBtnModify().addSelectionListener( this );
		cmpButtons.getBtnDelete().addSelectionListener( this );
		cmpButtons.getBtnClear().addSelectionListener( this );
		checkButtons();
	}

	/**
	 * Treats a default selection such as Enter exactly like a click.
	 */
	@Override
	public void widgetDefaultSelected( SelectionEvent e )
	{
		widgetSelected( e );
	}

	/**
	 * Dispatches on the source button; modify and delete use the selected user, and checkButtons
	 * keeps those two buttons disabled while nothing is selected, so they never receive null from
	 * here.
	 */
	@Override
	public void widgetSelected( SelectionEvent e )
	{
		if( e.getSource().equals( cmpButtons.getBtnAdd() ) )
		{
			createUser();
		}
		else
		if( e.getSource().equals( cmpButtons.getBtnModify() ) )
		{
			modifyUser( vwrUsers.getSelectedObject() );
		}
		else
		if( e.getSource().equals( cmpButtons.getBtnDelete() ) )
		{
			deleteUser( vwrUsers.getSelectedObject() );
		}
		else
		if( e.getSource().equals( cmpButtons.getBtnClear() ) )
		{
			clearFields();
		}
	}

	/**
	 * An empty selection resets the form to defaults; otherwise the selected user's data is copied
	 * into it and the access rows are reloaded.
	 */
	@Override
	public void selectionChanged( SelectionChangedEvent e )
	{
		if( e.getSelection().isEmpty() )
			setUserAttributes( false );
		else
			setUserAttributes( true );
	}

	/**
	 * Clears the user selection, the owner choice and the related-person panel.
	 */
	private void clearFields()
	{
		vwrUsers.setSelectedObject( null );
		vwrOwnerCongregations.setSelectedObject( null );
		vwRelatedPerson.emptyPerson();
	}

	/**
	 *  Check that a password was entered into both fields and that both entries match.
	 */
	private boolean isPasswordCorrectForCreate()
	{
		// Checks run in order: first field filled, second field filled, then equality; the first
		// failure focuses its field and shows one dialog. A mismatch also empties both fields.
		if( Util.c( txtPassword.getText() ) == null )
		{
			txtPassword.setFocus();
			GuiUtil.informationDialog( getShell(), "Err.VUsers.Password" );
			return false;
		}
		if( Util.c( txtPasswordRepeat.getText() ) == null )
		{
			txtPasswordRepeat.setFocus();
			GuiUtil.informationDialog( getShell(), "Err.VUsers.PasswordRepeat" );
			return false;
		}
		if( Util.compare( Util.c( txtPassword.getText() ), Util.c( txtPasswordRepeat.getText() ) ) != 0 )
		{
			txtPassword.setText( "" );
			txtPasswordRepeat.setText( "" );
			txtPassword.setFocus();
			GuiUtil.informationDialog( getShell(), "Err.VUsers.PasswordError" );
			return false;
		}
		return true;
	}

	/**
	 *  Password is optional for modify. Allows a Password to be reset or left as is.
	 */
	private boolean isPasswordCorrectForModify()
	{
		// if a password was NOT entered in either field
		if( (Util.c( txtPassword.getText() ) == null) && (Util.c( txtPasswordRepeat.getText() ) == null) ) return true;
		// if a password WAS entered in either field, check it.
		return isPasswordCorrectForCreate();
	}

	/**
	 * Only Delete and Modify depend on the selection; Add and Clear stay as they are.
	 */
	private void checkButtons()
	{
		if( vwrUsers.getSelectedObject() == null )
		{
			cmpButtons.getBtnDelete().setEnabled( false );
			cmpButtons.getBtnModify().setEnabled( false );
		}
		else
		{
			cmpButtons.getBtnDelete().setEnabled( true );
			cmpButtons.getBtnModify().setEnabled( true );
		}
	}

	/**
	 * Only the owner congregation is required here; the username is not validated because
	 * modifyUser never applies a changed username.
	 */
	private boolean isFieldsReadyForModify()
	{
		// Owner is a mandatory field
		if( vwrOwnerCongregations.getSelectedObject() == null )
		{
			cmbOwner.setFocus();
			GuiUtil.informationDialog( getShell(), "Err.VUsers.Owner" );
			return false;
		}
		return true;
	}

	/**
	 * Username checks first, then the owner check shared with modification.
	 */
	private boolean isFieldsReadyForCreate()
	{
		// Check the fields of the User
		// - Username must be entered
		if( Util.c( txtUsername.getText() ) == null )
		{
			txtUsername.setFocus();
			GuiUtil.informationDialog( getShell(), "Err.VUsers.Username" );
			return false;
		}
		// - Username must not contain characters that would change when URL-encoded
		try
		{
			// The username must survive URL encoding unchanged: "anna" passes, but "anna maria"
			// encodes to "anna+maria" and "ä" to "%C3%A4", so both are rejected.
			if( !Util.c( txtUsername.getText() ).equals( URLEncoder.encode( Util.c( txtUsername.getText() ), "UTF-8" ) ) )
			{
				txtUsername.setFocus();
				GuiUtil.informationDialog( getShell(), "Err.VUsers.Username.Format" );
				return false;
			}
		}
		catch( UnsupportedEncodingException e) {}
		// An UnsupportedEncodingException above is swallowed, so the format check is then skipped
		// and validation continues with the owner.
		return isFieldsReadyForModify();
	}

	/**
	 * Returns -1 only when validation fails; the checks short-circuit, so only the first failing
	 * one shows its dialog. A database failure still returns 0 and is reported through the
	 * exception handler and userCreationFailed.
	 */
	private int createUser()
	{
		// Check the fields
		if( !isFieldsReadyForCreate() || !isPasswordCorrectForCreate() || !vwRelatedPerson.isPersonOk() )
			return -1;
		// Collect data into a new User
		final DomUser domUser = new DomUser();
		domUser.setUsername( Util.d( txtUsername.getText() ) );
		domUser.setPassword( Util.d( txtPassword.getText() ) );
		// Access level 1 means superuser and 0 normal user; setUserAttributes reads the same
		// mapping back.
		if( btnSuperUser.getSelection() )
			domUser.setAccessLevel( 1 );
		else
			domUser.setAccessLevel( 0 );
		// isPersonOk has already passed, so the person panel is expected to hold a person whose ID
		// is stored.
		domUser.setPersonId( vwRelatedPerson.getPerson().getId() );
		domUser.setCongregationId( vwrOwnerCongregations.getSelectedObjectID() );
		// Run in progress-bar
		IRunnableWithProgress runnable = new IRunnableWithProgress()
		{
			@Override
			public void run( IProgressMonitor monitor )
			{
				monitor.beginTask( Resources.getMsgString( "CreatingObject" ), IProgressMonitor.UNKNOWN );
				try
				{
					// Creation and commit happen together; on SQLException the transaction is
					// rolled back and load is skipped, so the lists keep their previous contents.
					MUserSwt.instance().create( domUser );
					Session.connection().commit();
					load( monitor );
					monitor.done();
					userCreationFailed = false;
				}
				catch( SQLException e )
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Create") );
					userCreationFailed = true;
				}
			}
		};
		Operation.run( getShell(), true, runnable );
		// Pushes whatever load left in users and ownerCongregations into the viewers once the
		// operation has finished.
		refresh();
		// Clear password fields if there was an error
		if( users.isEmpty() || userCreationFailed )
		{
			// The outer branch is also entered when the list is empty after a successful creation;
			// then nothing is cleared and nothing is selected. Otherwise the last listed user is
			// selected, relying on the new user being last in what listMyUsers returns.
			if( userCreationFailed )
			{
				txtPassword.setText( "" );
				txtPasswordRepeat.setText( "" );
			}
		}
		else
		{
			// Select the newly-added user
			vwrUsers.setSelectedObject( users.get( users.size() - 1 ).getId() );
		}
		checkButtons();
		return 0;
	}

	/**
	 * Returns -1 when validation fails or the user cancels, otherwise 0 even if the database call
	 * failed.
	 */
	private int modifyUser( final DomUser user )
	{
		// Check the fields
		if( !isFieldsReadyForModify() || !isPasswordCorrectForModify() || !vwRelatedPerson.isPersonOk() )
			return -1;
		// If the username was modified in the textbox, alert user that the username field cannot be updated
		if( !txtUsername.getText().equals( user.getUsername() ) )
		{
			// The edit is not applied: the user is cloned from the original and its username is
			// never set, so this dialog only warns before continuing.
			GuiUtil.informationDialog( getShell(), "Msg.Inf.CanNotChangeUsername" );
		}
		// Ask Confirmation
		if( !GuiUtil.confirmationDialog( getShell(), "Msg.ConfirmUserMod", user.getUsername() ) )
		{
			// If modify was canceled, reset fields
			loadUserData( getSelectedUser() );
			// Puts the selected user's stored values back into the form, discarding the unsaved
			// edits.
			setUserAttributes( true );
			return -1;
		}
		// Collect data into User
		collect();
		// Cloning keeps the original ID and username, so only access level, person, owner and
		// password are changed.
		final DomUser domUser = user.clone();
		if( btnSuperUser.getSelection() )
			domUser.setAccessLevel( 1 );
		else
			domUser.setAccessLevel( 0 );
		domUser.setPersonId( vwRelatedPerson.getPerson().getId() );
		domUser.setCongregationId( vwrOwnerCongregations.getSelectedObjectID() );
		// When both password fields were blank, validation passed because Util.c gave null for
		// each, so null is set here; otherwise the confirmed new password is stored.
		domUser.setPassword( Util.c( txtPassword.getText() ) );
		// Run in progress-bar
		IRunnableWithProgress runnable = new IRunnableWithProgress()
		{
			@Override
			public void run( IProgressMonitor monitor )
			{
				monitor.beginTask( Resources.getMsgString( "CreatingObject" ), IProgressMonitor.UNKNOWN );
				try
				{
					MUserSwt.instance().modify( domUser );
					// A -1 result is turned into an SQLException so the same rollback also undoes
					// the user change above; both are committed together only when both succeed.
					int result = MUserSwt.setUserCong( ModifiedCongregationAccesses, monitor );
					if( result == -1 )
					{
						throw new SQLException();
					}
					Session.connection().commit();
					load( monitor );
					monitor.done();
				}
				catch( SQLException e )
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Modify") );
				}
			}
		};
		Operation.run( getShell(), true, runnable );
		refresh();
		// The list was rebuilt by load, so the edited user is reselected by ID.
		vwrUsers.setSelectedObject( user.getId() );
		checkButtons();
		return 0;
	}

	/**
	 * Refuses to delete the account of the logged-in session, then asks for confirmation before
	 * running the deletion in a progress operation.
	 */
	private void deleteUser( final DomUser user )
	{
		// If about to delete the currently-logged-in user, prevent deletion.
		if( Session.current().getUsername().equals( user.getUsername() ) )
		{
			GuiUtil.informationDialog( getShell(), "Msg.Inf.CanNotDelYourself", user.getUsername() );
			return;
		}
		// Ask for Delete Confirmation
		if( !GuiUtil.confirmationDialog( getShell(), "Msg.ConfirmUserDel", user.getUsername() ) )
		{
			return;
		}
		// The ID is copied into a final local so the anonymous runnable can use it.
		final int id = user.getId();
		// Run in progress-bar
		IRunnableWithProgress runnable = new IRunnableWithProgress()
		{
			@Override
			public void run( IProgressMonitor monitor )
			{
				monitor.beginTask( Resources.getMsgString( "DeletingObject" ), IProgressMonitor.UNKNOWN );
				try
				{
					MUserSwt.instance().delete( id );
					Session.connection().commit();
					load( monitor );
					monitor.done();
				}
				catch( SQLException e )
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Modify") );
				}
				catch( ObjectNotFound e )
				{
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Modify") );
				}
			}
		};
		Operation.run( getShell(), true, runnable );
		refresh();
		checkButtons();
	}

	/**
	 * For a null user, the access list becomes empty without any database call. Otherwise the
	 * access rows and the related person are read in a progress operation; if that fails,
	 * congregationAccesses keeps its previous value. The viewers are refreshed in both cases.
	 */
	protected void loadUserData( final DomUser selectedUser )
	{
		// Read data from database
		if( selectedUser == null )
		{
			congregationAccesses = new ArrayList<>();
		}
		else
		{
			final int selectedUserId = selectedUser.getId();
			final Integer selectedUserPersonId = selectedUser.getPersonId();
			IRunnableWithProgress runnable = new IRunnableWithProgress()
			{
				@Override
				public void run( IProgressMonitor monitor )
				{
					monitor.beginTask( Resources.getMsgString( "LoadingCongregations" ), IProgressMonitor.UNKNOWN );
					try
					{
						congregationAccesses = MUserSwt.listUserCongregations( selectedUserId );

						// A missing person ID, or one that no longer exists, leaves the person
						// panel with a null object ID instead of failing the load.
						if ( selectedUserPersonId != null && MPersonSwt.instance().exists( selectedUserPersonId ) ) {
							vwRelatedPerson.setObjectID( selectedUserPersonId );
						} else {
							vwRelatedPerson.setObjectID( null );
						}
						vwRelatedPerson.load( monitor );
					}
					catch( SQLException e )
					{
						monitor.done();
						SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Load") );
					}
					catch( ObjectNotFound e) {
						monitor.done();
						SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Load") );
					}
				}
			};
			Operation.run( getShell(), true, runnable );
		}
		refreshUserData();
		vwRelatedPerson.refresh();
	}

	/**
	 * Fills only fields and touches no widget, which lets the runnables call it after commit; the
	 * viewers see the new data only when refresh runs.
	 */
	public void load( IProgressMonitor monitor ) throws SQLException
	{
		users = MUserSwt.listMyUsers();
		ownerCongregations = MCongregation.listMyCongregations( IDbUtil.Permission.Admin );
	}

	public void refresh()
	{
		vwrUsers.setSource( users );
		vwrOwnerCongregations.setSource( ownerCongregations );
	}

	public void refreshUserData()
	{
		vwrCongAccess.setSource( congregationAccesses );
	}

	/**
	 * With fill true a user must be selected, since every step dereferences getSelectedUser. A
	 * stored access level other than 0 or 1 leaves both radio buttons unselected. Both branches
	 * empty the password fields and update the button states.
	 */
	private void setUserAttributes(boolean fill) {
		if( fill ) {
			// load selected user's attributes
			txtUsername.setText( getSelectedUser().getUsername() );
			btnNormalUser.setSelection( getSelectedUser().getAccessLevel() == 0 );
			btnSuperUser.setSelection( getSelectedUser().getAccessLevel() == 1 );
			vwrOwnerCongregations.setSelectedObject( getSelectedUser().getCongregationId() );
			loadUserData( getSelectedUser() );
		} else {
			// clear everything;
			txtUsername.setText( "" );
			btnNormalUser.setSelection( true );
			btnSuperUser.setSelection( false );
			// A fresh empty list, so the access table shows no rows until a user is selected
			// again.
			congregationAccesses = new ArrayList<DomUserCongregation>();
			refreshUserData();
		}
		txtPassword.setText( "" );
		txtPasswordRepeat.setText( "" );
		checkButtons();
	}

	private DomUser getSelectedUser() {
		return vwrUsers.getSelectedObject();
	}

	/**
	 *  Pop new data from the User Access Table into the list of Modified DomUserCongregations
	 *  This method alone does NOT update the database.
	 *  Saving must take place through modifyUser()
	 */
	public boolean collect()
	{
		// Always returns true; only rows reported by the cell modifier are captured, and nothing
		// reaches the database until modifyUser calls setUserCong.
		ModifiedCongregationAccesses = vwrCongAccess.getCellModifier().getModifiedObjects();
		return true;
	}
}

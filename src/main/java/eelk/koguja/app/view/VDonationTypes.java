/*
 * Shows the list of donation types with a name field and a member-donation checkbox, and lets the
 * user add, modify or delete entries. Each of the three buttons routes through widgetSelected to a
 * method that builds a progress task. The task writes through MDonationType, commits, and calls
 * load to refetch the list into the donationTypes field. refresh then pushes that field to the
 * table. On an SQLException the task rolls the session back and reports through the exception
 * handler, so donationTypes keeps the last list that loaded.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class VDonationTypes extends VAttributes<DomDonationType> implements SelectionListener {

	/* ======== LOGGING FACILITIES ======== */
	
	private static final Logger logger = LogManager.getLogger(VDonationTypes.class);
	
	/* ======== DATA ======== */
	
	private List<DomDonationType> donationTypes;
	
	/* ======== CONTROLS ======== */
	private Button chkMemberDonation;
	
	/**
	 * Creates donation types view
	 * @param parent
	 */
	public VDonationTypes(Composite parent){
		this( parent, SWT.NONE );
	}
	
	public VDonationTypes(final Composite parent, final int style){
		super(parent, style);
	}

	@Override
	protected void initControls() {
		/* Controls are initialized in another method */
	}

	/**
	 * Adds the checkbox to the attribute panel, left-aligned with the name control and 8 pixels
	 * below it. It also sets the header and label texts and registers this view on the add, modify
	 * and delete buttons.
	 */
	@Override
	protected void initControlsHere() {
		super.initControlsHere();
		FormData formData = new FormData();
		formData.left = new FormAttachment(getNameControl(),0,SWT.LEFT);
		formData.top = new FormAttachment(getNameControl(),8);
		chkMemberDonation = new Button(getAttrPanel(),SWT.CHECK);
		chkMemberDonation.setText(Resources.getString("VDonationTypes.chkMemberDonation"));
		chkMemberDonation.setLayoutData(formData);
		// Moves the checkbox ahead of the buttons panel in the panel's child order, so it sits
		// before the buttons among the panel's children.
		chkMemberDonation.moveAbove(super.getButtonsPanel());
		
		this.setTableHeaderText(Resources.getString("VDonationTypes.tblAttributes.colName"));
		this.setNameLabelText(Resources.getString("VDonationTypes.lblName"));
		this.getVwrAttributes().packColumns();
		this.getBtnAdd().addSelectionListener(this);
		this.getBtnModify().addSelectionListener(this);
		this.getBtnDelete().addSelectionListener(this);
	}
	
	public boolean getMbsDonationSelection(){
		return chkMemberDonation.getSelection();
	}
	
	public void setMbsDonationSelection(final boolean isSelected){
		chkMemberDonation.setSelection(isSelected);
	}
	
	@Override
	public void selectionChanged(final SelectionChangedEvent e) {
		// An empty selection clears the name field and unchecks the box, so a later Add starts
		// from blank values rather than from the last selected row.
		if (e.getSelection().isEmpty()){
			this.setAttributeText("");
			setMbsDonationSelection(false);
		} else {
			this.setAttributeText(this.getSelectedObject().toString());
			setMbsDonationSelection(this.getSelectedObject().getIsMbsDonation());
		}
		// Runs after the field and checkbox are updated, so the button states are evaluated
		// against the new selection.
		checkButtons();
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		// Pressing Enter or double-clicking is treated the same as a plain click.
		widgetSelected(e);
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// The event source is compared against each of the three buttons in turn; a source
		// matching none of them is ignored.
		if (e.getSource().equals(this.getBtnAdd())){
			createDonationType();
		}else if(e.getSource().equals(this.getBtnModify())){
			// Sends the selected row together with the edited name and checkbox state, which
			// selectionChanged filled from that row.
			modifyDonationType(this.getSelectedObject(),this.getAttributeText(),this.getMbsDonationSelection());
		}else if(e.getSource().equals(this.getBtnDelete())){
			deleteDonationType(this.getSelectedObject());
		}
	}
	
	/**
	 * Creates a new donation type
	 * @return process status: always 0; errors are reported through the exception handler
	*/
	private int createDonationType(){
		// The new row takes the name and flag currently in the form, not from the table selection.
		final String newDonationTypeName = this.getAttributeText();
		final boolean isMbsDonation = this.getMbsDonationSelection();
		final DomDonationType domDonationType = new DomDonationType();
		domDonationType.setName(newDonationTypeName);
		domDonationType.setIsMbsDonation(isMbsDonation);
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			public void run(final IProgressMonitor p){
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					// Creating, committing and reloading happen in one task, so the reloaded list
					// already contains the committed row.
					MDonationType.instance().create(domDonationType);
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					// On failure the progress task is closed first, then the session is rolled
					// back and the error is reported. load is skipped, so donationTypes keeps the
					// previous list.
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e,logger,Resources.getErrString("Create"));
				}
			}
		};
		// refresh only reapplies donationTypes, so the table changes only if load ran inside this
		// operation.
		Operation.run(getShell(), true, r);
		refresh();
		return 0;
	}
	
	/**
	 * Modifies a donation type
	 * @return process status: -1 if the user did not confirm the change; 0 otherwise
	*/
	private int modifyDonationType(DomDonationType domDonationType,String newName,boolean newMbsDonation){
		// The dialog shows the old name, old flag, new name and new flag. Each flag is turned into
		// the resource key "true" or "false" via String.valueOf and toLowerCase before lookup. For
		// example, false becomes the key "false". Declining returns -1 with nothing saved.
		if(GuiUtil.confirmationDialog(getShell(),"Msg.ConfirmDonationTypeMod",domDonationType.getName(),Resources.getGenString(String.valueOf(domDonationType.getIsMbsDonation()).toLowerCase()),newName,Resources.getGenString(String.valueOf(newMbsDonation).toLowerCase()))){
			// New values are set on the clone, not on the selected object itself, and only the
			// clone is passed to modify.
			final DomDonationType donationType = domDonationType.clone();
			donationType.setName(newName);
			donationType.setIsMbsDonation(newMbsDonation);
			IRunnableWithProgress r = new IRunnableWithProgress() {
				
				@Override
				public void run(final IProgressMonitor p) {
					p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
					try {
						MDonationType.instance().modify(donationType);
						Session.connection().commit();
						load(p);
						p.done();
					} catch (SQLException e) {
						p.done();
						Session.rollback();
						SwtExceptionHandler.instance().Ex(e,logger,Resources.getErrString("Load"));
					}
				}
			};
			Operation.run(getShell(), true, r);
			refresh();
			return 0;
		}
		
		return -1;
	}
	
	/**
	 * Deletes a donation type
	 * @return process status: -1 if the user did not confirm the deletion; 0 otherwise
	*/
	private int deleteDonationType(DomDonationType domDonationType){
		// Deletion uses only the id, and the confirmation dialog shows the type's name.
		final DomDonationType donationType = domDonationType;
		if( GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDonationTypeDel", donationType.getName()) ){
			IRunnableWithProgress r = new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor p){
					p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN);
					try{
						MDonationType.instance().delete(donationType.getId());
						Session.connection().commit();
						load(p);
						p.done();
					} catch (SQLException e) {
						p.done();
						Session.rollback();
						SwtExceptionHandler.instance().Ex(e,logger,Resources.getErrString("Load"));
					} catch (ObjectNotFound e) {
						p.done();
						Session.rollback();
						SwtExceptionHandler.instance().Ex(e,logger,Resources.getErrString("Delete")+"."+Resources.getErrString("ObjectNotFound"));
					}
				}

			};
			Operation.run(getShell(), true, r);
			refresh();
			return 0;
		}
		return -1;
	}

	/**
	 * Only refetches the list into donationTypes and leaves the table untouched. SQL errors
	 * propagate to the task that called it, which handles rollback.
	 */
	public void load(final IProgressMonitor p) throws SQLException{
		donationTypes = MDonationType.listDonationTypes(false);
	}
	
	/**
	 * Shows whatever donationTypes holds. Call it after load has filled the field.
	 */
	public void refresh() {
		this.setSource(donationTypes);
	}
}

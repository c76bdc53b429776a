/*
 * Manages deaneries and congregations in two attribute panes, where the selected deanery decides
 * which congregations are listed. One listener serves all six buttons and the deanery selection.
 * Each action builds a DomDeanery or DomCongregation from the form, runs the MDeanery or
 * MCongregation call inside an IRunnableWithProgress through Operation.run, commits on success,
 * and on failure rolls back and reports through SwtExceptionHandler. The runnables write the
 * deaneries and congregations fields, and the panes are then reset from those fields. load reads
 * both lists without touching any widget and refresh pushes them into the panes, so load has to
 * run before refresh.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Administration of the deaneries and the congregations. The congregations of the selected
 * deanery are listed (all congregations when no deanery is selected); a new congregation
 * goes to the selected deanery.
 * @see VCongregationAttributes
 */
public class VCongregations extends View implements ISelectionChangedListener, SelectionListener {

	/**
	 * Passed to SwtExceptionHandler with each failure so errors are logged under this class.
	 */
	private static final Logger logger = LogManager.getLogger(VCongregations.class);

	/**
	 * Replaced by deanery actions after a successful commit; when an action fails it keeps the
	 * earlier list, and the pane is reset to that list.
	 */
	private List<DomDeanery> deaneries;
	/**
	 * Holds either all congregations (from load) or those of the selected deanery (from
	 * loadCongregations).
	 */
	private List<DomCongregation> congregations;

	private VAttributes<DomDeanery> vwDeaneries;
	private VCongregationAttributes vwCongregations;

	public VCongregations(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(1, false));

		Group grpDeaneries = new Group(this, SWT.NONE);
		grpDeaneries.setText(Resources.getString("VCongregations.grpDeaneries"));
		grpDeaneries.setLayout(new FillLayout());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// Both groups use FILL_BOTH; the height hint gives the deanery pane a preferred height of
		// 180 pixels, and the congregation pane takes the rest.
		gridData.heightHint = 180;
		grpDeaneries.setLayoutData(gridData);
		vwDeaneries = new VAttributes<DomDeanery>(grpDeaneries, SWT.NONE);
		vwDeaneries.setTableHeaderText(Resources.getString("VCongregations.vwDeaneries.colName"));
		vwDeaneries.setNameLabelText(Resources.getString("VCongregations.vwDeaneries.lblName"));
		vwDeaneries.getVwrAttributes().packColumns();
		// Only the deanery table reports selection changes; choosing a congregation does not
		// trigger a reload.
		vwDeaneries.getVwrAttributes().getViewer().addSelectionChangedListener(this);
		vwDeaneries.getBtnAdd().addSelectionListener(this);
		vwDeaneries.getBtnModify().addSelectionListener(this);
		vwDeaneries.getBtnDelete().addSelectionListener(this);

		Group grpCongregations = new Group(this, SWT.NONE);
		grpCongregations.setText(Resources.getString("VCongregations.grpCongregations"));
		grpCongregations.setLayout(new FillLayout());
		grpCongregations.setLayoutData(new GridData(GridData.FILL_BOTH));
		vwCongregations = new VCongregationAttributes(grpCongregations, SWT.NONE);
		vwCongregations.setTableHeaderText(Resources.getString("VCongregations.vwCongregations.colName"));
		vwCongregations.setNameLabelText(Resources.getString("VCongregations.vwCongregations.lblName"));
		vwCongregations.getVwrAttributes().packColumns();
		vwCongregations.getBtnAdd().addSelectionListener(this);
		vwCongregations.getBtnModify().addSelectionListener(this);
		vwCongregations.getBtnDelete().addSelectionListener(this);
	}

	/**
	 * Lists the congregations of the newly selected deanery.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent e) {
		loadCongregations();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection is treated the same as a normal button press.
		widgetSelected(e);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The same listener is registered on six buttons, so the event source decides which action
		// runs.
		if (e.getSource().equals(vwDeaneries.getBtnAdd())) {
			createDeanery();
		} else if (e.getSource().equals(vwDeaneries.getBtnModify())) {
			modifyDeanery(vwDeaneries.getSelectedObject(), vwDeaneries.getAttributeText());
		} else if (e.getSource().equals(vwDeaneries.getBtnDelete())) {
			deleteDeanery(vwDeaneries.getSelectedObject());
		} else if (e.getSource().equals(vwCongregations.getBtnAdd())) {
			createCongregation();
		} else if (e.getSource().equals(vwCongregations.getBtnModify())) {
			modifyCongregation(vwCongregations.getSelectedObject());
		} else if (e.getSource().equals(vwCongregations.getBtnDelete())) {
			deleteCongregation(vwCongregations.getSelectedObject());
		}
	}

	/**
	 * @return id of the selected deanery, 0 if none is selected
	 */
	private int getDeaneryId() {
		DomDeanery deanery = vwDeaneries.getSelectedObject();
		// 0 stands for "no deanery": loadCongregations turns it into null to list every
		// congregation, and createCongregation stores it as the deanery id.
		return deanery == null ? 0 : deanery.getId();
	}

	private void createDeanery() {
		final DomDeanery deanery = new DomDeanery();
		// The name comes from the deanery pane's text field at the moment Add is pressed.
		deanery.setName(vwDeaneries.getAttributeText());
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					MDeanery.instance().create(deanery);
					// The change is committed explicitly here; on SQLException Session.rollback
					// discards it instead.
					Session.connection().commit();
					// The whole deanery list is read again after the commit, so the pane also
					// shows the id the new row received.
					deaneries = MDeanery.listDeaneries();
					// done is called in both the success and the failure branch so the progress
					// monitor is always closed.
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		// Runs after Operation.run returns, so it sees whatever list the runnable left in
		// deaneries.
		vwDeaneries.setSource(deaneries);
	}

	private void modifyDeanery(DomDeanery domDeanery, String newName) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDeaneryMod", domDeanery.getName(), newName))
			return;
		// The new name is set on a clone, not on the object selected in the table; the table is
		// then refilled from the database.
		final DomDeanery deanery = domDeanery.clone();
		deanery.setName(newName);
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
				try {
					MDeanery.instance().modify(deanery);
					Session.connection().commit();
					deaneries = MDeanery.listDeaneries();
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Modify"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		vwDeaneries.setSource(deaneries);
	}

	private void deleteDeanery(DomDeanery domDeanery) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDeaneryDel", domDeanery.getName()))
			return;
		// The id is copied into a final local so the inner runnable can use it.
		final int id = domDeanery.getId();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN);
				try {
					MDeanery.instance().delete(id);
					Session.connection().commit();
					deaneries = MDeanery.listDeaneries();
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete"));
				} catch (ObjectNotFound e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Delete") + "." + Resources.getErrString("ObjectNotFound"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		vwDeaneries.setSource(deaneries);
	}

	private void createCongregation() {
		// All congregation fields come from the form; only the deanery is taken from the deanery
		// selection, for example id 0 when nothing is selected.
		final DomCongregation congregation = vwCongregations.getCongregation();
		congregation.setDeaneryId(getDeaneryId());
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					// Congregation actions commit, but unlike deanery actions they do not reread a
					// list inside the runnable; loadCongregations does that afterwards.
					MCongregation.instance().create(congregation);
					Session.connection().commit();
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		loadCongregations();
		// Clears the congregation selection after a create.
		vwCongregations.getVwrAttributes().setSelectedObject(null);
	}

	private void modifyCongregation(DomCongregation domCongregation) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmCongregationMod", domCongregation.getName(),
				vwCongregations.getAttributeText()))
			return;
		// Name, location, e-mail and address id come from the form; every other field keeps the
		// value of the selected congregation.
		final DomCongregation congregation = domCongregation.clone();
		congregation.setName(vwCongregations.getAttributeText());
		congregation.setLocation(vwCongregations.getCongLocation());
		congregation.setEMail(vwCongregations.getEMail());
		congregation.setAddressId(vwCongregations.getAddressId());
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
				try {
					MCongregation.instance().modify(congregation);
					Session.connection().commit();
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Modify"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		loadCongregations();
	}

	private void deleteCongregation(DomCongregation domCongregation) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmCongregationDel", domCongregation.getName()))
			return;
		final int id = domCongregation.getId();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN);
				try {
					MCongregation.instance().delete(id);
					Session.connection().commit();
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete"));
				} catch (ObjectNotFound e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Delete") + "." + Resources.getErrString("ObjectNotFound"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		// The list is reloaded even when the delete failed, so the table still matches the
		// database.
		loadCongregations();
	}

	/**
	 * Loads and lists the congregations of the selected deanery.
	 */
	private void loadCongregations() {
		// The deanery id is read on the calling thread before the runnable is built; for example,
		// deanery 5 gives listCongregations(5) and no selection gives listCongregations(null).
		final int deaneryId = getDeaneryId();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("LoadingCongregations"), IProgressMonitor.UNKNOWN);
				try {
					congregations = MCongregation.listCongregations(deaneryId == 0 ? null : deaneryId);
					p.done();
				} catch (SQLException e) {
					p.done();
					// Nothing is rolled back because the runnable only reads; congregations keeps
					// its previous list.
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		// Resets the congregation pane from the field after the run, whether the load succeeded or
		// not.
		vwCongregations.setSource(congregations);
	}

	/**
	 * The monitor is not used; both lists are read in full, with no deanery filter, and an
	 * SQLException goes to the caller instead of to the exception handler.
	 */
	public void load(IProgressMonitor p) throws SQLException {
		deaneries = MDeanery.listDeaneries();
		congregations = MCongregation.listCongregations();
	}

	public void refresh() {
		// Fills both panes from the lists read by load; without an earlier load both sources are
		// null.
		vwDeaneries.setSource(deaneries);
		vwCongregations.setSource(congregations);
	}
}

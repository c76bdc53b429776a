/*
 * Shows business records (persons, baptisms, confirmations, weddings, funerals and donations) in a
 * tab folder, one tab per opened object, with Close, Edit, History and Refresh buttons below it.
 * Each add method first reselects a tab that already shows the same kind of view with the same ID;
 * otherwise it checks read permission and hands a new view to addObject, which wraps it in a
 * ScrolledComposite, loads it through loadData and selects it. Every tab keeps the same shape, a
 * ScrolledComposite whose content is a VPreview, and every handler casts to that shape when it
 * looks up the view behind a tab. Button presses, tab switches and double clicks in a person view
 * come back through the SelectionListener and MouseListener methods, and the business-object
 * events registered in initControls reload or close the tab that matches a modified or deleted
 * object. The buttons stay disabled until the first tab is added and are disabled again when
 * closing leaves no tab selected.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.ArrowButton;
import eelk.koguja.app.seq.SeqModify;
import eelk.koguja.app.seq.SeqModifyBaptism;
import eelk.koguja.app.seq.SeqModifyConfirmation;
import eelk.koguja.app.seq.SeqModifyDonation;
import eelk.koguja.app.seq.SeqModifyFuneral;
import eelk.koguja.app.seq.SeqModifyPerson;
import eelk.koguja.app.seq.SeqModifyWedding;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.events.IBusinessObjectListener;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Widget VPreviewComposite je pregled kartona za matičnog člana, krštenje,
 * potvrdu, vjenčanje, pogreb ili prijem darova.
 * Dvostruki klik na element tablice ili tekst osobe otvara karton
 * za tu drugu osobu.
 */
public class VPreviewComposite extends View implements SelectionListener, MouseListener, IBusinessObjectListener
{
    /**
     * Passed to SwtExceptionHandler together with each load error, so failures are reported under
     * this class.
     */
    private static final Logger logger = LogManager.getLogger(VPreviewComposite.class);

    /**
     * Holds one tab per opened object; created in initControls, so all other methods need
     * initControls to have run first.
     */
    private TabFolder tbfPreview;
    private Button btnClose;
    private Button btnEdit;
    /**
     * Its popup lists the history entries of the selected view, and setButtonMenu refills it
     * whenever another view becomes the selected one.
     */
    private ArrowButton btnHistory;
    private Button btnRefresh;

    public VPreviewComposite(Composite parent) { this(parent, 0); }

    public VPreviewComposite(Composite parent, int style) { super(parent, style); }

    //
    // Metode koje ubacuju novi Tab u Preview Composite.
    // Ako je objekt već otvoren, samo se selektira postojeći Tab.
    //
     
    /*
     * Otvara pregled osobe.
     */
    public void addPerson(int personID)
    {
        // Looks for an open person view with this ID; a match is only selected and its history
        // menu refreshed, so the same person never gets two tabs.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VPersonPreview)
                if(vw.getObjectID() == personID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // The read check runs only when no tab exists yet, so reselecting an open tab does not
        // check again; when the check returns false, nothing is created.
        if(!DbUtil.checkUserPerson(IDbUtil.Permission.Read, personID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VPersonPreview vw = new VPersonPreview(cmp);
        // Only person views get this listener, which is why mouseDoubleClick acts on person views
        // alone; the six widgets listed here are the ones it compares the event source against.
        vw.getTxtFather().addMouseListener(this);
        vw.getTxtMother().addMouseListener(this);
        vw.getTxtSpouse().addMouseListener(this);
        vw.getTblEvents().addMouseListener(this);
        vw.getTblChildren().addMouseListener(this);
        vw.getTblRelatives().addMouseListener(this);
        addObject(personID, tbi, cmp, vw);
    }

    /*
     * Otvara pregled krštenja.
     */
    public void addBaptism(int baptismID)
    {
        // Same lookup as in addPerson, but only baptism views count, so a person and a baptism
        // with the same numeric ID each get their own tab.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VBaptismPreview)
                if(vw.getObjectID() == baptismID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // Reached only when no baptism tab with this ID is open; a false result from the
        // permission check stops here without adding a tab.
        if(!DbUtil.checkUserBaptism(IDbUtil.Permission.Read, baptismID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VBaptismPreview vw = new VBaptismPreview(cmp);
        addObject(baptismID, tbi, cmp, vw);
    }

    /*
     * Otvara pregled potvrde.
     */
    public void addConfirmation(int confirmationID)
    {
        // Reselects an open confirmation view with this ID rather than opening a duplicate tab.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VConfirmationPreview)
                if(vw.getObjectID() == confirmationID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // Returns without adding a tab when the confirmation read check returns false.
        if(!DbUtil.checkUserConfirmation(IDbUtil.Permission.Read, confirmationID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VConfirmationPreview vw = new VConfirmationPreview(cmp);
        addObject(confirmationID, tbi, cmp, vw);
    }

    /*
     * Otvara pregled vjenčanja.
     */
    public void addWedding(int weddingID)
    {
        // Reselects an open wedding view with this ID rather than opening a duplicate tab.
        for (TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VWeddingPreview)
                if(vw.getObjectID() == weddingID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // Returns without adding a tab when the wedding read check returns false.
        if(!DbUtil.checkUserWedding(IDbUtil.Permission.Read, weddingID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VWeddingPreview vw = new VWeddingPreview(cmp);
        addObject(weddingID, tbi, cmp, vw);
    }

    /*
     * Otvara pregled pogreba.
     */
    public void addFuneral(int funeralID)
    {
        // Reselects an open funeral view with this ID rather than opening a duplicate tab.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VFuneralPreview)
                if(vw.getObjectID() == funeralID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // Returns without adding a tab when the funeral read check returns false.
        if(!DbUtil.checkUserFuneral(IDbUtil.Permission.Read, funeralID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VFuneralPreview vw = new VFuneralPreview(cmp);
        addObject(funeralID, tbi, cmp, vw);
    }

    /*
     * Otvara pregled dara.
     */
    public void addDonation(int donationID)
    {
        // Reselects an open donation view with this ID rather than opening a duplicate tab.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VDonationPreview)
                if(vw.getObjectID() == donationID)
                {
                    tbfPreview.setSelection(new TabItem[] { tbi });
                    setButtonMenu(vw);
                    return;
                }
        }
        // Returns without adding a tab when the donation read check returns false.
        if(!DbUtil.checkUserDonation(IDbUtil.Permission.Read, donationID, getShell()))
        	return;
        TabItem tbi = new TabItem(tbfPreview, SWT.NONE);
        ScrolledComposite cmp = new ScrolledComposite(tbfPreview, SWT.H_SCROLL | SWT.V_SCROLL);
        VDonationPreview vw = new VDonationPreview(cmp);
        addObject(donationID, tbi, cmp, vw);
    }

    /**
     * Zatvara selektirani tab u composite-u
     * @return true ako je tab zatvoren, false ako nije.
     */
    public boolean closeTab()
    {
        // With no tab selected the index is -1, which closeTab(int) rejects, so the result is
        // false.
        return closeTab(tbfPreview.getSelectionIndex());
    }

    /**
     * Zatvara sve tabove u composite-u
     * @return true ako je barem jedan tab zatvoren.
     */
    public boolean closeAllTabs()
    {
        boolean closed = false;
        // Always closes the first tab until closeTab reports nothing left; with three tabs the
        // loop runs three times and the fourth call returns false, and with no tabs the result is
        // false.
        while (closeTab(0))
            closed = true;
        return closed;
    }

    /**
     * Zatvara tab sa indexom u composite-u
     * @return true ako je tab zatvoren, false ako nije.
     */
    public boolean closeTab(int i)
    {
        // Negative and too-large indexes are rejected, so the -1 of an empty selection is harmless
        // here.
        if (i < 0)
        	return false;
        if (i >= tbfPreview.getItemCount())
        	return false;
        tbfPreview.getItem(i).dispose();
        boolean hasMoreTabs = tbfPreview.getSelectionIndex() >= 0; //=-1 nakon disposa zadnjeg Tab-a u Preview-u
        // All four buttons follow whether any tab is still selected after the dispose, so they
        // switch off together once the last tab is gone.
        btnClose.setEnabled(hasMoreTabs);
        btnHistory.setEnabled(hasMoreTabs);
        btnEdit.setEnabled(hasMoreTabs);
        btnRefresh.setEnabled(hasMoreTabs);
        // The history popup is cleared only when no tab is left; otherwise it keeps its entries
        // until the next call to setButtonMenu.
        if (!hasMoreTabs)
            btnHistory.removeAllPopupitems();
        return true;
    }

    //
    //              *** SelectionListener interface *** 
    //

    @Override /** Obrađuje pritisak na tipke i selekciju tab foldera. */
    public void widgetSelected(SelectionEvent e)
    {
        // Dispatches on the widget that fired, since the buttons and the tab folder all share this
        // listener.
        if (btnClose.equals(e.getSource()))
        {
            closeTab();
        } else if (tbfPreview.equals(e.getSource()) && tbfPreview.getItemCount() > 0)
        {
            // The item count check above keeps getItem from being called on an empty folder.
            int i = tbfPreview.getSelectionIndex();
            ScrolledComposite c = (ScrolledComposite)tbfPreview.getItem(i).getControl();
            if (c == null) return;
            VPreview vw = (VPreview)c.getContent();
            setButtonMenu(vw);
        } else if (btnHistory.equals(e.getSource()) && btnHistory.getSelectedIndex() > -2)
        {
            loadHistory();
        } else if (btnEdit.equals(e.getSource()))
        {
        	openModifyWindow();
        } else if (btnRefresh == e.getSource())
        {
        	refreshActiveTab();
        }
    }

	/**
	 * Opens a modify window for the object shown in the selected tab.
	 */
	private void openModifyWindow() {
        // The modify sequence is chosen by the concrete type of the selected view and is given
        // that view's object ID before it runs.
        SeqModify seq = null;
        // Called only from the Edit button, which is enabled only while a tab exists.
        int i = tbfPreview.getSelectionIndex();
        ScrolledComposite c = (ScrolledComposite)tbfPreview.getItem(i).getControl();
        if (c == null) return;
        VPreview vw = (VPreview)c.getContent();
        
        if (vw instanceof VPersonPreview)
            seq = new SeqModifyPerson(getShell());
        else if (vw instanceof VBaptismPreview)
        	seq = new SeqModifyBaptism(getShell());
        else if (vw instanceof VConfirmationPreview)
        	seq = new SeqModifyConfirmation(getShell());
        else if (vw instanceof VFuneralPreview)
        	seq = new SeqModifyFuneral(getShell());
        else if (vw instanceof VWeddingPreview)
        	seq = new SeqModifyWedding(getShell());
        else if (vw instanceof VDonationPreview)
        	seq = new SeqModifyDonation(getShell());
        // The ID must be set before execSequence so that the sequence works on the object shown in
        // the tab.
        seq.setObjectId(vw.getObjectID());
        Sequence.execSequence(seq);
	}

    @Override /** Dummy metoda. */
    public void widgetDefaultSelected(SelectionEvent e) { }

	/**
	 * Loads the history item selected in the history button into the selected tab;
	 * the first item if none is selected.
	 */
	private void loadHistory() 
	{
		// Maps "nothing selected" (-1) to the first entry; a selection of 2 becomes
		// setHistoryID(2).
		int indexInList;
		if (btnHistory.getSelectedIndex() == -1) 
			indexInList = 0;
		else indexInList = btnHistory.getSelectedIndex();
		VPreview vw = (VPreview)((ScrolledComposite)tbfPreview.getItem(tbfPreview.getSelectionIndex()).getControl()).getContent();
		// The history ID is set before loadHistory so that the view loads the chosen entry.
		vw.setHistoryID(indexInList);
		vw.loadHistory();
	}

    @Override
    protected void initControls()
    {
        // Button row is anchored to the bottom-right corner, and the tab folder fills the rest
        // from the top-left down to the top edge of that row.
        setLayout(new FormLayout());
        FormData formData = new FormData();
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        Composite cmpButtons = new Composite(this, SWT.NONE);
        cmpButtons.setLayoutData(formData);
        // Four columns of equal width, one per button, so the buttons are laid out in a single row
        // of equal size.
        cmpButtons.setLayout(new GridLayout(4, true));
        btnClose = new Button(cmpButtons, SWT.PUSH);
        btnClose.setText(Resources.getString("VPreviewComposite.btnClose"));
        btnClose.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnClose.addSelectionListener(this);
        // The buttons start disabled because no tab exists yet; addObject enables them.
        btnClose.setEnabled(false);
        btnEdit = new Button(cmpButtons, SWT.PUSH);
        btnEdit.setText(Resources.getString("VPreviewComposite.btnEdit"));
        btnEdit.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnEdit.setEnabled(false);
        btnEdit.addSelectionListener(this);
        btnHistory = new ArrowButton(cmpButtons, SWT.NONE);
        btnHistory.setText(Resources.getString("VPreviewComposite.btnHistory"));
        btnHistory.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnHistory.setEnabled(false);
        btnHistory.addSelectionListener(this);
        btnRefresh = new Button(cmpButtons, SWT.NONE);
        btnRefresh.setText(Resources.getString("VPreviewComposite.btnRefresh"));
        btnRefresh.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnRefresh.setEnabled(false);
        btnRefresh.addSelectionListener(this);
        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.top = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        // A bottom attachment to cmpButtons ties the folder's lower edge to the top of the button
        // row.
        formData.bottom = new FormAttachment(cmpButtons);
        tbfPreview = new TabFolder(this, SWT.NONE);
        tbfPreview.addSelectionListener(this);
        tbfPreview.setLayoutData(formData);
        
        // After this registration, edits and deletions of business objects reach
        // businessObjectModified and businessObjectDeleted.
        BusinessObjectEventFactory.addListener(this);
    }
    
    /**
     * Sets the ArrowButton menu to contain a history list of the current VPreviewComposite.
     * @param currentPreview - VPreview object with the history list we are investigating.
     */
    public void setButtonMenu(VPreview currentPreview)
    {
        // The popup is cleared and refilled in list order; an empty history leaves it empty.
        List<String> selectedObjectHistory = currentPreview.getHistory();
        btnHistory.removeAllPopupitems();
        for (String s: selectedObjectHistory)
        	btnHistory.addPopupItem(s);
    }

    /*
     * Učitava podatke u tab.
     */
    private void loadData(final VPreview vw)
    {
    	// Runs the view's load inside a progress runnable, then refreshes the view and rebuilds
    	// the history menu.
    	final VPreview vPreview = vw;
        IRunnableWithProgress r = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor p)
            {
                // A total of -1 is IProgressMonitor.UNKNOWN, so the progress bar shows no fixed
                // amount of work.
                p.beginTask(Resources.getMsgString("Load.Loading"), -1);
                try 
                {
                    vPreview.load(p);
                    p.done();
                }
                catch (SQLException e)
                {
                    p.done();
                    // On a database or not-found error the monitor is finished, the session is
                    // rolled back and the error is reported with the "Load" message.
                    Session.rollback();
                	SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
                }
                catch(ObjectNotFound e) 
                {
                	p.done();
                	Session.rollback();
                	SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
                }
            }
        };
        Operation.run(getShell(), true, r);
        // Refresh and the history menu update run after Operation.run returns, even if the load
        // failed.
        vPreview.refresh();
        setButtonMenu(vPreview);
    }

    /*
     * Dodaje objekt, njegov ekran (tj. Tab) i title taba u TabFolder.
     */
    private void addObject(int objectID, TabItem tbi, ScrolledComposite cmp, VPreview vw)
    {
        // Sets up the shape every other method relies on: the tab's control is the
        // ScrolledComposite and its content is the view.
        tbi.setControl(cmp);
        cmp.setExpandHorizontal(true);
        cmp.setExpandVertical(true);
        cmp.setContent(vw);
        // The minimum scroll size is measured from the view before any data is loaded.
        cmp.setMinSize(vw.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // The ID is set before loadData, and the title is read only after loadData returns, so the
        // tab text comes from the loaded and refreshed view.
        vw.setObjectID(objectID);
        loadData(vw);
        tbi.setText(vw.getTitle());
        // The new tab is selected here, and the buttons are enabled because at least one tab now
        // exists.
        tbfPreview.setSelection(new TabItem[] { tbi });
        cmp.setBounds(tbfPreview.getClientArea()); // GTK does not size the control of the first tab
        btnClose.setEnabled(true);
        btnHistory.setEnabled(true);
        btnEdit.setEnabled(true);
        btnRefresh.setEnabled(true);
    }

    //
    //                    *** IBusinessObjectListener interface *** 
    //
    
    /**
     * Called when an instance of BusinessObject is inserted in a Db.
     * Not implemented in this context.
     * @param object inserted
     * @param data array of additional objects that the inserting service might have had
     */
    public void businessObjectCreated(BusinessObject object, Object... data) { }

    /**
     * Called when an instance of BusinessObject is modified on the Db.
     * Reloads the tab showing the object, if any.
     * @param object modified.
     */
    public void businessObjectModified(BusinessObject object)
    {
        // A tab matches only when the kind of view and the domain class agree and the IDs are
        // equal; for a DomBaptism with ID 7, an open person tab with ID 7 is skipped.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VPersonPreview)
                if(object instanceof DomPerson)
                    if(vw.getObjectID() == object.getId())
                    {
                    	// Only the first matching tab is reloaded; the loop stops there, and the
                    	// add methods keep a second tab for the same object from existing.
                    	loadData(vw);
                        return;
                    }
            if(vw instanceof VBaptismPreview)
                if(object instanceof DomBaptism)
                    if(vw.getObjectID() == object.getId())
                    {
                    	loadData(vw);
                        return;
                    }
            if(vw instanceof VConfirmationPreview)
                if(object instanceof DomConfirmation)
                    if(vw.getObjectID() == object.getId())
                    {
                    	loadData(vw);
                        return;
                    }
            if(vw instanceof VWeddingPreview)
                if(object instanceof DomWedding)
                    if(vw.getObjectID() == object.getId())
                    {
                    	loadData(vw);
                        return;
                    }
            if(vw instanceof VFuneralPreview)
                if(object instanceof DomFuneral)
                    if(vw.getObjectID() == object.getId())
                    {
                    	loadData(vw);
                        return;
                    }
            if(vw instanceof VDonationPreview)
                if(object instanceof DomDonation)
                    if(vw.getObjectID() == object.getId())
                    {
                    	loadData(vw);
                        return;
                    }
        }
    }

    /**
     * Called when an instance of BusinessObject is deleted from the Db.
     * Closes the tab showing the object, if any.
     * @param object deleted.
     */
    public void businessObjectDeleted(BusinessObject object)
    {
        // Uses the same view kind, domain class and ID matching as businessObjectModified, but
        // closes the matching tab instead of reloading it.
        for(TabItem tbi : tbfPreview.getItems())
        {
            VPreview vw = (VPreview)((ScrolledComposite)tbi.getControl()).getContent();
            if(vw instanceof VPersonPreview)
                if(object instanceof DomPerson)
                    if(vw.getObjectID() == object.getId())
                    {
                        // The tab is closed through its current index, so closeTab also updates
                        // the button states.
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
            if(vw instanceof VBaptismPreview)
                if(object instanceof DomBaptism)
                    if(vw.getObjectID() == object.getId())
                    {
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
            if(vw instanceof VConfirmationPreview)
                if(object instanceof DomConfirmation)
                    if(vw.getObjectID() == object.getId())
                    {
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
            if(vw instanceof VWeddingPreview)
                if(object instanceof DomWedding)
                    if(vw.getObjectID() == object.getId())
                    {
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
            if(vw instanceof VFuneralPreview)
                if(object instanceof DomFuneral)
                    if(vw.getObjectID() == object.getId())
                    {
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
            if(vw instanceof VDonationPreview)
                if(object instanceof DomDonation)
                    if(vw.getObjectID() == object.getId())
                    {
                        closeTab(tbfPreview.indexOf(tbi));
                        return;
                    }
        }
    }

    //
    //         interface *** MouseListener *** 
    //
    
    /**
     * Listener dvostrukog klika na tablicu ili text polje osobe.
     */
    @Override
    public void mouseDoubleClick(MouseEvent e)
    {
        // The event source is compared with the widgets of the person view in the selected tab.
        ScrolledComposite c = (ScrolledComposite)tbfPreview.getItem(tbfPreview.getSelectionIndex()).getControl();
        if (c == null) return;
        VPreview vw = (VPreview)c.getContent();
        if (vw instanceof VPersonPreview)
        {
            VPersonPreview vwp = (VPersonPreview)vw;
            // Each branch needs a linked person or a selected table row, so a double click on an
            // empty field or a table with no selection does nothing.
            if (e.getSource() == vwp.getTxtSpouse() && vwp.getSpouse() != null)
                addPerson(vwp.getSpouse().getId());
            else if (e.getSource() == vwp.getTxtFather() && vwp.getFather() != null)
                addPerson(vwp.getFather().getId());
            else if (e.getSource() == vwp.getTxtMother() && vwp.getMother() != null)
                addPerson(vwp.getMother().getId());
            else if (e.getSource() == vwp.getTblChildren() && vwp.getVwrChildren().getSelectedObject() != null)
                addPerson(vwp.getVwrChildren().getSelectedObjectID());
            else if (e.getSource() == vwp.getTblRelatives() && vwp.getVwrRelatives().getSelectedObject() != null)
                addPerson(vwp.getVwrRelatives().getSelectedObjectID());
            else if (e.getSource() == vwp.getTblEvents() && vwp.getVwrEvents().getSelectedObject() != null)
            {
                // The selected event row opens its own record through the matching add method,
                // which reselects the tab if it is already open.
                DomShortEvent event = (DomShortEvent)vwp.getVwrEvents().getSelectedObject();
                // tip događaja: 0 krštenje, 1 potvrda, 2 pogreb, 3 vjenčanje
                switch (event.getType())
                {
                // Event types outside 0 to 3 fall through the switch and open nothing.
                case 0:
                    addBaptism(event.getId());
                    break;
                case 1:
                    addConfirmation(event.getId());
                    break;
                case 2:
                    addFuneral(event.getId());
                    break;
                case 3:
                    addWedding(event.getId());
                    break;
                }
            }
        }
    }

    @Override /**  Dummy metoda. */
    public void mouseDown(MouseEvent e) { }

    @Override /**  Dummy metoda. */
    public void mouseUp(MouseEvent e) { }
    
    private void refreshActiveTab()
    {
    	// Returns quietly when no tab is selected.
    	TabItem[] tabs = tbfPreview.getSelection();
    	if (tabs == null || tabs.length == 0) return;
        final VPreview vw = (VPreview)((ScrolledComposite)tabs[0].getControl()).getContent();
        IRunnableWithProgress r = new IRunnableWithProgress()
        {
            @Override
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException
            {
                try
                {
                	p.beginTask(Resources.getMsgString("Load.Loading"), -1);
                	// On success the monitor is not finished inside the runnable; it is finished
                	// only in the two catch blocks.
                	vw.load(p);
                }
                catch(SQLException ex)
		        {
                	p.done();
                	Session.rollback();
                	SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
		        }
    			catch (ObjectNotFound ex) 
    			{
    				p.done();
    				Session.rollback();
    				// A missing object is reported with the "ObjectNotFound" message, while a
    				// database error uses "Load".
    				SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
    			}
            }
        };
        Operation.run(getShell(), true, r);
    	vw.refresh();
        // Unlike loadData, the tab text is updated here, but the history menu is not rebuilt.
        tabs[0].setText(vw.getTitle());
    }

}

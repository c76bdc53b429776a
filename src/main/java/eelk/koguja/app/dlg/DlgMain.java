/*
 * Builds the application's main window, a single instance created lazily by instance(). open shows
 * the window without blocking and hands over to fireLogin. fireLogin runs the login sequence and
 * closes the window if it does not complete. If it completes without a session, it runs the
 * connection-settings sequence and tries again. With a session it switches to blocking mode, sets
 * the title, loads data and opens once more, returning only when the window closes. close runs the
 * logout sequence first and keeps the window open if logout does not complete. The shell uses a
 * FormLayout that stacks separator, cool bar, client area and status line, and the View menu
 * toggles drive propertyChange, which shows or hides the toolbar and the panels.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.action.MainMenu;
import eelk.koguja.app.action.MainToolBar;
import eelk.koguja.app.seq.SeqLogin;
import eelk.koguja.app.seq.SeqLogout;
import eelk.koguja.app.seq.SeqModifyConnection;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Rakenduse põhiaken
 */
public class DlgMain extends ApplicationWindow implements ControlListener, IPropertyChangeListener {

	private static final Logger logger = LogManager.getLogger(DlgMain.class);

	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static DlgMain instance;

	/**
	 * Cleared only around the close in fireLogin's failure path, so that close then runs logout
	 * without asking for confirmation.
	 */
	private boolean confirmLogout = true;
	private Composite cmpForm;
    private VMain vwMain;

	private DlgMain() {
	    // A null parent shell makes this a top-level window.
	    super(null);
	    addMenuBar();
	    addCoolBar(SWT.FLAT | SWT.WRAP | SWT.RIGHT);
	    addStatusLine();
	    // Non-blocking, so the first super.open in open returns at once and the login sequence can
	    // run over the visible window.
	    setBlockOnOpen(false);
	}
	
	public static DlgMain instance() {
	    if (instance == null) {
	        instance = new DlgMain();
	    }
	    return instance;
	}
	
    public VMain getVMain() {
        return vwMain;
    }

    /**
     * Avamine võtab alates siit üle
     */
    @Override
	public int open() {
	    super.open();
	    return fireLogin();
    }
	
    /**
     * Käivitab kasutaja sisselogimise
     */
    public int fireLogin() {
        SeqLogin seqLogin = new SeqLogin(getShell());
        // Any result other than SeqCompleted, such as a cancelled login, ends the application
        // window with CANCEL.
        if (Sequence.execSequence(seqLogin) != Sequence.SeqResult.SeqCompleted) {
            setBlockOnOpen(false);
            confirmLogout = false;
            // close reads confirmLogout, so it is set to false just for this call and restored
            // right after.
            close();
            confirmLogout = true;
            return CANCEL;
        }
        // Login completed but produced no session: after the connection settings sequence,
        // whatever its result, login is attempted again recursively, and this repeats as long as
        // login completes without a session.
        if (Session.current() == null) {
            SeqModifyConnection seqConnection = new SeqModifyConnection(getShell());
            Sequence.execSequence(seqConnection);
            return fireLogin();
        }
        // Blocking is switched on before the second super.open, so that call runs the event loop
        // and returns only when the window closes; its return code is the result of open.
        setBlockOnOpen(true);
        updateTitle();
        loadInitialData();
        int x = super.open();
        logger.info("Main window closing");
        return x;
    }
	
	/**
	 * Väljumisel logib välja (vajadusel kinnitusega) ja salvestab
	 * põhiakna eelistused
	 */
	@Override
	public boolean close() {
		// Logout runs whenever a session exists, but the user is asked to confirm only when a
		// congregation is also selected and confirmLogout is set.
		boolean doLogout = Session.current() != null;
		boolean confirm = Session.congregation() != null && confirmLogout;
		if (doLogout) {
            Sequence.SeqResult r = Sequence.execSequence(new SeqLogout(getShell(), confirm));
            // An incomplete logout vetoes the close by returning false, and preferences are saved
            // only after a completed logout.
            if (r != Sequence.SeqResult.SeqCompleted) {
                return false;
            }
            getVMain().saveMainPreferences();
		}
		return super.close();
	}

    /**
     * Uuendab tiitliribal lisaks rakenduse nimele ka
     * koguduse nime, mille konteksti töö käib
     */
    public void updateTitle() {
        DomCongregation d = Session.congregation();
        if (d == null) {
            getShell().setText(Resources.getString("VMain.TitleNoSession"));
        } else {
            getShell().setText(
                    MessageFormat.format(Resources.getString("VMain.Title"), d.getName()));
        }
    }

	/**
	 * Kui tööriistariba on nähtav, asetub kliendiala selle alla,
	 * kui see on peidetud, asetub kliendiala separaatori alla
	 */
	@Override 
	public Control createContents(Composite parent) {
	    // The client composite starts at the full shell size with a FillLayout, so VMain, its only
	    // child, fills it.
	    cmpForm = (Composite) super.createContents(parent);
        cmpForm.setLocation(0, 0);
        cmpForm.setSize(getShell().getSize());
        cmpForm.setLayout(new FillLayout());
        
        // Replacing the shell layout with FormLayout lets each bar be attached to its neighbour by
        // the FormData below.
        getShell().setLayout(new FormLayout());
        FormData formData;

        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        try {
            getSeperator1().setLayoutData(formData);
        } catch (NullPointerException e) {
            // Separaatorit ei pruugi olla, siis selle asetust ei määrata
        }
        
        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        // The cool bar hangs from the bottom edge of the separator and spans the full width.
        formData.top = new FormAttachment(getSeperator1());
        formData.right = new FormAttachment(100, 0);
        getCoolBarControl().setLayoutData(formData);
        
        Control statusline = getStatusLineManager().createControl(parent, SWT.BORDER);
        
        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        // The status line is pinned 22 pixels above the bottom edge: in a 600 pixel tall shell its
        // top sits at 578 and its bottom at 600.
        formData.top = new FormAttachment(100, -22);
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        statusline.setLayoutData(formData);
        
        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.top = new FormAttachment(getCoolBarControl());
        formData.right = new FormAttachment(100, 0);
        // The client area fills the space between the cool bar and the status line;
        // setToolbarVisible later retargets only its top attachment.
        formData.bottom = new FormAttachment(statusline, 0);
        cmpForm.setLayoutData(formData);
        
        vwMain = new VMain(cmpForm, SWT.NULL);
		
		// Relayouts the shell whenever the cool bar changes size, see controlResized.
		getCoolBarControl().addControlListener(this);
		
		updateTitle();
		
		getShell().forceActive();
		return cmpForm;
	}

    /**
     * Laadib väärtusi
     */
    private void loadInitialData() {
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                try {
                	vwMain.load(p);
                    p.done();
                } catch (SQLException e) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(e, logger,
                            Resources.getErrString("Load"));
                }
            }
        };
        Operation.run(getShell(), false, r);
        // Runs after Operation.run returns, so the view is redrawn from what the load managed to
        // read; load errors are reported by the handler and do not stop the refresh.
        vwMain.refresh();
    }

	public boolean getToolbarVisible() { return getCoolBarControl().getVisible(); }
	
	public void setToolbarVisible(boolean value) {
		getCoolBarControl().setVisible(value);
		FormData formData = (FormData) cmpForm.getLayoutData();
		// Retargeting top to the separator when the bar is hidden keeps no empty strip where the
		// cool bar was; layout applies the changed attachment.
		formData.top.control = value ? getCoolBarControl() : getSeperator1();
		getShell().layout();
	}

    public void setStatusLineMessage(String msg) {
        getStatusLineManager().setMessage(msg);
    }
    
    /**
     * Ei kasutata
     */
    @Override
    public void controlMoved(ControlEvent e) {
    }

    @Override
    public void controlResized(ControlEvent e) {
        // Only the cool bar's size changes trigger a relayout.
        if (getCoolBarControl().equals(e.getSource())) {
            getShell().layout();
        }
    }
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Only "checked" changes are handled, and only once vwMain exists, since menu actions can
		// fire before createContents. The new value is cast to Boolean. A change from the
		// file-modify action, which is also registered, matches none of the branches.
		if (e.getProperty().equals("checked") && vwMain != null) {
			if (MainMenu.getViewToolbar().equals(e.getSource())) {
				setToolbarVisible((Boolean) e.getNewValue());
		    } else if (MainMenu.getViewSearchPanel().equals(e.getSource())) {
                vwMain.setSearchVisible((Boolean) e.getNewValue());
			} else if (MainMenu.getViewNaviPanel().equals(e.getSource())) {
				vwMain.setNaviVisible((Boolean) e.getNewValue());
			} else if (MainMenu.getViewResultsPanel().equals(e.getSource())) {
				vwMain.setResultsVisible((Boolean) e.getNewValue());	
			} else if (MainMenu.getViewPreviewPanel().equals(e.getSource())) {	
				vwMain.setPreviewVisible((Boolean) e.getNewValue());
			}
		}
	}

	/**
	 * Tööriistaribad
	 */
    @Override
	protected CoolBarManager createCoolBarManager(int style) {
		// Each of the three toolbars gets its own new ToolBarManager from the superclass, using
		// the same style as the cool bar.
		CoolBarManager result = super.createCoolBarManager(style);
		result.add(MainToolBar.createFileToolBar(this,
                super.createToolBarManager(style)));
		result.add(MainToolBar.createEditToolBar(this,
		        super.createToolBarManager(style)));
		result.add(MainToolBar.createPersonToolBar(this,
		        super.createToolBarManager(style)));
		return result;
	}

	/**
	 * Menüü
	 */
    @Override
	protected MenuManager createMenuManager() {
	    MenuManager menu = super.createMenuManager();
		menu.add(MainMenu.createFileMenu(this));
		// This listener registration, and the ones below, route action property changes to
		// propertyChange.
		MainMenu.getActFileModify().addPropertyChangeListener(this);
		menu.add(MainMenu.createEditMenu(this));
		menu.add(MainMenu.createViewMenu(this));
		MainMenu.getViewToolbar().addPropertyChangeListener(this);
        MainMenu.getViewSearchPanel().addPropertyChangeListener(this);
		MainMenu.getViewNaviPanel().addPropertyChangeListener(this);
		MainMenu.getViewResultsPanel().addPropertyChangeListener(this);
		MainMenu.getViewPreviewPanel().addPropertyChangeListener(this);
        menu.add(MainMenu.createReportMenu(this));
        menu.add(MainMenu.createAdminMenu(this));
		menu.add(MainMenu.createHelpMenu(this));
		return menu;
	}
	
    /**
     * Loob olekurea
     */
    @Override
    protected void createStatusLine(Shell shell) {
        // Gives the status line a bordered control on the given shell.
        getStatusLineManager().createControl(shell, SWT.BORDER);
    }
	
}

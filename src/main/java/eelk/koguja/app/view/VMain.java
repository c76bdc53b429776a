/*
 * Builds and runs the main window: a navigation panel on the left, a vertical sash, and an Eclipse
 * compare Splitter that stacks the search, result and preview panels in that order. initControls
 * creates this layout and restores sizes, panel visibility and search mode from the preference
 * store, and saveMainPreferences writes the same keys back. load fetches lookup lists through the
 * DAO classes under a progress monitor, and refresh then pushes them into the search forms, so
 * refresh sees null lists and skips them unless load has run first. Mode changes go to the search,
 * result and navi panels, and double-clicking a row in the current result table adds that record
 * to the preview panel.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.action.MainMenu;
import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MEventLocation;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomEventLocation;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.search.ConfirmationResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.WeddingResult;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.Splitter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;

/**
 * GUI view of the program's main window.
 * 
 */
public class VMain extends View implements SelectionListener, ControlListener,
        ILoad, MouseListener, KeyListener {

    /**
     * Preference keys for the shell's geometry and mode; initControls reads these and
     * saveMainPreferences writes them.
     */
    private static final String MAIN_WIDTH = "main.width";

    private static final String MAIN_HEIGHT = "main.height";

    private static final String MAIN_X = "main.x";

    private static final String MAIN_Y = "main.y";

    private static final String MAIN_MAXIMIZED = "main.maximized";

    private static final String MAIN_MODE = "main.mode";
    
    /**
     * Despite the "height" names, this key and the RESULT_HEIGHT and PREVIEW_HEIGHT keys hold
     * Splitter weights, saved from getWeights and restored through setWeights.
     */
    private static final String SEARCH_SMP_HEIGHT = "search.height";

    private static final String SEARCH_SHOW = "search.show";

    private static final String NAVI_WIDTH = "navi.width";

    private static final String NAVI_SHOW = "navi.show";

    private static final String RESULT_HEIGHT = "result.height";

    private static final String RESULT_SHOW = "result.show";

    private static final String PREVIEW_HEIGHT = "preview.height";

    private static final String PREVIEW_SHOW = "preview.show";

    /**
     * Width to restore when the navi panel is shown again; while the panel is hidden its form
     * width is 1, so its last visible width is kept here instead.
     */
    private int naviWidth;

    /**
     * True only around pack() in initControls, so updateNaviBarWidth ignores any sash selection
     * that arrives during packing.
     */
    private boolean skipResize;

    /**
     * Holds search, result and preview panels as children 0, 1 and 2, which is also the index
     * order of its weight arrays.
     */
    private Splitter shfContentPanels;

    private VNavi vwNavi;

    private Sash shNavi;

    private VSearchComposite vwSearchPanel;

    private VResultComposite vwResultPanel;

    private VPreviewComposite vwPreviewPanel;
    
    /**
     * This list and the lists below are null until load runs; the setters copy each list and put
     * an empty element at index 0.
     */
    private List<DomCongregation> congregations;
    
    private List<DomGroup> groups;
    
    private List<DomEventLocation> eventLocations;
    
    private List<String> eventTypes;
    
    private List<DomAttributeSearch> attributes;
    
    private List<DomDonationType> donationTypes;

    public VMain(Composite parent) {
        this(parent, SWT.NONE);
    }

    public VMain(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Always null, because the main view is not bound to one record; setObjectID ignores its
     * argument.
     */
    @Override
    public Integer getObjectID() {
        return null;
    }

    @Override
    public void setObjectID(Integer id) {
    }
    
    @Override
    public void load(IProgressMonitor monitor) throws SQLException {
        // Six steps in total, one for each lookup list loaded below.
        monitor.beginTask(Resources.getMsgString("Load.Loading"), 6);
        
        // zborove
        monitor.subTask(Resources.getMsgString("LoadingCongregations"));
        setCongregations(MCongregation.listCongregations(null));
        MCongregation.instance().populateCashedCongs();
        monitor.worked(1);
        
        // grupy
        monitor.subTask(Resources.getMsgString("LoadingGroups"));
        // Groups and event locations are scoped to the session's congregation, so
        // Session.current() must already have a congregation set or this throws.
        setGroups(MGroupSwt.listGroups(Session.current().getCongregation().getId()));
        MGroupSwt.instance().populateCashedCongs();
        monitor.worked(2);
        
        // event locations
        monitor.subTask(Resources.getMsgString("LoadingLocations"));
        setEventLocations(MEventLocation.listEventLocations(Session.current().getCongregation().getId()));
        MEventLocation.instance().populateCashedLocations(Session.current().getCongregation().getId());
        monitor.worked(3);
        
        // atributy
        monitor.subTask(Resources.getMsgString("LoadingAttributes"));
        // Assigned directly, so unlike the other lists no empty element is put in front.
        this.attributes = MAttribute.listAttributesForSearch();
        MAttribute.instance().populateCashedSearchAttributes();
        monitor.worked(4);
        
        // liturgical actions
        monitor.subTask(Resources.getMsgString("LoadingEventTypes"));
        // Event types are not read from the database; they are four localized labels in a fixed
        // order: baptism, confirmation, wedding, funeral.
        eventTypes = new ArrayList<String>();
        eventTypes.add(Resources.getString("VPersonSearchAdvanced.cmbEventType.Baptism"));
        eventTypes.add(Resources.getString("VPersonSearchAdvanced.cmbEventType.Confirmation"));
        eventTypes.add(Resources.getString("VPersonSearchAdvanced.cmbEventType.Wedding"));
        eventTypes.add(Resources.getString("VPersonSearchAdvanced.cmbEventType.Funeral"));
        monitor.worked(5);
        
        // donation types
        monitor.subTask(Resources.getMsgString("LoadingDonationTypes"));
        setDonationTypes(MDonationType.listDonationTypes(true));
        monitor.worked(6);
    }

    @Override
    public void refresh() {
        // Hands each loaded list to the search forms that use it; a null list (load not yet run)
        // is skipped, so those forms keep what they had.
        VSearchComposite v = getSearchComposite();
        
        if(congregations != null) {
        	v.vPersonSearchAdvanced.setCongregations(congregations);
        	v.vBaptismSearchAdvanced.setCongregations(congregations);
        	v.vConfirmationSearchAdvanced.setCongregations(congregations);
        	v.vWeddingSearchAdvanced.setCongregations(congregations);
        	v.vFuneralSearchAdvanced.setCongregations(congregations);
        	v.vDonationSearchAdvanced.setCongregations(congregations);
        }
        
        if(eventLocations != null) {
        	v.vBaptismSearchAdvanced.setEventLocations(eventLocations);
        	v.vConfirmationSearchAdvanced.setEventLocations(eventLocations);
        	v.vFuneralSearchAdvanced.setEventLocations(eventLocations);
        	v.vWeddingSearchAdvanced.setEventLocations(eventLocations);
        }
        
        if(groups != null) {
        	v.vDonationSearchAdvanced.setGroups(groups);
        	v.vPersonSearchAdvanced.setGroups(groups);
        	v.vPersonSearchSimple.setGroups(groups);
        }
        
        if(attributes != null)
        	v.vPersonSearchAdvanced.setAttributes(attributes);
        
        if(donationTypes != null)
        	v.vPersonSearchAdvanced.setDonationTypes(donationTypes);
        
        
        if(eventTypes != null)
        	v.vPersonSearchAdvanced.setEventTypes(eventTypes);
        
        
        // Defaults and stored search settings are applied after the lists are in place, so their
        // values are set last.
        v.vDonationSearchAdvanced.setDefaults();
        
        v.loadSearchPrefs();
    }

    /**
     * @return Element hladania ktory je aktualne zobrazeny a aktivny pre vykonanie action
     */
    public SearchMode getMode() {
        // The search panel holds the current mode; the result and navi panels are only told of
        // changes.
        return vwSearchPanel.getMode();
    }

    public void setMode(SearchMode mode) {
        // Returning early on an unchanged mode means the three panels are reconfigured only on a
        // real switch.
        if (getMode() == mode)
            return;
        vwSearchPanel.setMode(mode);
        vwResultPanel.setMode(mode);
        vwNavi.setMode(mode);
    }

    public boolean getSearchVisible() {
        return vwSearchPanel.getVisible();
    }

    public void setSearchVisible(boolean value) {
        if (getSearchVisible() == value)
            return;
        // Hiding goes through the Splitter rather than the control itself, then the menu check
        // item is synced, the splitter is laid out again and the search pane refreshed; the
        // results and preview setters follow the same steps.
        shfContentPanels.setVisible(vwSearchPanel, value);
        MainMenu.getViewSearchPanel().setChecked(value);
        shfContentPanels.layout();
        vwSearchPanel.refreshSearchPane();
    }

    public boolean getNaviVisible() {
        return vwNavi.getVisible();
    }

    /**
     * The navi panel is not in the Splitter, so it collapses by setting its form width to 1; e.g.
     * hiding a 180 px panel stores 180 in naviWidth and sets width 1, and showing it again
     * restores 180.
     */
    public void setNaviVisible(boolean value) {
        if (getNaviVisible() == value)
            return;
        vwNavi.setVisible(value);
        // shNavi can be null because initControls calls this before the sash is created.
        if (shNavi != null)
            shNavi.setEnabled(value);
        MainMenu.getViewNaviPanel().setChecked(value);
        FormData formData = (FormData) vwNavi.getLayoutData();
        if (value)
            formData.width = naviWidth;
        else {
            naviWidth = vwNavi.getSize().x;
            formData.width = 1;
        }
        layout();
    }

    public boolean getResultsVisible() {
        return vwResultPanel.getVisible();
    }

    public void setResultsVisible(boolean value) {
        if (getResultsVisible() == value)
            return;
        shfContentPanels.setVisible(vwResultPanel, value);
        MainMenu.getViewResultsPanel().setChecked(value);
        shfContentPanels.layout();
        vwSearchPanel.refreshSearchPane();
    }

    public boolean getPreviewVisible() {
        return vwPreviewPanel.getVisible();
    }

    public void setPreviewVisible(boolean value) {
        if (getPreviewVisible() == value)
            return;
        shfContentPanels.setVisible(vwPreviewPanel, value);
        MainMenu.getViewPreviewPanel().setChecked(value);
        shfContentPanels.layout();
        vwSearchPanel.refreshSearchPane();
    }

    /**
     * @param mode hladaci mod
     * @return Zoznam vysledkov daneho modu
     */
    public List<Result> getResults(SearchMode mode) {
        // Each mode has its own VResult inside the result composite; this returns that view's full
        // result list.
        return getResultComposite().getResult(mode).getResults();
    }

    /**
     * @return Zoznam vysledkov aktualneho modu
     * 
     * @see VMain#getResults(SearchMode)
     */
    public List<Result> getCurrentResults() {
        return getResults(getMode());
    }

    /**
     * @see VResult#getSelectedResults()
     */
    public List<Result> getSelectedResults(SearchMode mode) {
        return getResultComposite().getResult(mode).getSelectedResults();
    }

    /**
     * @return Zoznam oznacenych vysledkov aktualneho modu
     * 
     * @see VMain#getMode()
     */
    public List<Result> getCurrentSelectedResults() {
        return getSelectedResults(getMode());
    }

    public void controlMoved(ControlEvent e) {
        // EMPTY
    }

    public VSearchComposite getSearchComposite() {
        return vwSearchPanel;
    }

    public VResultComposite getResultComposite() {
        return vwResultPanel;
    }

    public VNavi getVNavi() {
        return vwNavi;
    }

    public VPreviewComposite getPreviewComposite() {
        return vwPreviewPanel;
    }

    /**
     * Only resizes of the search panel matter; e.data goes to updateSearchHeight, which ignores
     * anything but an Integer.
     */
    public void controlResized(ControlEvent e) {
        if (vwSearchPanel == e.getSource())
            updateSearchHeight(e.data);
    }

    public void widgetSelected(SelectionEvent e) {
        // The navi is attached at the left edge with offset 0, so the sash's new x position equals
        // the wanted navi width.
        if (shNavi.equals(e.getSource()))
            updateNaviBarWidth(e.x);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        widgetDefaultSelected(e);
    }

    @Override
    protected void initControls() {
        IPreferenceStore store = Preferences.getStore();

        setLayout(new FormLayout());

        // Navigation bar/area
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.top = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        // A missing or negative stored width leaves the FormData width at its default, so the navi
        // takes its preferred width.
        if (store.contains(NAVI_WIDTH) && store.getInt(NAVI_WIDTH) >= 0) {
            naviWidth = store.getInt(NAVI_WIDTH);
            formData.width = naviWidth;
        }
        vwNavi = new VNavi(this);
        vwNavi.setLayoutData(formData);
        vwNavi.setMain(this);

        if (store.contains(NAVI_SHOW))
            setNaviVisible(store.getBoolean(NAVI_SHOW));
        // When the navi starts hidden, naviWidth is replaced with the stored width, or else the
        // preferred width from computeSize with SWT.DEFAULT (-1) for both axes, so showing it
        // later gives a usable width.
        if (!getNaviVisible())
            if (store.contains(NAVI_WIDTH) && store.getInt(NAVI_WIDTH) >= 0)
                naviWidth = store.getInt(NAVI_WIDTH);
            else
                naviWidth = vwNavi.computeSize(-1, -1).x;

        // boundary between navi and other field
        formData = new FormData();
        // The sash sits on the navi's right edge and the content Splitter on the sash's right
        // edge, so changing the navi width moves both.
        formData.left = new FormAttachment(vwNavi);
        formData.top = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        shNavi = new Sash(this, SWT.VERTICAL);
        shNavi.setLayoutData(formData);
        shNavi.addSelectionListener(this);

        // other content
        formData = new FormData();
        formData.left = new FormAttachment(shNavi);
        formData.top = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        shfContentPanels = new Splitter(this, SWT.VERTICAL);
        shfContentPanels.setLayoutData(formData);
        shfContentPanels.setLayout(new FormLayout());

        vwSearchPanel = new VSearchComposite(shfContentPanels, SWT.BORDER);
        vwSearchPanel.addControlListener(this);

        vwResultPanel = new VResultComposite(shfContentPanels, SWT.BORDER);

        vwPreviewPanel = new VPreviewComposite(shfContentPanels, SWT.BORDER);

        // The mode is stored as an ordinal and checked against the number of constants; any other
        // value falls back to PERSON.
        if (store.contains(MAIN_MODE) && store.getInt(MAIN_MODE) >= 0 &&
            store.getInt(MAIN_MODE) < SearchMode.values().length) {
            setMode(SearchMode.values()[store.getInt(MAIN_MODE)]);
            // Set on the navi directly as well, because setMode returns early when the search
            // panel already reports this mode.
            vwNavi.setMode(SearchMode.values()[store.getInt(MAIN_MODE)]);
        } else
            setMode(SearchMode.PERSON);

        // Equal weights unless a positive stored weight replaces one; e.g. stored search 200, no
        // result key, preview 50 gives {200, 100, 50}.
        int[] weights = new int[] { 100, 100, 100 };
        if (store.contains(SEARCH_SMP_HEIGHT) && store.getInt(SEARCH_SMP_HEIGHT) > 0)
            weights[0] = store.getInt(SEARCH_SMP_HEIGHT);
        
        if (store.contains(SEARCH_SHOW))
            setSearchVisible(store.getBoolean(SEARCH_SHOW));
        
        if (store.contains(RESULT_HEIGHT) && store.getInt(RESULT_HEIGHT) > 0)
            weights[1] = store.getInt(RESULT_HEIGHT);
        
        if (store.contains(RESULT_SHOW))
            setResultsVisible(store.getBoolean(RESULT_SHOW));
        
        if (store.contains(PREVIEW_HEIGHT) && store.getInt(PREVIEW_HEIGHT) > 0)
            weights[2] = store.getInt(PREVIEW_HEIGHT);
        
        if (store.contains(PREVIEW_SHOW))
            setPreviewVisible(store.getBoolean(PREVIEW_SHOW));

        // Weights are applied after visibility has been restored for all three panels.
        shfContentPanels.setWeights(weights);

        skipResize = true;
        pack();
        skipResize = false;

        // Size, location and maximized state are set after pack(), so the stored geometry
        // overrides the packed size.
        if (store.contains(MAIN_WIDTH) && store.contains(MAIN_HEIGHT))
            getShell().setSize(store.getInt(MAIN_WIDTH), store.getInt(MAIN_HEIGHT));
        if (store.contains(MAIN_X) && store.contains(MAIN_Y))
            getShell().setLocation(store.getInt(MAIN_X), store.getInt(MAIN_Y));
        if (store.contains(MAIN_MAXIMIZED))
            getShell().setMaximized(store.getBoolean(MAIN_MAXIMIZED));
        
        // nastavenie mouse listenra na vsetky tabulky pre preview
        for(VResult vw : vwResultPanel.getLstResult())
        	vw.getTblResult().addMouseListener(this);
        
        // VSearch panel refresh
        vwSearchPanel.refreshSearchPane();
    }

    /**
     * Metoda pre ulozenie hodnot GUI komponentov a info o rozmeroch main okna aplikacie do konfiguracneho suboru.
     */
    public void saveMainPreferences() {
        IPreferenceStore store = Preferences.getStore();
        store.setValue(MAIN_WIDTH, getShell().getSize().x);
        store.setValue(MAIN_HEIGHT, getShell().getSize().y);
        store.setValue(MAIN_X, getShell().getLocation().x);
        store.setValue(MAIN_Y, getShell().getLocation().y);
        store.setValue(MAIN_MAXIMIZED, getShell().getMaximized());
        // Stored as ordinal(), which must match the index lookup in initControls.
        store.setValue(MAIN_MODE, getMode().ordinal()); // cislo rezimu podla SearchMode
        store.setValue(NAVI_SHOW, getNaviVisible());
        // naviWidth is saved instead of the current size, so a hidden navi records its last
        // visible width rather than 1.
        store.setValue(NAVI_WIDTH, naviWidth);
        store.setValue(SEARCH_SHOW, getSearchVisible());
        store.setValue(RESULT_SHOW, getResultsVisible());
        store.setValue(PREVIEW_SHOW, getPreviewVisible());

        // Assumes exactly three weights, in splitter child order: search, result, preview.
        int[] weights = shfContentPanels.getWeights();
        store.setValue(SEARCH_SMP_HEIGHT, weights[0]);
        store.setValue(RESULT_HEIGHT, weights[1]);
        store.setValue(PREVIEW_HEIGHT, weights[2]);
    }

    /**
     * Aktualizuje sirku panela pre navigaciu.
     * @param width - sirka panela
     */
    private void updateNaviBarWidth(int width) {
        if (skipResize)
            return;
        // naviWidth changes only while the navi is visible, so a drag while it is hidden changes
        // the layout but keeps the remembered width.
        if (getNaviVisible())
            naviWidth = width;
        ((FormData) vwNavi.getLayoutData()).width = width;
        layout();
    }
    
    /***
     * Prida do preview objekty zo zoznamu vysledkov
     * @param results
     * @param count maximalny pocet objektov ktore prida do preview
     */
    public void addObjectPreview(List<Result> results, int count) {
    	
    	// Adds at most count items from the start of the list; e.g. count 1 with three results
    	// adds only the first, and an empty list adds nothing.
    	int upperBound = Math.min(count, results.size());
    	
    	for(int i = 0; i < upperBound; i++) {
    		Result result = results.get(i);

    		// Each result type goes by id to its matching preview method; a Result of any other
    		// type is passed over.
    		if (result instanceof PersonResult) {
    			vwPreviewPanel.addPerson(result.getId());
    		} else if (result instanceof BaptismResult) {
    			vwPreviewPanel.addBaptism(result.getId());
    		} else if (result instanceof ConfirmationResult) {
    			vwPreviewPanel.addConfirmation(result.getId());
    		} else if (result instanceof FuneralResult) {
    			vwPreviewPanel.addFuneral(result.getId());
    		} else if (result instanceof WeddingResult) {
    			vwPreviewPanel.addWedding(result.getId());
    		} else if (result instanceof DonationResult) {
    			vwPreviewPanel.addDonation(result.getId());
    		}
    	}
    }
    
    /**
     * Dvojklik na hlavnu tabulku prida prvy vybrany objekt do preview komponentu.
     * Ak objekt nie je vybrany, tak akcia sa nevykonava.
     */
	@Override
	public void mouseDoubleClick(MouseEvent e) {

		// initControls attaches this listener to every result table, but only a double-click on
		// the current mode's table acts, and count 1 limits it to the first selected result.
		if(e.getSource().equals(vwResultPanel.getCurrent().getTblResult())) {
			addObjectPreview(vwResultPanel.getCurrent().getSelectedResults(), 1);
		}
	}
	
	

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * * * * * * * * * * * * Nepouzivane * * * * * * * * * * * * * * * * * 
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 */
	
	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void mouseDown(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	
	
    private void updateSearchHeight(Object height) {
        // Turns the search panel's new pixel height into Splitter weights, taking the result
        // panel's height from what is left over; nothing changes unless hs and hp are positive and
        // hr is not negative.
        if (height != null && height instanceof Integer) {
            int[] weights = shfContentPanels.getWeights();
            int hs = (Integer) height, hr = vwResultPanel.getSize().y, hp = vwPreviewPanel.getSize().y;
            if (hs > 0 && hr >= 0 && hp > 0) {
                if (vwResultPanel.getVisible()) {
                    // Example: search 200, result 300, preview 100 and new hs 250 gives hr = 600 -
                    // 250 - 100 = 250 and weights {256, 244, 99}.
                    hr = vwSearchPanel.getSize().y + vwResultPanel.getSize().y + vwPreviewPanel.getSize().y - hs - hp;
                    // When the search panel takes the whole height, space comes out of the
                    // preview; e.g. total 400, hs 350, hp 100 gives hr = -50, then hp = 19 and hr
                    // = 30, so weights {356, 24, 18}.
                    if (hr <= 0) {
                        hp += hr - 31;
                        hr = 30;
                    }
                    weights[0] = hs + 6;
                    weights[1] = hr - 6;
                    weights[2] = hp - 1;
                } else {
                    // With results hidden, the preview gets the splitter height minus hs and the
                    // result weight stays as it was.
                    weights[0] = hs + 6;
                    weights[2] = shfContentPanels.getSize().y - hs;
                }
                shfContentPanels.setWeights(weights);
            }
        }
    }
    
    

	/**
	 * Copies the groups into a new list with an empty DomGroup at index 0, so the list is one
	 * longer than the input, which is not changed; a null argument makes addAll throw
	 * NullPointerException.
	 */
	public void setGroups(List<DomGroup> groups) {
		this.groups = new ArrayList<DomGroup>();
		this.groups.addAll(groups);
		this.groups.add(0, new DomGroup());
	}

	/**
	 * Same copy pattern as setGroups: an empty DomCongregation at index 0 ahead of the loaded
	 * entries.
	 */
	private void setCongregations(List<DomCongregation> congregations) {
		this.congregations = new ArrayList<DomCongregation>();
		this.congregations.addAll(congregations);
		this.congregations.add(0, new DomCongregation());
	}

	private void setEventLocations(List<DomEventLocation> eventLocations) {
		this.eventLocations = new ArrayList<DomEventLocation>();
		this.eventLocations.addAll(eventLocations);
		this.eventLocations.add(0, new DomEventLocation());
	}

	private void setDonationTypes(List<DomDonationType> donationTypes) {
		// Presized for the input; the inserted empty element makes it one longer than that size.
		this.donationTypes = new ArrayList<DomDonationType>(donationTypes.size());
		this.donationTypes.addAll(donationTypes);
		this.donationTypes.add(0, new DomDonationType());
	}

	/**
	 * Enumeration of all the modes of the search.
	 */
    public enum SearchMode {
        /**
         * The mode numbers match the ordinals in declaration order, and the stored main.mode is an
         * ordinal, so reordering these constants changes what a saved value restores.
         */
        BAPTISM(0, "baptism"),
        CONFIRMATION(1, "confirmation"),
        DONATION(2, "donation"),
        FUNERAL(3, "funeral"),
        PERSON(4, "person"),
        WEDDING(5, "wedding");

        private final int mode;

        /**
         * Lowercase label returned by getName, separate from Enum.name(), which returns the
         * upper-case constant name.
         */
        private final String name;

        private SearchMode(int mode, String name) {
            this.mode = mode;
            this.name = name;
        }

        public int getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }
    }
}

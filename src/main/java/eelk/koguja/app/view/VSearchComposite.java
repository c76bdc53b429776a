/*
 * Hosts the search side of the main window: per record type (person, baptism, confirmation,
 * wedding, funeral, donation) it builds a simple and an advanced search pane, stacks them, and
 * shows the one picked by the current mode and simple/advanced flag. The mode and flag setters
 * swap the visible pane and refresh its history and typical-search menus. Search buttons and Enter
 * build a SeqSearch for the mode's DAO and run it into the current result view, with the popup
 * choice deciding how hits merge with existing results. Advanced-pane history is saved to and
 * restored from the preference store.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.gui.ArrowButton;
import eelk.koguja.app.gui.StackLayout;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqSearch;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.app.view.VResult.ResultMode;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.IndividualEventExpression;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class VSearchComposite extends View
    implements SelectionListener, KeyListener {
  private static final Logger logger =
      LogManager.getLogger(VSearchComposite.class);

	/**
	 * The public pane fields are the same objects held by lstSimpleSearch and lstAdvancedSearch,
	 * so the typed getters and the index-based get return identical panes.
	 */
	public VPersonSearchAdvanced       vPersonSearchAdvanced;
	public VPersonSearchSimple         vPersonSearchSimple;
	public VBaptismSearchAdvanced      vBaptismSearchAdvanced;
	public VBaptismSearchSimple        vBaptismSearchSimple;
	public VConfirmationSearchAdvanced vConfirmationSearchAdvanced;
	public VConfirmationSearchSimple   vConfirmationSearchSimple;
	public VWeddingSearchAdvanced      vWeddingSearchAdvanced;
	public VWeddingSearchSimple        vWeddingSearchSimple;
	public VFuneralSearchAdvanced      vFuneralSearchAdvanced;
	public VFuneralSearchSimple        vFuneralSearchSimple;
	public VDonationSearchAdvanced     vDonationSearchAdvanced;
	public VDonationSearchSimple       vDonationSearchSimple;
	
	/**
	 * Starts true at the end of initControls; changed only through setSimple so that pane, buttons
	 * and menus stay in step.
	 */
	private boolean isSimple;
	/**
	 * Null until setMode is first called; get then returns null, so most refresh and search paths
	 * need a mode to be set first.
	 */
	private SearchMode mode;
	
	private ScrolledComposite cmpAllScr;
	private Composite cmpAll;
	private Composite cmpModeButtons;
	private Button btnShowSimple;
	private Button btnShowAdv;
	private Composite cmpSearch;
	private Composite cmpSrchButtons;
	
	private Composite cmpSmplSearchButtons;
	private ArrowButton btnSmplSearch;
	private Button btnClearSmpl;

	private Composite cmpAdvSearchButtons;
	private ArrowButton btnTypicals;
	private ArrowButton btnHistory;
	private ArrowButton btnAdvSearch;
	private Button btnClearAdv;

	/**
	 * laySearch shows exactly one search pane inside cmpSearch; layButtons shows either the simple
	 * or the advanced button group inside cmpSrchButtons.
	 */
	private StackLayout laySearch;
	private StackLayout layButtons;
	
	/**
	 * Indexed by SearchMode.getMode(), so each slot must hold the pane for the mode with that
	 * index.
	 */
	private List<VSimpleSearch<? extends Expression>> lstSimpleSearch;
	private List<VAdvancedSearch<? extends Expression>> lstAdvancedSearch;
	
	public VSearchComposite(Composite parent) { this(parent, 0); }
	
	public VSearchComposite(Composite parent, int style) {
		super(parent, style);
	}

	public boolean isSimple() { return isSimple; }
	public void setSimple(boolean simple) {
		// Calling with the current value does nothing, so the field copy and refreshes run only on
		// a real switch.
		if(simple==isSimple()) return;
		isSimple=simple;
		// Runs after the flag flips, so the pane being shown becomes the copy target and the
		// hidden pane the source.
		copySearchData();
		refreshButtons();
		refreshSearchPane();
		refreshHistoryMenu();
		refreshStandardMenu();
	}
	
	public SearchMode getMode() { return mode; }
	public void setMode(VMain.SearchMode mode) {
		// Compares mode indexes, not references, so a repeated mode skips the refresh; the first
		// call always proceeds because the stored mode is null.
		if(getMode()!=null && getMode().getMode()==mode.getMode())
			return;
		this.mode=mode;
		refreshSearchPane();
		refreshHistoryMenu();
		refreshStandardMenu();
	}

	public VSearch<? extends Expression> getCurrent() {
		return get(getMode(), isSimple());
	}

	public VSearch<PersonExpression> getPerson() {
		return isSimple() ? vPersonSearchSimple : vPersonSearchAdvanced;
	}

	public VSearch<BaptismExpression> getBaptism() {
		return isSimple() ? vBaptismSearchSimple : vBaptismSearchAdvanced;
	}

	public VSearch<ConfirmationExpression> getConfirmation() {
		return isSimple() ? vConfirmationSearchSimple : vConfirmationSearchAdvanced;
	}
	
	public VSearch<WeddingExpression> getWedding() {
		return isSimple() ? vWeddingSearchSimple : vWeddingSearchAdvanced;
	}
	
	public VSearch<FuneralExpression> getFuneral() {
		return isSimple() ? vFuneralSearchSimple : vFuneralSearchAdvanced;
	}
	
	public VSearch<DonationExpression> getDonation() {
		return isSimple() ? vDonationSearchSimple : vDonationSearchAdvanced;
	}
	
	/**
	 * Returns null for a null mode; otherwise looks up the pane by the mode's index in the list
	 * matching the simple flag.
	 */
	public VSearch<? extends Expression> get(SearchMode m, boolean simple) {
		if(m==null) return null;
		return simple?lstSimpleSearch.get(m.getMode()):lstAdvancedSearch.get(m.getMode());
	}
	
	/**
	 * Picks the pane, DAO singleton and result-message key for the current mode; with no matching
	 * mode seqSearch stays null and nothing runs.
	 */
	private void doSearch(ResultMode resultMode) {
		SeqSearch<?,?> seqSearch=null;
		// Results always go to the result view the main dialog is showing at this moment.
		VResult vResult=DlgMain.instance().getVMain().getResultComposite().getCurrent();
		if(getMode()==SearchMode.PERSON) seqSearch=new SeqSearch<>(getPerson(), vResult, MPersonSwt.instance(), resultMode, "Found.Persons");
		else if(getMode()==SearchMode.BAPTISM) seqSearch=new SeqSearch<>(getBaptism(), vResult, MBaptism.instance(), resultMode, "Found.Baptisms");
		else if(getMode()==SearchMode.CONFIRMATION) seqSearch=new SeqSearch<>(getConfirmation(), vResult, MConfirmation.instance(), resultMode, "Found.Confirmations");
		else if(getMode()==SearchMode.WEDDING) seqSearch=new SeqSearch<>(getWedding(), vResult, MWedding.instance(), resultMode, "Found.Weddings");
		else if(getMode()==SearchMode.FUNERAL) seqSearch=new SeqSearch<>(getFuneral(), vResult, MFuneral.instance(), resultMode, "Found.Funerals");
		else if(getMode()==SearchMode.DONATION) seqSearch=new SeqSearch<>(getDonation(), vResult, MDonation.instance(), resultMode, "Found.Donations");
		
		if(seqSearch!=null) Sequence.execSequence(seqSearch);
	}

  public void widgetSelected(SelectionEvent e) {
    // Any throwable raised by a handler is only logged, so a failing search or load leaves the UI
    // running without an error dialog.
    try {
      if (btnShowAdv == e.getSource()) {
        setSimple(false);
      } else if (btnShowSimple == e.getSource()) {
        setSimple(true);
      } else if (btnSmplSearch == e.getSource()) {
        doSearch(btnSmplSearch.getSelectedIndex());
      } else if (btnAdvSearch == e.getSource()) {
        doSearch(btnAdvSearch.getSelectedIndex());
      } else if (btnHistory == e.getSource()) {
        // A negative index means no popup entry was chosen, so the first history entry is loaded.
        if (btnHistory.getSelectedIndex() < 0) {
          loadHistory(0);
        } else {
          loadHistory(btnHistory.getSelectedIndex());
        }
      } else if (btnClearSmpl == e.getSource() || btnClearAdv == e.getSource()) {
        // Both clear buttons act on whichever pane is shown, not on a fixed one.
        getCurrent().clearFields();
      } else if (btnTypicals == e.getSource()) {
        if (btnTypicals.getSelectedIndex() < 0) {
          loadStandard(0);
        } else {
          loadStandard(btnTypicals.getSelectedIndex());
        }
      }
    } catch (Throwable ex) {
      logger.error(ex);
    }
  }

  /**
   * Maps the popup index to a result mode; the entries were added in the order clear, keep,
   * intersect, subtract, so index 2 gives IntersectExisting. An index of -1 behaves like 0, and
   * any other value such as 4 does nothing.
   */
  private void doSearch(int index) {
    switch (index) {
      case -1 :
      case 0 :
        doSearch(ResultMode.ClearExisting);
        break;
      case 1 :
        doSearch(ResultMode.KeepExisting);
        break;
      case 2 :
        doSearch(ResultMode.IntersectExisting);
        break;
      case 3 :
        doSearch(ResultMode.Subtract);
        break;
      default :
        break;
    }
  }

	public void widgetDefaultSelected(SelectionEvent e) {		
	}

	private void loadHistory(int selectedIndex) {
		// Raw VSearch lets the call go through without knowing the pane's expression type.
		VSearch vw=getCurrent();
		vw.loadHistoryItem(selectedIndex);
	}
	
	private void loadStandard(int selectedIndex) {
		VSearch vw=getCurrent();
		vw.loadStandardItem(selectedIndex);
	}

	/**
	 * Rebuilds the popup from scratch each time, listing the current pane's history expressions
	 * through their toString.
	 */
	public void refreshHistoryMenu() {
		btnHistory.removeAllPopupitems();
		for(Expression e : getCurrent().getHistory())
			btnHistory.addPopupItem(e.toString());
	}

	public void refreshStandardMenu() {
		btnTypicals.removeAllPopupitems();
		for(Expression e : getCurrent().getStandard())
			btnTypicals.addPopupItem(e.toString());
	}
	
	/**
	 * Brings the current pane forward, then sizes the scroll area; with a null mode c is null and
	 * this fails, so a mode must be set beforehand.
	 */
	protected void refreshSearchPane() {
		VSearch<? extends Expression> c=get(getMode(), isSimple());
		c.updateControls();;
		laySearch.topControl=c;
		layButtons.topControl=isSimple()?cmpSmplSearchButtons:cmpAdvSearchButtons;
		// The preferred size is measured before layout and becomes the scroll minimum, so the
		// scroll bars appear when the area is smaller than the stacked content.
		Point p=cmpAll.computeSize(-1, -1);
		cmpSearch.layout();
		cmpSrchButtons.layout();
		cmpAll.layout();
		cmpAllScr.setMinSize(p);
		
		// The preferred height travels in Event.data so Resize listeners can adjust the space
		// given to this composite.
		Event e=new Event();
		e.data=p.y;
		notifyListeners(SWT.Resize, e);
	}
	
	protected void refreshButtons() {
		boolean simple=isSimple();
		// Exactly one arrow shows: the down arrow in simple mode to open the advanced pane, the up
		// arrow otherwise.
		btnShowAdv.setVisible(simple);
		btnShowSimple.setVisible(!simple);
	}
	
	/**
	 * Does nothing when no preference store is available; only advanced panes are saved.
	 */
	public void storeSearchPrefs() {
		IPreferenceStore store=Preferences.getStore();
		if(store==null) return;
		
		for(VSearch<? extends Expression> searchPane : lstAdvancedSearch) {
			List<? extends Expression> historyList = searchPane.getHistory();
			// An empty history writes nothing, so keys stored earlier for that mode stay as they
			// were.
			if(historyList.isEmpty()) continue;
			
			// At most ten entries are saved; with twelve history items, n is 10 and keys .0 to .9
			// get the encodings of the first ten.
			int n=Math.min(historyList.size(), 10);
			for(int i=0; i<n; ++i) {
				// Keys read "search.", then the mode name, then the index, the same form
				// loadSearchPrefs reads back.
				String pref=MessageFormat.format("search."+searchPane.getMode().getName()+".{0}", i);
				Expression e=historyList.get(i);
				store.setValue(pref, e.encode());
			}
		}
	}
	
	/**
	 * Reads indexes 0 to 9 in order for each advanced pane and hands each encoded string to the
	 * pane; missing keys are skipped, not treated as the end.
	 */
	public void loadSearchPrefs() {
		IPreferenceStore store=Preferences.getStore();
		if(store==null) return;
		
		for(VSearch<? extends Expression> searchPane : lstAdvancedSearch) {
			for(int i=0; i<10; ++i) {
				String name=MessageFormat.format("search."+searchPane.getMode().getName()+".{0}", i);
				if(store.contains(name)) {
					String value=store.getString(name);
					searchPane.addEncodedHistoryItem(value);
				}
			}
		}
	}

	/**
	 * Builds FillLayout, then a scrolled composite whose single content has a three-column grid:
	 * mode arrows, the stacked search panes, and the stacked button groups.
	 */
	@Override protected void initControls() {
		setLayout(new FillLayout());
		cmpAllScr=new ScrolledComposite(this, SWT.V_SCROLL|SWT.H_SCROLL);
		// Expanding both ways lets the content fill the viewport, with the minimum size set later
		// in refreshSearchPane deciding when scrolling starts.
		cmpAllScr.setExpandHorizontal(true);
		cmpAllScr.setExpandVertical(true);
		cmpAll=new Composite(cmpAllScr, SWT.NONE);
		cmpAll.setLayout(new GridLayout(3, false));
		cmpAllScr.setContent(cmpAll);
		
		cmpModeButtons=new Composite(cmpAll, SWT.NONE);
		cmpModeButtons.setLayout(new FormLayout());
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		cmpModeButtons.setLayoutData(gridData);

		cmpSearch=new Composite(cmpAll, SWT.NONE);
		gridData=new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_BEGINNING);
		cmpSearch.setLayoutData(gridData);
		laySearch=new StackLayout(false);
		cmpSearch.setLayout(laySearch);
		
    layButtons=new StackLayout(false);
		cmpSrchButtons=new Composite(cmpAll, SWT.NONE);
		cmpSrchButtons.setLayout(layButtons);
		gridData=new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		cmpSrchButtons.setLayoutData(gridData);

		// Button groups must exist before the panes, and panes before the lists; both pane sets
		// share cmpSearch so laySearch can switch among all twelve.
		initButtons();
		initSimpleSearch();
		initAdvSearch();
		
		// Set directly rather than through setSimple, which would try to copy data and refresh
		// with no mode yet.
		isSimple=true;
	}

  private void initButtons() {
    // Both arrows get the same top-left attachment so they occupy one spot; refreshButtons keeps
    // only one visible.
    FormData formData = new FormData();
    formData.left = new FormAttachment(0, 0);
    formData.top = new FormAttachment(0, 0);
    btnShowSimple = new Button(cmpModeButtons, SWT.ARROW | SWT.UP);
    btnShowSimple.setLayoutData(formData);
    btnShowSimple.setVisible(false);
    btnShowSimple.addSelectionListener(this);

    formData = new FormData();
    formData.left = new FormAttachment(0, 0);
    formData.top = new FormAttachment(0, 0);
    btnShowAdv = new Button(cmpModeButtons, SWT.ARROW | SWT.DOWN);
    btnShowAdv.setLayoutData(formData);
    btnShowAdv.setVisible(true);
    btnShowAdv.addSelectionListener(this);

    // Shared by every search-group button so they fill their grid cells.
    int gridStyle = GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING;

    cmpSmplSearchButtons = new Composite(cmpSrchButtons, SWT.NONE);
    cmpSmplSearchButtons.setLayout(new GridLayout(2, true));

    cmpAdvSearchButtons = new Composite(cmpSrchButtons, SWT.NONE);
    cmpAdvSearchButtons.setLayout(new GridLayout(1, false));

    // The popup entries here are what getSelectedIndex is measured against in doSearch(int), so
    // their order matters.
    btnSmplSearch = new ArrowButton(cmpSmplSearchButtons, SWT.PUSH);
    btnSmplSearch.setText(Resources.getGenString("Search"));
    GridData gridData = new GridData(gridStyle);
    btnSmplSearch.setLayoutData(gridData);
    btnSmplSearch.addSelectionListener(this);
    btnSmplSearch
        .addPopupItem(Resources.getString("VSearchComposite.SearchClearExisting"));
    btnSmplSearch
        .addPopupItem(Resources.getString("VSearchComposite.SearchKeepExisting"));
    btnSmplSearch.addPopupItem(
        Resources.getString("VSearchComposite.SearchIntersectExisting"));
    btnSmplSearch.addPopupItem(Resources.getString("VSearchComposite.Subtract"));

    btnClearSmpl = new Button(cmpSmplSearchButtons, SWT.PUSH);
    btnClearSmpl.setText(Resources.getGenString("Clear"));
    gridData = new GridData(gridStyle);
    btnClearSmpl.setLayoutData(gridData);
    btnClearSmpl.addSelectionListener(this);

    btnAdvSearch = new ArrowButton(cmpAdvSearchButtons, SWT.PUSH);
    btnAdvSearch.setText(Resources.getGenString("Search"));
    gridData = new GridData(gridStyle);
    btnAdvSearch.setLayoutData(gridData);
    btnAdvSearch.addSelectionListener(this);
    btnAdvSearch
        .addPopupItem(Resources.getString("VSearchComposite.SearchClearExisting"));
    btnAdvSearch.addPopupItem(Resources.getString("VSearchComposite.SearchKeepExisting"));
    btnAdvSearch.addPopupItem(
        Resources.getString("VSearchComposite.SearchIntersectExisting"));
    btnAdvSearch.addPopupItem(Resources.getString("VSearchComposite.Subtract"));

    btnClearAdv = new Button(cmpAdvSearchButtons, SWT.PUSH);
    btnClearAdv.setText(Resources.getGenString("Clear"));
    gridData = new GridData(gridStyle);
    btnClearAdv.setLayoutData(gridData);
    btnClearAdv.addSelectionListener(this);

    btnTypicals = new ArrowButton(cmpAdvSearchButtons, SWT.NONE);
    btnTypicals.setText(Resources.getString("VSearchComposite.btnTypicals"));
    gridData = new GridData(gridStyle);
    btnTypicals.setLayoutData(gridData);
    // Typical-search and history buttons start hidden; nothing in this class makes them visible.
    btnTypicals.setVisible(false);
    btnTypicals.addSelectionListener(this);

    btnHistory = new ArrowButton(cmpAdvSearchButtons, SWT.PUSH);
    btnHistory.setText(Resources.getString("VSearchComposite.btnHistory"));
    gridData = new GridData(gridStyle);
    btnHistory.setLayoutData(gridData);
    btnHistory.setVisible(false);
    btnHistory.addSelectionListener(this);
  }
  
  private void initSimpleSearch() {
    vPersonSearchSimple = new VPersonSearchSimple(cmpSearch);
    // Registered panes receive this object for their submit-on-Enter handling, which ends in
    // keyPressed.
    vPersonSearchSimple.registerSubmitOnEnter(this);

    vBaptismSearchSimple = new VBaptismSearchSimple(cmpSearch);
    vBaptismSearchSimple.registerSubmitOnEnter(this);

    vConfirmationSearchSimple = new VConfirmationSearchSimple(cmpSearch);
    vConfirmationSearchSimple.registerSubmitOnEnter(this);

    vWeddingSearchSimple = new VWeddingSearchSimple(cmpSearch);

    vFuneralSearchSimple = new VFuneralSearchSimple(cmpSearch);
    vFuneralSearchSimple.registerSubmitOnEnter(this);

    vDonationSearchSimple = new VDonationSearchSimple(cmpSearch);
    vDonationSearchSimple.registerSubmitOnEnter(this);

    lstSimpleSearch = new ArrayList<>();
    // ArrayList.set only replaces existing slots, so the list is filled before the panes are
    // placed at their mode indexes.
    Util.fill(lstSimpleSearch, 6);
    lstSimpleSearch.set(SearchMode.PERSON.getMode(), vPersonSearchSimple);
    lstSimpleSearch.set(SearchMode.BAPTISM.getMode(), vBaptismSearchSimple);
    lstSimpleSearch
        .set(SearchMode.CONFIRMATION.getMode(), vConfirmationSearchSimple);
    lstSimpleSearch.set(SearchMode.WEDDING.getMode(), vWeddingSearchSimple);
    lstSimpleSearch.set(SearchMode.FUNERAL.getMode(), vFuneralSearchSimple);
    lstSimpleSearch.set(SearchMode.DONATION.getMode(), vDonationSearchSimple);
  }
  
  private void initAdvSearch() {
    vPersonSearchAdvanced = new VPersonSearchAdvanced(cmpSearch);
    vBaptismSearchAdvanced = new VBaptismSearchAdvanced(cmpSearch);
    vConfirmationSearchAdvanced = new VConfirmationSearchAdvanced(cmpSearch);
    vWeddingSearchAdvanced = new VWeddingSearchAdvanced(cmpSearch);
    vFuneralSearchAdvanced = new VFuneralSearchAdvanced(cmpSearch);
    vDonationSearchAdvanced = new VDonationSearchAdvanced(cmpSearch);

    // Same index layout as the simple list, so get can use one mode index for either list.
    lstAdvancedSearch = new ArrayList<VAdvancedSearch<? extends Expression>>(
        6);
    Util.fill(lstAdvancedSearch, 6);
    lstAdvancedSearch.set(SearchMode.PERSON.getMode(), vPersonSearchAdvanced);
    lstAdvancedSearch.set(SearchMode.BAPTISM.getMode(), vBaptismSearchAdvanced);
    lstAdvancedSearch.set(SearchMode.CONFIRMATION.getMode(),
        vConfirmationSearchAdvanced);
    lstAdvancedSearch.set(SearchMode.WEDDING.getMode(), vWeddingSearchAdvanced);
    lstAdvancedSearch.set(SearchMode.FUNERAL.getMode(), vFuneralSearchAdvanced);
    lstAdvancedSearch.set(SearchMode.DONATION.getMode(), vDonationSearchAdvanced);
  }
	
	/**
	 * Carries the fields both pane kinds share into the pane being shown, then reloads that pane
	 * so the copied values appear.
	 */
	private void copySearchData() {
		Expression expNew=get(getMode(), isSimple()).getExp();
		Expression expOld=get(getMode(), !isSimple()).getExp();
		
		// The target expression is cast to the source's type, relying on both panes of one mode
		// using the same expression class.
		if(expOld instanceof IndividualEventExpression) {
			IndividualEventExpression eold=(IndividualEventExpression)expOld;
			IndividualEventExpression enew=(IndividualEventExpression)expNew;
			// Individual events carry first and last name; weddings carry bride and groom last
			// names; other expression types carry nothing over.
			enew.firstName=eold.firstName;
			enew.lastName=eold.lastName;
			
			((VSearch)get(getMode(), isSimple())).loadExp(expNew);
		} else if(expOld instanceof WeddingExpression) {
			WeddingExpression eold=(WeddingExpression)expOld;
			WeddingExpression enew=(WeddingExpression)expNew;
			enew.brideLastName=eold.brideLastName;
			enew.groomLastName=eold.groomLastName;
			
			((VSearch)get(getMode(), isSimple())).loadExp(expNew);
		}
	}

	public void keyPressed(KeyEvent keyEvent) {
		// Enter searches with the popup choice of the search button now shown, so a chosen merge
		// mode also applies to keyboard searches.
		if(keyEvent.keyCode==SWT.CR) {
			doSearch(isSimple()?btnSmplSearch.getSelectedIndex():btnAdvSearch.getSelectedIndex());
		}
	}

	public void keyReleased(KeyEvent keyEvent) {
	}
}

package eelk.koguja.app.view;

import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.util.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Navigation panel of the main window: one button for each kind of record.
 * Pressing a button switches the main window to that search mode; the
 * button of the current mode stays pressed.
 */
public class VNavi extends View implements SelectionListener {

	/** the modes in the order of the buttons */
	private static final SearchMode[] MODES = { SearchMode.PERSON, SearchMode.BAPTISM, SearchMode.CONFIRMATION,
			SearchMode.WEDDING, SearchMode.FUNERAL, SearchMode.DONATION };

	/** Resources keys of the buttons' texts */
	private static final String[] KEYS = { "VNavi.btnPerson", "VNavi.btnBaptism", "VNavi.btnConfirmation",
			"VNavi.btnWedding", "VNavi.btnFuneral", "VNavi.btnDonation" };

	private Button[] buttons;
	private VMain main;

	public VNavi(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VNavi(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @param main the main view whose mode the buttons switch
	 */
	public void setMain(VMain main) {
		this.main = main;
	}

	/**
	 * Shows the button of the mode pressed.
	 */
	public void setMode(SearchMode mode) {
		for (int i = 0; i < MODES.length; i++)
			buttons[i].setSelection(MODES[i] == mode);
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(1, false));
		buttons = new Button[MODES.length];
		for (int i = 0; i < MODES.length; i++) {
			buttons[i] = new Button(this, SWT.TOGGLE);
			buttons[i].setText(Resources.getString(KEYS[i]));
			buttons[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			buttons[i].addSelectionListener(this);
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		for (int i = 0; i < MODES.length; i++)
			if (buttons[i] == e.getSource()) {
				main.setMode(MODES[i]);
				// VMain leaves the panel alone when the mode does not change: press its button again
				setMode(main.getMode());
			}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}

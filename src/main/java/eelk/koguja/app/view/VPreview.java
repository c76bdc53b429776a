package eelk.koguja.app.view;

import eelk.koguja.app.gui.DiffText;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the cards of the preview panel. A card shows one object (its id is
 * the object id) read only; {@link #getHistory()} lists its versions and
 * {@link #loadHistory()} shows the version chosen with
 * {@link #setHistoryID(Integer)}, the fields that differ from the current
 * version marked.
 */
public abstract class VPreview extends View implements ILoad {

	private Integer objectID;

	/** index of the version to show in the history list, or null */
	protected Integer historyID;

	private String title = "";

	private List<Text> diffTexts;
	private List<DiffText> diffs;

	public VPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public Integer getObjectID() {
		return objectID;
	}

	@Override
	public void setObjectID(Integer id) {
		this.objectID = id;
	}

	/**
	 * @return the title of the card's tab
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = Util.d(title);
	}

	public void setHistoryID(Integer historyID) {
		this.historyID = historyID;
	}

	/**
	 * @return texts of the versions of the object, the current one first
	 */
	public abstract List<String> getHistory();

	/**
	 * Shows the version chosen with {@link #setHistoryID(Integer)}.
	 */
	public abstract void loadHistory();

	/**
	 * @return the current version followed by the earlier versions, the latest first
	 */
	protected static <T extends BusinessObject> List<T> versions(T current, List<? extends T> earlier) {
		List<T> list = new ArrayList<T>(earlier);
		list.sort(Comparator.comparing(BusinessObject::getModified_on,
				Comparator.nullsLast(Comparator.reverseOrder())));
		list.add(0, current);
		return list;
	}

	/**
	 * @return texts of the versions in the history list: when and by whom each was saved
	 */
	protected static List<String> historyTexts(List<? extends BusinessObject> versions) {
		List<String> list = new ArrayList<String>();
		if (versions != null)
			for (BusinessObject v : versions)
				list.add(Util.dateToStr(v.getModified_on()) + " " + Util.d(v.getModified_by()));
		return list;
	}

	/**
	 * Creates a column of the card between the given percentages of its width;
	 * the card has a FormLayout.
	 */
	protected Composite createColumn(int left, int right, int numColumns) {
		Composite cmp = new Composite(this, SWT.NONE);
		cmp.setLayout(new GridLayout(numColumns, false));
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(left, left == 0 ? 0 : 2);
		data.right = new FormAttachment(right, 0);
		cmp.setLayoutData(data);
		return cmp;
	}

	/**
	 * Creates a group with a grid of label/field pairs that fills the width of its parent.
	 */
	protected Group createGroup(Composite parent, String textKey) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setText(Resources.getString(textKey));
		grp.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		grp.setLayoutData(data);
		return grp;
	}

	/**
	 * Creates a label and a read only text field. The field is marked when a
	 * version of the history differs from the current version.
	 */
	protected Text createText(Composite parent, String labelKey) {
		return createText(parent, labelKey, SWT.SINGLE);
	}

	/**
	 * Creates a label and a read only text field of several lines.
	 */
	protected Text createMultiText(Composite parent, String labelKey) {
		return createText(parent, labelKey, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
	}

	private Text createText(Composite parent, String labelKey, int style) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(Resources.getString(labelKey));
		int align = GridData.HORIZONTAL_ALIGN_END;
		if ((style & SWT.MULTI) != 0)
			align |= GridData.VERTICAL_ALIGN_BEGINNING;
		lbl.setLayoutData(new GridData(align));
		Text txt = new Text(parent, style | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		if ((style & SWT.MULTI) != 0)
			data.heightHint = 3 * txt.getLineHeight();
		txt.setLayoutData(data);
		txt.setEditable(false);
		if (diffTexts == null) {
			diffTexts = new ArrayList<Text>();
			diffs = new ArrayList<DiffText>();
		}
		diffTexts.add(txt);
		diffs.add(new DiffText(txt));
		return txt;
	}

	/**
	 * Creates a label and a table that fills the rest of the height of its parent.
	 */
	protected TableEx createTable(Composite parent, String labelKey, String... columnKeys) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(Resources.getString(labelKey));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		lbl.setLayoutData(data);
		TableEx tbl = new TableEx(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		data.heightHint = 80;
		tbl.setLayoutData(data);
		for (String key : columnKeys) {
			TableColumn col = new TableColumn(tbl.getTable(), SWT.NONE);
			col.setText(Resources.getString(key));
		}
		return tbl;
	}

	/**
	 * Takes the texts shown now as the current version: the fields are
	 * marked when a version of the history shows another text.
	 */
	protected void setDiffBase() {
		for (int i = 0; i < diffTexts.size(); i++) {
			diffs.get(i).setBaseText(diffTexts.get(i).getText());
			diffs.get(i).modifyText(null);
		}
	}

	/**
	 * @return the date, followed by the end of its period when the date is not exact
	 */
	protected static String dateText(java.util.Date date, java.util.Date fuzzyEnd) {
		return Util.dateToStr(date) + (fuzzyEnd != null ? " - " + Util.dateToStr(fuzzyEnd) : "");
	}

	/**
	 * @return given name and surname
	 */
	protected static String name(String firstName, String lastName) {
		return (Util.d(firstName) + " " + Util.d(lastName)).trim();
	}
}

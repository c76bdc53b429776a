package eelk.koguja.app.view;

import eelk.koguja.lib.search.Expression;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the search forms: moves the form's values into a search expression
 * of its mode and back, and keeps the form's history of searches and its
 * list of standard searches.
 * @param <S> expression type of the search mode
 */
public abstract class VSearch<S extends Expression> extends View {
	/** Maximal length of the text fields of the search forms */
	public static final int MAX_TEXT_SIZE = 100;

	/** Maximal number of searches kept in the history */
	private static final int MAX_HISTORY_SIZE = 10;

	private final List<S> history = new ArrayList<S>();
	private final List<S> standard = new ArrayList<S>();

	public VSearch(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VSearch(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return the search mode of the form
	 */
	public abstract VMain.SearchMode getMode();

	/**
	 * @return new empty expression of the form's mode
	 */
	public abstract S createExp();

	/**
	 * Moves the values of the form into the expression.
	 */
	public abstract void fillExp(S e);

	/**
	 * Shows the values of the expression in the form.
	 */
	public abstract void loadExp(S e);

	/**
	 * @return new expression with the values of the form
	 */
	public S getExp() {
		S e = createExp();
		fillExp(e);
		return e;
	}

	/**
	 * Updates the controls before the form is shown.
	 */
	public void updateControls() {
	}

	/**
	 * Empties the form.
	 */
	public void clearFields() {
		loadExp(createExp());
	}

	/**
	 * @return the searches done with the form, the latest first
	 */
	public List<S> getHistory() {
		return history;
	}

	/**
	 * @return the standard searches of the form
	 */
	public List<S> getStandard() {
		return standard;
	}

	/**
	 * Puts the expression first in the history. An equal earlier search is
	 * removed, and only the latest {@link #MAX_HISTORY_SIZE} are kept.
	 */
	public void addHistoryItem(S e) {
		String encoded = e.encode();
		for (int i = history.size() - 1; i >= 0; i--)
			if (history.get(i).encode().equals(encoded))
				history.remove(i);
		history.add(0, e);
		while (history.size() > MAX_HISTORY_SIZE)
			history.remove(history.size() - 1);
	}

	/**
	 * Adds an expression stored with {@link Expression#encode()} to the end of
	 * the history, unless the history has it already.
	 */
	public void addEncodedHistoryItem(String encoded) {
		if (history.size() >= MAX_HISTORY_SIZE)
			return;
		S e = createExp();
		e.decode(encoded);
		for (S h : history)
			if (h.encode().equals(e.encode()))
				return;
		history.add(e);
	}

	/**
	 * Shows the history item with the given index in the form.
	 */
	public void loadHistoryItem(int index) {
		if (index < history.size())
			loadExp(history.get(index));
	}

	/**
	 * Shows the standard search with the given index in the form.
	 */
	public void loadStandardItem(int index) {
		if (index < standard.size())
			loadExp(standard.get(index));
	}
}

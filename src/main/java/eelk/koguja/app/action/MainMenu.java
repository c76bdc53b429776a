/*
 * Builds the main window's menu bar from JFace MenuManagers: File, Edit, View, Report, Admin and
 * Help. Each item is an AAbstractAction subclass or an anonymous one that starts a Sequence or
 * opens a dialog. Most of them act on the rows selected in the main view's results. A few actions
 * are kept in static fields so that the toolbars and the main window can reuse the same instances
 * through the getters. Those getters return null until createFileMenu, createEditMenu or
 * createViewMenu has run. Everything is static, so building the menus again replaces the shared
 * actions.
 */
package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgBanks;
import eelk.koguja.app.dlg.DlgCongregations;
import eelk.koguja.app.dlg.DlgDonationIntendedUses;
import eelk.koguja.app.dlg.DlgDonationMethods;
import eelk.koguja.app.dlg.DlgDonationTypes;
import eelk.koguja.app.dlg.DlgGroupAdmin;
import eelk.koguja.app.dlg.DlgGroupNameAdmin;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.dlg.DlgPersonAccess;
import eelk.koguja.app.dlg.DlgPersonAttributes;
import eelk.koguja.app.dlg.DlgPersonGroup;
import eelk.koguja.app.dlg.DlgRelationship;
import eelk.koguja.app.dlg.DlgRoleAdmin;
import eelk.koguja.app.dlg.DlgUsers;
import eelk.koguja.app.seq.SeqDelete;
import eelk.koguja.app.seq.SeqDeleteBaptism;
import eelk.koguja.app.seq.SeqDeleteConfirmation;
import eelk.koguja.app.seq.SeqDeleteDonation;
import eelk.koguja.app.seq.SeqDeleteFuneral;
import eelk.koguja.app.seq.SeqDeletePerson;
import eelk.koguja.app.seq.SeqDeleteWedding;
import eelk.koguja.app.seq.SeqModify;
import eelk.koguja.app.seq.SeqModifyBaptism;
import eelk.koguja.app.seq.SeqModifyConfirmation;
import eelk.koguja.app.seq.SeqModifyDonation;
import eelk.koguja.app.seq.SeqModifyFuneral;
import eelk.koguja.app.seq.SeqModifyPerson;
import eelk.koguja.app.seq.SeqModifyWedding;
import eelk.koguja.app.seq.SeqReportAddressLabels;
import eelk.koguja.app.seq.SeqReportBaptismDetails;
import eelk.koguja.app.seq.SeqReportBaptismList;
import eelk.koguja.app.seq.SeqReportConfirmationDetails;
import eelk.koguja.app.seq.SeqReportConfirmationList;
import eelk.koguja.app.seq.SeqReportDonationDetails;
import eelk.koguja.app.seq.SeqReportDonationINF4;
import eelk.koguja.app.seq.SeqReportDonationList;
import eelk.koguja.app.seq.SeqReportDonationListWithDetails;
import eelk.koguja.app.seq.SeqReportDonationStatistics;
import eelk.koguja.app.seq.SeqReportFuneralDetails;
import eelk.koguja.app.seq.SeqReportFuneralList;
import eelk.koguja.app.seq.SeqReportMembersByAge;
import eelk.koguja.app.seq.SeqReportMembersByYear;
import eelk.koguja.app.seq.SeqReportPersonContactsList;
import eelk.koguja.app.seq.SeqReportPersonContactsListWide;
import eelk.koguja.app.seq.SeqReportPersonDetails;
import eelk.koguja.app.seq.SeqReportPersonList;
import eelk.koguja.app.seq.SeqReportPersonNamesList;
import eelk.koguja.app.seq.SeqReportPersonStatement;
import eelk.koguja.app.seq.SeqReportSendMail;
import eelk.koguja.app.seq.SeqReportWeddingDetails;
import eelk.koguja.app.seq.SeqReportWeddingList;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.GuiUtil.ClipboardOp;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * The menus of the main window. The actions that the toolbars and the main
 * window use too are kept here and given out by the getters.
 */
public class MainMenu {

	/**
	 * The menu-building methods assign these; until then they are null. They are static, so they
	 * are shared by every caller of the getters, and the latest build wins.
	 */
	private static IAction actFileModify;
	private static IAction actFileDelete;
	private static IAction actEditMerge;
	private static IAction actEditCreateFamily;

	/**
	 * These are check-box actions, each created checked by viewAction. Their checked state is what
	 * the main window reacts to.
	 */
	private static IAction actViewToolbar;
	private static IAction actViewSearchPanel;
	private static IAction actViewNaviPanel;
	private static IAction actViewResultsPanel;
	private static IAction actViewPreviewPanel;

	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private MainMenu() {
	}

	/** @return "modify the selected record" */
	public static IAction getActFileModify() {
		return actFileModify;
	}

	/** @return "delete the selected records" */
	public static IAction getActFileDelete() {
		return actFileDelete;
	}

	/** @return "merge the two selected persons" */
	public static IAction getActEditMerge() {
		return actEditMerge;
	}

	/** @return "create a family of the selected persons" */
	public static IAction getActEditCreateFamily() {
		return actEditCreateFamily;
	}

	/** @return check action: toolbars shown */
	public static IAction getViewToolbar() {
		return actViewToolbar;
	}

	/** @return check action: search panel shown */
	public static IAction getViewSearchPanel() {
		return actViewSearchPanel;
	}

	/** @return check action: navigation panel shown */
	public static IAction getViewNaviPanel() {
		return actViewNaviPanel;
	}

	/** @return check action: results panel shown */
	public static IAction getViewResultsPanel() {
		return actViewResultsPanel;
	}

	/** @return check action: preview panel shown */
	public static IAction getViewPreviewPanel() {
		return actViewPreviewPanel;
	}

	/**
	 * Every label and menu title goes through this one lookup, so all text is taken from the
	 * resource keys.
	 */
	private static String text(String key) {
		return Resources.getString(key);
	}

	/**
	 * File: New (each kind of record), Modify, Delete, Export, Exit.
	 */
	public static MenuManager createFileMenu(final DlgMain dlg) {
		// Items appear in the order they are added. The New submenu comes first, then Modify and
		// Delete, then Export and Exit between separators.
		MenuManager menu = new MenuManager(text("MainMenu.miFile"));

		// Each New action starts its own creation sequence on the main window's shell. No
		// selection is needed for any of them.
		MenuManager mnuNew = new MenuManager(text("MainMenu.miFile.miNew"));
		mnuNew.add(new ANewPerson(dlg, text("MainMenu.miFile.actFileNewPerson")));
		mnuNew.add(new ANewBaptism(dlg, text("MainMenu.miFile.actFileNewBaptism")));
		mnuNew.add(new ANewConfirmation(dlg, text("MainMenu.miFile.actFileNewConf")));
		mnuNew.add(new ANewWedding(dlg, text("MainMenu.miFile.actFileNewWedding")));
		mnuNew.add(new ANewFuneral(dlg, text("MainMenu.miFile.actFileNewFuneral")));
		mnuNew.add(new ANewDonation(dlg, text("MainMenu.miFile.actFileNewDonation")));
		menu.add(mnuNew);

		// The action is stored in a field so the File toolbar can add the same instance. run()
		// passes getMainDlg(), so modifySelected works on the window this action was built for.
		actFileModify = new AAbstractAction(dlg, text("MainMenu.miFile.actFileModify")) {
			@Override
			public void run() {
				modifySelected(getMainDlg());
			}
		};
		actFileModify.setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.MODIFY));
		menu.add(actFileModify);

		// This is stored for the toolbar in the same way. Unlike Modify, Delete acts on every
		// selected row.
		actFileDelete = new AAbstractAction(dlg, text("MainMenu.miFile.actFileDelete")) {
			@Override
			public void run() {
				deleteSelected(getMainDlg());
			}
		};
		actFileDelete.setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.DELETE));
		menu.add(actFileDelete);

		menu.add(new Separator());
		menu.add(new AFileExport(dlg, text("MainMenu.miFile.actFileExport")));
		menu.add(new Separator());
		// Exit only closes the main window; whatever happens next is up to DlgMain's close().
		menu.add(new AAbstractAction(dlg, text("MainMenu.miFile.actFileExit")) {
			@Override
			public void run() {
				getMainDlg().close();
			}
		});
		return menu;
	}

	/**
	 * Opens the first selected record of the current mode for editing.
	 */
	private static void modifySelected(DlgMain dlg) {
		// The selection comes from whichever search mode is currently shown. With nothing
		// selected, a message is shown and no sequence is started.
		List<Result> selected = dlg.getVMain().getCurrentSelectedResults();
		if (selected.isEmpty()) {
			GuiUtil.informationDialog(dlg.getShell(), "Msg.MainMenu.NoSelection");
			return;
		}
		Shell shell = dlg.getShell();
		SeqModify seq;
		// The current mode chooses the edit sequence. Any mode not listed falls to default and
		// returns without a message.
		switch (dlg.getVMain().getMode()) {
		case PERSON:
			seq = new SeqModifyPerson(shell);
			break;
		case BAPTISM:
			seq = new SeqModifyBaptism(shell);
			break;
		case CONFIRMATION:
			seq = new SeqModifyConfirmation(shell);
			break;
		case WEDDING:
			seq = new SeqModifyWedding(shell);
			break;
		case FUNERAL:
			seq = new SeqModifyFuneral(shell);
			break;
		case DONATION:
			seq = new SeqModifyDonation(shell);
			break;
		default:
			return;
		}
		// Only the first selected row is edited. For example, if three persons are selected, only
		// the first one's id is set and the other two are ignored.
		seq.setObjectId(selected.get(0).getId());
		Sequence.execSequence(seq);
	}

	/**
	 * Deletes the selected records of the current mode.
	 */
	private static void deleteSelected(DlgMain dlg) {
		// The same empty-selection guard as modifySelected applies, with the same message key.
		List<Result> selected = dlg.getVMain().getCurrentSelectedResults();
		if (selected.isEmpty()) {
			GuiUtil.informationDialog(dlg.getShell(), "Msg.MainMenu.NoSelection");
			return;
		}
		Shell shell = dlg.getShell();
		SeqDelete seq;
		// The mode chooses the delete sequence just as in modifySelected. Unlisted modes return
		// silently.
		switch (dlg.getVMain().getMode()) {
		case PERSON:
			seq = new SeqDeletePerson(shell);
			break;
		case BAPTISM:
			seq = new SeqDeleteBaptism(shell);
			break;
		case CONFIRMATION:
			seq = new SeqDeleteConfirmation(shell);
			break;
		case WEDDING:
			seq = new SeqDeleteWedding(shell);
			break;
		case FUNERAL:
			seq = new SeqDeleteFuneral(shell);
			break;
		case DONATION:
			seq = new SeqDeleteDonation(shell);
			break;
		default:
			return;
		}
		// The whole selection is handed over, so a single sequence deletes all selected records of
		// that kind.
		seq.setObjects(selected);
		Sequence.execSequence(seq);
	}

	/**
	 * An action doing a clipboard operation on the focused field.
	 */
	private static IAction clipboardAction(DlgMain dlg, String key, final ClipboardOp op, int accelerator) {
		// The operation is captured by the anonymous action. dlg is only needed because the base
		// class requires a main window.
		IAction act = new AAbstractAction(dlg, text(key)) {
			@Override
			public void run() {
				GuiUtil.doClipboardOp(op);
			}
		};
		// SWT.MOD1 is the platform's primary modifier key, so SWT.MOD1 | 'X' is Ctrl+X on Windows
		// and Linux and Command+X on macOS. Clear passes 0, which means no shortcut.
		act.setAccelerator(accelerator);
		return act;
	}

	/**
	 * Edit: clipboard operations, merging persons, creating a family, finding
	 * relatives and the person's relationships, groups and access.
	 */
	public static MenuManager createEditMenu(final DlgMain dlg) {
		MenuManager menu = new MenuManager(text("MainMenu.miEdit"));
		menu.add(clipboardAction(dlg, "MainMenu.miEdit.actEditCut", ClipboardOp.Cut, SWT.MOD1 | 'X'));
		menu.add(clipboardAction(dlg, "MainMenu.miEdit.actEditCopy", ClipboardOp.Copy, SWT.MOD1 | 'C'));
		menu.add(clipboardAction(dlg, "MainMenu.miEdit.actEditPaste", ClipboardOp.Paste, SWT.MOD1 | 'V'));
		menu.add(clipboardAction(dlg, "MainMenu.miEdit.actEditSelectAll", ClipboardOp.SelectAll, SWT.MOD1 | 'A'));
		menu.add(clipboardAction(dlg, "MainMenu.miEdit.actEditClear", ClipboardOp.Clear, 0));
		menu.add(new Separator());

		// Merge and Create Family are stored in fields so the Edit toolbar can show the same
		// instances.
		actEditMerge = new AEditMerge(dlg, text("MainMenu.miEdit.actEditMerge"));
		actEditMerge.setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.MERGE));
		menu.add(actEditMerge);
		actEditCreateFamily = new ACreateFamily(dlg, text("MainMenu.miEdit.actEditCreateFamily"));
		menu.add(actEditCreateFamily);

		// The three Find Relatives entries differ only in the degree passed, 1 to 3. They reuse
		// the toolbar button's label keys.
		MenuManager mnuRelatives = new MenuManager(text("MainMenu.miEdit.miFindRelatives"));
		mnuRelatives.add(new AFindRelatives(dlg, text("MainToolbar.RelativesButton.Level1"), 1));
		mnuRelatives.add(new AFindRelatives(dlg, text("MainToolbar.RelativesButton.Level2"), 2));
		mnuRelatives.add(new AFindRelatives(dlg, text("MainToolbar.RelativesButton.Level3"), 3));
		menu.add(mnuRelatives);

		MenuManager mnuPerson = new MenuManager(text("MainMenu.miEdit.miPerson"));
		// The relationship dialog accepts one or two selected persons; zero, or three and more,
		// only shows a message. The selection is read from person mode whatever mode is current.
		mnuPerson.add(new AAbstractAction(dlg, text("MainMenu.miEdit.actEditRelationship")) {
			@Override
			public void run() {
				List<Result> persons = getMainDlg().getVMain().getSelectedResults(SearchMode.PERSON);
				if (persons.isEmpty() || persons.size() > 2) {
					GuiUtil.informationDialog(getShell(), "Msg.MainMenu.SelectOneOrTwoPersons");
					return;
				}
				DlgRelationship dlgRelationship = new DlgRelationship(getMainDlg());
				// JFace create() builds the dialog without showing it, so the person ids are set
				// on its view before open() displays it. The second id is set only when exactly
				// two persons are selected.
				dlgRelationship.create();
				dlgRelationship.getView().setPerson1Id(persons.get(0).getId());
				if (persons.size() == 2)
					dlgRelationship.getView().setPerson2Id(persons.get(1).getId());
				dlgRelationship.open();
			}
		});
		// Each lambda receives the one selected person's id and opens a dialog for it. The Integer
		// that open() returns is not used by the action.
		mnuPerson.add(new APersonDialog(dlg, text("MainMenu.miEdit.actEditPersonGroups"),
				personId -> new DlgPersonGroup(dlg, personId).open()));
		mnuPerson.add(new APersonDialog(dlg, text("MainMenu.miEdit.actEditPersonAccess"),
				personId -> new DlgPersonAccess(dlg, personId).open()));
		menu.add(mnuPerson);
		return menu;
	}

	/**
	 * Opens a dialog on the one selected person.
	 */
	private static class APersonDialog extends AAbstractAction {
		/**
		 * This takes the selected person's id and returns whatever the opened dialog's open()
		 * returns; run() discards that value.
		 */
		private final Function<Integer, Integer> open;

		APersonDialog(DlgMain dlg, String text, Function<Integer, Integer> open) {
			super(dlg, text);
			this.open = open;
		}

		@Override
		public void run() {
			List<Result> persons = getMainDlg().getVMain().getSelectedResults(SearchMode.PERSON);
			// Exactly one selected person is required. Both an empty and a multiple selection show
			// the same message.
			if (persons.size() != 1) {
				GuiUtil.informationDialog(getShell(), "Msg.MainMenu.SelectOnePerson");
				return;
			}
			open.apply(persons.get(0).getId());
		}
	}

	/**
	 * A check action of the View menu; DlgMain listens to its "checked" property.
	 */
	private static IAction viewAction(DlgMain dlg, String key) {
		// The empty body is needed because AAbstractAction is abstract. run() stays the inherited
		// default, and as an AS_CHECK_BOX action the menu item flips the checked state when
		// chosen.
		IAction act = new AAbstractAction(dlg, text(key), IAction.AS_CHECK_BOX) {
		};
		// Starting checked means every toolbar and panel entry begins in the shown state.
		act.setChecked(true);
		return act;
	}

	/**
	 * View: the toolbars and the panels of the main window shown or hidden.
	 */
	public static MenuManager createViewMenu(DlgMain dlg) {
		MenuManager menu = new MenuManager(text("MainMenu.miView"));
		// The actions are created in one order but added in another. The menu shows them in add
		// order: Toolbar, a separator, then Navigation, Search, Results and Preview.
		actViewToolbar = viewAction(dlg, "MainMenu.miView.actViewToolbar");
		actViewNaviPanel = viewAction(dlg, "MainMenu.miView.actViewNaviPanel");
		actViewSearchPanel = viewAction(dlg, "MainMenu.miView.actViewSearchPanel");
		actViewResultsPanel = viewAction(dlg, "MainMenu.miView.actViewResultsPanel");
		actViewPreviewPanel = viewAction(dlg, "MainMenu.miView.actViewPreviewPanel");
		menu.add(actViewToolbar);
		menu.add(new Separator());
		menu.add(actViewNaviPanel);
		menu.add(actViewSearchPanel);
		menu.add(actViewResultsPanel);
		menu.add(actViewPreviewPanel);
		return menu;
	}

	/**
	 * A report on the rows selected in the results of a mode.
	 */
	private static class AReport extends AAbstractAction {
		/**
		 * The mode is fixed for each report, not taken from the current view. A person report
		 * therefore always reads the person selection, even while another mode is shown.
		 */
		private final SearchMode mode;
		private final BiFunction<Shell, List<Result>, Sequence> report;

		AReport(DlgMain dlg, String key, SearchMode mode, BiFunction<Shell, List<Result>, Sequence> report) {
			super(dlg, text(key));
			this.mode = mode;
			this.report = report;
		}

		@Override
		public void run() {
			// With no row selected in that mode, a message is shown instead of running the report.
			List<Result> selected = getMainDlg().getVMain().getSelectedResults(mode);
			if (selected.isEmpty()) {
				GuiUtil.informationDialog(getShell(), "Msg.MainMenu.NoReportSelection");
				return;
			}
			// A new sequence is built on every run from the current shell and the selected rows.
			Sequence.execSequence(report.apply(getShell(), selected));
		}
	}

	/**
	 * A report that asks its own settings and does not use the selected rows.
	 */
	private static IAction reportAction(DlgMain dlg, String key, final Function<Shell, Sequence> report) {
		// These reports receive only the shell and ignore any selection.
		return new AAbstractAction(dlg, text(key)) {
			@Override
			public void run() {
				Sequence.execSequence(report.apply(getShell()));
			}
		};
	}

	/**
	 * Report: the reports of each kind of record on the selected rows, the
	 * donation and membership reports with their settings, the INF4 file and
	 * e-mail to the selected persons.
	 */
	public static MenuManager createReportMenu(DlgMain dlg) {
		MenuManager menu = new MenuManager(text("MainMenu.miReport"));

		MenuManager mnu = new MenuManager(text("MainMenu.miReport.miPersons"));
		// Each constructor reference here must take (Shell, List<Result>) to fit AReport's
		// BiFunction.
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonList", SearchMode.PERSON,
				SeqReportPersonList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonNamesList", SearchMode.PERSON,
				SeqReportPersonNamesList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonContactsList", SearchMode.PERSON,
				SeqReportPersonContactsList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonContactsListWide", SearchMode.PERSON,
				SeqReportPersonContactsListWide::new));
		// Both address-label entries build the same sequence class. Only the third argument
		// differs: false here and true for the compact entry.
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportAddressLabels", SearchMode.PERSON,
				(shell, results) -> new SeqReportAddressLabels(shell, results, false)));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportAddressLabelsCompact", SearchMode.PERSON,
				(shell, results) -> new SeqReportAddressLabels(shell, results, true)));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonDetails", SearchMode.PERSON,
				SeqReportPersonDetails::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportPersonStatement", SearchMode.PERSON,
				SeqReportPersonStatement::new));
		menu.add(mnu);

		mnu = new MenuManager(text("MainMenu.miReport.miBaptisms"));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportBaptismList", SearchMode.BAPTISM,
				SeqReportBaptismList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportBaptismDetails", SearchMode.BAPTISM,
				SeqReportBaptismDetails::new));
		menu.add(mnu);

		mnu = new MenuManager(text("MainMenu.miReport.miConfirmations"));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportConfirmationList", SearchMode.CONFIRMATION,
				SeqReportConfirmationList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportConfirmationDetails", SearchMode.CONFIRMATION,
				SeqReportConfirmationDetails::new));
		menu.add(mnu);

		mnu = new MenuManager(text("MainMenu.miReport.miWeddings"));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportWeddingList", SearchMode.WEDDING,
				SeqReportWeddingList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportWeddingDetails", SearchMode.WEDDING,
				SeqReportWeddingDetails::new));
		menu.add(mnu);

		mnu = new MenuManager(text("MainMenu.miReport.miFunerals"));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportFuneralList", SearchMode.FUNERAL,
				SeqReportFuneralList::new));
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportFuneralDetails", SearchMode.FUNERAL,
				SeqReportFuneralDetails::new));
		menu.add(mnu);

		mnu = new MenuManager(text("MainMenu.miReport.miDonations"));
		// Donation details follows the selection. The donation lists, statistics and INF4 entries
		// below are built without any selected rows.
		mnu.add(new AReport(dlg, "MainMenu.miReport.actReportDonationDetails", SearchMode.DONATION,
				SeqReportDonationDetails::new));
		// The list and statistics sequences are given null as their second constructor argument.
		// The list-with-details and INF4 entries use a shell-only constructor.
		mnu.add(reportAction(dlg, "MainMenu.miReport.actReportDonationList",
				shell -> new SeqReportDonationList(shell, null)));
		mnu.add(reportAction(dlg, "MainMenu.miReport.actReportDonationListWithDetails",
				SeqReportDonationListWithDetails::new));
		mnu.add(reportAction(dlg, "MainMenu.miReport.actReportDonationStatistics",
				shell -> new SeqReportDonationStatistics(shell, null)));
		mnu.add(new Separator());
		mnu.add(reportAction(dlg, "MainMenu.miReport.actReportDonationINF4", SeqReportDonationINF4::new));
		menu.add(mnu);

		menu.add(new Separator());
		// The two membership reports sit at the top level of the Report menu and also ignore the
		// selection.
		menu.add(reportAction(dlg, "MainMenu.miReport.actReportMembersByAge", SeqReportMembersByAge::new));
		menu.add(reportAction(dlg, "MainMenu.miReport.actReportMembersByYear", SeqReportMembersByYear::new));
		menu.add(new Separator());
		// Sending mail is a person-mode report, so it needs persons selected in the person
		// results.
		menu.add(new AReport(dlg, "MainMenu.miReport.actReportSendMail", SearchMode.PERSON,
				SeqReportSendMail::new));
		return menu;
	}

	/**
	 * An action opening an administration dialog.
	 */
	private static IAction adminAction(DlgMain dlg, String key, final Function<DlgMain, Integer> open) {
		// The function gets the main window as the dialog's parent. The Integer result of open()
		// is ignored.
		return new AAbstractAction(dlg, text(key)) {
			@Override
			public void run() {
				open.apply(getMainDlg());
			}
		};
	}

	/**
	 * Admin: the lists and settings of the register.
	 */
	public static MenuManager createAdminMenu(DlgMain dlg) {
		MenuManager menu = new MenuManager(text("MainMenu.miAdmin"));
		// Each admin entry opens a new dialog instance on every run, with the main window as its
		// parent.
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminUsers", d -> new DlgUsers(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminCongregations", d -> new DlgCongregations(d).open()));
		menu.add(new Separator());
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminGroups", d -> new DlgGroupAdmin(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminGroupNames", d -> new DlgGroupNameAdmin(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminRoles", d -> new DlgRoleAdmin(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminPersonAttributes",
				d -> new DlgPersonAttributes(d).open()));
		menu.add(new Separator());
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminBanks", d -> new DlgBanks(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminDonationMethods", d -> new DlgDonationMethods(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminDonationTypes", d -> new DlgDonationTypes(d).open()));
		menu.add(adminAction(dlg, "MainMenu.miAdmin.actAdminDonationIntendedUses",
				d -> new DlgDonationIntendedUses(d).open()));
		return menu;
	}

	/**
	 * Help: the program's name and version.
	 */
	public static MenuManager createHelpMenu(DlgMain dlg) {
		MenuManager menu = new MenuManager(text("MainMenu.miHelp"));
		menu.add(new AAbstractAction(dlg, text("MainMenu.miHelp.actHelpAbout")) {
			@Override
			public void run() {
				// getImplementationVersion() reads the Implementation-Version attribute from the
				// manifest of the jar the package came from. It returns null when there is no such
				// attribute, for example when running from plain class folders.
				String version = MainMenu.class.getPackage().getImplementationVersion();
				// The message key is formatted with two values: the project name from the general
				// resources and the version after passing through Util.d.
				GuiUtil.informationDialog(getShell(), "MainMenu.About.Text", Resources.getGenString("ProjectName"),
						Util.d(version));
			}
		});
		return menu;
	}
}

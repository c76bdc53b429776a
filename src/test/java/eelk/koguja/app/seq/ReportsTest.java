/*
 * Tests the report sequences by running each SeqReport's doQuery with id or period constraints,
 * filling its template through ReportManager.fillReport and searching the text of the printed
 * pages. The fill helper follows the exec path: it stores the data source on the report, then
 * fills the template at the report's path with the report's parameters. The collect helper walks
 * frames recursively and flattens every text element into newline-separated lines. Two tests drive
 * the real setup dialogs through Sequence.execSequence, registering scripted dialog handlers
 * before the run and then checking the preview and the stored preferences. The sorting and summing
 * checks read rows straight from the MultiRSDataSource data list rather than from the printed
 * text.
 */
package eelk.koguja.app.seq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.report.report.DlgReportPreview;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.app.report.report.ReportItem;
import eelk.koguja.app.report.report.ReportManager;
import eelk.koguja.app.seq.Sequence.SeqResult;
import eelk.koguja.app.view.VMembersByYearReportSetup;
import eelk.koguja.app.view.VSeqReportSetup;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.dao.MUpdateIsFullyQualified;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Each report filled as SeqReport.exec fills it after its setup dialog: the Seq's query on the chosen
 * records (or the setup's constraints), its parameters and the compiled template.
 */
public class ReportsTest extends ReportTestBase {

	/**
	 * An empty sort list, unlike the null that the detail and aggregate reports get here; the list
	 * is shared by every test, so none may add to it.
	 */
	private static final List<DomReportField> NO_ORDER = new ArrayList<DomReportField>();

	@Test
	public void personReportsShowTheChosenPersons() throws Exception {
		// A null shell and null results are enough, because only doQuery and the template are
		// used, never the sequence itself.
		SeqReport[] reports = { new SeqReportPersonList(null, null), new SeqReportPersonNamesList(null, null),
			new SeqReportPersonContactsList(null, null), new SeqReportPersonContactsListWide(null, null),
			new SeqReportPersonDetails(null, null), new SeqReportPersonStatement(null, null) };
		for (SeqReport report : reports) {
			String text = fill(report, NO_ORDER, ids(father.getId(), mother.getId()));
			// The report path is the assertion message, so a failure names the template that lost
			// a parent.
			assertTrue(text.contains(father.getLastName()) && text.contains(mother.getLastName()), report.getReportPath());
		}
		// With no order and the father alone, the details must still hold the child's first and
		// last name joined by one space.
		assertTrue(fill(new SeqReportPersonDetails(null, null), null, ids(father.getId()))
			.contains(child.getFirstName() + " " + child.getLastName()));
		// The fixture's address, printed as street, then postal code and town.
		assertTrue(fill(new SeqReportPersonContactsList(null, null), NO_ORDER, ids(father.getId()))
			.contains("Pikk 1, 10101 Tallinn"));

		// compact labels: one label for the couple's address, none for the child without an address
		String labels = fill(new SeqReportAddressLabels(null, null, true), NO_ORDER,
			ids(father.getId(), mother.getId(), child.getId()));
		// The couple's names are joined by a comma and space on their shared label.
		assertTrue(labels.contains(name(father) + ", " + name(mother)), labels);
		assertFalse(labels.contains(child.getLastName()));
	}

	@Test
	public void setupDialogTitleAndOrderReachThePreviewAndAreKept() throws Exception {
		// A base-36 nanoTime suffix keeps the title unique, so a title stored by an earlier run
		// cannot pass the preference check.
		final String title = "Nimekiri " + Long.toString(System.nanoTime(), 36);
		// One-element arrays let the dialog lambdas, which may capture only effectively final
		// locals, hand their results back.
		final String[] previewTitle = new String[1];
		final int[] pages = new int[1];
		// The handler waits until some shell holds the setup view, then fills it in and presses
		// OK, which lets the sequence continue to the preview.
		expect(s -> first(s, VSeqReportSetup.class) != null, s -> {
			VSeqReportSetup v = first(s, VSeqReportSetup.class);
			((Text) get(v, "txtTitle")).setText(title);
			((Combo) get(v, "cmbOrderFirst")).select(1); // last name
			// Clicking the descending button turns the first sort key to descending, which the
			// asc1 check below expects to be stored as false.
			click(get(v, "btnOrderFirstDesc"));
			press(s, Resources.getGenString("OK"));
		});
		// The preview handler records the shell title and the page count, then closes the dialog
		// so execSequence can return.
		expectDialog(DlgReportPreview.class, s -> {
			previewTitle[0] = s.getText();
			pages[0] = count(s);
			s.close();
		});
		// The results are given as father, child, mother, so the expected order below can only
		// come from the chosen sort.
		SeqReportPersonNamesList seq = new SeqReportPersonNamesList(shell,
			results(father.getId(), child.getId(), mother.getId()));
		IPreferenceStore prefs = Preferences.getStore();
		try {
			assertEquals(SeqResult.SeqCompleted, Sequence.execSequence(seq));
			assertEquals(title, previewTitle[0]);
			// Three persons fill a single page.
			assertEquals(1, pages[0]);
			// the family's last names sort as father, mother, child
			List<String> names = new ArrayList<String>();
			// The data source the sequence stored during exec holds the rows in the order the
			// query produced.
			for (Map<String, ReportItem> row : ((MultiRSDataSource) seq.dataSource).data) {
				names.add((String) row.get("firstname").getValue());
			}
			assertEquals(Arrays.asList("Mati", "Mari", "Jaan"), names);
			// The dialog's choices are saved under the report.personnameslist keys.
			assertEquals(title, prefs.getString("report.personnameslist.title"));
			assertEquals("lastname", prefs.getString("report.personnameslist.sort1"));
			assertFalse(prefs.getBoolean("report.personnameslist.asc1"));
		} finally {
			// The finally block writes the keys back, so a failed assertion does not leave this
			// title and sort behind for later runs.
			prefs.setValue("report.personnameslist.title", "");
			prefs.setValue("report.personnameslist.sort1", "-");
			prefs.setValue("report.personnameslist.asc1", "-");
		}
	}

	/** the labels of the preview that show a page */
	private static int count(org.eclipse.swt.widgets.Composite c) {
		// Each shown page counts once: a composite with one image label and a nested composite
		// with two more gives 3, while labels without an image do not count.
		int n = 0;
		for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
			if (child instanceof Label && ((Label) child).getImage() != null) n++;
			if (child instanceof org.eclipse.swt.widgets.Composite) n += count((org.eclipse.swt.widgets.Composite) child);
		}
		return n;
	}

	@Test
	public void rowsAreSortedAsTheSetupDialogSays() throws Exception {
		// Anu and Berit share a birth date, so the second key, the first name, decides between
		// them.
		DomPerson anu = person("Anu", "1980-05-20");
		DomPerson berit = person("Berit", "1980-05-20");
		DomPerson carol = person("Cärol", "2010-01-01");
		Map<String, Object> chosen = ids(carol.getId(), anu.getId(), berit.getId());
		DomReportField byBirth = new DomReportField("dateofbirth", null);
		DomReportField byName = new DomReportField("firstname", null);

		byBirth.setAsc(true);
		byName.setAsc(false);
		// Ascending birth date puts both 1980 births before 2010; the descending first names then
		// put Berit before Anu.
		assertEquals(Arrays.asList("Berit", "Anu", "Cärol"), firstNames(chosen, byBirth, byName));
		byBirth.setAsc(false);
		// Turning the birth date descending moves Cärol first while the tie keeps Berit before
		// Anu.
		assertEquals(Arrays.asList("Cärol", "Berit", "Anu"), firstNames(chosen, byBirth, byName));
		// With no sort fields the expected rows follow the order in which the ids were given.
		assertEquals(Arrays.asList("Cärol", "Anu", "Berit"), firstNames(chosen));

		// a birthday on 29 February sorts by its day in this year, which may have no such day
		DomPerson liisa = person("Liisa", "2000-02-29");
		DomReportField byBirthDay = new DomReportField("birth_day", null);
		byBirthDay.setAsc(true);
		String contacts = fill(new SeqReportPersonContactsList(null, null),
			new ArrayList<DomReportField>(Arrays.asList(byBirthDay)), ids(anu.getId(), liisa.getId()));
		// 20 February comes before 20 May, so Liisa must precede Anu whether or not this year is a
		// leap year.
		assertTrue(contacts.indexOf("Liisa") < contacts.indexOf("Anu"), contacts);
	}

	@Test
	public void eventReportsShowTheEventsWithTheirParticipants() throws Exception {
		// This person is the baptism's godparent and later the deceased of the funeral.
		DomPerson godparent = person("Ristiisa", "1970-01-01");
		DomBaptism b = new DomBaptism();
		// Each event takes the next document number of the congregation from its own DAO before it
		// is created.
		b.setDocNr(MBaptism.getNextDocNr(cong.getId()));
		b.setCongregationId(cong.getId());
		b.setState(DomEvent.COMPLETED);
		b.setEventDate(Date.valueOf(LocalDate.now().minusYears(15)));
		b.setPersonId(child.getId());
		int baptism = MBaptism.instance().create(b);
		// Godparents are attached after create, because they need the id that create returns.
		MBaptism.instance().setGodParents(baptism, Collections.singletonList(godparent));

		DomConfirmation c = new DomConfirmation();
		c.setDocNr(MConfirmation.getNextDocNr(cong.getId()));
		c.setCongregationId(cong.getId());
		c.setState(DomEvent.COMPLETED);
		c.setEventDate(Date.valueOf(LocalDate.now()));
		c.setPersonId(child.getId());
		// The mark is the text the confirmation details must show.
		c.setMark("väga hea");
		int confirmation = MConfirmation.instance().create(c);

		DomWedding w = new DomWedding();
		w.setDocNr(MWedding.getNextDocNr(cong.getId()));
		w.setCongregationId(cong.getId());
		w.setState(DomEvent.COMPLETED);
		w.setEventDate(Date.valueOf(LocalDate.now().minusYears(20)));
		// The bride is the mother and the groom the father, so the wedding list can show their
		// shared address.
		w.setBrideId(mother.getId());
		w.setGroomId(father.getId());
		w.setMarriageCertNo("A-777");
		int wedding = MWedding.instance().create(w);

		DomFuneral f = new DomFuneral();
		f.setDocNr(MFuneral.getNextDocNr(cong.getId()));
		f.setCongregationId(cong.getId());
		// The funeral is only registered, not completed, yet both funeral reports must still find
		// it.
		f.setState(DomEvent.REGISTERED);
		f.setEventDate(Date.valueOf(LocalDate.now()));
		f.setPersonId(godparent.getId());
		f.setDeathPlace("Viljandi");
		int funeral = MFuneral.instance().create(f);
		DomParticipant organist = new DomParticipant();
		organist.setPerson(mother);
		// Any role will do, so the first listed role is used, which needs at least one role to
		// exist.
		organist.setRoleId(MRole.listRoles().get(0).getId());
		MFuneral.instance().setParticipants(funeral, Collections.singletonList(organist));

		// Detail reports get a null order and list reports NO_ORDER, matching how each is filled
		// elsewhere in this class.
		assertTrue(fill(new SeqReportBaptismDetails(null, null, false), null, ids(baptism)).contains(name(godparent)));
		// List reports print a participant's first and last name as separate lines, hence lines()
		// rather than name().
		assertTrue(fill(new SeqReportBaptismList(null, null), NO_ORDER, ids(baptism)).contains(lines(godparent)));
		assertTrue(fill(new SeqReportConfirmationDetails(null, null, false), null, ids(confirmation)).contains("väga hea"));
		// The confirmation list of the child must name the father, the child's parent in the
		// fixture.
		assertTrue(fill(new SeqReportConfirmationList(null, null), NO_ORDER, ids(confirmation)).contains(name(father)));
		assertTrue(fill(new SeqReportWeddingDetails(null, null, false), null, ids(wedding)).contains("A-777"));
		assertTrue(fill(new SeqReportWeddingList(null, null), NO_ORDER, ids(wedding)).contains("Pikk 1, 10101 Tallinn"));
		assertTrue(fill(new SeqReportFuneralDetails(null, null, false), null, ids(funeral)).contains("Viljandi"));
		assertTrue(fill(new SeqReportFuneralList(null, null), NO_ORDER, ids(funeral)).contains(lines(mother)));

		// the participants report reads the participants of its own event type
		SeqReportEventParticipants participants = new SeqReportEventParticipants(null, null) {
			// Overriding the event type makes doQuery read the funeral's participants.
			@Override
			protected String getEventType() {
				return "funeral";
			}
		};
		JRDataSource ds = participants.doQuery(NO_ORDER, ids(funeral), new NullProgressMonitor());
		// The only participant is the organist, the mother, so she is the first row.
		assertEquals(mother.getLastName(), ((MultiRSDataSource) ds).data.get(0).get("lastname").getValue());

		// the setup dialog offers the parents' names under their own captions
		List<DomReportField> fields = new SeqReportConfirmationList(null, null).getReportFields();
		assertEquals("Isa nimi", DomReportField.find(fields, "father_name").getUserName());
		assertEquals("Ema nimi", DomReportField.find(fields, "mother_name").getUserName());
	}

	@Test
	public void donationReportsSumTheCongregationsDonations() throws Exception {
		// The father's first donation from the fixture, whose details must show 75.50.
		int donation = MDonation.listMyDonations(father.getId()).get(0).getId();
		assertTrue(fill(new SeqReportDonationDetails(null, null, false), null, ids(donation)).contains("75.50"));

		Map<String, Object> period = new HashMap<String, Object>();
		period.put("congregation_id", cong.getId());
		// The period spans the whole of last year.
		period.put("start_date", Date.valueOf(lastYear + "-01-01"));
		period.put("end_date", Date.valueOf(lastYear + "-12-31"));
		String list = fill(new SeqReportDonationList(null, null), null, period);
		// (?s) lets .* cross lines, and the total must stand alone on a line, with a point or
		// comma as the decimal separator depending on the locale.
		assertTrue(list.matches("(?s).*\n175[.,]50\n.*") && list.contains("€"), list);
		assertTrue(fill(new SeqReportDonationListWithDetails(null), null, period).contains("Koor"));
		String statistics = fill(new SeqReportDonationStatistics(null, null), null, period);
		// After the count of 3 and the total of 175.50 come 25.50, 100.00 and 58.50, and the last
		// equals 175.50 divided by 3.
		assertTrue(statistics.matches("(?s).*\n3\n175[.,]50\n25[.,]50\n100[.,]00\n58[.,]50\n.*"), statistics);

		// Ending the period on 31 May leaves a total of 50.00.
		period.put("end_date", Date.valueOf(lastYear + "-05-31"));
		assertTrue(fill(new SeqReportDonationList(null, null), null, period).matches("(?s).*\n50[.,]00\n.*"));
	}

	@Test
	public void memberReportsCountTheCongregationsMembers() throws Exception {
		MUpdateIsFullyQualified.UpdateIsFullyQualified(); // as the login does: the father's donations make him a donor member
		Map<String, Object> setup = new HashMap<String, Object>();
		setup.put("congregation_id", cong.getId());
		SeqReportMembersByAge byAge = new SeqReportMembersByAge(null);
		// Summing the column over all rows gives two members aged 40-49 and one aged 10-19.
		assertEquals(2L, sum(byAge.doQuery(null, setup, new NullProgressMonitor()), "m40_49"));
		assertEquals(1L, sum(byAge.doQuery(null, setup, new NullProgressMonitor()), "m10_19"));
		String ages = fill(byAge, null, setup);
		assertTrue(ages.contains(cong.getName()));
		// the age groups' headings, then one block with the congregation's donor and other members added up
		assertTrue(ages.contains("\n0-9\n10-19\n20-29\n30-39\n40-49\n50-59\n60-69\n70-79\n80-89\n90-99\n100+\n"), ages);
		// The block's counts match the sums above: one in 10-19 and two in 40-49.
		assertTrue(ages.contains("\n" + cong.getName() + "\n0\n1\n0\n0\n2\n0\n0\n0\n0\n0\n0\n"), ages);

		// the memberships began today
		setup.put("year1", LocalDate.now().getYear());
		setup.put("year2", lastYear);
		SeqReportMembersByYear byYear = new SeqReportMembersByYear(null);
		// All three members fall in this year's column and none in last year's.
		assertEquals(3L, sum(byYear.doQuery(null, setup, new NullProgressMonitor()), "year1"));
		assertEquals(0L, sum(byYear.doQuery(null, setup, new NullProgressMonitor()), "year2"));
		assertTrue(fill(byYear, null, setup).contains(cong.getName()));

		// the years chosen in the setup dialog head their columns in the preview
		final StringBuilder preview = new StringBuilder();
		expect(s -> first(s, VMembersByYearReportSetup.class) != null, s -> {
			VMembersByYearReportSetup v = first(s, VMembersByYearReportSetup.class);
			((Combo) get(v, "cmbYear1")).select(0); // this year
			((Combo) get(v, "cmbYear2")).select(1); // last year
			press(s, Resources.getGenString("OK"));
		});
		expectDialog(DlgReportPreview.class, s -> {
			// The helper get reads the JasperPrint held by the preview dialog's data object, so
			// its text can be collected the same way fill does.
			for (JRPrintPage page : ((JasperPrint) get(s.getData(), "report")).getPages()) {
				collect(page.getElements(), preview);
			}
			s.close();
		});
		assertEquals(SeqResult.SeqCompleted, Sequence.execSequence(new SeqReportMembersByYear(shell)));
		// The two chosen years must appear on consecutive lines, this year first.
		assertTrue(preview.toString().contains("\n" + LocalDate.now().getYear() + "\n" + lastYear + "\n"), preview.toString());
	}

	/** runs the report's query and fills its template as SeqReport.exec does; returns the texts of the pages */
	private static String fill(SeqReport report, List<DomReportField> order, Map<String, Object> constraints)
			throws Exception {
		// The data source goes into the same field that exec uses before the template is filled
		// with it.
		report.dataSource = report.doQuery(order, constraints, new NullProgressMonitor());
		JasperPrint print = ReportManager.fillReport(report.getReportPath(), report.getReportParameters(),
			report.dataSource);
		// An empty print fails with the template path as its message.
		assertFalse(print.getPages().isEmpty(), report.getReportPath());
		StringBuilder text = new StringBuilder();
		for (JRPrintPage page : print.getPages()) {
			collect(page.getElements(), text);
		}
		return text.toString();
	}

	/**
	 * Depth-first, so the text keeps the element order; elements that are neither text nor frames
	 * add nothing.
	 */
	private static void collect(List<JRPrintElement> elements, StringBuilder text) {
		for (JRPrintElement e : elements) {
			if (e instanceof JRPrintText) {
				text.append(((JRPrintText) e).getFullText()).append('\n');
			} else if (e instanceof JRPrintFrame) {
				collect(((JRPrintFrame) e).getElements(), text);
			}
		}
	}

	/**
	 * The reports read the chosen records as a list under the key id, in the order given.
	 */
	private static Map<String, Object> ids(Integer... ids) {
		Map<String, Object> constraints = new HashMap<String, Object>();
		constraints.put("id", Arrays.asList(ids));
		return constraints;
	}

	private static String name(DomPerson p) {
		return p.getFirstName() + " " + p.getLastName();
	}

	/** first and last name as the participant list of an event list shows them */
	private static String lines(DomPerson p) {
		return "\n" + p.getFirstName() + "\n" + p.getLastName() + "\n";
	}

	private static DomPerson person(String firstName, String birthDate) throws Exception {
		DomPerson p = new DomPerson();
		p.setFirstName(firstName);
		// A unique last name keeps persons made by earlier runs out of the reports.
		p.setLastName("Kask-" + Long.toString(System.nanoTime(), 36));
		p.setBirthDate(Date.valueOf(birthDate));
		MPerson.instance().create(p);
		return p;
	}

	/**
	 * The order is copied into a new list and passed to the person list's query; only the first
	 * names are returned, in row order.
	 */
	private static List<String> firstNames(Map<String, Object> chosen, DomReportField... order) throws Exception {
		JRDataSource ds = new SeqReportPersonList(null, null).doQuery(new ArrayList<DomReportField>(Arrays.asList(order)),
			chosen, new NullProgressMonitor());
		List<String> names = new ArrayList<String>();
		for (Map<String, ReportItem> row : ((MultiRSDataSource) ds).data) {
			names.add((String) row.get("firstname").getValue());
		}
		return names;
	}

	private static long sum(JRDataSource ds, String column) {
		long sum = 0;
		for (Map<String, ReportItem> row : ((MultiRSDataSource) ds).data) {
			// The value goes through Number, so both integer and long counts from the query add up
			// the same way.
			sum += ((Number) row.get(column).getValue()).longValue();
		}
		return sum;
	}
}

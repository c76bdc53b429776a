/*
 * Checks two file writers on the family built by ReportTestBase: the INF4 declaration written by
 * SeqReportDonationINF4.saveFile and the tab-separated export written by SeqExport.ExportData.
 * Each test gets a new temp file before it runs and has it deleted afterwards. The sequences are
 * pointed at that path in place of their file dialogs.
 */
package eelk.koguja.app.seq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.dao.MNationality;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MReligion;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.DomReligion;
import eelk.koguja.app.view.VMain;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The files the program writes after its file dialog: the INF4 donation declaration and the export of
 * search results. The Seq is given the file that the dialog would return and writes it as it does then.
 */
public class FileJobsTest extends ReportTestBase {

	private File file;

	@BeforeEach
	public void createFile() throws Exception {
		file = File.createTempFile("koguja", ".txt");
	}

	@AfterEach
	public void deleteFile() {
		file.delete();
	}

	@Test
	public void inf4FileListsLastYearsTaxReturnableDonationsOfPersons() throws Exception {
		// saveFile reports success by returning true.
		assertEquals(true, call(new SeqReportDonationINF4(shell), "saveFile", file.getPath()));

		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The limit -1 keeps trailing empty strings, so the file's final CRLF gives the empty
		// tenth element checked below.
		String[] lines = content.split("\r\n", -1);
		assertEquals(10, lines.length, content);
		assertEquals(cong.getName() + ";;", lines[2]);
		assertEquals(lastYear + ";;", lines[6]);
		// the father's two donations summed; the choir's donation is not a person's
		assertEquals(father.getFirstName() + " " + father.getLastName() + ";38001010227;75.50", lines[8]);
		assertEquals("", lines[9]);
	}

	@Test
	public void exportWritesOneTabSeparatedLinePerPerson() throws Exception {
		DomNationality nationality = MNationality.listNationalities().get(0);
		DomReligion religion = MReligion.listNamesOfReligions().get(0);
		father.setNationalityId(nationality.getId());
		father.setReligionId(religion.getId());
		father.setModifiedComment("rahvus ja usk");
		MPerson.instance().modify(father);
		// The main view is put in person search mode before the export runs.
		mainWindow().getVMain().setMode(SearchMode.PERSON);
		SeqExport seq = new SeqExport(shell, results(father.getId(), child.getId()));
		// The file name is set directly, where the dialog would otherwise set it.
		seq.fileName = file.getPath();
		call(seq, "ExportData", new NullProgressMonitor());

		List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
		// One header line plus one line for each of the two chosen persons.
		assertEquals(3, lines.size());
		assertEquals(String.valueOf(LocalDate.now().getYear()), lines.get(0).split("\t")[31]);
		// The limit -1 keeps empty fields at the end, so the column indexes stay fixed.
		String[] f = lines.get(1).split("\t", -1);
		assertEquals(father.getLastName(), f[0]);
		assertEquals("Jaan", f[1]);
		assertEquals("38001010227", f[3]);
		assertEquals(nationality.getName(), f[12]);
		assertEquals(cong.getName(), f[14]);
		assertEquals(religion.getName(), f[15]);
		assertEquals("Pikk 1", f[20]);
		assertEquals("Tallinn", f[21]);
		assertEquals(mother.getLastName() + " Mari", f[25]);
		assertEquals(child.getLastName() + " Mati", f[26]);
		// yearly sums from this year back: none this year, 50.00 + 25.50 last year
		assertEquals("", f[31]);
		// Last year's 75.50 appears rounded to the whole number 76.
		assertEquals("76", f[32]);
		assertTrue(lines.get(2).startsWith(child.getLastName() + "\tMati\t"));
	}
}

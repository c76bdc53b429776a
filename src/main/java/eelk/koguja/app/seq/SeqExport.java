/*
 * Writes a tab-delimited export of the people behind a list of search results to a file the user
 * picks. exec asks for the file name in a save dialog, stores it in fileName and runs ExportData
 * under a progress monitor. ExportData writes one header line, then resolves each result to a
 * person according to the main view's current search mode and passes that person to
 * exportPersonData. exportPersonData gathers the person's fields, related records, donation sums
 * from sumDonationsByYear and attribute flags, and writes them as one line. The header and every
 * data line share one column order: fixed person columns, twelve donation-year columns, then one
 * column per attribute.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.action.AFileExport;
import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgFileDialog;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MCitizenship;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MNationality;
import eelk.koguja.lib.dao.MReligion;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomCitizenship;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomReligion;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class SeqExport extends Sequence {

  /**
   * Number of donation-year columns; it must stay equal to the twelve year labels written in
   * ExportData, because sumDonationsByYear sizes its array from it and exportPersonData writes
   * exactly this many donation columns.
   */
  private static final int EXPORT_YEARS = 12;

  /**
   * Search hits to export; their ids are read according to the search mode, as person ids or as
   * ids of baptism, confirmation, wedding, funeral or donation records.
   */
  final List<Result> results;

  /**
   * Chosen path, set by exec from the save dialog and read by ExportData when it opens the output
   * stream; it is null when the dialog was cancelled.
   */
  String fileName;

  /**
   * Exports search results into a tab-delimited file
   **/
  public SeqExport(Shell parent, final List<Result> results) {
    super(parent);
    this.results = results;
  }

  /**
   * Returns SeqCancelled when the save dialog is closed without a name; otherwise it runs the
   * export and returns SeqCompleted, even when row or file errors were reported during the run.
   */
  @Override
  protected SeqResult exec() {
    DlgFileDialog dlg = new DlgFileDialog(parent, SWT.SAVE);
    dlg.setFilterNames(new String[]{Resources.getString("FileDialog.CSVFiles"), Resources.getString("FileDialog.AllFiles")});
    // These two extension filters pair by position with the two filter names set above, so both
    // arrays must keep the same order.
    dlg.setFilterExtensions(new String[]{"*.txt", "*.*"}); //Windows wild cards                      
    dlg.setFileName("export.txt");
    fileName = dlg.open();

    if (fileName != null) {
      IRunnableWithProgress r = new IRunnableWithProgress() {
        @Override
        public void run(IProgressMonitor p) {
          // With no result list the task length is -1, the value of IProgressMonitor.UNKNOWN, so
          // the monitor shows indeterminate progress; otherwise each result advances it by one.
          int len = results == null ? -1 : results.size();
          p.beginTask(Resources.getMsgString("Save.Saving"), len);
          ExportData(p);
          p.done();
        }
      };
      Operation.run(parent, true, r);
      return SeqResult.SeqCompleted;
    } else {
      return SeqResult.SeqCancelled;
    }
  }

  /**
   * Searches the database for the results and then it exports the data to the file.
   */
  private void ExportData(IProgressMonitor p) {
    // Errors for a single result are reported inside the loop and the export moves on to the next
    // result, so a bad record costs only its own row; a failure to open the file, or an
    // SQLException while reading the year or the attribute list, ends the whole export.
    try {
      PrintStream file = new PrintStream(new FileOutputStream(fileName));
      // The mode is read once before the loop, so every result is interpreted under the mode the
      // main view had when the export started.
      SearchMode mode = DlgMain.instance().getVMain().getMode();
      DomPerson dperson = null;

      // Header of 31 fixed column titles; exportPersonData writes its values in exactly this
      // order, so adding or moving a column means changing both places.
      file.print(Resources.getString("export.lastname") + "\t"
          + Resources.getString("export.firstname") + "\t"
          + Resources.getString("export.maidenname") + "\t"
          + Resources.getString("export.code") + "\t"
          + Resources.getString("export.sex") + "\t"
          + Resources.getString("export.dateofbirth") + "\t"
          + Resources.getString("export.placeofbirth") + "\t"
          + Resources.getString("export.dateofdeath") + "\t"
          + Resources.getString("export.phone") + "\t"
          + Resources.getString("export.email") + "\t"
          + Resources.getString("export.maritalstatus") + "\t"
          + Resources.getString("export.profession") + "\t"
          + Resources.getString("export.nationality") + "\t"
          + Resources.getString("export.citizenship") + "\t"
          + Resources.getString("export.congregation") + "\t"
          + Resources.getString("export.religion") + "\t"
          + Resources.getString("export.membercard") + "\t"
          + Resources.getString("export.book") + "\t"
          + Resources.getString("export.page") + "\t"
          + Resources.getString("export.comment") + "\t"
          + Resources.getString("export.address.street") + "\t"
          + Resources.getString("export.address.city") + "\t"
          + Resources.getString("export.address.postcode") + "\t"
          + Resources.getString("export.address.county") + "\t"
          + Resources.getString("export.address.country") + "\t"
          + Resources.getString("export.spouse") + "\t"
          + Resources.getString("export.children") + "\t"
          + Resources.getString("export.baptism") + "\t"
          + Resources.getString("export.confirmation") + "\t"
          + Resources.getString("export.wedding") + "\t"
          + Resources.getString("export.funeral"));

      // Year labels run downward from one past the last donation year: if getLastYear gives Y, the
      // twelve columns read Y+1, Y, down to Y-10. sumDonationsByYear derives the same starting
      // year, so its array index i belongs to the label year - i.
      int year = Integer.parseInt(MDonation.getLastYear()) + 1;
      file.print("\t" + year + "\t" + (year - 1) + "\t" + (year - 2) + "\t" + (year - 3) + "\t" + (year - 4) + "\t" + (year - 5) + "\t" + (year - 6) + "\t" + (year - 7) + "\t" + (year - 8) + "\t" + (year - 9) + "\t" + (year - 10) + "\t" + (year - 11));

      // One trailing column per attribute, titled with its name; exportPersonData fills these
      // columns by iterating listAttributes again, so they line up only while that list keeps the
      // same content and order between the two calls.
      for (DomAttribute attribute : MAttribute.listAttributes()) {
        file.print("\t" + attribute.getName());
      }
      file.println();

      for (Result result : results) {
        try {
          // Each mode maps the result id to a person: directly in PERSON mode, or through the
          // person id held by the event or donation record in the other modes.
          if (mode.equals(SearchMode.PERSON)) {
            dperson = MPersonSwt.instance().get(result.getId());
          } else if (mode.equals(SearchMode.BAPTISM)) {
            dperson = MPersonSwt.instance().get(MBaptism.instance().get(result.getId()).getPersonId());
          } else if (mode.equals(SearchMode.CONFIRMATION)) {
            dperson = MPersonSwt.instance().get(MConfirmation.instance().get(result.getId()).getPersonId());
          } else if (mode.equals(SearchMode.WEDDING)) {
            // Wedding results produce two lines: the bride's is written here and the groom's by
            // the shared call below. If loading the groom fails, the bride's line is already in
            // the file.
            dperson = MPersonSwt.instance().get(MWedding.instance().get(result.getId()).getBrideId());
            exportPersonData(dperson, file);
            dperson = MPersonSwt.instance().get(MWedding.instance().get(result.getId()).getGroomId());
          } else if (mode.equals(SearchMode.FUNERAL)) {
            dperson = MPersonSwt.instance().get(MFuneral.instance().get(result.getId()).getPersonId());
          } else if (mode.equals(SearchMode.DONATION)) {
            // Donations without a person are skipped but still counted as worked, so progress
            // stays in step with the number of results.
            if (MDonation.instance().get(result.getId()).getPersonId() == null) {
              p.worked(1);
              continue;
            }
            dperson = MPersonSwt.instance().get(MDonation.instance().get(result.getId()).getPersonId());
          }

          exportPersonData(dperson, file);
          // Progress advances only after a row is written; when an exception is caught below, the
          // monitor is not advanced for that result.
          p.worked(1);
        } catch (SQLException e) {
          SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AFileExport.class), Resources.getErrString("Load"));
        } catch (ObjectNotFound e) {
          SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AFileExport.class), Resources.getErrString("ObjectNotFound"));
        }
      }

      file.close();
    } catch (FileNotFoundException e) {
      SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AFileExport.class), Resources.getErrString("Save.File"));
    } catch (SQLException e) {
      SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AFileExport.class), Resources.getErrString("Load"));
    }
  }

  /**
   * Export data of one person into the file.
   */
  private void exportPersonData(DomPerson person, PrintStream out) throws SQLException, ObjectNotFound {
    //Main columns
    String lastName = person.getLastName() != null ? person.getLastName() : "";
    // Every nullable text field becomes an empty string, so a missing value yields an empty column
    // instead of the text "null".
    String firstName = person.getFirstName() != null ? person.getFirstName() : "";
    String maidenName = person.getMaidenName() != null ? person.getMaidenName() : "";
    String code = person.getCode() != null ? person.getCode() : "";
    // Sex code 0 gets the male label, any other non-null value gets the female label, and null
    // leaves the column empty.
    String sex = "";
    if (person.getSex() != null) {
      if (person.getSex().intValue() == 0) {
        sex = Resources.getString("export.sex.male");
      } else {
        sex = Resources.getString("export.sex.female");
      }
    }
    // Fuzzy dates are written as start and end joined by a hyphen; with no start but an end, the
    // value begins with the hyphen, and with neither the column is empty.
    String birthDate = (person.getBirthDate() != null ? person.getBirthDate().toString() : "") + (person.getBirthDateFuzzyEnd() != null ? "-" + person.getBirthDateFuzzyEnd() : "");
    String birthPlace = person.getBirthPlace() != null ? person.getBirthPlace() : "";
    String deathDate = (person.getDeathDate() != null ? person.getDeathDate().toString() : "") + (person.getDeathDateFuzzyEnd() != null ? "-" + person.getDeathDateFuzzyEnd() : "");
    String phone = person.getPhone() != null ? person.getPhone() : "";
    String email = person.getEmail() != null ? person.getEmail() : "";

    // Codes 0 to 4 map to the single, married, divorced, widow and common-law labels; null and any
    // other number leave the column empty.
    Integer maritalStatusID = person.getMaritalStatus();
    String maritalStatus = "";
    if (maritalStatusID != null) {
      switch (maritalStatusID) {
        case 0:
          maritalStatus = Resources.getString("export.maritalStatus.single");
          break;
        case 1:
          maritalStatus = Resources.getString("export.maritalStatus.married");
          break;
        case 2:
          maritalStatus = Resources.getString("export.maritalStatus.divorced");
          break;
        case 3:
          maritalStatus = Resources.getString("export.maritalStatus.widow");
          break;
        case 4:
          maritalStatus = Resources.getString("export.maritalStatus.commonlaw");
          break;
        default:
          maritalStatus = "";
      }
    }

    String profession = person.getProfession() != null ? person.getProfession() : "";

    // Nationality and religion ids are stored on the person, while citizenship and congregation
    // ids are looked up by person id through MPersonSwt. Each name lookup is skipped when its id
    // is null.
    DomNationality dnationality = null;
    if (person.getNationalityId() != null) {
      dnationality = MNationality.instance().get(person.getNationalityId());
    }
    String nationality = dnationality != null ? dnationality.getName() : "";

    Integer citizenshipId = MPersonSwt.instance().getCitizenshipId(person.getId());
    DomCitizenship dCitizenship = null;
    if (citizenshipId != null) {
      dCitizenship = MCitizenship.instance().get(citizenshipId);
    }
    String citizenship = dCitizenship != null ? dCitizenship.getName() : "";

    Integer congregationId = MPersonSwt.instance().getCongregation(person.getId());
    DomCongregation dcongregation = null;
    if (congregationId != null) {
      dcongregation = MCongregation.instance().get(congregationId);
    }
    String congregation = dcongregation != null ? dcongregation.getName() : "";

    DomReligion dreligion = null;
    if (person.getReligionId() != null) {
      dreligion = MReligion.instance().get(person.getReligionId());
    }
    String religion = dreligion != null ? dreligion.getName() : "";
    String memberCard = person.getMembercard() != null ? person.getMembercard() : "";
    String book = person.getBook() != null ? person.getBook() : "";
    String page = person.getPage() != null ? person.getPage() : "";
    // Carriage returns and line feeds in the comment become spaces, because each person must
    // occupy exactly one line of the file.
    String comment = Util.d(person.getComment()).replace('\r', ' ').replace('\n', ' ');
    String street = "";
    String city = "";
    String postcode = "";
    String county = "";
    String country = "";
    // Only the active address is exported; street and house number share one column separated by a
    // space, and all five address columns stay empty when there is no active address.
    DomAddress address = MPersonSwt.instance().getPersonsActiveAddress(person.getId());
    if (address != null) {
      street = (address.getStreet() != null ? address.getStreet() : "") + (address.getHouse() != null ? " " + address.getHouse() : "");
      city = address.getCity() != null ? address.getCity() : "";
      postcode = address.getPostcode() != null ? address.getPostcode() : "";
      county = address.getCounty() != null ? address.getCounty() : "";
      country = address.getCountry() != null ? address.getCountry() : "";
    }

    //Related columns
    List<DomPerson> dchildren;
    // Children are listed as "last first" pairs separated by ", ", and the final two characters
    // are then cut to drop the trailing separator. For example, two children give "A B, C D", and
    // no children give an empty column.
    dchildren = MPersonSwt.instance().getChildren(person.getId());
    StringBuilder children = new StringBuilder();
    for (DomPerson dchild : dchildren) {
      children.append(dchild.getLastName()).append(" ").append(dchild.getFirstName()).append(", ");
    }
    if (children.length() > 2)
      children = new StringBuilder(children.substring(0, children.length() - 2));

    DomBaptism dbaptism = MBaptism.getBaptismForPerson(person.getId());
    // Each event column uses the same start-hyphen-end form as the birth date and is empty when
    // the person has no such event.
    String baptism = dbaptism != null ? (dbaptism.getEventDate() != null ? dbaptism.getEventDate().toString() : "") + (dbaptism.getEventFuzzyDate() != null ? "-" + dbaptism.getEventFuzzyDate().toString() : "") : "";

    DomConfirmation dconfirmation = MConfirmation.getConfirmationForPerson(person.getId());
    String confirmation = dconfirmation != null ? (dconfirmation.getEventDate() != null ? dconfirmation.getEventDate().toString() : "") + (dconfirmation.getEventFuzzyDate() != null ? "-" + dconfirmation.getEventFuzzyDate().toString() : "") : "";

    DomWedding dwedding = MWedding.getWeddingForPerson(person.getId());
    String wedding = dwedding != null ? (dwedding.getEventDate() != null ? dwedding.getEventDate().toString() : "") + (dwedding.getEventFuzzyDate() != null ? "-" + dwedding.getEventFuzzyDate().toString() : "") : "";

    DomFuneral dfuneral = MFuneral.getFuneralForPerson(person.getId());
    String funeral = dfuneral != null ? (dfuneral.getEventDate() != null ? dfuneral.getEventDate().toString() : "") + (dfuneral.getEventFuzzyDate() != null ? "-" + dfuneral.getEventFuzzyDate().toString() : "") : "";

    DomPerson dspouse = MPersonSwt.instance().getSpouse(person.getId());
    String spouse = dspouse != null ? dspouse.getLastName() + " " + dspouse.getFirstName() : "";

    //Donations
    BigDecimal[] donationsSums = sumDonationsByYear(MDonation.listMyDonations(person.getId()));

    // Sums are rounded to whole units through double with Math.round, so 12.50 becomes 13; a year
    // without counted donations gives an empty column rather than 0.
    String[] donations = new String[EXPORT_YEARS];
    for (int i = 0; i < EXPORT_YEARS; i++) {
      donations[i] = donationsSums[i] != null ? Math.round(donationsSums[i].doubleValue()) + "" : "";
    }

    //Attributes
    Hashtable<Integer, Boolean> attributes = new Hashtable<Integer, Boolean>();
    // Ids of the attributes the person has go into a table so the attribute loop below can test
    // membership by id; only the presence of a key is checked, never its Boolean value.
    List<DomAttribute> dattributes = MPersonSwt.getAttributes(person.getId());
    for (DomAttribute da : dattributes) {
      attributes.put(da.getId(), true);
    }

    //Writing 
    out.print(lastName + "\t"
        + firstName + "\t"
        + maidenName + "\t"
        + code + "\t"
        + sex + "\t"
        + birthDate + "\t"
        + birthPlace + "\t"
        + deathDate + "\t"
        + phone + "\t"
        + email + "\t"
        + maritalStatus + "\t"
        + profession + "\t"
        + nationality + "\t"
        + citizenship + "\t"
        + congregation + "\t"
        + religion + "\t"
        + memberCard + "\t"
        + book + "\t"
        + page + "\t"
        + comment + "\t"
        + street + "\t"
        + city + "\t"
        + postcode + "\t"
        + county + "\t"
        + country + "\t"
        + spouse + "\t"
        + children + "\t"
        + baptism + "\t"
        + confirmation + "\t"
        + wedding + "\t"
        + funeral);

    // Donation columns follow in index order, with index 0 the newest year, which matches the
    // descending year labels in the header.
    for (String donation : donations) {
      out.print("\t" + donation);
    }

    for (DomAttribute attribute : MAttribute.listAttributes()) {
      // Each attribute column holds the hasAttribute label when the person has that attribute and
      // is empty otherwise.
      out.print("\t" + (attributes.get(attribute.getId()) != null ? Resources.getString("export.hasAttribute") : ""));
    }
    out.println();
  }

  /**
   * Use only donations made for last {EXPORT_YEARS} years.
   * @param donations The list of donations which will be summarized.
   */
  private BigDecimal[] sumDonationsByYear(List<DomDonationWithTypeName> donations) throws NumberFormatException, SQLException {
    // Index i holds the total for year currentYear - i; an entry stays null when no donation with
    // an amount falls in that year.
    BigDecimal[] result = new BigDecimal[SeqExport.EXPORT_YEARS];
    Calendar cal = Calendar.getInstance();
    // Same base year as the header in ExportData, one past MDonation's last year, so index 0
    // matches the header's first year column.
    int currentYear = Integer.parseInt(MDonation.getLastYear()) + 1;

    // Go through all donations
    Iterator<DomDonationWithTypeName> donationIterator = donations.iterator();
    while (donationIterator.hasNext()) {
      DomDonationWithTypeName donation = donationIterator.next();

      // Only given years
      cal.setTime(donation.getDonationDate());
      // Keeps years currentYear-11 through currentYear, giving indexes 0 to 11; with currentYear =
      // Y+1, a donation dated in year Y-3 lands at index 4. Donations with a null amount are
      // ignored.
      if (currentYear - SeqExport.EXPORT_YEARS < cal.get(Calendar.YEAR) && cal.get(Calendar.YEAR) <= currentYear) {
        if (donation.getAmount() != null) {
          if (result[currentYear - cal.get(Calendar.YEAR)] != null) // If there is already something there, add
            result[currentYear - cal.get(Calendar.YEAR)] = result[currentYear - cal.get(Calendar.YEAR)].add(donation.getAmount());
          else
            result[currentYear - cal.get(Calendar.YEAR)] = donation.getAmount();
        }
      }
    }

    return result;
  }

}

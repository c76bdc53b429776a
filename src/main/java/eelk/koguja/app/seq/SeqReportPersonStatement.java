/*
 * Builds a person statement report for a set of person ids. getReportFields lists thirteen
 * labelled columns. doQuery runs one query per id that joins the person with related persons, the
 * open congregation membership, the most recent address, baptism and confirmation records and
 * current relationships of type 2 or 10, flattening each into a display string. The first row for
 * each id goes into a MultiRSDataSource, which is sorted by the requested order fields, and
 * getReportPath names the Jasper template. Every report field name appears as a column alias in
 * the query, so the two must be changed together.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.report.report.DataSourceRowComparator;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class SeqReportPersonStatement extends SeqDefaultReport
{


	public SeqReportPersonStatement(Shell parent, List<Result> results)
	{
		super(parent, Resources.getString("report.personstatement"), results);
	}
	/**
	 * Works like the two-argument constructor but passes initConstraints unchanged to the
	 * superclass.
	 */
	public SeqReportPersonStatement(Shell parent, List<Result> results, boolean initConstraints)
	{
		super(parent, Resources.getString("report.personstatement"), results, initConstraints);
	}
	
	/**
	 * The order here is the column order of the report fields. tocongregation and childrendata are
	 * always selected as empty strings in the query below.
	 */
	protected List<DomReportField> getReportFields()
	{
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
				
		field = new DomReportField("fromcongregation", Resources.getString("report.personstatement.fromcongregation"));
		list.add(field);
		field = new DomReportField("tocongregation", Resources.getString("report.personstatement.tocongregation"));
		list.add(field);
		
		field = new DomReportField("personname", Resources.getString("report.personstatement.personname"));
		list.add(field);
		field = new DomReportField("personcode", Resources.getString("report.personstatement.personcode"));
		list.add(field);
		field = new DomReportField("fathername", Resources.getString("report.personstatement.fathername"));
		list.add(field);
		field = new DomReportField("mathername", Resources.getString("report.personstatement.mathername"));
		list.add(field);
		field = new DomReportField("birthdata", Resources.getString("report.personstatement.birthdata"));
		list.add(field);
		field = new DomReportField("baptismdata", Resources.getString("report.personstatement.baptismdata"));
		list.add(field);
		field = new DomReportField("confirmationdata", Resources.getString("report.personstatement.confirmationdata"));
		list.add(field);
		field = new DomReportField("marriagedata", Resources.getString("report.personstatement.marriagedata"));
		list.add(field);
		field = new DomReportField("childrendata", Resources.getString("report.personstatement.childrendata"));
		list.add(field);
		field = new DomReportField("addressdata", Resources.getString("report.personstatement.addressdata"));
		list.add(field);
		field = new DomReportField("carddata", Resources.getString("report.personstatement.carddata"));
		list.add(field);

		return list;
	}
	
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String,Object> constraints, final IProgressMonitor p) throws SQLException
	{
		// fields is what gets passed to dataSource.add. The query selects more than these thirteen
		// names, including ids, relation keys, sex, comments and the deleted and modified columns.
		List<DomReportField> fields = getReportFields();

		// In each display expression, || gives NULL when any operand is NULL, and COALESCE turns
		// that NULL into an empty string, so missing parts drop out. For example, firstname Mari,
		// lastname Tamm and a NULL maiden name give "Mari Tamm", while maiden name Kask gives
		// "Mari Tamm (Kask)". Dates are rendered by to_char as dd.mm.yyyy.
		String sql = 
		"SELECT " + 
		"distinct a.id as id," +
		"(a.firstname||' '||a.lastname||" +
		"COALESCE(' ('|| a.maiden_name || ')', ''))  as personname," +
		"a.code as personcode," +
		"a.sex," +
		"(COALESCE(to_char(a.birthdate, 'dd.mm.yyyy')||' ', '')||" +
		"COALESCE(a.birthplace || ' ', '')) as birthdata, " +
		"COALESCE(a.book || ' ', '')||COALESCE(a.page, '') as carddata, " +
		"a.deathdate," +
		"a.comment," +
		"a.marital_status," +
		
		"a.modified_comment," +
		
		"isa.id as isaid," +
		"isa.relid as isarelid," +
		"(COALESCE(isa.firstname||' ','')||" +
		"COALESCE(isa.lastname||' ','')||" +
		"COALESCE(' ('|| isa.maiden_name || ')', '')) as fathername," +
		"isa.birthdate as isabirthdate," +
		
		"ema.id as emaid," +
		"ema.relid as emarelid," +
		"(COALESCE(ema.firstname||' ','')||" +
		"COALESCE(ema.lastname||' ','')||" +
		"COALESCE(' ('|| ema.maiden_name || ')', '')) as mathername," +
		"ema.birthdate as emabirthdate," +
		
		"kog.id as kogid," +
		"kog.relid as kogrelid," +
		"kog.name as fromcongregation," +
		"kog.start_date as kogalgus," +
		
		
		
		"rist.ristid as ristid," +
		"rist.relid as ristrelid," +
		"(COALESCE(rist.name||' ','')||" +
		"COALESCE(to_char(rist.event_date, 'dd.mm.yyyy'),'')) as baptismdata," +
		
		
		"leer.leerid as leertid," +
		"leer.relid as leerrelid," +
		"leer.kogid as leerkogid," +
		"(COALESCE(leer.name||' ','')||" +
		"COALESCE(to_char(leer.event_date, 'dd.mm.yyyy'),'')) as confirmationdata, " +
		
		
		"abielu.id as abikid," + 
		"(COALESCE(abielu.firstname||' ','')||" +
			"COALESCE(abielu.lastname||' ','')||" +
			"COALESCE(' ('|| abielu.maiden_name || ')', '')||" +
		"COALESCE(to_char(abielu.start_date, 'dd.mm.yyyy'),'')) as marriagedata, " +
		"abielu.start_date as abielualgus," +
		"abielu.relid as abielurelid," +
		"abielu.key1 as abik1id," +
		"abielu.key2 as abik2id, " +
		
		"(COALESCE(addr.street||' ','')||" +
		"COALESCE(addr.house||' ','')||" +
		"COALESCE(addr.city||' ', '')||" +
		"COALESCE(addr.country, '')) AS addressdata, " +
		
		"addr.valid_from AS addrvalidfrom, " +
		
		
		"'' as childrendata, " +
		"'' as tocongregation," +
		
		"a.deleted,"+
		"a.modified_on,"+
		"a.modified_by " +
		
		
		"FROM persons a " +
		
		"LEFT JOIN (" +
		"SELECT c.id,c.firstname,c.lastname,c.maiden_name,c.birthdate," +
				"d.id as relid," +
				"d.person1_id as mykey " +
				"FROM persons c " +
				"LEFT JOIN relationships d ON c.id=d.person2_id and d.type_id=1 and c.sex=0" +
		") AS isa ON a.id = isa.mykey " +
		
		"LEFT JOIN (" +
		"SELECT c.id,c.firstname,c.lastname,c.maiden_name,c.birthdate," +
				"d.id as relid," +
				"d.person1_id as mykey " +
				"FROM persons c " +
				"LEFT JOIN relationships d ON c.id=d.person2_id and d.type_id=1 and c.sex=1" +
		") AS ema ON a.id = ema.mykey " +
		

		"LEFT JOIN (" +
		"SELECT c.id,c.name,d.start_date," +
				"d.id as relid," +
				"d.person_id as mykey " +
				"FROM congregations c " +
				"LEFT JOIN congregations_members d ON c.id=d.congregation_id WHERE d.end_date IS NULL" +
		") AS kog ON a.id = kog.mykey " +
		
		"LEFT JOIN " + 
    	"(SELECT c.id,c.country,c.county,c.city,c.street,c.house,c.postcode,c.phone,c.comment,d.valid_from " +
		"FROM address c " +
		"LEFT JOIN persons_address d ON c.id=d.address_id" +
		") AS addr " +
		"ON a.most_recent_address_id = addr.id " +
		
		"LEFT JOIN (" +
		"SELECT c.id as kogid,d.id as ristid,c.name,d.event_date," + 
		"d.id as relid," +
		"d.person_id as mykey " +
		"FROM congregations c " +
		"LEFT JOIN baptisms d ON c.id=d.congregation_id" +
		") AS rist ON a.id = rist.mykey " +
		
		"LEFT JOIN (" +
		"SELECT c.id as kogid,d.id as leerid,c.name,d.event_date," +
		"d.id as relid," +
		"d.person_id as mykey " +
		"FROM congregations c " +
		"LEFT JOIN confirmations d ON c.id=d.congregation_id" +
		") AS leer ON a.id = leer.mykey " +
		
		"LEFT JOIN " +
		"(" +
		"SELECT c.id, c.firstname, c.lastname,c.maiden_name,c.birthdate, d.start_date, d.id as relid, d.person1_id as key1, d.person2_id as key2 " +
				"FROM persons c " +
				"LEFT JOIN relationships d ON c.id=d.person1_id OR c.id=d.person2_id " +
				"WHERE (d.type_id = 2 OR d.type_id=10) AND d.end_date IS NULL" +
		") AS abielu " +
		"ON (a.id = abielu.key1 OR a.id = abielu.key2) AND abielu.id!=a.id " +
		
		
		"where " + "a.id = ?";

		// The isa and ema subqueries differ only in their sex value and feed fathername and
		// mathername. kog keeps only memberships whose end_date is NULL, and addr follows
		// most_recent_address_id. abielu lists each relationship once from each partner's side,
		// and the abielu.id != a.id condition keeps the partner rather than the person.
		PreparedStatement ps = Session.prepareStatement(sql);
		try
		{
			MultiRSDataSource dataSource = new MultiRSDataSource();
			// The constraints map must hold a list under "id". Non-Integer entries are skipped but
			// still count one unit of progress.
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id : ids)
			{
				if (id instanceof Integer)
				{
					ps.setInt(1, (Integer)id);
					ResultSet rs = ps.executeQuery();
					// Several parents, baptisms, confirmations or relationships multiply the
					// joined rows, and the query has no ORDER BY. Only whichever row the database
					// returns first is kept for each person.
					if (rs.next())
					{
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				p.worked(1);
				if (p.isCanceled())
				{
					// A cancel returns null instead of the partial data source, and the statement
					// is still closed by finally.
					return null;
				}
			}
			// Sorting uses the caller's order fields once all ids have been read, not the order of
			// the ids.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		}
		finally
		{
			ps.close();
		}
	}
	@Override
	public String getReportPath()
	{
		return "eelk/koguja/reports/personstatement.jasper";
	}
}

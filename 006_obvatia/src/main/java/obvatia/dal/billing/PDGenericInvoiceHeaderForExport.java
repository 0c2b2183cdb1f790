/*
 * Loads invoice headers and their lines from the billing tables into InvoiceHeader and InvoiceLine
 * object graphs for a range of outbound exports and print runs. It also writes export or print
 * markers back onto invoice rows and starts database procedures that run further exports. The
 * query methods build their SQL as strings and bind placeholders in the order they appear in the
 * text; most read columns through a running idx counter, so every column added to a select list
 * needs a read or a skip at the same position. Several loaders select only rows whose marker is
 * still empty, and the matching update methods fill that marker, which keeps an invoice out of the
 * next run; updateInvoiceHeaderEdiInfoForResendOIOUBL clears one again.
 * updateInvoiceHeaderEmailStatus is the only method here that calls Transaction.commit().
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Chain;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Locker;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Region;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ABSCalendar;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.util.SendReportsFromServer;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as a Spring repository. The session access (getSession), appServerCache and the
 * helpers genericLoadInfo, getStrFromReader and getParams are not declared in this class, so they
 * come from PersistenceDelegate, and the loaders below depend on them.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate 
{
	
    /**
     * Contract delegate used only by getDailyInvoicesForPosExport, which asks it for the contract
     * active on the invoice date so it can fill the house number of each exported invoice.
     */
    private PDContractsPerCustomer pdContractsPerCustomer;

    /**
     * Every call throws a ServerArchipelException, so invoice lists from this delegate come only
     * from the specific loaders below.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        throw new ServerArchipelException("DUMMY METHOD  ");
    }

    /**
     * SQL for the lines of one invoice for the EDI FaktOIO export: rent and sales lines,
     * wash lines, other lines and tax lines, ordered by line number.
     */
    private String getSqlForLinesOfEDIFaktOIO()
    {
        // Five branches are joined by UNION ALL, and each returns the same 21 columns: line ID,
        // type, sort line number, line number, code, description, amount, billed quantity, price,
        // over-amount, percentage, delivery date, price factor, five cost-center fields,
        // cost-center quantity, size description and finishing description. A branch that has no
        // value for a slot returns 0 or null there, so the reader in getInvoicesForEDIFaktOIO can
        // walk one fixed layout. The 20 placeholders appear in text order: three for rent and
        // sales, five for each wash branch (two language IDs come first because they sit in the
        // select list), five for the others and two for tax.
        String sSQLHdr =
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, " +
"       ccil.amount, il.billedqty, il.price, 0, 0, null, " +
"       fm.pricefactor, \n" +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"\t\t\t\tcc.eannumber, ccil.quantity, null, null \n" +
"  from invoiceline il \n" +
"\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"   JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id, \n" +
"        invoicelineproduct ilp LEFT OUTER JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
" where il.invoiceheader_id = ? and\n" +                               
"       il.invoiceline_id = ilp.invoiceline_id and\n" +
"       il.invoicelinetype_id in (?, ?) -- rent, sales\n" +
" union all\n" +               
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, " +
"       ccil.amount, il.billedqty, il.price, 0, 0, null, fm.pricefactor, " +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       cc.eannumber, ccil.quantity, \n" +
"       (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n" +
"       (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n" +
"  from invoiceline il " +          
"\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id\n" +
"  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"  JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id," +
"        invoicelineproduct ilp\n" +
" JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
"  where il.invoiceheader_id = ? and\n" +                               
"        il.invoiceline_id = ilp.invoiceline_id and\n" +
"        il.invoicelinetype_id = ? -- wash\n" + 
" AND ih.invoicetype = ? union all\n" +
"        SELECT il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description,\n" +
"\t\t\t\t\t\t\t\tccil.amount, \n" +
"\t\t\t\t\t\t\t\til.billedqty,\n" +
"\t\t\t\t\t\t\t\til.price,\n" +
"               0,\n" +
"               0,\n" +
"               ( \n" +
"                    select MAX(pn.deliverydate) \n" +
"                      from packingnoteline pnl, packingnote pn \n" +
"                     where pnl.invoiceheader_id = il.invoiceheader_id \n" +
"                       AND ilp.product_link_id = pnl.product_id \n" +
"                       AND (ilp.sizedefinition_link_id = pnl.sizedefinition_id or \n" +
"                           ilp.sizedefinition_link_id = \n" +
"                           (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')) \n" +
"                       AND ilp.finishingmethod_id = pnl.finishingmethod_id \n" +
"                       and pnl.packingnote_id = pn.packingnote_id \n" +
"                 ), \n" +
"               fm.pricefactor, \n" +
"       \t\t\t\tcc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       \t\t\t\tcc.eannumber, ccil.quantity, \n" +
"               (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n" +
"       \t\t\t\t(select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n" +
"          FROM invoiceline il\n" +
"          JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id\n" +
"     LEFT JOIN invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id\n" +
"\t\t\t\t\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"  \t\t\t\t JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"          JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
"          WHERE il.invoiceheader_id = ? \n" +
"           AND il.invoicelinetype_id = ? -- wash\n" +
"            AND ih.invoicetype <> ? \n" +
"         UNION ALL\n" +
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, " +
"       case when ilp.product_link_id is not null then il.code else null end CODE, il.description, ccil.amount, \n" + 
"       il.billedqty, il.price, 0, 0, null, null, \n" +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       cc.eannumber, ccil.quantity, null, null \n" +
"  from invoiceline il\n" +
"  JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"  left join invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id \n" +
" where il.invoiceheader_id = ? and\n" +
"       il.invoicelinetype_id not in (?, ?, ?, ?) -- others\n" +
" union all\n" + 
"select il.invoiceline_id, il.invoicelinetype_id, 0, il.linenumber, il.code, il.description, il.amount,\n" +
"       il.billedqty, il.price, ilv.overamount, ilv.percentage, null, null, \n" +
"       0, null, null, null, null, 0, null, null \n" + 
"  from invoiceline il, invoicelinevarious ilv\n" +
" where il.invoiceheader_id = ? and\n" +
"       il.invoiceline_id = ilv.invoiceline_id and\n" +
"       il.invoicelinetype_id = ? -- tax\n" +
" order by 3, 4";

        // Rows are sorted on column 3 first. The tax branch puts 0 there, so tax rows come ahead
        // of every line whose number is above 0, and the real line number in column 4 breaks ties.
        // Every branch except tax joins costcenterinvoiceline, so a line split over several cost
        // centers appears once per share, carrying that share's amount and quantity. The wash
        // branches inner-join finishingmethod, so a wash line needs a finishing method row to
        // appear at all.
        return sSQLHdr;
    }
    
    /**
     * Returns "" for null, the first size characters of a longer string, and any shorter string
     * unchanged. For example, ("Extra large long sleeve", 10) gives "Extra larg". The caller can
     * therefore concatenate the result without a null check.
     */
    private String trimToSize(String str, int size)
    {
        if (str == null)
            str = "";
            
        if (str.length() > size)
            return str.substring(0, size);
        else
            return str;
    }

    /**
     * Scheduled variant: passes true for exportedFromScheduledProcess, so the neutral filter
     * values given here (0, null, -1) are never used. Only invoices whose EDI date is still empty
     * are selected, further limited to the given job schedule when its ID is above 0.
     */
    public ArrayList getInvoicesForEDIFaktOIO(PlantProcess plantprocess, long invoiceJobSchedulerID)
            throws ServerArchipelException {
        return getInvoicesForEDIFaktOIO(true, 0, null, null, -1L, -1L, -1L, -1L, -1L, -1L, null, null, invoiceJobSchedulerID);
    }

    /**
     * Interactive variant: passes false, so the date range and the business units of the session
     * user's group apply. Each optional range takes effect only when its bounds pass the checks in
     * the main overload.
     */
    public ArrayList getInvoicesForEDIFaktOIO(int ediMethod, Date fromDate, Date toDate,
                                              long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr,
                                              long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster,
                                              String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException
    {
        return getInvoicesForEDIFaktOIO(false, ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr,
                                        minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency,
                                        minCluster, maxCluster, invoiceJobSchedulerID);
    }

	/*
	 * GEGEVENS OPHALEN OP BASIS VAN INPUT FILTER
	 */
	public ArrayList getInvoicesForEDIFaktOIO(boolean exportedFromScheduledProcess, int ediMethod, Date fromDate, Date toDate,
			long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency, 
			long maxInvoiceFrequency, String minCluster, String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException {

        // Builds one header query whose WHERE fragments and placeholder binds are driven by the
        // same conditions, reads each header, runs the prepared line query once per header, and
        // then moves the lines of child invoices onto their consolidated parent. The returned list
        // holds stand-alone invoices and consolidated parents only; children reach the caller
        // solely as lines inside their parent.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtLine = null;
        ResultSet rs = null;
        ResultSet rsLine = null;
        ArrayList data = null;
        String sqlStatement = null;
        try {
			// The scalar subquery after paymenttermsduedate sums the amounts of the invoice's
			// lines of one line type; its placeholder is the first in the text and its value is
			// stored as the paid amount. In the scheduled case the systemuser and business-unit
			// group tables are left out of the FROM list together with their join conditions, and
			// the only row filter is an EDI date that is null or equal to the nvl sentinel. The
			// job schedule ID is written into the text as a literal, not bound.
			sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.emailaddress, ih.invoicecomments,\n" + 
			"       ih.paythisamount, ih.totalamountexclvat, \n" + 
			"       ih.currency_id, currency.code, \n" + 
			"       ih.invoicebusinessunit_id, businessunit.code, businessunit.description, businessunit.vatnumber, plant.plant_id, plant.phoneno, plant.faxno, plant.email,\n" + 
			"       ih.billtocustomer_link_id, debtor.customernumber, debtor.name,\n" + 
			"       debtor.phoneno, debtor.faxno, ihedi.edimethod, \n" + 
			"       ih.deltocustomer_link_id, cust.customernumber, cust.name, \n" + 
			"       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltozipcode, cust.country_id, country.code, \n" + 
			"       ihedi.billtoeannumber, ihedi.deltoeannumber, ihedi.accountingstring, ihedi.requisitionnumber,\n" + 
			"       ihedi.edicontactperson_id, contactperson.name, contactperson.phone, contactperson.fax, contactperson.email,\n" + 
			"       ihe.paybycustomer_link_id, payByCustomer.customernumber, payByCustomer.name, ihe.paymenttermsduedate, \n" + 
			"       (select sum(il.amount) from invoiceline il where il.invoiceheader_id = ih.invoiceheader_id and il.invoicelinetype_id = ?), ih.nextperiodstartdate, ih.nextperiodenddate, ih.invoicetype, \n" + 
			"       cedi.accountingstring, billToCust.Name, ih.street, ih.street2, ih.city, ih.zipcode, c2.code,        ih.parentinvoiceheader_id, cust.language_id, ihedi.edidate \n" + 
			"  from invoiceheader ih left outer join customercluster on ih.cluster_id = customercluster.cluster_id, \n" + 
			"        customer cust, customer debtor,\n" + 
			"        invoiceheaderextrainfo ihe left outer join customer payByCustomer on ihe.paybycustomer_link_id = payByCustomer.customer_id, \n" + 
			"        invoiceheaderediinfo ihedi, currency, country, businessunit, plant, contactperson," + 
			"        customerediinfo cedi, customer billToCust, country c2         " + 
			(exportedFromScheduledProcess == true ? "" : " , systemuser, businessunitsperusergroup bug\n") + 
			"        \n" + 
			"  where ih.invoiceheader_id = ihe.invoiceheader_id and\n" + 
			"        ih.billtocustomer_link_id = cedi.customer_id and" + 
			"         ih.billtocustomer_link_id = billToCust.Customer_Id and" + 
			"         billToCust.Country_Id = c2.country_id and" + 
			"         ih.invoiceheader_id = ihedi.invoiceheader_id and\n" + 
			"        ih.currency_id = currency.currency_id and\n" + 
			"        ih.deltocustomer_link_id = cust.customer_id and\n" + 
			"        cust.country_id = country.country_id and\n" + 
			"        ih.billtocustomer_link_id = debtor.customer_id and\n" + 
			"        ih.invoicebusinessunit_id = businessunit.businessunit_id and\n" + 
			"        businessunit.plant_id = plant.plant_id and\n" + 
			"        ihedi.edicontactperson_id = contactperson.contactperson_id and\n" +
			(exportedFromScheduledProcess == true ? 
					"        nvl(ihedi.edidate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')\n" :	
			"        systemuser.systemuser_id = ? and\n" + 
			"        systemuser.usergroup_id = bug.usergroup_id and\n" + 
			"        bug.businessunit_id = ih.invoicebusinessunit_id and\n" + 
			"        ih.invoicedate between ? AND ? \n") +
			(exportedFromScheduledProcess == true || ediMethod == 0 ? "" : (ediMethod == 99 ?  " and (ihedi.edimethod = ? OR ihedi.edimethod = ?) " : " and ihedi.edimethod = ? ") ) + 
			(exportedFromScheduledProcess == true || minDebtorNr <= -1L || maxDebtorNr <= -1L ? "" : " and debtor.customernumber between ? and ? ") + 
			(exportedFromScheduledProcess == true || minPayByNr <= -1L || maxPayByNr <= -1L || minPayByNr == 0L ? "" : " and payByCustomer.customernumber between ? and ? ") + 
			(exportedFromScheduledProcess == true || minInvoiceFrequency <= -1L || maxInvoiceFrequency <= -1L ? "" : " and ih.invoicefrequency_id between ? and ? ") + 
			(exportedFromScheduledProcess == true || minCluster == null || maxCluster == null || "ZZZZZZ".equals(maxCluster) ? "" : " and customercluster.code between ? and ? ") +
			(invoiceJobSchedulerID > 0L ? " AND ih.invoicejobschedule_id = " + invoiceJobSchedulerID + " " : " ") +
			 " order by ih.parentinvoiceheader_id asc, ih.invoiceheader_id desc";
			// The line statement is prepared once here and re-executed for every header with new
			// parameter values, so it is not prepared again inside the loop.
			stmt = con.prepareStatement(sqlStatement); 
			stmtLine = con.prepareStatement(getSqlForLinesOfEDIFaktOIO());
			// Placeholders are numbered in text order: the select-list subquery's line type comes
			// first, then the WHERE values. Each bind below is guarded by the same condition that
			// added its fragment, so changing one side without the other shifts every later
			// position and binds values to the wrong filters.
			int i = 1;
			stmt.setLong(i++, 16L);
			// In the scheduled case no further placeholders exist, because none of the optional
			// fragments were added to the text.
			if (exportedFromScheduledProcess == false) {
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setDate(i++, fromDate);
				stmt.setDate(i++, toDate);
						
				// ediMethod 0 adds no EDI method filter. 99 adds the OR fragment and binds 3 and 4
				// as the two accepted values. Any other value must match ihedi.edimethod exactly.
				if (ediMethod != 0) {
					if (ediMethod == 99) {
						stmt.setInt(i++, 3);
						stmt.setInt(i++, 4);							
					} else {
						stmt.setInt(i++, ediMethod);
					}
				}
				// The debtor range applies only when both numbers are above -1; passing -1 for
				// either bound leaves debtors unfiltered.
				if (minDebtorNr > -1L && maxDebtorNr > -1L) {
					stmt.setLong(i++, minDebtorNr);
					stmt.setLong(i++, maxDebtorNr);							
				}
				// A pay-by range that starts at 0 is treated as no filter. Pay-by customers come
				// from a left outer join, so BETWEEN would drop invoices without a pay-by
				// customer; skipping the filter keeps them. For example, 0..500 returns all
				// invoices, while 1..500 returns only those whose pay-by customer number lies from
				// 1 to 500.
				if (minPayByNr > -1L && maxPayByNr > -1L && minPayByNr != 0L) {
					stmt.setLong(i++, minPayByNr);
					stmt.setLong(i++, maxPayByNr);							
				}
				// Compared against ih.invoicefrequency_id, the frequency's ID; -1 on either side
				// disables the range.
				if (minInvoiceFrequency > -1L && maxInvoiceFrequency > -1L) {
					stmt.setLong(i++, minInvoiceFrequency);
					stmt.setLong(i++, maxInvoiceFrequency);							
				}
				// A null bound, or an upper bound equal to "ZZZZZZ", disables the cluster range.
				// Invoices without a cluster then stay in, whereas with the filter active their
				// null cluster code would fail BETWEEN, because customercluster is left-joined.
				if (minCluster != null && maxCluster != null && !"ZZZZZZ".equals(maxCluster)) {
					stmt.setString(i++, minCluster);
					stmt.setString(i++, maxCluster);							
				}
			}
			
			// Rows arrive sorted by parent ID ascending and header ID descending, so all members
			// of one consolidation group are adjacent. A child's lines can be attached only if the
			// consolidated header of its group, whose parent ID equals its own ID, was read before
			// it.
			rs = stmt.executeQuery();
			// Carried across loop iterations so that child rows following a consolidated header
			// can append their lines to it.
			InvoiceHeader lastConsolidatedInvoiceHeader = null;
			data = new ArrayList();
			while (rs.next()) {
				int idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				// The header-level e-mail address is kept on a fresh ContactPerson and copied to
				// the debtor a few lines below; the EDI contact person gets a separate object from
				// the EDI info columns.
				ih.setContactPerson(new ContactPerson());
				ih.getContactPerson().setEMail(rs.getString(idx++));
				ih.setInvoiceComments(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				ih.setTotalAmountExclVAT(rs.getDouble(idx++));
				ih.setCurrency(new Currency(rs.getLong(idx++)));
				ih.getCurrency().setCode(rs.getString(idx++));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setDescription(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
				ih.getInvoiceBusinessUnit().getPlant().setPhoneNo(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().getPlant().setFaxNo(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().getPlant().setEMail(rs.getString(idx++));
				ih.setDebtor(new Debtor(rs.getLong(idx++)));
				ih.getDebtor().setNumber(rs.getLong(idx++));
				ih.getDebtor().setName(rs.getString(idx++));
				ih.getDebtor().setPhoneNo(rs.getString(idx++));
				ih.getDebtor().setFaxNo(rs.getString(idx++));
				ih.getDebtor().setEdiMethod(rs.getInt(idx++));
				/**
				 * De Debtor emailadres wordt gevuld uit het invoiceheader emailadres.
				 */
				ih.getDebtor().setEMail(ih.getContactPerson().getEMail());
				ih.setCustomer(new Customer(rs.getLong(idx++)));
				ih.getCustomer().setNumber(rs.getLong(idx++));
				ih.getCustomer().setName(rs.getString(idx++));
				ih.setDeliveryAddress(new Address());
				ih.getDeliveryAddress().setStreet(rs.getString(idx++));
				ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
				ih.getDeliveryAddress().setCity(rs.getString(idx++));
				// wasNull is checked right after this read because it reports only on the most
				// recent getter; a missing zip code is stored as an empty string.
				String zipCode = rs.getString(idx++);
				if (rs.wasNull()) {
					ih.getDeliveryAddress().setZipCode("");
				} else {
					ih.getDeliveryAddress().setZipCode(zipCode);
				}
				ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));
				ih.getCustomer().getCountry().setCode(rs.getString(idx++));
				ih.setBillToEANNumber(rs.getString(idx++));
				ih.setDelToEANNumber(rs.getString(idx++));
				ih.setAccountingString(rs.getString(idx++));
				ih.setRequisitionNumber(rs.getString(idx++));
				ih.setEDIContactPerson(new ContactPerson(rs.getLong(idx++)));
				ih.getEDIContactPerson().setName(rs.getString(idx++));
				ih.getEDIContactPerson().setPhone(rs.getString(idx++));
				ih.getEDIContactPerson().setFax(rs.getString(idx++));
				ih.getEDIContactPerson().setEMail(rs.getString(idx++));
				// Without a pay-by customer, idx is advanced by 2 to step over the number and name
				// columns, so the next read still lands on paymenttermsduedate. No pay-by customer
				// is set on the header in that case.
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					// geen paybycustomer
					idx += 2;
				} else {
					ih.setPayByCustomer(new Customer(id));
					ih.getPayByCustomer().setNumber(rs.getLong(idx++));
					ih.getPayByCustomer().setName(rs.getString(idx++));
				}
				ih.setPaymentTermsDueDate(rs.getDate(idx++));
				// The paid amount is the sum from the select-list subquery, not an invoiceheader
				// column. With no matching lines SUM yields null, which getDouble turns into 0.
				ih.setPaidAmount(rs.getDouble(idx++));
				ih.setNextPeriodStartDate(rs.getDate(idx++));
				ih.setNextPeriodEndDate(rs.getDate(idx++));
				ih.setInvoiceType(rs.getInt(idx++));
				ih.setBillToCustomer(new Customer());
				ih.getBillToCustomer().setCountry(new Country());
				ih.setAccountingStringFromBillTo(rs.getString(idx++));
				ih.getBillToCustomer().setName(rs.getString(idx++));
				ih.setStreet1(rs.getString(idx++));
				ih.setStreet2(rs.getString(idx++));
				ih.setCity(rs.getString(idx++));
				ih.setZipCode(rs.getString(idx++));
				ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));
				// Only a non-null parent is copied; otherwise the header keeps whatever parent ID
				// it was constructed with, which the consolidation checks below compare against.
				long parent = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setParentInvoiceHeaderID(parent);
				}
				// The delivery customer's language is used as the language for the size and
				// finishing description subqueries of the line query.
				ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
				Date ediDate = rs.getDate(idx++);
				if (!rs.wasNull()) {
					ih.setEDIDate(ediDate);
				}
				
				// A header whose parent ID equals its own ID is the consolidated invoice of its
				// group and becomes the target for the lines of the children that follow it.
				if (ih.getID() == ih.getParentInvoiceHeaderID()) {
					lastConsolidatedInvoiceHeader =  ih;
				}
				 
				 // Each header starts with a new list, which becomes either its own line list or
				 // is appended to the consolidated header's list below.
				 ArrayList invoiceLines = null;
				 InvoiceLine il = null;
				 InvoiceLineProduct ilP = null;
				 InvoiceLineVarious ilV = null;

				 // parameters for the line query: header id, line type ids and language id per sub-select
				 i = 1;
				 // Positions 1-3: header ID and the rent and sales line types 1 and 5.
				 stmtLine.setLong(i++, ih.getID());
				 stmtLine.setLong(i++, 1L);
				 stmtLine.setLong(i++, 5L);
			     // Positions 4 and 5 fill the two description subqueries of the first wash branch;
			     // they come before its WHERE placeholders because they sit in its select list.
			     stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 
			     // Positions 6-8: header, wash line type 2, and invoice type 2 for the branch that
			     // keeps invoices of that type.
			     stmtLine.setLong(i++, ih.getID());
		  		 stmtLine.setLong(i++, 2L);
		 		 stmtLine.setLong(i++, 2L);
		 		 // Positions 9 and 10: language for the second wash branch's description
		 		 // subqueries.
		 		 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 
			     // Positions 11-13: header, wash type 2, and the invoice type this branch excludes
			     // (<> 2), so each wash line matches exactly one of the two wash branches.
			     stmtLine.setLong(i++, ih.getID());
		  		 stmtLine.setLong(i++, 2L);
		 		 stmtLine.setLong(i++, 2L);
		 		 
		 		 // Positions 14-18: header and the four types excluded from the catch-all branch
		 		 // (1, 5, 2, 18), which are exactly the types the other branches handle.
		 		 stmtLine.setLong(i++, ih.getID());
				 stmtLine.setLong(i++, 1L);
				 stmtLine.setLong(i++, 5L);
				 stmtLine.setLong(i++, 2L);
				 stmtLine.setLong(i++, 18L);
		     	 // Positions 19 and 20: header and tax type 18 for the last branch. That makes 20
		     	 // values for the 20 placeholders.
		     	 stmtLine.setLong(i++, ih.getID());
		 		 stmtLine.setLong(i++, 18L);
				 
				 rsLine = stmtLine.executeQuery();
				 if (invoiceLines == null) {
						invoiceLines = new ArrayList();
				 }
 				 while (rsLine.next()) {				 
					 idx = 1;
		    		 // id is reused for the line ID; the pay-by value read into it earlier is no
		    		 // longer needed at this point.
		    		 id = rsLine.getLong(idx++);
		    		 long invoiceLineTypeID = rsLine.getLong(idx++);
		    		 // Column 3 is only the sort key (0 for tax rows) and is skipped; the line
		    		 // number is read from column 4.
		    		 idx++; //type
		    		 // Type 18 rows come from the tax branch and become InvoiceLineVarious so they
		    		 // can hold over-amount and percentage. Every other row becomes
		    		 // InvoiceLineProduct, including catch-all rows that have no product row.
		    		 if (invoiceLineTypeID == 18L) {
			    		 ilV = new InvoiceLineVarious(id);
			    		 il = ilV;
		    		 } else {
		    			 ilP = new InvoiceLineProduct(id);
			    		 il = ilP;		    			 
		    		 }
		    		
		    		 il.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
		    		 il.getInvoiceLineType().setType((int) invoiceLineTypeID);

		    		 il.setLineNumber(rsLine.getInt(idx++));
			    	 il.setCode(rsLine.getString(idx++));
			    	 il.setDescription(rsLine.getString(idx++));
		    		 il.setAmount(rsLine.getDouble(idx++));
		    		 il.setBilledQty(rsLine.getDouble(idx++));
		    		 il.setPrice(rsLine.getDouble(idx++));
		    		 // Columns 10 and 11 carry over-amount and percentage only in the tax branch.
		    		 // Other branches return 0 there, so both columns are stepped over to keep idx
		    		 // aligned.
		    		 if (invoiceLineTypeID == 18L) {
		    			 ilV.setOverAmount(rsLine.getDouble(idx++));
		    			 ilV.setPercentage(rsLine.getDouble(idx++));
		    		 } else {
		    			 idx++;
		    			 idx++;
		    		 }
		    		 
		    		 // A line's own delivery date is read only for type 2 lines on invoices not of
		    		 // type 2. All other lines take the invoice date.
		    		 if (invoiceLineTypeID == 2L && ih.getInvoiceType() != 2) {
		    			 il.setDeliveryDate(rsLine.getDate(idx++));
		    		 } else {
		    			 il.setDeliveryDate(ih.getInvoiceDate());
		    			 idx++;
		    		 }

		    		 // Column 13 is the finishing method's price factor, stored as the service
		    		 // value for wash, rent and sales lines. For other types the SQL returns null
		    		 // there and the service is set to 0.
		    		 if (invoiceLineTypeID == 2L || 
		    				 invoiceLineTypeID == 1L || 
		    				 invoiceLineTypeID == 5L) {
		    			 il.setService(rsLine.getInt(idx++));
		    		 } else {
		    			 il.setService(0);
		    			 idx++;
		    		 }
		    		 
		    		 il.setCostCenter(new CostCenter());
		    		 // Columns 14-18 describe the cost center of this cost-center share. The tax
		    		 // branch has no cost-center join and returns 0 and nulls in these slots.
		    		 il.getCostCenter().setExportEdi(rsLine.getInt(idx++));
		    		 il.getCostCenter().setRequisitionNumber(rsLine.getString(idx++));
		    		 il.getCostCenter().setCode(rsLine.getString(idx++));		    		 
		    		 il.getCostCenter().setAccountingString(rsLine.getString(idx++));
		    		 il.getCostCenter().setEanNumber(rsLine.getString(idx++));
		    		 
		    		 // Column 19, the cost-center share's quantity, goes into adjustmentBilledQty;
		    		 // the tax branch returns 0 here.
		    		 il.setAdjustmentBilledQty(rsLine.getDouble(idx++));
		    		 
		    		 // Both descriptions are cut to 30 characters and nulls become "", so the
		    		 // concatenation below never prints "null".
		    		 String sizeDesc = trimToSize(rsLine.getString(idx++), 30);
		    		 String fmDesc = trimToSize(rsLine.getString(idx++), 30);
		    		 // Wash lines get the size and finishing descriptions appended to their own
		    		 // description. For example, "Trousers" with size "*" and finishing "Pressed"
		    		 // gives "Trousers,Pressed", while size "M" gives "Trousers,M,Pressed". The
		    		 // "*" test runs on the size description text returned by the subquery, not on
		    		 // the size code.
		    		 if (invoiceLineTypeID == 2L) {
		    			 if ("*".equals(sizeDesc)) {
		    				 il.setDescription(il.getDescription() + "," + fmDesc);
		    			 } else {
		    				 il.setDescription(il.getDescription() + "," + sizeDesc + "," + fmDesc);
		    			 }
		    		 }
		    		 // The back-reference keeps each line tied to the header it was read for, even
		    		 // after the line is appended to the consolidated header's list.
		    		 il.setInvoiceHeader(ih);
		    		 invoiceLines.add(il);
 				 }
 				 // The line result set is closed per header, so at most one is open at a time. The
 				 // finally block closes it again, and calling close on an already closed ResultSet
 				 // has no effect.
 				 try {
	   				  if (rsLine != null) rsLine.close();
   				 } catch (Exception ex) {
   					 ExceptionHandlerServer.handle(ex);
   				 }
   				 // A child's lines are appended to the consolidated header's list, or become that
   				 // list when it has none yet. When no consolidated header has been read, the child
   				 // keeps its own lines, but the check below still leaves it out of the result.
   				 if (ih.getParentInvoiceHeaderID() > 0 && lastConsolidatedInvoiceHeader != null) {
   					if (lastConsolidatedInvoiceHeader.getInvoiceLines() != null) {
   						lastConsolidatedInvoiceHeader.getInvoiceLines().addAll(invoiceLines);
   					} else {
   						lastConsolidatedInvoiceHeader.setInvoiceLines(invoiceLines);
   					}
  				 } else {
     				 ih.setInvoiceLines(invoiceLines);
   				 }

				// Only invoices whose parent ID is not above 0, and consolidated parents, go into
				// the result; children appear solely as lines inside their parent.
				if (!(ih.getParentInvoiceHeaderID() > 0L) || ih.getParentInvoiceHeaderID() == ih.getID()) {
     				 data.add(ih);
 				 }
			}
			
       } catch (SQLException ex) {
    	   // The failure is logged with its message before the general handler runs. If the
    	   // handler returns instead of throwing, the caller gets the headers built so far, or
    	   // null when the failure happened before the list was created.
    	   ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
           ExceptionHandlerServer.handle(ex);
       } finally {
           try {
			   DbUtils.close(rs, stmt);    	            	
			   if (rsLine != null) rsLine.close();
 			   if (stmtLine != null) stmtLine.close();
       	   } catch (Exception ex) {
    		   ExceptionHandlerServer.handle(ex);
       	   }
       }
       return data;	
	}
    
    /**
     * Returns headers of document type 1 with status code "2" of status type "IN", exported flag
     * 'N' and no parent (null or 0), ordered by invoice number. Lines are loaded separately
     * through getInvoiceLinesForPosExport, and updateInvoiceForPosExport sets the flag that
     * removes an invoice from this list.
     */
    public ArrayList getInvoicesForPosExport() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n" +
                "       (select cbi.district from customerbillinginfo cbi where cbi.customer_id = ih.billtocustomer_link_id), \n" +
                "        ih.invoicebusinessunit_id, bu.code \n" +
                "        ,ih.deltocustomer_link_id, ih.deltocustomernumber, ih.PURCHASEORDER from invoiceheader ih, status st, businessunit bu \n" +
                " where ih.documenttype = ? \n" +
                "       and ih.status_id = st.status_id \n" +
                "       and st.code = ? and st.statustype = ? \n" +
                "       and ih.exported = 'N' \n" +
                "       and nvl(ih.parentinvoiceheader_id, 0) = 0  \n" +
                "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                " order by ih.invoicenumber, ih.invoiceheader_id ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the text: document type 1, status code "2", status type "IN".
            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");
            InvoiceHeader ih = null;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));
                // Debtor holds the bill-to link and number; Customer holds the delivery-to link
                // and number.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                // The district comes from a subquery. A debtor without a billing-info row yields
                // null there, which getInt returns as 0.
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                ih.setCustomer(new Customer(rs.getLong(idx++)));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                ih.setPurchaseOrder(rs.getString(idx++));
                data.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Loads the extended lines of one invoice whose amount or adjusted amount is non-zero, ordered
     * by line number. A line with a matching invoicelineproduct row becomes InvoiceLineProduct,
     * any other line InvoiceLineVarious; lines with both values at zero never appear.
     */
    public ArrayList getInvoiceLinesForPosExport(long invoiceID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement =   "select il.invoiceline_id, ilp.invoiceline_id, \n" +
                                "        il.linenumber, il.code, il.description, il.amount, \n" +
                                "        ilp.wearernumber, ilp.wearername, \n" +
                                "        tg.turnovergroup_id, tg.code, \n" +
                                "        il.adjustmentreason_id, il.adjustedamount, il.billedqty, il.price \n" +
                                " from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                                "                     left outer join turnovergroup tg on il.turnovergroup_id = tg.turnovergroup_id \n" +
                                " where il.invoiceheader_id = ? \n" +
                                "       and il.extend = 'Y' \n" +
                                "       and (il.amount <> 0 OR il.adjustedamount <> 0) \n" +
                                " order by il.linenumber ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceID);
            InvoiceLine line = null;
            long id = -1;    
            long lineID = -1;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                // Column 2 is the product row's ID from the left join. Its nullness alone decides
                // the line class; its value is not used further.
                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                if (rs.wasNull()){
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(lineID);
                }
                line.setLineNumber(rs.getInt(idx++));
                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setAmount(rs.getDouble(idx++));
                // Product lines read the wearer number and name. A null wearer number clears the
                // wearer employment and skips the name. Various lines skip both columns, so the
                // turnover group is read from the same position either way.
                if (line instanceof InvoiceLineProduct){
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()){
                         ((InvoiceLineProduct) line).setWearerEmployment(new WearerEmployment());
                         ((InvoiceLineProduct) line).getWearerEmployment().setWearer(new Wearer());
                         ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(id);
                         ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                    } else {
                        ((InvoiceLineProduct) line).setWearerEmployment(null);
                        idx++;
                    }
                } else {
                    idx++; idx++;
                }
                // TurnoverGroup
                id = rs.getLong(idx++);
                // Without a turnover group, its code column is skipped to keep idx aligned.
                if (!rs.wasNull()){
                    line.setTurnoverGroup(new TurnoverGroup(id));
                    line.getTurnoverGroup().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                // Reason Code adjustment
                long reasonCodeID = rs.getLong(idx++);
                // Only the reason ID is kept; the ReasonCode carries no code in this loader.
                if (!rs.wasNull()){
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }
                // The adjusted amount, billed quantity and price are read with getDouble, so nulls
                // become 0.
                line.setAdjustmentAmount(rs.getDouble(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setPrice(rs.getDouble(idx++));
                
                data.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
    
    /**
     * Marks one invoice as exported and records the session user and the current time on it.
     * Afterwards the row no longer matches the exported = 'N' filter of getInvoicesForPosExport.
     * No commit is issued here.
     */
    public void updateInvoiceForPosExport(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "UPDATE INVOICEHEADER \n" +
                                  " SET EXPORTED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                                  " WHERE INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, invoiceID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Reads all unsent invoice lines in one flat query ordered by invoice number, header ID and
     * line number, and groups consecutive rows into one InvoiceHeader. Each completed header goes
     * to PosFinancialInterface.exportoneInvDailyLine together with the writers. Invoices for which
     * that call reports at least one record get today's date in expdatedailysystem, which keeps
     * them out of the next run. The result is a two-element list of totals, or null after an SQL
     * or I/O failure.
     */
    public ArrayList getDailyInvoicesForPosExport(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUpdate = null;
        ArrayList data = new ArrayList();
        String sqlStatement = null;
        // Running totals across all invoices: recordExported adds element 0 of each export result,
        // and errors adds element 1.
        long recordExported = 0;   
        long errors = 0;
        long expOk = 0;
        ArrayList resultArray = new ArrayList();
        
        try {
            // Column layout the reader depends on: 1-11 hold header and customer data; 12-29 hold
            // line data (line ID, product row ID, code, description, billed quantity, amount,
            // billing method, wearer number and name, product group code, line type ID, type
            // description, type, product group count, delivery scheme, reason ID, adjusted amount,
            // adjustment quantity); 30-36 hold business unit and delivery address. The description
            // subquery's language placeholder comes first in the text.
            sqlStatement =      " select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                                "       ih.billtocustomer_link_id, c1.customernumber, cc1.legacycustomernumber, ih.deltocustomer_link_id," +
                                "       ih.deltocustomername, cc2.legacycustomernumber, c2.customernumber, \n" +  
                                "        il.invoiceline_id, ilp.invoiceline_id,  \n" +
                                "       il.code, il.description, il.billedqty, il.amount, \n" +
                                "       ilp.billingmethod, ilp.wearernumber,  ilp.wearername," +
                                "       (select pg.legacyproductgroupcode from product_link pl, product p, productgroup pg \n" +
                                "       where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and \n" +
                                "             p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id),\n" +
                                "      il.invoicelinetype_id, (select ilt_desc.description from  invoicelinetype_desc ilt_desc \n" +
                                "       where ilt_desc.invoicelinetype_id = ilt.invoicelinetype_id  and ilt_desc.language_id = ?) \n" +
                                "       , ilt.type " +
                                "       ,(select count(pg.productgroup_id) from product_link pl, product p, productgroup pg " +
                                "                  where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and " +
                                "                        p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id ) " +
                                ", ilp.deliveryschemecode, " +
                                "   il.adjustmentreason_id, il.adjustedamount, il.adjustmentbilledqty, " +
                                "        ih.invoicebusinessunit_id, bu.code, " +
                                "       ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode " +
                                " from invoiceheader ih, status st, businessunit bu, customer_link c1, customer cc1, customer_link c2, customer cc2, invoiceheaderextrainfo ihe , \n" +
                                " invoicelinetype ilt," +
                                "      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                                " where    ih.documenttype = ? and \n" +
                                "      ih.status_id = st.status_id \n" +
                                "      and st.code = ? and st.statustype = ? \n" +
                                "      and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                                "       and nvl(ih.parentinvoiceheader_id, 0) = 0 \n" +
                                "      and ih.invoiceheader_id = il.invoiceheader_id \n" +
                                "       and ih.billtocustomer_link_id is not null and ih.deltocustomer_link_id is not null" +
                                "       and c1.customer_link_id =  ih.billtocustomer_link_id" +
                                "       and c2.customer_link_id = ih.deltocustomer_link_id" +
                                "       and c2.customer_id = cc2.customer_id" +
                                "       and c1.customer_id = cc1.customer_id" +
                                "       and il.extend = 'Y' and ilt.invoicelinetype_id = il.invoicelinetype_id " +
                                "       and nvl(ihe.expdatedailysystem, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')" +  
                                "       and ihe.invoiceheader_id = ih.invoiceheader_id " +     
                                " order by ih.invoicenumber, ih.invoiceheader_id, il.linenumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Position 1 is the plant's language for the line type description, followed by
            // document type 1, status code "2" and status type "IN".
            stmt.setLong(idx++, plant.getLanguage().getID());
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");
            
            // The update is prepared once. Position 1 is bound to today's date a single time,
            // because a JDBC parameter keeps its value across executions until it is set again;
            // only position 2 changes per invoice.
            stmtUpdate = con.prepareStatement("UPDATE INVOICEHEADEREXTRAINFO \n" +
                                  " SET EXPDATEDAILYSYSTEM = ? WHERE INVOICEHEADER_ID = ? ");
            
            int index = 1;
            stmtUpdate.setDate(1, Date.valueOf(LocalDate.now()));
            
            InvoiceLine line = null;
            InvoiceHeader ih = null;
            long prevID = -1;
            long id = -1;    
            long lineID = -1;
            data = new ArrayList();
            rs = stmt.executeQuery();
            // The ORDER BY keeps the rows of one invoice contiguous, so a change of header ID
            // means the previous invoice is complete. The last invoice has no following row and is
            // exported after the loop.
            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                if (id != prevID){// new invoice
                    // prevID -1 marks the first row, when there is no previous invoice to send.
                    if (prevID != -1 && ih != null && ih.getInvoiceLines() != null){ // previous invoice ready to be exported
                        // Set house number
                        try {
                            // The house number is the employee number of the salesperson on the
                            // contract active on the invoice date for the header's Debtor, whose
                            // ID came from the delivery-to link column. -1 means there is no
                            // contract or no salesperson. Any failure in this lookup is swallowed,
                            // and the invoice is exported with whatever house number it has.
                            ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(), ih.getInvoiceDate());
                            if (maContract != null && maContract.getSalesPerson() != null){
                                ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                            } else {
                                ih.setHouseNumber(-1L);
                            }
                        } catch (Exception e){
                            // If it exhibits any error during gathering of emp. number, we continue
                        }
                        
                        // Element 0 of the returned list gates the stamp and is added to
                        // recordExported; element 1 is added to errors. Both are cast to Long.
                        resultArray = Main.getBean(PosFinancialInterface.class).exportoneInvDailyLine(plant, ih, osw, log);
                        expOk = (long)resultArray.get(0);
                        errors += (long)resultArray.get(1);
                        // Only invoices with at least one exported record are stamped; an invoice
                        // with none stays unstamped and is read again in the next run.
                        if (expOk >= 1){
                            recordExported += expOk;
                            stmtUpdate.setLong(2, ih.getID());
                            stmtUpdate.executeUpdate();
                        }
                    }
                    
                    // A new header starts here. Customer takes the bill-to link ID, number and
                    // legacy number (columns 5-7), while Debtor takes the delivery-to link ID,
                    // name, legacy number and number (columns 8-11).
                    prevID = id;
                    ih = new InvoiceHeader(id);
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    ih.setCustomer(new Customer(rs.getLong(idx++)));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setName(rs.getString(idx++));
                    ih.getDebtor().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    // Lines go into the header's own list, which the null checks before each
                    // export test.
                    ih.setInvoiceLines(new ArrayList());
                } else { // continue of previous invoice
                    // For further rows of the same invoice the header columns are skipped; column
                    // 12 is the first line column.
                    idx = 12;   // move on to line data
                }
                // Column 12 is the line ID and column 13 the product row ID. A product line is
                // created with the product row ID, which equals the line ID through the join; a
                // null product row yields InvoiceLineVarious with the line ID.
                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                if (rs.wasNull()){
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(id);
                }
                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setAmount(rs.getDouble(idx++));
                // Product lines read billing method, wearer, product group and delivery scheme.
                // Various lines read none of these, so everything after this block uses absolute
                // column numbers.
                if (line instanceof InvoiceLineProduct){
                    ((InvoiceLineProduct) line).setBillingMethod(rs.getInt(idx++));
                    ((InvoiceLineProduct) line).setWearerEmployment(new WearerEmployment());
                    ((InvoiceLineProduct) line).getWearerEmployment().setWearer(new Wearer());
                    // For product lines a wearer object always exists; a null wearer number is
                    // stored as -1.
                    long idwearer = rs.getLong(idx++);
                    if (!rs.wasNull()){
                        ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(idwearer);
                    } else {
                        ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(-1L);
                    }
                    ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                    // Column 21 is the legacy product group code. When it is null, column 25 (the
                    // count of matching product groups) separates two cases: count 0 leaves the
                    // product null, while a count of 1 or more gives a product whose group code is
                    // null.
                    String prodCode = rs.getString(idx++);
                    if (!rs.wasNull()){
                        ((InvoiceLineProduct) line).setProduct(new Product());
                        ((InvoiceLineProduct) line).getProduct().setProductGroup(new ProductGroup());
                        ((InvoiceLineProduct) line).getProduct().getProductGroup().setLegacyProductGroupCode(prodCode);
                    } else {
                        long count = rs.getLong(25);
                        if (count == 0){
                            ((InvoiceLineProduct) line).setProduct(null);
                        } else {
                            ((InvoiceLineProduct) line).setProduct(new Product());
                            ((InvoiceLineProduct) line).getProduct().setProductGroup(new ProductGroup());
                            ((InvoiceLineProduct) line).getProduct().getProductGroup().setLegacyProductGroupCode(null);
                        }
                    }
                    // Delivery scheme
                    ((InvoiceLineProduct) line).setDeliverySchemeCode(rs.getString(26));
                }
                // Reason Code adjustment
                long reasonCodeID = rs.getLong(27);
                // From here on, columns are read by absolute position, because Various lines never
                // consumed columns 18-21 and a running idx would be off for them.
                if (!rs.wasNull()){
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }
                line.setAdjustmentAmount(rs.getDouble(28));
                line.setAdjustmentBilledQty(rs.getLong(29));
                
                // idx is reset to 30 so the business unit and delivery address are read from fixed
                // positions for either line class.
                idx = 30;
                // InvoiceLineType
                long invLineTypeID = rs.getLong(22);
                // The line type is attached only when its ID is present. Its description is stored
                // as a DescriptionObject for the plant's language, and its type value comes from
                // column 24.
                if (!rs.wasNull()){
                    line.setInvoiceLineType(new InvoiceLineType(invLineTypeID));
                    line.getInvoiceLineType().setType(rs.getInt(24));
                    String invLineType = rs.getString(23);
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X', new Language(plant.getLanguage().getID()), invLineType));
                }
               
                // Business Unit
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                // Business unit and delivery address are header values; they are rebuilt on every
                // row of the invoice with the same data.
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                // Delivery address
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet   (rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2  (rs.getString(idx++));
                ih.getDeliveryAddress().setState    (rs.getString(idx++));
                ih.getDeliveryAddress().setCity     (rs.getString(idx++));
                // A missing delivery zip code is stored as an empty string.
                String zipCode = rs.getString(idx++);
                if (rs.wasNull()){
                    ih.getDeliveryAddress().setZipCode("");
                } else {
                    ih.getDeliveryAddress().setZipCode(zipCode);
                }                
                
                ih.getInvoiceLines().add(line);
            }// end of records read. Need to handle last invoice too
            // The last invoice of the result is exported here with the same steps as inside the
            // loop. When the query returned no rows, ih is null, nothing is sent and the result is
            // [0, 0].
            if (ih != null && ih.getInvoiceLines() != null){
                // Set house number
                try {
                    ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(), ih.getInvoiceDate());
                    if (maContract != null && maContract.getSalesPerson() != null){
                        ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                    } else {
                        ih.setHouseNumber(-1L);
                    }
                } catch (Exception e){
                    // If it exhibits any error during gathering of emp. number, we continue
                }
                resultArray = Main.getBean(PosFinancialInterface.class).exportoneInvDailyLine(plant, ih, osw, log);
                expOk = (long)resultArray.get(0);
                errors += (long)resultArray.get(1);
                if (expOk >= 1){
                    recordExported += expOk;
                    stmtUpdate.setLong(2, ih.getID());     
                    stmtUpdate.executeUpdate();
                }
            }
            // Element 0 is the total number of exported records and element 1 the total number of
            // errors, both as Long.
            data.add(recordExported);
            data.add(errors);
            
        } catch (SQLException | IOException e) {
            // Returning null separates a failed run from a run that exported nothing, which
            // returns [0, 0].
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null)
                    stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return data;
    }

    /**
     * Loads print data for a list of invoices given either as header IDs (passIDs true) or as
     * invoice numbers (false), limited to document type 1. A null or empty list returns null
     * without touching the database. Each header carries bill-to and delivery addresses, route
     * data, business unit with plant address, status, currency and a few customer print settings.
     */
    public ArrayList getInvoiceHeadersForUnitexPrinting(ArrayList invoices, boolean passIDs) throws ServerArchipelException {

        if (invoices == null || invoices.isEmpty()) {
            return null;
        } else {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList data = null;
            String sqlStatement = null;

            try {
                // The IN list is written into the SQL text, not bound, and each element must be a
                // Long. Example: [101, 102, 105] produces " ( 101, 102, 105)".
                StringBuffer sqlIn = new StringBuffer(" ( ");
                for (int i = 0; i < invoices.size(); i++) {
                    sqlIn.append(((Long)invoices.get(i)).longValue()).append(i==invoices.size()-1? "" : ", ");
                }
                sqlIn.append( ")" );
                // Route stop, route control and delivery customer are outer-joined, so invoices
                // without them still load; a route stop matches on route, delivery customer and
                // stop number together. The tax subquery takes the highest percentage among the
                // invoice's various lines whose line type has type 18, and invoice copies fall
                // back to 0 through coalesce.
                sqlStatement =
                            "select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.realcollectiontype, ih.invoicecomments, \n"+
                            "        ih.totalamountexclvat, ih.paythisamount, ih.prebillamount, ih.paidamount, \n" +
                            "        ih.totalminusadjustment, ih.totalplusadjustment, \n" +
                            "        ih.billtocustomer_link_id, ih.billtocustomernumber, ih.billtocustomername, \n" +
                            "        ih.street, ih.street2, ih.state, ih.city, ih.zipcode, ih.county, \n"+
                            "        ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n" +
                            "        ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode, ih.deltocounty, \n"+
                            "        deltoCust.minimuminvoiceamount, deltoCust.Customermarkinggarment, \n"+
                            "        rs.routestop_id, rs.routelistinstructions, rs.soiltickets, rs.stopnumber, \n"+
                            "        ih.routecontrol_id, rc.drivingdate, ih.route_id, ih.routenumber, ih.stop_id, ih.stopnumber, \n" +
                            "        ih.invoicebusinessunit_id, bu.code, bu.description, \n" +
                            "        bu.plant_id, p.code, p.name, p.phoneno, p.address_id, \n" +
                            "        ih.status_id, st.statustype, st.code, \n" +
                            "        ih.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals \n" +
                            "        , (select MAX(ilv.percentage) from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n"+
                            "           where il.invoiceline_id = ilv.invoiceline_id and \n" +
                            "                 il.invoicelinetype_id = ilt.invoicelinetype_id and \n" +
                            "                 ilt.type = 18 and il.invoiceheader_id = ih.invoiceheader_id ) \n" +
                            "        , coalesce( (select c1.invoicecopies from customer c1 where c1.customer_id = ih.deltocustomer_link_id), 0) \n" +
                            "        , (select c.code from chain c where c.chain_id = deltoCust.Chain_Id) \n" +
                            "        , (select fl.code from formlayout fl, customer billto where fl.formlayout_id = billto.invoicelayout_id \n"+
                            "                            and ih.billtocustomer_link_id = billto.customer_id) from invoiceheader ih \n"+
                            "          left outer join customer deltoCust on \n"+
                            "               ih.deltocustomer_link_id = deltoCust.Customer_Id \n" +
                            "          left outer join routecontrol rc on \n"+
                            "               ih.routecontrol_id = rc.routecontrol_id \n" +
                            "          left outer join routestop rs on \n"+
                            "               rs.route_id = ih.route_id \n" +
                            "               and rs.customer_id = ih.deltocustomer_link_id \n"+
                            "               and rs.stopnumber = ih.stopnumber \n"+
                            "      , businessunit bu, plant p \n"+
                            "      , status st, currency cy \n"+
                            " where " + (passIDs ? " ih.invoiceheader_id " : " ih.invoicenumber ") + " IN " + sqlIn.toString() + " \n" +
                            "       and ih.documenttype = 1 \n" +
                            "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                            "       and bu.plant_id = p.plant_id \n" +
                            "       and ih.status_id = st.status_id \n" +
                            "       and ih.currency_id = cy.currency_id ";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                InvoiceHeader ih = null;
                Route route = null;
                Stop stop = null;
                long id = -1;

                data = new ArrayList();
                rs = stmt.executeQuery();

                while (rs.next()) {
                    idx = 1;
                    ih = new InvoiceHeader(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setRealCollectionType(rs.getInt(idx++));
                    ih.setInvoiceComments(rs.getString(idx++));
                    ih.setTotalAmountExclVAT(rs.getDouble(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    ih.setPreBilledAmount(rs.getDouble(idx++));
                    // A null paid amount leaves the header's paid amount as constructed; the other
                    // amounts read null as 0.
                    double d = rs.getDouble(idx++);
                    if (!rs.wasNull()) ih.setPaidAmount(d);
                    ih.setTotalMinusAdjustment(rs.getDouble(idx++));
                    ih.setTotalPlusAdjustment(rs.getDouble(idx++));

                    // Debtor holds the bill-to link, number and name; the bill-to address is
                    // stored on the header itself.
                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    ih.getDebtor().setName(rs.getString(idx++));

                    ih.setAddress(new Address());
                    ih.getAddress().setStreet(rs.getString(idx++));
                    ih.getAddress().setStreet2(rs.getString(idx++));
                    ih.getAddress().setState(rs.getString(idx++));
                    ih.getAddress().setCity(rs.getString(idx++));
                    String zipCode = rs.getString(idx++);
                    if( rs.wasNull() ){
                        ih.getAddress().setZipCode("");
                    } else {
                        ih.getAddress().setZipCode( zipCode );
                    }
                    ih.getAddress().setCounty(rs.getString(idx++));

                    // The delivery customer object always exists. Its ID is set only when the link
                    // is present, and its invoice address holds the delivery address columns.
                    ih.setCustomer(new Customer());
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) ih.getCustomer().setID(id);
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setName(rs.getString(idx++));

                    ih.getCustomer().setInvoiceAddress(new Address());
                    ih.getCustomer().getInvoiceAddress().setStreet(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setStreet2(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setState(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setCity(rs.getString(idx++));
                    zipCode = rs.getString(idx++);
                    if( rs.wasNull() ){
                        ih.getCustomer().getInvoiceAddress().setZipCode("");
                    } else {
                        ih.getCustomer().getInvoiceAddress().setZipCode( zipCode );
                    }
                    ih.getCustomer().getInvoiceAddress().setCounty(rs.getString(idx++));
                    ih.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    ih.setCustomerMarkingGarment(rs.getString(idx++));

                    // RouteStop and RouteControl start with ID -1 and get real values only when
                    // the outer join matched; otherwise three and one columns are skipped to keep
                    // idx aligned.
                    ih.setRouteStop(new RouteStop(-1));
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ih.getRouteStop().setID(id);
                        // routelistinstructions is read as a character stream and turned into a
                        // String through getStrFromReader.
                        ih.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                        ih.getRouteStop().setSoilTickets(rs.getInt(idx++));
                        ih.getRouteStop().setStopNumber(rs.getInt(idx++));
                    } else { idx++; idx++; idx++; }

                    ih.setRouteControl(new RouteControl(-1));
                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        ih.getRouteControl().setID( id );
                        ih.getRouteControl().setDrivingDate( rs.getDate(idx++) );
                    } else {
                        idx++;
                    }

                    // route and stop are locals reused across rows, so they are reset to null when
                    // missing rather than keeping the previous invoice's values.
                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        route = new Route(id);
                        route.setRouteNumber( rs.getInt(idx++) );
                    } else {
                        route = null;
                        idx++;
                    }

                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        stop = new Stop(id);
                        stop.setStopNumber( rs.getInt(idx++) );
                    } else {
                        stop = null;
                        idx++;
                    }
                    ih.setStop(stop);

                    // The route is shared by route stop and route control, and when a stop exists,
                    // the invoice's stop number replaces the one read from the route stop row.
                    if( ih.getRouteStop() != null ){
                        ih.getRouteStop().setRoute(route);
                        if( stop != null ){
                            ih.getRouteStop().setStopNumber( stop.getStopNumber() );
                        }
                    }
                    if( ih.getRouteControl() != null ){
                        ih.getRouteControl().setRoute(route);
                    }

                    ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                    ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().setDescription(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                    ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setName(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setPhoneNo(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(idx++)));
                    // The plant address is created with only its ID and then completed through
                    // genericLoadInfo.
                    genericLoadInfo( ih.getInvoiceBusinessUnit().getPlant().getAddress() );

                    ih.setStatus(new Status(rs.getLong(idx++)));
                    ih.getStatus().setStatusType(rs.getString(idx++));
                    ih.getStatus().setCode(rs.getString(idx++));

                    ih.setCurrency(new Currency(rs.getLong(idx++)));
                    ih.getCurrency().setCode(rs.getString(idx++));
                    ih.getCurrency().setDescription(rs.getString(idx++));
                    ih.getCurrency().setDecimals(rs.getInt(idx++));
                    ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    // The dummy double field carries the highest tax-line percentage from the
                    // subquery, or 0 when the invoice has none.
                    ih.setDummyDouble( rs.getDouble(idx++) );

                    ih.getCustomer().setInvoiceCopies( rs.getInt(idx++) );
                    ih.getCustomer().setChain( new Chain() );
                    ih.getCustomer().getChain().setCode( rs.getString(idx++) );

                    // The debtor's invoice layout code comes from the bill-to customer's form
                    // layout through the select-list subquery.
                    ih.getDebtor().setInvoiceLayout( new FormLayout() );
                    ih.getDebtor().getInvoiceLayout().setCode( rs.getString(idx++) );

                    data.add(ih);
                }
                return data;
            } catch (Exception e) {
                // On failure the handler runs and the partly filled list is returned, or null if
                // the failure came before the list existed.
                ExceptionHandlerServer.handle(e);
                return data;
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Loads the lines of one invoice for printing. invoiceLineType filters on the line type's type
     * value: a negative number excludes that type (for example, -16 adds "ilt.type <> 16"), a
     * positive number keeps only that type, and 0 adds no filter. Various lines of type 16 with a
     * negative percentage are always left out; getSpecialChargeInvoiceLinesForUnitexPrinting
     * returns exactly those lines.
     */
    public ArrayList getInvoiceLinesForUnitexPrinting(long invoiceHeaderID, int invoiceLineType, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select ilp.invoiceline_id, il.invoiceline_id, \n" +
                    "        il.linenumber, il.invoicelinesubtype, \n" +
                    "        il.code, il.description, \n" +
                    "        il.price, il.amount, il.extend, \n" +
                    "        il.adjustmentbilledqty, il.adjustedamount, il.adjustedprice, \n" +
                    "        il.adjustmentreason_id, rc.code, \n" +
                    "        il.invoicelinetype_id, ilt.type, \n" +
                    "        ilp.deliveredqty, ilp.inventoryqty, ilp.minimumquantity, ilp.minimumpercentage, ilp.invoiceqtycolumn, \n" +
                    "        ilp.billingmethod, ilp.deliveryschemecode, \n" +
                    "        ilp.weareremployment_link_id, ilp.wearernumber, ilp.wearername, ilp.wearerlocker, ilp.wearerbank, \n" +
                    "        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription \n" +
                    "        , il.billedqty \n"+
                    " from invoiceline il \n" +
                    "         left outer join invoicelineproduct ilp on \n" +
                    "              il.invoiceline_id = ilp.invoiceline_id \n" +
                    "         left outer join invoicelinevarious ilv on \n" +
                    "              il.invoiceline_id = ilv.invoiceline_id \n" +
                    "         left outer join reasoncode rc on \n" +
                    "              il.adjustmentreason_id = rc.reasoncode_id \n" +
                    "      , invoicelinetype ilt \n" +
                    " where il.invoiceheader_id = ? \n" +
                    "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n ";

            if (invoiceLineType < 0) {
                sqlStatement += " and ilt.type <> " + (-1 * invoiceLineType) + " \n ";
            }
            if (invoiceLineType > 0) {
                sqlStatement += " and ilt.type = " + invoiceLineType + " \n ";
            }
            // Sort groups: product lines with a wearer (1), product lines without a wearer (2),
            // any other line (3), then types 16, 18 and 17 (4-6); within a group, lines are sorted
            // by wearer number, then by code. The CASE tests the product columns first, so a
            // product line of type 16 sorts as 1 or 2.
            sqlStatement += "" +
                    "  and not (ilt.type = 16 \n" +
                    "            and ilv.invoiceline_id is not null \n" +
                    "            and ilv.percentage < 0) \n" +
                    "  order by  (case when ilp.WearerEmployment_Link_ID is not null and ilp.Product_Link_ID is not null then 1 \n" +
                    "       when ilp.WearerEmployment_Link_ID is null and ilp.Product_Link_ID is not null then 2 \n" +
                    "       when ilt.type = 16 then 4 \n" +
                    "       when ilt.type = 18 then 5 \n" +
                    "       when ilt.type = 17 then 6 \n" +
                    "       else 3 end), \n" +
                    "    ilp.wearernumber,\n" +
                    "    il.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderID);
            InvoiceLine il = null;
            InvoiceLineProduct ilp = null;
            // Size descriptions are stored under the caller's language ID.
            Language language = new Language(languageID);
            long id = -1;
            String hlp = null;

            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                il = null;
                ilp = null;

                // Column 1, the product row ID, decides the class. When it is present, the line is
                // InvoiceLineProduct and column 2 is skipped; when it is absent, the line is
                // InvoiceLineVarious with column 2 as its ID. Both paths leave idx at 3.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    il = new InvoiceLineProduct(id);
                    ilp = (InvoiceLineProduct) il;
                    idx++;
                } else {
                    il = new InvoiceLineVarious(rs.getLong(idx++));
                    ilp = null;
                }

                il.setLineNumber(rs.getInt(idx++));
                il.setInvoiceLineSubType(rs.getLong(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setPrice(rs.getDouble(idx++));
                il.setAmount(rs.getDouble(idx++));
                // Only the exact string "Y" counts as extended; null or any other value gives
                // false.
                il.setExtend( "Y".equals( rs.getString(idx++) ) );
                il.setAdjustmentBilledQty(rs.getDouble(idx++));
                il.setAdjustmentAmount(rs.getDouble(idx++));
                il.setAdjustmentPrice(rs.getDouble(idx++));
                // Without a reason ID, the adjustment reason is cleared and its code column is
                // skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    il.setAdjustmentReason(new ReasonCode(id));
                    il.getAdjustmentReason().setCode(rs.getString(idx++));
                } else {
                    il.setAdjustmentReason(null);
                    idx++;
                }

                il.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                il.getInvoiceLineType().setType(rs.getInt(idx++));

                // Non-product lines skip the product columns in the same groups: five quantity
                // columns, two billing columns, five wearer columns and three size columns. That
                // way billedqty is always read from the last position.
                if (ilp != null) {
                    ilp.setDeliveredQty(rs.getDouble(idx++));
                    ilp.setInventoryQty(rs.getDouble(idx++));
                    ilp.setMinQuantity(rs.getLong(idx++));
                    ilp.setMinPercentage(rs.getDouble(idx++));
                    ilp.setInvoiceQtyColumn(rs.getLong(idx++));
                } else {
                    idx++; idx++; idx++; idx++; idx++;
                }
                if (ilp != null) {
                    ilp.setBillingMethod(rs.getInt(idx++));
                    ilp.setDeliverySchemeCode(rs.getString(idx++));
                } else {
                    idx++; idx++;
                }

                // A product line without wearer employment skips the four wearer columns that
                // follow the ID it has already read.
                if (ilp != null) {
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ilp.setWearerEmployment(new WearerEmployment(id));
                        ilp.getWearerEmployment().setWearer(new Wearer());
                        ilp.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                        ilp.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                        ilp.getWearerEmployment().setLocker(new Locker());
                        ilp.getWearerEmployment().getLocker().setLocker(rs.getString(idx++));
                        ilp.getWearerEmployment().getLocker().setBank(rs.getString(idx++));
                    } else {
                        idx++; idx++; idx++; idx++;
                    }
                } else {
                    idx++; idx++; idx++; idx++; idx++;
                }
                // Every product line gets a SizeDefinition. Its ID is set only when present, a
                // null size code becomes "", and the description may stay null.
                if (ilp != null) {
                    ilp.setSizeDefinition(new SizeDefinition());
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ilp.getSizeDefinition().setID(id);
                    }
                    hlp = rs.getString(idx++);
                    ilp.getSizeDefinition().setCode((hlp == null) ? "" : hlp);
                    hlp = rs.getString(idx++);
                    ilp.getSizeDefinition().addDescription(new DescriptionObject('X', language, hlp));
                } else {
                    idx++; idx++; idx++;
                }

                il.setBilledQty( rs.getDouble(idx++) );

                data.add(il);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return data;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Returns the various lines of type 16 with a negative percentage, ordered by line number.
     * These are the lines that getInvoiceLinesForUnitexPrinting leaves out, and each one carries
     * its percentage and over-amount.
     */
    public ArrayList getSpecialChargeInvoiceLinesForUnitexPrinting(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select il.invoiceline_id, \n"
                + "        il.linenumber, il.code, il.description, \n"
                + "        il.amount, il.extend, ilv.percentage, ilv.overamount \n"
                + " from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n"
                + " where il.invoiceheader_id = ? \n"
                + "       and il.invoiceline_id = ilv.invoiceline_id \n"
                + "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n"
                + "       and ilt.type = 16 and ilv.percentage < 0 \n"
                + " order by il.linenumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineVarious il = null;

            data = new ArrayList();

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                il = new InvoiceLineVarious(rs.getLong(idx++));
                il.setLineNumber(rs.getInt(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setAmount(rs.getDouble(idx++));
                il.setExtend("Y".equals(rs.getString(idx++)));
                il.setPercentage(rs.getDouble(idx++));
                il.setOverAmount(rs.getDouble(idx++));
                data.add(il);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }

    /**
     * Sets today's EDI date on every EDI info row whose invoice has consInvoiceID as its parent; a
     * consolidated header whose parent ID is its own ID is stamped as well. Once stamped, those
     * invoices no longer match the empty-EDI-date filter of the scheduled
     * getInvoicesForEDIFaktOIO.
     */
    public void updateEDIForConsolidatedInvoices(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update invoiceheaderediinfo     set EDIDate = ?   where invoiceheader_id in (         select invoiceheader_id           from invoiceheader ih          where ih.parentinvoiceheader_id = ?         ) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Today's date without a time part, taken from the server clock.
            stmt.setDate(idx++, java.sql.Date.valueOf(java.time.LocalDate.now()));

            stmt.setLong(idx++, consInvoiceID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads the children of one consolidated invoice, excluding the consolidated header itself,
     * ordered by invoice number, with period fields and the language codes of the delivery and
     * bill-to customers.
     */
    public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();

        try {
            String sqlStatement = "select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n"
                + "       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n"
                + "       ih.deltocustomer_link_id, ih.deltocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id), "
                + "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id) \n"
                + "from invoiceheader ih"
                + " where ih.parentinvoiceheader_id = ?"
                + "       and ih.invoiceheader_id <> ih.parentinvoiceheader_id \n"
                + "order by ih.invoicenumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, consInvoiceID);

            rs = stmt.executeQuery();

            InvoiceHeader ih = null;

            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                // The parent ID comes from the argument because the query does not select it.
                ih.setParentInvoiceHeaderID(consInvoiceID);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));

                // Without a delivery customer link, the number column is skipped here and the
                // language column below, since the language is stored on the customer object.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                }

                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }

                // Bill-to data is read without a null check; a null bill-to link reads as ID 0.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));

                data.add(ih);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }

    /**
     * Selects invoices of document type 1 with status code "2" of type "IN" that are due for
     * printing or e-mailing, within the business units of sysUserID's user group. Only stand-alone
     * invoices and consolidated parents qualify. An invoice is due when it has no print date and
     * printinvoice is 1, when it has no external print date and printinvoice is 2, or when
     * printinvoice is 0 with e-mail sending 'Y' and e-mail status 0. Results are ordered by pay-by
     * customer number (0 for none) and then by invoice number.
     */
    public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode, long sysUserID,
        Date minDate, Date maxDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();

        try {
            // Passing either job code adds the invoicejob table and its join condition. That
            // condition compares the outer-joined schedule's job ID, so invoices without a job
            // schedule then drop out.
            boolean useInvoiceJob = minInvoiceJobCode != null || maxInvoiceJobCode != null;

            // sysUserID is written into the text as a number, while every other filter value is
            // bound. Placeholders appear in this order: BU codes, dates, the three e-mail values,
            // then job codes.
            String sqlStatement = "select ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n"
                + "       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n"
                + "       ih.deltocustomer_link_id, ih.deltocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id), "
                + "       ihe.paybycustomer_link_id, payByCust.Customernumber, \n"
                + "       ih.billtocustomer_link_id, ih.billtocustomernumber, cbi.printinvoice, cbi.sendinvoicebyemail, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id), \n"
                + "       ih.printdate, ih.externalprintdate, ih.exportdocuware, \n"
                + "       ih.invoicejobschedule_id, ijs.status, \n"
                + "       ih.invoicebusinessunit_id, bu.plant_id, p.code, cbi.EMAILCONSOLIDATEDINVOICE \n"
                + " from invoiceheader ih LEFT OUTER JOIN invoicejobschedule ijs ON ih.invoicejobschedule_id = ijs.invoicejobschedule_id "
                + "     , customerbillinginfo cbi \n"
                + "     , invoiceheaderextrainfo ihe left outer join customer paybyCust on ihe.paybycustomer_link_id = payByCust.Customer_Id \n"
                + "     , status st, businessunit bu, plant p \n"
                + (useInvoiceJob ? "     , invoicejob ij \n" : " ")
                + "where ih.invoiceheader_id = ihe.invoiceheader_id \n"
                + "      and ih.documenttype = 1 \n"
                + "      and ih.status_id = st.status_id and st.statustype = 'IN' and st.code = '2' \n"
                + "      and ih.invoicebusinessunit_id = bu.businessunit_id \n"
                + "      and bu.plant_id = p.plant_id \n"
                + "      and (nvl(ih.parentinvoiceheader_id, 0) = 0 or ih.parentinvoiceheader_id = ih.invoiceheader_id) \n"
                + (useInvoiceJob ? "      and ijs.invoicejob_id = ij.invoicejob_id \n" : " ")
                + "      and ih.billtocustomer_link_id = cbi.Customer_Id \n"
                + (minBUCode != null ? " and bu.code >= ? " : " ")
                + (maxBUCode != null ? " and bu.code <= ? " : " ")
                + "      and exists (select bug.businessunit_id from businessunitsperusergroup bug, systemuser su \n"
                + "                  where bug.businessunit_id = ih.invoicebusinessunit_id \n"
                + "                        and bug.usergroup_id = su.usergroup_id \n"
                + "                        and su.systemuser_id = " + sysUserID + ") \n"
                + (minDate != null ? " and ih.invoicedate >= ? " : " ")
                + (maxDate != null ? " and ih.invoicedate <= ? " : " ")
                + "      and ( (nvl(ih.printdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
                + "and cbi.printinvoice = 1"
                + ") \n"
                + "           or \n"
                + "            (nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
                + "and cbi.printinvoice = 2"
                + ") \n"
                + "          or (cbi.printinvoice = ? "
                + " and cbi.sendinvoicebyemail = ? "
                + "and ih.emailstatus = ?"
                + ") ) \n"
                + (useInvoiceJob ? (minInvoiceJobCode != null ? " and ij.code >= ? " : " ")
                    + (maxInvoiceJobCode != null ? " and ij.code <= ? " : " ") : " ")
                + "order by coalesce(payByCust.Customernumber, 0), ih.invoicenumber  ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (minBUCode != null) {
                stmt.setString(idx++, minBUCode);
            }
            if (maxBUCode != null) {
                stmt.setString(idx++, maxBUCode);
            }
            if (minDate != null) {
                stmt.setDate(idx++, minDate);
            }
            if (maxDate != null) {
                stmt.setDate(idx++, maxDate);
            }
            // The e-mail branch values are printinvoice 0, sendinvoicebyemail 'Y' and emailstatus
            // 0. updateInvoiceHeaderEmailStatus sets emailstatus to 1, which takes an invoice out
            // of this branch.
            stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            if (minInvoiceJobCode != null) {
                stmt.setString(idx++, minInvoiceJobCode);
            }
            if (maxInvoiceJobCode != null) {
                stmt.setString(idx++, maxInvoiceJobCode);
            }

            rs = stmt.executeQuery();

            InvoiceHeader ih = null;
            long id = -1;
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                // A null parent is stored as -999 rather than left as 0.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    id = -999;
                }
                ih.setParentInvoiceHeaderID(id);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                }

                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }

                // Without a pay-by customer, the pay-by reference is set to null and its number
                // column is skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setPayByCustomer(new Customer(id));
                    ih.getPayByCustomer().setNumber(rs.getLong(idx++));
                } else {
                    ih.setPayByCustomer(null);
                    idx++;
                }

                // The debtor carries the print and e-mail settings from customerbillinginfo;
                // sendinvoicebyemail is true only for 'Y'.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(idx++));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));
                ih.setPrintDate(rs.getDate(idx++));
                ih.setExternalPrintDate(rs.getDate(idx++));
                ih.setExportDocuware(rs.getDate(idx++));

                // The job schedule is attached only when the outer join found one; otherwise its
                // status column is skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setInvoiceJobSchedule(new InvoiceJobSchedule(id));
                    ih.getInvoiceJobSchedule().setStatus(rs.getByte(idx++));
                } else {
                    idx++;
                }

                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));

                ih.getDebtor().getCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(idx++));

                data.add(ih);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }

    /**
     * Builds export headers for invoices whose delivery customer's default business unit is the
     * session's current one, with a non-zero total, status "IN"/"2" and no parent, filtered by
     * cluster or bill-to number range and by invoice date. For each header it creates lines from
     * the sources chosen by invoice frequency and by ABSSystemUtils.isBUCodeFromLST on the
     * customer's default BU code, then groups packing-note tickets per department. Only headers
     * that end up with at least one line are returned, and the result is null when none do.
     */
    public ArrayList getInvoicesForProteus(long clusterID, long minCustomerNr, long maxCustomerNr , int year, int period, Date invoiceDate, boolean onlyNotExported)
	throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtMinMaxInvoiceDates = null;
      PreparedStatement stmtA = null;
      PreparedStatement stmtResValue = null;
      PreparedStatement stmtB1 = null;
      PreparedStatement stmtB2 = null;
      PreparedStatement stmtDocketSALES = null;
      PreparedStatement stmtD = null;
      ResultSet rs = null;
      ResultSet resMinMaxInvoiceDates = null;
      ResultSet rsA = null;
      ResultSet rsResValue = null;
      ResultSet rsB1 = null;
      ResultSet rsB2 = null;
      ResultSet rsDocketSALES = null;
      ResultSet rsD = null;
      ResultSet rsAPrevRent = null;
      String sqlStatement;
      // Both dates default to today and are replaced below when the min/max query returns non-null
      // values.
      java.sql.Date minStartInvoiceDate = java.sql.Date.valueOf(LocalDate.now());
      java.sql.Date maxEndInvoiceDate = java.sql.Date.valueOf(LocalDate.now());
      String sqlForMinMaxInvoiceDates;
      ArrayList invoiceHeadersForUpdate = null;
      boolean updateInvoice = false;
      ArrayList data = null, docketSALES;
      InvoiceHeader ih;
      String docketSales;

      String dep;
      int i;
      try {
        // The status ID is resolved once through the cache and used by both the min/max query and
        // the header query.
        long statusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());


        /******************************* BEGIN QUERY PREPARE FOR PART A *************************/
        long prevID=-1, prevCCID = -1;
        // The part A statement joins the reason-code-grouped branch and the plain branch and sorts
        // by line ID, cost center, reason code and year*100+week, so rows of one line, cost center
        // and reason code are adjacent for the grouping loop.
        String sqlA = prepareSelectForProteus_A(true) + " UNION ALL " + prepareSelectForProteus_A(false) + " ORDER BY 1, 2, 17, 18 ";
        stmtA = con.prepareStatement(sqlA);
        /******************************* END QUERY PREPARE FOR PART A *************************/



        /******************************* BEGIN QUERY PREPARE FOR PART RESVALUE *************************/
        double value, prevPrice = -1, billedQty;
        String prevReasonCode = null, reasonCode = null;
        InvoiceLine il;
        // Out-of-circulation charges (charge types 1, 3 and 4 with status 0) on the invoice's
        // extended lines of one line type, summed per line, cost center, product code, unit price,
        // department and week. Column 5 is the unit price, amount divided by quantity; column 11
        // is the summed quantity, column 13 the product link, and column 15 the line's billed
        // quantity. The sort keeps each product, cost center and price together in week order.
        String sqlResValue = " select il.invoiceline_id, dep.costcenter_id,'0', \n"
                + "                 p.code, oh.amount/oh.quantity price, 0, il.amount, \n"
                + "                 dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, sum(oh.quantity), \n"
                + "                 il.invoicelinesubtype, oh.product_link_id, 0, il.billedqty \n"
                + "  from invoiceline il, \n"
                + "       distributionpoint dip, department dep, \n"
                + "       outofcirculationhistory oh, product_link p \n"
                + "   where oh.invoiceheader_id = il.invoiceheader_id and \n"
                + "         oh.distributionpoint_link_id = dip.distributionpoint_id and\n"
                + "         dip.department_id = dep.department_id and\n"
                + "         oh.product_link_id = p.product_id and\n"
                + "         oh.chargetype in (1, 3, 4) and oh.status = 0 and\n"
                + "         il.invoiceheader_id = ?  and\n"
                + "         il.invoicelinetype_id = ? and il.extend = 'Y'  \n"
                + "   group by il.invoiceline_id, dep.costcenter_id, '0', \n"
                + "            p.code, oh.amount/oh.quantity, il.amount, \n"
                + "            dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, \n"
                + "            il.invoicelinesubtype, oh.product_link_id, il.billedqty \n"
                + "   order by il.invoiceline_id, p.code, dep.costcenter_id, price, oh.outofcircyear * 100 + oh.outofcircweek ";

        stmtResValue = con.prepareStatement(sqlResValue);
        /******************************* END QUERY PREPARE FOR PART RESVALUE *************************/



        /******************************* BEGIN QUERY PREPARE FOR PART B1 *************************/
        String sqlB1 = prepareSelectForProteus_B1(true) + " UNION ALL " + prepareSelectForProteus_B1(false) + " ORDER BY 1, 2, 17, 18 ";
        stmtB1 = con.prepareStatement(sqlB1);
        /******************************* END QUERY PREPARE FOR PART B1 *************************/



        /***************************** BEGIN QUERY PREPARE FOR PART B2 *************************/
        String sqlB2 = prepareSelectForProteus_B2(true) + " UNION ALL " + prepareSelectForProteus_B2(false) + " ORDER BY 1, 2, 17, 18 ";
        stmtB2 = con.prepareStatement(sqlB2);
        /******************************* END QUERY PREPARE FOR PART B2 *************************/



        /***************************** BEGIN QUERY PREPARE FOR DOCKETSALES ******************/
        String sqlDocketSalesDocket;
        // Lists packing notes and work orders that share product, size and finishing method with
        // the invoice's lines of a given line type; positions 1-2 and 3-4 each take the line type
        // and the header ID. It is not narrowed to a single line, so every matching line of the
        // invoice gets the same list.
        sqlDocketSalesDocket =
"select pn.notenumber, pn.deliverydate\n"
+ "from invoiceline il, invoicelineproduct ilp, packingnote pn, packingnoteline pnl\n"
+ "where il.invoiceline_id = ilp.invoiceline_id and\n"
+ "      pn.packingnote_id = pnl.packingnote_id and\n"
+ "      il.invoiceheader_id = pnl.invoiceheader_id and\n"
+ "      ilp.product_link_id = pnl.product_id and\n"
+ "      ilp.sizedefinition_link_id = pnl.sizedefinition_id and\n"
+ "      ilp.finishingmethod_id = pnl.finishingmethod_id and\n"
+ "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n"
+ "      il.invoiceheader_id = ?\n"
+ "union all\n"
+ "select wo.workordernumber, wo.completiondate\n"
+ "from invoiceline il, invoicelineproduct ilp, workorder wo, workorderline wol\n"
+ "where il.invoiceline_id = ilp.invoiceline_id and\n"
+ "      wo.workorder_id = wol.workorder_id and\n"
+ "      il.invoiceheader_id = wo.invoiceheader_id and\n"
+ "      ilp.product_link_id = wol.product_link_id and\n"
+ "      ilp.sizedefinition_link_id = wol.sizedefinition_link_id and\n"
+ "      ilp.finishingmethod_id = wol.finishingmethod_id and\n"
+ "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n"
+ "      il.invoiceheader_id = ?";

        stmtDocketSALES = con.prepareStatement(sqlDocketSalesDocket);

        /***************************** END QUERY DOCKETSALES ******************/



        /********************* BEGIN QUERY D - dockets per department and cost center *****************************/
        long depNoPrev, depNo;
        String ccCodePrev, ccCode, ticketNo, ticket, prevTicket = "";
        ArrayList dockets, tickets, newDockets;
        Date ticketDate;
        Department dep1;
        // Returns one row per packing-note line of the invoice, with ticket number (the reference
        // number when origin is 9, otherwise the note number), delivery date, department number
        // and cost-center code. Sorting by department, cost center and ticket puts a note's
        // several lines next to each other.
        String sqlD =
"select (case when pn.origin = 9 then pn.referencenumber else to_char(pn.notenumber) end), pn.deliverydate, dep.departmentnumber, cc.code\n"
+ "from packingnote pn, distributionpoint dip, department dep, costcenter cc, packingnoteline pnl\n"
+ "where pn.distributionpoint_id = dip.distributionpoint_id and\n"
+ "      dip.department_id = dep.department_id and\n"
+ "      dip.costcenter_id = cc.costcenter_id and\n"
+ "\t\t\t\tpnl.packingnote_id = pn.packingnote_id and \n"
+ "\t\t\t\tpnl.invoiceheader_id = ? \n"
+ "order by 3, 4, 1";

        stmtD = con.prepareStatement(sqlD);
        dep1 = null;
        depNoPrev = -1;
        ccCodePrev = "";
        ticketDate = null;
        /********************* END QUERY D - dockets per department and cost center *****************************/


        /**************** BEGIN QUERY for min/max invoice dates *************************************************/
        int index;
        // Over nearly the same selection as the header query (without the bill-to inactivity
        // check), computes the earliest start date and the latest next-period end date, falling
        // back to the latest end date when no invoice has a next-period end date. Every header
        // built below shares these values as contract start and end and as the base week for slot
        // calculation.
        sqlForMinMaxInvoiceDates = "select min(ih.startdate) minstartdate, \n"
                + "       coalesce(max(ih.nextperiodenddate), max(ih.enddate)) maxEndDate \n";
        sqlForMinMaxInvoiceDates += "  from invoiceheader ih , customer delto, businessunit buDelToCust \n"
                + " where ih.documenttype = ? \n"
                + "   and delto.defaultbusinessunit_id = ? \n"
                + "   and nvl(ih.parentinvoiceheader_id, 0) = 0\n"
                + "   and ih.status_id = ? \n   and ih.totalamountexclvat <> 0 "
                + "   and ih.deltocustomer_link_id = delto.customer_id \n"
                + "   and delto.defaultbusinessunit_id = buDelToCust.businessunit_id \n"
                + ((clusterID > -1) ? "     and ih.cluster_id = ? \n" : "")
                + (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999 ? " and ih.billtocustomernumber between ? and ? \n" : "")
                + (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n"
                        + "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400, 2630, 3440, 7440, 7450, 3730) \n"
                        + "                or ih.invoicedate = ? ))  \n" : " and ih.invoicedate = ? \n");


        // Bound in text order: document type 1, current business unit, status, then cluster or
        // customer range, then the invoice date.
        i = 1;
        stmtMinMaxInvoiceDates = con.prepareStatement(sqlForMinMaxInvoiceDates);
        stmtMinMaxInvoiceDates.setLong(i++, 1);
        stmtMinMaxInvoiceDates.setLong(i++, getSession().getCurrentBusinessUnit().getID());
        stmtMinMaxInvoiceDates.setLong(i++, statusID);
        if (clusterID > -1) {
            stmtMinMaxInvoiceDates.setLong(i++, clusterID);
        }
        // The customer range applies only when no cluster is given and the range is not the full
        // default of 0 to 999999999.
        if (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999) {
            stmtMinMaxInvoiceDates.setLong(i++, minCustomerNr);
            stmtMinMaxInvoiceDates.setLong(i++, maxCustomerNr);
        }
        // The invoice date is bound exactly once in both forms of the last fragment. With
        // onlyNotExported it is an alternative to the listed BU codes; otherwise it is required.
        stmtMinMaxInvoiceDates.setDate(i++, invoiceDate);

        resMinMaxInvoiceDates = stmtMinMaxInvoiceDates.executeQuery();

        if (resMinMaxInvoiceDates.next()) {
            // A null aggregate, which is what an empty selection returns, keeps today's date.
            minStartInvoiceDate = resMinMaxInvoiceDates.getDate(1) != null ? resMinMaxInvoiceDates.getDate(1) : minStartInvoiceDate;
            maxEndInvoiceDate = resMinMaxInvoiceDates.getDate(2) != null ? resMinMaxInvoiceDates.getDate(2) : maxEndInvoiceDate;
        }
        /**************** END QUERY for min/max invoice dates *************************************************/

        /**************** PREPARE STATEMENT for invoice header *************************************************/

        sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.billtocustomernumber, ih.deltocustomernumber, ih.invoicedate, delto.invoicecouplingcode, \n"
                + "        ih.startdate, ih.startyear, ih.startweek, ih.enddate, ih.endyear, ih.endweek, ih.paythisamount, \n"
                + "        billto.rentperiod, ih.invoicefrequency_id, currency.code, currency.exchangerate, ih.nextperiodenddate, ih.nextperiodendweek, ih.externalprintdate, \n"
                + "        ih.billtocustomername, ih.deltocustomername, ih.deltocustomer_link_id, billto.chain_id, ch.code, \n"
                + "        bu.businessunit_id, bu.region_id, r.code, bu.division_id, d.code, bu.code, buDelToCust.code, delto.customer_id, ih.nextperiodstartdate  \n"
                + "from invoiceheader ih, customer delto, customer billto left outer join chain ch on billto.chain_id=ch.chain_id, currency, \n"
                + "         businessunit bu , region r, division d, businessunit buDelToCust  \n"
                + "where ih.deltocustomer_link_id = delto.customer_id and \n"
                + "      ih.billtocustomer_link_id = billto.customer_id and \n"
                + "      ih.currency_id = currency.currency_id and \n"
                + "      ih.documenttype = ? and\n"
                + "      delto.defaultbusinessunit_id = ? and "
                + "      nvl(ih.parentinvoiceheader_id, 0) = 0 and\n"
                + "      ih.invoicebusinessunit_id=bu.businessunit_id and \n"
                + "      bu.region_id=r.region_id and \n"
                + "      bu.division_id=d.division_id and \n"
                + "      ih.status_id = ? and "
                + "      ih.totalamountexclvat <> 0 and \n"
                + "      delto.defaultbusinessunit_id = buDelToCust.businessunit_id and \n"
                + "      billto.dateinactive > ?  "
                + ((clusterID > -1) ? "     and ih.cluster_id = ? \n" : "")
                + (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999 ? "      and ih.billtocustomernumber between ? and ? \n" : "")
                + (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n"
                        + "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400, 2630, 3440, 7440, 7450, 3730) \n"
                        + "                or ih.invoicedate = ? ))  \n" : " and ih.invoicedate = ? \n");

        sqlStatement+= " order by ih.invoicenumber";


        i = 1;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(i++, 1);
        stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(i++, statusID);
        // Position 4 is the bill-to inactivity check: customers whose dateinactive is not after
        // the earliest start date are left out.
        stmt.setDate(i++, minStartInvoiceDate);
        if (clusterID > -1) {
            stmt.setLong(i++, clusterID);
        }
        if (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999) {
            stmt.setLong(i++, minCustomerNr);
            stmt.setLong(i++, maxCustomerNr);
        }
        stmt.setDate(i++, invoiceDate);

        rs = stmt.executeQuery();

        /**************** END PREPARE STATEMENT for invoice header *************************************************/
        while (rs.next()) {
            // Columns are read by absolute position here; column 23 (delivery link) is not read,
            // and the customer ID comes from column 33.
            updateInvoice = false;
            ih = new InvoiceHeader(rs.getLong(1));
            ih.setInvoiceNumber(rs.getLong(2));
            ih.setDebtor(new Debtor());
            ih.getDebtor().setNumber(rs.getLong(3));
            // Customer is created from the delivery customer ID in column 33. Debtor is created
            // without an ID and receives only number, name, rent period and chain.
            ih.setCustomer(new Customer(rs.getLong(33)));
            ih.getCustomer().setNumber(rs.getLong(4));
            ih.setInvoiceDate(rs.getDate(5));
            ih.getCustomer().setInvoiceCouplingCode(rs.getString(6));
            ih.setStartDate(rs.getDate(7));
            ih.setStartYear(rs.getInt(8));
            ih.setStartWeek(rs.getInt(9));
            ih.setEndDate(rs.getDate(10));
            ih.setEndYear(rs.getInt(11));
            ih.setEndWeek(rs.getInt(12));
            ih.setPayThisAmount(rs.getDouble(13));
            ih.getDebtor().setRentPeriod(rs.getInt(14));
            ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(15)));
            ih.setCurrency(new Currency());
            ih.getCurrency().setCode(rs.getString(16));
            ih.getCurrency().setExchangeRate(rs.getDouble(17));
            ih.setNextPeriodEndDate(rs.getDate(18));
            ih.setNextPeriodEndWeek(rs.getInt(19));
            ih.setExternalPrintDate(rs.getDate(20));
            ih.getDebtor().setName(rs.getString(21));
            ih.getCustomer().setName(rs.getString(22));
            ih.getDebtor().setChain(new Chain());
            ih.getDebtor().getChain().setID(rs.getLong(24));
            ih.getDebtor().getChain().setCode(rs.getString(25));
            ih.setInvoiceBusinessUnit(new BusinessUnit());
            ih.getInvoiceBusinessUnit().setID(rs.getLong(26));
            ih.getInvoiceBusinessUnit().setRegion(new Region());
            ih.getInvoiceBusinessUnit().getRegion().setID(rs.getLong(27));
            ih.getInvoiceBusinessUnit().getRegion().setCode(rs.getString(28));
            ih.getInvoiceBusinessUnit().setDivision(new Division());
            ih.getInvoiceBusinessUnit().getDivision().setID(rs.getLong(29));
            ih.getInvoiceBusinessUnit().getDivision().setCode(rs.getString(30));
            ih.getInvoiceBusinessUnit().setCode(rs.getString(31));
            ih.getCustomer().setDefaultBU(new BusinessUnit());
            ih.getCustomer().getDefaultBU().setCode(rs.getString(32));
            ih.setNextPeriodStartDate(rs.getDate(34));
            // The base year and week for the slot calculation come from minStartInvoiceDate, the
            // earliest start across the whole selection, not from this invoice's own start.
            int nextPeriodStartYear = ABSDateUtils.getYearNumberOfWeek(minStartInvoiceDate);
            int nextPeriodStartWeek = ABSDateUtils.getWeekNumber(minStartInvoiceDate);
            ih.setContractStartDate(minStartInvoiceDate);
            ih.setContractEndDate(maxEndInvoiceDate);
            // lines is attached to the header before any part runs, so every part appends to the
            // same list and the emptiness check at the end sees all of them.
            ArrayList lines = new ArrayList();
            ih.setInvoiceLines(lines);
            // noOfWeeks is computed lazily from the invoice's end-of-week dates the first time a
            // row lies before the base week. If that list is empty it stays 0 and is recomputed on
            // each later such row.
            int noOfWeeks = 0;
            // Part A runs for frequency IDs 40 and 20 when isBUCodeFromLST rejects the customer's
            // default BU code. Part B1 covers those two frequencies for accepted codes, plus the
            // other frequencies from 10 to 80.
            if ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20) && !ABSSystemUtils.isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) {
                // Positions 1-5 belong to the grouped branch: header, line type <> 18, <> 10, =
                // 12, and subtype = 9. Positions 6-11 belong to the plain branch, whose CASE
                // placeholder comes first (12, pricing that type as amount divided by billed
                // quantity), followed by header, <> 18, <> 10, <> 12, and subtype <> 9. The
                // grouped branch therefore covers type 12 subtype 9 lines, and the plain branch
                // covers extended lines outside types 18, 10 and 12 whose subtype is not 9.
                stmtA.setLong(1, ih.getID());
                stmtA.setInt(2, 18);
                stmtA.setInt(3, 10);
                stmtA.setInt(4, 12);
                stmtA.setInt(5, 9);
                stmtA.setInt(6, 12);
                stmtA.setLong(7, ih.getID());
                stmtA.setInt(8, 18);
                stmtA.setInt(9, 10);
                stmtA.setInt(10, 12);
                stmtA.setInt(11, 9);
                rsA = stmtA.executeQuery();
                prevID = -1;
                prevCCID = -1;           
                il = null;
                value = 0;
                reasonCode = null;
                prevReasonCode = null;
                while (rsA.next()) {
                    reasonCode = rsA.getString(17);
                    if (rsA.wasNull()) {
                        reasonCode = null;
                    }
                    // A new line object starts when the line ID or cost center changes, or when a
                    // row carries a reason code that differs from the code of the row that started
                    // the current line. Plain-branch rows carry a null reason code, so on their
                    // own they never start a line.
                    if (rsA.getLong(1) != prevID || rsA.getLong(2) != prevCCID || (reasonCode != null && !prevReasonCode.equals(reasonCode))) {
                        value = 0;
                        prevID = rsA.getLong(1);
                        prevCCID = rsA.getLong(2);
                        prevReasonCode = reasonCode;
                        il = new InvoiceLineProduct(rsA.getLong(1));
                        il.setCostCenter(new CostCenter(rsA.getLong(2)));
                        il.getCostCenter().setCode(rsA.getString(3));
                        il.setCode(rsA.getString(4));
                        // Price is scaled by 1000, discount by 100 and the weekly quantities below
                        // by 100. Example: price 2.35 becomes 2350, and discount 0.1 becomes 10.
                        il.setPrice(1000 * rsA.getDouble(5));
                        il.setDiscountPercentage(100 * rsA.getDouble(6));
                        il.setAmount(rsA.getDouble(7));
                        // A missing department number is written as "000" in the description.
                        dep = rsA.getString(8);
                        if (rsA.wasNull()) {
                            dep = "000";
                        }
                        il.setDescription(dep);
                        if (il.getDescription() == null) {
                            il.setDescription("000");
                        }
                        // Each line gets five zero slots. Slot 0 is never written by this loop,
                        // slots 1-4 hold weeks, and for frequency 40 slot 4 also collects week 5.
                        il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5));
                        il.setInvoiceLineType(new InvoiceLineType(rsA.getLong(12)));
                        il.setInvoiceLineSubType(rsA.getLong(13));
                        if (reasonCode != null) {
                            il.setAdjustmentReason(new ReasonCode());
                            il.getAdjustmentReason().setCode(reasonCode);
                        }
                        lines.add(il);
                    }

                    // week slot of this row relative to the period start
                    index = ABSDateUtils.getNoWeeksInBetween(nextPeriodStartYear,
                            nextPeriodStartWeek,
                            rsA.getInt(9),
                            rsA.getInt(10));
                    // Rows from before the base week are mapped into slots counted from the end:
                    // index = (5 - index) + 2 when the invoice spans more than four end-of-week
                    // dates, otherwise + 1. Example: with five end-of-week dates and
                    // getNoWeeksInBetween returning 2, index becomes 3 + 2 = 5.
                    if ((rsA.getInt(9) < nextPeriodStartYear)
                            || ((rsA.getInt(9) == nextPeriodStartYear) && (rsA.getInt(10) < nextPeriodStartWeek))) {
                        if (noOfWeeks == 0) {
                            //if it's the first time execute that
                            ArrayList<Date> helperDates = ABSDateUtils.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                            if (helperDates != null && !helperDates.isEmpty()) {
                                noOfWeeks = helperDates.size();
                            }
                        }
                        index = (5 - index) + (noOfWeeks > 4 ? 2 : 1);
                    }
                    // An index above 5 is only logged; the bounds checks below then skip the
                    // write.
                    if (index > 5) {
                        ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() + " belonging to customer = " + ih.getCustomer().getNumber()
                            + (ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " + String.valueOf(ih.getNextPeriodStartDate()) + " and " + String.valueOf(ih.getNextPeriodEndDate()) : " invoice in arrear ")
                            + "period in arrear between : " + String.valueOf(ih.getStartDate()) + " and " + String.valueOf(ih.getEndDate()) + "and index = " + index);
                    }
                    // For frequency 40, indexes 4 and 5 are summed in value, which resets at each
                    // new line, and both are written to slot 4; slots 1-3 get one week each.
                    // Example: index 4 with quantity 3, then index 5 with quantity 2, sets slot 4
                    // to 300 and then to 500. Other frequencies fill slots 1-4 directly and drop
                    // index 5.
                    if (ih.getInvoiceFrequency().getID() == 40) {
                        if (index <= 5 && index > 0) {
                            if (index == 4 || index == 5) {
                                value += rsA.getDouble(11);
                                if (index == 5) {
                                    il.getAllCostCenterInvoiceLines().set(index - 1, 100 * value);
                                } else {
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * value);
                                }
                            } else {
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }
                    } else {
                        if (index < 5 && index > 0) {
                            il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                        }
                    }

                }
                rsA.close();
                
                // Out-of-circulation charges of line type 10 are added to the same list. These
                // lines are keyed by product link (column 13), cost center and unit price rather
                // than by line ID, and their week slots follow the same rules as part A.
                stmtResValue.setLong(1, ih.getID());
                stmtResValue.setInt(2, 10);
                rsResValue = stmtResValue.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                while (rsResValue.next()) {
                    if (rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID
                            || rsResValue.getDouble(5) != prevPrice) {
                        value = 0;
                        prevID = rsResValue.getLong(13);
                        prevCCID = rsResValue.getLong(2);
                        prevPrice = rsResValue.getDouble(5);
                        il = new InvoiceLineVarious(rsResValue.getLong(1));
                        il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                        il.getCostCenter().setCode(rsResValue.getString(3));
                        il.setCode(rsResValue.getString(4));
                        il.setPrice(1000 * rsResValue.getDouble(5));
                        il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                        il.setAmount(rsResValue.getDouble(7));
                        dep = rsResValue.getString(8);
                        if (rsResValue.wasNull()) {
                            dep = "000";
                        }
                        il.setDescription(dep);
                        if (il.getDescription() == null) {
                            il.setDescription("000");
                        }
                        il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5));
                        il.setInvoiceLineType(new InvoiceLineType(10));
                        il.setInvoiceLineSubType(rsResValue.getLong(12));
                        rsResValue.getLong(13);
                        billedQty = rsResValue.getLong(15);
                        lines.add(il);
                    }

                    // week slot of this row relative to the period start
                    index = ABSDateUtils.getNoWeeksInBetween(nextPeriodStartYear,
                            nextPeriodStartWeek,
                            rsResValue.getInt(9),
                            rsResValue.getInt(10));
                    if ((rsResValue.getInt(9) < nextPeriodStartYear)
                            || ((rsResValue.getInt(9) == nextPeriodStartYear) && (rsResValue.getInt(10) < nextPeriodStartWeek))) {
                        if (noOfWeeks == 0) {
                            //if it's the first time execute that
                            ArrayList helperDates = ABSDateUtils.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                            if (helperDates != null && !helperDates.isEmpty()) {
                                noOfWeeks = helperDates.size();
                            }
                        }
                        index = (5 - index) + (noOfWeeks > 4 ? 2 : 1);
                    }
                    if (index > 5) {
                        ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() + " belonging to customer = " + ih.getCustomer().getNumber()
                            + (ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " + String.valueOf(ih.getNextPeriodStartDate()) + " and " + String.valueOf(ih.getNextPeriodEndDate()) : " invoice in arrear ")
                            + "period in arrear between : " + String.valueOf(ih.getStartDate()) + " and " + String.valueOf(ih.getEndDate()) + "and index = " + index);
                    }
                    if (ih.getInvoiceFrequency().getID() == 40) {
                        if (index <= 5 && index > 0) {
                            if (index == 4 || index == 5) {
                                value += rsResValue.getDouble(11);
                                if (index == 5) {
                                    il.getAllCostCenterInvoiceLines().set(index - 1, 100 * value);
                                } else {
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * value);
                                }
                            } else {
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                            }
                        }
                    } else {
                        if (index < 5 && index > 0) {
                            il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                        }
                    }
                }
                rsResValue.close();
            }
            //execute the part B
            //is invoice in advance ?
            boolean isInvoiceInAdvance = false;
            // An invoice counts as billed in advance when it has a next-period end date; part B2
            // uses this to choose its quantity column.
            if (ih.getNextPeriodEndDate() != null) {
                isInvoiceInAdvance = true;
            }
            // Part B1 runs for frequency IDs 10 to 80 other than 40 and 20, and for 40 and 20 when
            // isBUCodeFromLST accepts the customer's default BU code.
            if ((ih.getInvoiceFrequency().getID() >= 10 && ih.getInvoiceFrequency().getID() <= 80
                    && ih.getInvoiceFrequency().getID() != 40 && ih.getInvoiceFrequency().getID() != 20)
                    || ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20)
                    && ABSSystemUtils.isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode()))) {
                // Same parameter layout as part A: grouped branch at positions 1-5, plain branch
                // at 6-11 with its CASE placeholder first.
                stmtB1.setLong(1, ih.getID());
                stmtB1.setInt(2, 18);
                stmtB1.setInt(3, 10);
                stmtB1.setInt(4, 12);
                stmtB1.setInt(5, 9);
                stmtB1.setInt(6, 12);
                stmtB1.setLong(7, ih.getID());
                stmtB1.setInt(8, 18);
                stmtB1.setInt(9, 10);
                stmtB1.setInt(10, 12);
                stmtB1.setInt(11, 9);
                rsB1 = stmtB1.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                long invLineType = 0;
                long invLineSubType = 0;
                // prevWeek holds the week of the previous row, so that only rows in consecutive
                // weeks are merged into one line.
                int prevWeek = -1;

                while (rsB1.next()) {
                    billedQty = 0;
                    invLineType = rsB1.getLong(13);
                    invLineSubType = rsB1.getLong(15);

                    // A new line starts on a gap in weeks, a change of line ID or cost center, any
                    // type 2 row, a type 1 row whose quantity (column 11, kept in prevPrice)
                    // differs from the previous row's, or any row with a reason code. Example:
                    // rows of one type 3 line in weeks 5, 6 and 7 form one line object, while
                    // weeks 5, 6 and 8 form two. A year change from the last week to week 1 also
                    // starts a new line.
                    if (prevWeek + 1 != rsB1.getInt(10) || rsB1.getLong(1) != prevID || rsB1.getLong(2) != prevCCID
                            || invLineType == 2 || ((rsB1.getDouble(11) != prevPrice) && invLineType == 1)
                            || rsB1.getString(17) != null) {
                        prevID = rsB1.getLong(1);
                        prevCCID = rsB1.getLong(2);
                        prevPrice = rsB1.getDouble(11);
                        il = new InvoiceLineProduct(rsB1.getLong(1));
                        il.setCostCenter(new CostCenter(rsB1.getLong(2)));
                        il.getCostCenter().setCode(rsB1.getString(3));
                        il.setCode(rsB1.getString(4));
                        il.setPrice(1000 * rsB1.getDouble(5));
                        il.setDiscountPercentage(100 * rsB1.getDouble(6));
                        // Types 1, 2 and 26, and type 12 with subtype 9 or 10, take the weekly
                        // quantity as their billed quantity; all other types take the invoice
                        // line's billed quantity.
                        if (invLineType == 2 || invLineType == 1
                                || (invLineType == 12 && invLineSubType == 9)
                                || (invLineType == 12 && invLineSubType == 10)
                                || invLineType == 26) {
                            billedQty = rsB1.getDouble(11);
                            il.setBilledQty(billedQty);
                        } else {
                            billedQty = rsB1.getDouble(7);
                            il.setBilledQty(billedQty);
                        }
                        // A missing department number becomes "0" in this part, whereas part A
                        // uses "000".
                        dep = rsB1.getString(8);
                        if (rsB1.wasNull()) {
                            dep = "0";
                        }
                        il.setDescription(rsB1.getString(8));
                        if (il.getDescription() == null) {
                            il.setDescription("0");
                        }
                        il.setInvoiceLineType(new InvoiceLineType(invLineType));
                        // service holds year*100 + week of the row that started the line, and
                        // taxType, set on every row below, holds that of the last merged row, so
                        // the two mark the week range. Example: weeks 5 to 7 of year Y give
                        // Y*100+5 and Y*100+7.
                        il.setService((rsB1.getInt(9) * 100) + rsB1.getInt(10));
                        ((InvoiceLineProduct) il).setDeliverySchemeCode(rsB1.getString(14));
                        il.setInvoiceLineSubType(invLineSubType);
                        il.setAmount(rsB1.getDouble(16));
                        // A ReasonCode with ID -1 is always attached; its code is null for
                        // plain-branch rows.
                        il.setAdjustmentReason(new ReasonCode(-1));
                        il.getAdjustmentReason().setCode(rsB1.getString(17));
                        lines.add(il);
                        // Type 5 lines get the docket list of the whole invoice. Each entry is the
                        // note or work-order number passed through LeftPadAndTrim with width 6 and
                        // '0', followed by the day and month from getDDMM. Example: number 123
                        // delivered on day 5 of month 3 gives "0001230503".
                        if (il.getInvoiceLineType().getID() == 5) {
                            stmtDocketSALES.setLong(1, 5);
                            stmtDocketSALES.setLong(2, ih.getID());
                            stmtDocketSALES.setLong(3, 5);
                            stmtDocketSALES.setLong(4, ih.getID());
                            rsDocketSALES = stmtDocketSALES.executeQuery();
                            docketSALES = new ArrayList();
                            while (rsDocketSALES.next()) {
                                docketSales = ABSStringUtils.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + getDDMM(rsDocketSALES.getDate(2));
                                docketSALES.add(docketSales);
                            }
                            rsDocketSALES.close();
                            if (!docketSALES.isEmpty()) {
                                il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }
                    }
                    prevWeek = rsB1.getInt(10);
                    il.setTaxType((rsB1.getInt(9) * 100) + rsB1.getInt(10));
                    int billingMethod = rsB1.getInt(12);
                    // With billing method 1 and a debtor rent period other than 1 or 2, billedQty
                    // goes to adjustmentBilledQty; otherwise -999.0 is stored. billedQty is reset
                    // to 0 on every row and filled only when a row starts a new line, so a merged
                    // row under billing method 1 leaves 0.
                    if (billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2) {
                        il.setAdjustmentBilledQty(billedQty);
                    } else {
                        il.setAdjustmentBilledQty(-999.0);
                    }
                }
                rsB1.close();
                // The out-of-circulation pass for B1 keys lines by product link, cost center and
                // price, as part A does. Instead of week slots it stores the billed quantity, a
                // department default of "0", and year*100+week in both service and tax type.
                stmtResValue.setLong(1, ih.getID());
                stmtResValue.setInt(2, 10);
                rsResValue = stmtResValue.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                while (rsResValue.next()) {
                    if (rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID
                            || rsResValue.getDouble(5) != prevPrice) {
                        prevID = rsResValue.getLong(13);
                        prevCCID = rsResValue.getLong(2);
                        prevPrice = rsResValue.getDouble(5);
                        il = new InvoiceLineVarious(rsResValue.getLong(1));
                        il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                        il.getCostCenter().setCode(rsResValue.getString(3));
                        il.setCode(rsResValue.getString(4));
                        il.setPrice(1000 * rsResValue.getDouble(5));
                        il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                        il.setAmount(rsResValue.getDouble(7));
                        billedQty = rsResValue.getLong(15);
                        il.setBilledQty(billedQty);
                        dep = rsResValue.getString(8);
                        if (rsResValue.wasNull()) {
                            dep = "0";
                        }
                        il.setDescription(rsResValue.getString(8));
                        if (il.getDescription() == null) {
                            il.setDescription("0");
                        }
                        il.setService(rsResValue.getInt(9) * 100 + rsResValue.getInt(10));
                        il.setInvoiceLineType(new InvoiceLineType(10));
                        il.setInvoiceLineSubType(rsResValue.getLong(12));
                        lines.add(il);
                    }

                    // -999.0 is set on every row of these lines.
                    il.setAdjustmentBilledQty(-999.0);
                    il.setTaxType((rsResValue.getInt(9) * 100) + rsResValue.getInt(10));
                }
                rsResValue.close();
            }

            //execute the part B2
            if ((ih.getInvoiceFrequency().getID() == 105 && "2215".equals(ih.getCustomer().getDefaultBU().getCode())) || ih.getInvoiceFrequency().getID() == 130) {
                // Part B2 runs for frequency 105 when the default BU code is "2215", and for
                // frequency 130. It binds the same eleven positions as parts A and B1. Its select
                // has no week columns (0 in columns 9 and 10), so lines are keyed only by line ID,
                // cost center and reason code.
                stmtB2.setLong(1, ih.getID());
                stmtB2.setInt(2, 18);
                stmtB2.setInt(3, 10);
                stmtB2.setInt(4, 12);
                stmtB2.setInt(5, 9);
                stmtB2.setInt(6, 12);
                stmtB2.setLong(7, ih.getID());
                stmtB2.setInt(8, 18);
                stmtB2.setInt(9, 10);
                stmtB2.setInt(10, 12);
                stmtB2.setInt(11, 9);
                rsB2 = stmtB2.executeQuery();
                prevID = -1;
                prevCCID = -1;
                il = null;
                while (rsB2.next()) {
                    // billedQty is the invoice line's billed quantity on the current row and feeds
                    // adjustmentBilledQty below.
                    billedQty = rsB2.getDouble(7);
                    if (rsB2.getLong(1) != prevID || rsB2.getLong(2) != prevCCID
                            || rsB2.getString(17) != null) {
                        prevID = rsB2.getLong(1);
                        prevCCID = rsB2.getLong(2);
                        il = new InvoiceLineProduct(rsB2.getLong(1));
                        il.setCostCenter(new CostCenter(rsB2.getLong(2)));
                        il.getCostCenter().setCode(rsB2.getString(3));
                        il.setCode(rsB2.getString(4));
                        il.setPrice(1000 * rsB2.getDouble(5));
                        il.setDiscountPercentage(100 * rsB2.getDouble(6));
                        double bQty = 0;
                        // Billed in arrear, a line takes the invoice line's billed quantity;
                        // billed in advance, it takes the row quantity from column 11, which is
                        // the cost-center or issue-history quantity.
                        if (!isInvoiceInAdvance) {
                            bQty = rsB2.getDouble(7);
                            il.setBilledQty(bQty);
                        } else {
                            bQty = rsB2.getDouble(11);
                            il.setBilledQty(bQty);
                        }
                        dep = rsB2.getString(8);
                        if (rsB2.wasNull()) {
                            dep = "0";
                        }
                        il.setDescription(rsB2.getString(8));
                        if (il.getDescription() == null) {
                            il.setDescription("0");
                        }
                        il.setInvoiceLineType(new InvoiceLineType(rsB2.getLong(13)));
                        ((InvoiceLineProduct) il).setDeliverySchemeCode(rsB2.getString(14));
                        il.setInvoiceLineSubType(rsB2.getLong(15));
                        il.setAmount(rsB2.getDouble(16));
                        il.setAdjustmentReason(new ReasonCode(-1));
                        il.getAdjustmentReason().setCode(rsB2.getString(17));
                        lines.add(il);
                        if (il.getInvoiceLineType().getID() == 5) {
                            stmtDocketSALES.setLong(1, 5);
                            stmtDocketSALES.setLong(2, ih.getID());
                            stmtDocketSALES.setLong(3, 5);
                            stmtDocketSALES.setLong(4, ih.getID());
                            rsDocketSALES = stmtDocketSALES.executeQuery();
                            docketSALES = new ArrayList();
                            while (rsDocketSALES.next()) {
                                docketSales = ABSStringUtils.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + getDDMM(rsDocketSALES.getDate(2));
                                docketSALES.add(docketSales);
                            }
                            rsDocketSALES.close();
                            if (!docketSALES.isEmpty()) {
                                il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }
                    }
                    // Each row adds round(quantity × scaled price, 0) to the adjustment amount, so
                    // the sum is in the price's ×1000 scale. Example: quantity 2 with unit price
                    // 1.5, stored as 1500, adds 3000.
                    il.setAdjustmentAmount(il.getAdjustmentAmount() + ABSNumberUtils.round((rsB2.getDouble(11) * il.getPrice()), 0));
                    int billingMethod = rsB2.getInt(12);
                    if (billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2) {
                        il.setAdjustmentBilledQty(billedQty);
                    } else {
                        il.setAdjustmentBilledQty(-999.0);
                    }
                }
                rsB2.close();
                // Out-of-circulation lines in this part are keyed by line ID (column 1) rather
                // than by product link.
                stmtResValue.setLong(1, ih.getID());
                stmtResValue.setInt(2, 10);
                rsResValue = stmtResValue.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                while (rsResValue.next()) {
                    if (rsResValue.getLong(1) != prevID || rsResValue.getLong(2) != prevCCID
                            || rsResValue.getDouble(5) != prevPrice) {
                        prevID = rsResValue.getLong(1);
                        prevCCID = rsResValue.getLong(2);
                        prevPrice = rsResValue.getDouble(5);
                        il = new InvoiceLineVarious(rsResValue.getLong(1));
                        il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                        il.getCostCenter().setCode(rsResValue.getString(3));
                        il.setCode(rsResValue.getString(4));
                        il.setPrice(1000 * rsResValue.getDouble(5));
                        il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                        il.setAmount(rsResValue.getDouble(7));
                        billedQty = rsResValue.getLong(15);
                        il.setBilledQty(billedQty);
                        dep = rsResValue.getString(8);
                        if (rsResValue.wasNull()) {
                            dep = "0";
                        }
                        il.setDescription(rsResValue.getString(8));
                        if (il.getDescription() == null) {
                            il.setDescription("0");
                        }
                        il.setService(rsResValue.getInt(9) * 100 + rsResValue.getInt(10));
                        il.setInvoiceLineType(new InvoiceLineType(10));
                        il.setInvoiceLineSubType(rsResValue.getLong(12));
                        lines.add(il);
                    }
                    il.setTaxType((rsResValue.getInt(9) * 100) + rsResValue.getInt(10));

                    il.setAdjustmentBilledQty(-999.0);
                }
                rsResValue.close();
            }



            // Docket grouping runs for every invoice whose default BU code isBUCodeFromLST
            // rejects, whatever its frequency.
            if (!ABSSystemUtils.isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) {
                //execute D part to extract customer department to stockroom
                stmtD.setLong(1, ih.getID());
                rsD = stmtD.executeQuery();
                dockets = new ArrayList();
                depNoPrev = -1;
                ccCodePrev = "";
                ticketNo = "";
                ticketDate = null;
                depNo = -1;
                ccCode = "";
                prevTicket = "";
                ticket = "";
                tickets = null;
                while (rsD.next()) {
                    ticketNo = rsD.getString(1);
                    ticketDate = rsD.getDate(2);
                    depNo = rsD.getLong(3);
                    ccCode = rsD.getString(4);
                    // A ticket is the ticket number passed through LeftPadAndTrim with width 10
                    // and '0', plus ABSServerUtils.getYYWK of its delivery date.
                    ticket = ABSStringUtils.LeftPadAndTrim(ticketNo, 10, '0')
                            + ABSServerUtils.getYYWK(ticketDate);
                    // A ticket is skipped only when it equals the previous row's ticket. The sort
                    // puts a note's several lines together, so this drops those repeats.
                    if (!ticket.equals(prevTicket)) {
                        prevTicket = ticket;
                        // A new Department entry starts when the department number or cost-center
                        // code changes. Its room list is the tickets list, which the following
                        // rows keep filling.
                        if (depNo != depNoPrev
                                || !ccCode.equals(ccCodePrev)) {
                            depNoPrev = depNo;
                            ccCodePrev = ccCode;
                            dep1 = new Department();
                            dep1.setNumber(depNo);
                            dep1.setCostCenter(new CostCenter());
                            dep1.getCostCenter().setCode(ccCode);
                            tickets = new ArrayList();
                            dep1.setAllDepartmentRooms(tickets);
                            dockets.add(dep1);
                        }
                        tickets.add(ticket);
                    }
                }

                rsD.close();
                // Stockrooms are stored only when the invoice also has lines; rearrangeDockets
                // turns each department into one entry per group of up to four tickets.
                if (!lines.isEmpty() && !dockets.isEmpty()) {
                    newDockets = rearrangeDockets(dockets);
                    ih.getInvoiceBusinessUnit().setAllStockrooms(newDockets);
                }
            }

            // Headers that received no line from any part are dropped; data stays null until the
            // first header is kept.
            if (!lines.isEmpty()) {
                if (data == null) {
                    data = new ArrayList();
                }
                data.add(ih);
            }

        }



      } catch (ProcessCancelledException pe) {
      } catch (Exception e) {
        // A ProcessCancelledException ends the run quietly with the headers collected so far,
        // while any other failure goes to the handler first.
        ExceptionHandlerServer.handle(e);
      } finally {
        try {
          DbUtils.close(rs);
          if (rsA != null){
            rsA.close();
          }
          if (rsB1 != null){
            rsB1.close();
          }
          if (rsB2 != null){
            rsB2.close();
          }
          if (rsDocketSALES != null){
            rsDocketSALES.close();
          }
          if (rsD != null){
            rsD.close();
          }
          if (resMinMaxInvoiceDates != null){
            resMinMaxInvoiceDates.close();
          }
          DbUtils.close(stmt);
          if (stmtA != null){
            stmtA.close();
          }
          if (stmtB1 != null){
            stmtB1.close();
          }
          if (stmtB2 != null){
            stmtB2.close();
          }
          if (stmtDocketSALES != null){
            stmtDocketSALES.close();
          }
          if (stmtD != null){
            stmtD.close();
          }
          if (stmtMinMaxInvoiceDates != null){
            stmtMinMaxInvoiceDates.close();
          }
          if (stmtResValue != null){
            stmtResValue.close();
          }
          if (rsResValue != null){
            rsResValue.close();
          }
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }

      }
      // Null when no header produced lines or when a failure came before the first kept header.
      return data;
    }

  /**
   * Formats a date as a two-digit day followed by a two-digit month using LeftPad; day 5 of month
   * 3 gives "0503". The day comes from an ABSCalendar instance and the month from
   * ABSDateUtils.getMonthNumber. dt must not be null.
   */
  private static String getDDMM(Date dt)
  {
    String result = "";
    Calendar cal = ABSCalendar.getInstance();
    cal.setTime(new java.util.Date(dt.getTime()));
    result = ABSStringUtils.LeftPad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2,'0');
    result = result + ABSStringUtils.LeftPad(String.valueOf(ABSDateUtils.getMonthNumber(dt)),2,'0');
    return result;
  }

  /**
   * Returns a list holding size Double zeros, or null for a size of 0 or less. Because set() needs
   * existing elements, the Proteus week slots depend on this prefill.
   */
  private ArrayList getZeroFilledDoubleArrayList(int size)
  {
    if(size <= 0)
      return null;

    ArrayList al = new ArrayList(size);

    for(int i=0;i<size;i++)
      al.add(new Double(0));

    return al;
  }

  /**
   * Changes list of Departments so that each group of up to four department rooms has its own record in list.
   */
  private ArrayList rearrangeDockets(ArrayList dockets)
  {
    ArrayList newDockets = new ArrayList();
    Department dep;
    Department newDep;
    List al;
    Iterator it = dockets.iterator();
    while(it.hasNext())
    {
      dep = (Department)it.next();
      // Example: a department with six tickets yields two copies, the first with tickets 1-4
      // concatenated in sortAddress and the second with tickets 5 and 6. Each copy comes from
      // makeCopy with its distribution points cleared, and the output keeps the input order.
      al = make4ElementsArrays(dep.getAllDepartmentRooms());
      Iterator itx = al.iterator();
      while(itx.hasNext())
      {
        newDep =(Department)dep.makeCopy();
        newDep.setDistributionPoints(null);
        newDep.setSortAddress((String)itx.next());
        newDockets.add(newDep);
      }
    }
    return newDockets;
  }

  /**
   * Concatenates the strings of the list in groups of four.
   */
  private static List make4ElementsArrays(List al)
  {
    ArrayList result = new ArrayList();
    String el = "";
    int idx = 0;
    Iterator it = al.iterator();
    while(it.hasNext())
    {
      // A group is closed before adding the fifth, ninth and later elements. Example:
      // ["a","b","c","d","e"] gives ["abcd","e"]. Because the last group is always added, an empty
      // input gives a list holding one empty string.
      if((idx != 0) && ((idx % 4) == 0))
      {
        result.add(el);
        el = "";
      }
      el = el + (String)it.next();
      idx++;
    }
    result.add(el);
    return result;
  }

  /**
   * Loads invoices of one plant: document type 1, the status looked up as "IN"/"2", bill-to
   * customers with printinvoice 2, an empty exportitella column, and only stand-alone invoices or
   * consolidated parents. Each header carries the bill-to customer's contact, address and bank
   * data, plus the delivery customer's ID, language and copy count.
   */
  public List<InvoiceHeader> getInvoicesForItella(long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    String sqlStatement;
    List<InvoiceHeader> invoices = new ArrayList();
    long statusID = -1L;
    try
    {
      sqlStatement = " select s.status_id " +
                     "   from status s " +
                     "  where s.statustype = ? " +
                     "    and s.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setString(idx++,"IN");
      stmt.setString(idx++,"2");
      rs = stmt.executeQuery();
      if(rs.next())
        statusID = rs.getLong(1);
      // The status statement is closed before its variables are reused for the main query; the
      // finally block closes only the second pair.
      DbUtils.close(rs,stmt);

      sqlStatement = 
        
        "  select ih.invoiceheader_id, " + 
        "         ih.invoiceNumber, " + 
        "         (select edi.requisitionnumber from invoiceheaderediinfo edi where edi.invoiceheader_id = ih.invoiceheader_id), " + 
        "         ih.PayThisAmount, " + 
        "         (select cu.code from currency cu where cu.currency_id = ih.currency_id), " + 
        "         (select ihe.PaymentTermsDueDate from invoiceheaderextrainfo ihe where ihe.invoiceheader_id = ih.invoiceheader_id), " + 
        "         ih.InvoiceDate, " + 
        "         ih.contactpersonname, " + 
        "         bu.VatNumber, " + 
        "         (select co.code from country co where co.country_id = cust.country_id), " + 
        "         cust.EMail, " + 
        "         cust.Extraname1, " + 
        "         cust.PhoneNo, " + 
        "         cust.VatNumber, " + 
        "         cust.Name, " + 
        "         cust.Extraname2, " + 
        "         cust.PaymentType, " + 
        "         cust.customernumber, " + 
        "         cad.Street, " + 
        "         cad.ZipCode, " + 
        "         cad.City, " + 
        "         cbi.ibanno, " + 
        "         cbi.bankaccount, " + 
        "         c.customer_id, " + 
        "         l.language_id, " + 
        "         l.code, " + 
        "         c.invoicecopies, " + 
        "         ih.parentinvoiceheader_id, " + 
        "         (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id) " + 
        "    from invoiceheader          ih, " + 
        "         businessunit           bu, " + 
        "         customer               cust, " + 
        "         address                cad, " + 
        "         customerbillinginfo    cbi, " + 
        "         customer               c, " + 
        "         languages              l " + 
        "   where ih.deltocustomer_link_id = c.customer_id " + 
        "     and c.language_id = l.language_id " + 
        "     and bu.businessunit_id = ih.invoicebusinessunit_id " + 
        "     and cust.customer_id = ih.billtocustomer_link_id " + 
        "     and cbi.customer_id = cust.customer_id " + 
        "     and cad.address_id = cust.invoiceaddress_id " + 
        "     and bu.plant_id = ? " + 
        "     and ih.invoiceheader_id in ( " + 
        "          select ih.invoiceheader_id " + 
        "            from invoiceheader ih " + 
        "           where ih.invoicebusinessunit_id in ( " + 
        "                 select bu.businessunit_id " + 
        "                   from businessunit bu " + 
        "                  where bu.plant_id = ? " + 
        "                 ) " + 
        "             and ih.billtocustomer_link_id in ( " + 
        "                 select cb.customer_id " + 
        "                   from customerbillinginfo cb " + 
        "                  where cb.printinvoice = ? " + 
        "                 ) " + 
        "             and ih.documenttype = ? " + 
        "             and ih.status_id = ? " + 
        "             and ih.exportitella is null " + 
        "             and ((ih.parentinvoiceheader_id is null) or " + 
        "                 (ih.parentinvoiceheader_id = ih.invoiceheader_id)) " + 
        "        ) ";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      // The plant ID is bound twice, once for the outer business-unit join and once inside the ID
      // subquery; then come printinvoice 2, document type 1 and the status.
      stmt.setLong(idx++,plantID);
      stmt.setLong(idx++,plantID);
      stmt.setLong(idx++,2L);
      stmt.setLong(idx++,1L);
      stmt.setLong(idx++,statusID);
      rs=stmt.executeQuery();
      // One set of objects is built before the loop and filled by the first row. After each add a
      // new set is built for the next row, so every returned header has its own objects and the
      // set built after the last row stays unused.
      InvoiceHeader ih = new InvoiceHeader();
      Debtor cust = new Debtor();
      Address cad = new Address();
      CustomerBillingInfo cbi = new CustomerBillingInfo();
      InvoiceFrequency ifr = new InvoiceFrequency();
      // Debtor and bill-to customer are the same Debtor object, so a value set through one is
      // visible through the other.
      ih.setBillToCustomer(cust);// for avoiding of NullPointerException
      ih.setDebtor(cust);
      ih.setInvoiceBusinessUnit(new BusinessUnit());
      ih.setCurrency(new Currency());
      ih.setContactPerson(new ContactPerson());
      ih.setInvoiceFrequency(ifr);
      cust.setInvoiceAddress(cad);
      cust.setCountry(new Country());
      cust.setCustomerBillingInfo(cbi);
      Customer custForPrint = new Customer();
      ih.setCustomer(custForPrint);
      custForPrint.setLanguage(new Language());
      while(rs.next())
      {
        idx=1;
        ih.setID(rs.getLong(idx++));
        ih.setInvoiceNumber(rs.getLong(idx++));
        ih.setRequisitionNumber(rs.getString(idx++));
        ih.setPayThisAmount(rs.getDouble(idx++));
        ih.getCurrency().setCode(rs.getString(idx++));
        ih.setPaymentTermsDueDate(rs.getDate(idx++));
        ih.setInvoiceDate(rs.getDate(idx++));
        ih.getContactPerson().setName(rs.getString(idx++));
        ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
        cust.getCountry().setCode(rs.getString(idx++));
        cust.setEMail(rs.getString(idx++));
        cust.setExtraname1(rs.getString(idx++));
        cust.setPhoneNo(rs.getString(idx++));
        cust.setVatNumber(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setExtraname2(rs.getString(idx++));
        cust.setPaymentType(rs.getInt(idx++));
        cust.setNumber(rs.getLong(idx++));
        cad.setStreet(rs.getString(idx++));
        String zipCode = rs.getString(idx++);
        if (rs.wasNull())
        {
          cad.setZipCode("");
        }
        else
        {
          cad.setZipCode(zipCode);
        }
        cad.setCity(rs.getString(idx++));
        cbi.setIbanno(rs.getString(idx++));
        cbi.setBankAccount(rs.getString(idx++));
        custForPrint.setID(rs.getLong(idx++));
        custForPrint.getLanguage().setID(rs.getLong(idx++));
        custForPrint.getLanguage().setCode(rs.getString(idx++));
        custForPrint.setInvoiceCopies(rs.getInt(idx++));
        // getLong returns 0 for a null parent, so a stand-alone invoice gets parent ID 0 here,
        // whereas getInvoicesForExportToPDF stores -999.
        ih.setParentInvoiceHeaderID(rs.getLong(idx++));
        ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));
        invoices.add(ih);
        ih = new InvoiceHeader();
        cust = new Debtor();
        cad = new Address();
        cbi = new CustomerBillingInfo();
        ifr = new InvoiceFrequency();
        ih.setBillToCustomer(cust);// for avoiding of NullPointerException
        ih.setDebtor(cust);
        ih.setInvoiceBusinessUnit(new BusinessUnit());
        ih.setCurrency(new Currency());
        ih.setContactPerson(new ContactPerson());
        ih.setInvoiceFrequency(ifr);
        cust.setInvoiceAddress(cad);
        cust.setCountry(new Country());
        cust.setCustomerBillingInfo(cbi);
        custForPrint = new Customer();
        ih.setCustomer(custForPrint);
        custForPrint.setLanguage(new Language());
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return invoices;
  }

  /**
   * Selects, for one plant, invoices of document type 1 with the "IN"/"2" status and an empty
   * exportitella column, keeping stand-alone invoices and consolidated parents whatever the
   * bill-to customer's printinvoice setting. A fresh object set is created per row, and a null
   * parent becomes -999.
   */
  public List<InvoiceHeader> getInvoicesForExportToPDF(long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    String sqlStatement;
    long statusID = -1L;
    List<InvoiceHeader> invoices = new ArrayList();
    try
    {

      sqlStatement = " select s.status_id " +
                     "   from status s " +
                     "  where s.statustype = ? " +
                     "    and s.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setString(idx++,"IN");
      stmt.setString(idx++,"2");
      rs = stmt.executeQuery();
      if(rs.next())
        statusID = rs.getLong(1);
      DbUtils.close(rs,stmt);

      sqlStatement = "select ih.invoiceheader_id, ih.invoiceNumber, ih.parentinvoiceheader_id,\n" +
                     "         c.customer_id,\n" +
                     "         l.language_id,\n" +
                     "         l.code,\n" +
                     "         c.invoicecopies,\n" +
                     "         (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id),\n" +
                     "         (select co.code from country co where co.country_id = cust.country_id),\n" +
                     "         cust.EMail,\n" +
                     "         cust.Extraname1,\n" +
                     "         cust.PhoneNo,\n" +
                     "         cust.VatNumber,\n" +
                     "         cust.Name,\n" +
                     "         cust.Extraname2,\n" +
                     "         cust.PaymentType,\n" +
                     "         cust.customernumber\n" +
                     "  from invoiceheader ih, businessunit bu, customer c, languages l,\n" +
                     "         customer               cust\n" +
                     " where bu.businessunit_id = ih.invoicebusinessunit_id\n" +
                     "   and bu.plant_id = ?\n" +
                     "   and ih.deltocustomer_link_id = c.customer_id\n" +
                     "   and cust.customer_id = ih.billtocustomer_link_id\n" +
                     "   and c.language_id = l.language_id" +
                     "    and ih.documenttype = ?\n" +
                     "   and ih.status_id = ?\n" +
                     "   and ih.exportitella is null\n" +
                     "   and ((ih.parentinvoiceheader_id is null) or\n" +
                     "       (ih.parentinvoiceheader_id = ih.invoiceheader_id))";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++,1L);
      stmt.setLong(idx++,statusID);
      rs = stmt.executeQuery();
      InvoiceHeader ih = null;
      while(rs.next())
      {
        idx=1;
        long id = rs.getLong(idx++);
        ih = new InvoiceHeader(id);
        ih.setInvoiceBusinessUnit(new BusinessUnit());
        InvoiceFrequency ifr = new InvoiceFrequency();
        ih.setInvoiceFrequency(ifr);
        Customer custForPrint = new Customer();
        ih.setCustomer(custForPrint);
        custForPrint.setLanguage(new Language());
        Debtor cust = new Debtor();
        Address cad = new Address();
        CustomerBillingInfo cbi = new CustomerBillingInfo();
        cust.setInvoiceAddress(cad);
        cust.setCountry(new Country());
        cust.setCustomerBillingInfo(cbi);
        ih.setDebtor(cust);
        ih.setInvoiceNumber(rs.getLong(idx++));
        long parentInvoiceID = rs.getLong(idx++);
        ih.setParentInvoiceHeaderID(rs.wasNull()?-999L:parentInvoiceID);
        custForPrint.setID(rs.getLong(idx++));
        custForPrint.getLanguage().setID(rs.getLong(idx++));
        custForPrint.getLanguage().setCode(rs.getString(idx++));
        custForPrint.setInvoiceCopies(rs.getInt(idx++));
        ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));
        cust.getCountry().setCode(rs.getString(idx++));
        cust.setEMail(rs.getString(idx++));
        cust.setExtraname1(rs.getString(idx++));
        cust.setPhoneNo(rs.getString(idx++));
        cust.setVatNumber(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setExtraname2(rs.getString(idx++));
        cust.setPaymentType(rs.getInt(idx++));
        cust.setNumber(rs.getLong(idx++));
        invoices.add(ih);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return invoices;
  }

  /**
   * Builds one branch of the part A query. true gives the issue-history branch grouped by reason
   * code, and false gives the plain cost-report branch. Both return 19 columns in the same order
   * so they can be joined with UNION ALL: line, cost center, constant 0, code, price, discount,
   * amount, lowest department number of the cost center, year, week, quantity, type, subtype,
   * product, size, finishing, reason code, year*100+week and a 0/1 branch flag. The grouped branch
   * has five placeholders; the plain branch has six, with the CASE placeholder first.
   */
  public String prepareSelectForProteus_A(boolean reasonCodeGroupped)
  {
    // The issue-history subquery sums amount and quantity per reason code, cost center, week, year
    // and invoice, counting only reason codes that allow prep charges, and its price is the ratio
    // of the two sums. SUBSTR(RC.CODE, 0, 2) keeps the first two characters, since Oracle treats a
    // start of 0 as 1. The subquery is matched to the cost-report rows by cost center, week and
    // year.
    String sql = "select IL.INVOICELINE_ID,\n" +
                 "       CRI.COSTCENTER_LINK_ID,\n" +
                 "       0,\n" +
                 "       IL.CODE,\n" +
                 (reasonCodeGroupped ?
                  "       CRINFO.IHIST_PRICE,\n" :
                  "       case\n" +
                  "         when IL.INVOICELINETYPE_ID = ? then\n" +
                  "           IL.AMOUNT / IL.BILLEDQTY\n" +
                  "         else\n" +
                  "           IL.PRICE\n" +
                  "       end,\n") +
                 "       IL.DISCOUNTPERCENTAGE,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.IHIST_AMOUNT,\n" :
                   "       IL.AMOUNT,\n") +
                 "       (select min(DEP.DEPARTMENTNUMBER)\n" +
                 "          from DEPARTMENT DEP\n" +
                 "         where DEP.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID),\n" +
                 "       CRI.YEAR,\n" +
                 "       CRI.WEEK,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.IHIST_QTY,\n" :
                   "       CRI.QUANTITY,\n") +
                 "       IL.INVOICELINETYPE_ID,\n" +
                 "       IL.INVOICELINESUBTYPE,\n" +
                 "       ILP.PRODUCT_LINK_ID,\n" +
                 "       ILP.SIZEDEFINITION_LINK_ID,\n" +
                 "       ILP.FINISHINGMETHOD_ID,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.RCC,\n" :
                   "       null,\n") +
                 "       CRI.YEAR * 100 + CRI.WEEK,\n" +
                 ( reasonCodeGroupped ?
                   "       0\n" :
                   "       1\n") +
                 "  from INVOICELINE IL\n" +
                 "  left outer join INVOICELINEPRODUCT ILP\n" +
                 "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                 ( reasonCodeGroupped ?
                   "  left outer join (select SUBSTR(RC.CODE, 0, 2) RCC,\n" +
                   "                          sum(IHIST.AMOUNT) / sum(IHIST.QUANTITY) IHIST_PRICE,\n" +
                   "                          sum(IHIST.QUANTITY) IHIST_QTY,\n" +
                   "                          sum(IHIST.AMOUNT) IHIST_AMOUNT,\n" +
                   "                          IHIST.INCIRCWEEK WEEK,\n" +
                   "                          IHIST.INCIRCYEAR year,\n" +
                   "                          DIP.COSTCENTER_ID,\n" +
                   "                          IHIST.INVOICEHEADER_ID\n" +
                   "                     from ISSUEHISTORY      IHIST,\n" +
                   "                          DISTRIBUTIONPOINT DIP,\n" +
                   "                          REASONCODE        RC,\n" +
                   "                          CUSTOMER          C\n" +
                   "                    where C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID\n" +
                   "                      and IHIST.DISTRIBUTIONPOINT_LINK_ID =\n" +
                   "                          DIP.DISTRIBUTIONPOINT_ID\n" +
                   "                      and IHIST.REASONCODE_ID = RC.REASONCODE_ID\n" +
                   "                      and ISSUESTATUS = 0\n" +
                   "                      and RC.ALLOWPREPCHARGES = 'Y'\n" +
                   "                    group by RC.CODE,\n" +
                   "                             DIP.COSTCENTER_ID,\n" +
                   "                             IHIST.INCIRCWEEK,\n" +
                   "                             IHIST.INCIRCYEAR,\n" +
                   "                             IHIST.INVOICEHEADER_ID) CRINFO\n" +
                   "    on CRINFO.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" :
                   "") +
                 "     , COSTREPORTINFO CRI\n" +
                 " where " +
                 ( reasonCodeGroupped ?
                   "CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID and\n" :
                   "") +
                 "       IL.INVOICELINE_ID = CRI.INVOICELINE_ID\n" +
                 ( reasonCodeGroupped ?
                   "   and CRINFO.WEEK = CRI.WEEK\n" +
                   "   and CRINFO.YEAR = CRI.YEAR\n" :
                   "") +
                 "   and IL.INVOICEHEADER_ID = ?\n" +
                 "   and IL.INVOICELINETYPE_ID <> ?\n" +
                   "   and IL.INVOICELINETYPE_ID <> ?\n" +
                 ( reasonCodeGroupped ?
                   "   and IL.INVOICELINETYPE_ID = ?\n" :
                   "   and IL.INVOICELINETYPE_ID <> ?") +
                 ( reasonCodeGroupped ?
                   "   and IL.INVOICELINESUBTYPE = ?\n" :
                   "   and IL.INVOICELINESUBTYPE <> ?") +
                 "   and IL.EXTEND = 'Y'\n";
        return sql;
  }

	/**
	 * Same branch structure and placeholders as prepareSelectForProteus_A, but joined through cost
	 * center, distribution point and department, so a line appears once per distribution point of
	 * its cost center. Column 3 is the cost-center code, column 7 the line's billed quantity, 12
	 * the billing method, 14 the delivery scheme, 16 the amount and 17 the reason code.
	 */
	@SuppressWarnings("nls")
	public String prepareSelectForProteus_B1(boolean reasonCodeGroupped) {
		String sql =
			"SELECT IL.INVOICELINE_ID,"
				+ "        CC.COSTCENTER_ID,"
				+ "        CC.CODE,"
				+ "        IL.CODE, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_PRICE, "
					: "CASE"
						+ "                                                    WHEN IL.INVOICELINETYPE_ID = ? THEN "
						+ "                                                   		IL.AMOUNT / IL.BILLEDQTY "
						+ "                                                  	ELSE"
						+ "                                                   		IL.PRICE"
						+ "                                                		END,")
				+ "       IL.DISCOUNTPERCENTAGE,"
				+ "        IL.BILLEDQTY,"
				+ "        DEP.DEPARTMENTNUMBER,"
				+ "        CRI.YEAR,"
				+ "        CRI.WEEK, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_QTY, " : "  CRI.QUANTITY, ")
				+ "       ILP.BILLINGMETHOD,"
				+ "        IL.INVOICELINETYPE_ID,"
				+ "        ILP.DELIVERYSCHEMECODE,"
				+ "        IL.INVOICELINESUBTYPE, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_AMOUNT, " : "  IL.AMOUNT, ")
				+ (reasonCodeGroupped ? " CRINFO.RCC, " : "       null, ")
				+ "       CRI.YEAR * 100 + CRI.WEEK, "
				+ (reasonCodeGroupped ? " 0 " : " 1 ") +

				"  FROM INVOICEHEADER IH, " +
				"       INVOICELINE IL  " +
				" LEFT OUTER JOIN INVOICELINEPRODUCT ILP " +
				"        ON IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
				(reasonCodeGroupped ? "LEFT OUTER JOIN (" +
					"SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
					" SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
					"                          SUM(IHIST.QUANTITY) IHIST_QTY," +
					"                          SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
					"                          IHIST.INCIRCWEEK WEEK," +
					"                          IHIST.INCIRCYEAR YEAR," +
					"                          DIP.COSTCENTER_ID," +
					"                          IHIST.INVOICEHEADER_ID" +
					"                     FROM ISSUEHISTORY      IHIST," +
					"                          DISTRIBUTIONPOINT DIP," +
					"                          REASONCODE        RC," +
					"                          CUSTOMER          C" +
					"                    WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID" +
					"                      AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
					"                          DIP.DISTRIBUTIONPOINT_ID" +
					"                      AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
					"                      AND ISSUESTATUS = 0" +
					"                      AND RC.ALLOWPREPCHARGES = 'Y'" +
					"                    GROUP BY RC.CODE," +
					"                             DIP.COSTCENTER_ID," +
					"                             IHIST.INCIRCWEEK," +
					"                             IHIST.INCIRCYEAR," +
					"                             IHIST.INVOICEHEADER_ID) CRINFO " +
					"    ON CRINFO.INVOICEHEADER_ID = " +
					"       IL.INVOICEHEADER_ID    " : "") +   
				"                                           " +
				 " , COSTREPORTINFO CRI, " +
				"  COSTCENTER CC, " +
				"  DISTRIBUTIONPOINT DIP, " +
				"  DEPARTMENT DEP " +
				" WHERE " + (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID " +
					"   AND CRINFO.WEEK = CRI.WEEK " +
					"   AND CRINFO.YEAR = CRI.YEAR AND " : "") +
				"    IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
				"   AND IL.INVOICELINE_ID = CRI.INVOICELINE_ID " +
				"   AND CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
				"   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID " +
				"   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
				"   AND IH.INVOICEHEADER_ID = ? " +
				"   AND IL.INVOICELINETYPE_ID <> ? " +
				"   AND IL.INVOICELINETYPE_ID <> ? " +
				(reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " : "   AND IL.INVOICELINETYPE_ID <> ?  ") +
				(reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " : "   AND IL.INVOICELINESUBTYPE <> ?  ") +
				"   AND IL.EXTEND = 'Y' ";

		return sql;
	}

	/**
	 * Variant without cost-report weeks: the plain branch takes quantities from
	 * costcenterinvoiceline, columns 9 and 10 are 0, and column 18 is the branch flag, so ORDER BY
	 * 1, 2, 17, 18 sorts by line, cost center, reason code and flag. The grouped branch matches
	 * issue history on cost center only, without week or year.
	 */
	@SuppressWarnings("nls")
	public String prepareSelectForProteus_B2(boolean reasonCodeGroupped) {
		String sql = " SELECT IL.INVOICELINE_ID," +
			"       CC.COSTCENTER_ID," +
			"       CC.CODE," +
			"       IL.CODE, "
			+ (reasonCodeGroupped ? "  CRINFO.IHIST_PRICE, "
				: " CASE "
					+ "         			\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHEN IL.INVOICELINETYPE_ID = ? THEN "
					+ "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tIL.AMOUNT / IL.BILLEDQTY "
					+ "         			\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tELSE  "
					+ "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tIL.PRICE "
					+ "       \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tEND,")
			+
			"       IL.DISCOUNTPERCENTAGE," +
			"       IL.BILLEDQTY," +
			"       DEP.DEPARTMENTNUMBER," +
			"       0," +
			"       0, " + (reasonCodeGroupped ? "       CRINFO.IHIST_QTY, " : " CCIL.QUANTITY, ") +
			"       ILP.BILLINGMETHOD," +
			"       IL.INVOICELINETYPE_ID," +
			"       ILP.DELIVERYSCHEMECODE," +
			"       IL.INVOICELINESUBTYPE, " + (reasonCodeGroupped ? "       CRINFO.IHIST_AMOUNT, " : " IL.AMOUNT,  ") +
			(reasonCodeGroupped ? " CRINFO.RCC, " : "       null, ") + (reasonCodeGroupped ? " 0 " : " 1 ") +

			"  FROM INVOICELINE IL  " +
			" LEFT OUTER JOIN INVOICELINEPRODUCT ILP " +
			"        ON IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
			(reasonCodeGroupped ? " LEFT OUTER JOIN (" +
				" SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
				"                          SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
				"                          SUM(IHIST.QUANTITY) IHIST_QTY," +
				"                          SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
				"                          IHIST.INCIRCWEEK WEEK," +
				"                          IHIST.INCIRCYEAR YEAR," +
				"                          DIP.COSTCENTER_ID," +
				"                          IHIST.INVOICEHEADER_ID" +
				"                     FROM ISSUEHISTORY      IHIST," +
				"                          DISTRIBUTIONPOINT DIP," +
				"                          REASONCODE        RC," +
				"                          CUSTOMER          C" +
				"                    WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID" +
				"                      AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
				"                          DIP.DISTRIBUTIONPOINT_ID" +
				"                      AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
				"                      AND ISSUESTATUS = 0" +
				"                      AND RC.ALLOWPREPCHARGES = 'Y'" +
				"                    GROUP BY RC.CODE," +
				"                             DIP.COSTCENTER_ID," +
				"                             IHIST.INCIRCWEEK," +
				"                             IHIST.INCIRCYEAR," +
				"                             IHIST.INVOICEHEADER_ID) CRINFO " +
				" ON CRINFO.INVOICEHEADER_ID = " +
				"       IL.INVOICEHEADER_ID " : " ") +
			"  , COSTCENTERINVOICELINE CCIL," +
			"  COSTCENTER CC," +
			"  DISTRIBUTIONPOINT DIP," +
			"  DEPARTMENT DEP " +
			" WHERE " + (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = DIP.COSTCENTER_ID AND " : "") +
			"   IL.INVOICELINE_ID = CCIL.INVOICELINE_ID " +
			"   AND CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
			"   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID " +
			"   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
			"   AND IL.INVOICEHEADER_ID = ? " +
			"   AND IL.INVOICELINETYPE_ID <> ? " +
			"   AND IL.INVOICELINETYPE_ID <> ? " +
			(reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " : "   AND IL.INVOICELINETYPE_ID <> ?  ") +
			(reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " : "   AND IL.INVOICELINESUBTYPE <> ?  ") +
			"   AND IL.EXTEND = 'Y'  ";

		return sql;
	}


	/**
	 * Marks one invoice as externally printed today with the given print run, user and time. This
	 * takes it out of getCollectionForProcessExportInvoicesSmg (externalprintdate IS NULL), out of
	 * the external-print branch of getInvoicesForPrintInvoiceJob, and out of the onlyNotExported
	 * selection of getInvoicesForProteus.
	 */
	public void updateInvoiceForSmgExport(long invoiceID, long externalPrintRun) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		long sysUserID = this.getSession().getSysUserProfile().getID();

		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			String sqlStatement = """
						UPDATE INVOICEHEADER
					SET externalprintdate = ?, ExternalPrintRun = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?
					WHERE INVOICEHEADER_ID = ?
					""";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// externalprintdate gets today's date without a time part, while TIMESTAMP gets the
			// full current time.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, externalPrintRun);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, invoiceID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Loads invoices of one business unit and status that still lack an external print date, have
	 * an invoice number above 0 and belong to bill-to customers with printinvoice 2, ordered by
	 * invoice number. The delivery customer carries language, default BU with plant language,
	 * send-to setting and cover-page data; the bill-to customer carries number, country and
	 * cover-page data, and the debtor is built from it.
	 */
	public ArrayList<InvoiceHeader> getCollectionForProcessExportInvoicesSmg(long businessUnitId, long statusID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceHeader> invoices = new ArrayList<>();

		try {
			String sqlStatement = """
						 SELECT i.invoiceheader_id, i.deltocustomer_link_id, i.deltocustomernumber, i.invoicenumber,
					        i.parentinvoiceheader_id,
					        i.invoicedate, i.startdate, i.enddate,
					        i.startweek, i.endweek, i.startmonth, i.endmonth, i.startyear, i.endyear,
					        i.deltocustomername, 
					        del.language_id, d.code, d.translatedescription, i.prebillamount
					        , del.defaultbusinessunit_id, bu.plant_id, p.language_id, plang.code
					        , i.billtocustomer_link_id, i.billtocustomernumber, i.paythisamount
					        , cbi.sendinvoiceby, cbi.printinvoice, i.invoicefrequency_id, i.status_id
					        , dbt.country_id, cy.code, cry.currency_id, cry.invoiceamountdecimals
					        , ix.invoicecopies
					        , del.sendinvoiceto, del.country_id, delcp.customer_id, delcp.country_id 
					        , billcp.customer_id, billcp.country_id 
					 FROM invoiceheader i 
					      , customer del LEFT OUTER JOIN customercoverpageinfo delcp ON delcp.customer_id = del.customer_id AND del.usecoverpage = 'Y' 
					      , languages d
					      , businessunit bu, plant p, languages plang, customerbillinginfo cbi
					      , customer dbt LEFT OUTER JOIN customercoverpageinfo billcp ON billcp.customer_id = dbt.customer_id AND dbt.usecoverpage = 'Y' 
					      , country cy, currency cry
					      , invoiceheaderextrainfo ix
					 WHERE i.documenttype = ?
					       AND i.invoicebusinessunit_id = ?
					       AND i.status_id = ?
					       AND i.externalprintdate IS NULL
					       AND i.deltocustomer_link_id = del.customer_id
					       AND del.language_id = d.language_id
					       AND del.defaultbusinessunit_id = bu.businessunit_id
					       AND bu.plant_id = p.plant_id
					       AND p.language_id = plang.language_id
					       AND cbi.customer_id = i.billtocustomer_link_id
					       AND dbt.customer_id = i.billtocustomer_link_id
					       AND dbt.country_id = cy.country_id
					       AND i.currency_id = cry.currency_id
					       AND i.invoiceheader_id = ix.invoiceheader_id
					       and i.invoicenumber > 0 
					       and cbi.printinvoice = 2
					 ORDER BY i.invoicenumber ASC
					""";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, businessUnitId);
			stmt.setLong(idx++, statusID);

			rs = stmt.executeQuery();

			InvoiceHeader ih = null;
			long id = -1L;

			while (rs.next()) {
				idx = 1;

				id = rs.getLong(idx++);
				ih = new InvoiceHeader(id);

				ih.setCustomer(new Customer(rs.getLong(idx++)));

				ih.getCustomer().setNumber(rs.getLong(idx++));

				ih.setInvoiceNumber(rs.getLong(idx++));

				id = rs.getLong(idx++);

				if (rs.wasNull())
					ih.setParentInvoiceHeaderID(-999L);
				else
					ih.setParentInvoiceHeaderID(id);

				ih.setInvoiceDate(rs.getDate(idx++));

				ih.setStartDate(rs.getDate(idx++));

				ih.setEndDate(rs.getDate(idx++));

				ih.setStartWeek(rs.getInt(idx++));

				ih.setEndWeek(rs.getInt(idx++));

				ih.setStartMonth(rs.getInt(idx++));

				ih.setEndMonth(rs.getInt(idx++));

				ih.setStartYear(rs.getInt(idx++));

				ih.setEndYear(rs.getInt(idx++));

				ih.getCustomer().setName(rs.getString(idx++));

				ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));

				ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
				ih.getCustomer().getLanguage().setTranslateDescription("Y".equals(rs.getString(idx++)));

				ih.setPreBilledAmount(rs.getDouble(idx++));

				ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().getPlant().getLanguage().setCode(rs.getString(idx++));

				ih.setBillToCustomer(new Customer(rs.getLong(idx++)));

				ih.getBillToCustomer().setNumber(rs.getLong(idx++));

				ih.setPayThisAmount(rs.getDouble(idx++));

				// Some columns land in fields with other names: sendinvoiceby goes to emailStatus,
				// printinvoice to EDIMethod, and invoicecopies (1 when null) to
				// containResidentialService.
				ih.setEmailStatus(rs.getInt(idx++));

				ih.setEDIMethod(rs.getInt(idx++));

				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));

				ih.setStatus(new Status(rs.getLong(idx++)));

				ih.getBillToCustomer().setCountry(new Country(rs.getLong(idx++)));

				ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));

				ih.setCurrency(new Currency(rs.getLong(idx++)));

				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

				int copies = rs.getInt(idx++);

				if (rs.wasNull())
					copies = 1;

				ih.setContainResidentialService(copies);

				ih.getCustomer().setSendInvoiceTo(rs.getInt(idx++));

				ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));

				// Cover-page rows are outer-joined only when the customer's usecoverpage is 'Y'. A
				// null cover-page customer ID means no cover page, and its second column is
				// skipped. Otherwise that row's country_id column supplies the market segment ID.
				id = rs.getLong(idx++);

				if (rs.wasNull()) {
					ih.getCustomer().setUseCoverPage(false);
					// no cover page: skip its country column
					idx++;
				} else {
					ih.getCustomer().setUseCoverPage(true);
					id = rs.getLong(idx++);

					if (rs.wasNull())
						ih.getCustomer().setMarketSegment(null);
					else
						ih.getCustomer().setMarketSegment(new MarketSegment(id));

				}

				id = rs.getLong(idx++);

				if (rs.wasNull()) {
					ih.getBillToCustomer().setUseCoverPage(false);
					// no cover page: skip its country column
					idx++;
				} else {
					ih.getBillToCustomer().setUseCoverPage(true);
					id = rs.getLong(idx++);

					if (rs.wasNull())
						ih.getBillToCustomer().setMarketSegment(null);
					else
						ih.getBillToCustomer().setMarketSegment(new MarketSegment(id));

				}

				// The debtor is a separate object carrying only the bill-to ID and number.
				ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
				ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());

				invoices.add(ih);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoices;
	}



    /**
     * Update the invoiceheaders list to EMAILSTATUS 1.
     * @param invoiceHeaders
     * @throws ServerArchipelException
     */
    public void updateInvoiceHeaderEmailStatus(ArrayList<Long> invoiceHeaders) throws ServerArchipelException {
        // Returns early on a null or empty list, since an empty IN () list is invalid SQL.
        if (invoiceHeaders == null || invoiceHeaders.isEmpty()) return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // Positions 1-3 hold status, user and time, so the ID at zero-based index i goes to
            // position i + 4. Example: three IDs use positions 4, 5 and 6.
            sqlStatement = "update INVOICEHEADER " +
                    "set EMAILSTATUS     =  ? , SYSTEMUSER_ID   = ?, TIMESTAMP       = ? " +
                    "where INVOICEHEADER_ID in (" + getParams(invoiceHeaders.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 1);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < invoiceHeaders.size(); i++) {
                stmt.setLong(i + 4, invoiceHeaders.get(i));
            }

            stmt.executeUpdate();
            // The update is committed right away, which makes the status change permanent
            // independently of later work in the same transaction.
            Transaction.commit();


        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads invoices of one plant with document type 1, status "IN"/"2" (looked up by subquery)
     * and pdfarchived 'N', together with parent number, delivery and bill-to customers, frequency,
     * split fields and legal entity. Nothing is stamped here.
     */
    public ArrayList exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer,Plant plant) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs          = null;
        ArrayList<InvoiceHeader> invoicesToBeExported = new ArrayList<>();

        try{
            String sqlStatement =
                    "select ih.invoiceheader_id,\n" +
                            "       ih.invoicenumber,\n" +
                            "       bu.code,\n" +
                            "       pih.invoiceheader_id,\n" +
                            "       pih.invoicenumber,\n" +
                            "       delt.customernumber,\n" +
                            "       l.language_id,\n" +
                            "       l.code,\n" +
                            "       debt.customer_id,\n" +
                            "       debt.customernumber,\n" +
                            "       debt.name,\n" +
                            "       ih.invoicedate,\n" +
                            "       ih.splitupcode,\n" +
                            "       ih.invoicefrequency_id,\n" +
                            "       ifq.invoicefrequencynumber,\n" +
                            "       ih.extraname1,\n" +
                            "       ih.zipcode, \n" +
                            "       ih.city, \n" +
                            "       ih.endyear, \n" +
                            "       bu.legalentity_id, \n" +
                            "       (select le.code \n" +
                            "          from legalentity le \n" +
                            "         where le.legalentity_id = bu.legalentity_id), \n" +
                            "       ih.splitlevel, ih.splitupdescription, ih.contactpersonname," +
                            "\t\t\t\tdelt.name, delt.legacycustomernumber" +
                            "   from invoiceheader ih\n" +
                            "  left outer join invoiceheader pih\n" +
                            "    on ih.parentinvoiceheader_id = pih.invoiceheader_id,"+
                            " businessunit bu,\n" +
                            " customer debt,"+
                            " customer delt,"+
                            " languages l," +
                            " invoicefrequency ifq\n" +
                            " where ih.invoicebusinessunit_id = bu.businessunit_id\n" +
                            "   and ih.deltocustomer_link_id = delt.customer_id\n" +
                            "   and delt.language_id = l.language_id\n" +
                            "   and ih.billtocustomer_link_id = debt.customer_id\n" +
                            "   and ih.invoicefrequency_id = ifq.invoicefrequency_id\n" +
                            "   and bu.plant_id = ?\n" +
                            "   and ih.documenttype = ?\n" +
                            "   and ih.status_id = (select s.status_id\n" +
                            "                         from status s\n" +
                            "                        where s.statustype = ?\n" +
                            "                          and s.code = ?)\n" +
                            "   and ih.pdfarchived = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, plant.getID());
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "IN");
            stmt.setString(idx++, "2");
            stmt.setString(idx++,"N");


            rs = stmt.executeQuery();

            InvoiceHeader ih = null;
            while(rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);

                ih = new InvoiceHeader(id);

                ih.setInvoiceNumber(rs.getLong(idx++));

                BusinessUnit invoiceBU = new BusinessUnit();
                invoiceBU.setCode(rs.getString(idx++));
                ih.setInvoiceBusinessUnit(invoiceBU);

                // Without a parent, both parent ID and parent number are -999 and the number
                // column is skipped.
                id = rs.getLong(idx++);
                if(!rs.wasNull()) {
                    ih.setParentInvoiceHeaderID(id);
                    ih.setParentInvoiceHeaderNumber(rs.getLong(idx++));
                }else {
                    ih.setParentInvoiceHeaderID(-999L);
                    ih.setParentInvoiceHeaderNumber(-999L);
                    idx++;
                }

                Customer delToCust = new Customer();
                delToCust.setNumber(rs.getLong(idx++));
                Language language = new Language(rs.getLong(idx++));
                language.setCode(rs.getString(idx++));
                delToCust.setLanguage(language);
                ih.setCustomer(delToCust);

                Customer billToCust = new Customer(rs.getLong(idx++));
                billToCust.setNumber(rs.getLong(idx++));
                billToCust.setName(rs.getString(idx++));
                ih.setBillToCustomer(billToCust);

                ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
                ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());

                ih.setInvoiceDate(rs.getDate(idx++));

                ih.setSplitUpCode(rs.getString(idx++));

                InvoiceFrequency frequency = new InvoiceFrequency(rs.getLong(idx++));
                frequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
                ih.setInvoiceFrequency(frequency);

                ih.setExtraName1(rs.getString(idx++));

                ih.setZipCode(rs.getString(idx++));

                ih.setCity(rs.getString(idx++));

                ih.setEndYear(rs.getInt(idx++));

                // Without a legal entity, it is set to null and its code column is skipped.
                long legalEntityId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.getInvoiceBusinessUnit().setLegalEntity(new LegalEntity(legalEntityId));
                    ih.getInvoiceBusinessUnit().getLegalEntity().setCode(rs.getString(idx++));
                } else {
                    ih.getInvoiceBusinessUnit().setLegalEntity(null);
                    idx++;
                }

                ih.setSplitLevel(rs.getInt(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));

                ih.setContactPerson(new ContactPerson());
                ih.getContactPerson().setName(rs.getString(idx++));

                delToCust.setName(rs.getString(idx++));
                delToCust.setLegacyCustomerNumber(rs.getString(idx++));

                invoicesToBeExported.add(ih);
            }

        }catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }

        return invoicesToBeExported;
    }

    /**
     * Update the edidate in INVOICEHEADEREDIINFO to null
     * @param invoiceHeaders
     * @throws ServerArchipelException
     */
    public void updateInvoiceHeaderEdiInfoForResendOIOUBL(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        // Clears the EDI date of each given header with one UPDATE per header, so the scheduled
        // getInvoicesForEDIFaktOIO, which looks for an empty EDI date, selects them again.
        String sqlUpdate = "UPDATE invoiceheaderediinfo ihei SET ihei.edidate = null WHERE ihei.invoiceheader_id = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
            for (InvoiceHeader ih : invoiceHeaders) {
                stmt.setLong(1, ih.getID());
                stmt.executeUpdate();
            }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Runs the stored procedure with the session's current business unit, the given user and two
     * strings passed through unchanged. SQLExceptions reach the caller, and the statement is
     * closed in any case.
     */
    public void exportToPocWin4(long systemUser_ID, String exportCustomers, String exportInvoices) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call PACK_POCWIN.Export2PocWin4 (?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            stmt.setString(idx++,exportCustomers);
            stmt.setString(idx++,exportInvoices);

            stmt.execute();

        }finally { 
            DbUtils.close(stmt);
        }
    }

    /**
     * Calls the OIOUBL export procedure with nulls at positions 1 and 4, the process job part ID,
     * the current business unit, and a name made of "ABS1_OIOUBL_" and the BU code; for example,
     * BU code "120" gives "ABS1_OIOUBL_120".
     */
    public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORTINVOICESOIOUBL(?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++,absLogProcessJobPartID);
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setString(idx++,"ABS1_OIOUBL_" + getSession().getCurrentBusinessUnit().getCode());

            stmt.execute();

        }finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Calls the procedure with the current business unit, the user and the period as text (period
     * 7 is sent as "7"). The two out parameters, an integer at position 4 and a string at position
     * 5, are returned in a map keyed by position.
     */
    public Map<Integer,Object> exportToFinanceSun(long systemUser_ID, int period) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2FINANCESUN(?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            stmt.setString(idx++,"" + period);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(4, stmt.getInt(4));
            map.put(5, stmt.getString(5));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    /**
     * Same pattern as the previous export, but with the period bound as an integer; map keys 4
     * (integer) and 5 (string).
     */
    public Map<Integer,Object> exportToBGG(long systemUser_ID, int period) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2BGG(?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, systemUser_ID);
            stmt.setInt(idx++, period);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(4, stmt.getInt(4));
            map.put(5, stmt.getString(5));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    /**
     * Passes report run, division code, user and the session language. The out parameters sit at
     * position 5 (string), 6 (integer) and 7 (string) and are returned keyed by position.
     */
    public Map<Integer,Object> exportARExchecker(long reportRunID, String divisionCode, long systemUser_ID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORTAREXCHECKER(?, ?, ?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,reportRunID);
            stmt.setString(idx++,divisionCode);
            stmt.setLong(idx++,systemUser_ID);
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.registerOutParameter(idx++,Types.VARCHAR);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(6, stmt.getInt(6));
            map.put(5, stmt.getString(5));
            map.put(7, stmt.getString(7));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    /**
     * Out parameters at positions 3 (integer) and 4 (string) are returned keyed by position.
     */
    public Map<Integer,Object> exportARToMamut(long systemUser_ID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2MAMUT(?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            stmt.registerOutParameter(idx++, Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(3, stmt.getInt(3));
            map.put(4, stmt.getString(4));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    /**
     * Passes the master account's customer number, not its ID, together with the date range.
     */
    public void exportInvoicesToEDIFakt(Customer masterAccount, Date fromDate, Date toDate) throws SQLException {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call sgs_export_v_eis(?, ?, ?)}");
            stmt.setLong(1, masterAccount.getNumber());
            stmt.setDate(2, fromDate);
            stmt.setDate(3, toDate);
            stmt.execute();
        }finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Runs the invoice data export procedure with the job ID, the user (-1 when the session has no
     * user profile), 1 or 0 for notexported, BU and customer ranges, and dates. Unlike the other
     * procedure calls, failures here go to the handler instead of the caller.
     */
    public void exportInvoiceData(boolean notexported, String minbucode, String maxbucode, long mincustomer, long maxcustomer, Date mindate, Date maxdate, long abslogprocessjobid) throws ServerArchipelException {

        Connection conn=null;
        CallableStatement stmt = null;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{call importpaymentsauj.exportinvoicedata(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            long systemUser_id = getSession().getSysUserProfile()!=null?getSession().getSysUserProfile().getID():-1;
            stmt.setLong(1, abslogprocessjobid);
            stmt.setLong(2, systemUser_id);
            stmt.setInt(3, notexported?1:0);
            stmt.setString(4, minbucode);
            stmt.setString(5, maxbucode);
            stmt.setLong(6, mincustomer);
            stmt.setLong(7, maxcustomer);
            stmt.setDate(8, mindate);
            stmt.setDate(9, maxdate);

            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }  finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }
    }

    //<editor-fold desc="Unused methods">
    @Override
    @Deprecated
    public long create(PreparedStatement stmt, PersistentObject po, long sysUserID) throws Exception {
        return -1;
    }

    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmt, PersistentObject obj) throws Exception {
    }

    @Override
    @Deprecated
    public void store(PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {
    }


    /** Stamps the invoices as sent by EDI (today's EDI date). */
    public void updateEDIDate(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
        // Returns at once for an empty list, since the IN list would be empty; otherwise every
        // listed EDI info row gets the current date.
        if (invoiceHeaderIDs.isEmpty()) {
            return;
        }
        BillingSql.update("update INVOICEHEADEREDIINFO set EDIDATE = ? where INVOICEHEADER_ID in (" + BillingSql.marks(invoiceHeaderIDs) + ")",
                BillingSql.params(invoiceHeaderIDs, new java.sql.Date(System.currentTimeMillis())));
    }
}

package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate {

    /**
     * Builds the invoice headers for the Proteus export, one InvoiceHeader per matching invoice,
     * each with its invoice lines and, where dockets exist, its stockrooms. Returns null rather
     * than an empty list when no header yields any line. When any exception other than
     * ProcessCancelledException occurs, it is passed to ExceptionHandlerServer and the headers
     * collected so far are returned.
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
      // Today is the fallback for both contract dates. It stays in effect when the min/max query
      // returns no row or returns NULL, for example when no invoice matches the filters.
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
        long statusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());


        /******************************* BEGIN QUERY PREPARE FOR PART A *************************/
        long prevID=-1, prevCCID = -1;
        // Both SELECT variants are merged with UNION ALL and ordered by columns 1, 2, 17 and 18.
        // The grouping loop over rsA depends on this order. It opens a new line only when the id,
        // cost center or reason code changes, so rows of one line must arrive next to each other.
        String sqlA = prepareSelectForProteus_A(true) + " UNION ALL " + prepareSelectForProteus_A(false) + " ORDER BY 1, 2, 17, 18 ";
        stmtA = con.prepareStatement(sqlA);
        /******************************* END QUERY PREPARE FOR PART A *************************/



        /******************************* BEGIN QUERY PREPARE FOR PART RESVALUE *************************/
        double value, prevPrice = -1, billedQty;
        String prevReasonCode = null, reasonCode = null;
        InvoiceLine il;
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
        // The end date is the latest nextperiodenddate. Only when every such value is NULL does it
        // fall back to the latest enddate. The WHERE clause must match the header query below, so
        // the date range covers exactly the invoices that get exported.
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


        // Parameters are bound positionally. Their order and the conditions guarding them must
        // mirror the optional SQL fragments exactly, or every later placeholder shifts by one.
        i = 1;
        stmtMinMaxInvoiceDates = con.prepareStatement(sqlForMinMaxInvoiceDates);
        stmtMinMaxInvoiceDates.setLong(i++, 1);
        stmtMinMaxInvoiceDates.setLong(i++, getSession().getCurrentBusinessUnit().getID());
        stmtMinMaxInvoiceDates.setLong(i++, statusID);
        if (clusterID > -1) {
            stmtMinMaxInvoiceDates.setLong(i++, clusterID);
        }
        // This must stay identical to the condition in the SQL text; otherwise minCustomerNr and
        // maxCustomerNr are bound to placeholders that do not exist.
        if (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999) {
            stmtMinMaxInvoiceDates.setLong(i++, minCustomerNr);
            stmtMinMaxInvoiceDates.setLong(i++, maxCustomerNr);
        }
        stmtMinMaxInvoiceDates.setDate(i++, invoiceDate);

        resMinMaxInvoiceDates = stmtMinMaxInvoiceDates.executeQuery();

        if (resMinMaxInvoiceDates.next()) {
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

        // Headers are read in invoice-number order, so the returned list keeps that order.
        sqlStatement+= " order by ih.invoicenumber";


        i = 1;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(i++, 1);
        stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(i++, statusID);
        // The minimum start date from the first query is the cut-off for billto.dateinactive. Only
        // bill-to customers still active after the earliest invoice start are exported, which is
        // why the min/max query has to run first.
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
            // Every header gets a fresh lines list. A header whose parts A, B1 and B2 produce no
            // line is not added to the result.
            updateInvoice = false;
            ih = new InvoiceHeader(rs.getLong(1));
            ih.setInvoiceNumber(rs.getLong(2));
            ih.setDebtor(new Debtor());
            ih.getDebtor().setNumber(rs.getLong(3));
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
            // The reference year and week come from the earliest start date over all selected
            // invoices, not from this header. Every header therefore places its week slots
            // relative to the same week.
            int nextPeriodStartYear = ABSDateUtils.getYearNumberOfWeek(minStartInvoiceDate);
            int nextPeriodStartWeek = ABSDateUtils.getWeekNumber(minStartInvoiceDate);
            // Contract start and end are the shared min/max dates of the whole selection, the same
            // for every header.
            ih.setContractStartDate(minStartInvoiceDate);
            ih.setContractEndDate(maxEndInvoiceDate);
            ArrayList lines = new ArrayList();
            ih.setInvoiceLines(lines);
            // noOfWeeks is computed lazily once per header, only when a row predates the reference
            // week, and is reused for both part A and the residual-value rows.
            int noOfWeeks = 0;
            // Part A runs only for invoice frequencies 40 and 20 whose delivery business unit is
            // not in the LST set. The part B1 condition below excludes exactly these headers, so A
            // and B1 never both run for one invoice.
            if ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20) && !ABSSystemUtils.isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) {
                // The eleven parameters are the header id twice plus type and subtype codes for
                // the two halves of the UNION ALL; their positions follow the placeholders
                // produced by prepareSelectForProteus_A.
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
                    // getString already yields null for SQL NULL; the wasNull check makes the null
                    // reason code explicit before it is compared.
                    if (rsA.wasNull()) {
                        reasonCode = null;
                    }
                    // A new product line starts when the line id, the cost center or a non-null
                    // reason code changes. Rows with the same keys fold into the previous line's
                    // week slots.
                    if (rsA.getLong(1) != prevID || rsA.getLong(2) != prevCCID || (reasonCode != null && !prevReasonCode.equals(reasonCode))) {
                        value = 0;
                        prevID = rsA.getLong(1);
                        prevCCID = rsA.getLong(2);
                        prevReasonCode = reasonCode;
                        il = new InvoiceLineProduct(rsA.getLong(1));
                        il.setCostCenter(new CostCenter(rsA.getLong(2)));
                        il.getCostCenter().setCode(rsA.getString(3));
                        il.setCode(rsA.getString(4));
                        // Price is stored scaled by 1000 and discount by 100; for example 0.125
                        // becomes 125 and a discount of 0.05 becomes 5.
                        il.setPrice(1000 * rsA.getDouble(5));
                        il.setDiscountPercentage(100 * rsA.getDouble(6));
                        il.setAmount(rsA.getDouble(7));
                        // A NULL department number becomes "000". The second check also catches a
                        // null coming back from setDescription.
                        dep = rsA.getString(8);
                        if (rsA.wasNull()) {
                            dep = "000";
                        }
                        il.setDescription(dep);
                        if (il.getDescription() == null) {
                            il.setDescription("000");
                        }
                        // Each line carries five week slots, all starting at zero. The loops below
                        // write positions 1 to 4 only, so position 0 always stays zero.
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
                    // Rows dated before the reference week count backward from the end. For
                    // example, with a raw index of 2 and a header spanning 5 week-end dates, the
                    // slot becomes (5 - 2) + 2 = 5. With 4 or fewer weeks the offset is 1, giving
                    // 4.
                    if ((rsA.getInt(9) < nextPeriodStartYear)
                            || ((rsA.getInt(9) == nextPeriodStartYear) && (rsA.getInt(10) < nextPeriodStartWeek))) {
                        if (noOfWeeks == 0) {
                            //if it's the first time execute that
                            ArrayList<Date> helperDates = ABSDateUtils.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                            if (helperDates != null && !helperDates.isEmpty()) {
                                noOfWeeks = helperDates.size();
                            }
                        }
                        // This formula assumes getNoWeeksInBetween returns the distance as a
                        // positive count for earlier weeks, so slots near the period start land at
                        // the high end.
                        index = (5 - index) + (noOfWeeks > 4 ? 2 : 1);
                    }
                    // A slot above 5 cannot be stored; it is logged with the invoice and period
                    // details and the row's quantity is then skipped by the range checks below.
                    if (index > 5) {
                        ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() + " belonging to customer = " + ih.getCustomer().getNumber()
                            + (ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " + String.valueOf(ih.getNextPeriodStartDate()) + " and " + String.valueOf(ih.getNextPeriodEndDate()) : " invoice in arrear ")
                            + "period in arrear between : " + String.valueOf(ih.getStartDate()) + " and " + String.valueOf(ih.getEndDate()) + "and index = " + index);
                    }
                    // For frequency 40, slots 4 and 5 share one running total: value keeps adding
                    // and both write to position 4. Example: quantities 3 in slot 4 and 2 in slot
                    // 5 store 500 at position 4. value resets only when a new line starts.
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
                                // Quantities are stored scaled by 100, matching the discount
                                // scaling.
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }
                    } else {
                        // For other frequencies, slot 5 and non-positive slots are dropped, and
                        // each slot overwrites rather than accumulates.
                        if (index < 5 && index > 0) {
                            il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                        }
                    }

                }
                rsA.close();
                
                stmtResValue.setLong(1, ih.getID());
                stmtResValue.setInt(2, 10);
                // Residual-value rows use line type 10 and come from outofcirculationhistory
                // charges with chargetype 1, 3 or 4 and status 0. They are grouped per product,
                // cost center and unit price. The price is amount divided by quantity, so a zero
                // quantity in that table breaks the query.
                rsResValue = stmtResValue.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                while (rsResValue.next()) {
                    // Grouping here uses column 13, the product link id, not the invoice line id.
                    // Two price levels of the same product and cost center therefore become
                    // separate lines.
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
            // An invoice counts as billed in advance whenever a next-period end date is present;
            // part B2 chooses its quantity column from this flag.
            if (ih.getNextPeriodEndDate() != null) {
                isInvoiceInAdvance = true;
            }
            // Part B1 covers frequencies 10 to 80 other than 40 and 20, plus 40 and 20 for LST
            // business units, which are exactly the cases part A skips.
            if ((ih.getInvoiceFrequency().getID() >= 10 && ih.getInvoiceFrequency().getID() <= 80
                    && ih.getInvoiceFrequency().getID() != 40 && ih.getInvoiceFrequency().getID() != 20)
                    || ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20)
                    && ABSSystemUtils.isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode()))) {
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
                int prevWeek = -1;

                while (rsB1.next()) {
                    billedQty = 0;
                    invLineType = rsB1.getLong(13);
                    invLineSubType = rsB1.getLong(15);

                    // A new B1 line starts when the week is not directly after the previous row's
                    // week, or when the id or cost center changes. It also starts for every row of
                    // line type 2, when the price in column 11 changes on line type 1, and
                    // whenever a reason code is present. Consecutive weeks of one line otherwise
                    // merge, and the last week read wins in tax type.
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
                        // For line types 1 and 2, 12 with subtype 9 or 10, and 26, the billed
                        // quantity is read from column 11; all other types use column 7.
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
                        // Unlike part A, a missing department number here leaves the description
                        // as "0" rather than "000".
                        dep = rsB1.getString(8);
                        if (rsB1.wasNull()) {
                            dep = "0";
                        }
                        il.setDescription(rsB1.getString(8));
                        if (il.getDescription() == null) {
                            il.setDescription("0");
                        }
                        il.setInvoiceLineType(new InvoiceLineType(invLineType));
                        // Service holds year * 100 + week; for example, year 23 and week 7 give
                        // 2307. Tax type is updated on every row, so after merging it holds the
                        // last row's week.
                        il.setService((rsB1.getInt(9) * 100) + rsB1.getInt(10));
                        ((InvoiceLineProduct) il).setDeliverySchemeCode(rsB1.getString(14));
                        il.setInvoiceLineSubType(invLineSubType);
                        il.setAmount(rsB1.getDouble(16));
                        il.setAdjustmentReason(new ReasonCode(-1));
                        il.getAdjustmentReason().setCode(rsB1.getString(17));
                        lines.add(il);
                        // Sales lines (type 5) get the docket list of the whole invoice attached.
                        // Each entry is the docket number zero-padded to six digits followed by
                        // its day and month; for example, number 42 becomes "000042" plus the DDMM
                        // value.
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
                    // The adjustment quantity is kept only for billing method 1 when the debtor's
                    // rent period is neither 1 nor 2. Otherwise -999.0 marks it as not applicable.
                    // billedQty is 0 on rows that merged into an existing line, because it is
                    // reset at the top of each row.
                    if (billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2) {
                        il.setAdjustmentBilledQty(billedQty);
                    } else {
                        il.setAdjustmentBilledQty(-999.0);
                    }
                }
                rsB1.close();
                // Residual-value lines are read again for B1 headers. Here they carry the billed
                // quantity and the year/week codes instead of week slots, and their adjustment
                // quantity is always -999.0.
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

                    il.setAdjustmentBilledQty(-999.0);
                    il.setTaxType((rsResValue.getInt(9) * 100) + rsResValue.getInt(10));
                }
                rsResValue.close();
            }

            //execute the part B2
            if ((ih.getInvoiceFrequency().getID() == 105 && "2215".equals(ih.getCustomer().getDefaultBU().getCode())) || ih.getInvoiceFrequency().getID() == 130) {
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
                    billedQty = rsB2.getDouble(7);
                    // B2 groups only by id and cost center, with a non-null reason code always
                    // forcing a new line; it has no week or price split.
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
                        // Invoices billed in arrear take the quantity from column 7; invoices
                        // billed in advance take it from column 11.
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
                    // The adjustment amount sums, over all merged rows, the column 11 quantity
                    // times the already scaled price, each product rounded to whole units. For
                    // example, 2.5 at a stored price of 1250 adds 3125.
                    il.setAdjustmentAmount(il.getAdjustmentAmount() + ABSNumberUtils.round((rsB2.getDouble(11) * il.getPrice()), 0));
                    int billingMethod = rsB2.getInt(12);
                    if (billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2) {
                        il.setAdjustmentBilledQty(billedQty);
                    } else {
                        il.setAdjustmentBilledQty(-999.0);
                    }
                }
                rsB2.close();
                stmtResValue.setLong(1, ih.getID());
                stmtResValue.setInt(2, 10);
                rsResValue = stmtResValue.executeQuery();
                prevID = -1;
                prevCCID = -1;
                prevPrice = -1;
                il = null;
                while (rsResValue.next()) {
                    // In this residual-value pass, lines group by invoice line id (column 1)
                    // instead of product link id, so lines differ from the B1 pass when one
                    // invoice line spans several products.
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



            // Stockroom dockets are built only for business units outside the LST set.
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
                    // The ticket key is the docket number zero-padded to ten digits plus the
                    // year-week code of its date. Only consecutive identical keys are skipped, so
                    // this relies on the department, cost center, number order of query D.
                    ticket = ABSStringUtils.LeftPadAndTrim(ticketNo, 10, '0')
                            + ABSServerUtils.getYYWK(ticketDate);
                    if (!ticket.equals(prevTicket)) {
                        prevTicket = ticket;
                        // A new Department entry starts when the department number or cost center
                        // code changes. Its tickets list is shared with the entry, so later
                        // additions land in it.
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
                // Stockrooms are attached only if the invoice produced lines and has at least one
                // docket; rearrangeDockets determines the final layout.
                if (!lines.isEmpty() && !dockets.isEmpty()) {
                    newDockets = rearrangeDockets(dockets);
                    ih.getInvoiceBusinessUnit().setAllStockrooms(newDockets);
                }
            }

            if (!lines.isEmpty()) {
                // data is created only on the first header that has lines, so the method returns
                // null rather than an empty list when nothing qualifies.
                if (data == null) {
                    data = new ArrayList();
                }
                data.add(ih);
            }

        }



      } catch (ProcessCancelledException pe) {
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        // Every result set and statement is closed here whatever happened. A failure while closing
        // is passed to ExceptionHandlerServer and does not replace the returned data.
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
      return data;
    }

}

/*
 * Reads and updates invoice headers and their related rows through plain JDBC, for billing exports
 * (the Clieop03 collection file, the Hungarian tax export, revenue rows), tax-status tracking per
 * route control, and the route assistant and invoice adjustment screens. Most methods take the
 * transaction's connection from Transaction.getConnection(), bind parameters in placeholder order,
 * map rows by column position, close their statements in finally through DbUtils and pass failures
 * to ExceptionHandlerServer.handle. The shorter methods near the end go through BillingSql
 * instead. Some methods depend on each other's data: markHUTaxExported writes the rows the
 * scheduler export query skips, and updateParentInvoiceHeader makes a consolidated invoice its own
 * parent, which getChildInvoiceIDs and the consolidated HU condition rely on.
 */
package obvatia.dal.billing;

import obvatia.util.ABSMobileUtils;
import obvatia.proxy.MobileAppCode;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.DTOExportClieop03;
import obvatia.bl.billing.ExportAutomaticCollectionFileClieop03;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;
import obvatia.util.ABSStringUtils;
import java.sql.CallableStatement;
import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Currency;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CharacteristicCode;
import obvatia.bl.plant.Plant;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.DTONumber;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.util.SelectionCriteria;
import obvatia.bl.ABSModules;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import java.util.stream.Collectors;
import obvatia.dto.billing.DTORebillSalesNote;

/**
 * Repository for invoice header data. Helpers it calls without defining them here
 * (prepareConditionsForSqlInSplitted, getParams, getRowCount, getSession, appServerCache,
 * STATUS_ID_OF_CODE, getSQLForOpenAmountForInvoice, genericGetAll, load, getSysUserID) are
 * inherited from its supertypes. Status lookups go by a status type and code, such as "IN" with
 * "2", which appServerCache or pdStatus turn into the row ID stored in STATUS_ID.
 */
@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

    /**
     * Selectors for the HU tax export. getSQLStringInvoicesForHUTaxExport switches on them to
     * choose the filter. mapResultSetInvoicesForExportHU compares the type with the literal 3, the
     * value of EXPORT_CREDIT_INVOICES_TO_HUTAX, to decide whether to load the credited invoice.
     */
    public static final int EXPORT_REGULAR_INVOICES_TO_HUTAX = 1;
    public static final int EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX = 2;
    public static final int EXPORT_CREDIT_INVOICES_TO_HUTAX = 3;

    /**
     * A consolidated invoice is recognised by being its own parent. updateParentInvoiceHeader sets
     * PARENTINVOICEHEADER_ID to the invoice's own ID for exactly that row.
     */
    private static final String CONDITION_FOR_CONSOLIDATED_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";

    /**
     * Regular invoices have neither a parent nor a credited invoice. nvl turns a NULL into 0, so
     * the test treats NULL and 0 the same way.
     */
    private static final String CONDITION_FOR_REGULAR_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
            + "   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";

    /**
     * Credit invoices point to a credited invoice through an ID above 0, and belong to no
     * consolidation.
     */
    private static final String CONDITION_FOR_CREDITED_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
            + "   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";

    /**
     * Same select list and joins as the query built in getSQLStringInvoicesForHUTaxExport. Its two
     * placeholders are the status ID and the document type. Its 22 columns are in the order
     * mapResultSetInvoicesForExportHU reads, with the credited invoice ID last.
     */
    private static final String SELECT_FIELDS_FOR_EXPORT_INVOICES_HU = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"
            + "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, (select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n"
            + "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n  from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n   and IH.CURRENCY_ID = CR.CURRENCY_ID\n   and IH.STATUS_ID = ?\n   and IH.DOCUMENTTYPE = ? \n   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n";

    /**
     * The first four columns are the line ID and the ID of each subtype row (product, various,
     * excess amount). A non-null subtype ID tells the reader which InvoiceLine subclass to build.
     */
    private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT = "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.AMOUNT ";

    /**
     * Extra columns for a distribution batch, in the exact order readDataIntoObject reads them
     * after the line number, code and amount.
     */
    private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT_DISTRIBUTION = ", IL.INVOICELINETYPE_ID, IL.INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTREASON_ID, "
            + "                  IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL.TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID ";

    /**
     * The subtype tables are outer-joined because a line has at most the matching subtype rows.
     * The line type join is inner because TAXTYPE is read from it. Ordering by line number keeps
     * the lines in their printed order.
     */
    private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_FROM_WHERE = "  from INVOICELINE IL "
            + " left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
            + " left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
            + " left outer join INVOICELINEEXCESSAMOUNT ILEA on ILEA.INVOICELINE_ID = IL.INVOICELINE_ID "
            + " join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "where IL.INVOICEHEADER_ID = ? "
            + "order by IL.LINENUMBER";

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------
    private PDStatus pdStatus;
    /**
     * Supplies the settings and module flags that change the SQL in getInvoicesForCustomer,
     * loadInvoiceLinesForVertexBCITax and getInvoiceHeaderForInvoiceAdjustementsFromWebX.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PDInvoiceHeader() {
        super("SEQ_INVOICE_", 1);
    }

    /**
     * Copies INVOICEHEADER.REFERENCE into the given header. When no row matches, or the column is
     * NULL (checked with wasNull), the header keeps whatever reference it already had.
     */
    public void loadInfoForExportFIBU(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "SELECT reference FROM InvoiceHeader WHERE invoiceHeader_id = ?";
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                BigDecimal ref = rs.getBigDecimal(1);
                if (!rs.wasNull()) {
                    invoiceHeader.setReference(ref);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and the statement are closed. The connection belongs to
            // Transaction and is not closed here, so later calls in the same transaction can reuse
            // it.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets the header's invoice date from the database. With no matching row the header is
     * untouched, while a NULL column sets a null date.
     */
    public void loadInvoiceDateForExportFIBU(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "SELECT j.invoicedate FROM invoiceheader j WHERE j.invoiceheader_id = ?";
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                invoiceHeader.setInvoiceDate(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the invoice date of the first invoice found for this route control and delivery
     * customer, or null when there is none. If several invoices match, which one comes first is
     * left to the database.
     */
    public Date getInvoiceDateForRouteControlAndCustomer(long routeControlID, long customerID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date invoiceDate = null;
        String sqlString = "SELECT ih.invoicedate FROM invoiceheader ih WHERE ih.routecontrol_id = ? and ih.deltocustomer_link_id = ?";
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                invoiceDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceDate;
    }

    /**
     * Selects the invoices to collect and hands them one by one to the exporter. Up to four
     * filters (business units, invoice date range, invoice number range) are each added only when
     * given. A number bound of 0 or less means no bound. With reSend true, only invoices whose
     * EXPORTCLIEOP03 date is already set are taken, otherwise only those without it. The header
     * file is written once, before the first invoice, and the closing lines after the last.
     */
    public void collectDataAndCallExportClieop03(ExportAutomaticCollectionFileClieop03 exporter, ArrayList selectedBUs,
            java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber, boolean reSend)
            throws ServerArchipelException {

        // One DTO is reused for the header and for every invoice. Header fields set once, such as
        // the currency decimals, stay in it while the invoice fields are overwritten row by row.
        DTOExportClieop03 dto = new DTOExportClieop03();
        Connection con = null;
        PreparedStatement stmtHeader = null;
        PreparedStatement stmtInvoices = null;
        ResultSet rsHeader = null;
        ResultSet rsInvoices = null;
        String sqlStringHeader = null;
        String sqlStringInvoices = null;
        Iterator<BusinessUnit> iterator;
        int rsIdx;
        try {
            con = Transaction.getConnection();

            sqlStringInvoices = "select ihe.laundrybankinstitution_id, ih.invoiceheader_id, ih.paythisamount,ih.documenttype, ih.billtocustomername, ih.contactpersonname, ihc.name, ih.billtocustomernumber, ih.invoicenumber,\n"
                    + "       ihe.bankaccount,\n"
                    + "       (select elevenproof\n          from bankinstitution\n         where bankinstitution_id = ihe.bankinstitution_id),\n"
                    + "       ih.city,\n       ibu.code, cb.bankaccount, cb.bankinstitution_id, cc.bankaccountnumber , cc.bankinstitution_id "
                    + "  from invoiceheader          ih left outer join invoiceheaderclient ihc on ihc.invoiceheader_id = ih.invoiceheader_id left outer join clientbillinginfo cc on cc.client_id = ihc.client_link_id "
                    + " ,       customer               cu,\n"
                    + "       customerbillinginfo    cb,\n"
                    + "       bankinstitution        cbi,\n"
                    + "       businessunit           ibu,\n"
                    + "\t\t\t\tinvoiceheaderextrainfo ihe\n where cu.customer_id = ih.billtocustomer_link_id\n"
                    + "   and cb.customer_id = ih.billtocustomer_link_id\n"
                    + "   and cbi.bankinstitution_id = cb.bankinstitution_id\n"
                    + "   and ibu.businessunit_id = ih.invoicebusinessunit_id\n"
                    + "\t\tand ih.invoiceheader_id = ihe.invoiceheader_id\n";
            // One condition per selected business unit comes from
            // prepareConditionsForSqlInSplitted. The loop below binds the unit IDs in the same
            // iteration order, so both must walk the list identically.
            if (selectedBUs != null && !selectedBUs.isEmpty()) {
                sqlStringInvoices += " and " + prepareConditionsForSqlInSplitted("ih.invoicebusinessunit_id", selectedBUs.size());
            }
            if (fromInvoiceDate != null) {
                sqlStringInvoices += "   and ih.invoicedate >= ?\n";
            }
            if (toInvoiceDate != null) {
                sqlStringInvoices += "   and ih.invoicedate <= ?\n";
            }
            if (fromInvoiceNumber > 0) {
                sqlStringInvoices += "   and ih.invoicenumber >= ?\n";
            }
            if (toInvoiceNumber > 0) {
                sqlStringInvoices += "   and ih.invoicenumber <= ?\n";
            }
            // The fixed tail of the filter needs seven more parameters, bound right after the
            // optional ones. Invoices taken are: document types 1 or 3, not credit notes, a total
            // above 0, either unconsolidated or the consolidated parent itself, the settled
            // status, payment type 6, and at least one AR transaction with export status 2.
            sqlStringInvoices += "   and ih.documenttype in (?, ?)\n" + "   and ih.creditedinvoiceheader_id is null\n"
                    + "   and ih.totalamountexclvat > ?\n" + "   and (ih.parentinvoiceheader_id = ih.invoiceheader_id or\n"
                    + "       ih.parentinvoiceheader_id is null)\n"
                    + "   and ih.status_id = ?\n" + "   and ih.exportclieop03 is "
                    + (reSend ? "not" : "") + " null\n"
                    + "   and ihe.paymenttype = ?\n"
                    + "   and exists (select 1 from artransaction art where art.invoiceheader_id = ih.invoiceheader_id and art.exportstatus = ?)\n"
                    + "   order by ih.invoicenumber";
            // The result set is scrollable so getRowCount can size the progress bar before the
            // rows are walked.
            stmtInvoices = con.prepareStatement(sqlStringInvoices, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // index advances only for filters that were added above, so each placeholder gets the
            // right value. Example: with two units and only fromInvoiceDate, the units take 1 and
            // 2, the date takes 3, and the fixed values start at 4.
            int index = 1;
            if (selectedBUs != null && !selectedBUs.isEmpty()) {
                for (iterator = selectedBUs.iterator(); iterator.hasNext();) {
                    BusinessUnit bu = iterator.next();
                    stmtInvoices.setLong(index++, bu.getID());
                }
            }
            if (fromInvoiceDate != null) {
                stmtInvoices.setDate(index++, new java.sql.Date(fromInvoiceDate.getTime()));
            }
            if (toInvoiceDate != null) {
                stmtInvoices.setDate(index++, new java.sql.Date(toInvoiceDate.getTime()));
            }
            if (fromInvoiceNumber > 0) {
                stmtInvoices.setLong(index++, fromInvoiceNumber);
            }
            if (toInvoiceNumber > 0) {
                stmtInvoices.setLong(index++, toInvoiceNumber);
            }
            // Document types 1 and 3, in the order of "documenttype in (?, ?)". Type 3 is the one
            // later read as a client invoice.
            stmtInvoices.setInt(index++, 1);
            stmtInvoices.setInt(index++, 3);
            // Lower bound for totalamountexclvat, so invoices with a zero or negative total are
            // not collected.
            stmtInvoices.setInt(index++, 0);
            // The settled status ID is resolved from type IN and code 2. loadByUniqueIndex fills
            // in the ID that is bound next.
            Status settled = new Status();
            settled.setStatusType("IN");
            settled.setCode("2");
            pdStatus.loadByUniqueIndex(settled);
            stmtInvoices.setLong(index++, settled.getID());
            // Payment type 6 on INVOICEHEADEREXTRAINFO, then export status 2 in the AR transaction
            // exists-test, matching the last two placeholders.
            stmtInvoices.setInt(index++, 6);
            stmtInvoices.setInt(index++, 2);
            rsInvoices = stmtInvoices.executeQuery();

            // A failure while counting is only passed to the handler. The export then goes on with
            // a count of 0 for the progress bar.
            int units = 0;
            try {
                units = getRowCount(rsInvoices);
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // The progress bar is capped at 99999 units. For example, 120000 invoices still show
            // 99999.
            exporter.getProxyPL().setNoOfUnitsBar(Math.min(units, 99999));

            // The first row is handled apart from the loop, because the header records need values
            // from it (its laundry bank institution in column 1) before any invoice is written.
            if (rsInvoices.next()) {// at least one invoice

                // Day sequence number: the highest sequence number of today's CLIEOP03BATCH rows
                // plus 1, comparing truncated dates. Two batches today numbered 1 and 2 give 3; no
                // batch today gives nvl(null, 0) + 1 = 1.
                sqlStringHeader = "select nvl(max(cb.sequencenumber), 0) + 1\n  from clieop03batch cb\n where trunc(cb.creationdate) = trunc(?)";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setDaySequenceNo(rsHeader.getInt(1));
                }
                // Each header statement is closed before the variable is reused for the next
                // query. Only the last one is left for the finally block.
                stmtHeader.close();

                // Laundry account and the eleven-proof flag of the first invoice's laundry bank
                // institution. Only "Y", in any case, counts as true.
                sqlStringHeader = "select bi.laundrybankaccount, elevenproof\n  from bankinstitution bi\n where bi.bankinstitution_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setLong(1, rsInvoices.getLong(1));
                rsHeader = stmtHeader.executeQuery();
                boolean hasNext = rsHeader.next();
                if (hasNext) {
                    dto.setLaundryBankAccount(rsHeader.getString(1));
                    dto.setElevenProofBankInstitution("Y".equalsIgnoreCase(rsHeader.getString(2)) ? true : false);
                }
                stmtHeader.close();

                // Currency code and invoice-amount decimals are those of the default currency of
                // the country of the plant of the session's current business unit, not of each
                // invoice.
                sqlStringHeader = "select cu.code, cu.invoiceamountdecimals\n  from businessunit bu, plant pl, country co, currency cu\n where pl.plant_id = bu.plant_id\n   and co.country_id = pl.country_id\n   and cu.currency_id = co.defaultcurrency_id\n   and bu.businessunit_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());
                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setCurrencyCode(rsHeader.getString(1));
                    dto.setInvoiceAmountDecimals(rsHeader.getInt(2));
                }
                stmtHeader.close();

                // rpad fills the unit description with spaces to exactly 35 characters.
                sqlStringHeader = "select rpad(bu.description, 35, ' ')\n"
                        + "from businessunit bu \n"
                        + "where bu.businessunit_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());

                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setOriginator(rsHeader.getString(1));
                }
                // If the exporter cannot write the header, the method returns without exporting
                // any invoice or writing closing lines.
                if (!exporter.createAndWriteHeaderFile(dto)) {
                    return;
                }

                // Column walk from column 2. Client invoices (document type 3) take the name from
                // contactpersonname, falling back to the client name ihc.name when NULL, and the
                // bank data from CLIENTBILLINGINFO (columns 16 and 17). Other invoices take
                // ih.billtocustomername and the CUSTOMERBILLINGINFO bank data (columns 14 and 15).
                // Every branch skips exactly the columns it does not read, so the later reads stay
                // aligned.
                rsIdx = 2;
                dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
                dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));
                dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
                if (dto.isClientInvoice()) {
                    rsIdx++; // ih.billtocustomername
                    dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
                    // wasNull refers to the contactpersonname just read. When it is NULL, column 7
                    // is read as the name; otherwise column 7 is skipped.
                    if (rsInvoices.wasNull()) {
                        dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
                    } else {
                        rsIdx++; // ihc.name
                    }
                } else {
                    dto.setBillToCustomerName(rsInvoices.getString(rsIdx++)); // ih.billToCustomerName
                    rsIdx++; // ih.contactpersonname
                    rsIdx++;
                }

                dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
                dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
                dto.setBankAccount(rsInvoices.getString(rsIdx++));
                dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)) ? true : false);
                dto.setCustomerCity(rsInvoices.getString(rsIdx++));
                dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
                // A client invoice skips the customer billing bank columns 14 and 15 and reads the
                // client billing columns 16 and 17 next. A customer invoice reads 14 and 15 and
                // leaves 16 and 17 unread.
                if (dto.isClientInvoice()) {
                    rsIdx++;
                    rsIdx++;
                }
                dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
                dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
                rsIdx++;

                // A false result from the exporter stops the export at once, and the closing lines
                // are not written.
                if (!exporter.exportInvoice(dto)) {
                    return;
                }
            }

            // The remaining rows repeat the first row's column walk exactly. A change to the
            // select list must be made in both copies.
            while (rsInvoices.next()) {
                rsIdx = 2;
                dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
                dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));
                dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
                if (dto.isClientInvoice()) {
                    rsIdx++; // ih.billtocustomername
                    dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
                    if (rsInvoices.wasNull()) {
                        dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
                    } else {
                        rsIdx++; // ihc.name
                    }
                } else {
                    dto.setBillToCustomerName(rsInvoices.getString(rsIdx++)); // ih.billToCustomerName
                    rsIdx++; // ih.contactpersonname
                    rsIdx++; // ihc.name
                }
                dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
                dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
                dto.setBankAccount(rsInvoices.getString(rsIdx++));
                dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)) ? true : false);
                dto.setCustomerCity(rsInvoices.getString(rsIdx++));
                dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
                if (dto.isClientInvoice()) {
                    rsIdx++;
                    rsIdx++;
                }
                dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
                dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
                rsIdx++;

                if (!exporter.exportInvoice(dto)) {
                    return;
                }

            }
            // Also reached when no invoice matched. In that case no header was written and the DTO
            // still holds its initial decimals.
            exporter.writeClosingLines(dto.getInvoiceAmountDecimals());
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes whatever is still open. The header statements closed earlier in the try block
            // are closed here a second time through the same variable.
            try {
                if (rsHeader != null) {
                    rsHeader.close();
                }
                if (stmtHeader != null) {
                    stmtHeader.close();
                }
                if (rsInvoices != null) {
                    rsInvoices.close();
                }
                if (stmtInvoices != null) {
                    stmtInvoices.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

	/**
	 * Sets the clieop03 export date of the invoice to today.
	 */
	public void updateExportClieop03(long invoiceHeaderID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlString = "update invoiceheader " +
				"set exportclieop03 = ? " +
				"where invoiceheader_id = ?";
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			// The export date is today as a java.sql.Date. Once set, the invoice moves from the
			// normal selection of collectDataAndCallExportClieop03 to its reSend selection.
			stmt.setDate(1, new Date(new java.util.Date().getTime()));
			stmt.setLong(2, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks the invoice number by returning a status indicating the invoice status. There is a check based on the CustomerID.
	 * The following return values are used:
	 * 0 invoice number exists and the corresponding invoice has been settled
	 * 1 given invoicenumber does not exist
	 * 2 given customer is not any party in the transaction
	 * 3 invoice exists, has no settlement yet
	 * 
	 * @param invoiceNumber the invoice number which needs to be checked
	 * @param customerID the Customer id entered. 
	 * 
	 * @return returns an integer corresponding with the description above. 
	 * @throws ServerArchipelException
	 */
	public int checkInvoiceNumber(long invoiceNumber, long customerID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "select invh.invoiceheader_id,\n" +
				"       invh.invoicedate ,\n" +
				"       invh.billtocustomer_link_id,\n" +
				"       invh.deltocustomer_link_id,\n" +
				"       invh.status_id\n" +
				"from invoiceheader invh \n" +
				"where (invh.documenttype = 1 or invh.documenttype = 3)\n" + 
				"and invh.invoicenumber = ?";
		// ID of the status with type IN and code 2 in the session's locale. An invoice counts as
		// settled when its STATUS_ID equals it.
		long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceNumber);
			rs = stmt.executeQuery();
			// Only the first invoice with this number among document types 1 and 3 is examined.
			if (rs.next()) {
				long billtoCustomer = rs.getLong(3);
				long deltoCustomer = rs.getLong(4);
				long statusID = rs.getLong(5);
				// The party check comes before the status check. A settled invoice of another
				// customer therefore gives 2, not 0.
				if (billtoCustomer != customerID && deltoCustomer != customerID) {
					return 2;	// given customer is not any party in the transaction
				} else if (statusID == statusSettledInvoiceID) {
					return 0;	// invoice number exists and the corresponding invoice has been settled
				} else {
					return 3;	// invoice exists, has no settlement yet
				}
			} else {
				return 1;	// given invoicenumber does not exist
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if the handler returns instead of throwing; the caller then gets 0.
		return 0;
	}
	
	/**
	 * Returns the ACCEPTGIROCODELINE of the invoice's extra info, or an empty string when there is
	 * no row or the column is NULL.
	 */
	public String loadInvoiceInfoForExportAspect4(long invoiceHeaderID)throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmtIHE = null;
		ResultSet  rsIHE = null;
		String sqlStringIHE = null;
		String ret="";

		try {
			con = Transaction.getConnection();

			sqlStringIHE = "SELECT IHE.ACCEPTGIROCODELINE FROM INVOICEHEADEREXTRAINFO IHE WHERE IHE.INVOICEHEADER_ID = ? ";
			stmtIHE = con.prepareStatement(sqlStringIHE);
			stmtIHE.setLong(1, invoiceHeaderID);
			rsIHE = stmtIHE.executeQuery();
			if (rsIHE.next()) {
				ret = rsIHE.getString(1);
				if (ret == null)
					ret = "";
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsIHE != null) { rsIHE.close(); }
				if (stmtIHE != null) { stmtIHE.close(); }
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return ret;
	}

	/**
	 * Puts the invoice number into the stored payment terms text by replacing the placeholders
	 * [0], [-999] and [INV-NO], and replaces the text "null" with "-". Example: "Pay invoice
	 * [INV-NO] within 14 days" with number 5120 becomes "Pay invoice 5120 within 14 days".
	 */
	public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) 
		throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "select ihei.paymenttermsdescription\n" +
				"  from invoiceheaderextrainfo ihei\n" +
				" where ihei.invoiceheader_id = ?";
		String paymentTermsDesc;
		
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			// Starts empty so that a missing extra-info row skips the update below.
			paymentTermsDesc = "";
			if (rs.next()) {
				paymentTermsDesc = rs.getString(1);
			}
			// A NULL description skips the replacements. Because it is not the empty string, the
			// update below still runs and writes NULL back.
			if (paymentTermsDesc != null) {
				paymentTermsDesc = paymentTermsDesc.replace("[0]", String.valueOf(invoiceNumber));
				paymentTermsDesc = paymentTermsDesc.replace("[-999]", String.valueOf(invoiceNumber));			
				paymentTermsDesc = paymentTermsDesc.replace("[INV-NO]", String.valueOf(invoiceNumber));
				// This runs after the placeholder replacements, so only literal "null" text left
				// in the description is changed.
				paymentTermsDesc = paymentTermsDesc.replace("null", String.valueOf("-"));			
			}
			// The query's result set and statement are closed before stmt is reused for the
			// update. The finally block closes them again.
			DbUtils.close(rs, stmt);
			
			if (!"".equals(paymentTermsDesc)) {
				sqlString = "update invoiceheaderextrainfo ihei\n" +
							"    set ihei.paymenttermsdescription = ?\n" +
							"  where ihei.invoiceheader_id = ?";
				stmt = con.prepareStatement(sqlString);
				stmt.setString(1, paymentTermsDesc);
				stmt.setLong(2, invoiceHeaderID);
				stmt.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Writes the show-on-web fields and the email status for each header with one prepared
	 * statement. A header that matches no row raises an SQLException, which goes to the handler
	 * and skips the headers after it.
	 */
	public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {

		String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, emailstatus = ? ,  showonwebsystemuser_id = ?, showonwebtimestamp = ? WHERE invoiceheader_id = ? ";

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			//Open connection
			con = Transaction.getConnection();

			//prepare statements
			stmt = con.prepareStatement(sqlUpdate);

            for (InvoiceHeader ih : invoiceHeaders) {
                //Update
                stmt.setInt(1, ih.getShowOnWeb());
                stmt.setInt(2, ih.getEmailStatus());
                // A user ID of 0 or less is stored as NULL instead of a reference to a user.
                if (ih.getShowOnWebSystemUserId() > 0)
                    stmt.setLong(3, ih.getShowOnWebSystemUserId());
                else
                    stmt.setNull(3, java.sql.Types.NUMERIC);
                stmt.setTimestamp(4, ih.getShowOnWebTimestamp());
				stmt.setLong(5, ih.getID());
                int r = stmt.executeUpdate();
                if (r == 0)
                    throw new SQLException();
            }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Single-header variant. It leaves EMAILSTATUS alone, and the same rule turns a user ID of 0
	 * or less into NULL.
	 */
	public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader ih) throws ServerArchipelException {

		String sqlUpdate = "update INVOICEHEADER set SHOWONWEB = ?, " +
				"SHOWONWEBSYSTEMUSER_ID = ?, " +
				"SHOWONWEBTIMESTAMP = ? "+
				"where INVOICEHEADER_ID = ? ";

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			//Open connection
			con = Transaction.getConnection();

			//prepare statements
			stmt = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmt.setInt(idx++, ih.getShowOnWeb());
            if (ih.getShowOnWebSystemUserId() > 0)
                stmt.setLong(idx++, ih.getShowOnWebSystemUserId());
            else
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            stmt.setTimestamp(idx++, ih.getShowOnWebTimestamp());
            stmt.setLong(idx, ih.getID());
            stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Latest invoice date among the delivery customer's unsettled or settled invoices (status
	 * codes 1 and 2 of type IN) with document type 1, invoice type 1 and frequency 0. The invoice
	 * must also have an extended line of type 7. Returns null when there is none.
	 */
	public Date getLastCustomerInvoicedBillingDateforReplacement(long customerID) throws ServerArchipelException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Date invoiceDate = null;
		long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());

		// The two status IDs are written into the SQL text as numbers. Only the customer ID is a
		// bound parameter.
		String sqlString="select max(IH.INVOICEDATE) from INVOICEHEADER IH\n" +
				"where IH.STATUS_ID in ("+statusUnSettled +", "+statusSettled+")\n" +
				" and IH.DOCUMENTTYPE = 1 and IH.INVOICETYPE = 1 and IH.INVOICEFREQUENCY_ID = 0 "+
				"and IH.DELTOCUSTOMER_LINK_ID = ?\n" +
				" and exists (select 1 from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"   \tand IL.INVOICELINETYPE_ID = 7" +
				"   \tand IL.EXTEND = 'Y')";
		try {

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);
			
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if(rs.next()) {
				invoiceDate = rs.getDate(1);
			}
			return invoiceDate;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Counts the invoices that belong to the given route controls.
	 * 
	 * @param routeControls
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getNumberOfInvoicesForRoutes(List<Long> routeControls) throws ServerArchipelException{
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Counts the invoices whose route control is in the list. The IDs are written into the SQL
		// text, not bound.
		String sqlString = "select count(*) from INVOICEHEADER IH "
				         + "where IH.ROUTECONTROL_ID in ";
		try {
			// Builds "(id1,id2," and then cuts off the last character. Example: [12, 40] gives
			// "(12,40" and, after the cut, "(12,40)".
			StringBuilder routeControlsWhereSql = new StringBuilder("(");
            for (Long routeControl : routeControls) {
            	ABSStringUtils.concatenateStringsToStringBuilder(routeControlsWhereSql, new String[] { routeControl + "," });
			}
            
            sqlString += (routeControlsWhereSql.toString().substring(0, routeControlsWhereSql.length() - 1)+")");

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			rs = stmt.executeQuery();

			if(rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * True when the delivery customer has at least one invoice with frequency 0 on the given date
	 * whose status is not code 3 of type IN.
	 */
	public boolean hasDirectInvoicesForNonBusinessDay(long customerID,
			Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean result = false;

		try {
			long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			sqlStatement = "SELECT count(1) " +
			"FROM INVOICEHEADER IH, CUSTOMER C " +
					"WHERE IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"AND IH.INVOICEFREQUENCY_ID = ? " + 
					"AND IH.STATUS_ID <> ? " +
					"AND C.CUSTOMER_ID = ? " +
					"AND IH.INVOICEDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			
			stmt.setInt(i++, 0); // Direct
			stmt.setLong(i++, statusCancelledInvoiceID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, invoiceDate);

			
			rs = stmt.executeQuery();
			
			// count(1) always yields one row, so next() is not checked before reading.
			rs.next();
			
			result = rs.getInt(1) > 0;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			//Closing resources in reverse order they were opened
			DbUtils.close(rs, stmt);
		}
		return result;
	}	
	
	/**
	 * Calls the stored function pack_lossforpool.lossforpoolprocess for the plant process and
	 * returns its numeric result. Unlike most methods here, an SQLException goes straight to the
	 * caller; only a failure while closing is merely logged.
	 */
	public int processLossForPoolItems(long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;

		int processingResult = 0;

		try {
			stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");
			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);

			stmt.setLong(2, plantProcessId);

			stmt.execute();

			processingResult = stmt.getInt(1);
		} finally {
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, ""); }
		}

		return processingResult;
	}
	
	/**
	 * Calls pack_webinterface_wmu.import when isImportProcess is true, otherwise
	 * pack_webinterface_wmu.export, and returns the function's numeric result. SQL errors go to
	 * the caller as in processLossForPoolItems.
	 */
	public int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;

		int processingResult = 0;

		try {
			String procedure = "export";
			if (isImportProcess) 
				procedure = "import";
			
			stmt = conn.prepareCall("{? = call pack_webinterface_wmu." + procedure + "(?)}");
			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
			
			stmt.setLong(2, plantProcessId);
			
			stmt.execute();
			
			processingResult = stmt.getInt(1);
		} finally {
            try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, ""); }
		}
		
		return processingResult;
	}
	
	/**
	 * Calls PACK_PURGE.GENERICPURGE for the plant. A plant process ID of 0 or less is passed as
	 * NULL. If the call fails and the handler returns, the result stays 0.
	 */
	public int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		
		int processingResult = 0;
		
		try {
			stmt = conn.prepareCall("{? = call PACK_PURGE.GENERICPURGE(?, ?)}");
			int idx=1;
			stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
			stmt.setLong(idx++, plantId);
			if (plantProcessId > 0)
				stmt.setLong(idx++, plantProcessId);
			else
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			
			stmt.execute();
			
			processingResult = stmt.getInt(1);
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
		} finally {
            try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}
		
		return processingResult;
	}
	
	public int getNextInvoiceLineNumber(long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		int nextInvoiceLineNumber = 0;
		
		try {
			sqlStatement = 
				  "select max(IL.LINENUMBER) "
				+ "  from INVOICELINE IL "
				+ " where IL.INVOICEHEADER_ID = ? "
				+ "   and IL.INVOICELINETYPE_ID not in (16, 17, 18) "
				+ "   and IL.LINENUMBER + 1 not in "
				+ "       (select TIL.LINENUMBER "
				+ "          from INVOICELINE TIL "
				+ "         where TIL.INVOICEHEADER_ID = IL.INVOICEHEADER_ID) "
				+ "union all "
				+ "select max(IL.LINENUMBER) "
				+ "  from INVOICELINE IL "
				+ " where IL.INVOICEHEADER_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			
			int i = 1;
			
			stmt.setLong(i++, invoiceHeaderID);
			stmt.setLong(i++, invoiceHeaderID);

			rs = stmt.executeQuery();

			// An invoice without lines makes both maxima NULL. getInt then reads 0 and the method
			// returns 1.
			if (rs.next()) {
				nextInvoiceLineNumber = rs.getInt(1);
				
				// if first query was null, then return the 2nd max
				if(rs.wasNull()) {
					if(rs.next()) {
						nextInvoiceLineNumber = rs.getInt(1);
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return ++nextInvoiceLineNumber;
	}
	
	/**
	 * Latest invoice date of the bill-to customer's documents of type 2, excluding status code 3
	 * of type IN, and only after the customer's statement handling start date. Returns null when
	 * there is none.
	 */
	public Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Date lastCustomerStatementDate = null;
		
		String sqlString = 
			  "select max(IH.INVOICEDATE)\n"
			+ "  from INVOICEHEADER IH\n"
			+ "  where IH.STATUS_ID <> ?\n"
			+ "   and IH.DOCUMENTTYPE = ?\n"
			+ "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
			+ "   and IH.INVOICEDATE > (\n"
			+ "     select CBI.STATEMENTHANDLINGSTARTDATE \n"
			+ "     from CUSTOMERBILLINGINFO CBI \n"
			+ "     where CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)";
		
		try {
			long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 2); // STATEMENT
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				lastCustomerStatementDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lastCustomerStatementDate;
	}
	
	/**
	 * True when the bill-to customer has, in the date range (both ends included), a document of
	 * type 1, invoice type 1, not credited and not a credit, with a line of type 33, and none of
	 * its AR transactions is on a statement line. A delivery customer ID of 0 or less drops the
	 * delivery customer filter.
	 */
	public boolean existsGeneratedInvoiceInPeriod(long billToCustomerID, Date dateFrom, Date dateTo, long delToCustomerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean existsInvoice = false;
		
		String sqlString = "select 1\n" +
				"  from INVOICEHEADER IH, INVOICELINE IL\n" +
				" where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
				"   and IH.STATUS_ID <> ?\n" +
				"   and IH.DOCUMENTTYPE = ?\n" +
				"   and IH.INVOICEDATE between ? and ?\n" +
				"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
				(delToCustomerID > 0 ? " and IH.DELTOCUSTOMER_LINK_ID = ?\n" : "") +
				"   and IH.INVOICETYPE = ?\n" +
				"   and IH.CREDITED = ?\n" +
				"   and NVL(IH.CREDITEDINVOICEHEADER_ID, 0) = 0\n" +
				"   and IL.INVOICELINETYPE_ID = ?\n" +
				"   and not exists(select 1 from ARTRANSACTION ART,\n" +
				"                  STATEMENTLINE SL where\n" +
				"                  ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"              and SL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID)";

				
		try {
			long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 1); // INVOICE
			stmt.setDate(idx++, dateFrom);
			stmt.setDate(idx++, dateTo);
			stmt.setLong(idx++, billToCustomerID);
			// Bound only when its placeholder was added to the SQL above. Otherwise every later
			// parameter would move up one place.
			if (delToCustomerID > 0)
				stmt.setLong(idx++, delToCustomerID);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 0); // not credited
			stmt.setInt(idx++, 33);

			rs = stmt.executeQuery();

			existsInvoice = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return existsInvoice;
		
	}
	
	/**
	 * Calls the dpcostspecification procedure for every invoice of the route whose
	 * bill-to customer has one of the DP invoice appendices.
	 * @param routeControlID 
	 * @param processLogId
	 * 
	 * @return the result of the last procedure call, 1 if none was made
	 * @throws ServerArchipelException
	 */
	public int generateDpCostSpecification(long routeControlID, long processLogId)  throws ServerArchipelException {
		
		Connection conn = null;
		CallableStatement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays 1 when no invoice qualifies, because the procedure is then never called.
		int returnValue = 1;
		long systemUserID = this.getSession().getSysUserProfile().getID();
		
		// Invoices of the route control whose bill-to customer has an invoice appendix of type 46
		// or 47.
		String sqlString =
			   "select ih.invoiceheader_id "
			+ "  from invoiceheader ih "
			+ " where ih.routecontrol_id = ? "
			+ "   and exists "
			+ " (select 1 "
			+ "           from invoiceappendixpercustomer iac, invoiceappendix ia "
			+ "          where iac.customer_id = ih.billtocustomer_link_id "
			+ "            and ia.invoiceappendix_id = iac.invoiceappendix_id "
			+ "            and ia.invoiceappendixtype in (?, ?))";
		
		try {
			conn = Transaction.getConnection();
		
			pstmt = conn.prepareStatement(sqlString);
			
			int idx = 1;
			
			pstmt.setLong(idx++, routeControlID);
			pstmt.setInt(idx++, 46); // DP COST SPECIFICATION
			pstmt.setInt(idx++, 47); // DP CONDITIONS
			
			rs = pstmt.executeQuery();

			// One callable statement is prepared once and reused for each invoice. Parameters are
			// cleared and the out parameter is registered again before each call.
			stmt = conn.prepareCall("{call dpcostspecification(?, ?, ?, ?)}");
			
			while (rs.next()) {
				stmt.clearParameters();
				
				stmt.registerOutParameter(4, java.sql.Types.NUMERIC);		
				idx = 1;
				
				stmt.setLong(idx++, rs.getLong(1));
				stmt.setLong(idx++, processLogId);
				stmt.setLong(idx++, systemUserID);
				
				stmt.execute();

				// Overwritten on every call, so only the last invoice's result is returned.
				returnValue = stmt.getInt(4);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs, pstmt);
		}

		return returnValue;
	}

    /**
     * Adds the filter for the requested export kind to the shared select. An unknown type adds no
     * filter at all, so every settled invoice of the document type matches. The callers bind the
     * status ID and the document type first, in that order.
     */
    private String getSQLStringInvoicesForHUTaxExport(int invoiceType) {
        String conditionForSelect = "";
        switch (invoiceType) {
        case EXPORT_REGULAR_INVOICES_TO_HUTAX: // standard invoices
            conditionForSelect = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";
            break;
        case EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX: // invoices for partial payment
            conditionForSelect = "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
            break;
        case EXPORT_CREDIT_INVOICES_TO_HUTAX: // corrections
            conditionForSelect = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";
            break;
        default:
            break;
        }
        String sqlString =
            "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"+
            "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, (select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n"+
            "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n"+
            "  from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n"+
            " where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n"+
            "   and IH.CURRENCY_ID = CR.CURRENCY_ID\n"+
            "   and IH.STATUS_ID = ?\n"+
            "   and IH.DOCUMENTTYPE = ? \n"+
            "   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" + conditionForSelect;
        return sqlString;
    }

    /**
     * Returns invoices that should be sent to the Hungarian TaxAPI.
     * - the invoice is settled and has invoice number
     * - not already exported
     * - invoice type supplied
     * - plant specified
     */
    public List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(PlantProcess plantprocess, int invoiceType)
                                                                            throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
        try {
            String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType);
            // The scheduler limits the export to the plant's business units and customers of the
            // plant's country. It skips invoices that already have an INVOICEHEADERTAXEXPORT row
            // (written by markHUTaxExported) and invoices still numbered 0.
            sqlString +=
                        " and BU.PLANT_ID = ? and CU.COUNTRY_ID = ?\n" + 
                        "\tand not exists\n (select 1 \n          from INVOICEHEADERTAXEXPORT IHTE\n         where IHTE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)\n" + 
                        "  and IH.INVOICENUMBER <> 0 ";
            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            // Status code 2 of type IN is looked up with the JVM default locale, not the
            // session's.
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
            // Placeholders in order: status, document type 1, plant ID, country ID.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, plantprocess.getPlant().getID());
            stmt.setLong(index++, plantprocess.getPlant().getCountry().getID());
            rs = stmt.executeQuery();
            invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoicesToBeExported;
    }

    /**
     * Returns invoices that should be sent to the Hungarian TaxAPI.
     * This one is different from the scheduler routine because the user decides what to export based on concrete invoice IDs!
     * - the invoice is settled
     * - invoice type supplied
     */
    public List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(int invoiceType, List<Long> invoiceIDsList)
                                                                            throws ServerArchipelException {
        // Unlike the scheduler query, there is no plant filter and no already-exported check, so
        // invoices can be sent again. A null or empty ID list removes the ID filter.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
        String conditionForIds = "";
        if ((invoiceIDsList != null) && !invoiceIDsList.isEmpty()) {
            // One "?" per ID from getParams. They are bound right after the status and document
            // type, in list order.
            conditionForIds = " and IH.INVOICEHEADER_ID in (" + getParams(invoiceIDsList.size()) + ") ";
        }
        try {
            String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType) + conditionForIds;
            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
            stmt.setInt(index++, 1);
            if (!conditionForIds.isEmpty()) {
                for (Long id : invoiceIDsList) {
                    stmt.setLong(index++, id);
                }
            }
            rs = stmt.executeQuery();
            invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return invoicesToBeExported;
    }

    /**
     * Maps the 22 columns of the HU select in order into one request per row. For credit exports
     * (type 3) it also loads the credited invoice with a separate query, one per row.
     */
    protected List<DTOManageInvoiceRequest> mapResultSetInvoicesForExportHU(int invoiceType, ResultSet rs) throws SQLException, ServerArchipelException {
        List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
        while (rs.next()) {
            int index =1;
            DTOManageInvoiceRequest ih = new DTOManageInvoiceRequest();
            ih.setInvoiceHeaderID(rs.getLong(index++));
            ih.setInvoiceNumber(rs.getLong(index++));
            ih.setZipCode(rs.getString(index++));
            ih.setCountry(rs.getString(index++));
            ih.setCity(rs.getString(index++));
            ih.setStreet(rs.getString(index++));
            ih.setHouseNumber(rs.getString(index++));
            ih.setInvoiceDate(rs.getDate(index++));
            ih.setStartDate(rs.getDate(index++));
            ih.setEndDate(rs.getDate(index++));
            ih.setFinalizationDate(rs.getTimestamp(index++));
            ih.setPayThisAmount(rs.getDouble(index++));
            ih.setTotalAmountExclVAT(rs.getDouble(index++));
            ih.setRoundingAmount(rs.getDouble(index++));
            ih.setTaxFulfilmentDate(rs.getDate(index++));

            DTOCustomerInfo customerInfo = new DTOCustomerInfo();
            customerInfo.setVatNumber(rs.getString(index++));
            customerInfo.setName(rs.getString(index++));
            customerInfo.setCountryCode(rs.getString(index++));
            ih.setCustomerInfo(customerInfo);
            ih.setCurrencyCode(rs.getString(index++));
            ih.setPriceCurrencyDecimals(rs.getInt(index++));
            ih.setInvoiceCurrencyDecimals(rs.getInt(index++));

            // After the 21 columns above, index is 22, the CREDITEDINVOICEHEADER_ID column.
            if (invoiceType == 3) {
                // If this is an correction invoice, get the related invoice information
                ih.setCreditedInvoiceInfo(getCreditedInvoiceForHUTaxExport(rs.getLong(index)));
            }
            invoicesToBeExported.add(ih);
        }
        return invoicesToBeExported;
    }

    /**
     * Loads the number, date, finalization time and CREDITED value of one invoice for a credit
     * export. Returns null when the ID matches no row.
     */
    public DTOCreditedInvoiceInfo getCreditedInvoiceForHUTaxExport(long creditedInvoiceHeaderID)
                                                                       throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOCreditedInvoiceInfo ih = null;
        try {
            String sqlString = "select IH_CREDITED.INVOICEHEADER_ID, IH_CREDITED.INVOICENUMBER,\n" + 
                               "       IH_CREDITED.INVOICEDATE, IH_CREDITED.FINALIZATIONTIMESTAMP, IH_CREDITED.CREDITED\n" + 
                               "  from INVOICEHEADER IH_CREDITED\n" + 
                               " where IH_CREDITED.INVOICEHEADER_ID = ?";
            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, creditedInvoiceHeaderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                ih = new DTOCreditedInvoiceInfo();
                ih.setInvoiceHeaderID(rs.getLong(index++));
                ih.setInvoiceNumber(rs.getLong(index++));
                ih.setInvoiceDate(rs.getDate(index++));
                ih.setFinalizationDate(rs.getTimestamp(index++));
                ih.setCredited(rs.getInt(index));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return ih;
    }

    /**
     * Maps each contract customer to its contract for the contracts behind the products invoiced
     * to the bill-to customer. Only contract customers of that same customer without an install
     * date count. If a key appeared twice, put keeps the last row's contract.
     */
    public Map<Long, Long> getContractCustomersForCustomerID(long customerID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Long> contractCustomers = new HashMap<Long, Long>();
        try {
            String sqlString =
                "select distinct CC.CONTRACTCUSTOMER_ID, CO.CONTRACT_ID\n" +
                "  from INVOICEHEADER IH\n" +
                "  join INVOICELINE IL\n" +
                "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
                "  join INVOICELINEPRODUCT ILP\n" +
                "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
                "  join PRODUCTLISTPERCUSTOMER PLPC\n" +
                "    on ILP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                "  join CONTRACTPRODUCTPLPC CPPLPC\n" +
                "    on CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
                "  join CONTRACTPRODUCT CP\n" +
                "    on CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                "  join CONTRACT CO\n" +
                "    on CP.CONTRACT_ID = CO.CONTRACT_ID\n" +
                "  join CONTRACTCUSTOMER CC\n" +
                "    on CO.CONTRACT_ID = CC.CONTRACT_ID\n" +
                " where CC.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID\n" +
                "   and CC.INSTALLDATE is null\n" +
                "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n";
            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                contractCustomers.put(rs.getLong(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }
    
    /**
     * Loads a few amount and contact fields per invoice number, keyed by number. If two invoices
     * share a number, the row read last wins.
     */
    public Map<Long, InvoiceHeader> loadInvoicesForEBiz(List<Long> invoiceNumberList) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, InvoiceHeader> invoiceList = new HashMap<Long, InvoiceHeader>();
        // an empty list would leave no comma to close the "in" list
        if (invoiceNumberList.isEmpty()) {
            return invoiceList;
        }
        try {
            String sqlString = 
                "select\n" + 
                "       IH.INVOICENUMBER,\n" + 
                "       IH.EMAILADDRESS,\n" + 
                "       IH.PURCHASEORDER,\n" + 
                "       IH.PAYTHISAMOUNT,\n" + 
                "       IH.PAIDAMOUNT,\n" + 
                "       IH.TOTALAMOUNTEXCLVAT,\n" + 
                "   \t\t(select C.CODE from CURRENCY C where C.CURRENCY_ID = IH.CURRENCY_ID)\n" + 
                "  from INVOICEHEADER IH\n" + 
                " where IH.INVOICENUMBER in ";

            // The numbers are written into the SQL text. The trailing comma is then replaced by
            // ")"; for example, [101, 102] gives "(101,102)".
            StringBuilder invoiceNumbers = new StringBuilder("(");
            for (long invNumber : invoiceNumberList) {
                ABSStringUtils.concatenateStringsToStringBuilder(invoiceNumbers, invNumber + ","); 
            }

            invoiceNumbers = invoiceNumbers.replace(invoiceNumbers.lastIndexOf(","), invoiceNumbers.lastIndexOf(",") + 1, ")");
            sqlString += invoiceNumbers.toString();
            
            stmt = conn.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                InvoiceHeader ih = new InvoiceHeader();
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setEmailAddress(rs.getString(idx++));
                ih.setPurchaseOrder(rs.getString(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));
                ih.setPaidAmount(rs.getDouble(idx++));
                ih.setTotalAmountExclVAT(rs.getDouble(idx++));
                ih.setCurrency(new Currency());
                ih.getCurrency().setCode(rs.getString(idx));
                
                invoiceList.put(ih.getInvoiceNumber(), ih);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceList;
    }

    /**
     * Latest invoice date within the last 56 days (from trunc(sysdate - 56)) of the delivery
     * customer's unsettled or settled type 1 invoices with a nonzero total. The invoice must hold
     * an extended line of type 1 for exactly this product, size and finishing method. Returns null
     * when there is none.
     */
    public Date getLastCustomerInvoicedBillingDateForPLPC(long customerID, long productID, long sizeID, long fmID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statusUnSettled = appServerCache.getStatusID("IN", "1", this.getSession().getLocale());
        long statusSettled = appServerCache.getStatusID("IN", "2", this.getSession().getLocale());
        String sqlString = "select max(IH.INVOICEDATE) from INVOICEHEADER IH\n" +
                "where IH.DOCUMENTTYPE = 1\n" +
                " and IH.INVOICETYPE = 1\n" +
                "\tand IH.INVOICEFREQUENCY_ID = 0\n" +
                "\tand IH.STATUS_ID in (" + statusUnSettled + ", " + statusSettled + ")\n" +
                "\tand IH.INVOICEDATE >= trunc(sysdate - 56)\n" +
                " and IH.TOTALAMOUNTEXCLVAT <> 0\n" +
                "\tand IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                "\tand exists\n" +
                "\t\t\t(select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                "\t\t\t\t\twhere IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                "\t\t\t\t\tand IL.INVOICELINETYPE_ID = 1\n" +
                "\t\t\t\t\tand IL.EXTEND = 'Y'\n" +
                "\t\t\t\t\tand ILP.PRODUCT_LINK_ID = ?\n" +
                "\t\t\t\t\tand ILP.SIZEDEFINITION_LINK_ID = ?\n" +
                "\t\t\t\t\tand ILP.FINISHINGMETHOD_ID = ?)";
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx, fmID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            } else return null;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    /**
     * Settled document-type-1 invoices of the bill-to customer dated up to today. The third column
     * is the open amount computed by the inherited getSQLForOpenAmountForInvoice, stored in
     * payThisAmount.
     */
    public List<InvoiceHeader> getInvoicesForCustomer(long customerId) throws ServerArchipelException{
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
        int electronicPayInvStatus = systemSettingsAndModulesMgr.getIntSettingValue("ELECTRONICPAYINVSTATUS");
        try {
            String sqlString = "select IH.INVOICEHEADER_ID, " +
            		"       IH.INVOICENUMBER, " +
            		"\t\t\t (" + getSQLForOpenAmountForInvoice("IH.INVOICEHEADER_ID") + ")" +
            		"   from INVOICEHEADER IH " +
            		" where IH.BILLTOCUSTOMER_LINK_ID = ? " +
            		"   and IH.STATUS_ID = ? " +
            		"   and IH.INVOICEDATE <= ? " +
            		"\t\tand IH.DOCUMENTTYPE = ? ";
            // When the ELECTRONICPAYINVSTATUS setting is 1, only invoices with an AR transaction
            // that is on a statement line qualify.
            if (electronicPayInvStatus== 1) {
            
	            sqlString += " and exists(select 1 " +
	            			 "from ARTRANSACTION ART3, STATEMENTLINE SL " +
	            			 " where " +
	            			 "  ART3.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
	            			 " and SL.ARTRANSACTION_ID = ART3.ARTRANSACTION_ID)";
            }
            stmt = conn.prepareStatement(sqlString);
            long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", this.getSession().getLocale());
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, statusSettledInvoiceID);
            // Today's date at midnight from LocalDate.now(), so invoices dated later than today
            // are left out.
            stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));            
            stmt.setInt(idx, 1);
			rs = stmt.executeQuery();
            while (rs.next()) {
            idx = 1;
            InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
            ih.setInvoiceNumber(rs.getLong(idx++));
            ih.setPayThisAmount(rs.getDouble(idx++));
            invoiceList.add(ih);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
            DbUtils.close(rs, stmt);
        }
    	return invoiceList;
    }

	/**
	 * Per statement (document type 2 with status code 2 of type ST, dated up to today) of the
	 * customer, sums the open part of its open debit AR transactions. Amount minus applied amount
	 * is summed overall, for the finance charge case (type number 3 on a line of type 13), and for
	 * usage 5.
	 */
	public List<StatementAmountsDTO> getStatementOpenAmounts(long customerId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatementAmountsDTO> statementList = new ArrayList<StatementAmountsDTO>();
		try {
			String sqlString = "select IH.INVOICEHEADER_ID,\n" +
					"       IH.INVOICENUMBER,\n" +
					"       sum(DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT),\n" +
					"       sum(case\n" +
					"             when ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ? then\n" +
					"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
					"             else\n" +
					"              0\n" +
					"           end) SUMFINANCECHARGE,\n" +
					"       sum(case\n" +
					"             when ART.USAGE = ? then\n" +
					"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
					"             else\n" +
					"              0\n" +
					"           end) SUMNFS\n" +
					"  from ARTRANSACTION DEBIT_AR\n" +
					"  join ARTRANSACTIONTYPE ART\n" +
					"    on DEBIT_AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
					"  join STATEMENTLINE SL\n" +
					"    on DEBIT_AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
					"  join INVOICEHEADER IH\n" +
					"    on SL.INVOICEHEADER_ID = DEBIT_AR.INVOICEHEADER_ID\n" +
					" where DEBIT_AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
					"   and DEBIT_AR.DEBITCREDIT = 'D'\n" +
					"   and DEBIT_AR.ISOPEN_YN = 'Y'\n" +
					"   and ((ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ?) or\n" +
					"       ART.USAGE = ?)\n" +
					"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
					"   and IH.STATUS_ID = ?\n" +
					"   and IH.INVOICEDATE <= ?\n" +
					"   and IH.DOCUMENTTYPE = ?\n" +
					" group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER\n";
			stmt = conn.prepareStatement(sqlString);
			long statusProcessedStatementID = appServerCache.getStatusID(
					"ST", "2", getSession().getLocale());
			// parameter index
			int idx = 1;
			// The same three values fill the two CASE expressions and then the where clause. The
			// six binds therefore repeat 3, 13, 5.
			stmt.setInt(idx++, 3);
			stmt.setInt(idx++, 13);
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 3);
			stmt.setInt(idx++, 13);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, statusProcessedStatementID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setInt(idx, 2);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StatementAmountsDTO statementAmounts = new StatementAmountsDTO();
				statementAmounts.setInvoiceHeaderID(rs.getLong(idx++));
				statementAmounts.setInvoiceNumber(rs.getLong(idx++));
				statementAmounts.setPayThisAmount(rs.getDouble(idx++));
				statementAmounts.setFinanceChargeAmount(rs.getDouble(idx++));
				statementAmounts.setNotSufficientFundsAmount(rs.getDouble(idx));
				statementList.add(statementAmounts);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statementList;
	}

	/**
	 * Loads the header, business unit, plant, address, customer and currency data for each listed
	 * invoice, reading the 46 columns strictly in select order.
	 */
	public List<InvoiceHeader> loadInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		try {
			String sqlString = getSqlStatementForInvoiceInfoForTeapps(invoiceHeaderIDList);
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			// Only two parameters are bound: the dialog code and the characteristic code used for
			// the comment flexfield. The ID filter is built from the list values themselves.
			stmt.setString(index++, "BusinessUnit");
			stmt.setString(index, CharacteristicCode.TEAPPS.getName());
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader();
				invoiceHeader.setID(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				long parentInvoiceHeaderID = rs.getLong(index++);
				// A NULL parent is left unset on the header instead of being stored as 0.
				if (!rs.wasNull()) {
					invoiceHeader.setParentInvoiceHeaderID(parentInvoiceHeaderID);
				}
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				invoiceHeader.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPaymentTermsDescription(rs.getString(index++));
				invoiceHeader.setCurrency(new Currency(rs.getLong(index++)));
				invoiceHeader.getCurrency().setCode(rs.getString(index++));
				invoiceHeader.setPurchaseOrder(rs.getString(index++));
				// INV_COMMENT is the business unit's flexfield text when it exists, otherwise the
				// invoice's own comments.
				invoiceHeader.setInvoiceComments(rs.getString(index++));
				invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setVatNumber(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().setILNNumber(rs.getLong(index++));
				invoiceHeader.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet2(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setZipCode(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setCity(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setBillToCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().setName(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setNumber(rs.getLong(index++));
				invoiceHeader.setStreet1(rs.getString(index++));
				invoiceHeader.setStreet2(rs.getString(index++));
				invoiceHeader.setZipCode(rs.getString(index++));
				invoiceHeader.setCity(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setDeltoCustVATNumber(rs.getString(index++));
				invoiceHeader.setRequisitionNumber(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setLanguage(new Language(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getLanguage().setCode(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setIlnNumber(rs.getLong(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				invoiceHeader.setCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getCustomer().setEdiMethod(rs.getInt(index++));
				invoiceHeader.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
				invoiceHeader.getCustomer().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(index++));
				invoiceHeader.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
				invoiceHeader.getCurrency().setDecimals(rs.getInt(index++));
				invoiceHeader.setOgm(rs.getString(index));
				invoiceList.add(invoiceHeader);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	/**
	 * INVOICEFREQUENCY, extra info, currency, business unit, plant, plant address, bill-to
	 * customer, both countries and the bill-to language are inner joins, so an invoice missing any
	 * of them returns no row. EDI info, billing info and the delivery customer are outer joins and
	 * may come back NULL.
	 */
	private String getSqlStatementForInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) {
		return "select IH.INVOICEHEADER_ID,\n" +
				"       IH.INVOICENUMBER,\n" +
				"       IH.PARENTINVOICEHEADER_ID,\n" +
				"       IH.TOTALAMOUNTEXCLVAT,\n" +
				"       IH.INVOICEFREQUENCY_ID,\n" +
				"       IFR.INVOICEFREQUENCYNUMBER,\n" +
				"       IH.INVOICEDATE,\n" +
				"       IE.PAYMENTTERMSDESCRIPTION,\n" +
				"\t\t\t IH.CURRENCY_ID,\n" +
				"       CY.CODE,\n" +
				"       IH.PURCHASEORDER,\n" +
				"       NVL((select DF.STRINGVALUE\r\n" +
				"             from DIALOGFLEXFIELDS DF\r\n" +
				"             left outer join CHARACTERISTIC C\r\n" +
				"               on C.CHARACTERISTIC_ID = DF.CHARACTERISTIC_ID\r\n" +
				"             left outer join CHARACTERISTIC_DESC CD\r\n" +
				"               on CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" +
				"              and CD.LANGUAGE_ID = LB.LANGUAGE_ID, DIALOGS D,\r\n" +
				"            BUSINESSUNIT BU\r\n" +
				"            where DF.DIALOG_ID = D.DIALOG_ID\r\n" +
				"              and D.CODE = ?\r\n" +
				"              and DF.ENTITY_ID = BU.BUSINESSUNIT_ID\r\n" +
				"              and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" +
				"              and C.CODE = ?), IH.INVOICECOMMENTS) INV_COMMENT,\r\n" +
				"       IH.INVOICEBUSINESSUNIT_ID,\n" +
				"       IBU.VATNUMBER,\n" +
				"       IBU.ILNNUMBER,\n" +
				"       IBU.PLANT_ID,\n" +
				"       IBU.DESCRIPTION,\n" +
				"\t\t\t P.NAME,\n" +
				"       P.ADDRESS_ID,\n" +
				"       PA.STREET,\n" +
				"       PA.STREET2,\n" +
				"       PA.ZIPCODE,\n" +
				"       PA.CITY,\n" +
				"       P.COUNTRY_ID,\n" +
				"       CP.CODE,\n" +
				"       IH.BILLTOCUSTOMER_LINK_ID,\n" +
				"       BTC.NAME,\n" +
				"       BTC.CUSTOMERNUMBER,\n" +
				"       IH.STREET,\n" +
				"       IH.STREET2,\n" +
				"       IH.ZIPCODE,\n" +
				"       IH.CITY,\n" +
				"\t \t\t CB.COUNTRY_ID,\n" +
				"       CB.CODE,\n" +
				"       IE.DELTOCUSTVATNUMBER,\n" +
				"       CEI.REQUISITIONNUMBER,\n" +
				"\t\t\t LB.LANGUAGE_ID,\n" +
				"       LB.CODE,\n" +
				"       BTC.ILNNUMBER,\n" +
				"       IH.PAYTHISAMOUNT,\n" +
				"\t\t\t IH.DELTOCUSTOMER_LINK_ID,\n" +
				"       DELC.EDIMETHOD,\n" +
				"       CBI.SENDINVOICEBY,\n" +
				"\t\t\t CY.INVOICEAMOUNTDECIMALS,\n" +
				"\t\t\t CY.DECIMALS, \t\t\t IE.OGM\n" +
				"  from INVOICEHEADER IH\n" +
				"  join INVOICEFREQUENCY IFR\n" +
				"    on IH.INVOICEFREQUENCY_ID = IFR.INVOICEFREQUENCY_ID\n" +
				"  join INVOICEHEADEREXTRAINFO IE\n" +
				"    on IH.INVOICEHEADER_ID = IE.INVOICEHEADER_ID\n" +
				"  join CURRENCY CY\n" +
				"    on IH.CURRENCY_ID = CY.CURRENCY_ID\n" +
				"  join BUSINESSUNIT IBU\n" +
				"    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n" +
				"  join PLANT P\n" +
				"    on IBU.PLANT_ID = P.PLANT_ID\n" +
				"  join ADDRESS PA\n" +
				"    on P.ADDRESS_ID = PA.ADDRESS_ID\n" +
				"  join CUSTOMER BTC\n" +
				"    on IH.BILLTOCUSTOMER_LINK_ID = BTC.CUSTOMER_ID\n" +
				"\tjoin COUNTRY CP\n" +
				"    on P.COUNTRY_ID = CP.COUNTRY_ID\n" +
				"  join COUNTRY CB\n" +
				"    on BTC.COUNTRY_ID = CB.COUNTRY_ID\n" +
				"  left outer join CUSTOMEREDIINFO CEI\n" +
				"    on CEI.CUSTOMER_ID = BTC.CUSTOMER_ID\n" +
				"  join LANGUAGES LB\n" +
				"    on BTC.LANGUAGE_ID = LB.LANGUAGE_ID\n" +
				"\tleft outer join CUSTOMERBILLINGINFO CBI\n" +
				"    on IH.DELTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID\n" +
				"  left outer join CUSTOMER DELC\n" +
				"    on IH.DELTOCUSTOMER_LINK_ID = DELC.CUSTOMER_ID\n" +
				"\twhere " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
	}

	/**
	 * Delivery customer of the invoice behind the AR transaction. It goes through the
	 * transaction's invoice ID first, then through its invoice number against document type 1.
	 */
	public long getDelToCustomerID(long arTransactionID) throws ServerArchipelException {
		long delToCustomerID = -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Selecting from DUAL always yields one row. When neither subquery finds an invoice,
			// getLong reads the NULL as 0 and 0 is returned; -1 remains only when the query fails
			// and the handler returns.
			String sqlStatement = "select COALESCE((select IH.DELTOCUSTOMER_LINK_ID\n" +
					"                  from INVOICEHEADER IH, ARTRANSACTION AR\n" +
					"                 where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID\n" +
					"                   and AR.ARTRANSACTION_ID = ?),\n" +
					"                (select IH.DELTOCUSTOMER_LINK_ID\n" +
					"                   from INVOICEHEADER IH, ARTRANSACTION AR\n" +
					"                  where IH.INVOICENUMBER = AR.INVOICENUMBER\n" +
					"                    and AR.ARTRANSACTION_ID = ?\n" +
					"                    and IH.DOCUMENTTYPE = ?))\n" +
					"  from DUAL\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, arTransactionID);
			stmt.setLong(2, arTransactionID);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				delToCustomerID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delToCustomerID;

	}

	/**
	 * Overwrites the tax status and the error text of the invoice's extra info. A null error
	 * clears the stored text.
	 */
	public void updateTaxStatusAndError(long invoiceHeaderID, int taxStatus, String error) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// @formatter:off
			String sqlStatement =	"update INVOICEHEADEREXTRAINFO IHEI " 								+
										"\t\tset IHEI.TAXSTATUS = ?,  " + "\t\t\tIHEI.ERROR = ? "  		+
									" where IHEI.INVOICEHEADER_ID = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, taxStatus);
			stmt.setString(index++, error);
			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* This is used for checking if prep or emblem charge must be discarded on first invoice
	 * @return true if the customer has no invoice of the checked type outside the excluded status
	 * and the field NOPREPCHARGE1STINVOICE or NOEMBLEMCHARGE1STINVOICE is checked. False otherwise
	 */
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstInvoice(long customerID, boolean prepOrEmblemCharge)
			throws ServerArchipelException {
		// The invoice part yields at most one not-excluded invoice of type 1 for the customer. It
		// is right-joined on 1 = 1 to the customer's garment charges row, so that row survives
		// when there is no invoice and INVOICE_ID is then NULL. With no charges row at all the
		// result is empty and false is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// @formatter:off
			String sqlStatement = 
					"select INVOICE_ID, NO_CHARGE "																												+
					"  from (select IH.INVOICEHEADER_ID as INVOICE_ID "  																			+
					"          from INVOICEHEADER IH "  																												+
					"         where IH.INVOICETYPE = ? "  																										+
					"           and IH.STATUS_ID != ? "  																											+
					"           and IH.DELTOCUSTOMER_LINK_ID = ? "  																							+
					"           fetch first row only) TABLE1 " + " right join " 			 																					+
					"(select " + (prepOrEmblemCharge?" CGC.NOEMBLEMCHARGE1STINVOICE ":" CGC.NOPREPCHARGE1STINVOICE ")+" as NO_CHARGE " 	+
					"               from CUSTOMERGARMENTCHARGES CGC "  																									+
					"              where CGC.CUSTOMER_ID = ?) TABLE2 "  																									+           
					"         on 1 = 1 ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Invoice type 1 and the ID of status code 3 (the status excluded from counting as a prior
			// invoice); the same customer ID then fills both the invoice and the charges filter.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "3", getSession().getLocale()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				// A NULL INVOICE_ID reads as 0, meaning the customer has no prior invoice, and
				// only then can the flag make the result true.
				long invoiceID = rs.getLong(index++);
				boolean hasToDiscardCharge = rs.getBoolean(index++);
				return invoiceID == 0 && hasToDiscardCharge;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True when no invoice of the route control has tax status 3, 1 or 0. A route control without
	 * invoices also gives true, because the count is 0.
	 */
	public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select count(1)\n" +
					"  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\n" +
					" where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n" +
					"   and IH.ROUTECONTROL_ID = ?\n" +
					"   and IHE.TAXSTATUS in (?, ?, ?)";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, selectedRouteControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 1);
			stmt.setInt(4, 0);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) == 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	// true if the route has invoices and every one of them has one of the completed tax statuses
	public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = " select count(*), "
					+ "        sum(case "
					+ "              when IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? then "
					+ "               1 "
					+ "              else "
					+ "               0 "
					+ "            end) "
					+ "   from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE "
					+ "  where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID "
					+ "    and IH.ROUTECONTROL_ID = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, selectedRouteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Example: 4 invoices, all with status 2, 4 or 5, give count 4 and sum 4, so true.
				// Zero invoices give false even though both values agree.
				return (rs.getInt(1) > 0 && rs.getInt(1) == rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True when any non-cancelled invoice of the listed route controls has a tax status other than
	 * 2 or 5. One "?" per route control precedes the status and the two tax values.
	 */
	public boolean existsInvoiceNotSuccessfullyTaxed(final List<RouteControl> routeList) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String sqlStatement = "select count(*) "
					+ "  from INVOICEHEADER ih "
					+ "  join INVOICEHEADEREXTRAINFO ihe on ihe.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "
					+ " where ih.ROUTECONTROL_ID in (" + getParams(routeList.size()) + ")"
					+ "    and ih.STATUS_ID != ? "
					+ "   and ihe.TAXSTATUS not in (?, ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (RouteControl rc : routeList) {
				stmt.setLong(idx++, rc.getID());
			}

			// Facturile Anulate sunt excluse din interogare
			long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			stmt.setLong(idx++, statusInvoiceCancelled);

			stmt.setInt(idx++, 2);

			stmt.setInt(idx++, 5);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);

		}

		return result;
	}

	/**
	 * Sets the tax status of the route control's invoices. With routeOnlyDeliveryInvoices true,
	 * every invoice is updated; otherwise only those whose tax status is 0 or 2.
	 */
	public void updateTaxStatusForRouteControlID(final long routeControlID, final int taxStatus, final boolean routeOnlyDeliveryInvoices)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
					+ "   set IHE.TAXSTATUS = ? "
					+ " where IHE.INVOICEHEADER_ID in "
					+ "        (select IH.INVOICEHEADER_ID "
					+ "          from INVOICEHEADER IH "
					+ "         where IH.ROUTECONTROL_ID = ?) " 
					+ (routeOnlyDeliveryInvoices? "" : "\tand IHE.TAXSTATUS in (?,?)");

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setInt(idx++, taxStatus);
			stmt.setLong(idx++, routeControlID);

			// These two values are bound only when the "in (?,?)" condition was appended above.
			if (!routeOnlyDeliveryInvoices) {

				stmt.setInt(idx++, 0);

				stmt.setInt(idx, 2);
			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Among the route control's invoices with tax status 0 or 2, sets 5 on those without any
	 * extended line and 4 on the rest.
	 */
	public void updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(final long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
					+ "   set IHE.TAXSTATUS = case "
					+ "                          when not exists "
					+ "                                  (select 1 "
					+ "                                    from INVOICELINE IL "
					+ "                                   where IL.INVOICEHEADER_ID = "
					+ "                                         IHE.INVOICEHEADER_ID "
					+ "                                     and IL.EXTEND = ?) then "
					+ "                           ? "
					+ "                          else "
					+ "                           ? "
					+ "                        end "
					+ "  where IHE.INVOICEHEADER_ID in "
					+ "       (select IH.INVOICEHEADER_ID "
					+ "          from INVOICEHEADER IH "
					+ "         where IH.ROUTECONTROL_ID = ?) "
					+ "   and IHE.TAXSTATUS in (?, ?)";

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(idx++, "Y"); // extend

			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 4);

			stmt.setLong(idx++, routeControlID);

			stmt.setInt(idx++, 0);

			stmt.setInt(idx++, 2);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Replaces the invoice comments and internal remark and stamps the session user and the
	 * current time.
	 */
	public void updateInvoiceCommentsForCredit(final String invoiceComment, final String internalRemark, final long invoiceHeaderID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update INVOICEHEADER IH "
					+ "   set IH.INVOICECOMMENTS = ?, IH.INTERNALREMARK = ?, IH.TIMESTAMP = ?, IH.Systemuser_Id = ? "
					+ " where IH.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, invoiceComment);
			stmt.setString(index++, internalRemark);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());

			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(stmt);

		}

	}

	/**
	 * Invoice date of the invoice credited by the given invoice, found through its
	 * CREDITEDINVOICEHEADER_ID. Null when the invoice credits nothing.
	 */
	public java.sql.Date getCreditInvoiceDate(final long invoiceHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date ciDate = null;

		try {

			String sqlStatement = "select IH.INVOICEDATE "
					+ "   from INVOICEHEADER IH "
					+ "   join INVOICEHEADER A "
					+ "     on IH.INVOICEHEADER_ID = A.CREDITEDINVOICEHEADER_ID "
					+ "    and A.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				ciDate = rs.getDate(1);
			}

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return ciDate;
	}

	public void updateOpenPaymentValueUsed(long invoiceHeaderID, double openPaymentValueUsed) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI"
					+ " set IHEI.OPENPAYMENTVALUEUSED = ?"
					+ " where IHEI.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(1, openPaymentValueUsed);
			stmt.setLong(2, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Orders the lines' tax area IDs with NULL turned into -1 and keeps the smallest. A negative
	 * smallest value means at least one line lacks a tax area; for example, 15 and NULL give -1,
	 * so true. An invoice without extra-info lines also gives true.
	 */
	public boolean existNullTaxAreaIdsForInvoiceLines(final long invoiceHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select * \r\n"
					+ " from (select nvl(ILEI.TAXAREAID, -1)\r\n"
					+ "        from INVOICELINEEXTRAINFO ILEI, INVOICELINE IL\r\n"
					+ "       where ILEI.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
					+ "         and IL.INVOICEHEADER_ID = ?\r\n"
					+ "       order by 1 asc)\r\n"
					+ " where ROWNUM < 2\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return true;
			}

			return rs.getLong(1) < 0L;

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Sets one tax status on all listed invoices. The placeholders from
	 * prepareConditionsForSqlInSplitted are bound in list order after the status.
	 */
	public void updateIHExtraInfoForInvoicesWithNoExtendedLines(final List<Long> noExtendedInvoiceLineHeaders, boolean isUsedForInvoicing)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = " update INVOICEHEADEREXTRAINFO IHEI\r\n"
					+ "    set IHEI.TAXSTATUS = ?\r\n"
					+ "  where "
					+ prepareConditionsForSqlInSplitted("IHEI.INVOICEHEADER_ID", noExtendedInvoiceLineHeaders.size());

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// 2 - pentru a fi considerate la facturare, altfel 5
			stmt.setInt(idx++, isUsedForInvoicing ? 2 : 5);
			for (long ihID : noExtendedInvoiceLineHeaders) {
				stmt.setLong(idx++, ihID);
			}

			stmt.executeUpdate();

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(stmt);
		}
	}

	/**
	 * Earliest invoice date of the invoice's delivery customer from the date of this invoice on,
	 * counting other settled document-type-1 invoices that are not credits and have a positive AR
	 * transaction. Null when none qualifies.
	 */
	public Date getOldestSettledInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;

		try {

			String sqlStatement = getSqlOldestSettledInvoiceDate();

			stmt = con.prepareStatement(sqlStatement);
			setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);

			rs = stmt.executeQuery();

			if (rs.next()) {

				foundInvoiceDate = rs.getDate(1);
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return foundInvoiceDate;
	}

	/**
	 * Shared with updateFirstServiceDate. Its three placeholders are the excluded invoice, the
	 * minimum date and the customer. An invoice counts if it is not credited (0), or partly
	 * credited (3) while still holding a relevant line that is not credited.
	 */
	private String getSqlOldestSettledInvoiceDate() {

		return "     select min(IH.INVOICEDATE) "
				+ "      from INVOICEHEADER IH "
				+ "      join STATUS S on S.STATUS_ID = IH.STATUS_ID and S.CODE = '2' "
				+ "      join ARTRANSACTION AR on AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and AR.AMOUNT > 0 "
				+ "     where IH.DOCUMENTTYPE = 1 "
				+ "       and IH.CREDITEDINVOICEHEADER_ID is null "
				+ "       and IH.INVOICEHEADER_ID != ? "
				+ "       and IH.INVOICEDATE >= ? "
				+ "       and IH.DELTOCUSTOMER_LINK_ID = ? "
				+ "       and (IH.CREDITED = 0 "
				+ "            or IH.CREDITED = 3 and exists ("
				+ getSqlCheckRelevantNonCreditedLinesInInvoice("IH.INVOICEHEADER_ID")
				+ "        ))";
	}

	/**
	 * Binds the three placeholders of getSqlOldestSettledInvoiceDate and returns 4, the index of
	 * the next placeholder, so a caller can append its own.
	 */
	private int setStmtOldestSettledInvoiceDate(PreparedStatement stmt, InvoiceHeader invoiceHeader)
			throws ServerArchipelException, SQLException {

		int idx = 1;
		stmt.setLong(idx++, invoiceHeader.getID());
		stmt.setDate(idx++, invoiceHeader.getInvoiceDate());
		stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
		return idx;
	}

	/**
	 * Same rule as getOldestSettledInvoiceDate, but over the invoices of every customer on the
	 * contract. It is filtered by status code '2' through a join rather than a status ID.
	 */
	public Date getOldestInvoiceDateForAllContractCustomers(long contractID, long invoiceHeaderID, Date invoiceDate)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;

		try {

			sqlStatement = "select min(IH.INVOICEDATE) "
					+ " from CONTRACTCUSTOMER CC "
					+ " join INVOICEHEADER IH "
					+ "   on IH.DELTOCUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
					+ " join ARTRANSACTION ART "
					+ "   on ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
					+ " join STATUS S "
					+ "   on S.STATUS_ID = IH.STATUS_ID"
					+ " where CC.CONTRACT_ID = ? "
					+ "  and S.CODE = '2' "
					+ "  and IH.INVOICEDATE >= ? "
					+ "  and IH.DOCUMENTTYPE = 1 "
					+ "  and ART.AMOUNT > 0 "
					+ "  and IH.INVOICEHEADER_ID != ? "
					+ "  and IH.CREDITEDINVOICEHEADER_ID is null "
					+ "  and (IH.CREDITED = 0 "
					+ "       or IH.CREDITED = 3 and exists ("
					+ getSqlCheckRelevantNonCreditedLinesInInvoice("IH.INVOICEHEADER_ID") + "   ))";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return foundInvoiceDate;
	}

	/**
	 * Sets the invoice totals from its lines: the total excluding VAT from the extended lines except tax (18) and
	 * rounding (14) lines, the amount to pay from all extended lines.
	 */
	public void updateInvoiceTotalsFromLines(long invoiceHeaderID) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER IH set "
				+ "IH.TOTALAMOUNTEXCLVAT = (select nvl(sum(IL.AMOUNT + nvl(IL.ADJUSTEDAMOUNT, 0)), 0) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "and IL.EXTEND = 'Y' and IL.INVOICELINETYPE_ID not in (18, 14)), "
				+ "IH.PAYTHISAMOUNT = (select nvl(sum(IL.AMOUNT + nvl(IL.ADJUSTEDAMOUNT, 0)), 0) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "and IL.EXTEND = 'Y'), IH.SYSTEMUSER_ID = ?, IH.TIMESTAMP = ? where IH.INVOICEHEADER_ID = ?",
				getSysUserID(), new java.sql.Timestamp(System.currentTimeMillis()), invoiceHeaderID);
	}

	/** @return the depot of the route of the invoice's route control, 0 when none */
	public long getDepotIDOfInvoice(long invoiceHeaderID) throws ServerArchipelException {
		// Walks invoice to route control to route.
		return BillingSql.longValue("select R.DEPOT_ID from INVOICEHEADER IH join ROUTECONTROL RC on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID "
				+ "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where IH.INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** Makes the invoices children of the parent (consolidated) invoice; the parent becomes its own parent. */
	public void updateParentInvoiceHeader(List<Long> childInvoiceHeaderIDs, long parentInvoiceHeaderID) throws ServerArchipelException {
		// The parent is updated first and on its own, so it is set even when the child list is
		// empty.
		BillingSql.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = ? where INVOICEHEADER_ID = ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
		if (!childInvoiceHeaderIDs.isEmpty()) {
			// The in-list is built by BillingSql.marks for the children; an empty list skips this
			// update.
			BillingSql.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = ? where INVOICEHEADER_ID in (" + BillingSql.marks(childInvoiceHeaderIDs) + ")",
					BillingSql.params(childInvoiceHeaderIDs, parentInvoiceHeaderID));
		}
	}

	/**
	 * IDs of the invoices of the selection, for their cleanup: status (by code), invoice date, period end up to toDate,
	 * cluster, invoice frequency, business unit and invoice job schedule (each when given, i.e. above 0), document type 1
	 * with the delivery customer's number in the range and/or document type 3 with the client's number in the range.
	 */
	public List<Long> getInvoiceIDsForCleanup(String statusCode, java.util.Date invoiceDate, java.util.Date toDate, long clusterID, long invoiceFrequencyID,
			long businessUnitID, long invoiceJobScheduleID, boolean customerInvoices, long minCustomerNumber, long maxCustomerNumber, boolean clientInvoices,
			long minClientNumber, long maxClientNumber) throws ServerArchipelException {
		// With neither kind of invoice asked for, no query is run.
		if (!customerInvoices && !clientInvoices) {
			return new ArrayList<>();
		}
		// STATUS_ID_OF_CODE is an inherited fragment with a placeholder, filled by the status code
		// added to params first. Every later optional filter appends its parameter in the same
		// order as its SQL.
		StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
				+ "left outer join INVOICEHEADERCLIENT IHC on IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "left outer join CLIENT CL on CL.CLIENT_ID = IHC.CLIENT_LINK_ID where IH.STATUS_ID = " + STATUS_ID_OF_CODE);
		List<Object> params = new ArrayList<>();
		params.add(statusCode);
		if (invoiceDate != null) {
			sql.append(" and IH.INVOICEDATE = ?");
			params.add(new java.sql.Date(invoiceDate.getTime()));
		}
		if (toDate != null) {
			sql.append(" and IH.ENDDATE <= ?");
			params.add(new java.sql.Date(toDate.getTime()));
		}
		if (clusterID > 0) {
			sql.append(" and IH.CLUSTER_ID = ?");
			params.add(clusterID);
		}
		if (invoiceFrequencyID > 0) {
			sql.append(" and IH.INVOICEFREQUENCY_ID = ?");
			params.add(invoiceFrequencyID);
		}
		if (businessUnitID > 0) {
			sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
			params.add(businessUnitID);
		}
		if (invoiceJobScheduleID > 0) {
			sql.append(" and IH.INVOICEJOBSCHEDULE_ID = ?");
			params.add(invoiceJobScheduleID);
		}
		// With both kinds the condition reads "((doc type 1 and customer range) or (doc type 3 and
		// client range))". With only one, the outer brackets hold just that part.
		sql.append(" and (");
		if (customerInvoices) {
			sql.append("(IH.DOCUMENTTYPE = 1 and C.CUSTOMERNUMBER between ? and ?)");
			params.add(minCustomerNumber);
			params.add(maxCustomerNumber);
		}
		if (clientInvoices) {
			// The client number comes from the outer-joined CLIENT. Invoices without a client row
			// have a NULL number and never satisfy this half.
			sql.append(customerInvoices ? " or " : "").append("(IH.DOCUMENTTYPE = 3 and CL.CLIENTNUMBER between ? and ?)");
			params.add(minClientNumber);
			params.add(maxClientNumber);
		}
		sql.append(") order by IH.INVOICEHEADER_ID");
		return BillingSql.list(sql.toString(), rs -> rs.getLong(1), params.toArray());
	}

	/** @return the IDs of the children of the (consolidated) invoice */
	public List<Long> getChildInvoiceIDs(long parentInvoiceHeaderID) throws ServerArchipelException {
		// The parent is excluded because updateParentInvoiceHeader makes it its own parent.
		return BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?",
				rs -> rs.getLong(1), parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/**
	 * Rows for the revenue export of the invoices: invoice number, invoice date, start and end date, delivery customer
	 * number and name, invoice business unit code, currency code, total excluding VAT, amount to pay.
	 */
	public List<Object[]> getRevenueExportRows(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// An empty list returns at once, so no "in ()" is built.
		if (invoiceHeaderIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Each row becomes an Object[] of ten values in select order. Business unit and currency
		// are outer-joined, so their codes may be null.
		return BillingSql.list("select IH.INVOICENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, C.CUSTOMERNUMBER, C.NAME, BU.CODE, CU.CODE, "
				+ "IH.TOTALAMOUNTEXCLVAT, IH.PAYTHISAMOUNT from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
				+ "left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
				+ "left outer join CURRENCY CU on CU.CURRENCY_ID = IH.CURRENCY_ID where IH.INVOICEHEADER_ID in (" + BillingSql.marks(invoiceHeaderIDs)
				+ ") order by IH.INVOICENUMBER", rs -> new Object[] { rs.getLong(1), rs.getDate(2), rs.getDate(3), rs.getDate(4), rs.getLong(5),
						rs.getString(6), rs.getString(7), rs.getString(8), rs.getDouble(9), rs.getDouble(10) }, invoiceHeaderIDs.toArray());
	}

	/** Records that the invoice was reported to the Hungarian tax authority, so the scheduler does not report it again. */
	public void markHUTaxExported(long invoiceHeaderID) throws ServerArchipelException {
		// getInvoicesForSchedulerHUTaxExport skips any invoice that has a row here.
		BillingSql.update("insert into INVOICEHEADERTAXEXPORT (INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)", invoiceHeaderID,
				getSysUserID(), new java.sql.Timestamp(System.currentTimeMillis()));
	}

	/** The not cancelled invoices (document type 1) of the route control, as ids only. */
	public List<InvoiceHeader> getInvoiceIDsForRouteControl(long routeControlID) throws ServerArchipelException {
		// The "3" passed after the route control fills STATUS_ID_OF_CODE, so invoices with status
		// code 3 are left out.
		return BillingSql.list("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.ROUTECONTROL_ID = ? and IH.DOCUMENTTYPE = 1 "
				+ "and IH.STATUS_ID <> " + STATUS_ID_OF_CODE, rs -> new InvoiceHeader(rs.getLong(1)), routeControlID, "3");
	}

	// obtain customer number and invoice number for invoices whose customer
	// requires a PO and that have no PO
	public List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices) throws ServerArchipelException {

		if (ABSCollectionsUtils.isEmpty(invoices)) {
			return new ArrayList<DTONumber>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();

		try {

			// Only invoices whose delivery customer has POREQUIRED = 1 and whose PURCHASEORDER is
			// NULL are returned. An empty purchase order string that is not NULL does not count as
			// missing here.
			sqlStatement = "select C.CUSTOMERNUMBER, IH.INVOICENUMBER "
					+ "  from INVOICEHEADER IH "
					+ " inner join CUSTOMER C "
					+ "    on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
					+ " where " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoices.size())
					+ "   and C.POREQUIRED = 1"
					+ "   and IH.PURCHASEORDER is null";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			for (int j = 0; j < invoices.size(); j++) {
				stmt.setLong(index++, invoices.get(j).getID());
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return result;
	}

	// true when every invoice line of the route is marked as not extended
	public boolean hasRouteOnlyDeliveryInvoices(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {

			// Total line count of the route control minus its non-extended lines. Zero means every
			// line is non-extended; a route control without any line also yields 0 and so true.
			sqlStatement = "select ((select count(*)\n"
					+ "           from INVOICEHEADER IH, INVOICELINE IL\n"
					+ "          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
					+ "            and IH.ROUTECONTROL_ID = ?) -\n"
					+ "       (select count(*)\n"
					+ "           from INVOICEHEADER IH, INVOICELINE IL\n"
					+ "          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
					+ "            and IH.ROUTECONTROL_ID = ?\n"
					+ "            and IL.EXTEND = ?))\n" 
					+ "  from DUAL\n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx, "N");

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return rs.getInt(1) == 0;

		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Route number for the route control's invoices whose adjustment reason has CANCELINVOICE 4.
	 * Returns -1 when none matches; with several matches the first row wins.
	 */
	public int getRouteNumberForCancelInvoiceMoveToSelectedDay(final long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try {

			sqlStatement = " select R.ROUTENUMBER "
					+ "     from INVOICEHEADER IH "
					+ "     join ROUTECONTROL RC "
					+ "       on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID "
					+ "     join ROUTE R "
					+ "       on R.ROUTE_ID = RC.ROUTE_ID "
					+ "    where IH.ROUTECONTROL_ID = ? "
					+ "      and IH.ADJUSTMENTREASON_ID in "
					+ "          (select RS.REASONCODE_ID "
					+ "             from REASONCODE RS "
					+ "            where RS.CANCELINVOICE = ?)";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx, 4); // cancel invoice, move to selected day

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return -1;
			}

			return rs.getInt(1);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return -1;
	}

	// return unsettled invoice numbers for a specified route stop driven
	// after the first visited date
	public List<String> getUnsettledInvoices(long routeStopID, Date firstVisitedDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();

		try {

			// Status code 1 of type IN, and only route controls driven strictly after the first
			// visited date.
			sqlStatement = "select IH.INVOICENUMBER\r\n"
					+ "  from ROUTECONTROL RC, STOP ST, INVOICEHEADER IH\r\n"
					+ " where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ "   and IH.STOP_ID = ST.STOP_ID\r\n"
					+ "   and IH.STATUS_ID = ?\r\n"
					+ "   and ST.ROUTESTOP_ID = ?\r\n"
					+ "   and RC.DRIVINGDATE > ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setLong(idx++, routeStopID);
			stmt.setDate(idx, firstVisitedDate);

			rs = stmt.executeQuery();
			// The fetch size is set after execution, so it applies to the later round trips of
			// this result set.
			rs.setFetchSize(100);

			while (rs.next()) {
				result.add(rs.getString(1));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns one row per matched invoice line or invoice for the given stops and route controls.
	 * Rental lines (type 1) matched to a requested wearer inventory come first. Next are lines of
	 * wearer employments whose requested inventory was not matched exactly. Last comes one row per
	 * invoice of a stop and route control that has neither, using its lowest line ID and line
	 * number 1.
	 */
	public List<InvoiceForRouteStopDTO> getInvoicesForRouteStop(List<String> stopIds, List<String> routeControlIds, List<String> wearerInvIds)
			throws ServerArchipelException 
	{
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<InvoiceForRouteStopDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try
		{
			// The string IDs are parsed to numbers before they are put into the SQL. A non-numeric
			// entry throws NumberFormatException before any query runs.
			List<Long> stopIdValues = toIdValues(stopIds);
			List<Long> routeControlIdValues = toIdValues(routeControlIds);
			List<Long> wearerInvIdValues = toIdValues(wearerInvIds);
			// Product, size and finishing method must all equal the inventory's for the first
			// view. The second view keeps the employment link but drops the exact match, so its
			// WEARERINVENTORY_ID column is NULL.
			sqlStatement = "with viewInvHWearerInvLineRent as\r\n"
					+ " (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID, WI.WEARERINVENTORY_ID, IL.INVOICELINE_ID, IL.LINENUMBER\r\n"
					+ "    from INVOICEHEADER  IH, INVOICELINE  IL,  INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT WE, WEARERINVENTORY  WI\r\n"
					+ "   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n"
					+ "     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\r\n"
					+ "     and IL.INVOICELINETYPE_ID = 1    \r\n"
					+ "     and WI.PRODUCT_ID = ILPROD.PRODUCT_LINK_ID\r\n"
					+ "     and WI.SIZEDEFINITION_ID = ILPROD.SIZEDEFINITION_LINK_ID\r\n"
					+ "     and WI.FINISHINGMETHOD_ID = ILPROD.FINISHINGMETHOD_ID\r\n"
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size())
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size())
					+ "     and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIdValues, wearerInvIdValues.size()) + ")"
					+ ", \r\n"
					+ " viewInvHWearerEmpLineRent as\r\n"
					+ " (select IH.ROUTECONTROL_ID,  IH.STOP_ID, IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID,   null as WEARERINVENTORY_ID, IL.INVOICELINE_ID,  IL.LINENUMBER\r\n"
					+ "    from INVOICEHEADER IH,INVOICELINE  IL, INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT   WE\r\n"
					+ "   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n"
					+ "     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and IL.INVOICELINETYPE_ID = 1     \r\n"
					+ "     and exists (select 1   from WEARERINVENTORY WI   where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIdValues, wearerInvIdValues.size())
					+ "     and not exists (select 1 from viewInvHWearerInvLineRent VIEW1  where  VIEW1.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID )\r\n" + ")" 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size())
					+ "), \r\n"
					+ " viewInvoiceHeader as\r\n"
					+ " (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, null WEARER_ID, null WEAREREMPLOYMENT_ID,  null as WEARERINVENTORY_ID,\r\n"
					+ "         (select min(IL.INVOICELINE_ID) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n"
					+ "         1 as LINENUMBER\r\n" 
					+ "    from INVOICEHEADER IH\r\n"
					+ "   where not exists (select 1 from viewInvHWearerInvLineRent VIEW1 where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n"
					+ "     and not exists (select 1 from viewInvHWearerEmpLineRent VIEW1   where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n"
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size()) + ") \r\n"
					+ " select * from viewInvHWearerInvLineRent\r\n union\r\n select * from viewInvHWearerEmpLineRent\r\n union\r\n select * from viewInvoiceHeader";
					
				
			// All filter values sit in the SQL text, so nothing is bound.
			stmt = con.prepareStatement(sqlStatement);
			
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			
			while (rs.next())
			{
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				// NULL wearer, employment or inventory IDs, as in the fallback view, are read as
				// 0.
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return routeStopAndInvoiceLine;
	}
	
	/**
	 * For stops of the route controls that have route transactions but no invoice, returns the
	 * bill-to customer's most recent invoice (highest ID) together with that stop. The stop's
	 * customer is matched as the bill-to customer. Rows have the same shape as
	 * getInvoicesForRouteStop, with null wearer columns and line number 1.
	 */
	public List<InvoiceForRouteStopDTO> getInvoicesWhenRouteStopHasNoInvoice(List<String> stopIds,  List<String> routeControlIds) throws ServerArchipelException 
	{
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<InvoiceForRouteStopDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try
		{
			List<Long> stopIdValues = toIdValues(stopIds);
			List<Long> routeControlIdValues = toIdValues(routeControlIds);
			sqlStatement = "with viewRouteStopNoInvoices as\r\n"
					+ " (select RT.ROUTECONTROL_ID, RT.STOP_ID,count(*)\r\n"
					+ "    from ROUTETRANSACTION RT\r\n"
					+ "   where  " +  prepareConditionsForSqlInSplitted("RT.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size()) 
					+ "     and not exists (select 1\r\n" + "            from INVOICEHEADER IH\r\n"
					+ "           where IH.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n"
					+ "             and IH.STOP_ID = RT.STOP_ID)\r\n" + " group by RT.ROUTECONTROL_ID, RT.STOP_ID),\r\n"
					+ " viewNoInvoicesCust as\r\n" + " (select C.CUSTOMER_ID, vw1.ROUTECONTROL_ID, vw1.STOP_ID\r\n"
					+ "    from viewRouteStopNoInvoices vw1, STOP S, CUSTOMER C\r\n"
					+ "   where vw1.STOP_ID = S.STOP_ID\r\n"
					+ "     and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID),\r\n" + " viewMaxInvoiceHeader as\r\n"
					+ " (select IH.BILLTOCUSTOMER_LINK_ID,\r\n"
					+ "         max(IH.INVOICEHEADER_ID) MAXINVOICEHEADERID\r\n" + "    from INVOICEHEADER IH\r\n"
					+ "   where IH.BILLTOCUSTOMER_LINK_ID in\r\n" + "         (select CUSTOMER_ID from viewNoInvoicesCust)\r\n"
					+ "   group by IH.BILLTOCUSTOMER_LINK_ID)\r\n" + " select vNoInvoicesCust.ROUTECONTROL_ID,\r\n"
					+ "       vNoInvoicesCust.STOP_ID,\r\n" + "       IH.INVOICEHEADER_ID,\r\n"
					+ "       null as WEARER_ID,\r\n" + "       null WEAREREMPLOYMENT_ID,\r\n"
					+ "       null as WEARERINVENTORY_ID,\r\n"
					+ "       (select min(IL.INVOICELINE_ID)\r\n" + "          from INVOICELINE IL\r\n"
					+ "         where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n"
					+ "       1 as LINENUMBER\r\n" + "  from INVOICEHEADER        IH,\r\n"
					+ "       viewMaxInvoiceHeader VMAXINVOICE,\r\n" + "       viewNoInvoicesCust   vNoInvoicesCust\r\n"
					+ " where IH.INVOICEHEADER_ID = VMAXINVOICE.MAXINVOICEHEADERID\r\n"
					+ "   and VMAXINVOICE.BILLTOCUSTOMER_LINK_ID = vNoInvoicesCust.CUSTOMER_ID";
					
				
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return routeStopAndInvoiceLine;
	}
	
	/**
	 * Trims and parses each ID in order. An empty list gives an empty list, and a blank or
	 * non-numeric entry throws NumberFormatException.
	 */
	private static List<Long> toIdValues(List<String> ids)
	{
		List<Long> values = new ArrayList<Long>(ids.size());
		for (String id : ids)
			values.add(Long.valueOf(id.trim()));
		return values;
	}

	/**
	 * Replaces the header's lines with those read from the database, each built as the subclass
	 * its subtype row shows. In a distribution batch it also reads the extra line fields and the
	 * line activities.
	 */
	public void loadInvoiceLinesForVertexBCITax(InvoiceHeader invoiceHeader, boolean isDistributionBatch) throws ServerArchipelException
	{
		// Read once per call and passed down, so the tax group rule is applied the same way to
		// every line.
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.AMOUNT ";

		if (isDistributionBatch)
			sqlStatement += ", IL.INVOICELINETYPE_ID, IL.INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTREASON_ID," +
					"                   IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL.TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID ";

		sqlStatement += "  from INVOICELINE IL " +
				" left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEEXCESSAMOUNT ILEA on ILEA.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" +
				" where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER";

		try
		{
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();
			
			InvoiceLine invoiceLine = null;
			InvoiceLineProduct invoiceLineP = null;
			InvoiceLineVarious invoiceLineV = null;
			InvoiceLineExcessAmount invoiceLineE = null;
			int idx = 0;
			while (rs.next())
			{
				idx = 1;
				invoiceLine = null;
				// Column 1, the line ID, is read and overwritten at once. It is used again only
				// for a line without subtype row.
				long id = rs.getLong(idx++);
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineP = new InvoiceLineProduct(id);
					invoiceLine = invoiceLineP;
				}
				
				// Subtype columns are checked in order product, various, excess amount. If more
				// than one were non-null, the last one found decides the class.
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineV = new InvoiceLineVarious(id);
					invoiceLine = invoiceLineV;
				}
				
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineE = new InvoiceLineExcessAmount(id);
					invoiceLine = invoiceLineE;
				}
				
				// If none of the three subtype keys is set, the row is read as a plain invoice line.
				if (invoiceLine == null)
					invoiceLine = new InvoiceLine(rs.getLong(1));
				invoiceLine.setInvoiceHeader(invoiceHeader);
				
				// Reading continues at column 5, the line number, because idx has already passed
				// the four ID columns.
				readDataIntoObject(rs, invoiceLine, idx, isDistributionBatch, isTaxDefinitionUS);
				
				invoiceLines.add(invoiceLine);
			}
			invoiceHeader.setInvoiceLines(invoiceLines);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// After a handled failure the header's lines are left as they were before the call.
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads the line number, code and amount from idx onwards. In a distribution batch it then
	 * reads the twelve extra columns in their select order and returns the next index.
	 */
	private int readDataIntoObject(ResultSet rs, InvoiceLine invoiceLine, int idx, boolean isDistributionBatch, boolean isTaxDefinitionUS) throws ServerArchipelException,
			SQLException
	{
		invoiceLine.setLineNumber(rs.getInt(idx ++));
		invoiceLine.setCode(rs.getString(idx ++));
		invoiceLine.setAmount(rs.getDouble(idx ++));
		if (isDistributionBatch)
		{
			invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
			invoiceLine.setInvoiceLineSubType(rs.getLong(idx ++));
			long processingBusinessUnitId = rs.getLong(idx++);
			if (!rs.wasNull())
				invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			invoiceLine.setAdjustmentAmount(rs.getDouble(idx ++));
			long adjustmentReasonId = rs.getLong(idx++);
			if (!rs.wasNull())
				invoiceLine.setAdjustmentReason(new ReasonCode(adjustmentReasonId));
			invoiceLine.setExtend("Y".equals(rs.getString(idx++)));
			invoiceLine.setGenerated("Y".equals(rs.getString(idx++)));
			int taxType = rs.getInt(idx ++);
			String taxGroupCode = rs.getString(idx++);
			// wasNull refers to the tax group code. Example: with the US tax definition, a line
			// whose tax type is 0 gets no tax group even if a code is stored; elsewhere any stored
			// code creates one.
			if (!rs.wasNull() && (!isTaxDefinitionUS || taxType != 0))
			{
				invoiceLine.setTaxGroup(new TaxGroup());
				invoiceLine.getTaxGroup().setCode(taxGroupCode);
			}
			long turnoverGroupId = rs.getLong(idx ++);
			if (!rs.wasNull())
				invoiceLine.setTurnoverGroup(new TurnoverGroup(turnoverGroupId));
			if (invoiceLine instanceof InvoiceLineProduct)
			{
				long productId = rs.getLong(idx ++);
				if (!rs.wasNull())
					((InvoiceLineProduct) invoiceLine).setProduct(new Product(productId));
				long weighingCategoryId = rs.getLong(idx ++);
				if (!rs.wasNull())
					((InvoiceLineProduct) invoiceLine).setWeighingCategory(new WeighingCategory(weighingCategoryId));
			}
			else
			{
				idx++;
				idx++;
			}

			/*
			 * Activités
			 */
			SelectionCriteria sc = new SelectionCriteria();
			// One more query per line loads its InvoiceLineActivity rows through the inherited
			// genericGetAll. Activities are therefore loaded only for distribution batches.
			sc.addCondition("invoiceLine_id", 1, invoiceLine.getID(), 9);
			ArrayList<InvoiceLineActivity> allInvoiceLineActivities = genericGetAll(sc, InvoiceLineActivity.class);
			invoiceLine.setAllInvoiceLineActivities(allInvoiceLineActivities);
		}
		return idx;
	}
	
	/**
	 * For the bill-to customer's documents of type 2 whose EMAILSTATUS is 1 or 3, sets EMAILSTATUS
	 * to 0.
	 */
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlString = "update INVOICEHEADER\r\n" + "   set EMAILSTATUS = ?\r\n"
				+ " where DOCUMENTTYPE = ?\r\n" + "   and EMAILSTATUS in (?, ?)\r\n"
				+ "   and BILLTOCUSTOMER_LINK_ID = ?";

		try
		{
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			int index = 1;
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index, customerID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	public List<Long> getInvoiceNumberListWhereExistsVertexTransactionLog(List<Long> invoiceNumbers) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> invoiceNumbersList = new ArrayList<Long>();
		
		try
		{
			// RTRIM with 'LD' removes every trailing L and D from the document number before
			// comparing, so for example "5001L" and "5001" both compare as 5001. Only log rows
			// with status 0 in batches with status 1 count.
			String sqlStatement = "select RTRIM(VTL.DOCUMENTNUMBER, 'LD') "
				 + " from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC\n"
				 + " where VTL.BATCHID = VBC.BATCHID\n" + "\t\tand " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')", invoiceNumbers, invoiceNumbers.size()) + "   and VTL.STATUS = ?\n" + "   and VBC.BATCHSTATUS = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 0);
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			
			// Each returned value is a trimmed document number parsed as a long.
			while (rs.next())
				invoiceNumbersList.add(rs.getLong(1));
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			return invoiceNumbersList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return invoiceNumbersList;
	}

    /**
     * Sets BATCHSTATUS 6 on every batch with status 1 that holds a log row with status 0 for one
     * of the invoice numbers. Returns the number of batches changed, or 0 after a handled failure.
     */
    public int updateVertexBatchStatus(List<Long> invoiceNumberList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int rowsUpdated = 0;
        try {
            String sqlStatement =
                "merge into VERTEXBATCHCONTROL VBC\n" +
                "using (select distinct VTL.BATCHID\n" +
                "         from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC\n" +
                "        where VTL.BATCHID = VBC.BATCHID\n" +
                "\t\t\t\t\t and " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')", invoiceNumberList, invoiceNumberList.size()) + "          and VTL.STATUS = ?\n" +
                "          and VBC.BATCHSTATUS = ?) MERGE_SUBQUERY\n" +
                "on (VBC.BATCHID = MERGE_SUBQUERY.BATCHID)\n" +
                "when matched then\n" +
                "  update set VBC.BATCHSTATUS = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 0); // select condition
            stmt.setInt(index++, 1); // select condition
            stmt.setInt(index, 6); // update field
            rowsUpdated = stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return rowsUpdated;
    }

    /**
     * This method is used to update the customer's First Service Date from the
     * oldest settled invoice date.
     * 
     */
    public void updateFirstServiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // FIRSTSERVICEDATE gets the same value getOldestSettledInvoiceDate would return. It
            // becomes NULL when no invoice qualifies.
            String sqlStatement =
                "update CUSTOMER " +
                "             set FIRSTSERVICEDATE = (" + getSqlOldestSettledInvoiceDate() + "), " +
                "                 SYSTEMUSER_ID = ?, " +
                "                 TIMESTAMP = ? " +
                "           where CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            // The helper binds the subquery's three placeholders and returns 4, where the user,
            // the timestamp and the customer follow.
            int idx = setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * This method is used to fetch all ERP invoices not yet taxed based on specific plant
     * 
     */
    public List<InvoiceHeader> getAllERPInvoicesNotYetTaxed(Plant plant) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<InvoiceHeader> erpInvoicesNotYetTaxed = new ArrayList<>();
        ResultSet rs = null;
        int index = 1;
        try {
            // Every invoice of type 10 whose business unit belongs to the plant; there is no
            // filter on tax status.
            String sqlStatement = "select IH.INVOICEHEADER_ID\r\n" + 
                    "  from INVOICEHEADER IH\r\n" + 
                    "  join BUSINESSUNIT IBU\r\n" + 
                    "    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" + 
                    "  join PLANT P\r\n" + 
                    "    on IBU.PLANT_ID = P.PLANT_ID\r\n" + 
                    " where IH.INVOICETYPE = 10\r\n" + 
                    "   and P.PLANT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index, plant.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // index is still 1 here, so it reads the first column. Each invoice is then fully
                // loaded with one more load call per row.
                InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index));
                load(invoiceHeader);
                erpInvoicesNotYetTaxed.add(invoiceHeader);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return erpInvoicesNotYetTaxed;
    }

    /**
     * Fetch invoice headers for given route control ID 
     */
    public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustementsFromWebX(long routeControlId)
            throws ServerArchipelException {
        // The module and setting flags decide which SQL parts are added. The reading loop checks
        // the same flags so the column count matches.
        List<DTOInvoiceHeaderForInvoiceAdj> list = new ArrayList<DTOInvoiceHeaderForInvoiceAdj>();
        
        boolean hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        boolean hasUNFCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        int routeCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // Returns the route control's invoices with STATUS_ID 1 (an ID, not a status code), no
            // adjustment reason and not locked for auto-settle, ordered by stop number.
            // ISFULLCREDIT is 'Y' when any route transaction of the invoice has NUMBERVALUE10 707.
            String sqlStatement =
            		"select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.STOP_ID, S.STOPNUMBER, IH.INVOICEDATE, IH.INVOICETYPE, IH.ORIGINALINVOICEDATE, "
        			+ "       IH.INVOICECOMMENTS, IH.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMERNUMBER, IH.DELTOCUSTOMERNAME, IH.BILLTOCUSTOMER_LINK_ID, "
        			+ "       IH.BILLTOCUSTOMERNUMBER, IH.BILLTOCUSTOMERNAME, IH.PREBILLAMOUNT, IH.CASHCOLLECTED, IH.PAYTHISAMOUNT, IH.ROUTE_ID, R.ROUTENUMBER, C.CUSTOMER_ID, "
        			+ "       C.CUSTOMERNUMBER, C.NAME, IH.ROUTECONTROL_ID ,"
        			+ "        case "
        			+ "         when exists (select 1 from ROUTETRANSACTION RT where RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
        			+ "                  and RT.NUMBERVALUE10 = 707 and ROWNUM = 1) "
        			+ "         then 'Y' else 'N' end as ISFULLCREDIT "
        			+ (hasRouteSorting && routeCodeCheck == 2 ? " ,GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) "
        					+ "   from ROUTESTOP RS "
        					+ "   where RS.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
        					+ "   \tand RS.DATEACTIVE <= sysdate   "
        					+ "   and sysdate < RS.DATEINACTIVE)) as ROUTESTOPCODE " : "")
        			+ "  from INVOICEHEADER IH "
        			+ "  join INVOICEHEADEREXTRAINFO IHX "
        			+ "    on IHX.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
        			+ "  join STOP S "
        			+ "    on S.STOP_ID = IH.STOP_ID "
        			+ "  join CUSTOMER C "
        			+ "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
        			+ "  join ROUTE R "
        			+ "    on R.ROUTE_ID = IH.ROUTE_ID "
        			+ " where IHX.LOCKANDAUTOSETTLEONRA = 'N' "
        			+ "   and IH.STATUS_ID = 1" + 
        			"   and IH.ADJUSTMENTREASON_ID IS NULL " +
        			"   and IH.ROUTECONTROL_ID = ? "
        			+ (hasVertexTax ? " and IHX.TAXSTATUS = 2" : " ") 
        			+ (hasUNFCustom ? " and IH.PREBILLAMOUNT >= 0" : " ")
        			+ " order by S.STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index, routeControlId);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	index = 1;
            	// Java evaluates constructor arguments left to right, so the ID is read from
            	// column 1 and the number from column 2.
            	DTOInvoiceHeaderForInvoiceAdj ih = new DTOInvoiceHeaderForInvoiceAdj(rs.getLong(index++), rs.getLong(index++));
            	ih.setStopID(rs.getLong(index++));
            	ih.setStopNumber(rs.getInt(index++));
            	ih.setInvoiceDate(rs.getDate(index++));
            	ih.setInvoiceType(rs.getInt(index++));
            	ih.setOriginalInvoiceDate(rs.getDate(index++));
            	ih.setInvoiceComments(rs.getString(index++));
            	ih.setDelToCustomerID(rs.getLong(index++));
            	ih.setDelToCustomerNumber(rs.getLong(index++));
            	ih.setDelToCustomerName(rs.getString(index++));
            	ih.setBillToCustomerID(rs.getLong(index++));
            	ih.setBillToCustomerNumber(rs.getLong(index++));
            	ih.setBillToCustomerName(rs.getString(index++));
            	ih.setPrebillAmount(rs.getDouble(index++));
            	ih.setCashCollected(rs.getDouble(index++));
            	ih.setPayThisAmount(rs.getDouble(index++));
            	ih.setRouteID(rs.getLong(index++));
            	ih.setRouteNumber(rs.getInt(index++));
            	ih.setCustomerID(rs.getLong(index++));
            	ih.setCustomerNumber(rs.getLong(index++));
            	ih.setCustomerName(rs.getString(index++));
            	ih.setRouteControlID(rs.getLong(index++));
            	ih.setFullCreditRouteTransactions("Y".equalsIgnoreCase(rs.getString(index++)));
            	// The route stop code column exists only under the same condition that added it to
            	// the select.
            	if (hasRouteSorting && routeCodeCheck == 2) {
            		ih.setRouteStopCode(rs.getString(index));
            	}
            	list.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }
    
    /**
     * Fetch the invoice lines of an invoice header, together with its route
     * transactions that have no invoice line, for invoice adjustments.
     */
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long invoiceHeaderId, boolean showAdjustedLinesOnly, boolean showTaxLines)
            throws ServerArchipelException {
        // Returns the invoice's lines and then its route transactions of types 703, 705 and 706
        // that have no invoice line. Both kinds have the same 44 columns, so one loop maps them.
        List<DTOInvoiceLineForInvoiceAdj> list = new ArrayList<DTOInvoiceLineForInvoiceAdj>();
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The language ID is written into the SQL text of both subqueries as a number.
            String languageId = String.valueOf(getSession().getCurrentLanguage().getID());
            String routeTransactionTypeSelection = "701, 702, 703, 704, 705, 706";
            String routeTransactionTypeDescrSelect = 
            	  "COALESCE((select RTTD.DESCRIPTION  \t\t\t\t" + 
            	  "                                from ROUTETRANSACTIONTYPE_DESC RTTD  \t\t\t\t" + 
            	  "                               where RTTD.ROUTETRANSACTIONTYPE_ID =  \t\t\t\t" + 
            	  "                                     RT.ROUTETRANSACTIONTYPE_ID  \t\t\t\t" + 
            	  "                                 and LANGUAGE_ID = "+languageId+"),  \t\t\t\t" + 
            	  "                              RTT.FACTORYDESCRIPTION) ";

            // SQL for the route transactions without an invoice line
            String sqlRTWithNoInvoiceLine = getSqlRTWithNoInvoiceLine(languageId, routeTransactionTypeDescrSelect);

            // SQL for the invoice lines
            String sqlInvoiceLines = getSqlInvoiceLines(languageId, routeTransactionTypeSelection, routeTransactionTypeDescrSelect, showTaxLines);

            String showAdjustmentCondition = " and RT_ADJ_ON_TOP.ROUTETRANSACTION_ID is not null";
            // With showAdjustedLinesOnly the filter is appended to the invoice-line part only,
            // before the union, so route transactions without a line are always listed. Column 4
            // is the line number, NULL for those route transactions, so they sort first.
            String sqlStatement =
                sqlInvoiceLines +
                // to show adjusted lines only, filter only the invoice lines with an attached Adjustment Route Transaction
                (showAdjustedLinesOnly ? showAdjustmentCondition + " union all " + sqlRTWithNoInvoiceLine : " union all " + sqlRTWithNoInvoiceLine) +
                // ordered by line number, nulls first
                " order by 4 nulls first";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The first placeholder is in the invoice-line query's where clause. The second and
            // third are in getSqlRTWithNoInvoiceLine, first in its adjustment join and then in its
            // where clause.
            stmt.setLong(index, invoiceHeaderId); // select for Invoice Lines
            index++;
            stmt.setLong(index, invoiceHeaderId); // select for Invoice Lines
            index++;
            stmt.setLong(index, invoiceHeaderId); // select for Route Transaction

            rs = stmt.executeQuery();
            while (rs.next()) {
            	index = 1;
                DTOInvoiceLineForInvoiceAdj il = new DTOInvoiceLineForInvoiceAdj(rs.getLong(index++));
                // For route transaction rows, column 1 holds NUMBERVALUE9 and column 2 the route
                // transaction ID. Invoice-line rows have NULL in column 2, read as 0.
                il.setParentRouteTransactionId(rs.getLong(index++));
                il.setInvoiceHeaderId(rs.getLong(index++));
                il.setLineNumber(rs.getInt(index++));
                il.setAdjustmentReasonId(rs.getLong(index++));
                il.setWearerInventoryId(rs.getLong(index++));
                il.setWearerId(rs.getLong(index++));
                il.setWearerNumber(rs.getLong(index++));
                il.setWearerLocker(rs.getString(index++));
                il.setWearerName(rs.getString(index++));
                il.setDescription(rs.getString(index++));
                il.setInvoiceLineTypeId(rs.getLong(index++));
                il.setInvoiceLineTypeDesc(rs.getString(index++));
                il.setCode(rs.getString(index++));
                il.setProductDescription(rs.getString(index++));
                il.setProductSizeCode(rs.getString(index++));
                il.setProductFinMetCode(rs.getString(index++));
                il.setSubTypeDescription(rs.getString(index++));
                il.setPrice(rs.getDouble(index++));
                il.setBilledQty(rs.getLong(index++));
                il.setAmount(rs.getDouble(index++));
                il.setDeliveredQty(rs.getLong(index++));
                il.setExtend("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRtTypeId(rs.getLong(index++));
                il.setRtTypeDescr(rs.getString(index++));
                il.setRtReasonCodeId(rs.getLong(index++));
                il.setRtReasonCodeDescr(rs.getString(index++));
                il.setAdjQty(rs.getLong(index++));
                il.setAdjValue(rs.getDouble(index++));
                il.setAdjDelQty(rs.getLong(index++));
                il.setRebill("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRebillAdjustment("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRtRebillId(rs.getLong(index++));
                il.setOrigAdjAmt(rs.getDouble(index++));
                il.setOrigAdjQty(rs.getLong(index++));
                il.setOrigAdjDelQty(rs.getLong(index++));
                il.setSystemUserID(rs.getLong(index++));
                il.setTimestamp(rs.getTimestamp(index++));
                il.setRouteTransactionId(rs.getLong(index++));
                il.setApprovalStatusNewLine(rs.getString(index++));
                il.setApprovalStatus(rs.getString(index++));
                il.setInvoiceLineSubjectToMinimum("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setMobileDeviceId(rs.getLong(index));
                list.add(il);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return list;
    }

    /**
     * Builds the invoice-line half of the adjustment query with one placeholder, the invoice
     * header ID. The WHERE clause comes last so callers can append more conditions. Tax lines
     * (type 18) are left out unless showTaxLines is true.
     */
    private static String getSqlInvoiceLines(String languageId, String routeTransactionTypeSelection, String routeTransactionTypeDescrSelect
            , boolean showTaxLines) {
        // Fallback wearer name taken from the line's garment sales history, used when the product
        // line has none.
        String salesWearerName = " (select SW.NAME from GARMENTSALESHISTORY GSH, SALESWEARER SW"
                + "    where GSH.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "      and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
                + "      and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
        String str = "select IL.INVOICELINE_ID"
                + ", null"
                + ", IL.INVOICEHEADER_ID"
                + ", IL.LINENUMBER"
                + ", IL.ADJUSTMENTREASON_ID"
                // WI
                + ", (select WI.WEARERINVENTORY_ID"
                + "           from WEARERINVENTORY WI"
                + "          where WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID"
                + "            and ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID"
                + "            and ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID"
                + "            and ILP.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) WEARERINVENTORY_ID"
                + ", (select WE.WEARER_ID"
                + "           from WEAREREMPLOYMENT WE"
                + "          where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) WEARER_ID"
                + ", ILP.WEARERNUMBER"
                + ", ILP.WEARERLOCKER"
                // Wearer name from the invoice line product, or else via the GarmentSalesHistory record
                + ", nvl(ILP.WEARERNAME, " + salesWearerName + ")"
                + ", IL.DESCRIPTION"
                // IL Type
                + ", IL.INVOICELINETYPE_ID"
                + "," + getCFsDescriptionSubSelect("IL.INVOICELINETYPE_ID", "INVOICELINETYPE", languageId)
                + ", IL.CODE"
                + ", PD.DESCRIPTION" // Product description
                + ", ILP.SIZECODE"
                + ", ILP.FINISHINGMETHODCODE"
                // Sub type on top of invoice line type
                + ", NVL((select ILS_D.DESCRIPTION"
                + "              from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS"
                + "             where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID"
                + "               and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
                + "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE"
                + "               and ILS_D.LANGUAGE_ID = " + languageId + "),"
                + "            (select ILS.FACTORYDESCRIPTION"
                + "               from INVOICELINESUBTYPE ILS"
                + "              where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
                + "                and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) SUB_TYPE_DESC"
                + ", IL.PRICE"
                + ", IL.BILLEDQTY"
                + ", IL.AMOUNT"
                // Delivered quantity
                + ", ILP.DELIVEREDQTY"
                + ", IL.EXTEND"
                // Type of the latest adjustment RT
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID"
                // RT types (descriptions)
                + ", (select LISTAGG(" + routeTransactionTypeDescrSelect + ", ',')"
                + "           from ROUTETRANSACTION RT"
                + "           join ROUTETRANSACTIONTYPE RTT"
                + "             on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
                + "          where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "            and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTTYPE"
                + "    , (select RT.REASONCODE_ID\r\n"
                + "          from ROUTETRANSACTION RT\r\n"
                + "           where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and rownum=1\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (701, 702)) as RTREASONID"
                // There might be multiple RT's linked to invoice line, so list them all
                + ", (select LISTAGG(RCD.DESCRIPTION, ',')"
                + "           from REASONCODE_DESC RCD"
                + "           join ROUTETRANSACTION RT"
                + "             on RCD.REASONCODE_ID = RT.REASONCODE_ID"
                + "            and LANGUAGE_ID = " + languageId
                + "          where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "            and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTREASONCODE"
                // Calculated values per invoice line
                + ", RT_INVOICE_SUM.ADJQTY as ADJQTY"
                + ", RT_INVOICE_SUM.ADJVALUE as ADJVALUE"
                + ", RT_INVOICE_SUM.ADJDELQTY ADJDELQTY"
                + ", RT_ADJ_ON_TOP.STRINGVALUE10 as REBILL"
                // Whether the adjustment of this invoice line type is re-billed
                + ", (select ILT.REBILLADJUSTMENT"
                + "          from INVOICELINETYPE ILT"
                + "         where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID) as REBILLADJUSTMENT"
                // Latest RT ID of an adjustment flagged for re-bill
                + ",(select MAX(RT.ROUTETRANSACTION_ID)"
                + "         from ROUTETRANSACTION RT"
                + "        where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "          and RT.ROUTETRANSACTIONTYPE_ID in (701, 704)"
                + "          and RT.STRINGVALUE10 = 'Y') as RT_REBILL_ID"
                + ", RT_ADJ_ON_TOP.DOUBLEVALUE11 as ORIGADJAMN"
                + ", RT_ADJ_ON_TOP.NUMBERVALUE11 as ORIGADJQTY"
                + ", RT_ADJ_ON_TOP.NUMBERVALUE12 as ORIGADJDELQTY"
                + ", IL.SYSTEMUSER_ID"
                + ", IL.TIMESTAMP"
                // RT_ID of adjustment (just one of adjustments if many)
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTION_ID"
                + ", null as APPROVALSTATUSNEWLINE"
                + ", (select LISTAGG(TO_CHAR(RT.APPROVALSTATUS), ',')"
                + "          from ROUTETRANSACTION RT"
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as APPROVALSTATUS"
                + ", IL.SUBJECTTOMINIMUM"
                + ", RT_ADJ_ON_TOP.MOBILEDEVICE_ID"
                // Main invoice lines
                + "   from INVOICELINE IL"

                // Product data
                + "   left join INVOICELINEPRODUCT ILP"
                + "     on ILP.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "   left join PRODUCT_DESC PD"
                + "     on ILP.PRODUCT_LINK_ID = PD.PRODUCT_ID"
                + "    and PD.LANGUAGE_ID = " + languageId

                // Sum of calculated values of adjustments of the selected RT types per invoice line
                + "   left join (select RT.INVOICELINE_ID, sum(RT.NUMBERVALUE1) ADJQTY"
                + ", sum(RT.DOUBLEVALUE1) ADJVALUE, sum(RT.NUMBERVALUE2) ADJDELQTY"
                + "                from ROUTETRANSACTION RT"
                + "               where RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")"
                + "               group by RT.INVOICELINE_ID) RT_INVOICE_SUM"
                + "     on RT_INVOICE_SUM.INVOICELINE_ID = IL.INVOICELINE_ID"

                // Latest RT of the selected types for the invoice line
                + "   left join (select RT.ROUTETRANSACTION_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.INVOICELINE_ID"
                + ", MOBILEDEVICE_ID"
                + ", RT.STRINGVALUE10, RT.DOUBLEVALUE11, RT.NUMBERVALUE11, RT.NUMBERVALUE12"
                + ", ROW_NUMBER() OVER(partition by RT.INVOICELINE_ID order by RT.DEVICETRANSACTION_ID desc) as SEQNUM"
                + "                from ROUTETRANSACTION RT"
                + "               where RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) RT_ADJ_ON_TOP"
                + "     on RT_ADJ_ON_TOP.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "    and RT_ADJ_ON_TOP.SEQNUM = 1"
                + "  where IL.INVOICEHEADER_ID = ? "
                + (showTaxLines ? "" : "and IL.INVOICELINETYPE_ID <> 18");

        return str;
    }
    /**
     * Builds the half for route transactions without an invoice line. Its columns mirror
     * getSqlInvoiceLines one for one. The invoice line type is 10 for type 705 and 9 otherwise,
     * and the subtype comes from a CASE on the route transaction type.
     */
    private static String getSqlRTWithNoInvoiceLine(String languageId, String routeTransactionTypeDescrSelect) {
        String possibleExtraRTTypeIds = "701, 702, 704";
        // For type 703 the subtype is taken from the first route transaction of types 300 to 399
        // with the same stop and wearer inventory. No such transaction gives NULL and so no
        // subtype description.
        String subTypeId = "(case RT.ROUTETRANSACTIONTYPE_ID"
                + "          when 705 then 48"
                + "          when 706 then 40"
                + "          when 703 then"
                + "           (select (case RT1.ROUTETRANSACTIONTYPE_ID"
                + "                     when 301 then 35"
                + "                     when 303 then 34"
                + "                     when 304 then 36"
                + "                     when 305 then 36"
                + "                     when 306 then 39"
                + "                     else 39"
                + "                   end)"
                + "              from ROUTETRANSACTION RT1"
                + "             where RT1.STOP_ID = RT.STOP_ID"
                + "               and RT1.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID"
                + "               and RT1.ROUTETRANSACTIONTYPE_ID >= 300"
                + "               and RT1.ROUTETRANSACTIONTYPE_ID < 400"
                + "               and rownum = 1)"
                + "        end) ";
        // The adjustment join matches earlier route transactions of types 701, 702 or 704 on the
        // same invoice with the same nonzero NUMBERVALUE9. Each match yields a row of its own, and
        // none leaves the ADJ columns at 0.
        String sql = "select RT.NUMBERVALUE9"
                + ", RT.ROUTETRANSACTION_ID"
                + ", RT.INVOICEHEADER_ID"
                + ", null"
                + ", null"
                + ", RT.WEARERINVENTORY_ID"
                + ", RT.WEARER_ID"
                + ", (select W.WEARERNUMBER"
                + "           from WEARER W"
                + "          where W.WEARER_ID = RT.WEARER_ID)"
                // Get any locker of the wearer
                + ", (select L.LOCKER"
                + "           from WEARER W"
                + "           join WEAREREMPLOYMENT WE"
                + "             on WE.WEARER_ID = W.WEARER_ID"
                + "           join LOCKER L "
                + "            on L.LOCKER_ID = WE.LOCKER_ID"
                + "          where W.WEARER_ID = RT.WEARER_ID and rownum = 1)"
                + ", RT.STRINGVALUE3"
                + ", RT.STRINGVALUE2"
                // IL Type derived from the RT type
                + ", (case RT.ROUTETRANSACTIONTYPE_ID"
                + "          when 705 then 10"
                + "          else 9"
                + "        end)"
                + ", (select D.DESCRIPTION"
                + "           from INVOICELINETYPE_DESC D"
                + "          where D.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                  when 705 then 10"
                + "                  else 9"
                + "                end)"
                + "            and D.LANGUAGE_ID = " + languageId
                + " )"
                + ", RT.STRINGVALUE1"
                + ", (select PD.DESCRIPTION"
                + "           from WEARERINVENTORY WI"
                + "           join PRODUCT_DESC PD on WI.PRODUCT_ID = PD.PRODUCT_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID"
                + "          and LANGUAGE_ID = " + languageId + ")"
                + ", (select distinct SD.CODE"
                + "           from WEARERINVENTORY WI"
                + "           join SIZEDEFINITION SD on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID)"
                + ", (select distinct FM.CODE"
                + "           from WEARERINVENTORY WI"
                + "           join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID)"
                + ", NVL((select ILS_D.DESCRIPTION"
                + "              from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS"
                + "             where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID"
                + "               and ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                     when 705 then 10"
                + "                     else 9"
                + "                   end)"
                + "               and ILS.SUBTYPE = " + subTypeId
                + "               and ILS_D.LANGUAGE_ID = " + languageId + "),"
                + "            (select ILS.FACTORYDESCRIPTION"
                + "               from INVOICELINESUBTYPE ILS"
                + "              where ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                      when 705 then 10"
                + "                      else 9"
                + "                    end)"
                + "                and ILS.SUBTYPE = " + subTypeId + ")) SUB_TYPE_DESC"
                + ", RT.DOUBLEVALUE3"
                + ", RT.NUMBERVALUE1"
                + ", RT.DOUBLEVALUE1"
                + ", RT.NUMBERVALUE2"
                + ", 'Y'"
                + ", RT.ROUTETRANSACTIONTYPE_ID"
                + ", " + routeTransactionTypeDescrSelect + " as RTTYPE"
                + ", "
                + "   RT.Reasoncode_Id as RTREASONID"
                // Reason Codes
                + ", (select RCD.DESCRIPTION"
                + "          from REASONCODE_DESC RCD"
                + "         where RCD.REASONCODE_ID = RT.REASONCODE_ID"
                + "           and LANGUAGE_ID = " + languageId + ") as RTREASONCODE"
                + ", NVL(RT_ADJ_ON_TOP.NUMBERVALUE1, 0) as ADJQTY"
                + ", NVL(RT_ADJ_ON_TOP.DOUBLEVALUE1, 0) as ADJVALUE"
                + ", NVL(RT_ADJ_ON_TOP.NUMBERVALUE2, 0) as ADJDELQTY"
                + ", RT.STRINGVALUE10 as REBILL"
                + ", 'N'" // re-bill adjustment
                + ", (case when RT.STRINGVALUE10='Y' and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) then RT.ROUTETRANSACTION_ID end) as RT_REBILL_ID"
                + ", RT.DOUBLEVALUE11 as ORIGADJAMN, RT.NUMBERVALUE11 as ORIGADJQTY, RT.NUMBERVALUE12 as ORIGADJDELQTY"
                + ", RT.SYSTEMUSER_ID"
                + ", RT.TIMESTAMP"
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTION_ID"
                + ", RT.APPROVALSTATUS APPROVALSTATUSNEWLINE"
                + ", TO_CHAR(RT_ADJ_ON_TOP.APPROVALSTATUS)"
                + ", nvl(ILT.INCLUDEINMINIMUMCALC, 'N')" // subject to minimum
                + ", RT.MOBILEDEVICE_ID"
                + "   from ROUTETRANSACTION RT"
                + "   left join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
                + "   left join ROUTETRANSACTION RT_ADJ_ON_TOP"
                + "     on RT_ADJ_ON_TOP.NUMBERVALUE9 = RT.NUMBERVALUE9"
                + "    and RT_ADJ_ON_TOP.INVOICEHEADER_ID = ?"
                + "    and RT_ADJ_ON_TOP.NUMBERVALUE9 <> 0"
                + "    and RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID in (" + possibleExtraRTTypeIds + ")"
                + "    left join INVOICELINETYPE ILT "
                + "     on ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10"
                + "  where RT.INVOICELINE_ID is null and RT.INVOICEHEADER_ID = ?"
                + "    and RT.ROUTETRANSACTIONTYPE_ID in (703, 705, 706)";
        return sql;
    }

    /**
     * Updates the header amounts and stamps the user and time. The reason and cash collected
     * columns are changed only when given.
     */
    public void updateInvoiceHeaderAmounts(double payThisAmount, double totalAmoutExclVAT
            , double totalMinusAdjustments, double totalPlusAdjustments, long invoiceHeaderID
            , String strAdjustmentReasonID, double cashCollected) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try {
            // strAdjustmentReasonID null leaves the reason unchanged, and cashCollected -1 leaves
            // cash collected unchanged. Both decide whether their "?" is in the SQL at all.
            String sqlStatement = "update INVOICEHEADER IH\r\n"
                    + "   set IH.PAYTHISAMOUNT        = ?,\n"
                    + "       IH.TOTALAMOUNTEXCLVAT   = ?,\n"
                    + "       IH.TOTALMINUSADJUSTMENT = ?,\n"
                    + "       IH.TOTALPLUSADJUSTMENT  = ?,\n"
                    + ((strAdjustmentReasonID != null) ? "       IH.ADJUSTMENTREASON_ID  = ?, \n"
                    : "")
                    + ((cashCollected != -1) ? "       IH.CASHCOLLECTED  = ?, \n"
                    : "")
                    + "       IH.SYSTEMUSER_ID        = ?,\n"
                    + "       IH.TIMESTAMP            = ?\n"
                    + " where IH.INVOICEHEADER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDouble(index++, payThisAmount);
            stmt.setDouble(index++, totalAmoutExclVAT);
            stmt.setDouble(index++, totalMinusAdjustments);
            stmt.setDouble(index++, totalPlusAdjustments);
            if (strAdjustmentReasonID != null) {
                // A non-numeric reason throws NumberFormatException, which the catch passes to the
                // handler. A value of 0 or less clears the reason. Example: "0" stores NULL and
                // "17" stores 17.
                long adjustmentReasonID = Long.parseLong(strAdjustmentReasonID);
                if (adjustmentReasonID <= 0) {
                    stmt.setString(index++, null);
                } else {
                    stmt.setLong(index++, adjustmentReasonID);
                }
            }
            if (cashCollected != -1) {
                stmt.setDouble(index++, cashCollected);
            }
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, invoiceHeaderID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    /**
     * Generate Re-Bill invoice lines with a single insert-select statement using the invoice id.
     * @param invoiceID
     * @throws ServerArchipelException 
     */
    public void generateReBillGeneratedOrManualAdjustmentLines(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtInsertInto = null;
        try {
            // For invoice types 1 and 2, inserts one rebill row per invoice line with the highest
            // approved route transaction of type 701 or 704 that is flagged 'Y' for rebill and has
            // a negative value.
            String sqlInsertInto = "insert into INVOICELINEREBILL (ROUTETRANSACTION_ID, ADJUSTEDINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "        select max(rt.ROUTETRANSACTION_ID), rt.INVOICELINE_ID, ?, ? "
                    + "          from ROUTETRANSACTION rt "
                    + "          join INVOICELINE il on il.INVOICELINE_ID = rt.INVOICELINE_ID "
                    + "          join INVOICEHEADER ih on ih.INVOICEHEADER_ID = rt.INVOICEHEADER_ID "
                    + "         where rt.INVOICEHEADER_ID = ? " // invoiceID
                    + "           and ih.INVOICETYPE in (2, 1) "
                    + "           and rt.ROUTETRANSACTIONTYPE_ID in (701, 704) "
                    + "           and rt.APPROVALSTATUS = 1"
                    + "          and rt.STRINGVALUE10 = 'Y'"
                    + "          and rt.DOUBLEVALUE1 < 0"
                    + "      group by rt.INVOICELINE_ID";

            stmtInsertInto = con.prepareStatement(sqlInsertInto);
            int idx = 1;
            stmtInsertInto.setLong(idx++, getSysUserID());
            stmtInsertInto.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtInsertInto.setLong(idx++, invoiceID);
            stmtInsertInto.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmtInsertInto);
        }
    }

    /**
     * Sets the rebill flag on the given headers that have generated lines already in
     * INVOICELINEREBILL, or manual adjustment lines (invoice type 4) with an approved, flagged,
     * negative type 701 route transaction. Headers not found keep their flag as it was.
     */
    public void flagInvoicesForReBill(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        List<Long> invoicesToReBill = new ArrayList<>();
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            List<Long> invoiceHeaderIDList = invoiceHeaders.stream().map(ih -> ih.getID()).collect(Collectors.toList());
            // The ID condition carries the values itself and is used in both halves of the union,
            // so the statement binds nothing.
            String invoiceHeaderIdsSqlString = prepareConditionsForSqlInSplitted("IL.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
            // Find generated invoice lines which might be re-billed
            String sqlString = "select distinct IH.INVOICEHEADER_ID" // Generated invoice lines
                    + "                 from INVOICEHEADER IH"
                    + "                 join INVOICELINE il on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                    + "                 join INVOICELINEREBILL ILRB on ILRB.ADJUSTEDINVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                where " + invoiceHeaderIdsSqlString
                    + "                       and IH.INVOICETYPE in (2, 1)"
                    + "               union"
                    // Select Manual adjustment (Factory) lines which might be re-billed
                    + "               select distinct IH.INVOICEHEADER_ID" // Manual adjustment lines
                    + "                 from INVOICEHEADER IH"
                    + "                 join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                    + "                 join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                 join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                   and RT.ROUTETRANSACTIONTYPE_ID = 701"
                    + "                   and RT.STRINGVALUE10 = 'Y' " // Re-bill on
                    + "                   and RT.APPROVALSTATUS = 1" // approval status
                    + "                   and RT.DOUBLEVALUE1 < 0 \t\t\t" // adjustment value is negative
                    + "          where " + invoiceHeaderIdsSqlString
                    + "                       and IH.INVOICETYPE = 4";
            stmt = conn.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            while (rs.next()) {
                invoicesToReBill.add(rs.getLong(1));
            }
            if (!invoicesToReBill.isEmpty()) {
                // contains is a linear search, so this step costs the number of headers times the
                // number of matches.
                invoiceHeaders.stream().
                        filter(ih -> invoicesToReBill.contains(ih.getID())).
                        forEach(ih -> ih.setToReBill(true));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Type 1 invoices of document type 1 for this route control, delivery customer, stop and
	 * invoice date, loaded with their main link IDs.
	 */
	public List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerId, long routeControlId, long stopId, Date invoiceDate) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<>();
		try {
			// @formatter:off
			String sqlString = "select " +
					   "IH.INVOICEHEADER_ID,\r\n" +
					   "       IH.INVOICENUMBER,\r\n" +
					   "       IH.SPLITUPCODE,\r\n" +
					   "       IH.INVOICEDATE,\r\n" +
					   "       IH.INVOICEFREQUENCY_ID,\r\n" +
					   "       IH.INVOICEBUSINESSUNIT_ID,\r\n" +
					   "       IH.ROUTECONTROL_ID,\r\n" +
					   "       IH.CREDITEDINVOICEHEADER_ID,\r\n" +
					   "       IH.PARENTINVOICEHEADER_ID,\r\n" +
					   "       IH.PAYTHISAMOUNT,\r\n" +
					   "       IH.DELTOCUSTOMER_LINK_ID,\r\n"+
					   "\t\t\t\tIH.DELTOCUSTOMERNUMBER\r\n" +
					   " from INVOICEHEADER IH\r\n" +
					   " where IH.ROUTECONTROL_ID = ?\r\n" +
					   "   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n" +
					   "\t\tand IH.STOP_ID = ?\r\n" +
					   "   and IH.DOCUMENTTYPE = 1\r\n" +
					   "   and IH.INVOICETYPE = 1\r\n" +
					   "   and IH.INVOICEDATE = ?\r\n";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, stopId);
			stmt.setDate(idx, invoiceDate);

			rs = stmt.executeQuery();

			while (rs.next()) {
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

				long idRouteControl = rs.getLong(idx++);
				ih.setRouteControl(rs.wasNull() ? null : new RouteControl(idRouteControl));

				// The parent column is read only when a credited invoice exists, and it is stored
				// on that credited invoice. Otherwise it is skipped so the following columns stay
				// aligned.
				long creditedInvoiceHeaderId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setCreditedInvoiceHeader(new InvoiceHeader(creditedInvoiceHeaderId));
					ih.getCreditedInvoiceHeader().setParentInvoiceHeaderID(rs.getLong(idx++));
				} else {
					// skip the PARENTINVOICEHEADER_ID column
					idx++;
				}

				ih.setPayThisAmount(rs.getDouble(idx++));

				long idCustomer = rs.getLong(idx++);
				// The customer number is read only when the delivery customer link is present.
				if (!rs.wasNull()) {
					ih.setCustomer(new Customer(idCustomer));
					ih.getCustomer().setNumber(rs.getLong(idx));
				}

				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceList;
	}

	/**
	 * True when any invoice of the route control still has tax status 0.
	 */
	public boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select count(1) " +
					  "  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE " +
					  " where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID " +
					  "   and IH.ROUTECONTROL_ID = ? " +
					  "   and IHE.TAXSTATUS = 0";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	public List<DTORebillSalesNote> getInfoRebillSalesNote(long invoiceHeaderId) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORebillSalesNote> rebillSalesNoteList = new ArrayList<>();
		try
		{
			// @formatter:off
			String sqlString =
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from INVOICELINE IL" +
				"   join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
				"   join ROUTETRANSACTION RT on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
				"   join GARMENTSALESHISTORY GSH" +
				"     on GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
				"     and GSH.PRODUCT_LINK_ID = ILP.PRODUCT_LINK_ID" +
				"     and GSH.SIZEDEFINITION_LINK_ID = ILP.SIZEDEFINITION_LINK_ID" +
				"     and GSH.SALESPRICE = IL.PRICE" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where  RT.INVOICEHEADER_ID = ? " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS <> 'Y'" +
				" union " +
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from GARMENTSALESHISTORY GSH" +
				"   join ROUTETRANSACTION RT on RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
				"   join INVOICELINE IL on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
				"   join INVOICELINEVARIOUS ILV on RT.INVOICELINE_ID = ILV.INVOICELINE_ID" +
				"   join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID" +
				"   join PRODUCT P on GSH.PRODUCT_LINK_ID = P.PRODUCT_ID" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where RT.INVOICEHEADER_ID = ? " +
				"   and WOLE.PRODUCT_ID is null " +
				"   and P.TYPEOFMERCHANDISE = 2 " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS <> 'Y'" +
				" union " +
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, " +
				"       PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from GARMENTSALESHISTORY GSH" +
				"   join ROUTETRANSACTION RT on RT.INVOICELINE_ID = GSH.INVOICELINE_ID and RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
				"   join INVOICELINE IL on IL.INVOICELINE_ID = GSH.INVOICELINE_ID" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where RT.INVOICEHEADER_ID = ? " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS = 'Y' ";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			// Each of the three queries has one placeholder for the same invoice header.
			stmt.setLong(1, invoiceHeaderId);
			stmt.setLong(2, invoiceHeaderId);
			stmt.setLong(3, invoiceHeaderId);

			rs = stmt.executeQuery();

			while(rs.next())
			{
				int idx = 1;

				DTORebillSalesNote infoRebill = new DTORebillSalesNote();
				infoRebill.setRouteTransactionId(rs.getLong(idx++));
				// Full credit is recognised by NUMBERVALUE10 equal to 707.
				infoRebill.setFullCredit((long) 707 == rs.getLong(idx++));
				infoRebill.setInvoiceHeaderId(rs.getLong(idx++));
				infoRebill.setInvoiceLineId(rs.getLong(idx++));
				infoRebill.setAdjustmentBilledQty(rs.getLong(idx++));
				infoRebill.setPrice(rs.getDouble(idx++));
				infoRebill.setGarmentSalesHistoryId(rs.getLong(idx++));
				infoRebill.setPackingNoteLineId(rs.getLong(idx++));
				infoRebill.setPackingNoteId(rs.getLong(idx++));
				infoRebill.setWorkOrderId(rs.getLong(idx++));
				infoRebill.setWorkOrderLineEmblemId(rs.getLong(idx++));
				infoRebill.setSalesWearer("Y".equals(rs.getString(idx)));
				rebillSalesNoteList.add(infoRebill);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rebillSalesNoteList;
	}

	public void updateAdjustmentsToLostRevenueTrackingValues(long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// @formatter:off
			String sqlStatement = " merge into NOTCHARGEDINVOICELINE NCIL_UPDATE" +
					  "                   using (select NCIL.NOTCHARGEDINVOICELINE_ID," +
					  "                                 nvl((select sum(case when rt.NUMBERVALUE1 <> 0 then rt.NUMBERVALUE1 else round(rt.DOUBLEVALUE1 / IL.PRICE) end)" +
					  "                                        from ROUTETRANSACTION rt" +
					  "                                        where rt.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and RT.INVOICELINE_ID = IL.INVOICELINE_ID),0) as NEW_BILLEDQTY" +
					  "                            from NOTCHARGEDINVOICELINE NCIL" +
					  "                            join INVOICEHEADER IH on IH.INVOICEHEADER_ID = NCIL.INVOICEHEADER_ID" +
					  "                            join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = NCIL.INVOICELINETYPE_ID and IL.INVOICELINESUBTYPE = NCIL.INVOICELINESUBTYPE" +
					  "                            join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID and ILP.WEAREREMPLOYMENT_LINK_ID = NCIL.WEAREREMPLOYMENT_LINK_ID" +
					  "                             and ILP.PRODUCT_LINK_ID = NCIL.PRODUCT_LINK_ID and ILP.SIZEDEFINITION_LINK_ID = NCIL.SIZEDEFINITION_LINK_ID and ILP.FINISHINGMETHOD_ID = NCIL.FINISHINGMETHOD_ID" +
					  "                           where NCIL.NOCHARGEREASONTYPE = 3" +
					  "                             and IL.INVOICELINETYPE_ID = 9" +
					  "                             and IH.INVOICEHEADER_ID = ?) NCIL_CURSOR" +
					  "                      on (NCIL_CURSOR.NOTCHARGEDINVOICELINE_ID = NCIL_UPDATE.NOTCHARGEDINVOICELINE_ID)" +
					  "                   when matched then update" +
					  "                     set BILLEDQTY = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY)," +
					  "                         AMOUNT = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY) * PRICE," +
					  "                         SYSTEMUSER_ID = ?," +
					  "                         TIMESTAMP = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Placeholder order: the invoice inside the USING subquery, then the user and the
			// timestamp of the SET clause.
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the invoice holds at least one relevant line that is not credited, using the
	 * shared fragment with "?" as the invoice ID.
	 */
	public boolean existNonCreditedInvoiceLine(long invoiceHeaderId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean lineFound = false;
		try {
			String invoiceHeaderIdPlaceholder = "?";
			// @formatter:off
			String sqlString = getSqlCheckRelevantNonCreditedLinesInInvoice(invoiceHeaderIdPlaceholder) +
					" fetch first 1 row only";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderId);

			rs = stmt.executeQuery();
			lineFound = rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lineFound;
	}

	/**
	 * The ID is spliced in as text, either a column name for a correlated subquery or "?" for a
	 * bound value. Lines numbered 8000 or higher are ignored. A line counts when its effective
	 * amount is nonzero (the adjusted amount if it has an adjustment reason, else the amount) and
	 * it has no credit line.
	 */
	private static String getSqlCheckRelevantNonCreditedLinesInInvoice(String ihIdFieldName) {
		// @formatter:off
		return
			"select 1 " +
			" from INVOICELINE IL" +
			" where IL.INVOICEHEADER_ID = " + ihIdFieldName +
			"   and IL.LINENUMBER < 8000" +
			"   and (IL.ADJUSTMENTREASON_ID is not null and IL.ADJUSTEDAMOUNT <> 0 or " +
			"      IL.ADJUSTMENTREASON_ID is null and IL.AMOUNT <> 0)" +
			"   and IL.CREDITINVOICELINE_ID is null";
		// @formatter:on
	}

	/** Invoices of the customer made by the business unit that are not settled yet. */
	public ArrayList<InvoiceHeader> getNotFinalizedInvoices(long customerID, long businessUnitID) throws ServerArchipelException {
		// Status code 1 of type IN, resolved in the session's locale.
		long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		return BillingSql.list("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE from INVOICEHEADER IH"
				+ " where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? and IH.STATUS_ID = ? order by IH.INVOICENUMBER", rs -> {
					InvoiceHeader ih = new InvoiceHeader();
					ih.setID(rs.getLong(1));
					ih.setInvoiceNumber(rs.getLong(2));
					ih.setInvoiceDate(rs.getDate(3));
					return ih;
				}, customerID, businessUnitID, statusUnSettled);
	}

	/**
	 * Tells whether the customer has lines in a history or charge table that are not invoiced yet.
	 * @param table EMBLEMHISTORY, GARMENTSALESHISTORY, ISSUEHISTORY, PRINTQUEUE, MISCELLANEOUSCHARGE, REPAIRHISTORY or OUTOFCIRCULATIONHISTORY
	 * @param toBeCharged true: lines with an amount (a quantity for print queue lines), false: lines without one
	 * @param byInvoiceBU true: the business unit is matched on the invoicing business unit, false on the processing one
	 * @param residualValue out of circulation lines only: true residual values (charge types 1, 3, 4), false rest fees (2)
	 */
	public boolean existsNotInvoicedInfo(String table, long customerID, long businessUnitID, boolean toBeCharged,
			boolean byInvoiceBU, boolean residualValue) throws ServerArchipelException {
		// Defaults for the tables that follow the common column names; each case overrides only
		// what differs. Any other table name throws IllegalArgumentException, so only the listed
		// names reach the SQL text. Example: PRINTQUEUE, toBeCharged true and byInvoiceBU false
		// give "CUSTOMER_ID = ? and coalesce(INVOICENUMBER, 0) = 0 and BUSINESSUNIT_ID = ? and
		// coalesce(QUANTITY, 0) <> 0".
		String customerColumn = "CUSTOMER_LINK_ID";
		String amountColumn = "AMOUNT";
		String notInvoiced = "coalesce(INVOICEHEADER_ID, 0) = 0";
		String invoiceBU = "INVOICEBUSINESSUNIT_ID";
		String processBU = "PROCESSBUSINESSUNIT_ID";
		String extra = "";
		switch (table) {
		case "EMBLEMHISTORY":
			amountColumn = "EMBLEMCHARGE";
			processBU = "BUSINESSUNIT_ID";
			break;
		case "GARMENTSALESHISTORY":
			customerColumn = "CUSTOMER_ID";
			break;
		case "PRINTQUEUE":
			customerColumn = "CUSTOMER_ID";
			amountColumn = "QUANTITY";
			notInvoiced = "coalesce(INVOICENUMBER, 0) = 0";
			invoiceBU = "INVOICEDBUSINESSUNIT_ID";
			processBU = "BUSINESSUNIT_ID";
			break;
		case "MISCELLANEOUSCHARGE":
			customerColumn = "CUSTOMER_ID";
			invoiceBU = "BUSINESSUNIT_ID";
			processBU = "BUSINESSUNIT_ID";
			// Cancelled miscellaneous charges are never counted as not invoiced; a NULL flag
			// counts as 'N'.
			extra = " and coalesce(CANCELLED, 'N') = 'N'";
			break;
		case "REPAIRHISTORY":
			processBU = "BUSINESSUNIT_ID";
			break;
		case "OUTOFCIRCULATIONHISTORY":
			extra = residualValue ? " and CHARGETYPE in (1, 3, 4)" : " and CHARGETYPE = 2";
			break;
		case "ISSUEHISTORY":
			break;
		default:
			throw new IllegalArgumentException(table);
		}
		return BillingSql.exists("select 1 from " + table + " where " + customerColumn + " = ? and " + notInvoiced
				+ " and " + (byInvoiceBU ? invoiceBU : processBU) + " = ? and coalesce(" + amountColumn + ", 0) "
				+ (toBeCharged ? "<>" : "=") + " 0" + extra, customerID, businessUnitID);
	}

	public long geInvoiceHeaderIDByNumber(Long invoiceNumber) throws ServerArchipelException {
		// When several invoices share the number, the highest header ID is returned.
		return BillingSql.longValue("select max(INVOICEHEADER_ID) from INVOICEHEADER where INVOICENUMBER = ?", invoiceNumber);
	}

	/** The invoice date of the invoice holding the line, or null. */
	public Date getInvoiceDateFromInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.first("select IH.INVOICEDATE from INVOICEHEADER IH join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IL.INVOICELINE_ID = ?",
				rs -> rs.getDate(1), invoiceLineID);
	}

	// ---------------------------------------------------------------- route assistant

	/**
	 * The invoices of the stop that are not cancelled, for the device: number, date, amounts and
	 * (with the Vertex tax module) tax status.
	 */
	public List<InvoiceDTO> getInvoiceDTOsForPDAStop(Stop stop, boolean hasVertexTax, double raVersion) throws ServerArchipelException {
		// STATUS_ID_OF_CODE is filled with "3" after the stop ID, so invoices with status code 3
		// are left out. A missing extra-info row gives tax status 0 through coalesce.
		return BillingSql.list("select IH.INVOICEHEADER_ID, IH.DELTOCUSTOMER_LINK_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PREBILLAMOUNT, coalesce(IHX.TAXSTATUS, 0)"
				+ " from INVOICEHEADER IH left outer join INVOICEHEADEREXTRAINFO IHX on IHX.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where IH.STOP_ID = ? and IH.STATUS_ID <> " + STATUS_ID_OF_CODE + " order by IH.INVOICENUMBER", rs -> {
					InvoiceDTO dto = new InvoiceDTO();
					dto.setOriginal_id(rs.getLong(1));
					dto.setCustomerID(rs.getLong(2));
					dto.setInvoiceNumber(rs.getLong(3));
					// The invoice date is turned into the long value the mobile route assistant
					// app expects for the given version.
					dto.setInvoiceDate(ABSMobileUtils.fromDateToLongForMobile(rs.getDate(4), MobileAppCode.RA, raVersion));
					dto.setPrebilledAmount(rs.getDouble(5));
					// Without the Vertex tax module the tax status is always 0, whatever is
					// stored.
					dto.setTaxStatus(hasVertexTax ? rs.getInt(6) : 0);
					dto.setStop(stop);
					return dto;
				}, stop.getID(), "3");
	}

	/** The codes of the special charges on the lines of the invoice. */
	public ArrayList<String> getSpecChargeCodes(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.list("select distinct SC.CODE from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ " join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = ILV.SPECIALCHARGE_ID where IL.INVOICEHEADER_ID = ? order by SC.CODE", rs -> rs.getString(1),
				invoiceHeaderID);
	}

	/** Whether the invoice is locked and settled automatically when the route assistant settles. */
	public boolean isInvoiceHeaderLockAndAutoSettleOnRA(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ? and LOCKANDAUTOSETTLEONRA = 'Y'", invoiceHeaderID);
	}

	/** The invoices of the stop that do not have the status (cancelled), not loaded. */
	public ArrayList<InvoiceHeader> getInvoicesForPDAStop(Stop stop, long statusIDLeftOut) throws ServerArchipelException {
		// Unlike getInvoiceDTOsForPDAStop, the excluded status is given as an ID, and only IDs are
		// loaded.
		return BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where STOP_ID = ? and STATUS_ID <> ? order by INVOICEHEADER_ID",
				rs -> new InvoiceHeader(rs.getLong(1)), stop.getID(), statusIDLeftOut);
	}
}

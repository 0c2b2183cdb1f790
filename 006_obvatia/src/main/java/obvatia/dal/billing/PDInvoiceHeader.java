package obvatia.dal.billing;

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

/**
 * Persists and reads invoice headers; each query takes its connection from the current Transaction
 * and closes only its own statements and result sets.
 */
@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

    /**
     * Selectors for the HU tax export, one for each of the three condition strings below.
     */
    public static final int EXPORT_REGULAR_INVOICES_TO_HUTAX = 1;
    public static final int EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX = 2;
    public static final int EXPORT_CREDIT_INVOICES_TO_HUTAX = 3;

    /**
     * A consolidated invoice is marked by pointing its parent id at itself.
     */
    private static final String CONDITION_FOR_CONSOLIDATED_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";

    /**
     * A regular invoice has neither a parent nor a credited invoice; nvl makes a null id count as
     * 0.
     */
    private static final String CONDITION_FOR_REGULAR_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
            + "   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";

    /**
     * A credit invoice has no parent but refers to the invoice it credits through a positive id.
     */
    private static final String CONDITION_FOR_CREDITED_INVOICES_TO_EXPORT_TO_HUTAX
            = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n"
            + "   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";

    private static final String SELECT_FIELDS_FOR_EXPORT_INVOICES_HU = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"
            + "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, CU.LEGALNAME, (select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n"
            + "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n  from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n   and IH.CURRENCY_ID = CR.CURRENCY_ID\n   and IH.STATUS_ID = ?\n   and IH.DOCUMENTTYPE = ? \n   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n";

    private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT = "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.AMOUNT ";

    private static final String LOAD_LINES_FOR_VERTEX_BCI_TAX_SELECT_DISTRIBUTION = ", IL.INVOICELINETYPE_ID, IL.INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTREASON_ID, "
            + "                  IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL.TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID ";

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
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PDInvoiceHeader() {
        super("SEQ_INVOICE_", 1);
    }

    /**
     * Leaves the reference untouched when no row is found or the column is null, so any value
     * already set is kept.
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
            // Failures go to the shared handler instead of being thrown straight from here.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets the invoice date to null when the column is null, but does nothing when no row matches.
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
     * Returns null when no invoice matches; if several match, the date of the first row returned
     * is used, in no set order.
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
     * Builds one Clieop03 export: a header from lookups, then one record per matching invoice,
     * then the closing lines. The same dto is reused for every invoice, so any field not set for a
     * row keeps the value from the row before.
     */
    public void collectDataAndCallExportClieop03(ExportAutomaticCollectionFileClieop03 exporter, ArrayList selectedBUs,
            java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber, boolean reSend)
            throws ServerArchipelException {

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

            // Column order matters: the rows are read by position further down. Columns 14 and 15
            // come from the customer billing info and 16 and 17 from the client billing info.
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
            // One placeholder per selected business unit. A null or empty list means no filter on
            // business unit.
            if (selectedBUs != null && !selectedBUs.isEmpty()) {
                sqlStringInvoices += " and " + prepareConditionsForSqlInSplitted("ih.invoicebusinessunit_id", selectedBUs.size());
            }
            if (fromInvoiceDate != null) {
                sqlStringInvoices += "   and ih.invoicedate >= ?\n";
            }
            if (toInvoiceDate != null) {
                sqlStringInvoices += "   and ih.invoicedate <= ?\n";
            }
            // Invoice number bounds of 0 or less are treated as not given.
            if (fromInvoiceNumber > 0) {
                sqlStringInvoices += "   and ih.invoicenumber >= ?\n";
            }
            if (toInvoiceNumber > 0) {
                sqlStringInvoices += "   and ih.invoicenumber <= ?\n";
            }
            // With reSend, only invoices already stamped with exportclieop03 are taken; otherwise
            // only those not yet stamped.
            sqlStringInvoices += "   and ih.documenttype in (?, ?)\n" + "   and ih.creditedinvoiceheader_id is null\n"
                    + "   and ih.totalamountexclvat > ?\n" + "   and (ih.parentinvoiceheader_id = ih.invoiceheader_id or\n"
                    + "       ih.parentinvoiceheader_id is null)\n"
                    + "   and ih.status_id = ?\n" + "   and ih.exportclieop03 is "
                    + (reSend ? "not" : "") + " null\n"
                    + "   and ihe.paymenttype = ?\n"
                    + "   and exists (select 1 from artransaction art where art.invoiceheader_id = ih.invoiceheader_id and art.exportstatus = ?)\n"
                    + "   order by ih.invoicenumber";
            // Scrollable so the rows can be counted before they are read.
            stmtInvoices = con.prepareStatement(sqlStringInvoices, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Values must be bound in the same order in which the optional conditions above were
            // appended, or each value lands on the wrong placeholder.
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
            // Document types 1 and 3. Type 3 is treated below as a client invoice.
            stmtInvoices.setInt(index++, 1);
            stmtInvoices.setInt(index++, 3);
            // Only invoices whose amount excluding VAT is above 0.
            stmtInvoices.setInt(index++, 0);
            // The status id is looked up by its unique type and code, not hard-coded.
            Status settled = new Status();
            settled.setStatusType("IN");
            settled.setCode("2");
            pdStatus.loadByUniqueIndex(settled);
            stmtInvoices.setLong(index++, settled.getID());
            stmtInvoices.setInt(index++, 6);
            stmtInvoices.setInt(index++, 2);
            rsInvoices = stmtInvoices.executeQuery();

            // If counting fails, the error is handled and the progress bar gets 0, but the export
            // still runs.
            int units = 0;
            try {
                units = getRowCount(rsInvoices);
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // The bar is capped at 99999 units.
            exporter.getProxyPL().setNoOfUnitsBar(Math.min(units, 99999));

            // The first row is handled apart because the header needs its laundry bank institution
            // (column 1). With no rows, no header is written, yet the closing lines below are
            // still written.
            if (rsInvoices.next()) {// at least one invoice

                // Next batch number for today: the highest sequence among today's batches plus 1,
                // or 1 when there are none.
                sqlStringHeader = "select nvl(max(cb.sequencenumber), 0) + 1\n  from clieop03batch cb\n where trunc(cb.creationdate) = trunc(?)";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setDaySequenceNo(rsHeader.getInt(1));
                }
                stmtHeader.close();

                sqlStringHeader = "select bi.laundrybankaccount, elevenproof\n  from bankinstitution bi\n where bi.bankinstitution_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                // Column 1 of the first invoice row gives the bank institution for the whole file.
                stmtHeader.setLong(1, rsInvoices.getLong(1));
                rsHeader = stmtHeader.executeQuery();
                boolean hasNext = rsHeader.next();
                if (hasNext) {
                    dto.setLaundryBankAccount(rsHeader.getString(1));
                    dto.setElevenProofBankInstitution("Y".equalsIgnoreCase(rsHeader.getString(2)) ? true : false);
                }
                stmtHeader.close();

                // The currency comes from the default currency of the plant's country for the
                // session's business unit, not from each invoice.
                sqlStringHeader = "select cu.code, cu.invoiceamountdecimals\n  from businessunit bu, plant pl, country co, currency cu\n where pl.plant_id = bu.plant_id\n   and co.country_id = pl.country_id\n   and cu.currency_id = co.defaultcurrency_id\n   and bu.businessunit_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());
                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setCurrencyCode(rsHeader.getString(1));
                    dto.setInvoiceAmountDecimals(rsHeader.getInt(2));
                }
                stmtHeader.close();

                // The originator name is padded to 35 characters with spaces.
                sqlStringHeader = "select rpad(bu.description, 35, ' ')\n"
                        + "from businessunit bu \n"
                        + "where bu.businessunit_id = ?";
                stmtHeader = con.prepareStatement(sqlStringHeader);
                stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());

                rsHeader = stmtHeader.executeQuery();
                if (rsHeader.next()) {
                    dto.setOriginator(rsHeader.getString(1));
                }
                // If the header cannot be written, nothing else is exported and no closing lines
                // are written.
                if (!exporter.createAndWriteHeaderFile(dto)) {
                    return;
                }

                // Column 1 was used only for the header; invoice data starts at column 2.
                rsIdx = 2;
                dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
                dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));
                dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
                // For client invoices the name comes from the contact person (column 6). If that
                // is null, the client name (column 7) is used instead. Either way rsIdx ends at
                // column 8.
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
                    rsIdx++;
                }

                dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
                dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
                dto.setBankAccount(rsInvoices.getString(rsIdx++));
                dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)) ? true : false);
                dto.setCustomerCity(rsInvoices.getString(rsIdx++));
                dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));
                // Client invoices skip the customer bank columns (14, 15) and read the client bank
                // columns (16, 17). Other invoices read 14 and 15.
                if (dto.isClientInvoice()) {
                    rsIdx++;
                    rsIdx++;
                }
                dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
                dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));
                rsIdx++;

                exporter.exportInvoice(dto);
            }

            // Goes on from the second row, since the first was taken above. The column mapping
            // must stay the same as in the first-row block.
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

                // A false result stops the export at once, without writing closing lines.
                if (!exporter.exportInvoice(dto)) {
                    return;
                }

            }
            // Takes the decimals from the currency lookup; it stays at the dto's initial value if
            // that lookup returned no row.
            exporter.writeClosingLines(dto.getInvoiceAmountDecimals());
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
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

}

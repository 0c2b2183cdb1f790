package obvatia.dal.billing;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private String getSQLStringInvoicesForHUTaxExport(int invoiceType) {
        String conditionForSelect = "";
        switch (invoiceType) {
        case 1: // standard invoices
            // The first line checks IH.PARENTINVOICEHEADER_ID, but the second uses a bare
            // CREDITEDINVOICEHEADER_ID. Only INVOICEHEADER has that column among the joined
            // tables, so it resolves to IH.
            conditionForSelect = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";
            break;
        case 2: // invoices for partial payment
            // Selects the invoice that is its own parent, meaning the head of a partial payment
            // chain.
            conditionForSelect = "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
            break;
        case 3: // corrections
            conditionForSelect = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";
            break;
        // Any other invoice type adds no parent or credit filter, so standard invoices, partial
        // payment invoices and corrections are all returned together.
        default:
            break;
        }
        // The column order here must match the index order in mapResultSetInvoicesForExportHU. The
        // two bound parameters are the status and the document type, and callers bind them in that
        // order.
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
            // This adds two more placeholders, plant and country, which must be bound after status
            // and document type. The not exists clause skips invoices already in
            // INVOICEHEADERTAXEXPORT, so the scheduler does not send an invoice twice.
            sqlString +=
                        " and BU.PLANT_ID = ? and CU.COUNTRY_ID = ?\n" + 
                        "\tand not exists\n (select 1 \n          from INVOICEHEADERTAXEXPORT IHTE\n         where IHTE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)\n" + 
                        "  and IH.INVOICENUMBER <> 0 ";
            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            // Status "IN"/"2" is treated as the settled invoice status, and the literal 1 is the
            // document type.
            stmt.setLong(index++, appServerCache.getStatusID("IN", "2", Locale.getDefault()));
            stmt.setInt(index++, 1);
            stmt.setLong(index++, plantprocess.getPlant().getID());
            // Only invoices whose bill-to customer is in the plant's own country are selected.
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
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
        String conditionForIds = "";
        // A null or empty list adds no ID filter at all, so every settled invoice of the given
        // type is returned, not none.
        if ((invoiceIDsList != null) && !invoiceIDsList.isEmpty()) {
            // getParams is given the list size, and the IDs are bound below in list order.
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
     * Reads rows by column position, so the order of getter calls must follow the select list
     * exactly. Null numeric columns come back as 0 from getLong, getInt and getDouble.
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
            // Amounts are read as double, so decimal values may not be exact.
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

            // Each type 3 row runs a further query on the same connection while this result set is
            // still open.
            if (invoiceType == 3) {
                // If this is an correction invoice, get the related invoice information
                ih.setCreditedInvoiceInfo(getCreditedInvoiceForHUTaxExport(rs.getLong(index)));
            }
            invoicesToBeExported.add(ih);
        }
        return invoicesToBeExported;
    }

    /**
     * Returns null when no invoice has the given ID.
     */
    public DTOCreditedInvoiceInfo getCreditedInvoiceForHUTaxExport(long creditedInvoiceHeaderID)
                                                                       throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // If an SQLException is handled without rethrowing, the method still returns null.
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
     * Maps the contract customer ID to the contract ID. Only contract customers linked to the same
     * bill-to customer and with no install date are included. If a contract customer appears with
     * several contracts, only the last row read is kept.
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
     * Keyed by invoice number, so if two headers share a number, the last row read overwrites the
     * earlier one.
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

            StringBuilder invoiceNumbers = new StringBuilder("(");
            for (long invNumber : invoiceNumberList) {
                // Every number is followed by a comma, which is why the last comma has to be
                // replaced afterwards.
                ABSStringUtils.concatenateStringsToStringBuilder(invoiceNumbers, invNumber + ","); 
            }

            // Swaps only the trailing comma for ")", so "(101,102," becomes "(101,102)". The
            // numbers are inlined as SQL text and no parameters are bound.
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
     * Finds the newest extended invoice line date for this delivery customer, product, size and
     * finishing method. The search looks back 56 days and ignores zero-value invoices. It only
     * counts invoices with INVOICETYPE 1, DOCUMENTTYPE 1 and INVOICEFREQUENCY_ID 0, in either of
     * the two statuses.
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
            // max() always returns exactly one row, so an empty match gives a null date, not the
            // else branch.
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
     * Returns settled invoices of document type 1 dated on or before today for the bill-to
     * customer. The third column is the open amount, and it is stored in PayThisAmount.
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
            // When the ELECTRONICPAYINVSTATUS setting is 1, only invoices that have an AR
            // transaction referenced by a statement line are returned.
            if (electronicPayInvStatus== 1) {
            
	            sqlString += " and exists(select 1 " +
	            			 "from ARTRANSACTION ART3, STATEMENTLINE SL " +
	            			 " where " +
	            			 "  ART3.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
	            			 " and SL.ARTRANSACTION_ID = ART3.ARTRANSACTION_ID)";
            }
            // The prepared statement must be built after the optional exists clause, which adds no
            // parameters, so the four bound indexes stay the same.
            stmt = conn.prepareStatement(sqlString);
            long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", this.getSession().getLocale());
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, statusSettledInvoiceID);
            // The server's current local date is the cutoff for the invoice date.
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

}

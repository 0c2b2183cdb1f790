package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.DTOActivityPerInvoice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    private PDCustomer pdCustomer;
    private PDARTransactionType pdARTransactionType;

    /**
     * Returns credit ('C') AR transactions for one bill-to customer link, optionally limited to
     * the current business unit and a date range; null dates leave that side of the range open.
     * The improvePerf flag fills the transaction with lightweight DTOs instead of business
     * objects. On a SQL error the handler is called and the returned list may be null.
     */
    public ArrayList getCreditARTransactions(long customerLinkID,
                                             Date fromDate,
                                             Date toDate,
                                             boolean allBusinessUnits,
                                             boolean improvePerf)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        // -1 marks "no business unit filter"; the BUSINESSUNIT_ID condition and its parameter are
        // added only when a concrete unit is used.
        long businessUnitID = allBusinessUnits ? -1 : this.getSession().getCurrentBusinessUnit().getID();
        try {
            String sqlStatement = "select A.ARTRANSACTION_ID, A.INVOICENUMBER," +
                    "        A.TOTALAPPLIEDAMOUNT, A.AMOUNT," +
                    "        A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID," +
                    "        A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT," +
                    "        A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
                    "        A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION," +
                    "        A.REMARK, A.TIMESTAMP, A.SYSTEMUSER_ID," +
                    "        A.REMITBATCH_ID, A.INVOICEHEADER_ID, " +
                    getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", "" + this.getSession().getCurrentLanguage().getID()) +
                    "       DESCR," +
                    "        CC.INVOICEAMOUNTDECIMALS, REMITBATCH.BATCHNUMBER," +
                    "        A.ISOPEN_YN, A.PAYMENTREFERENCE" +
                    "   from ARTRANSACTION A" +
                    "   left outer join REMITBATCH on A.REMITBATCH_ID = REMITBATCH.REMITBATCH_ID" +
                    "   join ARTRANSACTIONTYPE A1 on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID " +
                    " join CURRENCY CC on CC.CURRENCY_ID = A.CURRENCY_ID" +
                    " where A.DEBITCREDIT = 'C'" +
                    "    and A.BILLTOCUSTOMER_LINK_ID = ?" +
                    "    and (A1.TYPENUMBER = 5 " + getOrArTransactionType2Check("A1") + " or A1.PREDEFINED = 'N') " +
                    getOriginalTransactionIDCheck();
            if (businessUnitID != -1)
                sqlStatement += " and A.BUSINESSUNIT_ID = ?   ";

            if (fromDate != null)
                sqlStatement += " and A.ARTRANSACTIONDATE >= ? ";

            if (toDate != null)
                sqlStatement += " and A.ARTRANSACTIONDATE <= ? ";

            // Rows come back ordered by transaction ID and, within one ID, by type number from
            // highest to lowest.
            sqlStatement += "order by A.ARTRANSACTION_ID, A1.TYPENUMBER desc ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerLinkID);
            if (businessUnitID != -1)
                stmt.setLong(idx++, businessUnitID);

            if (fromDate != null)
                stmt.setDate(idx++, fromDate);

            if (toDate != null)
                stmt.setDate(idx, toDate);

            rs = stmt.executeQuery();
            result = new ArrayList();
            long idd = -1;
            while (rs.next()) {
                // Columns are read by a running index in select-list order; any column added to or
                // moved in the statement must be mirrored here in the same position.
                idx = 1;
                ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                if (improvePerf) artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++), ""));
                else artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                if (improvePerf) artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
                else artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                // DELTOCUSTOMER_LINK_ID is nullable; wasNull is checked right after getLong
                // because getLong returns 0 for SQL NULL, so no delivery link is set for a null
                // column.
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setDelToCustomerLink(new DTOCustomer(idd));
                    else artransaction.setDelToCustomerLink(new CustomerLink(idd));
                }
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
                // ROUTE_ID may be NULL; a route object is created only when the column holds a
                // value.
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setRoute(new DTORoute(idd, 0));
                    else artransaction.setRoute(new Route(idd));
                }
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setRemark(rs.getString(idx++));
                artransaction.setTimestamp(rs.getTimestamp(idx++));
                artransaction.setSystemUserID(rs.getLong(idx++));
                idd = rs.getLong(idx++);
                if (!rs.wasNull())
                    artransaction.setRemitBatch(new RemitBatch(idd, false));
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(idd));
                    else artransaction.setInvoiceHeader(new InvoiceHeader(idd));
                }
                // The description sub-select returns the type description in the session language
                // only, so the list holds exactly one entry for that language.
                List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                allDescriptions.add(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                // BATCHNUMBER is read only when a remit batch was attached, but idx is advanced
                // below in either case so the later columns stay aligned with the select list.
                if (artransaction.getRemitBatch() != null)
                    artransaction.getRemitBatch().setBatchNumber(rs.getLong(idx));
                idx++;
                artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                artransaction.setPaymentReference(rs.getString(idx++));
                result.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the open debit transactions shown on the invoices tab of the customer financial
     * details. Columns are read by fixed position, so the numbers used below must match the select
     * built by getSqlForInvoicesTabFromCustFinDetail. On a SQL error the handler is called and the
     * returned list may be null.
     */
    public ArrayList getOpenDebitARTransactions(long customerID, boolean allBusinessUnits, boolean improvePerf,
                                                boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
                                                long webUserID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerID);
            long businessUnitID = allBusinessUnits ? -1 : this.getSession().getCurrentBusinessUnit().getID();
            String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(null, null, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserID);
            stmt = con.prepareStatement(sqlStatement);

            // The same type ID is bound into each block of the statement.
            long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("C", 4);
            int indx = 1;
            stmt.setLong(indx++, arTransactionTypeID);
            stmt.setLong(indx++, customerID);
            if (businessUnitID != -1)
                stmt.setLong(indx++, businessUnitID);
            // For a debtor customer the statement holds a second block with the same three
            // parameters, so they are bound again in the same order.
            if (isCustomerDebtor) {
                stmt.setLong(indx++, arTransactionTypeID);
                stmt.setLong(indx++, customerID);
                if (businessUnitID != -1)
                    stmt.setLong(indx++, businessUnitID);
            }
            rs = stmt.executeQuery();
            result = new ArrayList();
            long id = -1;
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                artransaction.setInvoiceNumber(rs.getLong(2));
                artransaction.setTotalAppliedAmount(rs.getDouble(3));
                artransaction.setAmount(rs.getDouble(4));
                if (improvePerf) artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(5), ""));
                else artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                if (improvePerf) artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(6)));
                else artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
                id = rs.getLong(7);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setDelToCustomerLink(new DTOCustomer(id));
                    else artransaction.setDelToCustomerLink(new CustomerLink(id));
                }
                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11), false));
                id = rs.getLong(12);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setRoute(new DTORoute(id, 0));
                    else artransaction.setRoute(new Route(id));
                }
                artransaction.setPaymenttype(rs.getInt(13));
                // Columns 15 and 17 are part of the result set but are not read here.
                artransaction.setRemitIdentification(rs.getString(14));

                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));
                id = rs.getLong(20);
                if (!rs.wasNull())
                    artransaction.setRemitBatch(new RemitBatch(id, false));

                id = rs.getLong(21);
                if (!rs.wasNull()) {
                    if (improvePerf) {
                        DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                        id = rs.getLong(22);
                        // -1 stands for "no parent invoice header" when the column is NULL.
                        if (rs.wasNull()) invoiceHeader.setParentInvoiceHeaderID(-1);
                        else invoiceHeader.setParentInvoiceHeaderID(id);
                        invoiceHeader.setSplitUpCode(rs.getString(23));
                        invoiceHeader.setSplitUpDesc(rs.getString(24));
                        invoiceHeader.setCityAddress(rs.getString(25));
                        artransaction.setInvoiceHeader(invoiceHeader);
                    } else {
                        artransaction.setInvoiceHeader(new InvoiceHeader(id));
                        id = rs.getLong(22);
                        if (rs.wasNull()) ((InvoiceHeader) artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(-1);
                        else ((InvoiceHeader) artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(id);
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setSplitUpCode(rs.getString(23));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setSplitUpDesc(rs.getString(24));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setDeliveryAddress(new Address(-1, false));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).getDeliveryAddress().setCity(rs.getString(25));
                    }
                }

                artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
                List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                allDescriptions.add(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(27)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                if (improvePerf) {
                    if (artransaction.getDTODelToCustomerLink() != null) {
                        artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
                        artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                    }
                } else {
                    if (artransaction.getDelToCustomerLink() != null) {
                        ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(28));
                        ((CustomerLink) artransaction.getDelToCustomerLink()).setName(rs.getString(29));
                    }
                }
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(30));
                // The new debtor ID is read only for transactions that have a delivery-to link;
                // -999 records that the column was NULL.
                if (artransaction.getDelToCustomerLink() != null) {
                    id = rs.getLong(31);
                    if (rs.wasNull())
                        artransaction.setNewDebtorID(-999);
                    else
                        artransaction.setNewDebtorID(id);
                }
                if (artransaction.getInvoiceHeader() != null)
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                // route column is "number*drivingDayID*description"
                if (improvePerf) {
                    if (artransaction.getDTORoute() != null) {
                        String s = rs.getString(34);
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz + 1, secondpoz)), ""));
                        artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                } else {
                    if (artransaction.getRoute() != null) {
                        String s = rs.getString(34);
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        ((Route) artransaction.getRoute()).setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        ((Route) artransaction.getRoute()).setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz + 1, secondpoz))));
                        ((Route) artransaction.getRoute()).setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                }

                // The bill-to number and name take columns 35 and 36 only when a bill-to link
                // exists. If none exists, idx stays at 35 and the plant code and name are read
                // from 35 and 36 rather than 37 and 38.
                int idx = 35;
                if (improvePerf) {
                    if (artransaction.getDTOBillToCustomerLinK() != null) {
                        artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                        artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                } else {
                    if (artransaction.getBillToCustomerLinK() != null) {
                        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
                        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));
                    }
                }
                // The process business unit only carries the plant code and name from this row; no
                // ID is loaded.
                BusinessUnit processBusinessUnit = new BusinessUnit();
                artransaction.setProcessBusinessUnit(processBusinessUnit);
                processBusinessUnit.setPlant(new Plant());
                processBusinessUnit.getPlant().setCode(rs.getString(idx++));
                processBusinessUnit.getPlant().setName(rs.getString(idx++));
                // artrans always refers to the row just built; it is the same object as
                // artransaction.
                artrans = artransaction;
                if (improvePerf) {
                    if (artrans.getDTOInvoiceHeader() != null) {
                        // Column 33 has already been stored for the business-object path above;
                        // here it is stored again on the DTO header.
                        artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                        artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                        artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                        artrans.getDTOInvoiceHeader().setBillToCustomerID(rs.getLong(43));
                        artrans.getDTOInvoiceHeader().setTaxStatus(rs.getInt(44));
                    }
                } else {
                    if (artrans.getInvoiceHeader() != null) {
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setInvoiceFrequency(new InvoiceFrequency());
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setDocumentType(rs.getInt(42));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setBillToCustomer(new Customer(rs.getLong(43)));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setTaxStatus(rs.getInt(44));
                    }
                }
                artrans.setDiscount(rs.getDouble(39));
                artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
                artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
                // Activity data is loaded only for a web user. The description is the first
                // non-empty value of columns 44 to 47. Column 44 is also read above as the tax
                // status.
                if (webUserID > 0) {

                    DTOActivityPerInvoice activityPerInvoice = new DTOActivityPerInvoice();
                    // The column is fetched twice per test; all four columns being empty leaves
                    // the description unset.
                    if (rs.getString(44) != null && !rs.getString(44).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(44));
                    } else if (rs.getString(45) != null && !rs.getString(45).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(45));
                    } else if (rs.getString(46) != null && !rs.getString(46).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(46));
                    } else if (rs.getString(47) != null && !rs.getString(47).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(47));
                    }
                    activityPerInvoice.setNumberOfActivities(rs.getInt(48));
                    artrans.setActivityPerInvoice(activityPerInvoice);
                }
                result.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}

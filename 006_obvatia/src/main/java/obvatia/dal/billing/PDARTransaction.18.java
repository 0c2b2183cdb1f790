package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Data access for AR transactions in the billing data layer.
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    private final DescriptionObjectPDHelper pdDescriptionObject;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Loads the AR transaction of the given invoice together with its invoice header,
     * bill-to and delivery customer, currency and payment terms.
     *
     * @param invoiceID the invoice header id
     * @return a list holding at most one AR transaction
     * @throws ServerArchipelException _
     */
    public ArrayList getRevenueInvoices(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        InvoiceHeader ih = null;
        ARTransaction ar = null;
        boolean isClient = false;
        int idx = 1;
        int settingInternalBU = 0;

        // A failure reading the setting is only logged and treated as 0, so the query is built
        // without the sales area join instead of aborting the load.
        try {
            settingInternalBU = systemSettingsAndModulesMgr.getIntSettingValue("INTERNALBUSINESSUNIT");
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting INTERNALBUSINESSUNIT");
            settingInternalBU = 0;
        }        
        try {
            // The three settingInternalBU checks below must stay in step: the select adds two
            // columns, the from adds salesarea and a delivery customer alias, and the where adds
            // their joins.
            String sqlStatement = "select ar.artransaction_id,\n" + 
            "       ar.artransactiondate,\n" + 
            "       ar.client_link_id,\n" + 
            "(select bu.code from businessunit bu where bu.businessunit_id = ar.processbusinessunit_id), " + 
            "       ih.billtocustomer_link_id,\n" + 
            "       ih.billtocustomernumber,\n" + 
            "       ih.deltocustomer_link_id,\n" + 
            "       ih.deltocustomernumber,\n" + 
            "       (select bu.code\n" + 
            "          from businessunit bu\n" + 
            "         where bu.businessunit_id = ar.businessunit_id),\n" + 
            "       clientbi.debtornumber,\n" + 
            "       debtor.legacycustomernumber,\n" + 
            "       debtor.taxable,\n" + 
            "       debtor.country_id,\n" + 
            "       ih.invoicedate,\n" + 
            "       ih.paythisamount,\n" + 
            "       cc.code,\n" + 
            "       cc.invoiceamountdecimals,\n" + 
            "       payterm.paymentterms_id,\n" + 
            "       payterm.code,\n" + 
            "       (case\n" + 
            "         when ar.client_link_id is not null and cat.creditsqueezeperc > 0 then\n" + 
            "          cat.creditsqueezeperc\n" + 
            "         else\n" + 
            "          (case\n" + 
            "         when cbi.creditsqueezeperc > 0 then\n" + 
            "          cbi.creditsqueezeperc\n" + 
            "         else\n" + 
            "          payterm.paymentdiscount\n" + 
            "       end) end),\n" + 
            "       p.discountdays,\n" + 
            "       p.discountdays2,\n" + 
            "       p.netpaymentdays,\n" +
            "       payterm.discountdays,\n" + 
            "       payterm.discountdays2,\n" + 
            "       payterm.netpaymentdays,\n" +  
            "       (case\n" + 
            "         when cat.invoiceto <> 0 and ar.client_link_id is not null then\n" + 
            "          clientbi.paymenttype\n" + 
            "         else\n" + 
            "          debtor.paymenttype\n" + 
            "       end),\n" + 
            "       ih.splitupcode,\n" + 
            "       ih.splitupdescription,\n" + 
            "       ih.startdate,\n" + 
            "       ih.enddate,\n" + 
            "       ih.invoicetype,\n" + 
            "       (select b.code\n" + 
            "          from businessunit b\n" + 
            "         where b.businessunit_id =\n" + 
            "               (select cust.defaultbusinessunit_id\n" + 
            "                  from customer cust\n" + 
            "                 where cust.customer_id = ih.deltocustomer_link_id))\n" +
            (settingInternalBU == 1? 
                ", sa.salesarea_id, sa.code " : 
                ""
            ) +
            "  from invoiceheader       ih,\n" + 
            (settingInternalBU == 1? 
                " salesarea sa, customer            delto, " : 
                ""
            ) +
            "       currency            cc,\n" + 
            "       customer            debtor,\n" + 
            "       customerbillinginfo cbi,\n" + 
            "       paymentterms        payterm,\n" + 
            "       artransaction       ar\n" + 
            "  left outer join clientbillinginfo clientbi on clientbi.client_id =\n" + 
            "                                                ar.client_link_id\n" + 
            "  left outer join clientinvoicecategory cat on cat.clientinvoicecategory_id =\n" + 
            "                                               clientbi.clientinvoicecategory_id\n" + 
            "  left outer join paymentterms p on p.paymentterms_id = cat.paymentterms_id\n" + 
            " where ar.invoiceheader_id = ih.invoiceheader_id\n" + 
            "   and ih.billtocustomer_link_id = debtor.customer_id\n" + 
            "   and cbi.customer_id = debtor.customer_id\n" + 
            "   and cc.currency_id = ih.currency_id\n" + 
            "   and payterm.paymentterms_id = cbi.paymentterms_id\n" +
            (settingInternalBU == 1? 
                "  and ih.deltocustomer_link_id = delto.customer_id\n" + 
                "  and delto.salesarea_id = sa.salesarea_id " : 
                ""
            ) +
            "   and ih.invoiceheader_id = ? \n";
            
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, invoiceID);

            rs = stmt.executeQuery();

            // The query joins one invoice header by id, so at most one row is read; a second row,
            // if any, is ignored.
            if (rs.next()) // max 1 record, either normal debtor either client
            {
                idx = 1;
                ih = new InvoiceHeader(invoiceID);
                // ARTransaction
                ar = new ARTransaction(rs.getLong(idx++));
                ar.setArtransactionDate(rs.getDate(idx++));
                // A null client_link_id marks a normal debtor invoice; a non-null one makes this a
                // client invoice and switches on the client-only columns read below.
                long clientID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ar.setClientLink(new ClientLink(clientID));
                    isClient = true;
                    ih.setInvoiceHeaderClient(new InvoiceHeaderClient());
                    ih.getInvoiceHeaderClient().setClient(new Client(clientID));
                }
                // process business unit code
                ar.setProcessBusinessUnit(new BusinessUnit(-1L, rs.getString(idx++)));
                // customer bill to
                Customer debtor = new Customer(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                ih.setBillToCustomer(debtor);

                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                ih.setCustomer(customer);

                // reporting business unit
                ar.setBusinessUnit(new BusinessUnit());
                ((BusinessUnit) ar.getBusinessUnit()).setCode(rs.getString(idx++));

                // Column order is fixed by the select list; when a branch skips a value it still
                // advances idx so later columns stay aligned with their positions.
                if (isClient) {
                    ClientBillingInfo clientBI = new ClientBillingInfo();
                    clientBI.setDebtorNr(rs.getLong(idx++));
                    ih.getInvoiceHeaderClient().getClient().setBillingInfo(clientBI);
                } else {
                    // Skip clientbi.debtornumber: without a client link the left join yields no
                    // billing info row, and the column must still be consumed.
                    idx++;
                }
                debtor.setLegacyCustomerNumber(rs.getString(idx++));

                debtor.setTaxable("Y".equals(rs.getString(idx++)));
                debtor.setCountry(new Country(rs.getLong(idx++)));

                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));
                Currency currency = new Currency();
                ih.setCurrency(currency);
                ih.getCurrency().setCode(rs.getString(idx++));
                ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

                // customer billing info for payment terms
                debtor.setCustomerBillingInfo(new CustomerBillingInfo());
                debtor.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                debtor.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
                // This value is already resolved by the SQL case: the client category's squeeze
                // percent when the transaction has a client and it is above zero, else the
                // customer billing info's when above zero, else the payment terms' payment
                // discount.
                debtor.getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));

                if (isClient) {
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().setInvoiceCategory(
                            new ClientInvoiceCategory());
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().setPaymentTerms(
                            new PaymentTerms());
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays(
                            rs.getInt(idx++));
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays2(
                        rs.getInt(idx++));
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setNetPaymentDays(
                            rs.getInt(idx++));
                } else {
                    // Skip the three client category payment-term columns (discountdays,
                    // discountdays2, netpaymentdays), which only come from the left-joined terms
                    // for a client.
                    idx++;
                    idx++;
                    idx++;
                }
                debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
                debtor.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(
                        rs.getInt(idx++));

                // The SQL takes the client billing payment type when the category invoices to
                // something other than 0 and a client is linked, otherwise the debtor's.
                debtor.setPaymentType(rs.getInt(idx++));

                // Splitupcode
                ih.setSplitUpCode(rs.getString(idx++));
                // Splitupdescription
                ih.setSplitUpDesc(rs.getString(idx++));
                // invoice start/enddate
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                // invoicetype
                ih.setInvoiceType(rs.getInt(idx++));
                //default business unit
                ih.getCustomer().setDefaultBU(new BusinessUnit());
                ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));

                // Sales area columns exist only when INTERNALBUSINESSUNIT is 1, matching the extra
                // select columns, tables and join conditions added to the query; reading them
                // otherwise would run past the last column.
                if (settingInternalBU == 1) {
                    SalesArea sa = new SalesArea(rs.getLong(idx++));
                    sa.setCode(rs.getString(idx++));
                    customer.setSalesArea(sa);
                }
                
                // set Invoiceheader in artransaction
                ar.setInvoiceHeader(ih);

                all.add(ar);
            }
        } catch (SQLException e) {
            // SQL errors go to the central handler; the list returned is whatever was collected,
            // empty if no row was read.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return all;
    }

    private boolean hasCreditCardInterface() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITCARDINTERFACE);
    }

    private boolean hasUNFCUSTOM() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    }


    /**
     * When remark is null the remark column is left out of the set clause and its parameter is not
     * bound, so the parameter positions shift by one.
     */
    public void updateARTransWithClosingInfo(long arTrans_ID, String remark)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    "update ARTRANSACTION \n" + "set "
                            + (remark != null ? "    ARTRANSACTION.REMARK = ?,  \n" : " ")
                            + "    ARTRANSACTION.TIMESTAMP = ?, ARTRANSACTION.SYSTEMUSER_ID = ? where ARTRANSACTION.ARTRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            if (remark != null) {
                stmt.setString(idx++, remark);
            }
            // Every update stamps the current time and the session's system user alongside the
            // changed column.
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, arTrans_ID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateRemitBatchForARTrans(long arTransId, long remitbatchId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    " update ARTRANSACTION \n" + "    set REMITBATCH_ID = ?,         TIMESTAMP = ?, SYSTEMUSER_ID = ?    where ARTRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // A remit batch id of -1 clears the link by writing NULL instead of a value.
            if (remitbatchId == -1) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, remitbatchId);
            }
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, arTransId);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Same as the two-argument form with isStatement false, selecting by invoice header.
     */
    public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID)
            throws ServerArchipelException {
        return getOpenDebitArtransForCCTAcceptPayment(invoiceHeader_ID, false);
    }

    /**
     * Loads open transactions for an invoice header, or, when isStatement is true, the open debit
     * transactions linked through statement lines of that header, ordered by ascending amount.
     */
    public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID,
                                                                      boolean isStatement)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays the immutable empty list if the query fails before the result list is created.
        List<ARTransaction> al = Collections.emptyList();
        try {

            String sqlStatement =
                    " SELECT A.ARTRANSACTION_ID,\n" + "       A.ARTRANSACTIONDATE,\n" + "       A.DEBITCREDIT,\n" + "       A.CURRENCY_ID,\n" +
                            "       CURRENCY.INVOICEAMOUNTDECIMALS,\n" + "       A.AMOUNT,\n" + "       A.INVOICENUMBER,\n" + "       A.ARTRANSACTIONTYPE_ID,\n" + "       art.typenumber,\n" +
                            getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
                                    String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR," +
                            "        A.ROUTE_ID,\n" + "       A.INVOICEHEADER_ID,\n" + "       IHEXTR.PAYMENTDISCOUNT,\n" + "       IHEXTR.DISCOUNTDAYS,\n" + "       A.PROCESSBUSINESSUNIT_ID,\n" + "       A.BUSINESSUNIT_ID,\n" + "       A.originaltransaction_id,\n" +
                            "       A.paymenttype," +
                            "        (CASE\n" + "         WHEN (SELECT MIN(s.statementline_id)\n" + "                 FROM statementline s\n" + "                WHERE s.artransaction_id = a.artransaction_id) > 0 THEN\n" + "          (SELECT MIN(s.statementline_id)\n" + "             FROM statementline s, invoiceheaderextrainfo ihei\n" + "            WHERE s.artransaction_id = a.artransaction_id\n" + "              AND ihei.invoiceheader_id = a.invoiceheader_id\n" + "              AND getdatediff(SYSDATE,\n" +
                            "                              (SELECT MIN(i.invoicedate)\n" + "                                 FROM invoiceheader i\n" + "                                WHERE i.invoiceheader_id = s.invoiceheader_id)) >\n" +
                            "                  ihei.discountdays)\n" + "         ELSE -1\n" + "       END) invoiceInEarlPpaymentterm, \n" +
                            "      A.TOTALAPPLIEDAMOUNT, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID \n" + "  FROM ARTRANSACTION          A,\n" + "       CURRENCY,\n" + "       INVOICEHEADEREXTRAINFO IHEXTR,\n" + "       ARTRANSACTIONTYPE      ART\n" + (isStatement ? " ,STATEMENTLINE SL " : " ") +
                            " WHERE A.CURRENCY_ID = CURRENCY.CURRENCY_ID\n" +
                            "   AND A.ISOPEN_YN='Y' \n" +
                            "   AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                            "   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n " ;
			
			// Without a statement, only positive debit amounts are taken; with a statement the
			// debit check is on the statement line, and the amount filter is not applied.
			if (!isStatement) {
                sqlStatement +=
                        " AND A.INVOICEHEADER_ID =  ? and A.AMOUNT > 0 \n" + " AND A.DEBITCREDIT = 'D' \n ";
            } else {
                sqlStatement +=
                        " AND SL.INVOICEHEADER_ID = ? \n AND SL.ARTRANSACTION_ID = A.ARTRANSACTION_ID  AND SL.DEBITCREDIT = 'D' ";
                sqlStatement += " order by A.AMOUNT ASC ";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Both branches leave exactly one parameter, the invoice header id.
            stmt.setLong(1, invoiceHeader_ID);

            rs = stmt.executeQuery();

            al = new ArrayList();

            ARTransaction artransaction = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                long artrans_id = rs.getLong(idx++);
                artransaction = new ARTransaction(artrans_id);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setCurrency(new Currency(rs.getLong(idx++)));
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                ArrayList allDescriptions = new ArrayList();
                // getting the description
                allDescriptions.add(
                    new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                } else {
                    artransaction.setRoute(new Route(id, false));
                }
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader(null);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                }
                // Discount columns come from the inner-joined extra info; they are only stored
                // when an invoice header id is present, but are always consumed to keep idx
                // aligned.
                if (artransaction.getInvoiceHeader() != null) {
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentDiscount(rs.getDouble(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentDiscountDays(rs.getInt(idx++));
                } else {
                    idx++;
                    idx++;
                }
                artransaction.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                // The SQL yields -1 when the transaction has no statement line, or when no line
                // exists with the invoice older than the extra info discount days; null or -1 both
                // count as still within the early payment term.
                long statementlineID = rs.getLong(idx++);
                artransaction.setInvoiceInEarlyPaymentTerm(
                    rs.wasNull() || statementlineID == -1);
                double totalAppliedAmount = rs.getDouble(idx++);
                // Applied amount here holds the amount still open, for example 100 with 30 already
                // applied gives 70, while the applied total is kept separately.
                artransaction.setAppliedAmount(artransaction.getAmount() - totalAppliedAmount);
                artransaction.setTotalAppliedAmount(totalAppliedAmount);
                long billToCustID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setBillToCustomerLinK(new CustomerLink(billToCustID));
                } else {
                    artransaction.setBillToCustomerLinK(null);
                }
                long delToCustID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setDelToCustomerLink(new CustomerLink(delToCustID));
                } else {
                    artransaction.setDelToCustomerLink(null);
                }

                al.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Despite the parameter name, the value is matched against CREDITCARDTRANSACTION_ID, and only
     * applications not marked unapplied are returned.
     */
    public ArrayList getARTransactionForComboBox(long cct_artransID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement =
                    " SELECT CA.DEBITARTRANSACTION_ID,\n" + "             AR.INVOICENUMBER,\n" + "             AR.INVOICEHEADER_ID,\n" +
                            "             AR.ARTRANSACTIONTYPE_ID,\n" + "             CA.AMOUNT \n" +
                            "              FROM CASHAPPLICATION CA,\n" + "             ARTRANSACTION AR, CREDITCARDTRANSACTION CCT \n" +
                            "             WHERE CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID\n" + "                  AND CA.CREDITARTRANSACTION_ID = CCT.ARTRANSACTION_ID\n" +
                            "                  AND CCT.CREDITCARDTRANSACTION_ID = ?\n" + "                  AND CA.UNAPPLIED_YN = 'N'";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cct_artransID);

            rs = stmt.executeQuery();

            al = new ArrayList();
            ARTransaction artransaction = null;
            int i = 0;
            while (rs.next()) {
                i = 1;
                artransaction = new ARTransaction(rs.getLong(i++));
                artransaction.setInvoiceNumber(rs.getLong(i++));
                long invID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    artransaction.setInvoiceHeader(new InvoiceHeader(invID));
                }
                long artransType_id = rs.getLong(i++);
                artransaction.setARTransactionType(new ARTransactionType(artransType_id));
                // Descriptions are loaded per row with a separate lookup for each transaction
                // type.
                artransaction.getARTransactionType().setAllDescriptions(
                        pdDescriptionObject.loadDescriptions(artransType_id));
                // The applied amount is the cash application amount for this debit, not the
                // transaction's own amount.
                artransaction.setAppliedAmount(rs.getDouble(i++));
                al.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null only if the query fails before the list is created and the handler does not
        // throw.
        return al;
    }

}

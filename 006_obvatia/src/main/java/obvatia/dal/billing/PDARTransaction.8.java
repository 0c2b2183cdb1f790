package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ReversePaymentException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for accounts receivable transactions: reversal and unapplication of
 * payments, write-off neutralisation and lookups of outstanding cash-delay transactions.
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    private PDARTransactionType pdARTransactionType;
    private PDCreditCardTransaction pdCreditCardTrans;
    private PDCashApplication pdCashApplication;
    private BillingService billingService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * On SQLException the handler is called and, if it returns, the rows read so far are returned;
     * an empty list means no open items were found.
     */
    public ArrayList<ARTransaction> getOutstandCashDelayTransactions(long billToCustomerLinkID, long dellToCustomerLinkID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ARTransaction> data = new ArrayList<ARTransaction>();
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        try {
            // Returns open credits of type 1 or 5 and open debits of type 1 whose applied total
            // still differs from the amount. The rows are locked with FOR UPDATE, so the caller's
            // transaction holds them until commit or rollback.
            String sqlStatement =
                    "select AR.ARTRANSACTION_ID, AR.INVOICENUMBER, AR.AMOUNT, " +
                    "AR.ARTRANSACTIONDATE, ARTYPE.CODE, AR.DEBITCREDIT, AR.TOTALAPPLIEDAMOUNT , (select IH.REALCOLLECTIONTYPE from INVOICEHEADER IH where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID)" +
                    "from ARTRANSACTION AR, ARTRANSACTIONTYPE ARTYPE " +
                    "where (" +
                    "(" + (hasUNFCUSTOM ? " AR.DELTOCUSTOMER_LINK_ID = ?" : " AR.BILLTOCUSTOMER_LINK_ID = ?") + "and ARTYPE.DEBITCREDIT = 'C' and " +
                    "(ARTYPE.TYPENUMBER = 1  or (ARTYPE.TYPENUMBER = 5 ))) or " +
                    "(AR.DELTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'D' and " +
                    "(ARTYPE.TYPENUMBER = 1 ))) " +
                    "and AR.BUSINESSUNIT_ID = ? " +
                    "and AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID " +
                    "and " +
                    " (AR.ISOPEN_YN = 'Y' " +
                    "and AR.TOTALAPPLIEDAMOUNT != AR.AMOUNT) " +
                    "for update of AR.ARTRANSACTION_ID";
            stmt = con.prepareStatement(sqlStatement);
            // With UNFCUSTOM the credit half of the filter matches on the delivery-to link instead
            // of the bill-to link, so the first parameter must follow the same flag as the SQL
            // text built above; swapping only one of them would bind the wrong customer.
            stmt.setLong(1, (hasUNFCUSTOM ? dellToCustomerLinkID : billToCustomerLinkID));
            stmt.setLong(2, dellToCustomerLinkID);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            // The scalar subquery yields SQL NULL when the transaction has no invoice header, and
            // getInt then reads that as 0 for the real collection type.
            rs = stmt.executeQuery();

            while (rs.next()) {
                ARTransaction arTrans = new ARTransaction(rs.getLong(1));
                arTrans.setInvoiceNumber(rs.getLong(2));
                arTrans.setAmount(rs.getDouble(3));
                arTrans.setArtransactionDate(rs.getDate(4));
                arTrans.setARTransactionType(new ARTransactionType());
                arTrans.getARTransactionType().setCode(rs.getString(5));
                arTrans.setDebitCredit(rs.getString(6));
                arTrans.setTotalAppliedAmount(rs.getDouble(7));
                arTrans.setInvoiceHeader(new InvoiceHeader());
                ((InvoiceHeader) arTrans.getInvoiceHeader()).setRealCollectionType(rs.getInt(8));

                data.add(arTrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
        boolean isPaymentReversed = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " SELECT CA.CASHAPPLICATION_ID \n" +
                    "  FROM CASHAPPLICATION   CA, \n" +
                    "       ARTRANSACTION     AR, \n" +
                    "       ARTRANSACTIONTYPE ARTYPE \n" +
                    " WHERE AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID \n" +
                    "   AND ARTYPE.USAGE = ? \n" +
                    "   AND CA.CREDITARTRANSACTION_ID = ? \n" +
                    "   AND CA.UNAPPLIED_YN = 'N' \n" +
                    "   AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
                    "   AND AR.DEBITCREDIT = 'D' ";
            stmt = con.prepareStatement(sqlStatement);

            // Usage 4 picks the debit transaction type that neutralizes a payment. A still-applied
            // cash application from the payment to such a debit means the payment has already been
            // reversed.
            stmt.setInt(1, 4);
            stmt.setLong(2, arTransactionID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);
                // Only the first matching row is checked, and an ID of 0 or below counts as not
                // reversed.
                if (!rs.wasNull()) {
                    isPaymentReversed = (id > 0);
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return isPaymentReversed;
    }

    /**
     * Creates a new debit of the given type for the full payment amount, dated today, then applies
     * the payment to it. The debit is stored first so that its generated ID exists before the cash
     * application refers to it.
     */
    public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {

        ARTransaction cat = new ARTransaction(artransactionID);
        loadInfo(cat);

        Date cDate = new Date(System.currentTimeMillis());

        ARTransaction undoTrans = new ARTransaction();
        undoTrans.setBusinessUnit(cat.getBusinessUnit());
        undoTrans.setBillToCustomerLinK(cat.getBillToCustomerLinK());
        undoTrans.setDelToCustomerLink(null);
        undoTrans.setArtransactionDate(cDate);
        undoTrans.setDebitCredit("D");
        undoTrans.setARTransactionType(new ARTransactionType(transactionTypeID));
        undoTrans.setCurrency(cat.getCurrency());
        undoTrans.setAmount(cat.getAmount());
        undoTrans.setRoute(null);
        undoTrans.setPaymenttype(cat.getPaymenttype());
        undoTrans.setRemitIdentification(cat.getRemitIdentification());
        undoTrans.setInvoiceNumber(0);
        undoTrans.setRemark(remark);
        undoTrans.setRemitBatch(null);
        undoTrans.setInvoiceHeader(null);
        undoTrans.setExportStatus(0);
        undoTrans.setARBalance(null);
        undoTrans.setParentARTransaction(null);
        undoTrans.setClientLink(null);
        undoTrans.setCommissionCalculated(false);
        undoTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        undoTrans.setOriginalArtransaction(cat.getOriginalArtransaction());
        // Origin 6 marks this debit as created by a payment reversal.
        undoTrans.setOrigin(6);

        long id = create(undoTrans);
        undoTrans.setID(id);

        reversePayment(cat, undoTrans, cDate, recordNsfFee, remark, true);
    }

    public void reversePayment(long artransactionID, ARTransaction neutralizingARTrans, Date cDate) throws ServerArchipelException {
        try {
            ARTransaction cat = new ARTransaction(artransactionID);
            loadInfo(cat);

            // The neutralizing debit takes the payment's full amount, so the cash application
            // created later clears the payment exactly.
            neutralizingARTrans.setAmount(cat.getAmount());
            store(neutralizingARTrans);

            reversePayment(cat, neutralizingARTrans, cDate, false, null, false);
        } catch (Exception e) {
            if (e instanceof ReversePaymentException) {
                throw (ReversePaymentException) e;
            } else {//normal catch from all other exceptions
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * The order matters: every existing application of the payment is unapplied first, and only
     * then is the payment applied in full to the neutralizing debit. Reversing these steps would
     * leave the payment over-applied.
     */
    public void reversePayment(ARTransaction payment, ARTransaction neutralizingARTrans, Date cDate,
            boolean recordNsfFee, String remark, boolean calledFromCashApp) throws ServerArchipelException {
        // Stays -1 unless a duplicate NSF fee is found. The exception is thrown only after the
        // credit card status has been updated, so the reversal itself is still completed.
        int throwReversePaymentExceptionType = -1;// 1 means an nsf fee invoice already exists
        try {
            unapplyPayment(payment.getID(), remark);

            Timestamp timestampcDate = new Timestamp(cDate.getTime());
            long currentSystemUserID = getSession().getSysUserProfile().getID();
            CashApplication caUndo = new CashApplication();
            caUndo.setCreditARTransaction(payment);
            caUndo.setDebitARTransaction(neutralizingARTrans);
            caUndo.setApplyDate(cDate);
            caUndo.setApplyTimestamp(timestampcDate);
            caUndo.setApplySystemUserID(currentSystemUserID);
            // The amount equals the whole payment amount, not the amount that was previously
            // applied.
            caUndo.setAmount(payment.getAmount());
            caUndo.setUnapplyDate(null);
            caUndo.setUnapplyTimestamp(null);
            caUndo.setUnapplySystemUserID(-1L);
            caUndo.setUnapplied_YN(false);
            caUndo.setOrigin((byte) 1);
            genericCreate(caUndo);

            if (recordNsfFee) {//create nsf fee
                ARTransactionType nsfFeeTransType = pdARTransactionType.getARTransactionTypeForUsage(5, null, -1L);

                // A missing NSFFEE setting gives a fee of 0 rather than an error, so an NSF fee
                // debit with amount 0 is still created.
                Float f = systemSettingsAndModulesMgr.getFloatSettingValue("NSFFEE");
                float nsfFeeSysSetting = (f == null ? 0.0f : f.floatValue());

                ARTransaction nsfFee = new ARTransaction();
                nsfFee.setBusinessUnit(getSession().getCurrentBusinessUnit());
                nsfFee.setBillToCustomerLinK(payment.getBillToCustomerLinK());
                nsfFee.setDelToCustomerLink(null);
                nsfFee.setArtransactionDate(cDate);
                nsfFee.setDebitCredit("D");
                nsfFee.setARTransactionType(nsfFeeTransType);
                nsfFee.setCurrency(payment.getCurrency());
                nsfFee.setAmount(nsfFeeSysSetting);
                nsfFee.setRoute(null);
                nsfFee.setPaymenttype(payment.getPaymenttype());
                nsfFee.setRemitIdentification(payment.getRemitIdentification());
                nsfFee.setInvoiceNumber(0);
                nsfFee.setRemark(remark);
                nsfFee.setRemitBatch(null);
                nsfFee.setInvoiceHeader(null);
                nsfFee.setExportStatus(0);
                nsfFee.setARBalance(null);
                nsfFee.setParentARTransaction(null);
                nsfFee.setClientLink(null);
                nsfFee.setCommissionCalculated(false);
                nsfFee.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
                nsfFee.setIsOpen_YN(true);

                // getUnique looks for an existing fee with the same attributes. When one is found,
                // no second fee is created and the caller gets ReversePaymentException type 1.
                long existingNsfFeeID = getUnique(nsfFee);

                if (existingNsfFeeID > 0) {
                    throwReversePaymentExceptionType = 1;
                } else {
                    long id = create(nsfFee);
                    nsfFee.setID(id);
                }
            }

            CreditCardTransaction cct = null;
            if (hasCreditCardInterface()) {
                try {
                    // A lookup failure is only logged, so a reversal never fails because of the
                    // card gateway; in that case cct stays null and the status update is skipped.
                    cct = billingService.findCreditCardTransaction(payment.getID());
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }

                if (cct != null) {
                    // Payment types 12 and 13 reset the card transaction to status 0 with a
                    // reversal note. For other types, only statuses 0 and 3 move to 4.
                    if (payment.getPaymenttype() == 13 || payment.getPaymenttype() == 12) {
                        pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 0, null, "Successful Transaction Reversed", 0.0);
                    } else if (cct.getStatus() == 0 || cct.getStatus() == 3) {
                        pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 4);
                    }
                }
            }

            if (throwReversePaymentExceptionType > 0) {
                throw new ReversePaymentException(throwReversePaymentExceptionType);
            }
        } catch (Exception e) {
            // ReversePaymentException is rethrown unchanged so the caller can read its type. Every
            // other exception goes to the central handler.
            if (e instanceof ReversePaymentException) {
                throw (ReversePaymentException) e;
            } else {//normal catch from all other exceptions
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * @param artransactionID
     * @param debitTransWithNeutralizingWriteOffs A map of debit transaction ID to a map with a credit write-off
     * ARTransaction as key and the ARTransactionType to be used for its neutralizing debit as value.
     * @throws ServerArchipelException
     */
    public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
        unapplyPayment(artransactionID, null, debitTransWithNeutralizingWriteOffs);
    }

    /**
     * @param artransactionID
     * @param newRemark
     * @throws Exception
     */
    public void unapplyPayment(long artransactionID, String newRemark) throws Exception {
        unapplyPayment(artransactionID, newRemark, null);
    }

    /**
     * Unapplies all cash applications of the given payment and neutralizes the listed write-offs.
     * @param artransactionID
     * @throws ServerArchipelException
     */
    private void unapplyPayment(long artransactionID, String newRemark, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
        ARTransaction artrans = new ARTransaction(artransactionID);
        loadInfo(artrans);
                
        // A null or blank remark keeps the stored remark.
        if (newRemark != null && !"".equals(newRemark.trim())) {
            artrans.setRemark(newRemark);
        }

        artrans.setOrigin(getOriginValue(artrans));
        // For a credit of type ID 6 paid with payment type 14, the delivery-to link is cleared
        // before the payment is stored.
        if (("C".equals(artrans.getDebitCredit()) &&
                (artrans.getARTransactionType().getID() == 6L))) {
            if (artrans.getPaymenttype() == 14) {
                artrans.setDelToCustomerLink(null);
            }
        }

        store(artrans);
        
        ArrayList appliedCashApplications = pdCashApplication.getAppliedCashApplications(artransactionID);

        Date applyDateToday = null;
        Timestamp applyTimestampToday = null;
        long currentSystemUserID = 0;
        double am = 0.0;
        CashApplication ca;
        ARTransaction at;
        Iterator it = appliedCashApplications.iterator();
        while (it.hasNext()) {
            ca = (CashApplication) it.next();
            am = 0.0;
            at = ca.getDebitARTransaction();
            // The debit is loaded for each application because its type decides the discount
            // compensation and the remit-batch reset below.
            load(at);
            applyDateToday = new Date(System.currentTimeMillis());
            applyTimestampToday = new Timestamp(System.currentTimeMillis());
            currentSystemUserID = getSession().getSysUserProfile().getID();

            ca.setUnapplied_YN(true);
            ca.setUnapplyDate(applyDateToday);
            ca.setUnapplyTimestamp(applyTimestampToday);
            ca.setUnapplySystemUserID(currentSystemUserID);
            genericStore(ca);

            // am is reset for each application, so the write-offs neutralized for one debit only
            // feed that debit's credit discount compensation.
            am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, at.getID());
            compensateCreditDiscount(at, am, 4);

            // Type 4 debits also get their debit discount compensated.
            if (at.getARTransactionType().getTypeNumber() == 4) {
                compensateDebitDiscount(at, 4);
            }
            
            // clear the remit batch of the debit transaction
            if (at.getARTransactionType().getTypeNumber() == 1) {
                // The full info is reloaded before storing so that clearing the remit batch does
                // not write back the partly loaded state.
                loadInfo(at);
                at.setRemitBatch(null);
                store(at);
            }
        }

        // update creditcard transaction status
        if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 2) {
            pdCreditCardTrans.updateCreditCardTransactionStatusForTransaction(artransactionID, true);
        }
    }

    /**
     *
     * @param debitTransWithNeutralizingWriteOffs
     * @param at_ID the ID of the debit transaction whose payment is being reversed
     * @return total
     * @throws ServerArchipelException
     */
    private double checkWriteOffTransAndNeutralizeThem(HashMap debitTransWithNeutralizingWriteOffs, long at_ID) throws ServerArchipelException {
        // A null map means there are no write-offs to neutralize, so the total is 0.
        if (debitTransWithNeutralizingWriteOffs == null) {
            return 0.0;
        }
        double amount = 0;

        if (debitTransWithNeutralizingWriteOffs.containsKey(at_ID)) {

            HashMap neutralizingWriteOffARTrans = (HashMap) debitTransWithNeutralizingWriteOffs.get(at_ID);
            // A debit that is present in the map but has a null or empty inner map adds nothing.
            if (neutralizingWriteOffARTrans == null || neutralizingWriteOffARTrans.isEmpty()) {
                return amount;
            }

            Iterator ithm = neutralizingWriteOffARTrans.keySet().iterator();
            CashApplication ca;
            ARTransaction artNeu;
            ARTransactionType neutralizingArTransType;
            Date dateToday;
            Timestamp timestampToday;
            long currentSystemUserID;
            while (ithm.hasNext()) {
                ARTransaction writeOffRTrans = (ARTransaction) ithm.next();
                neutralizingArTransType = (ARTransactionType) neutralizingWriteOffARTrans.get(writeOffRTrans);
                loadInfo(writeOffRTrans);

                // The neutralizing debit starts as a copy of the write-off with the same ID, then
                // gets a new sign, type and amount before create. This relies on create issuing a
                // new row rather than overwriting the loaded ID.
                artNeu = new ARTransaction(writeOffRTrans.getID());
                loadInfo(artNeu);

                // only credit write-offs are neutralized
                if ("C".equals(writeOffRTrans.getDebitCredit())) {
                    ca = pdCashApplication.getWriteOffCashApplicationTransaction(at_ID, writeOffRTrans.getID(), true);

                    // Without an active write-off application to this debit, nothing is created.
                    // The amount below is still added to the total.
                    if (ca != null) {
                        artNeu.setDebitCredit("D");
                        artNeu.setAmount(writeOffRTrans.getAmount());
                        artNeu.setARTransactionType(neutralizingArTransType);
                        artNeu.setInvoiceNumber(0);
                        artNeu.setInvoiceHeader(null);
                        artNeu.setOriginalArtransaction(-1);
                        artNeu.setTotalAppliedAmount(0);
                        artNeu.setIsOpen_YN(true);

                        create(artNeu);

                        dateToday = new Date(System.currentTimeMillis());
                        timestampToday = new Timestamp(System.currentTimeMillis());
                        currentSystemUserID = getSession().getSysUserProfile().getID();

                        ca.setUnapplied_YN(true);
                        ca.setUnapplyDate(dateToday);
                        ca.setUnapplySystemUserID(currentSystemUserID);
                        ca.setUnapplyTimestamp(timestampToday);
                        genericStore(ca);

                        CashApplication caNew = new CashApplication();
                        caNew.setCreditARTransaction(writeOffRTrans);
                        caNew.setDebitARTransaction(artNeu);
                        caNew.setApplyDate(dateToday);
                        caNew.setApplyTimestamp(timestampToday);
                        caNew.setApplySystemUserID(currentSystemUserID);
                        caNew.setAmount(artNeu.getAmount());
                        caNew.setUnapplyDate(null);
                        caNew.setUnapplyTimestamp(null);
                        caNew.setUnapplySystemUserID(-1L);
                        caNew.setUnapplied_YN(false);
                        caNew.setOrigin((byte) 1);
                        genericCreate(caNew);

                        // The write-off points to itself as the original transaction and drops its
                        // invoice link, so it is no longer tied to the reopened invoice.
                        writeOffRTrans.setOriginalArtransaction(writeOffRTrans.getID());
                        writeOffRTrans.setInvoiceNumber(0);
                        writeOffRTrans.setInvoiceHeader(null);
                        store(writeOffRTrans);
                    }
                }
                // Every write-off listed for the debit is summed, including debit ones and ones
                // that were skipped. For example, credit write-offs of 5.00 and 2.50 return 7.50.
                amount += writeOffRTrans.getAmount();
            }
        }
        return amount;
    }

    /**
     * Unapplies the selected payment; cashApplicationID restricts the change to the selected cash application.
     * @param artransactionID
     * @param paymentID
     * @param debitTransWithNeutralizingWriteOffs
     * @param cashApplicationID
     * @throws ServerArchipelException
     */
    public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs,
            long cashApplicationID) throws ServerArchipelException {

        // Unlike unapplyPayment, this method unapplies only the applications between this debit
        // and this payment, narrowed further by cashApplicationID.
        ARTransaction arDebit = getMinInfo(artransactionID);
        ARTransaction payment = new ARTransaction(paymentID);
        loadInfo(payment);
   
        List<CashApplication> cashApplications = new ArrayList<CashApplication>();
        try {
            cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(artransactionID, paymentID,
                    cashApplicationID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

        CashApplication ca;
        // All applications unapplied in one call share a single date, timestamp and user.
        Date applyDateToday = new Date(System.currentTimeMillis());
        Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
        long currentSystemUserID = getSession().getSysUserProfile().getID();

        if (cashApplications != null && !cashApplications.isEmpty()) {

            for (Iterator it = cashApplications.iterator(); it.hasNext();) {
                ca = (CashApplication) it.next();
                ca.setUnapplied_YN(true);
                ca.setUnapplyDate(applyDateToday);
                ca.setUnapplyTimestamp(applyTimestampToday);
                ca.setUnapplySystemUserID(currentSystemUserID);
                genericStore(ca);
            }
        }

        // The write-off total from this debit feeds the credit discount compensation. If
        // neutralizing fails, the handler is called and 0 is used.
        double am = 0;
        try {
            am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, artransactionID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        //reverse discount
        compensateCreditDiscount(arDebit, am, 4);
        //check if there are any discount/debit cash applications
        CashApplication debitDiscount = null;
        try {
            // At most one discount debit application is fetched for the payment; it is compensated
            // and then unapplied with the same timestamp.
            debitDiscount = pdCashApplication.getDiscountDebit(paymentID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        if (debitDiscount != null) {
            ARTransaction atDD = debitDiscount.getDebitARTransaction();
            load(atDD);

            //reverse discount
            compensateDebitDiscount(atDD, 4);

            debitDiscount.setUnapplied_YN(true);
            debitDiscount.setUnapplyDate(applyDateToday);
            debitDiscount.setUnapplyTimestamp(applyTimestampToday);
            debitDiscount.setUnapplySystemUserID(currentSystemUserID);
            genericStore(debitDiscount);
        }

        // clear the remit batch of the debit transaction
        if (arDebit.getARTransactionType().getTypeNumber() == 1) {
            loadInfo(arDebit);
            arDebit.setRemitBatch(null);
            store(arDebit);
        }

        // update creditcard transaction status
        if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 2) {
            // Passes false where unapplyPayment passes true.
            pdCreditCardTrans.updateCreditCardTransactionStatusForTransaction(artransactionID, false);
        }
    }

}

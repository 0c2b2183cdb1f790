package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    private PDCustomer pdCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDWEBUser pdWebUser;

    /**
     * When switched off, the lock-and-update-info query is cleared; when on, the row is selected
     * for update so the user and timestamp are read under a row lock.
     */
    public void setLockAndGetUpdateInfo(boolean notNull) {
        if (!notNull) {
            LOCK_AND_GET_UPD_INFO = null;
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from artransaction where artransaction_id  = ? for update ";
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ARTransaction po) throws Exception {
        ResultSet rs = null;
        try {
            ARTransaction artransaction = (ARTransaction) po;

            // execute sql and get result set
            stmt.setLong(1, artransaction.getID());
            rs = stmt.executeQuery();
            // No row for the ID raises SQLException with vendor code 1403, the same code store
            // raises when an update touches no rows, so callers can treat both as "not found".
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Columns are read strictly by position, so the select bound to this statement must
            // list them in exactly this order; inserting a column shifts every later read.
            int idx = 1;

            // load attributes
            artransaction.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx++)));
            artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
            // getLong returns 0 for a SQL NULL, so wasNull right after the read is the only way to
            // tell a missing link from ID 0. Each wasNull check must stay directly after its own
            // getLong.
            long delToCustomerLinkID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setDelToCustomerLink(null);
            } else {
                artransaction.setDelToCustomerLink(new CustomerLink(delToCustomerLinkID));
            }
            artransaction.setArtransactionDate(rs.getDate(idx++));
            artransaction.setDebitCredit(rs.getString(idx++));
            artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
            artransaction.setCurrency(new Currency(rs.getLong(idx++)));
            artransaction.setAmount(rs.getDouble(idx++));
            long routeID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setRoute(null);
            } else {
                artransaction.setRoute(new Route(routeID));
            }
            artransaction.setPaymenttype(rs.getInt(idx++));
            artransaction.setRemitIdentification(rs.getString(idx++));
            artransaction.setInvoiceNumber(rs.getLong(idx++));
            artransaction.setRemark(rs.getString(idx++));
            long remitBatchID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setRemitBatch(null);
            } else {
                artransaction.setRemitBatch(new RemitBatch(remitBatchID));
            }
            long invoiceHeaderID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setInvoiceHeader(null);
            } else {
                artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            }
            artransaction.setSystemUserID(rs.getLong(idx++));
            artransaction.setTimestamp(rs.getTimestamp(idx++));
            artransaction.setExportStatus(rs.getInt(idx++));
            long arBalanceID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setARBalance(null);
            } else {
                artransaction.setARBalance(new ARBalance(arBalanceID));
            }
            // The child amount is only loaded when a parent ID is present, so records without a
            // parent keep whatever default amountChildRecords has. It runs a second query on the
            // current connection while this result set is still open.
            long parentArTransactionID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setParentARTransaction(null);
            } else {
                artransaction.setParentARTransaction(new ARTransaction(parentArTransactionID));
                // Load the amount of the children records.
                artransaction.setAmountChildRecords(getAmountChildRecords(Transaction.getConnection(), artransaction.getID()));
            }
            // Only an exact uppercase "Y" counts as calculated; isOpen below compares ignoring
            // case, so "y" is true there but false here.
            artransaction.setCommissionCalculated("Y".equals(rs.getString(idx++)));

            artransaction.setProcessBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx++)));

            long clientLinkID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setClientLink(null);
            } else {
                artransaction.setClientLink(new ClientLink(clientLinkID));
            }

            long glExportID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setGlexport(null);
            } else {
                artransaction.setGlexport(new GLExport(glExportID));
            }

            // Read without a wasNull check, so a NULL original transaction comes back as 0, which
            // createOrStore writes back as NULL again.
            artransaction.setOriginalArtransaction(rs.getLong(idx++));
            artransaction.setOrigin(rs.getInt(idx++));
            artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
            artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
            artransaction.setExchangeRateDate(rs.getDate(idx++));
            artransaction.setExchangeRate(rs.getDouble(idx++));

            long plantCountryCurrencyID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setPlantCountryCurrency(null);
            } else {
                artransaction.setPlantCountryCurrency(new Currency(plantCountryCurrencyID));
            }
            
            artransaction.setPaymentReference(rs.getString(idx++));
            
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ARTransaction po) throws ServerArchipelException {
        ARTransaction artransaction = (ARTransaction) po;

        //currency
        genericLoadInfo(artransaction.getCurrency());
        
        Customer customer = pdCustomer.getCustomerMinimalInfo(artransaction.getBillToCustomerLinK().getID());
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(customer.getNumber());
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(customer.getName());
        if (artransaction.getDelToCustomerLink() != null) {
            // The bill-to customer is reused when both links point to the same ID, saving a second
            // lookup; the customer variable is only replaced when the IDs differ.
            if(artransaction.getBillToCustomerLinK().getID() != artransaction.getDelToCustomerLink().getID())
                customer = pdCustomer.getCustomerMinimalInfo(artransaction.getDelToCustomerLink().getID());
            ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(customer.getNumber());
            ((CustomerLink) artransaction.getDelToCustomerLink()).setName(customer.getName());
        }

        if (artransaction.getClientLink() != null) {
            loadAdditionalPwbMinimalInfo(artransaction);
        }

        //artransactiontype
        genericLoadInfo(artransaction.getARTransactionType());

        artransaction.setAllARTransactionDetails(genericLoadAll(artransaction.getID(), ARTransactionDetail.class));
    }

    /**
     * Shared by create and store. The parameter order must match the insert or update statement
     * exactly: on create the new ID is parameter 1, on store the record ID is the last parameter
     * for the where clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        // stores the possibly created ID (will be filled by this method) 
        long id = 0;
        // get PO
        ARTransaction artransaction = (ARTransaction) po;

        // init next position in statement (= param number)
        int idx = 1;

        // If create is called ID won't be set automatically to the ID of db
        // so needs to de done manual
        if (createOperation) {
            // retrieve next unique ID
            id = getTableNextID(Transaction.getConnection(), "ARTRANSACTION");
            // set it on statement now as long as this is first param ;-) 
            stmt.setLong(idx++, id);
            // return generated ID. Import until after retrieval (nextval) set is
            // called (see above), otherwise casted object.getID() from caller 
            // would return 0, although one could examine it <==> object has not
            // NULL id so, the PO is persistent :-( 
            po.setID(id);
        }

        // set parameters
        stmt.setLong(idx++, artransaction.getBusinessUnit().getID());
        stmt.setLong(idx++, artransaction.getBillToCustomerLinK().getID());
        if (artransaction.getDelToCustomerLink() != null) {
            stmt.setLong(idx++, artransaction.getDelToCustomerLink().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setDate(idx++, artransaction.getArtransactionDate());
        stmt.setString(idx++, artransaction.getDebitCredit());
        stmt.setLong(idx++, artransaction.getARTransactionType().getID());
        stmt.setLong(idx++, artransaction.getCurrency().getID());
        stmt.setDouble(idx++, artransaction.getAmount());

        if (artransaction.getRoute() != null) {
            stmt.setLong(idx++, artransaction.getRoute().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setInt(idx++, artransaction.getPaymenttype());
        stmt.setString(idx++, artransaction.getRemitIdentification());
        stmt.setLong(idx++, artransaction.getInvoiceNumber());
        stmt.setString(idx++, artransaction.getRemark());
        if (artransaction.getRemitBatch() != null) {
            stmt.setLong(idx++, artransaction.getRemitBatch().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (artransaction.getInvoiceHeader() != null) {
            stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        // The caller's user and the current time are always written, whatever the object holds, so
        // every create or store stamps who changed the row and when.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, artransaction.getExportStatus());
        if (artransaction.getARBalance() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getARBalance().getID());
        }

        if (artransaction.getParentARTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getParentARTransaction().getID());
        }
        stmt.setString(idx++, artransaction.isCommissionCalculated() ? "Y" : "N");

        // Never null here, because actionsBeforeCreatePO and actionsBeforeStorePO fill it from the
        // business unit when it is missing.
        stmt.setLong(idx++, artransaction.getProcessBusinessUnit().getID());

        if (artransaction.getClientLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getClientLink().getID());
        }

        // 0 means no original transaction and is written as NULL; -1 means the row is its own
        // original, so the freshly assigned ID of this record is written instead. Any other value
        // is stored as given.
        if (artransaction.getOriginalArtransaction() == 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            // On create the ID used here comes from po.setID(id) earlier in this method, so the
            // self-reference only works because that assignment comes before this point.
            if (artransaction.getOriginalArtransaction() == -1) {
                stmt.setLong(idx++, po.getID());
            } else {
                stmt.setLong(idx++, artransaction.getOriginalArtransaction());
            }
        }

        stmt.setInt(idx++, artransaction.getOrigin());
        stmt.setDouble(idx++, artransaction.getTotalAppliedAmount()); 
        stmt.setString(idx++, artransaction.isIsOpen_YN() ? "Y" : "N");
        stmt.setDate(idx++, artransaction.getExchangeRateDate());
        stmt.setDouble(idx++, artransaction.getExchangeRate());
        if (artransaction.getPlantCountryCurrency() != null) {
            stmt.setLong(idx++, artransaction.getPlantCountryCurrency().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, artransaction.getPaymentReference());
        // Only the update form has the trailing ID parameter; idx is not advanced since nothing is
        // bound after it.
        if (!createOperation) {
            stmt.setLong(idx, po.getID());
        }

        // update DB
        int rows = stmt.executeUpdate();
        // A store that matches no row fails with 1403 rather than silently doing nothing; a create
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return (id);
    }

    @Override
    public long create(PreparedStatement stmt, ARTransaction po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ARTransaction po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    protected void actionsAfterCreatePO(ARTransaction obj) throws ServerArchipelException {
        actionsAfterStorePO(obj);
    }

    @Override
    protected void actionsAfterStorePO(ARTransaction obj) throws ServerArchipelException {
        ARTransaction artrans = (ARTransaction) obj;
        genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
    }

    @Override
    protected void actionsBeforeCreatePO(ARTransaction obj) throws ServerArchipelException {
        // Defaults the processing business unit to the owning business unit, using only its ID.
        if (obj.getProcessBusinessUnit() == null) {
            obj.setProcessBusinessUnit(new BusinessUnit(obj.getBusinessUnit().getID()));
        }
    }

    @Override
    protected void actionsBeforeStorePO(ARTransaction obj) throws ServerArchipelException {
        actionsBeforeCreatePO(obj);
    }

    private String getSqlForInvoicesTabFromCustFinDetail(java.sql.Date fromDate,
            java.sql.Date toDate, long businessUnitID, boolean selectOnlyInvoiceTransactions,
            boolean includePwbTransactions, boolean isCustomerDebtor, long webUserID) throws ServerArchipelException {
    	
        WEBUser webUser = null;
        
        if(webUserID > 0) {
            webUser = pdWebUser.getWebUserLanguages(webUserID);
        }

        
        // -1 when no web user is given; the bill-to or del-to query then leaves out the activity
        // description columns entirely.
        long webUserLanguageID = webUser != null ? webUser.getLanguage().getID() : -1;
        long webUserPlantLanguageID = webUser != null ? webUser.getPlant().getLanguage().getID() : -1;
    	
        // The two queries are joined by plain concatenation, so any separator between them must
        // come from the second string.
        String sqlStatement = getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(fromDate, toDate,
				businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor,
				webUserLanguageID, webUserPlantLanguageID)
				+ getSqlForInvoicesTabFromCustFinDetailForPayByCust(fromDate, toDate, businessUnitID,
						selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserLanguageID, webUserPlantLanguageID);

        return sqlStatement;
    }

	private String getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(java.sql.Date fromDate, java.sql.Date toDate,
			long businessUnitID, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
			boolean isCustomerDebtor, long webUserLanguageID, long webUserPlantLanguageID) {
		
        String sqlStatement = "select A.ARTRANSACTION_ID, A.INVOICENUMBER, A.TOTALAPPLIEDAMOUNT, A.AMOUNT, " +
                "A.BUSINESSUNIT_ID, " +
                "A.BILLTOCUSTOMER_LINK_ID, " +
                "A.DELTOCUSTOMER_LINK_ID, " +
                "A.ARTRANSACTIONDATE, " +
                "A.DEBITCREDIT, " +
                "A.ARTRANSACTIONTYPE_ID, " +
                "A.CURRENCY_ID, " +
                "A.ROUTE_ID, " +
                "A.PAYMENTTYPE, " +
                "A.REMITIDENTIFICATION, " +
                "null, " +
                "A.REMARK, " +
                "null, " +
                "A.TIMESTAMP, " +
                "A.SYSTEMUSER_ID, " +
                "A.REMITBATCH_ID, " +
                "A.INVOICEHEADER_ID, " +
                "IH.PARENTINVOICEHEADER_ID, " +
                "IH.SPLITUPCODE, " +
                "IH.SPLITUPDESCRIPTION, " +
                "IH.DELTOCITY, " +
                "A1.TYPENUMBER, " +
        		(getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))+" DESCR, ");

                // The activity subqueries below use ROWNUM = 1 to return at most one description
                // per invoice and language.
                sqlStatement += " (select C.CUSTOMERNUMBER  from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), " +
                                " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), " +
                                " (select C.INVOICEAMOUNTDECIMALS from CURRENCY C where A.CURRENCY_ID = C.CURRENCY_ID) INVOICEAMOUNTDECIMALS, " +
                                " (select C.DEBTOR_ID from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID) NEWDEBTORID,   (" +
                                " select IFG.INVOICEFREQUENCYNUMBER " +
                                " from INVOICEFREQUENCY IFG " +
                                " where IFG.INVOICEFREQUENCY_ID = IH.INVOICEFREQUENCY_ID) INVOICEFREQUENCYNUMBER, " +
                                " (select IHE.PAYMENTTERMSDUEDATE " +
                                " from INVOICEHEADEREXTRAINFO IHE " +
                                " where IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), " +
                " (select R.ROUTENUMBER||'*'||R.DRIVINGDAY_ID||'*'||R.DESCRIPTION from ROUTE R where R.ROUTE_ID = A.ROUTE_ID) ROUTEINFO, " +
                " (select BILLTO.CUSTOMERNUMBER from CUSTOMER_LINK BILLTO where BILLTO.CUSTOMER_LINK_ID = A.BILLTOCUSTOMER_LINK_ID) BILLTOCUSTOMERNUMBER, " +
                " (select BILLTO.NAME from CUSTOMER_LINK BILLTO where BILLTO.CUSTOMER_LINK_ID = A.BILLTOCUSTOMER_LINK_ID) BILLTONAME, " +
                " (select P.CODE " + // Plantcode
                " from  BUSINESSUNIT PROCESSEDBU, PLANT P " +
                " where PROCESSEDBU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID " +
                "   and  PROCESSEDBU.PLANT_ID = P.PLANT_ID) PLANTCODE, " +
                " (select P.NAME " + // Plant name
                " from BUSINESSUNIT PROCESSEDBU, PLANT P " +
                " where PROCESSEDBU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID " +
                "   and PROCESSEDBU.PLANT_ID = P.PLANT_ID) PLANTNAME, " +
                " (select SUM(AC.AMOUNT) " +
                "    from CASHAPPLICATION C, ARTRANSACTION AC " +
                "  where AC.ARTRANSACTIONTYPE_ID = ? " +
                "    and AC.ARTRANSACTION_ID = C.CREDITARTRANSACTION_ID " +
                "    and C.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID " +
                // only cash applications that are still applied count as discount
                "   and C.UNAPPLIED_YN = 'N' " +
                ") DISCOUNT, " +
                " A.ISOPEN_YN, " +
                " CASE (select COUNT(CA.CASHAPPLICATION_ID) " +
                "         from CASHAPPLICATION CA " +
                "        where CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID " +
                "          and CA.UNAPPLIED_YN = 'N')  " +
                " WHEN 0 then 'N' else 'Y' END, " +
                " IH.DOCUMENTTYPE, " +
                " IH.BILLTOCUSTOMER_LINK_ID, " +
                " (select IHE.TAXSTATUS from INVOICEHEADEREXTRAINFO IHE where IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) " + 
                
                (webUserLanguageID > 0 ? 
                		",			  (select ACTIVITY_DESC.LONGDESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select ACTIVITY_DESC.LONGDESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserPlantLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select DESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select DESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserPlantLanguageID
                		+ "          and ROWNUM = 1),"
                		+ "			 (select count(API.ACTIVITY_ID) "
                		+ "         from ACTIVITYPERINVOICE API "
                		+ "        where API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "        group by A.INVOICEHEADER_ID) NUMBEROFACTIVITIES "		
                		: "")

                + " from ARTRANSACTION A " + 
                " left outer join INVOICEHEADER IH on IH.INVOICEHEADER_ID = A.INVOICEHEADER_ID, " +
                " ARTRANSACTIONTYPE A1";

        // Every optional condition ends with "and", so the fixed conditions that follow always
        // complete the where clause. Bind order is: fromDate, toDate, customer link, business
        // unit, each only when present.
        sqlStatement += " where ";

        if (fromDate != null) {
            sqlStatement += "A.ARTRANSACTIONDATE >= ? and ";
        }
        if (toDate != null) {
            sqlStatement += "A.ARTRANSACTIONDATE <= ? and ";
        }

        // Without any date limit only open transactions are returned.
        if (fromDate == null && toDate == null) {
            sqlStatement += "A.ISOPEN_YN = 'Y' and ";
        }

        // A debtor customer is matched on the bill-to link, anyone else on the del-to link.
        if (isCustomerDebtor) {
            sqlStatement += "A.BILLTOCUSTOMER_LINK_ID = ? and ";
        } else {
            sqlStatement += "A.DELTOCUSTOMER_LINK_ID = ? and ";
        }

        // -1 means all business units, and then no business unit parameter is bound.
        if (businessUnitID != -1) {
            sqlStatement += "A.BUSINESSUNIT_ID = ? and ";
        }
        // Only debit rows are listed, and only top-level rows: those with no parent or that are
        // their own parent.
        sqlStatement += "A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID and " +
                "A.DEBITCREDIT = 'D' and " +
                (selectOnlyInvoiceTransactions ? "A1.TYPENUMBER = 1 and " : "A1.TYPENUMBER <> 4 " + getAndArTransactionType2Check("A1") + " and ") +
                " (A.PARENTARTRANSACTION_ID is null or A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)  ";

        // Normally only rows that are their own original transaction are shown; with hasUNFCUSTOM,
        // rows of type number 2 are also let through.
        sqlStatement += hasUNFCUSTOM() ? " and (A1.TYPENUMBER = 2 or A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID) " : " and A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID ";
        if (!includePwbTransactions) {
            // PWB-invoices will be excluded if client_link_id is filled.
            sqlStatement += " and A.CLIENT_LINK_ID is null ";
        }
		return sqlStatement;
	}

}

package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.AllARTransactionTableRowHelper;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for AR transactions in the billing data layer.
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {


	@Override
	public ArrayList getARTransactionsForCustomerFinancialDetails (SelectionCriteria sc, boolean allBusinessUnits, Language language)  throws ServerArchipelException  {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	int idx;
	try {
	    AllARTransactionTableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(appServerCache, language);

	    // This must run before the SQL is built, because it removes the "debtorOrPayByCust"
	    // condition from sc so getSQLWhere does not render it a second time.
	    long billToOrPayByCustId = getBillToOrPayByCustIdForARTransactionsForCustomerFinancialDetails(sc);

	    stmt = getStmtForARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, con, billToOrPayByCustId);

	    rs = stmt.executeQuery();
	    al = new ArrayList();
	    ARTransaction artransaction = null;
	    while (rs.next()) {
		idx = 1;
		long artransID = rs.getLong(idx++);
		artransaction = new ARTransaction(artransID);
		artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));

		BusinessUnit processBusinessUnit = new BusinessUnit(rs.getLong(idx++));
		artransaction.setProcessBusinessUnit(processBusinessUnit);
		artransaction.setArtransactionDate(rs.getDate(idx++));
		artransaction.setRemitIdentification(rs.getString(idx++));
		artransaction.setAmount(rs.getDouble(idx++));
		artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
		artransaction.setPaymenttype(rs.getInt(idx++));

		artransaction.setInvoiceNumber(rs.getLong(idx++));

		artransaction.setDebitCredit(rs.getString(idx++));

		artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
		artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));

		// wasNull here checks the type number just read, not an ARBalance column; when the type
		// number is null the balance column is not read, so every later read lands one column
		// early.
		if(!rs.wasNull()) {
		    artransaction.setARBalance(new ARBalance(rs.getLong(idx++)));
		}
		artransaction.setRemark(rs.getString(idx++));
		artransaction.setSystemUserID(rs.getLong(idx++));
		artransaction.setTimestamp(rs.getTimestamp(idx++));

		List<DescriptionObject> allDescriptions = new ArrayList<>();
		// The description is tagged with the session language, the same language used to build the
		// DESCR subselect.
		allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));

		artransaction.getARTransactionType().setAllDescriptions(allDescriptions);

		artransaction.setCurrency(new Currency());
		artransaction.getCurrency().setCode(rs.getString(idx++));
		artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

		long id = rs.getLong(idx++);
		// Route id and route number are read as a pair; when the id is null the number column is
		// skipped so the index stays on the bill-to customer id.
		if(rs.wasNull()) {
		    idx++;
		} else {
		    artransaction.setRoute(new DTORoute(id, rs.getInt(idx++)));
		}

		artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
		artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
		artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));

		id = rs.getLong(idx++);
		// A null deliver-to id skips its customer number and name columns, keeping idx in step
		// with the select list.
		if(rs.wasNull()) {
		    idx += 2;
		} else {
		    artransaction.setDelToCustomerLink(new DTOCustomer(id));
		    artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(idx++));
		    artransaction.getDTODelToCustomerLink().setName(rs.getString(idx++));
		}

		processBusinessUnit.setCode(rs.getString(idx++));
		processBusinessUnit.setDescription(rs.getString(idx++));
		processBusinessUnit.setPlant(new Plant());
		processBusinessUnit.getPlant().setCode(rs.getString(idx++));
		processBusinessUnit.getPlant().setName(rs.getString(idx++));

		Date dueDate = rs.getDate(idx++);
		// An invoice header holder with id -1 is created only to carry the payment terms due date
		// from INVOICEHEADEREXTRAINFO.
		if(!rs.wasNull()) {
		    artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(-1L));
		    artransaction.getDTOInvoiceHeader().setPaymentTermsDueDate(dueDate);
		}

		long originalArTransID = rs.getLong(idx++);
		// When the original transaction id is null, idx is not advanced past the original date and
		// description columns, so remit batch and payment reference are read from the wrong
		// columns. The inner join on ORIGINALTRANSACTION_ID only returns rows where that id
		// matches a transaction.
		if(!rs.wasNull()) {
		    // A transaction that is its own original gets no original date or type description;
		    // both columns are still stepped over.
		    if( originalArTransID != artransID) {
			artransaction.setOriginalArtransactionDate(rs.getDate(idx++));
			artransaction.setOriginalArtransTypeDesc(rs.getString(idx++));
		    } else {
			artransaction.setOriginalArtransactionDate(null);
			artransaction.setOriginalArtransTypeDesc(null);
			idx++;
			idx++;
		    }
		}
		long remitBatchNo = rs.getLong(idx++);
		if(!rs.wasNull()) {
		    artransaction.setRemitBatch(new RemitBatch());
		    artransaction.getRemitBatch().setBatchNumber(remitBatchNo);
		}

		artransaction.setPaymentReference(rs.getString(idx++));

		al.add(tableRowHelper.mapObjectToRow(artransaction));
	    }

	} catch (SQLException e) {
	    // After the handler returns, al is still null if the failure came before the list was
	    // created; the caller must accept a null result.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }

    private PreparedStatement getStmtForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, Connection con, long billToOrPayByCustId)
	    throws SQLException {
	// -1 means no business unit filter, and then no placeholder is added for it.
	long businessUnitId = allBusinessUnits ? -1 : getSession().getCurrentBusinessUnit().getID();
	String sqlStatement = getSqlStmForARTransactionsForCustomerFinancialDetails(sc, billToOrPayByCustId, businessUnitId);
	String sqlWhere = getSQLWhere(sc);
	if(sqlWhere != null) {
	    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	}
	sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");
	PreparedStatement stmt = con.prepareStatement(sqlStatement);

	bindVariablesCustomerFinancialDetails(sc, stmt, billToOrPayByCustId, businessUnitId, sqlWhere);
	return stmt;
    }

    /**
     * Placeholder order must follow the SQL text: business unit, then customer, then the generic
     * where clause. A customer id of 0 or more adds a placeholder.
     */
    private void bindVariablesCustomerFinancialDetails(SelectionCriteria sc, PreparedStatement stmt, long billToOrPayByCustId, long businessUnitId, String sqlWhere)
	    throws SQLException {
	int idx = 1;
	if(businessUnitId != -1) {
	    stmt.setLong(idx++, businessUnitId);
	}

	if(billToOrPayByCustId > -1) {
	   stmt.setLong(idx++, billToOrPayByCustId);
	}

	if(sqlWhere != null)
	    doBindVariables(idx, stmt, sc);
    }

    /**
     * Returns -1 when sc is null or has no "debtorOrPayByCust" condition. The condition value must
     * be a Long, or the cast fails.
     */
    private long getBillToOrPayByCustIdForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc) {
	long billToOrPayByCustId = -1;
	if(sc != null) {
	    SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition ("debtorOrPayByCust");
	    if(co != null)
		billToOrPayByCustId = ((Long) co.getValue()).longValue();
	}
	return billToOrPayByCustId;
    }

    /**
     * Only field 0 of sc is checked for "open", "closed" and "applied_payments"; each marker
     * condition is removed once it is turned into SQL so getSQLWhere does not see it. If the first
     * field is something else, the ISOPEN filter is left out.
     */
    private String getSqlStmForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, long billToOrPayByCustId, long businessUnitId) {
	boolean isOpenSet = false;
	boolean isOpen = true;
	if (sc != null){
	    if("open".equals(sc.getField(0))){
		isOpen = true;
		isOpenSet = true;
		sc.removeCondition("open", 1, "null", 9);
	    }
	    if("closed".equals(sc.getField(0))){
		isOpen = false;
		isOpenSet = true;
		sc.removeCondition("closed", 1, "null", 9);
	    }
	}
	String isOpenSqlConditionString = isOpen? "'Y'" : "'N'";
	// The open or closed filter is added only inside the three customer subqueries, so it has no
	// effect when no customer is selected.
	String isOpenSetSqlConditionString = isOpenSet ? "       and A.ISOPEN_YN = " + isOpenSqlConditionString : " ";

	// With a selected customer, subquery X collects the transactions billed to or paid by that customer
	String sqlStatement =
		"SELECT A.ARTRANSACTION_ID,\n" +
		"       A.BUSINESSUNIT_ID,\n" +
		"       A.PROCESSBUSINESSUNIT_ID,\n" +
		"       A.ARTRANSACTIONDATE,\n" +
		"       A.REMITIDENTIFICATION,\n" +
		"       A.AMOUNT,\n" +
		"       A.TOTALAPPLIEDAMOUNT, \n" +
		"       A.PAYMENTTYPE,\n" +
		"       A.INVOICENUMBER,\n" +
		"       A.Debitcredit,\n" +
		"       A.ARTRANSACTIONTYPE_ID,\n" +
		"       C.TYPENUMBER,\n" +
		 "       A.Arbalance_Id,        A.REMARK,   \n" +
		"       A.SYSTEMUSER_ID,\n" +
		"       A.TIMESTAMP, \n" +
		     getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR," +
		"        CURRENCY.CODE,\n" +
		"       CURRENCY.INVOICEAMOUNTDECIMALS," +
		"        A.ROUTE_ID, \n" +
		"       ROUTE.ROUTENUMBER,\n" +
		"       A.BILLTOCUSTOMER_LINK_ID, \n" +
		"       CL1.CUSTOMERNUMBER,\n" +
		"       CL1.NAME,\n" +
		"       A.DELTOCUSTOMER_LINK_ID,\n" +
		"       CL2.CUSTOMERNUMBER,\n" +
		"       CL2.NAME,\n" +
		"       PROCBU.CODE,\n" +
		"       PROCBU.DESCRIPTION,\n" +
		"       PLANT.Code,\n" +
		"       PLANT.Name," +
		"      " + "(SELECT IHE.PAYMENTTERMSDUEDATE " +
		" FROM INVOICEHEADEREXTRAINFO IHE" +
		" WHERE A.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + " )" + ", " +
		"       originalArTrans.artransaction_id, originalArTrans.ARTRANSACTIONDATE,"+
		getCFsDescriptionSubSelect("originalArTrans.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR  , remitbatch.batchnumber, A.PAYMENTREFERENCE \n" +
		"  FROM ARTRANSACTION A \n" +
		"  left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID \n" +
		"  left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID \n" +
		"   left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id\n"+
		(billToOrPayByCustId  > -1 ?
			"    ,(select a.artransaction_id, a.billtocustomer_link_id as selected_customer_id\n" +
			"      from artransaction a\n" +
			"     where (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    union\n" +
			"    select a.artransaction_id, c.paybycustomer_link_id as selected_customer_id\n" +
			"      from artransaction a, customerbillinginfo c\n" +
			"     where a.billtocustomer_link_id = c.customer_id\n" +
			"       and c.customer_id <> c.paybycustomer_link_id\n" +
			"       and a.invoiceheader_id is null\n" +
			"       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    union\n" +
			"    select a.artransaction_id, ihe.paybycustomer_link_id as selected_customer_id\n" +
			"      from artransaction a, invoiceheaderextrainfo ihe\n" +
			"     where a.invoiceheader_id = ihe.invoiceheader_id \n" +
			"       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    ) X" : " ") +
		 ", CUSTOMER_LINK CL1, ARTRANSACTIONTYPE C, CURRENCY, BUSINESSUNIT PROCBU, ARTRANSACTION originalArTrans, PLANT \n " +
		(billToOrPayByCustId > -1 ? " ,CUSTOMERBILLINGINFO CustBI " : " ") +
		" WHERE A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID\n" +
		"   AND A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID\n" +
		"   AND A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
		"  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID " +
		"   AND A.ORIGINALTRANSACTION_ID = originalArTrans.Artransaction_Id \n" +
		"   AND PROCBU.Plant_Id = PLANT.Plant_Id \n" +
			getAndArTransactionType2Check("C") +
		(businessUnitId != -1 ? " AND A.BUSINESSUNIT_ID =  ? " : " ") +
		(billToOrPayByCustId > -1 ?
				 "  AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n" +
				 "  AND A.ARTRANSACTION_ID = X.ARTRANSACTION_ID\n" +
				 "  AND x.selected_customer_id = ?  " : " ") ;


	if (sc != null){
	    if("applied_payments".equals(sc.getField(0))){
		// Keeps credit rows whose type is not predefined, plus predefined type number 5.
		sqlStatement = sqlStatement + " AND A.DEBITCREDIT = 'C' AND (C.PREDEFINED <> 'Y' OR (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5 ) ) \n";
		sc.removeCondition("applied_payments", 1, "null", 9);
	    }

	    if(sc.getConditionForField("not_child_consolid")!=null){
		// Keeps top-level rows and consolidation parents, which are their own parent; child rows
		// are dropped.
		sqlStatement = sqlStatement + " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
		sc.removeCondition("not_child_consolid", 1, "null", 9);
	    }


	}
	return sqlStatement;
    }

     /**
      * ar is dereferenced only when sc holds a "remitIdentificationORinvoiceNo" condition; any
      * other debit/credit value still appends " AND ", so a where clause from sc must follow.
      */
     public boolean existsARTransactions(SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	boolean result = false;
	String sqlStatement = " SELECT count(*) FROM ARTRANSACTION A WHERE ";
	boolean remitIdentificationORinvoiceNo = false;
	try {
	    if ( sc!= null && sc.getConditionForField("remitIdentificationORinvoiceNo") != null ) {
	    	if("C".equals(ar.getDebitCredit())) {
	    	    // nvl2 maps a null remit identification to a single space, and the bind below
	    	    // sends a space for null or empty, so empty values on both sides compare equal.
	    	    sqlStatement = sqlStatement + " nvl2(A.REMITIDENTIFICATION , A.REMITIDENTIFICATION, ' ') = ? AND A.DEBITCREDIT = 'C' ";
	    	} else if("D".equals(ar.getDebitCredit())) {
	    	    // A missing invoice header is compared as -1 on both sides of the equation.
	    	    sqlStatement = sqlStatement + " nvl2(A.INVOICEHEADER_ID, A.INVOICEHEADER_ID, -1) = ? AND A.INVOICENUMBER = ? AND A.DEBITCREDIT = 'D' ";
	    	}
	    	remitIdentificationORinvoiceNo = true;
	    	sc.removeCondition("remitIdentificationORinvoiceNo", 1, "null", 9);
	        sqlStatement  = sqlStatement.concat(" AND ");
	    }

	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null)
	    	sqlStatement = sqlStatement.concat(sqlWhere);

	    stmt = con.prepareStatement(sqlStatement);
	    int index = 1;
	    if( remitIdentificationORinvoiceNo ) {
	    	if("C".equals(ar.getDebitCredit())) {

	    	    stmt.setString(1,  (ar.getRemitIdentification()!= null && !"".equals(ar.getRemitIdentification())) ? ar.getRemitIdentification():" ");
	    	    index ++;
	    	} else if("D".equals(ar.getDebitCredit())) {
	    	    stmt.setLong(1, (ar.getInvoiceHeader() == null ? -1: ar.getInvoiceHeader().getID()));
	    	    stmt.setLong(2, ar.getInvoiceNumber());
	    	    // The invoice branch binds two placeholders, so generic binding starts at 3.
	    	    index = 3;
	    	}
	    }
	    if (sqlWhere != null)
     	    	doBindVariables(index, stmt, sc);

	    rs = stmt.executeQuery();
	    // True when at least one matching row exists.
	    if (rs.next()) {
	        result = rs.getLong(1) > 0;
	    }
	}catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return result;

    }

    @Override
    public ARTransaction getMinInfo(long artransactionID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	int idx;

	try {
	    String sqlStatement = "" +
		    "  select b.artransaction_id,\n" +
		    "       b.amount,\n" +
		    "       b.DEBITCREDIT,\n" +
		    "       b.businessunit_id,\n" +
		    "       b.billtocustomer_link_id,\n" +
		    "       b.artransactiondate," +
		      "       b.currency_id,\n" +
		    "       b.invoiceheader_id, b.invoicenumber," +
		      "       ARTYPE.ARTRANSACTIONTYPE_ID,\n" +
		    "  \n" +
		    "       ARTYPE.Typenumber,\n" +
		    "       ARTYPE.Predefined, \n" +
		    "       b.originaltransaction_id, \n" +
		    "       b.totalappliedamount  " +
		    " from ARTRANSACTION B, ARTRANSACTIONTYPE ARTYPE\n" +
		    " where B.ARTRANSACTION_ID = ? \n" +
		    "   and B.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID\n" +
		    " order by b.artransaction_id desc\n ";

	    idx = 1;
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, artransactionID);

	    long id = -1;
	    rs = stmt.executeQuery();
	    if (!rs.next()) return null;

	    ARTransaction at = new ARTransaction(rs.getLong(idx++));
	    at.setAmount( rs.getDouble(idx++));
	    at.setDebitCredit(rs.getString(idx++));
	    id = rs.getLong(idx++);
	    if (!rs.wasNull())
		at.setBusinessUnit(new BusinessUnit(id));
	    else
		at.setBusinessUnit(null);
	    id = rs.getLong(idx++);
	    if (!rs.wasNull())
		at.setBillToCustomerLinK(new CustomerLink(id));
	    else
		at.setBillToCustomerLinK(null);
	    at.setArtransactionDate(rs.getDate(idx++));
	    at.setCurrency(new Currency(rs.getLong(idx++)));

	    // The invoice number is read only together with a non-null invoice header; otherwise its
	    // column is skipped and the transaction keeps no invoice number.
	    id = rs.getLong(idx++);
	    if (!rs.wasNull()) {
		at.setInvoiceHeader(new InvoiceHeader(id));
		id = rs.getLong(idx++);
		((InvoiceHeader) at.getInvoiceHeader()).setInvoiceNumber(id);
		at.setInvoiceNumber(id);
	    }
	    else {
		at.setInvoiceHeader(null);
		idx++;
	    }
	    at.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
	    at.getARTransactionType().setTypeNumber(rs.getInt(idx++));
	    at.getARTransactionType().setPredefined("Y".equals(rs.getString(idx++)));
	    // A null original transaction id comes back from getLong as 0.
	    at.setOriginalArtransaction(rs.getLong(idx++));
	    at.setTotalAppliedAmount( rs.getDouble(idx++));

            return at;
	}
	catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

}

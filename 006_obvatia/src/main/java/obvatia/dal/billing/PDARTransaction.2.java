package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionExtendedInfo;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// Builds the AR transaction query for the selection criteria, binds its parameters and maps
	// each result row onto an ARTransaction (or onto table rows when a row helper is given).
	public ArrayList getArTransBuCollection(	SelectionCriteria selCrit, boolean forCashApplication, ITableRowHelper thr, boolean allBu, boolean onlyTotalAmountColumn) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransaction> al = null;
		boolean unapplied = false;
		boolean useDellToCustomer = false;
		// -1 means there is no current business unit. The query is then not restricted to one
		// unit, the same as when allBu is set.
		long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;
		long billToOrPayByCust_ID = -1;
		boolean hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
		
		// Pseudo-conditions are removed from the criteria before getSQLWhere runs, so they never
		// become column filters. With this one, the customer join uses the delivery customer and
		// falls back to the bill-to customer.
		if (selCrit!=null && selCrit.getConditionForField("use_dell_to_customer") != null) {
			useDellToCustomer = true;
			selCrit.removeCondition("use_dell_to_customer", 1, "true", 9);
		}
		if (selCrit != null) {
			// The value is expected to be a Long; any other type fails with a ClassCastException.
			// When present it adds the CustomerBillingInfo table and three bound parameters.
			SelectionCriteria.ConditionObject co = selCrit.getConditionForField("debtorOrPayByCust");
			if (co != null) {
				billToOrPayByCust_ID = ((Long)co.getValue()).longValue();
				selCrit.removeCondition(co);
			}
		}
		try {
			
			logger.debug("SelectionCriteria for ARTRANSACTION: {}", selCrit);
			String sqlStatement = null;
			String sqlColumns =  null;
			// In total-only mode just the id and the amount are selected. Mapping then reads only
			// the amount, and the language parameter is not bound.
			if (!onlyTotalAmountColumn) 	{
				sqlColumns = "SELECT" +
							 "  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, " +
							 "A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
							 "A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK, " +
							 " A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.PAYMENTREFERENCE, " +
								getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR, " +
							 	"CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,"+
							 	"ROUTE.ROUTENUMBER,  CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID , " +
							 	"A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, " +

							 	 "  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CLUSTER_ID \n" +
								 "                                         from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
								 "                                         where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and \n" +
								 "                                               CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and \n" +
								 "                                               CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID) \n" +
								 "                                   else CC.CLUSTER_ID end), " +				
								"  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CODE\n" +
								 "                                        from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
								 "                                       where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and\n" +
								 "                                             CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and\n" +
								 "                                             CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID)" +
								"                                   else CC.CODE end), " + 
								" A.PROCESSBUSINESSUNIT_ID, " +
								 " A.CLIENT_LINK_ID   , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, " +
								 "IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber , H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT \n" +
								 ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n" +
								 ", INVBU.CODE, INVBU.DESCRIPTION\n" +
								 ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n" +
								 ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n" +
								 ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n" +
								 ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME " +	
								 ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS" +	
								 ", A.GLEXPORT_ID " +		
								 ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS " +	
								 ", IHEXTR.PAYMENTTERMSDUEDATE, IHEXTR.PAYMENTTYPE " +	
								 ", PLANT.Code, PLANT.Name  " +
								 ", C.TYPENUMBER " +
 							     (forCashApplication ?
								 ", (case " + 
								 "   when (select MIN(s.statementline_id) " + 
								 "           from statementline s " + 
								 "          where s.artransaction_id = a.artransaction_id) > 0 then " + 
								 "    (select MIN(s.statementline_id) " + 
								 "       from statementline s, invoiceheaderextrainfo ihei " + 
								 "      where s.artransaction_id = a.artransaction_id " + 
								 "        and ihei.invoiceheader_id = a.invoiceheader_id " + 
								 "        and getdatediff(?, (select min(i.invoicedate)                            from invoiceheader i                           where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " + 
								 "   else " + 
								 "    -1 " + 
								 " end) " : "") +												
							 	" ,A.originaltransaction_id " +
							 	" , (select max(ca.applydate)\n" +
								"       from cashapplication ca\n" +
								"       where ca.creditartransaction_id=a.artransaction_id\n" +
								"       and ca.unapplied_yn='N') lastApplyDate \n" +
								"  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate " +
							 	(hasInvoiceCurrency ? ", A.plantCountryCurrency_id, PLANTCOUNTRYCURRENCY.code, PLANTCOUNTRYCURRENCY.invoiceAmountDecimals " + 
							 	", (select sum(detail.amountInPlantCurrency) " + 
								"     from arTransactionDetail detail" + 
								"     where detail.artransaction_id = A.artransaction_id) ": "" ) +  
							 "  , A.TOTALAPPLIEDAMOUNT " + 
							 "  , CASE \n" +					 
									"             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
									"                     FROM CREDITCARDTRANSACTION CCT \n" +
									"                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
									"                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
									"              'Y' \n" +
									"             ELSE \n" +
									"              'N' \n" +
									"       END existcreditcardtransaction, \n" +
									"        (select max(CCT.STATUS) " +
									"           from CREDITCARDTRANSACTION CCT " +
									"          where CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus, " +																	
								 " VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy"	;
			}
			else	{
				sqlColumns = "select A.ARTRANSACTION_ID, A.AMOUNT ";
			}
					
			// The PLANTCOUNTRYCURRENCY join is added only with the invoice currency module, and
			// only on the full column path, which is the only one that reads its columns.
			String stringForInvoiceCurrency = hasInvoiceCurrency ?	
								"  LEFT OUTER JOIN CURRENCY PLANTCOUNTRYCURRENCY ON PLANTCOUNTRYCURRENCY.CURRENCY_ID = A.CURRENCY_ID " : 	"";
			
			String sqlTables = " FROM ARTRANSACTION A " + 
				(!onlyTotalAmountColumn ?
							"    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
							"     left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID " + 
							" LEFT OUTER JOIN \n" + 							 
							"         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n" +
							"                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n" +
							"                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n" +
							"                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n" + 
							"                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber \n" +
							"          FROM CUSTOMER DELTO \n" +	
							"               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n" + 
							"               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n" + 
							"               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n" + 
							"         ) VDELTOCUST\n" + 
							"    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID     " +									
							"left outer join ((INVOICEHEADER H                              " +
							"left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID                              " + 
							"left outer join (INVOICEHEADERCLIENT ihc                                    " +
							"left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id)                              " +
							"on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))      " +
							"on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID      " +
							"left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID      " +
							"LEFT OUTER JOIN INVOICEHEADEREXTRAINFO IHEXTR     " +
							"ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID            " +
							"LEFT   OUTER JOIN \n" + 
							"                      (SELECT PB.CUSTOMER_ID, \n" + 
							"                       PB.CUSTOMERNUMBER,  \n" + 
							"                       PB.NAME,    \n" + 
							"                         PB.SEARCHNAME  \n" +
							"                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n"  
							+ stringForInvoiceCurrency : "") +
							", ARTRANSACTIONTYPE C" + ", CUSTOMER_LINK CL1, CURRENCY, BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT "
							+ (billToOrPayByCust_ID > -1 ? ", CUSTOMERBILLINGINFO CustBI ": " ");
			String sqlWhereCond = 
				" WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND " 
				+ (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ")
				+ "A.CURRENCY_ID = CURRENCY.CURRENCY_ID  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID " +
						"AND PROCBU.Plant_Id = PLANT.Plant_Id \n" + 
						" AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID " +
					(!allBu && businessUnitId != -1? " AND A.BUSINESSUNIT_ID =  ? " : " " )+
					(billToOrPayByCust_ID > -1 ?	
					" AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n"+
					" AND (CL1.CUSTOMER_ID = ? or ( A.Invoiceheader_Id is not null and VPAYBY.Customer_Id = ?  ) or ( A.Invoiceheader_Id is null and CustBI.Paybycustomer_Link_Id = ?  ) ) ": " "); 

			sqlStatement = sqlColumns + sqlTables + sqlWhereCond;

			// A cluster filter needs the customer cluster join, so the query is rebuilt for it
			String clusterWhere = "";
			// When a cluster filter is present, the statement built above is replaced. Cluster
			// values then come from the joined C2 rows rather than correlated subqueries, so both
			// CC.CODE and C2.CODE can be tested. The pay-by-customer filter is not part of this
			// variant.
			SelectionCriteria.ConditionObject co = selCrit != null ? selCrit.getConditionForField("cluster") : null;
			if (co != null) {
				// This column list must match the positions read in the mapping loop. With the
				// invoice currency module, the plant currency code and decimals are selected as
				// null here, and the plant currency amount is not selected at all.
				if (!onlyTotalAmountColumn) 	{
					sqlStatement = "SELECT" +
						 "  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, " +
						 "A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
						 "A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK, " +
						 " A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.PAYMENTREFERENCE, " +
							getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR, " +
						 	 "CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,"+
						 "ROUTE.ROUTENUMBER,  CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID , " +
						 "A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, " +

						 "  (case when CC.CLUSTER_ID is null then C2.CLUSTER_ID else CC.CLUSTER_ID end), " +				
						 "  (case when CC.CLUSTER_ID is null then C2.CODE else CC.CODE end), " + 
						 " A.PROCESSBUSINESSUNIT_ID, " +
						 " A.CLIENT_LINK_ID   , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, " +
						 "IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber , H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT\n" +
						 ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n" +
						 ", INVBU.CODE, INVBU.DESCRIPTION\n" +
					 	 ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n" +
						 ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n" +
						 ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n" +
						 ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME "	+
						 ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS" +	
						 ", A.GLEXPORT_ID " +
						 ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS " +
							",(  SELECT IHE.PAYMENTTERMSDUEDATE  " +
							"FROM INVOICEHEADEREXTRAINFO IHE " +
							"WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) " +
						 ",(  SELECT IHE.PAYMENTTYPE " + 
							" FROM INVOICEHEADEREXTRAINFO IHE " + 
							"WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) " +
	 					 ", PLANT.Code, PLANT.Name  " +
 						", C.TYPENUMBER " +
 						(forCashApplication ?
						 ", (case " + 
						 "   when (select MIN(s.statementline_id) " + 
						 "           from statementline s " + 
						 "          where s.artransaction_id = a.artransaction_id) > 0 then " + 
						 "    (select MIN(s.statementline_id) " + 
						 "       from statementline s, invoiceheaderextrainfo ihei " + 
						 "      where s.artransaction_id = a.artransaction_id " + 
						 "        and ihei.invoiceheader_id = a.invoiceheader_id " + 
						 "        and getdatediff(?, (select min(i.invoicedate)                            from invoiceheader i                           where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " + 
						 "   else " + 
						 "    -1 " + 
						 " end) " : "") +
						 " , A.originaltransaction_id  , (select max(ca.applydate)\n" +
						 "       from cashapplication ca\n" +
						 "       where ca.creditartransaction_id=a.artransaction_id\n" +
						 "       and ca.unapplied_yn='N') lastApplyDate " +
						 "  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate " +
					 	(hasInvoiceCurrency ? ", A.plantCountryCurrency_id, null , null , null" : "" ) + 
					 	  "  , A.TOTALAPPLIEDAMOUNT " + 
					 	  "  , CASE\n" +
					 	  		"             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
					 	  		"                     FROM CREDITCARDTRANSACTION CCT \n" +
					 	  		"                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
					 	  		"                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
					 	  		"              'Y' \n" +
					 	  		"             ELSE \n" +
					 	  		"              'N' \n" +
					 	  		"       END existcreditcardtransaction,  \n" +
					 	  		"        (SELECT max(CCT.STATUS)\n" +
					 	  		"         FROM CREDITCARDTRANSACTION CCT\n" +
					 	  		"         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus, " +
					 	 	  	"VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy "; 
				}
				else	{
					sqlStatement = "select A.ARTRANSACTION_ID, A.AMOUNT ";
				}
				sqlStatement +=  
							" FROM ARTRANSACTION A " + 
							(!onlyTotalAmountColumn ?
							"    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
							"     left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID " +	
							" LEFT OUTER JOIN \n" + 							 
							"         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n" +
							"                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n" +
							"                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n" +
							"                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n" + 
							"                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber\n" +
							"          FROM CUSTOMER DELTO \n" +	
							"               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n" + 
							"               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n" + 
							"               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n" + 
							"         ) VDELTOCUST\n" + 
							"    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID     " +								
							"left outer join ((INVOICEHEADER H                              " +
							"left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID                              " + 
							"left outer join (INVOICEHEADERCLIENT ihc                                    " +
							"left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id)                              " +
							"on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))      " +
							"on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID      " +
							"left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID      " +
							"left outer join (select CUSTOMERCLUSTER.CLUSTER_ID, CUSTOMERCLUSTER.CODE, CUSTOMERSPERCLUSTER.CUSTOMER_ID, CUSTOMERCLUSTER.INVOICEFREQUENCY_ID\n" +
							"                     from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
							"                     where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID ) C2  " + 
							"on C2.CUSTOMER_ID = C1.CUSTOMER_ID     " +
							"LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID, IEX.Paymentdiscount, IEX.Discountdays, IEX.PAYBYCUSTOMER_LINK_ID     " +
							"FROM INVOICEHEADEREXTRAINFO IEX) IHEXTR     " +
							"ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID            " + 
							"LEFT   OUTER JOIN \n" + 
							"                      (SELECT PB.CUSTOMER_ID, \n" + 
							"                       PB.CUSTOMERNUMBER,  \n" + 
							"                       PB.NAME,    \n" + 
							"                         PB.SEARCHNAME  \n" +
							"                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n"  
							: "") +

							", ARTRANSACTIONTYPE C" + ", CUSTOMER_LINK CL1, CURRENCY, BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT ";
				sqlStatement +=  "WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND "  
					 + (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ")
					 + "A.CURRENCY_ID = CURRENCY.CURRENCY_ID  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID \n" +
					 " AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID \n" +
					 " AND PROCBU.Plant_Id = PLANT.Plant_Id \n" + 
					 " AND C2.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID " +								   
					(!allBu && businessUnitId != -1 ? " AND A.BUSINESSUNIT_ID =  ?" : "" );	

				// the cluster code is written into a quoted literal, so its quotes are doubled
				String clusterValue = co.getValue().toString().replace("'", "''");
				// Operator 12 wraps the value in % on both sides and 11 adds a trailing %. For
				// operator 12 the code appends the trailing % twice, so "AB" becomes '%AB%%'.
				clusterWhere = " AND ( "+
						getOneWhereClause("cluster", "CC.CODE", co.getRelOperator(),"'"+(co.getRelOperator() == 12 ? "%":"")+clusterValue+(co.getRelOperator() == 11 ? "%":"")+ (co.getRelOperator() == 12 ? "%":"")+"'"); 
				// Operators 13 and 14 require both the header cluster and the customer cluster to
				// match. Every other operator accepts a match on either one.
				if ( co.getRelOperator() == 13 || co.getRelOperator() == 14  )
					clusterWhere += " AND "; 
				else clusterWhere += " OR ";
				
				clusterWhere += getOneWhereClause("ARTRANSACTION.CLUSTER", "C2.CODE", co.getRelOperator(),"'"+(co.getRelOperator() == 12 ? "%":"")+clusterValue+(co.getRelOperator() == 11 ? "%":"")+ (co.getRelOperator() == 12 ? "%":"")+"'")	
					+ " ) ";
				selCrit.removeCondition(co);
				sqlStatement += clusterWhere;
			}

			// These flags are recognised only as the first field of the criteria. Each is removed
			// afterwards so that getSQLWhere does not see it.
			if ( selCrit != null && "open".equals(selCrit.getField(0))) {
				sqlStatement += " and A.isopen_yn = 'Y' ";
				selCrit.removeCondition("open", 1,"null", 9);
			}
			
			// "unapplied" adds nothing to the SQL. Closed transactions are dropped later in the
			// loop, and only when no row helper is given.
			if ( selCrit != null && "unapplied".equals(selCrit.getField(0))) {
				unapplied = true;
				selCrit.removeCondition("unapplied", 1,"null", 9);
			}
			if ( selCrit != null && "closed".equals(selCrit.getField(0))) {
				sqlStatement +=  " and A.isopen_yn = 'N' " ;
				selCrit.removeCondition("closed", 1,"null", 9);
			}
			
			if ( selCrit != null && "remit_null".equals(selCrit.getField(0))) {
				sqlStatement +=  " and nvl(A.REMITIDENTIFICATION, ' ') = ' ' " ;
				selCrit.removeCondition("remit_null", 1,"null", 9);
			}

			if (selCrit != null && selCrit.getConditionForField("not_child_consolid") != null) {
				sqlStatement +=  " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
				selCrit.removeCondition("not_child_consolid", 1,"null", 9);
			}
			
			co = selCrit != null ? selCrit.getConditionForField("extendedInvoiceType") : null;
			if (selCrit!=null && co!= null) {
				// Value 2 keeps invoices with a next period start date. Value 1 keeps those
				// without one, using the year-0001 date as a null sentinel.
				if (((Integer)co.getValue()).intValue() == 2)
					sqlStatement +=  " and H.NEXTPERIODSTARTDATE IS NOT NULL " ;
				if (((Integer)co.getValue()).intValue() == 1)
					sqlStatement +=  " and nvl(H.NEXTPERIODSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " ;
				
				selCrit.removeCondition(co);
			}			
			if (selCrit != null && selCrit.getConditionForField("refundTransaction") != null) {
				sqlStatement +=  " and ( (A.DEBITCREDIT = 'C' AND (C.TYPENUMBER = 5" + getOrArTransactionType2Check("C") + ")) " +
								"\t\t OR (A.DEBITCREDIT = 'D' and (C.USAGE in (2, 3)" + getOrArTransactionType2Check("C") +
								")) ) " ;
				selCrit.removeCondition("refundTransaction", 1,"null", 9);
			}
			
			// Remaining conditions are appended last, so their bind values come after all the
			// fixed parameters.
			String sqlWhere = getSQLWhere(selCrit);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			if (!onlyTotalAmountColumn) 	{			
				sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");
			}	
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are bound in the order they appear in the SQL: the language id of the
			// description subselect, then the date for cash application, then the business unit,
			// then the three customer ids, then the selection criteria values. Any new "?" must
			// keep this order.
			if (!onlyTotalAmountColumn)
				stmt.setString(index++, String.valueOf(getSession().getCurrentLanguage().getID()));
			
			if (forCashApplication) {
				// Today's date is the first argument of getdatediff, compared with the invoice
				// date against the discount days.
				stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			}

			if (!allBu && businessUnitId != -1) {
				stmt.setLong(index++, businessUnitId);
			}
			
			// The same customer id fills all three alternatives: bill-to customer, pay-by customer
			// on the invoice, and pay-by from the customer billing info when there is no invoice.
			if (billToOrPayByCust_ID > -1) {
				stmt.setLong(index++, billToOrPayByCust_ID);
				stmt.setLong(index++, billToOrPayByCust_ID);			
				stmt.setLong(index++, billToOrPayByCust_ID);
			}
			
			if (sqlWhere != null)
				doBindVariables(index, stmt, selCrit);
			rs = stmt.executeQuery();
			ARTransaction artransaction = null;
			al = new ArrayList<ARTransaction>();
			while(rs.next()) {
				// Columns are read strictly by position, so idx must advance by exactly one per
				// selected column on every branch. Each "else idx += n" skips the columns a null
				// parent would have filled; changing the column list in either SELECT means
				// updating these skips.
				int idx=1;
				artransaction = new ARTransaction(rs.getLong(idx++), null);
				if (!onlyTotalAmountColumn) 	{
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
					long customerId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setDelToCustomerLink(null);
					}else {
						artransaction.setDelToCustomerLink(new CustomerLink(customerId, -1));
					}
					artransaction.setArtransactionDate(rs.getDate(idx++));
					artransaction.setDebitCredit(rs.getString(idx++));
					artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
					artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
					artransaction.setAmount(rs.getDouble(idx++));
					long routeId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setRoute(null);
					}
					else {
						artransaction.setRoute(new Route(routeId, false));
					}
					artransaction.setPaymenttype(rs.getInt(idx++));
					artransaction.setRemitIdentification(rs.getString(idx++));
					artransaction.setInvoiceNumber(rs.getLong(idx++));
					artransaction.setRemark(rs.getString(idx++));
					long remitBatchId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setRemitBatch(null);
					}
					else
						artransaction.setRemitBatch(new RemitBatch(remitBatchId, false));
					long invoiceHeaderId = rs.getLong(idx++);
					if (rs.wasNull())
						artransaction.setInvoiceHeader(null);
					else
						artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId, false));
					artransaction.setSystemUserID(rs.getLong(idx++));
					artransaction.setTimestamp(rs.getTimestamp(idx++));
					artransaction.setPaymentReference(rs.getString(idx++));
					ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
					artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
		
					if (artransaction.getDelToCustomerLink() != null) {
						((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
						((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
					} else idx += 2;
					artransaction.getCurrency().setCode(rs.getString(idx++));
					artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
					if (artransaction.getRoute()!=null)
						((Route)artransaction.getRoute()).setRouteNumber(rs.getInt(idx++));
					else
						idx++;
					((CustomerLink)artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
					((CustomerLink)artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++)); 
					artransaction.setExportStatus(rs.getInt(idx++));
					
					long arBalanceId = rs.getLong(idx++);
					
					if (rs.wasNull()) artransaction.setARBalance(null);
					else artransaction.setARBalance(new ARBalance(arBalanceId, false));
					
					long parentARTransactionId = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setParentARTransaction(null);
					else  artransaction.setParentARTransaction(new ARTransaction(parentARTransactionId, null));
					artransaction.setCommissionCalculated("Y".equals( rs.getString(idx++)));
					
					long invoiceheaderID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						InvoiceHeader h = new InvoiceHeader(invoiceheaderID,false);
						long clusterID = rs.getLong(idx++);	
					
						if (!rs.wasNull() ) {
							Cluster c = new Cluster(clusterID);
							c.setCode(rs.getString(idx++));
							h.setCluster(c);
						}
						else 	idx++;
						artransaction.setInvoiceHeader(h);
					}
					else {
						artransaction.setInvoiceHeader(null);
						// Without an invoice header the cluster id and cluster code columns are
						// skipped together, 2 columns.
						idx += 2; 
					}
					artransaction.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
					
					long clientLinkId = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setClientLink(null);
					else artransaction.setClientLink(new ClientLink(clientLinkId, false));
					if (artransaction.getInvoiceHeader() != null) 	{
						long clientLinkIDfromIH = rs.getLong(idx++);
						if (rs.wasNull()) {
							((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceHeaderClient(null);
							// After a null client link id on the invoice header, the client
							// number, name, room number, send-to, client type and debtor number
							// columns remain, 6 columns.
							idx += 6;
						}
						else	{
							((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID(), false));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setClient(new Client(clientLinkIDfromIH, false));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx++));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setName(rs.getString(idx++));	
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setRoomNumber(rs.getString(idx++));	
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setSendInvoiceTo(rs.getInt(idx++));		
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setClientType(rs.getInt(idx++));
							// wasNull here refers to the client type column just read, not to a
							// debtor number. When it is null the debtor number column is not read
							// and idx is not advanced for it, so the later columns are read one
							// position early.
							if (rs.wasNull()) {
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setBillingInfo(null);
							}else {
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setBillingInfo(new ClientBillingInfo());
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().getBillingInfo().setDebtorNr(rs.getLong(idx++));
							}	
						}
					}
					else idx += 7;
					if (artransaction.getInvoiceHeader() != null) 	{
						((InvoiceHeader)artransaction.getInvoiceHeader()).setTotalAmountExclVAT(rs.getDouble(idx++));
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPreBilledAmount(rs.getDouble(idx++));
					}
					else idx += 2;
				
					artransaction.setARTransactionExtendedInfo(new ARTransactionExtendedInfo(-1,false));
					long macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToMasterAccountNumber(rs.getLong(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToMasterAccountName(rs.getString(idx++));						
					} else idx += 2;
					if (artransaction.getBusinessUnit() == null) artransaction.setBusinessUnit(new BusinessUnit(-1, ""));
					((BusinessUnit)artransaction.getBusinessUnit()).setCode(rs.getString(idx++));
					((BusinessUnit)artransaction.getBusinessUnit()).setDescription(rs.getString(idx++));
					
					BusinessUnit ff = new BusinessUnit(rs.getLong(idx++), "");
					
					artransaction.setProcessBusinessUnit(ff);
					ff.setCode(rs.getString(idx++));  // procbu
					ff.setDescription(rs.getString(idx++));    //procbuDescription
					
					macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToChainCode(rs.getString(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToChainName(rs.getString(idx++));						
					} else idx += 2;
					macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerNumber(rs.getLong(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerName(rs.getString(idx++));
					} else idx += 2;
					
					if (artransaction.getInvoiceHeader() != null) 	{
						macID = rs.getLong(idx++);
						if (!rs.wasNull() ) {
							((InvoiceHeader)artransaction.getInvoiceHeader()).setPayByCustomer(new Customer(macID,0));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getPayByCustomer().setNumber(rs.getLong(idx++));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getPayByCustomer().setName(rs.getString(idx++));
						} else idx += 2;
					}
					else idx += 3;
					if (artransaction.getInvoiceHeader() != null) 	{
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentDiscount(rs.getDouble(idx++));
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentDiscountDays(rs.getInt(idx++));
					} else idx += 2;
					
					macID = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setGlexport(null);
					else artransaction.setGlexport(new GLExport(macID));
					double paythisamount = rs.getDouble(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPayThisAmount(paythisamount);
					Date invoiceDate = rs.getDate(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceDate(invoiceDate);

					int netPaymentDays = rs.getInt(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setNetPaymentDays(netPaymentDays);
					
					Date dueDate = rs.getDate(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(dueDate);
					
					int iPaymentType = rs.getInt(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentType(iPaymentType);
					ff.setPlant(new Plant());
					ff.getPlant().setCode(rs.getString(idx++));
					ff.getPlant().setName(rs.getString(idx++));
					
					artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
					
					if (forCashApplication) {
						long statementlineID = rs.getLong(idx++);	
						// The subquery yields -1 when the transaction has no statement line, and
						// the flag is set only in that case. When a statement line exists, the
						// subquery returns its minimum id, or null outside the discount days,
						// which getLong reads as 0; neither value sets the flag.
						artransaction.setInvoiceInEarlyPaymentTerm(statementlineID == -1);					
					}
					artransaction.setOriginalArtransaction(rs.getLong(idx++));
					
					artransaction.setLastApplyDate(rs.getDate(idx++));
					artransaction.setIsOpen_YN("Y".equalsIgnoreCase((rs.getString(idx++))));
					artransaction.setExchangeRateDate(rs.getDate(idx++));
					artransaction.setExchangeRate(rs.getDouble(idx++));
					if (hasInvoiceCurrency) {
						long id = rs.getLong(idx++);
						if (rs.wasNull()) { 
							artransaction.setPlantCountryCurrency(null);
							// The plant currency code and decimals are skipped, but the summed
							// amount in plant currency that follows is still read for every row.
							idx+=2;
						} else {
							artransaction.setPlantCountryCurrency(new Currency(id));
							artransaction.getPlantCountryCurrency().setCode(rs.getString(idx++));
							artransaction.getPlantCountryCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
						}
						artransaction.setAmountPlantCurrency(rs.getDouble(idx++));
					}
					
					artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
					artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase((rs.getString(idx++))));
					artransaction.setCreditCardTransactionStatus(rs.getInt(idx++));
					
					if (artransaction.getDelToCustomerLink() != null) {
						((CustomerLink)artransaction.getDelToCustomerLink()).setLegacyCustomerNumber(rs.getString(idx++));
					} else idx++;
					if (artransaction.getBillToCustomerLinK() != null) {
						((CustomerLink)artransaction.getBillToCustomerLinK()).setLegacyCustomerNumber(rs.getString(idx++));
					} else idx++;
				}
				else {										
				  artransaction.setAmount(rs.getDouble(idx++));
				}
				// Failures from lockAndGetUpdateInfo are ignored, so the row is still returned.
				try {
					lockAndGetUpdateInfo(artransaction);
				} catch (ServerArchipelException e) {

				}

				// With a row helper, its mapped rows are returned instead of ARTransaction
				// objects, and the unapplied filter is not applied.
				if (thr != null) {
					al.addAll(thr.mapObjectToRow(artransaction));
					artransaction = null;
				} else {
					if (unapplied) {
						if (artransaction.isIsOpen_YN())
							al.add(artransaction);
					}	else
						al.add(artransaction);
				}
			}

		}
		catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
		}
		finally {
			// The result set and statement are closed here. The connection comes from the
			// Transaction and is not closed by this method.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}

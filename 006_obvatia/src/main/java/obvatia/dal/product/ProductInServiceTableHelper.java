/*
 * Loads a customer's product-list lines (PRODUCTLISTPERCUSTOMER rows), each with its product,
 * size, finishing method, customer and currency, into ProductListPerCustomer objects for a dynamic
 * table driven by a SelectionCriteria. Call initialize first: it stores the load flags and creates
 * the PersistenceDelegateHelper and the resource bundle that the query methods use.
 * dynamicGetCollection takes the conditions it handles itself out of the criteria and appends
 * their SQL. It binds their values in the same order, then leaves the remaining conditions and the
 * column list to pdPLPC and persistenceDelegateHelper. Rows are read with fixed columns by
 * position and optional columns through TableRowHelper index lookups, which getDBColumnNameByIndex
 * maps to SQL expressions.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.product.DTOProduct;
import obvatia.dto.product.DTOProductsInService;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.TableRowHelper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup from the Spring context its own instance, which matters
 * because initialize keeps per-request flags and helpers in fields.
 */
@Service
@Scope(value="prototype")
public class ProductInServiceTableHelper implements IDynamicSqlHelper, MethodObject
{
	/**
	 * Source of the column indexes that are not fixed numbers here: the on-site inventory column,
	 * the ten price columns and the last column id that sizes the visible-column array.
	 */
	private ProductsInServiceTableRowHelper productsInServiceTableRowHelper;
	/**
	 * When false, column 53 is removed from the selection and getCirculatingInventory returns an
	 * empty expression. When true, that sub-select needs the current date bound as its one
	 * parameter.
	 */
	private boolean loadRentalQty;
	/**
	 * When set, selecting the on-site inventory column forces column 16, the soil count method.
	 * Each row with a positive soil count method then gets its on-site inventory loaded with a
	 * separate call.
	 */
	private boolean recordOnSiteInventory;
	/**
	 * When set, seven price columns are added after the fixed columns, a dozen settings columns
	 * are forced visible, and prices are filled row by row from price and discount lists.
	 */
	private boolean loadPrices;
	/**
	 * When set, rows are filtered in Java by their active and inactive dates against today's date,
	 * after the SQL has already returned them.
	 */
	private boolean loadOnlyActivePlpc;
	/**
	 * Created anew on every initialize. Null until then, so getAdditionalColumnsByRowNumOverride
	 * and getDuplicateColumnsByRowNumOverride need initialize to have run.
	 */
	private PersistenceDelegateHelper persistenceDelegateHelper;
	/**
	 * Does the generic work for the query: turns the criteria into column flags and a where
	 * clause, binds that clause, and loads on-site inventory, price and discount lists, prices and
	 * route/depot data.
	 */
	private PDProductListPerCustomer pdPLPC;
	
	/**
	 * Messages for the weekly revenue type description, loaded in the session language by
	 * initialize.
	 */
	ABSResourceBundle res;
	
	/**
	 * Counts the service quantity of unique items for a row when column 68 is shown.
	 */
	private PDUniqueItem pdUniqueItem;
	
	/**
	 * Leaves every field unset; initialize must be called before the query methods.
	 */
	public ProductInServiceTableHelper()
	{
	}
	
	/**
	 * Stores the row helper and the four load flags that steer both the SQL built in
	 * dynamicGetCollection and the column expressions from getDBColumnNameByIndex.
	 */
	public void initialize(ProductsInServiceTableRowHelper tableRowHelper, boolean loadPrices, boolean loadRentalQty, boolean recordOnSiteInventory, boolean loadOnlyActivePlpc)
	{
		this.productsInServiceTableRowHelper = tableRowHelper;
		this.loadRentalQty = loadRentalQty;
		this.recordOnSiteInventory = recordOnSiteInventory;
		this.loadPrices = loadPrices;
		this.loadOnlyActivePlpc = loadOnlyActivePlpc;
		this.persistenceDelegateHelper = new PersistenceDelegateHelper(this.getClass());
		
		// Uses the current session's language code for the locale, so a session with a current
		// language must exist when this runs.
		res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));
	}
	
	/**
	 * Runs one query for the criteria and returns ProductListPerCustomer objects, or a list with
	 * one Long row count for a count select. The criteria object is changed along the way: visible
	 * columns are added or removed and handled conditions are removed, so it should not be reused
	 * unchanged.
	 */
	public ArrayList<?> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<Object> dataArray = new ArrayList<Object>();
		
		// Only the result set and statement are closed in the finally block; this connection stays
		// open.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt					= null;
		ResultSet rs							= null;
		String sqlStatement	= null;
		
		String sqlTables = "";
		
		try
		{
			// Tested before any condition is removed below, because removing these ten customer
			// conditions later would hide them. Any one of them forces the customer name, number
			// and currency code columns into the selection.
			boolean connectedCustomerTable =
					(  sc.getConditionForField("PostalZipCode") != null
					|| sc.getConditionForField("DeliveryZipCode") != null
					|| sc.getConditionForField("InvoicingZipCode") != null
					|| sc.getConditionForField("City") != null
					|| sc.getConditionForField("BillToCustomerNumber") != null
					|| sc.getConditionForField("MasterAccountNumber") != null
					|| sc.getConditionForField("Chain") != null
					|| sc.getConditionForField("NationalAccount") != null
					|| sc.getConditionForField("Ranking") != null
					|| sc.getConditionForField("SalesArea") != null );
			
			// Timestamp (39) and location (56) are always selected. Each add is guarded by
			// contains so a column never appears twice in the visible list.
			if (! sc.getVisibleColumns().contains(39))
				sc.getVisibleColumns().add(39);
			if (! sc.getVisibleColumns().contains(56))
				sc.getVisibleColumns().add(56);
			// The per-row on-site inventory load tests the soil count method, so column 16 must be
			// read whenever the on-site inventory column is shown.
			if (recordOnSiteInventory && sc.getVisibleColumns().contains(productsInServiceTableRowHelper.getIdxOnSiteInventory()) && ! sc.getVisibleColumns().contains(16))
			{
				sc.getVisibleColumns().add(16);
			}
			// Route and depot conditions become an EXISTS on ROUTE/ROUTESTOP further down, so they
			// are taken out of the criteria before pdPLPC builds its own where clause. The values
			// are cast to Integer and Long, and -1 marks "not given".
			SelectionCriteria.ConditionObject condRoute = sc.getConditionForField("ROUTENUMBER");
			SelectionCriteria.ConditionObject condDepot = sc.getConditionForField("DEPOT_ID");
			// Any route or depot value of -1 or lower counts as absent, because the later checks
			// test for values greater than -1.
			int routeNo = condRoute != null ? (Integer)condRoute.getValue() : -1;
			long depotID = condDepot != null ? ((Long)(condDepot.getValue())).longValue() : -1;
			if (condRoute != null)
				sc.removeCondition(condRoute);
			if (condDepot != null)
				sc.removeCondition(condDepot);
			
			String columnsForPrices = null;
			// Price filling needs these settings on every row, whatever the user chose:
			// merchandise type, billing method, changes per week, active dates, rent price
			// frequency, soil weight, on-site count, soil count method, src method, delayed even
			// exchange and inventory billing type.
			if (loadPrices)
			{
				if (! sc.getVisibleColumns().contains(35))
					sc.getVisibleColumns().add(35);
				if (! sc.getVisibleColumns().contains(8))
					sc.getVisibleColumns().add(8);
				if (! sc.getVisibleColumns().contains(12))
					sc.getVisibleColumns().add(12);
				if (! sc.getVisibleColumns().contains(6))
					sc.getVisibleColumns().add(6);
				if (! sc.getVisibleColumns().contains(7))
					sc.getVisibleColumns().add(7);
				if (! sc.getVisibleColumns().contains(13))
					sc.getVisibleColumns().add(13);
				if (! sc.getVisibleColumns().contains(10))
					sc.getVisibleColumns().add(10);
				if (! sc.getVisibleColumns().contains(11))
					sc.getVisibleColumns().add(11);
				if (! sc.getVisibleColumns().contains(16))
					sc.getVisibleColumns().add(16);
				if (! sc.getVisibleColumns().contains(18))
					sc.getVisibleColumns().add(18);
				if (! sc.getVisibleColumns().contains(32))
					sc.getVisibleColumns().add(32);
				if (! sc.getVisibleColumns().contains(40))
					sc.getVisibleColumns().add(40);
				
				// The seven price columns are read right after PRODUCT.ACTIVE in exactly this
				// order, so changing the list means changing the reads in the row loop too.
				columnsForPrices = 
						",PRODUCTLISTPERCUSTOMER.invoicefreqrelatedrentprice, "+
	                    "                PRODUCTLISTPERCUSTOMER.PRICEUSAGE, "+
	                    "                PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG, "+
	                    "                minimumfrequency, deliverreplacementqty, "+
	                    "                  chargerentinactiveseason, chargewashespack " +
	                    " ";
			}
			
			if (connectedCustomerTable)
			{
				if (! sc.getVisibleColumns().contains(50))
					sc.getVisibleColumns().add(50);
				if (! sc.getVisibleColumns().contains(49))
					sc.getVisibleColumns().add(49);
				if (! sc.getVisibleColumns().contains(51))
					sc.getVisibleColumns().add(51);
			}
			// The in-loop active check reads the active and inactive dates, so both must be
			// selected even if the user hid them.
			if (loadOnlyActivePlpc)
			{
				if (! sc.getVisibleColumns().contains(6))
					sc.getVisibleColumns().add(6);
				if (! sc.getVisibleColumns().contains(7))
					sc.getVisibleColumns().add(7);
			}
			// Currency decimals (52) are always loaded.
			if (! sc.getVisibleColumns().contains(52))
				sc.getVisibleColumns().add(52);
			// Integer.valueOf makes this call remove(Object) rather than remove(int index), so the
			// element 53 is removed and not the entry at position 53.
			if (! loadRentalQty && sc.getVisibleColumns().contains(53))
				sc.getVisibleColumns().remove(Integer.valueOf(53));

			// Computed only after all the visible-column changes above, so the flags match what is
			// actually selected. The array length LAST_COLUMN_ID + 1 makes every index up to the
			// last column addressable.
			boolean[] columns = pdPLPC.getVisibleColumns(sc, productsInServiceTableRowHelper.getLAST_COLUMN_ID() + 1);

			// Seven tables joined with implicit joins. The where clause below supplies their join
			// conditions.
			sqlTables = 
					 " from PRODUCTLISTPERCUSTOMER , PRODUCT, FINISHINGMETHOD, SIZEDEFINITION "
					+ " , CUSTOMER , CURRENCY, BUSINESSUNIT "
					+ " ";
			
			// Every line is joined to its customer, the customer's currency and default business
			// unit, and to the line's product, finishing method and size definition.
			String sqlWhere = " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
					"and CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
					"and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
					"and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
					"and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID  " +
					"and CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID " ;

			// Only the presence of this flag matters; its value is not read. It is removed so the
			// generic where clause does not try to compare a column with it.
			if (sc != null && sc.getConditionForField("onlyactivecustomers") != null)
			{
				sqlWhere += " and CUSTOMER.ACTIVE = 'Y' ";
				sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
			}
			
			long productGroupID = -1;
			// The product group value must be a Long. Removing it keeps pdPLPC from adding a
			// second clause for it.
			SelectionCriteria.ConditionObject coPg = sc.getConditionForField("productGroupID");
			if (coPg != null)
			{
				productGroupID = (Long)coPg.getValue();
				sc.removeCondition(coPg);
			}
			if (productGroupID != -1)
				sqlWhere += " and PRODUCT.productgroup_id = ? ";
			
			// Invoice and process business unit filters, -1 when absent. Both are matched in
			// CUSTOMERACTIVITIES, not on the customer row.
			long invBUID = -1;
			long procBUID = -1;
			SelectionCriteria.ConditionObject cond = sc.getConditionForField("INV_BU");
			if (cond != null)
			{
				invBUID = (Long)cond.getValue();
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("PROC_BU");
			if (cond != null)
			{
				procBUID = (Long)cond.getValue();
				sc.removeCondition(cond);
			}
			if (invBUID != -1 || procBUID != -1)
			{
				sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES CA where CUSTOMER.CUSTOMER_ID = CA.CUSTOMER_ID and ";
				if (invBUID != -1 && procBUID != -1)
				{
					// With both units given, the product is zero when either difference is zero,
					// so a row matches on invoice OR process unit. Example: bound values 5 and 9
					// against an activity with units 5 and 7 give (5-5)*(7-9)=0, a match. The
					// invoice unit is bound first to match this order.
					sqlWhere += "(CA.INVOICEBUSINESSUNIT_ID - ?) * (CA.PROCESSBUSINESSUNIT_ID - ?) = 0";
				}
				else if (invBUID != -1)
				{
					sqlWhere += "CA.INVOICEBUSINESSUNIT_ID = ?";
				}
				else
				{
					sqlWhere += "CA.PROCESSBUSINESSUNIT_ID = ?";
				}
				sqlWhere += " )";
			}
			
			if (routeNo > -1 || depotID > -1)
			{
				// One EXISTS covers both filters, so route number and depot must be met by the
				// same route that has a stop for this customer.
				sqlWhere += " and exists (select 1 from ROUTE R, ROUTESTOP RS\r\n"+
						" where RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and R.ROUTE_ID = RS.ROUTE_ID ";
				if (routeNo > -1)
					sqlWhere += " and R.ROUTENUMBER = ?";
				if (depotID > -1)
					sqlWhere += " and R.DEPOT_ID = ?";
				sqlWhere += ") ";
			}
			cond = sc.getConditionForField("location");
			String location = null;
			if (cond != null)
			{
				// When the binding text comes back empty, no placeholder is appended and nothing
				// is bound later, so only the operator text follows the column.
				location = TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator());				
				if (location.isEmpty())
					location = null;
				sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.LOCATION " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + (location != null ? " ? " : "");
				sc.removeCondition(cond);
			}
			// Collects one bind value for each customer or address condition found, in the order
			// its placeholder is appended. They are bound together after location.
			ArrayList<String> customerStrs = new ArrayList<String>();
			cond = sc.getConditionForField("searchName");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " AND UPPER(CUSTOMER.SEARCHNAME) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? ";
				sc.removeCondition(cond);
			}
			
			cond = sc.getConditionForField("customerNumber");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " AND UPPER(CUSTOMER.CUSTOMERNUMBER) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? \r\n" ;
				sc.removeCondition(cond);
			}
			
			cond = sc.getConditionForField("PostalZipCode");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				// The three zip-code filters differ only in the customer address they follow: mail
				// address here, visit address for delivery, invoice address for invoicing. Each
				// compares the upper-cased stored value.
				sqlWhere += " and exists (select 1 from ADDRESS A where CUSTOMER.MAILADDRESS_ID = A.ADDRESS_ID and UPPER(A.ZIPCODE) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("DeliveryZipCode");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from ADDRESS A where CUSTOMER.VISITADDRESS_ID = A.ADDRESS_ID and UPPER(A.ZIPCODE) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("InvoicingZipCode");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from ADDRESS A where CUSTOMER.INVOICEADDRESS_ID = A.ADDRESS_ID and UPPER(A.ZIPCODE) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}

			cond = sc.getConditionForField("City");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				// City is looked up on the visit address only.
				sqlWhere += " and exists (select 1 from ADDRESS A where CUSTOMER.VISITADDRESS_ID = A.ADDRESS_ID and UPPER(A.CITY) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("BillToCustomerNumber");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				// The alias CCCC lets this sub-select reach a second CUSTOMER row, the bill-to
				// debtor, without clashing with the outer CUSTOMER table. The master account
				// filter below works the same way.
				sqlWhere += " and exists (select 1 from CUSTOMER CCCC where CUSTOMER.DEBTOR_ID = CCCC.CUSTOMER_ID and UPPER(CCCC.CUSTOMERNUMBER) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("MasterAccountNumber");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from CUSTOMER CCCC where CUSTOMER.MASTERACCOUNT_ID = CCCC.CUSTOMER_ID and UPPER(CCCC.CUSTOMERNUMBER) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("Chain");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from CHAIN CCCC where CUSTOMER.CHAIN_ID = CCCC.CHAIN_ID and UPPER(CCCC.CODE) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}
			cond = sc.getConditionForField("NationalAccount");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from NATIONALACCOUNT NA where CUSTOMER.NATIONALACCOUNT_ID = NA.NATIONALACCOUNT_ID and UPPER(NA.NAME) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}

			cond = sc.getConditionForField("Ranking");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				sqlWhere += " and exists (select 1 from CUSTOMERRANKING CR where CUSTOMER.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID and UPPER(CR.RANKING) " + TableRowHelper.getRelationalOperator(cond.getRelOperator()) + " ? )\r\n" ;
				sc.removeCondition(cond);
			}

			cond = sc.getConditionForField("SalesArea");
			if (cond != null)
			{
				customerStrs.add(TableRowHelper.getBinding(cond.getValue(), cond.getRelOperator()));
				// The language id is concatenated into the text rather than bound, so this filter
				// adds just the one placeholder for the description. Its operator text comes from
				// pdPLPC instead of TableRowHelper.
				sqlWhere += " and exists (select 1 from SALESAREA_DESC SAD   where CUSTOMER.SALESAREA_ID = SAD.SALESAREA_ID and SAD.LANGUAGE_ID = "+getSession().getCurrentLanguage().getID()+"    and UPPER(SAD.DESCRIPTION) "+pdPLPC.getRelationalOperator(cond.getRelOperator())+" ? )\r\n";
				sc.removeCondition(cond);
			}
			
			
			// Whatever conditions are still left go to pdPLPC. Their placeholders come after all
			// those appended above, so they are bound last.
			String whereClause = pdPLPC.getSQLWhere(sc);
			if (whereClause != null)
			{
				sqlWhere += " and " + whereClause; 
			}
			
			sqlStatement = sqlTables + sqlWhere;

			// These eleven fixed columns are read by position 1 to 11 in the row loop. The order
			// here must match the idx++ reads.
			String fixedColumns = "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID";
			fixedColumns += ",PRODUCTLISTPERCUSTOMER.PRODUCT_ID,PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID,PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID,PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID,PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID ,CUSTOMER.CUSTOMER_ID,CURRENCY.CURRENCY_ID, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION, PRODUCT.ACTIVE";
			if (loadPrices && columnsForPrices != null)
				fixedColumns += columnsForPrices;
			// Builds the final statement from the criteria, the from/where text, the fixed columns
			// and the key column. This object is passed along as the IDynamicSqlHelper.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID", this);
					
			stmt = con.prepareStatement(sqlToExecute);

			// Holds the last parameter position used. Select-list sub-selects come first in the
			// statement (column 53, then 54), then the where clause values in the order they were
			// appended.
			int numberOfConditions = 0;
			Date currentDate = Date.valueOf(LocalDate.now());
			// The circulating inventory sub-select has one placeholder, its adjustment date bound
			// to today. It is bound only when the statement is not a count select and rental
			// quantity is being loaded.
			if (! PersistenceDelegate.isCountSelect(sc) && loadRentalQty && sc.getVisibleColumns().contains(53)) 
			{
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
			}
			

			// bind variables of the fixed quantity sub-select
			if (sc.getBeginRow() != 0
				&& TableRowHelper.isColumnShown(54, columns))
			{
				// The thirteen values below match the thirteen placeholders of getFixedQuantity in
				// order: date, week; year, week, year; year, week, year; week; week, week; date,
				// date. The year is ABSDateUtils' year of the week, so the year and week stay
				// consistent around New Year.
				int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);
				int currentWeek = ABSDateUtils.getWeekNumber(currentDate);

				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
	
				
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentYear);

				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentYear);
								
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentYear);
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);

				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentYear);
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);

				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);
				
				numberOfConditions++;
				stmt.setInt(numberOfConditions, currentWeek);
				
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
			}
			// Counts the conditions that pdPLPC will bind, so the position can be advanced past
			// them afterwards.
			int noOfConditions = 0;
			if (sc.getConditions() != null)
			{
				Iterator<SelectionCriteria.ConditionObject> it = sc.getConditions().iterator();
				while (it.hasNext())
				{
					SelectionCriteria.ConditionObject co = it.next();
					if (! (co.getRelOperator() == 13 || co.getRelOperator() == 14))
						noOfConditions++; //relational operators 13 and 14 are not counted
				}
			}
			// Bound in the same order the where clause was built: product group, invoice unit,
			// process unit, route, depot, location, then the customer strings.
			if (productGroupID != -1)
			{
				numberOfConditions++;
				stmt.setLong(numberOfConditions, productGroupID);
			}
			if (invBUID != -1)
			{
				numberOfConditions++;
				stmt.setLong(numberOfConditions, invBUID);
			}
			if (procBUID != -1)
			{
				numberOfConditions++;
				stmt.setLong(numberOfConditions, procBUID);
			}
			if (routeNo > -1 || depotID > -1)
			{
				if (routeNo > -1)
				{
					numberOfConditions++;
					// The int route number is bound with setLong, which widens it.
					stmt.setLong(numberOfConditions, routeNo);
				}
				if (depotID > -1)
				{
					numberOfConditions++;
					stmt.setLong(numberOfConditions, depotID);
				}
			}
			if (location != null)
			{
				numberOfConditions++;
				stmt.setString(numberOfConditions, location);
			}
			// Each customer/address condition that was seen adds one value, bound here in the
			// order its placeholder was appended.
			for (String customerStr : customerStrs)
			{
				numberOfConditions++;
				stmt.setString(numberOfConditions, customerStr);
			}
			if (whereClause != null && sc != null)
			{
				// pdPLPC binds its own values starting at the next free position.
				pdPLPC.doBindVariables(numberOfConditions + 1, stmt, sc);
				numberOfConditions += noOfConditions;
			}

			// Paging or row-limit values are bound last, after every condition.
			PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();
			dataArray = new ArrayList<Object>();
			// A count select returns a single-row list with the count, and the object loop is
			// skipped.
			if (PersistenceDelegate.isCountSelect(sc) && rs.next())
			{
				dataArray.add(Long.valueOf(rs.getLong(1)));
				return dataArray;
			}
			
			// One more than the number of fixed columns: 11 fixed columns give 12, and 11 plus the
			// seven price columns give 19. It is passed to every getIdxColumnShown call to find
			// the optional columns.
			int idxFixed = loadPrices ? 19 : 12;
			while (rs.next())
			{
				int idx = 1;
				// idx walks the fixed columns from position 1. The key is read before the active
				// check because the check reads other columns by computed position.
				ProductListPerCustomer plpcObject = new ProductListPerCustomer(rs.getLong(idx++));
				// The active check reads dates 6 and 7, which are forced into the selection when
				// only active lines are loaded. Rows that are filtered out here are still counted by
				// paging in SQL, so a page can hold fewer rows than requested.
				if (loadOnlyActivePlpc)
				{
					// A throwaway object with id 0 that only reuses isActive on the row's two
					// dates.
					ProductListPerCustomer testActivePlpc = new ProductListPerCustomer(0L);
					testActivePlpc.setDateActive(rs.getDate(TableRowHelper.getIdxColumnShown(6, columns, idxFixed)));
					testActivePlpc.setDateInactive(rs.getDate(TableRowHelper.getIdxColumnShown(7, columns, idxFixed)));
					if (! testActivePlpc.isActive(currentDate))
						continue;
				}

				plpcObject.setDTOProduct(new DTOProduct(rs.getLong(idx++)));
				plpcObject.setDTOFinMethod(new DTOFinishingMethodCodeDesc(rs.getLong(idx++), null, null, null));
				plpcObject.setDTOSizeDefinition(new DTOCodeDesc(rs.getLong(idx++)));
				plpcObject.setDTOResidualValueScheme(new DTOCodeDesc(rs.getLong(idx++)));
				plpcObject.setWashProcess(new WashingProcess(rs.getLong(idx++)));
				plpcObject.setSeasonType(new SeasonType(rs.getLong(idx++)));
				plpcObject.setDTOCustomer(new DTOCustomer(rs.getLong(idx++)));
				// Customer id is kept both on the DTO and on the line itself, where getCustomerID
				// is used later for service quantity and prices.
				plpcObject.setCustomerID(plpcObject.getDTOCustomer().getID());
				plpcObject.getDTOCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				plpcObject.setTotalInCirculation(rs.getInt(idx++));
				// Only "Y" or "y" counts as active; null or any other value gives false.
				plpcObject.setProductActive("Y".equalsIgnoreCase(rs.getString(idx++)));

				if (loadPrices)
				{
					// Seven price columns read in the order of columnsForPrices.
					plpcObject.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
					plpcObject.setPriceUsage(rs.getInt(idx++));
					plpcObject.setChargeWashesOnlyForCOG(rs.getInt(idx++));
					plpcObject.setMinFrequency(rs.getInt(idx++));
					plpcObject.setDeliverReplaceQty("Y".equals(rs.getString(idx++)));
					plpcObject.setChargeRentInactiveSeason("Y".equals(rs.getString(idx++)));
					plpcObject.setChargeWashesPack(rs.getInt(idx++));				
				}
				
				// From here each optional column is read only when flagged in columns. Its
				// position comes from getIdxColumnShown, so the reads can be in any order, as 48
				// further down shows.
				if (TableRowHelper.isColumnShown(0, columns))
				{
					plpcObject.getDTOProduct().setCode(rs.getString(TableRowHelper.getIdxColumnShown(0, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(1, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(1, columns,idxFixed));
					// Descriptions are stored as DescriptionObjects in the current session
					// language.
					plpcObject.getDTOProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
				}

				if (TableRowHelper.isColumnShown(2, columns))
				{
					plpcObject.getDTOSizeDefinition().setCode(rs.getString(TableRowHelper.getIdxColumnShown(2, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(3, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(3, columns,idxFixed));
					plpcObject.getDTOSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
				}
				if (TableRowHelper.isColumnShown(4, columns))
				{
					plpcObject.getDTOFinMethod().setCode(rs.getString(TableRowHelper.getIdxColumnShown(4, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(5, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(5, columns,idxFixed));
					plpcObject.getDTOFinMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
				}
		
				if (TableRowHelper.isColumnShown(6, columns))
				{
					plpcObject.setDateActive(rs.getDate(TableRowHelper.getIdxColumnShown(6, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(7, columns))
				{
					plpcObject.setDateInactive(rs.getDate(TableRowHelper.getIdxColumnShown(7, columns,idxFixed)));
				}

				if (TableRowHelper.isColumnShown(8, columns))
				{
					plpcObject.setBillingMethod(rs.getInt(TableRowHelper.getIdxColumnShown(8, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(9, columns))
				{
					// Flag columns use "Y".equals, so null, "N" or lowercase "y" all give false.
					plpcObject.setCodeUniquely("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(9, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(10, columns))
				{
					plpcObject.setSoilWeight(rs.getDouble(TableRowHelper.getIdxColumnShown(10, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(11, columns))
				{
					plpcObject.setOnSiteInventoryCount("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(11, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(12, columns))
				{
					plpcObject.setChangesPerWeek("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(12, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(13, columns))
				{
					plpcObject.setRentPriceFrequency("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(13, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(14, columns))
				{
					plpcObject.setPercentageAfterDepreciation(rs.getInt(TableRowHelper.getIdxColumnShown(14, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(15, columns))
				{
					plpcObject.setCleanCount("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(15, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(16, columns))
				{
					plpcObject.setSoilCountMethod(rs.getInt(TableRowHelper.getIdxColumnShown(16, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(17, columns))
				{
					// Column 17 is always the constant 'N' in getDBColumnNameByIndex, so this is
					// always false.
					plpcObject.setSoilBasedDelivery("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(17, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(18, columns))
				{
					plpcObject.setSrcMethod(rs.getInt(TableRowHelper.getIdxColumnShown(18, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(19, columns))
				{
					plpcObject.setSrcPercentageSoilCount(rs.getFloat(TableRowHelper.getIdxColumnShown(19, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(20, columns))
				{
					plpcObject.setSrcPercentageInventory(rs.getFloat(TableRowHelper.getIdxColumnShown(20, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(21, columns))
				{
					plpcObject.setSrcQuantity(rs.getInt(TableRowHelper.getIdxColumnShown(21, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(22, columns))
				{
					plpcObject.setSrcFrequency(rs.getInt(TableRowHelper.getIdxColumnShown(22, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(23, columns))
				{
					// Column 23 is the constant "0" in getDBColumnNameByIndex, so the stored
					// string is "0".
					plpcObject.setInventoryMinDelivery(rs.getString(TableRowHelper.getIdxColumnShown(23, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(24, columns))
				{
					plpcObject.setChargeOverUse("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(24, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(25, columns))
				{
					plpcObject.setMinimumTurnAround(rs.getInt(TableRowHelper.getIdxColumnShown(25, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(26, columns))
				{
					plpcObject.setMinimumQuantity(rs.getInt(TableRowHelper.getIdxColumnShown(26, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(27, columns))
				{
					plpcObject.setQtyFreeOfCharge(rs.getInt(TableRowHelper.getIdxColumnShown(27, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(28, columns))
				{
					plpcObject.setChargeStockRoomInventory("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(28, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(29, columns))
				{
					plpcObject.setCustomCode(rs.getString(TableRowHelper.getIdxColumnShown(29, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(30, columns))
				{
					plpcObject.setCustomDescription(rs.getString(TableRowHelper.getIdxColumnShown(30, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(31, columns))
				{
					plpcObject.setCustomBundleSize(rs.getInt(TableRowHelper.getIdxColumnShown(31, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(32, columns))
				{
					plpcObject.setDelayedEvenExchange(rs.getInt(TableRowHelper.getIdxColumnShown(32, columns,idxFixed)));
				}

				if (TableRowHelper.isColumnShown(33, columns))
				{
					plpcObject.getDTOResidualValueScheme().setCode(rs.getString(TableRowHelper.getIdxColumnShown(33, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(34, columns))
				{
					plpcObject.getDTOResidualValueScheme().setDescription(rs.getString(TableRowHelper.getIdxColumnShown(34, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(35, columns))
				{
					plpcObject.getDTOProduct().setTypeOfMerchandise(rs.getInt(TableRowHelper.getIdxColumnShown(35, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(36, columns))
				{
					plpcObject.getDTOProduct().setModel("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(36, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(37, columns))
				{
					plpcObject.getDTOProduct().setPack("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(37, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(38, columns))
				{
					plpcObject.setSystemUserID(rs.getLong(TableRowHelper.getIdxColumnShown(38, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(39, columns))
				{
					plpcObject.setTimestamp(rs.getTimestamp(TableRowHelper.getIdxColumnShown(39, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(40, columns))
				{
					plpcObject.setInventoryBillingType(rs.getInt(TableRowHelper.getIdxColumnShown(40, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(41, columns))
				{
					plpcObject.getWashProcess().setCode(rs.getString(TableRowHelper.getIdxColumnShown(41, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(42, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(42, columns,idxFixed));
					plpcObject.getWashProcess().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
				}
				if (TableRowHelper.isColumnShown(43, columns))
				{
					plpcObject.setAutomaticSales("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(43, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(44, columns))
				{
					plpcObject.setCustomerRelated("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(44, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(45, columns))
				{
					plpcObject.setAutoReplAfterLifeTime("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(45, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(46, columns))
				{
					plpcObject.getSeasonType().setCode(rs.getString(TableRowHelper.getIdxColumnShown(46, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(47, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(47, columns,idxFixed));
					plpcObject.getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
				}

				if (TableRowHelper.isColumnShown(49, columns))
				{
					plpcObject.getDTOCustomer().setNumber(rs.getLong(TableRowHelper.getIdxColumnShown(49, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(50, columns))
				{
					plpcObject.getDTOCustomer().setName(rs.getString(TableRowHelper.getIdxColumnShown(50, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(51, columns))
				{
					plpcObject.getDTOCustomer().getCurrency().setCode(rs.getString(TableRowHelper.getIdxColumnShown(51, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(52, columns))
				{
					plpcObject.getDTOCustomer().getCurrency().setDecimals(rs.getInt(TableRowHelper.getIdxColumnShown(52, columns,idxFixed)));
				}

				if (TableRowHelper.isColumnShown(53, columns))
				{
					plpcObject.setInventoryInCirc((rs.getInt(TableRowHelper.getIdxColumnShown(53, columns,idxFixed))));
				}
				// Null from the CASE expression when the billing method/changes-per-week rule does
				// not apply; getInt then gives 0.
				if (TableRowHelper.isColumnShown(54, columns))
				{
					plpcObject.setFixedQuantity((rs.getInt(TableRowHelper.getIdxColumnShown(54, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(55, columns))
				{
					plpcObject.setStraightEvenExchange("Y".equals(rs.getString(TableRowHelper.getIdxColumnShown(55, columns,idxFixed))));
				}
				if (TableRowHelper.isColumnShown(56, columns))
				{
					plpcObject.setLocation(rs.getString(TableRowHelper.getIdxColumnShown(56, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(57, columns))
				{
					plpcObject.getDTOCustomer().setDefaultBUcode(rs.getString(TableRowHelper.getIdxColumnShown(57, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(48, columns))
				{
					plpcObject.setSpecificPutUpType(rs.getInt(TableRowHelper.getIdxColumnShown(48, columns,idxFixed)));
				}
				// On-site inventory costs one extra call per row. It is made only when recording
				// is on, the column is shown and the soil count method is positive.
				if (recordOnSiteInventory && plpcObject.getSoilCountMethod() > 0)
				{
					if (TableRowHelper.isColumnShown(productsInServiceTableRowHelper.getIdxOnSiteInventory(), columns))
					{
						plpcObject.setOnSiteInventory(pdPLPC.getOnSiteInventory(plpcObject.getID()));
					}
				}	

				if (TableRowHelper.isColumnShown(58, columns))
				{
					String desc = rs.getString(TableRowHelper.getIdxColumnShown(58, columns,idxFixed));
					// Only the colour description is loaded; the colour DTO gets id 0.
					plpcObject.getDTOProduct().setDTOColor(new DTOCodeDesc(0L,null,desc));
				}
				if (TableRowHelper.isColumnShown(60, columns))
				{
					// Columns 59 to 62 share one DTOProductsInService, created by whichever of
					// them is read first.
					if (plpcObject.getDtoProductsInService() == null)
						plpcObject.setDtoProductsInService(new DTOProductsInService());
					plpcObject.getDtoProductsInService().setStopCodeDesc(rs.getString(TableRowHelper.getIdxColumnShown(60, columns,idxFixed)));
				}
				if (TableRowHelper.isColumnShown(59, columns))
				{
					String frequency = rs.getString(TableRowHelper.getIdxColumnShown(59, columns,idxFixed));
					if (plpcObject.getDtoProductsInService() == null)
						plpcObject.setDtoProductsInService(new DTOProductsInService());
					plpcObject.getDtoProductsInService().setDeliverySchemeFrequency(frequency);
				}
				if (TableRowHelper.isColumnShown(61, columns))
				{
					double revenue = rs.getDouble(TableRowHelper.getIdxColumnShown(61, columns,idxFixed));
					if (plpcObject.getDtoProductsInService() == null)
						plpcObject.setDtoProductsInService(new DTOProductsInService());
					plpcObject.getDtoProductsInService().setWeeklyRevenue(revenue);
				}
				if (TableRowHelper.isColumnShown(62, columns))
				{
					int revenueType = rs.getInt(TableRowHelper.getIdxColumnShown(62, columns,idxFixed));
					if (plpcObject.getDtoProductsInService() == null)
						plpcObject.setDtoProductsInService(new DTOProductsInService());
					plpcObject.getDtoProductsInService().setWeeklyRevenueType(revenueType);
					// Revenue type 3 takes the "magEstimated" message; every other value,
					// including 0 from a null, takes "msgInvoiced".
					plpcObject.getDtoProductsInService().setWeeklyRevenueTypeDesc(revenueType == 3 ? res.getString("magEstimated") : res.getString("msgInvoiced"));
					
				}
				
				if (TableRowHelper.isColumnShown(68, columns))
				{
					// Service quantity is counted per row by customer, product, size and finishing
					// method, and also passes whether the line is active today.
					plpcObject.setServiceQty(pdUniqueItem.countUniqueItemsServiceQty(plpcObject.getCustomerID(), plpcObject.getDTOProduct().getID(), plpcObject.getDTOSizeDefinition().getID(), plpcObject.getDTOFinMethod().getID(), plpcObject.isActive(currentDate)));
				}
				// Each row reloads the customer's price and discount lists, so the cost grows with
				// the number of rows. The Product, FinishingMethod and SizeDefinition objects
				// carry only ids and the merchandise type.
				if (loadPrices)
				{
					Customer cust = new Customer(plpcObject.getCustomerID());
					HashMap<?,?> allPricelists = pdPLPC.getAllPricelists(cust, currentDate);
					HashMap<?,?> allDiscountlists = pdPLPC.getAllDiscountlists(cust, currentDate);
					plpcObject.setCustomer(cust);
					plpcObject.setProduct(new Product());
					plpcObject.getProduct().setID(plpcObject.getDTOProduct().getID());
					plpcObject.getProduct().setTypeOfMerchandise(plpcObject.getDTOProduct().getTypeOfMerchandise());
					plpcObject.setFinishingMethod(new FinishingMethod(plpcObject.getDTOFinMethod().getID()));
					plpcObject.setSizeDefinition(new SizeDefinition(plpcObject.getDTOSizeDefinition().getID()));
					String[] colNames = {"PRODUCTLISTPERCUSTOMER_ID"};
					Object[] colValues = {plpcObject.getID()};
					// Reads CHARGELOSSFORPOOL for this line by its id. Only the text "Y" sets the
					// flag.
					Object result = HelperService.getObjectByCode("PRODUCTLISTPERCUSTOMER", "CHARGELOSSFORPOOL", 1,colNames,colValues);
					plpcObject.setChargeLossForPool("Y".equals(result.toString()));

					pdPLPC.fillPrices(plpcObject, allPricelists, allDiscountlists, currentDate, false, 0, true);
				}

				// Called for every row. routeNo and depotID are -1 when no route or depot filter
				// was given.
				pdPLPC.fillRouteDepot(plpcObject, routeNo, depotID);

				
				if (! dataArray.add(plpcObject))
					break;
			}
		}
		catch (SQLException e)
		{
			// If the handler returns normally, the method goes on to return the rows collected
			// before the error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

	/**
	 * No property-to-column mapping is offered; every property gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		return null;
	}

	/**
	 * Maps a visible column index to the SQL expression selected for it: a plain column, a
	 * constant, or a correlated sub-select. Fixed indexes are checked first, then the price
	 * indexes from the row helper, then 58 to 62. Any other index gives "".
	 */
	@Override
	public String getDBColumnNameByIndex(int index)
	{
		// Description sub-selects pick the text in the session language, by id.
		String lang = String.valueOf(getSession().getCurrentLanguage().getID());
		
		if (index == 0) return "PRODUCT.CODE";
		if (index == 1) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT", lang);
		if (index == 2) return "SIZEDEFINITION.CODE";
		if (index == 3) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION", lang);
		if (index == 4) return "FINISHINGMETHOD.CODE";
		if (index == 5) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD", lang);
		if (index == 6) return "PRODUCTLISTPERCUSTOMER.DATEACTIVE";
		if (index == 7) return "PRODUCTLISTPERCUSTOMER.DATEINACTIVE";
		if (index == 8) return "PRODUCTLISTPERCUSTOMER.BILLINGMETHOD";
		if (index == 9) return "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY";
		if (index == 10) return "PRODUCTLISTPERCUSTOMER.SOILWEIGHT";
		if (index == 11) return "PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT";
		if (index == 12) return "PRODUCTLISTPERCUSTOMER.CHANGESPERWEEK";
		if (index == 13) return "PRODUCTLISTPERCUSTOMER.RENTPRICEPERFREQUENCY";
		if (index == 14) return "PRODUCTLISTPERCUSTOMER.PERCENTAGEAFTERDEPRECIATION";
		if (index == 15) return "PRODUCTLISTPERCUSTOMER.CLEANCOUNT";
		if (index == 16) return "PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD";
		if (index == 17) return "'N'";
		if (index == 18) return "PRODUCTLISTPERCUSTOMER.SRCMETHOD";
		if (index == 19) return "PRODUCTLISTPERCUSTOMER.SRCPERCENTAGESOILCOUNT";
		if (index == 20) return "PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEINVENTORY";
		if (index == 21) return "PRODUCTLISTPERCUSTOMER.SRCQUANTITY";
		if (index == 22) return "PRODUCTLISTPERCUSTOMER.SRCFREQUENCY";
		if (index == 23) return "0";
		if (index == 24) return "PRODUCTLISTPERCUSTOMER.CHARGEOVERUSE";
		if (index == 25) return "PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND";
		if (index == 26) return "PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY";
		if (index == 27) return "PRODUCTLISTPERCUSTOMER.QTYFREEOFCHARGE";
		if (index == 28) return "PRODUCTLISTPERCUSTOMER.CHARGESTOCKROOMINVENTORY";
		if (index == 29) return "PRODUCTLISTPERCUSTOMER.CUSTOMCODE";
		if (index == 30) return "PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION";
		if (index == 31) return "PRODUCTLISTPERCUSTOMER.CUSTOMBUNDLESIZE";
		if (index == 32) return "PRODUCTLISTPERCUSTOMER.DELAYEDEVENEXCHANGE";
		if (index == 33) return "(select RESIDUALVALUESCHEME.CODE from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID = PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID)";
		if (index == 34) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME", lang);
		if (index == 35) return "PRODUCT.TYPEOFMERCHANDISE";
		if (index == 36) return "PRODUCT.MODEL";
		if (index == 37) return "PRODUCT.PACK";
		if (index == 38) return "PRODUCTLISTPERCUSTOMER.SYSTEMUSER_ID";
		if (index == 39) return "PRODUCTLISTPERCUSTOMER.TIMESTAMP";
		if (index == 40) return "PRODUCTLISTPERCUSTOMER.INVENTORYBILLINGTYPE";
		if (index == 41) return "(select WASHINGPROCESS.CODE from WASHINGPROCESS where WASHINGPROCESS.WASHINGPROCESS_ID = PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID)";
		if (index == 42) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID", "WASHINGPROCESS", lang);
		if (index == 43) return "PRODUCTLISTPERCUSTOMER.AUTOMATICSALES";
		if (index == 44) return "PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED";
		if (index == 45) return "PRODUCTLISTPERCUSTOMER.AUTOREPLAFTERLIFETIME";
		if (index == 46) return "(select SEASONTYPE.CODE from SEASONTYPE where SEASONTYPE.SEASONTYPE_ID = PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID)";
		if (index == 47) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID", "SEASONTYPE", lang);
		if (index == 48) return "PRODUCTLISTPERCUSTOMER.SPECIFICPUTUPTYPE";
		if (index == 49) return "CUSTOMER.CUSTOMERNUMBER";
		if (index == 50) return "CUSTOMER.NAME";
		if (index == 51) return "CURRENCY.CODE";
		if (index == 52) return "CURRENCY.DECIMALS";
		// Empty when loadRentalQty is false. Column 53 is also taken out of the selection in that
		// case.
		if (index == 53) return this.getCirculatingInventory();
		if (index == 54) return this.getFixedQuantity();
		if (index == 55) return "PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE";
		if (index == 56) return "PRODUCTLISTPERCUSTOMER.LOCATION";
		if (index == 57) return "BUSINESSUNIT.CODE";
		if (index == 69) return "PRODUCT.ACTIVE";

		
		// These indexes come from the row helper at run time. They are tested only after the fixed
		// indexes, so if one matched 0 to 57 or 69, the fixed mapping would be returned instead.
		if (index == productsInServiceTableRowHelper.getIdxCurrentPriceDiscountRent()
				|| index == productsInServiceTableRowHelper.getIdxCurrentPriceDiscountWash()
				|| index == productsInServiceTableRowHelper.getIdxCurrentPriceRent()
				|| index == productsInServiceTableRowHelper.getIdxCurrentPriceReplacement()
				|| index == productsInServiceTableRowHelper.getIdxCurrentPriceSales()
				|| index == productsInServiceTableRowHelper.getIdxCurrentPriceWash()
				|| index == productsInServiceTableRowHelper.getIdxNetPriceRent()
				|| index == productsInServiceTableRowHelper.getIdxNetPriceSales()
				|| index == productsInServiceTableRowHelper.getIdxNetPriceReplacement()
				|| index == productsInServiceTableRowHelper.getIdxNetPriceWash())
		{ //price columns are filled in code, the query only gets a dummy value for them
			return "0";
		}

		if (index == 58) return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", lang);
		// Route stop code of the first route stop found for the customer; rownum = 1 limits it to
		// one row.
		if (index == 60) return "(select GETROUTESTOPCODE(ROUTESTOP_ID) from ROUTESTOP rs where rs.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and rownum = 1)";
		if (index == 59) return this.getFrequency();
		if (index == 61) return this.getRevenue();
		if (index == 62) return this.getRevenueType();

		return "";
	}

	@Override
	public String getDBColumnNameByIndexOrderBy(int index)
	{
		// For sorting, the revenue, revenue type and colour columns are referred to by the names
		// A610, A620 and A580 rather than by their sub-select text. All other indexes sort by the
		// same expression they select.
		if (index == 61) return "A610";
		if (index == 62) return "A620";
		if (index == 58) return "A580";
		
		return getDBColumnNameByIndex(index);
	}
	
	/**
	 * Sums the rental quantity adjustments up to the bound date over all distribution points in
	 * the customer's departments, for the same product, size and finishing method and only
	 * merchandise types 1 and 2. coalesce turns "no adjustments" into 0.
	 */
	private String getCirculatingInventory()
	{
		String sql = 
		loadRentalQty ? 
		"( select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) "+
		"     from RENTALQTYADJUSTMENT, PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT,PRODUCT "+
		"      where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and "+
		"       PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "+
		"       DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "+
		"       DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and "+
		"       PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and "+
		"       PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and "+
		"       PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and "+
		"       PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "+
		"       PRODUCT.typeofmerchandise IN (1,2) and "+
		"       ADJUSTMENTDATE <= ? )" : "";
		
		return sql;
	}
	
	/**
	 * Sub-select for the fixed rent quantity: for billing method 1 without changes per week it sums the fixed rent
	 * quantity of the standard delivery lines active on the bound date, skipping lines in a temporary stop.
	 * Otherwise the value is null.
	 */
	private String getFixedQuantity()
	{
		// Returns the whole CASE text every time. Its thirteen placeholders are bound in
		// dynamicGetCollection by date, week and week-based year.
		String sql = 
				" case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1 and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then " +
				" ( select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) " +
				"     from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
				"            STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
				"      where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID and " +
				"            SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
				"            DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
				"            SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
				"            DEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.Customer_Id and " +
				"            PLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.Product_Id and " +
				"            PLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.Sizedefinition_Id and " +
				"            PLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.Finishingmethod_Id and " +
				"            ? between SDL.DATEACTIVE and SDL.DATEINACTIVE and " +
				"           (nvl(SDL.SEASON_ID, 0) = 0 or " +
				"            exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID and SW.WEEKNUMBER = ?)) and " +
				"           not exists (select 1 from temporarydeliverystop yws " +
				"            where yws.standarddeliveryline_id = sdl.standarddeliveryline_id and " +
				"                  yws.tempstoprentforyearweek = 'Y' and yws.temporarystopstartyear != 0 and " +
				"                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and " +
				"                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear)) and " +
				"     not exists (select 1 from temporarydeliverystop ws " +
				"            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id and " +
				"                  ws.tempstoprentforweek = 'Y' and ws.temporarystopstartweek != 0 and " +
				"                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and " +
				"                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " +
				"                  (ws.temporarystopstartweek > ws.temporarystopendweek and " +
				"                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) " +
				"     and not exists (select 1 from temporarydeliverystop ws " +
				"            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id " +
				"              and ws.tempstoprentfordate = 'Y' " +
				"              and ws.startdate <= ? " +
				"              and ws.enddate >= ? ) " +
				" ) else null end ";

        return sql;
	}
	
	private String getFrequency()
	{
         // Gives the delivery scheme frequencies of the line's standard delivery lines, joined
         // with commas in ascending order. Grouping by the line id yields at most one row, and no
         // delivery lines give null.
         String sql = " (select LISTAGG(DS.FREQUENCY, ',') WITHIN group(order by DS.FREQUENCY) as FF\n" + 
         		"  from STANDARDDELIVERYLINE       SDL,\n" + 
         		"       DELIVERYSCHEME             DS\n" + 
         		" where SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" + 
         		"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID\n" + 
         		" group by SDL.PRODUCTLISTPERCUSTOMER_ID) ";
         return sql;
	}

	private String getRevenue()
	{
         // Sums weekly revenue per invoice year and week for the customer, matching invoice lines
         // on the custom code or the product code. It sorts ascending and keeps the first row, so
         // it returns the earliest week's total.
         String sql = "(select SWE.REVENUE\n" + 
         		"  from (select sum(SW.WEEKLY_REVENUE) REVENUE\n" + 
         		"          from SQ_WEEKLY_REVENUE SW\n" + 
         		"         where SW.DELTOCUSTOMER_LINK_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + 
         		"           and (case\n" + 
         		"                 when SW.INVOICELINE_CODE = PRODUCTLISTPERCUSTOMER.CUSTOMCODE then 1\n" + 
         		"                 when SW.INVOICELINE_CODE = PRODUCT.CODE then 2\n" + 
         		"                 else 0\n" + 
         		"               end) > 0\n" + 
         		"         group by SW.INVOICEYEAR, SW.INVOICEWEEK\n" + 
         		"         order by SW.INVOICEYEAR, SW.INVOICEWEEK) SWE\n" + 
         		" where ROWNUM < 2) ";
         return sql;
	}

	private String getRevenueType()
	{
         // Same selection and ordering as getRevenue, but returns the smallest revenue type of
         // that earliest week. The row loop turns it into the estimated or invoiced text.
         String sql = "(select SWE.REVENUETYPE\n" + 
         		"  from (select  min(SW.SQ_WEEKLY_REVENUE_TYPE) REVENUETYPE\n" + 
         		"          from SQ_WEEKLY_REVENUE SW\n" + 
         		"         where SW.DELTOCUSTOMER_LINK_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + 
         		"           and (case\n" + 
         		"                 when SW.INVOICELINE_CODE = PRODUCTLISTPERCUSTOMER.CUSTOMCODE then 1\n" + 
         		"                 when SW.INVOICELINE_CODE = PRODUCT.CODE then 2\n" + 
         		"                 else 0\n" + 
         		"               end) > 0\n" + 
         		"         group by SW.INVOICEYEAR, SW.INVOICEWEEK\n" + 
         		"         order by SW.INVOICEYEAR, SW.INVOICEWEEK) SWE\n" + 
         		" where ROWNUM < 2) ";
         return sql;
	}
	
	/**
	 * True when SQ_WEEKLY_REVENUE holds at least one row. rownum < 2 stops the scan at the first
	 * row. It stays false if a SQLException is handled and the handler returns.
	 */
	public boolean existsWeeklyRevenue() throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt					= null;
		ResultSet rs							= null;
		String sqlStatement	= null;
		
		sqlStatement = "select 1 from SQ_WEEKLY_REVENUE where rownum < 2";

		boolean result = false;
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	private Session getSession()
	{
		// Gives the current server session, which supplies the language for the resource bundle
		// and the description sub-selects.
		return ServerSessionMgr.getCurrentSession();
	}
    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride()
    {
    	// Both row-number overrides come straight from persistenceDelegateHelper.
    	return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
    }

    @Override
    public int[][] getDuplicateColumnsByRowNumOverride()
    {
    	return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
    }

}

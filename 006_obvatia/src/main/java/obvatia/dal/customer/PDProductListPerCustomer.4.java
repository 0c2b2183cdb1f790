package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Reads product lines per customer. The order of the bind calls must follow the order of the "?"
 * placeholders in the SQL assembled below.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public ArrayList getCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date currentDateParam, boolean checkFixedQuantityForDate) throws ServerArchipelException {

		boolean recordOnSiteInventory = false;

		try {
			// If the setting cannot be read, on-site inventory stays off. Only its extra date
			// parameter then goes unbound, so the statement stays consistent.
			recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			if (getSession().getCurrentBusinessUnit() != null) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
			}
		}

		boolean hasTextileControlling = hasTextileControlling();

		//budget fields
		boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);

		// The budget invoicing module counts as textile controlling here. The column list and the
		// budget joins then follow the same rule.
		hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList resultArrayList = null;
		String sqlStatement = null;
		long languageID = getSession().getCurrentLanguage().getID();

		boolean testInvoicePeriodClosed = false;
		// This flag only switches extra columns on. It is taken out of the criteria so it is
		// neither rendered into the where clause nor bound.
		if ((sc != null) && (sc.getConditionForField("testInvoicePeriodClosed") != null)) {
			testInvoicePeriodClosed = true;
			sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
		}

		try {
			Date currDate = Date.valueOf(LocalDate.now());

			Customer cust = null;
			HashMap allPricelists = null;
			HashMap allDiscountlists = null;
			long prevCustomerID = 0;
			// For a fixed customer the price and discount lists are loaded once up front. The row
			// loop below then reuses them while the customer ID stays the same.
			if ((customerID > 0) && (loadPrices)) {
				cust = new Customer(customerID);
				allPricelists = getAllPricelists(cust, currDate);
				allDiscountlists = getAllDiscountlists(cust, currDate);
				prevCustomerID = customerID;
			}

			sqlStatement = getSqlColumnsForPLPCCollection(loadRentalQuantity, loadFixedQuantity, checkFixedQuantityForDate, testInvoicePeriodClosed);
			String whereClause = getSQLWhere(sc);
			String sqlFromWhere = getSqlFromWhereForPLPCCollection(sc, customerID, onlyActive, whereClause);
			sqlStatement += sqlFromWhere;

			stmt = con.prepareStatement(sqlStatement);
			// The first nine placeholders in the column list all take the language ID.
			int numberOfConditions = 9;	//INTEGER CONDITIONS

			for (int i = 1; i <= numberOfConditions; i++) {
				stmt.setLong(i, languageID);
			}

			Date currentDate = Date.valueOf(LocalDate.now());

			// These eleven values must match, in sequence, the fixed-quantity placeholders
			// produced by getSqlColumnsForPLPCCollection with the same flags. That is one date,
			// then week and year values in that exact order.
			if (loadFixedQuantity) {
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
				// Two more date placeholders are present only when the fixed quantity is checked
				// for a date.
				if (checkFixedQuantityForDate) {
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
				}
			}

			if (loadRentalQuantity) {
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
			}
			if (recordOnSiteInventory) {
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDate);
			}
			// In the final SQL the criteria clause comes before the customer and active-date
			// conditions. Its variables must therefore be bound first, and the counter advanced by
			// the number of criteria conditions.
			if (whereClause != null && sc != null) {
				doBindVariables(numberOfConditions + 1, stmt, sc);
				numberOfConditions = numberOfConditions + sc.getNoConditions();
			}

			// Matches the "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?" that opens sqlWhere when
			// customerID > 0.
			if (customerID > 0) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
			}

			// Uses the caller's date, not today, for the "? between DATEACTIVE and DATEINACTIVE"
			// test.
			if (onlyActive) {
				numberOfConditions++;
				stmt.setDate(numberOfConditions, currentDateParam);
			}

			rs = stmt.executeQuery();
			rs.setFetchSize(100);

			// The fetch size, 100, also serves as the initial list capacity.
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				ProductListPerCustomer plpc = getPLPCFromResultSetForCollection(customerID, loadRentalQuantity, loadFixedQuantity, rs);

				if (loadPrices) {
					// Price and discount lists are reloaded only when the customer changes.
					// Without a customer ID the rows are ordered by customer, so each customer's
					// lists are loaded once.
					if (prevCustomerID != plpc.getCustomer().getID()) {
						cust = plpc.getCustomer();
						allPricelists = getAllPricelists(cust, currDate);
						allDiscountlists = getAllDiscountlists(cust, currDate);
						prevCustomerID = plpc.getCustomer().getID();
					}
					fillPrices(plpc, allPricelists, allDiscountlists, currDate, false, 0, true);
				}
				setPLPCOutstandigLoanForCollection(plpc);
				loadPLPCBM6IfPossible(plpc);
				resultArrayList.add(plpc);
			}
			return resultArrayList;

		} catch (SQLException e) {
			// On an SQL error the caller gets an empty list rather than an exception.
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the FROM and WHERE part. Several special criteria are turned into inline SQL here and
	 * removed from sc, so they are not bound later as placeholders.
	 */
	private String getSqlFromWhereForPLPCCollection(SelectionCriteria sc, long customerID, boolean onlyActive, String whereClause) {
		boolean hasContractPo = systemSettingsAndModulesMgr.hasModule(obvatia.bl.ABSModules.CONTRACTPO);

		boolean hasTextileControlling = hasTextileControlling();
		String sqlFromWhere = " from PRODUCTLISTPERCUSTOMER left outer join GAINLOSTREASON GR on PRODUCTLISTPERCUSTOMER.GAINREASON_ID = GR.GAINLOSTREASON_ID "
				+ " left outer join GAINLOSTREASON LR on PRODUCTLISTPERCUSTOMER.LOSTREASON_ID = LR.GAINLOSTREASON_ID "
				+ " left outer join COMPETITOR GC on PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID = GC.COMPETITOR_ID "
				+ " left outer join COMPETITOR LC on PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID = LC.COMPETITOR_ID "
				+ " left outer join EMBLEMTEMPLATE on PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID "
				+ " left outer join WASHINGPROCESS on PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID "
				+ " left outer join SEASONTYPE on PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID "
				+ " left outer join FINISHINGCODE on PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
				+ " left outer join EMPLOYEE on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID "
				+ " left outer join EMPLOYEE EMPLOYEE2 on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID = EMPLOYEE2.EMPLOYEE_ID "
				+ ((hasContractPo) ?
						"    left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID "
						+ " left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID " : "")
				+ ""
				+ " "
				+ "                     left outer join RESIDUALVALUESCHEME on PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
				+ ((hasTextileControlling || hasBudgetBI()) ? "left outer join CUSTOMERBUDGETDEFINITION on PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONRENT on PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONRENT.CUSTOMERBUDGETDEFINITION_ID left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONSALES on PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONSALES.CUSTOMERBUDGETDEFINITION_ID " : "")
				+ " ,PRODUCT, FINISHINGMETHOD, SIZEDEFINITION, CUSTOMER, CURRENCY, COLOR ";

		// This placeholder is bound after the criteria variables, which fits its position after
		// whereClause.
		String sqlWhere = (customerID > 0) ? " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " : " ";
		sqlWhere += "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID "
				+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "
				+ "and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
				+ "and PRODUCT.COLOR_ID = COLOR.COLOR_ID ";

		// The range filter applies only when both bounds are given. With one bound alone, neither
		// condition is consumed here.
		if ((sc != null) && (sc.getConditionForField("productGroupMIN") != null) && (sc.getConditionForField("productGroupMAX") != null)) {
			String minProductGroupCode = (String) sc.getConditionForField("productGroupMIN").getValue();
			String maxProductGroupCode = (String) sc.getConditionForField("productGroupMAX").getValue();
			// quotes are doubled so the codes stay inside their SQL literals
			sqlWhere = sqlWhere.concat(" and exists(select PG.CODE from PRODUCTGROUP PG  where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
					+ " and PG.CODE >= '" + String.valueOf(minProductGroupCode).replace("'", "''") + "' AND PG.CODE <= '" + String.valueOf(maxProductGroupCode).replace("'", "''") + "')");
			sc.removeCondition(sc.getConditionForField("productGroupMIN"));
			sc.removeCondition(sc.getConditionForField("productGroupMAX"));
		}

		if ((sc != null) && (sc.getConditionForField("productGroupCode") != null)) {
			String productGroupCode = (String) sc.getConditionForField("productGroupCode").getValue();
			sqlWhere = sqlWhere.concat(" and exists(select PG.CODE from PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID  and PG.CODE = '" + String.valueOf(productGroupCode).replace("'", "''") + "' )");
			sc.removeCondition(sc.getConditionForField("productGroupCode"));
		}

		if ((sc != null) && (sc.getConditionForField("customerDefaultBusinessUnitID") != null)) {
			Long buID = (Long) sc.getConditionForField("customerDefaultBusinessUnitID").getValue();
			// A null business unit adds no filter, but the condition is still removed.
			if (buID != null) {
				sqlWhere = sqlWhere.concat(" and CUSTOMER.DEFAULTBUSINESSUNIT_ID = " + buID.longValue() + " ");
			}
			sc.removeCondition(sc.getConditionForField("customerDefaultBusinessUnitID"));
		}

		if (onlyActive) {
			sqlWhere = sqlWhere.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
		}

		if ((sc != null) && (sc.getConditionForField("onlyactivecustomers") != null)) {
			sqlWhere += " and CUSTOMER.ACTIVE = 'Y' ";
			sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
		}

		if (whereClause != null) {
			sqlFromWhere += " where " + whereClause + " and " + sqlWhere;
		} else {
			sqlFromWhere += " where " + sqlWhere;
		}
		// This ordering is what lets getCollection reload prices only on a change of customer.
		if (customerID <= 0) {
			sqlFromWhere += " order by CUSTOMER.CUSTOMER_ID ";
		}

		return sqlFromWhere;
	}

}

/*
 * Reads and writes the WEIGHINGCATEGPERCUSTOMER rows that link a customer to a weighing category
 * for an active date range, together with soil and clean flags, invoice method, EAN number, tax
 * group, cost specification and budget definition. The constructor fills the SQL templates of the
 * base delegate, and create, store and loadInfo bind or read the columns in exactly the order
 * those templates list them. loadDetails then adds the category, prices, discounts, taxes,
 * turnover groups and special charges. Special charges are loaded and saved only while the
 * SETTLEMENTACTIVE setting is off. A missing EAN number is held in memory as -999 and written to
 * the database as NULL.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDWCPCSpecialCharge;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PDWeighingCategoryPerCustomer is the persistence delegate for the
 * WeighingCategoryPerCustomer object. Contains methods to access the following :
 * 1) Prices 2) WeighingCategory 3) Business Units
 */

@Repository
public class PDWeighingCategoryPerCustomer extends PersistenceDelegate<WeighingCategoryPerCustomer> {

	/**
	 * Used in loadWeighingCategoryPerCustomerDetails to load the activity details of the linked
	 * weighing category.
	 */
	private PDWeighingCategory pdWeighingCategory;
	/**
	 * Used in actionsAfterStorePO to delete every stored special charge of the row before the
	 * current ones are created again.
	 */
	private PDWCPCSpecialCharge pdWCPCSpecialCharge;
	/**
	 * Supplies the SETTLEMENTACTIVE setting that gates special charges and the INTERNALCALC module
	 * check in hasCustomerActiveSoilWeighingCategories.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The positional order of the columns in these templates is a contract: create binds
	 * parameters 1 to 25 in CREATE order, store binds in STORE order, and loadInfo reads LOAD
	 * results by position, so a column added or moved here must be changed in all three places.
	 */
	public PDWeighingCategoryPerCustomer() {
		// Twenty-five columns with twenty-five placeholders from getParams(25); the first
		// placeholder takes the new ID from create.
		CREATE = "insert into WEIGHINGCATEGPERCUSTOMER (weighingcategpercustomer_id, customer_id, weighingcategory_id, dateactive, dateinactive, weightsoiled "
				+ "	, totalweightsoil, weightclean, totalweightclean, invoicemethod, totalamountinvoicedsoil, totalamountinvoicedclean "
				+ "	, soilpercentage, systemuser_id, timestamp, invoicegroupingcode, eannumber, taxgroup_id, remark, customercostspecification_id, customerbudgetdefinition_id "
				+ ", referenceweighing, budgetusage, referenceweighingsoil, usedforcurtains) values (" + getParams(25)
				+ ")";
		// Result positions 1 to 25 are read by loadInfo in this exact order, with the ID as the
		// only bound parameter.
		LOAD = "select weighingcategpercustomer_id, customer_id, weighingcategory_id, dateactive, dateinactive, weightsoiled "
				+ "	, totalweightsoil, weightclean, totalweightclean, invoicemethod, totalamountinvoicedsoil, totalamountinvoicedclean "
				+ "	, soilpercentage, systemuser_id, timestamp, invoicegroupingcode, eannumber, taxgroup_id, remark, customercostspecification_id, customerbudgetdefinition_id "
				+ " , referenceweighing, budgetusage, referenceweighingsoil, usedforcurtains "
				+ " from WEIGHINGCATEGPERCUSTOMER where weighingcategpercustomer_id = ? ";
		// Twenty-four SET placeholders followed by the row ID in the where clause, so store binds
		// the ID as parameter 25.
		STORE = "update WEIGHINGCATEGPERCUSTOMER set customer_id = ?, weighingcategory_id = ?, dateactive = ?, dateinactive = ?, "
				+ " 	weightsoiled = ?, totalweightsoil = ?, weightclean = ?, totalweightclean = ?, invoicemethod = ?, totalamountinvoicedsoil = ?, "
				+ " 	totalamountinvoicedclean = ?, soilpercentage = ?, systemuser_id = ?, timestamp = ?, invoicegroupingcode = ?, eannumber = ?,"
				+ " taxgroup_id = ?, remark = ?, customercostspecification_id = ?, \tcustomerbudgetdefinition_id = ?,"
				+ " referenceweighing = ?, budgetusage = ?, referenceweighingsoil = ?, usedforcurtains = ? "
				+ " where weighingcategpercustomer_id = ? ";
		REMOVE = "delete from WEIGHINGCATEGPERCUSTOMER where weighingcategpercustomer_id = ? ";
		// FOR UPDATE locks the selected row until the surrounding transaction ends, while
		// returning the last user and timestamp written to it.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEIGHINGCATEGPERCUSTOMER where weighingcategpercustomer_id = ? "
				+ " for update";
		// TABLENAME is also the key passed to getTableNextID in create to draw the next ID.
		TABLENAME = "WEIGHINGCATEGPERCUSTOMER";
		TABLENAME_ID = "WEIGHINGCATEGPERCUSTOMER_ID";
	}

	/**
	 * Binds the object in STORE order and always overwrites SYSTEMUSER_ID with the caller's
	 * sysUserID and TIMESTAMP with the current server time, whatever the object holds.
	 */
	@Override
	public void store(PreparedStatement stmt, WeighingCategoryPerCustomer weighingCategoryPerCustomer,
			long sysUserID) throws Exception {
		// The running index keeps each value in step with the STORE placeholders; the optional
		// NULL branches below still consume exactly one position each.
		int index = 1;
		stmt.setLong(index++, weighingCategoryPerCustomer.getCustomer().getID());
		stmt.setLong(index++, weighingCategoryPerCustomer.getWeighingCategory().getID());
		stmt.setDate(index++, weighingCategoryPerCustomer.getDateActive());
		stmt.setDate(index++, weighingCategoryPerCustomer.getDateInactive());
		// Boolean flags are stored as 'Y' or 'N'; the loaders read back true only for the exact
		// string "Y".
		stmt.setString(index++, (weighingCategoryPerCustomer.isWeightSoiled() ? "Y" : "N"));
		stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightSoiled());
		stmt.setString(index++, (weighingCategoryPerCustomer.isWeightClean() ? "Y" : "N"));
		stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightClean());
		stmt.setInt(index++, weighingCategoryPerCustomer.getInvoiceMethod());
		stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedSoil());
		stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedClean());
		stmt.setDouble(index++, weighingCategoryPerCustomer.getSoilPercentage());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (weighingCategoryPerCustomer.getInvoiceGroupingCode() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, weighingCategoryPerCustomer.getInvoiceGroupingCode());
		}
		// -999 is the in-memory marker for "no EAN number", so it is written as NULL rather than
		// as a number; the loaders turn NULL back into -999.
		if (weighingCategoryPerCustomer.getEANNumber() == -999L) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, weighingCategoryPerCustomer.getEANNumber());
		}
		// The tax group, cost specification and budget definition are optional references; a null
		// object becomes a NULL foreign key.
		if (weighingCategoryPerCustomer.getTaxGroup() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, weighingCategoryPerCustomer.getTaxGroup().getID());
		}
		stmt.setString(index++, weighingCategoryPerCustomer.getRemark());
		if (weighingCategoryPerCustomer.getCustomerCostSpecification() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerCostSpecification().getID());
		}
		if (weighingCategoryPerCustomer.getCustomerBudgetDef() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerBudgetDef().getID());
		}

		stmt.setString(index++, (weighingCategoryPerCustomer.isReferenceWeighing() ? "Y" : "N"));
		stmt.setInt(index++, weighingCategoryPerCustomer.getBudgetUsage());
		stmt.setString(index++, (weighingCategoryPerCustomer.isReferenceWeighingSoil() ? "Y" : "N"));
		stmt.setInt(index++, weighingCategoryPerCustomer.getUsedForCurtains());
		// Position 25 is the where-clause ID, not a SET column.
		stmt.setLong(index++, weighingCategoryPerCustomer.getID());

		// Zero updated rows means no row has this ID, for example because it was deleted in the
		// meantime; this is raised as an SQLException with vendor code 1403 rather than passing
		// silently.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

	}

	/**
	 * Reads the SETTLEMENTACTIVE setting on each call; a true value turns off loading and saving
	 * of special charges.
	 */
	private boolean isSettlementActive() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
	}

	/**
	 * Gets a list of all WCPP for the customer that still need to be processed
	 * 
	 * @param customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date invoiceDate)
			throws ServerArchipelException {
		ArrayList<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Selects rows whose invoice method is not 0 and whose active range contains
			// invoiceDate, with both ends inclusive; columns are read back by position 1 to 11, so
			// the select list order must stay fixed.
			String sqlStatement = "select WEIGHINGCATEGPERCUSTOMER_ID,CUSTOMER_ID,WEIGHINGCATEGORY_ID, "
					+ "DATEACTIVE,DATEINACTIVE,WEIGHTSOILED,WEIGHTCLEAN,INVOICEMETHOD, SOILPERCENTAGE,SYSTEMUSER_ID,TIMESTAMP "
					+ "from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and INVOICEMETHOD != 0 "
					+ "and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
				wCategCust.setID(rs.getLong(1));
				// The caller's customer object is attached to each row instead of a new Customer
				// built from column 2.
				wCategCust.setCustomer(customer);
				wCategCust.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				wCategCust.setDateActive(rs.getDate(4));
				wCategCust.setDateInactive(rs.getDate(5));
				wCategCust.setWeightSoiled("Y".equals(rs.getString(6)));
				wCategCust.setWeightClean("Y".equals(rs.getString(7)));
				wCategCust.setInvoiceMethod(rs.getInt(8));
				wCategCust.setSoilPercentage(rs.getDouble(9));
				wCategCust.setSystemUserID(rs.getLong(10));
				wCategCust.setTimestamp(rs.getTimestamp(11));

				// The weighing category is loaded through the generic loader, and its registration
				// unit only when the category's weighting use is 1.
				genericLoadInfo(wCategCust.getWeighingCategory());
				if (wCategCust.getWeighingCategory().getWeightingUse() == 1) {

					genericLoadInfo(wCategCust.getWeighingCategory().getRegistrationUnit());

				}
				// Price and discount are looked up for invoiceDate, so each row carries the tariff
				// that applies on the invoice date, not today's.
				PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

				wCategCust.setPrice(pdPrices.findPrice(5, wCategCust, invoiceDate, false));
				wCategCust.setDiscount(pdPrices.findDiscount(5, wCategCust, invoiceDate));
				dataArray.add(wCategCust);
			}

		} catch (Exception e) {
			// Any failure, including one inside the price lookup, is reported and turns the whole
			// result into null, so callers must tell null (error) apart from an empty list (no
			// matching rows).
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return null;
		} finally {
			try {
				// Closes only the result set and statement; the connection comes from Transaction
				// and stays open for the rest of the transaction.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}

	/**
	 * Gets a list of all WCPP that are registered to be invoiced within a certain
	 * time period.
	 * 
	 * @param customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date startDate, Date endDate,
			ArrayList customerActivities) throws ServerArchipelException {
		// Activity filtering is switched on only for a non-null, non-empty list; null or empty
		// means every category of the customer qualifies.
		boolean isInvoicedPerActivity = (customerActivities != null && !customerActivities.isEmpty());
		ArrayList<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// The left outer join keeps rows without a budget definition, which then return NULL
			// in columns 14 to 18.
			String sqlStatement = "select WCPC.WEIGHINGCATEGPERCUSTOMER_ID,WCPC.CUSTOMER_ID,WCPC.WEIGHINGCATEGORY_ID, "
					+ "WCPC.DATEACTIVE,WCPC.DATEINACTIVE,WCPC.WEIGHTSOILED,WCPC.WEIGHTCLEAN,WCPC.INVOICEMETHOD, "
					+ "WCPC.SOILPERCENTAGE,WCPC.SYSTEMUSER_ID,WCPC.TIMESTAMP, "
					+ "WCPC.BUDGETUSAGE, WCPC.USEDFORCURTAINS, WCPC.CUSTOMERBUDGETDEFINITION_ID, CBD.CODE, CBD.STARTDATE, CBD.ENDDATE, CBD.USEDFORINVOICING "
					+ "from WEIGHINGCATEGPERCUSTOMER WCPC "
					+ "LEFT OUTER JOIN CUSTOMERBUDGETDEFINITION CBD on CBD.CUSTOMERBUDGETDEFINITION_ID=WCPC.CUSTOMERBUDGETDEFINITION_ID ";
			// WEIGHINGCATEGORY is added only when filtering by activity, and its join condition is
			// appended to the where clause further down.
			sqlStatement += (isInvoicedPerActivity ? ", WEIGHINGCATEGORY WC " : "");
			// A row qualifies if it is active on startDate or starts within startDate to endDate.
			// Example: with a period S to E, a row active from before S until after S matches the
			// first branch, and a row starting between S and E matches the second; a row that
			// ended before S or starts after E is excluded.
			sqlStatement += "where WCPC.CUSTOMER_ID = ? and WCPC.INVOICEMETHOD != 0 "
					+ "and ((WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE >= ?) or  (WCPC.DATEACTIVE >= ? and WCPC.DATEACTIVE <= ?)) ";
			// The binding loop below sets one activity ID per list entry, so the IN list built
			// here must contain as many placeholders as customerActivities has entries.
			sqlStatement += (isInvoicedPerActivity
					? "   and WCPC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\n" + "   and WC.ACTIVITY_ID in "
							+ addMarksInSQLStatement(customerActivities.size())
					: " ");
			// Sorting by category and then by active date descending puts the latest-starting row
			// of each category first, which the duplicate skip in the loop depends on.
			sqlStatement += "order by WCPC.WEIGHINGCATEGORY_ID asc, WCPC.DATEACTIVE desc ";

			stmt = con.prepareStatement(sqlStatement);
			// Binding order follows the SQL: customer, startDate three times, endDate, then each
			// activity ID.
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			if (isInvoicedPerActivity) {
				// Each element is cast to CustomerActivities; an element of another type throws
				// ClassCastException, which the catch below turns into a null result.
				Iterator activityIterator = customerActivities.iterator();
				while (activityIterator.hasNext()) {
					stmt.setLong(index++, ((CustomerActivities) activityIterator.next()).getActivity().getID());
				}
			}
			// Holds the category ID of the last row added; -1 before the first row so the first
			// row is never skipped.
			long wCategID = -1L;

			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
				wCategCust.setID(rs.getLong(1));
				wCategCust.setCustomer(customer);
				wCategCust.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				// Keeps only the first row per category. Example: rows for category 7 with a later
				// and an earlier active date, then category 9, give two results, the later
				// category 7 row and the category 9 row.
				if (wCategID == wCategCust.getWeighingCategory().getID()) {
					continue;
				}
				wCategCust.setDateActive(rs.getDate(4));
				wCategCust.setDateInactive(rs.getDate(5));
				wCategCust.setWeightSoiled("Y".equals(rs.getString(6)));
				wCategCust.setWeightClean("Y".equals(rs.getString(7)));
				wCategCust.setInvoiceMethod(rs.getInt(8));
				wCategCust.setSoilPercentage(rs.getDouble(9));
				wCategCust.setSystemUserID(rs.getLong(10));
				wCategCust.setTimestamp(rs.getTimestamp(11));
				wCategCust.setBudgetUsage(rs.getInt(12));
				wCategCust.setUsedForCurtains(rs.getInt(13));

				// getLong returns 0 for NULL, so wasNull decides whether a budget definition
				// exists; its code, start date, end date and invoicing flag come from the joined
				// columns 15 to 18.
				long customerBudgetDefinitionID = rs.getLong(14);
				if (rs.wasNull()) {
					wCategCust.setCustomerBudgetDef(null);
				} else {
					wCategCust.setCustomerBudgetDef(new CustomerBudgetDefinition(customerBudgetDefinitionID));
					wCategCust.getCustomerBudgetDef().setCode(rs.getString(15));
					wCategCust.getCustomerBudgetDef().setStartDate(rs.getDate(16));
					wCategCust.getCustomerBudgetDef().setEndDate(rs.getDate(17));
					wCategCust.getCustomerBudgetDef().setUsedForInvoicing("Y".equals(rs.getString(18)));
				}

				genericLoadInfo(wCategCust.getWeighingCategory());
				if (wCategCust.getWeighingCategory().getWeightingUse() == 1) {
					genericLoadInfo(wCategCust.getWeighingCategory().getRegistrationUnit());
				}
				PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

				// Price and discount are taken at the period's end date, not its start.
				wCategCust.setPrice(pdPrices.findPrice(5, wCategCust, endDate, false));
				wCategCust.setDiscount(pdPrices.findDiscount(5, wCategCust, endDate));
				// Updated only after a row is kept, so skipped rows never change the comparison
				// value.
				wCategID = wCategCust.getWeighingCategory().getID();
				dataArray.add(wCategCust);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns raw-typed WeighingCategoryPerCustomer objects; an SQLException ends the loop and
		// returns whatever was collected before it.
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Twenty-three columns; both left outer joins keep rows without a cost specification or
		// budget definition, whose ID, code and description columns then come back as NULL.
		String sqlStatement = "SELECT W.WEIGHINGCATEGPERCUSTOMER_ID,\n" + "  W.CUSTOMER_ID,\n"
				+ "  W.WEIGHINGCATEGORY_ID,\n" + "  W.DATEACTIVE,\n" + "  W.DATEINACTIVE,\n" + "  W.WEIGHTSOILED,\n"
				+ "  W.WEIGHTCLEAN,\n" + "  W.INVOICEMETHOD,\n" + "  W.SOILPERCENTAGE,\n" + "  W.SYSTEMUSER_ID,\n"
				+ "  W.TIMESTAMP,\n" + "  W.INVOICEGROUPINGCODE,\n" + "  W.EANNUMBER,\n" + "  W.TAXGROUP_ID,\n"
				+ "  W.REMARK,\n" + "  CCS.CUSTOMERCOSTSPECIFICATION_ID,\n" + "  CCS.CODE,\n"
				+ "  CCS.DESCRIPTION,\n" + "  cbd.customerbudgetdefinition_id,\n" + "  cbd.code,\n"
				+ "  cbd.description,\n" + "	 W.BUDGETUSAGE, \n" + "	 W.REFERENCEWEIGHINGSOIL \n"
				+ "FROM WEIGHINGCATEGPERCUSTOMER W\n" + "LEFT OUTER JOIN CUSTOMERCOSTSPECIFICATION CCS\n"
				+ "ON CCS.CUSTOMERCOSTSPECIFICATION_ID = W.CUSTOMERCOSTSPECIFICATION_ID\n"
				+ "LEFT OUTER JOIN CustomerBudgetDefinition cbd\n"
				+ "ON cbd.customerbudgetdefinition_id=w.customerbudgetdefinition_id ";
		try {
			SelectionCriteria.ConditionObject condition = null;
			String invoicedBUSqlWhere = null;
			// The invoicedBU pseudo-condition is recognised only as the first condition of sc. Its
			// business unit ID is written into the SQL as a numeric literal rather than bound, so
			// it adds no placeholder, and it is removed from sc.
			if (sc != null && "invoicedBU".equals(sc.getField(0))) {
				long buID = (Long) sc.getValue(0);
				sc.removeCondition(sc.getConditionForField("invoicedBU"));
				invoicedBUSqlWhere = "exists (select a.activity_id from customeractivities a, weighingcategory b where a.invoicebusinessunit_id = "
						+ buID + " and b.activity_id = a.activity_id and a.customer_id = w.customer_id "
						+ "and b.weighingcategory_id = w.weighingcategory_id)";
			}
			// tax_definition only acts as a flag for loading taxes and turnover groups; its value
			// is ignored and the condition is removed.
			boolean loadTaxes = false;
			if (sc != null && sc.getConditionForField("tax_definition") != null) {
				loadTaxes = true;
				sc.removeCondition(sc.getConditionForField("tax_definition"));
			}

			// -1 means no activity filter; a present activity_id condition is taken out of sc and
			// later becomes its own bound parameter.
			long activityId = -1;
			if (sc != null) {
				condition = sc.getConditionForField("activity_id");
				if (condition != null) {
					activityId = (Long) condition.getValue();
					sc.removeCondition(condition);

				}
			}

			// Another flag-only condition: its presence adds the reference-weighing clause below,
			// and it is removed from sc.
			boolean referenceWeighingSoilOrClean = false;
			if (sc != null && sc.getConditionForField("referenceWeighingSoilOrClean") != null) {
				referenceWeighingSoilOrClean = true;
				sc.removeCondition(sc.getConditionForField("referenceWeighingSoilOrClean"));
			}

			// The where clause is built only after the pseudo-conditions above are removed, so
			// they are not rendered as ordinary column conditions; these removals change the
			// caller's sc object. A null result means no column conditions remain.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += ("where " + sqlWhere);
			}
			// The invoicedBU clause becomes the start of the where clause when no column
			// conditions exist, and is joined with "and" otherwise.
			if (invoicedBUSqlWhere != null) {
				if (sqlWhere == null) {
					invoicedBUSqlWhere = " where " + invoicedBUSqlWhere;
				} else {
					invoicedBUSqlWhere = " and " + invoicedBUSqlWhere;
				}
				sqlStatement += invoicedBUSqlWhere;
			}
			// The activity filter is appended after the column conditions, so its placeholder
			// comes after all of theirs.
			if (activityId != -1) {
				sqlStatement += " and exists (select 1  from weighingcategory wc  where wc.weighingcategory_id = w.weighingcategory_id  and wc.activity_id = ?) ";
			}

			// Keeps rows that are weighed clean with reference weighing, or weighed soiled with
			// soil reference weighing.
			if (referenceWeighingSoilOrClean) {
				sqlStatement += " and ((w.weightclean = 'Y' and w.referenceweighing = 'Y') or       (w.weightsoiled = 'Y' and w.referenceweighingsoil = 'Y'))";
			}

			stmt = con.prepareStatement(sqlStatement);
			// Column conditions are bound only when a where clause was produced from them.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			if (activityId != -1) {
				// The activity placeholder follows the remaining conditions, hence position
				// getNoConditions() + 1; with two remaining conditions it becomes parameter 3.
				stmt.setLong(sc.getNoConditions() + 1, activityId);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				// idx walks the 23 result columns in select order and must advance exactly once
				// per column, even for columns that are not used.
				int idx = 1;
				WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
				wCategCust.setID(rs.getLong(idx++));
				Customer cust = new Customer();
				cust.setID(rs.getLong(idx++));
				wCategCust.setCustomer(cust);
				WeighingCategory wCateg = new WeighingCategory();
				wCateg.setID(rs.getLong(idx++));
				wCategCust.setWeighingCategory(wCateg);
				wCategCust.setDateActive(rs.getDate(idx++));
				wCategCust.setDateInactive(rs.getDate(idx++));
				wCategCust.setWeightSoiled("Y".equals(rs.getString(idx++)));
				wCategCust.setWeightClean("Y".equals(rs.getString(idx++)));
				wCategCust.setInvoiceMethod(rs.getInt(idx++));
				wCategCust.setSoilPercentage(rs.getDouble(idx++));
				wCategCust.setSystemUserID(rs.getLong(idx++));
				wCategCust.setTimestamp(rs.getTimestamp(idx++));
				wCategCust.setInvoiceGroupingCode(rs.getString(idx++));
				// A NULL EAN column becomes the -999 marker that store and create write back as
				// NULL.
				wCategCust.setEANNumber(rs.getLong(idx++));
				if (rs.wasNull()) {
					wCategCust.setEANNumber(-999L);
				}
				long taxGroupID = rs.getLong(idx++);
				if (rs.wasNull()) {
					wCategCust.setTaxGroup(null);
				} else {
					wCategCust.setTaxGroup(new TaxGroup(taxGroupID));
				}
				wCategCust.setRemark(rs.getString(idx++));
				// Set customer CostSpecification

				long costSpecID = rs.getLong(idx++);
				// With no cost specification, its code and description columns are skipped so that
				// idx stays aligned with the budget definition columns.
				if (rs.wasNull()) {
					wCategCust.setCustomerCostSpecification(null);
					idx++;
					idx++;
				} else {
					wCategCust.setCustomerCostSpecification(new CustomerCostSpecification(costSpecID));
					wCategCust.getCustomerCostSpecification().setCode(rs.getString(idx++));
					wCategCust.getCustomerCostSpecification().setDescription(rs.getString(idx++));
				}
				// Set Budget Definition
				long budgetDefID = rs.getLong(idx++);
				// The same skip of two columns keeps idx aligned for the budget usage and soil
				// reference columns that follow.
				if (rs.wasNull()) {
					wCategCust.setCustomerBudgetDef(null);
					idx++;
					idx++;
				} else {
					wCategCust.setCustomerBudgetDef(new CustomerBudgetDefinition(budgetDefID));
					wCategCust.getCustomerBudgetDef().setCode(rs.getString(idx++));
					wCategCust.getCustomerBudgetDef().setDescription(rs.getString(idx++));
				}
				wCategCust.setBudgetUsage(rs.getInt(idx++));
				wCategCust.setReferenceWeighingSoil("Y".equals(rs.getString(idx++)));

				// Fills in category, prices, discounts and special charges for each row, plus
				// taxes and turnover groups when the tax_definition flag was present.
				loadWeighingCategoryPerCustomerDetails(wCategCust, loadTaxes);
				dataArray.add(wCategCust);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; any other exception propagates to the caller.
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingCategoryPerCustomer obj)
			throws Exception {
		// The statement is prepared by the caller from the LOAD template and is not closed here;
		// only the result set this method opens is closed.
		ResultSet rs = null;
		try {
			WeighingCategoryPerCustomer weighingCategoryPerCustomer = obj;
			stmt.setLong(1, weighingCategoryPerCustomer.getID());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with vendor code 1403, the same code
			// store uses when no row matches.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Referenced objects are created with their ID only; loadDetails later fills in the
			// category, cost specification and budget definition.
			weighingCategoryPerCustomer.setCustomer(new Customer(rs.getLong(2)));
			WeighingCategory wCateg = new WeighingCategory();
			wCateg.setID(rs.getLong(3));
			weighingCategoryPerCustomer.setWeighingCategory(wCateg);
			weighingCategoryPerCustomer.setDateActive(rs.getDate(4));
			weighingCategoryPerCustomer.setDateInactive(rs.getDate(5));
			weighingCategoryPerCustomer.setWeightSoiled("Y".equals(rs.getString(6)));
			weighingCategoryPerCustomer.setTotalWeightSoiled(rs.getLong(7));
			weighingCategoryPerCustomer.setWeightClean("Y".equals(rs.getString(8)));
			weighingCategoryPerCustomer.setTotalWeightClean(rs.getLong(9));
			weighingCategoryPerCustomer.setInvoiceMethod(rs.getInt(10));
			weighingCategoryPerCustomer.setTotalAmountInvoicedSoil(rs.getLong(11));
			weighingCategoryPerCustomer.setTotalAmountInvoicedClean(rs.getLong(12));
			weighingCategoryPerCustomer.setSoilPercentage(rs.getDouble(13));
			weighingCategoryPerCustomer.setSystemUserID(rs.getLong(14));
			weighingCategoryPerCustomer.setTimestamp(rs.getTimestamp(15));
			weighingCategoryPerCustomer.setInvoiceGroupingCode(rs.getString(16));
			// NULL EAN is mapped to -999, matching the marker that store and create turn back into
			// NULL.
			weighingCategoryPerCustomer.setEANNumber(rs.getLong(17));
			if (rs.wasNull()) {
				weighingCategoryPerCustomer.setEANNumber(-999L);
			}
			long taxGroupID = rs.getLong(18);
			if (rs.wasNull()) {
				weighingCategoryPerCustomer.setTaxGroup(null);
			} else {
				weighingCategoryPerCustomer.setTaxGroup(new TaxGroup(taxGroupID));
			}
			weighingCategoryPerCustomer.setRemark(rs.getString(19));
			// Set customer CostSpecification
			long costSpecID = rs.getLong(20);
			if (rs.wasNull()) {
				weighingCategoryPerCustomer.setCustomerCostSpecification(null);
			} else {
				weighingCategoryPerCustomer.setCustomerCostSpecification(new CustomerCostSpecification(costSpecID));
			}
			// Set Budget Definition
			long budgetDefID = rs.getLong(21);
			if (rs.wasNull()) {
				weighingCategoryPerCustomer.setCustomerBudgetDef(null);
			} else {
				weighingCategoryPerCustomer.setCustomerBudgetDef(new CustomerBudgetDefinition(budgetDefID));
			}
			// Columns 22 to 25 are read only by this loader and by the write methods; the list
			// queries do not select referenceweighing or usedforcurtains, apart from the invoicing
			// query that reads usedforcurtains.
			weighingCategoryPerCustomer.setReferenceWeighing("Y".equals(rs.getString(22)));
			weighingCategoryPerCustomer.setBudgetUsage(rs.getInt(23));
			weighingCategoryPerCustomer.setReferenceWeighingSoil("Y".equals(rs.getString(24)));
			weighingCategoryPerCustomer.setUsedForCurtains(rs.getInt(25));

		} finally {
			// Closes the result set only; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
		// The standard detail load never loads taxes or turnover groups; getCollection calls the
		// worker method directly when those are wanted.
		loadWeighingCategoryPerCustomerDetails(obj, false);
	}

	/**
	 * Loads and sets the object's details
	 * 
	 * @param obj
	 * @throws ServerArchipelException
	 */
	public void loadWeighingCategoryPerCustomerDetails(PersistentObject obj, boolean loadTaxes)
			throws ServerArchipelException {

		// Expects a WeighingCategoryPerCustomer whose weighing category holds at least an ID;
		// other types fail on the cast.
		WeighingCategoryPerCustomer weighc = (WeighingCategoryPerCustomer) obj;

		// load weighing category

		genericLoadInfo(weighc.getWeighingCategory());
		// The registration unit and the activity are loaded only if the category info just loaded
		// provides them.
		if (weighc.getWeighingCategory().getRegistrationUnit() != null) {
			genericLoadInfo(weighc.getWeighingCategory().getRegistrationUnit());
		}
		if (weighc.getWeighingCategory().getActivity() != null) {
			// load weighin category info with activity's details
			pdWeighingCategory.loadActivityDetails(weighc.getWeighingCategory());

		}
		// loadTaxes also loads the category's details, which the comment calls VAT info.
		if (loadTaxes) {
			// load vat info
			genericLoadDetails(weighc.getWeighingCategory());
		}

		// Load price for the customer
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// Invoice method 1 rows carry no price or discount; every other method gets them looked up
		// for today's date.
		if (weighc.getInvoiceMethod() != 1) {

			weighc.setPrice(
					pdPrices.findPrice(5, weighc, Date.valueOf(LocalDate.now()), false));
			weighc.setDiscount(
					pdPrices.findDiscount(5, weighc, Date.valueOf(LocalDate.now())));
		} else {
			weighc.setPrice(null);
			weighc.setDiscount(null);
		}

		// Tax group info and the turnover groups, loaded by this row's ID, are filled in only when
		// taxes are asked for.
		if (loadTaxes) {
			// Load customer turnoverGroups

			if (weighc.getTaxGroup() != null) {
				genericLoadInfo(weighc.getTaxGroup());
			}
			weighc.setAllTurnoverGroups(genericLoadAll(weighc.getID(), CustomerWeighingCategTogDef.class));
		}

		// Load customer cost specification

		if (weighc.getCustomerCostSpecification() != null) {
			// Cost specification and budget definition are loaded only when the row references
			// them; otherwise they stay null.
			genericLoadInfo(weighc.getCustomerCostSpecification());
		}

		// Load Budget Definition
		if (weighc.getCustomerBudgetDef() != null) {
			genericLoadInfo(weighc.getCustomerBudgetDef());
		}

		// load WCPC special charges
		if (!isSettlementActive()) {// no special charges if settlement is active

			// When settlement is active the special charges list is left as it is, so the object
			// keeps whatever it already held.
			weighc.setAllWCPCSpecialCharges(genericLoadAll(weighc.getID(), WCPCSpecialCharge.class));
		}
	}

	@Override
	public long create(PreparedStatement stmt, WeighingCategoryPerCustomer weighingCategoryPerCustomer,
			long sysUserID) throws Exception {
		// The ID is drawn from TABLENAME's next value and set on the object before binding, so
		// actionsAfterCreatePO can save prices, discounts and special charges under this ID.
		long id = 0;
		id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		weighingCategoryPerCustomer.setID(id);
		stmt.setLong(1, weighingCategoryPerCustomer.getID());
		// Parameters 2 to 25 follow the CREATE column order exactly; nullable references and the
		// -999 EAN marker are bound as NULL in the same way as store does.
		stmt.setLong(2, weighingCategoryPerCustomer.getCustomer().getID());
		stmt.setLong(3, weighingCategoryPerCustomer.getWeighingCategory().getID());
		stmt.setDate(4, weighingCategoryPerCustomer.getDateActive());
		stmt.setDate(5, weighingCategoryPerCustomer.getDateInactive());
		stmt.setString(6, (weighingCategoryPerCustomer.isWeightSoiled() ? "Y" : "N"));
		stmt.setLong(7, weighingCategoryPerCustomer.getTotalWeightSoiled());
		stmt.setString(8, (weighingCategoryPerCustomer.isWeightClean() ? "Y" : "N"));
		stmt.setLong(9, weighingCategoryPerCustomer.getTotalWeightClean());
		stmt.setInt(10, weighingCategoryPerCustomer.getInvoiceMethod());
		stmt.setLong(11, weighingCategoryPerCustomer.getTotalAmountInvoicedSoil());
		stmt.setLong(12, weighingCategoryPerCustomer.getTotalAmountInvoicedClean());
		stmt.setDouble(13, weighingCategoryPerCustomer.getSoilPercentage());
		// As in store, the creating user and the current server time are stamped, whatever the
		// object holds.
		stmt.setLong(14, sysUserID);
		stmt.setTimestamp(15, Timestamp.valueOf(LocalDateTime.now()));
		if (weighingCategoryPerCustomer.getInvoiceGroupingCode() == null) {
			stmt.setNull(16, Types.VARCHAR);
		} else {
			stmt.setString(16, weighingCategoryPerCustomer.getInvoiceGroupingCode());
		}
		if (weighingCategoryPerCustomer.getEANNumber() == -999L) {
			stmt.setNull(17, Types.NUMERIC);
		} else {
			stmt.setLong(17, weighingCategoryPerCustomer.getEANNumber());
		}

		if (weighingCategoryPerCustomer.getTaxGroup() == null) {
			stmt.setNull(18, Types.NUMERIC);
		} else {
			stmt.setLong(18, weighingCategoryPerCustomer.getTaxGroup().getID());
		}
		stmt.setString(19, weighingCategoryPerCustomer.getRemark());

		if (weighingCategoryPerCustomer.getCustomerCostSpecification() == null) {
			stmt.setNull(20, Types.NUMERIC);
		} else {
			stmt.setLong(20, weighingCategoryPerCustomer.getCustomerCostSpecification().getID());
		}

		if (weighingCategoryPerCustomer.getCustomerBudgetDef() == null) {
			stmt.setNull(21, Types.NUMERIC);
		} else {
			stmt.setLong(21, weighingCategoryPerCustomer.getCustomerBudgetDef().getID());
		}

		stmt.setString(22, (weighingCategoryPerCustomer.isReferenceWeighing() ? "Y" : "N"));
		stmt.setInt(23, weighingCategoryPerCustomer.getBudgetUsage());
		stmt.setString(24, (weighingCategoryPerCustomer.isReferenceWeighingSoil() ? "Y" : "N"));
		stmt.setInt(25, weighingCategoryPerCustomer.getUsedForCurtains());

		// The return value is the new ID; execute does not check an update count here, unlike
		// store.
		stmt.execute();

		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {

		// Maps selection property names to W.-qualified columns, so it fits only queries that
		// alias WEIGHINGCATEGPERCUSTOMER as W, as getCollection does. Matching is case-sensitive
		// (for example "BudgetUsage" but "referenceWeighing"), any unknown name throws
		// IllegalArgumentException, and a null property throws NullPointerException at the first
		// comparison.
		if (property.equals("customer_id")) {
			return "W.CUSTOMER_ID";

		} else if ("weighingcategory_id".equals(property)) {

			return "W.WEIGHINGCATEGORY_ID";

		} else if (property.equals("date_inactive")) {

			return "W.DATEINACTIVE";

		} else if (property.equals("date_active")) {

			return "W.DATEACTIVE";

		} else if (property.equals("weightsoil")) {

			return "W.WEIGHTSOILED";

		} else if ("weightclean".equals(property)) {

			return "W.WEIGHTCLEAN";
		} else if ("invoicemethod".equals(property)) {

			return "W.INVOICEMETHOD";
		} else if ("referenceWeighing".equals(property)) {

			return "W.REFERENCEWEIGHING";
		} else if ("BudgetUsage".equals(property)) {
			return "W.BUDGETUSAGE";
		} else if ("referenceWeighingSoil".equals(property)) {

			return "W.REFERENCEWEIGHINGSOIL";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Populate Prices
	 * 
	 * @see obvatia.dal.PersistenceDelegate#actionsAfterCreatePO(obvatia.bl.PersistentObject)
	 */
	@Override
	protected void actionsAfterCreatePO(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
		// Runs after create with the new ID already set: prices and discounts are always saved,
		// and special charges only while settlement is off.
		WeighingCategoryPerCustomer wcpc = obj;
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

		// Store customer prices
		pdPrices.saveAllCustomerPrices(5, obj, obj.getAllPrices());
		// Store customer discounts
		pdPrices.saveAllCustomerDiscounts(5, obj, obj.getAllDiscounts());

		if (!isSettlementActive()) {// no special charges needed if settlement is active

			// Set WCPC Special charges
			genericStoreAll(wcpc.getID(), wcpc.getAllWCPCSpecialCharges());
		}
	}

	@Override
	protected void actionsAfterStorePO(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
		// Turnover groups are always saved, while special charges are rebuilt only when settlement
		// is off.
		WeighingCategoryPerCustomer wcpc = obj;

		genericStoreAll(obj.getID(), obj.getAllTurnoverGroups());
		// Save WCPC special charges.
		if (!isSettlementActive()) {// no special charges needed if settlement is active
			// All stored special charges of the row are deleted first and the current list is
			// created again, so a store replaces the set instead of merging it.
			pdWCPCSpecialCharge.removeAll(wcpc.getID(), false);
			if (wcpc.getAllWCPCSpecialCharges() != null) {
				Iterator it = wcpc.getAllWCPCSpecialCharges().iterator();
				while (it.hasNext()) {
					WCPCSpecialCharge wcpcs = (WCPCSpecialCharge) it.next();
					// Charges flagged 'D' are simply not recreated; since every charge was removed
					// just above, this is how a deletion takes effect.
					if (wcpcs.getDbFlag() != 'D') {
						genericCreate(wcpcs);
					}
				}
			}
		}

	}

	/**
	 * Gets the wcpc for a customer for a specific date
	 * 
	 * @param customerID
	 * @param weighingCategoryID
	 * @param date
	 * @return
	 * @throws ServerArchipelException
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID,
			Date date) throws ServerArchipelException {
		// Returns null when no row is active on date for this customer and category.
		WeighingCategoryPerCustomer wcatpc = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Both ends of the active range are inclusive.
			String sqlStatement = "select WEIGHINGCATEGPERCUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? "
					+ "AND DATEACTIVE <= ? and DATEINACTIVE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, weighingCategoryID);
			stmt.setDate(3, date);
			stmt.setDate(4, date);

			rs = stmt.executeQuery();

			// Only the first returned row is used; if several rows overlap the date, which one is
			// chosen depends on the database's row order.
			if (rs.next()) {
				wcatpc = new WeighingCategoryPerCustomer(rs.getLong(1));

			}
			if (wcatpc != null) {
				// The ID-only object is then fully loaded through the base delegate's loadInfo.
				loadInfo(wcatpc);
			}

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			// On failure the value assigned so far is returned, which may be null or an object
			// that is only partly loaded.
			return wcatpc;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wcatpc;
	}

	/**
	 * Sets the inactive date on all WCPCs of the customer. WCPCs that become
	 * active after that date get their active date as inactive date.
	 * 
	 * @param customer
	 * @param inactiveDate
	 * @throws SQLException
	 */
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer,
			Date inactiveDate) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp and one user ID are shared by both updates so that all changed rows carry
		// the same audit stamp.
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			// Shortens rows that have started by inactiveDate and end after it. Example: with
			// inactiveDate D, a row active from D-10 to D+30 becomes D-10 to D, while a row
			// already ending on or before D is left unchanged.
			String sqlStatement = "UPDATE WEIGHINGCATEGPERCUSTOMER  SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ? ";
			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setDate(i++, inactiveDate);
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.setLong(i++, customer.getID());
			stmt.setDate(i++, inactiveDate);
			stmt.setDate(i++, inactiveDate);

			stmt.execute();

			proxyPL.incrementBar(); // increase bar
			// Rows that start after inactiveDate are collapsed to a single day by setting the
			// inactive date to the active date. Example: a row active from D+5 to D+60 becomes D+5
			// to D+5.
			sqlStatement = "UPDATE WEIGHINGCATEGPERCUSTOMER  SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
					+ "WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";
			// The first statement is closed before the variable is reused, so only the second is
			// left for the finally block.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			i = 1;

			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.setLong(i++, customer.getID());
			stmt.setDate(i++, inactiveDate);
			stmt.execute();
			// The progress bar advances once after each update, two steps in all; SQLExceptions
			// are not caught and reach the caller.
			proxyPL.incrementBar(); // increase bar
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Returns the list of WCPCs that belong to a customer and the customer's
	 * activities are accessible by the specific bus units
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID,
			long invoiceBusinessUnitID) throws ServerArchipelException {
		// No check on the invoice business unit, no weighing-use filter.
		return getCollectionByBU(customerID, processBusinessUnitID, invoiceBusinessUnitID, false, false);
	}

	/**
	 * Returns the list of WCPCs that belong to a customer and the customer's
	 * activities are accessible by the specific bus units
	 * 
	 * @param checkInvoiceBU - If set, the invoice BU is also matched against the
	 *                       process bu id
	 * @throws ServerArchipelException
	 */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID,
			long invoiceBusinessUnitID, boolean callFromTSWeighingTicket, boolean checkInvoiceBU)
			throws ServerArchipelException {
		// Passes -1 for the internal processing business unit, so neither its equality filter nor
		// its OR alternative is added.
		return getCollectionByBU(customerID, processBusinessUnitID, invoiceBusinessUnitID, -1,
				callFromTSWeighingTicket, false, checkInvoiceBU);
	}

	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID,
			long invoiceBusinessUnitID, long internalProcessingBusinessUnitID, boolean callFromTSWeighingTicket,
			boolean checkInternalBusinessUnit, boolean checkInvoiceBusinessUnit) throws ServerArchipelException {
		// Returns an empty list, never null; a failure is reported and ends the loop, returning
		// the rows collected so far.
		ArrayList<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// DISTINCT removes repeats caused by the join with customer activities. The OR
		// alternatives sit inside one parenthesised group that the internal check closes, or a
		// plain ") " closes when that check is off. wc.activity_id must remain the last column
		// because the row reader takes it from position 15.
		String sqlStatement = "select distinct wpc.WEIGHINGCATEGPERCUSTOMER_ID,wpc.CUSTOMER_ID,wpc.WEIGHINGCATEGORY_ID, "
				+ "wpc.DATEACTIVE,wpc.DATEINACTIVE,wpc.WEIGHTSOILED,wpc.WEIGHTCLEAN,wpc.INVOICEMETHOD, "
				+ "wpc.SOILPERCENTAGE,wpc.SYSTEMUSER_ID,wpc.TIMESTAMP, wpc.INVOICEGROUPINGCODE, wpc.eannumber, wpc.remark, wc.activity_id "
				+ "from "
				+ "  weighingcategpercustomer wpc, weighingcategory wc "
				+ ",  customeractivities b " + "where wpc.weighingcategory_id = wc.weighingcategory_id "
				+ "  and wc.activity_id = b.activity_id " + " and wpc.customer_id= ? "
				+ " and wpc.customer_id = b.customer_id "
				+ (internalProcessingBusinessUnitID > 0 ? " and b.internalprocessingbu_id  = ? " : " ")
				+ " and ( b.processbusinessunit_id  = ? "
				+ (checkInvoiceBusinessUnit ? " or b.invoicebusinessunit_id  = ? " : "")
				+ (checkInternalBusinessUnit ? " or b.internalprocessingbu_id = ? ) " : " ) ")
				+ (invoiceBusinessUnitID > 0 ? " and b.invoicebusinessunit_id  = ? " : "")
				+ (callFromTSWeighingTicket ? " and wc.weighinguse = ? " : "");
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the same order in which their placeholders were appended.
			// Example: internal -1, invoice check on, internal check off, invoice business unit 0
			// and a weighing ticket call give customer, process BU, process BU, then 0 for
			// weighinguse.
			int index = 1;
			stmt.setLong(index++, customerID);
			if (internalProcessingBusinessUnitID > 0) {
				stmt.setLong(index++, internalProcessingBusinessUnitID);
			}
			stmt.setLong(index++, processBusinessUnitID);
			if (checkInvoiceBusinessUnit) {
				// Both OR alternatives compare against the process business unit ID, not against
				// invoiceBusinessUnitID.
				stmt.setLong(index++, processBusinessUnitID);
			}
			if (checkInternalBusinessUnit) {
				stmt.setLong(index++, processBusinessUnitID);
			}
			if (invoiceBusinessUnitID > 0) {
				stmt.setLong(index++, invoiceBusinessUnitID);
			}
			if (callFromTSWeighingTicket) {
				// The weighing-use filter is always bound to 0, as a byte.
				stmt.setByte(index++, (byte) 0);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wCategCust = getWeighingCategoryFromResultSet(rs);

				// load details and add to list
				loadDetails(wCategCust);
				// Each row has gone through loadDetails, so it carries category, prices, discounts
				// and possibly special charges.
				dataArray.add(wCategCust);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}

	private WeighingCategoryPerCustomer getWeighingCategoryFromResultSet(ResultSet rs) throws SQLException {

		// Reads columns 1 to 15 of the getCollectionByBU select by position; that query has no tax
		// group column, so the tax group stays unset here.
		WeighingCategoryPerCustomer weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
		int index = 1;

		weighingCategoryPerCustomer.setID(rs.getLong(index++));
		Customer customer = new Customer();
		customer.setID(rs.getLong(index++));
		weighingCategoryPerCustomer.setCustomer(customer);
		WeighingCategory wCateg = new WeighingCategory();
		wCateg.setID(rs.getLong(index++));
		weighingCategoryPerCustomer.setWeighingCategory(wCateg);

		weighingCategoryPerCustomer.setDateActive(rs.getDate(index++));
		weighingCategoryPerCustomer.setDateInactive(rs.getDate(index++));
		weighingCategoryPerCustomer.setWeightSoiled("Y".equals(rs.getString(index++)));
		weighingCategoryPerCustomer.setWeightClean("Y".equals(rs.getString(index++)));
		weighingCategoryPerCustomer.setInvoiceMethod(rs.getInt(index++));
		weighingCategoryPerCustomer.setSoilPercentage(rs.getDouble(index++));
		weighingCategoryPerCustomer.setSystemUserID(rs.getLong(index++));
		weighingCategoryPerCustomer.setTimestamp(rs.getTimestamp(index++));
		weighingCategoryPerCustomer.setInvoiceGroupingCode(rs.getString(index++));
		weighingCategoryPerCustomer.setEANNumber(rs.getLong(index++));
		if (rs.wasNull()) {
			weighingCategoryPerCustomer.setEANNumber(-999L);
		}
		weighingCategoryPerCustomer.setRemark(rs.getString(index++));
		// index is not advanced after the last column, position 15, which holds the activity ID.
		wCateg.setActivity(new Activity(rs.getLong(index)));
		return weighingCategoryPerCustomer;
	}

	/**
	 * Returns the list of WCPCs that belong to a customer and the customer's
	 * activities are accessible by the specific bus units
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionByBU(long customerID, long processBusinessUnitID) throws ServerArchipelException {
		// Defaults to no weighing-use filter and no invoice business unit alternative.
		return getCollectionByBU(customerID, processBusinessUnitID, false, false);
	}

	/**
	 * Returns the list of WCPCs that belong to a customer and the customer's
	 * activities are accessible by the specific bus units
	 * 
	 * @param checkInvoiceBusinessUnit - If set, the invoice BU is also matched
	 *                                 against the process bu id
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionByBU(long customerID, long processBusinessUnitID, boolean callFromTSWeighingTicket,
			boolean checkInvoiceBusinessUnit) throws ServerArchipelException {
		// Returns a raw list that is empty, not null, when nothing matches or an error occurs.
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Same join and DISTINCT as the other variant, but it also selects taxgroup_id and has no
		// internal business unit options; both choices of the invoice check close the
		// parenthesised OR group.
		String sqlStatement = "select distinct wpc.WEIGHINGCATEGPERCUSTOMER_ID,wpc.CUSTOMER_ID,wpc.WEIGHINGCATEGORY_ID, "
				+ "wpc.DATEACTIVE,wpc.DATEINACTIVE,wpc.WEIGHTSOILED,wpc.WEIGHTCLEAN,wpc.INVOICEMETHOD, "
				+ "wpc.SOILPERCENTAGE,wpc.SYSTEMUSER_ID,wpc.TIMESTAMP, wpc.INVOICEGROUPINGCODE, wpc.eannumber, wpc.taxgroup_id, wpc.remark "
				+ "from "
				+ "  weighingcategpercustomer wpc, weighingcategory wc "
				+ ",  customeractivities  b " + "where wpc.weighingcategory_id = wc.weighingcategory_id "
				+ "  and wc.activity_id = b.activity_id " + " and wpc.customer_id= ? "
				+ " and b.customer_id = wpc.customer_id " + " and (b.processbusinessunit_id = ? "
				+ (checkInvoiceBusinessUnit ? " or b.invoicebusinessunit_id = ?) " : ") ")
				+ (callFromTSWeighingTicket ? " and wc.weighinguse = ? " : "");
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Binding order: customer, process BU, process BU again when the invoice check is on,
			// then 0 for weighinguse when called from a weighing ticket.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, processBusinessUnitID);
			if (checkInvoiceBusinessUnit) {
				stmt.setLong(idx++, processBusinessUnitID);
			}
			if (callFromTSWeighingTicket) {
				stmt.setByte(idx++, (byte) 0);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
				wCategCust.setID(rs.getLong(1));
				Customer cust = new Customer();
				cust.setID(rs.getLong(2));
				wCategCust.setCustomer(cust);
				WeighingCategory wCateg = new WeighingCategory();
				wCateg.setID(rs.getLong(3));
				wCategCust.setWeighingCategory(wCateg);

				wCategCust.setDateActive(rs.getDate(4));
				wCategCust.setDateInactive(rs.getDate(5));
				wCategCust.setWeightSoiled("Y".equals(rs.getString(6)));
				wCategCust.setWeightClean("Y".equals(rs.getString(7)));
				wCategCust.setInvoiceMethod(rs.getInt(8));
				wCategCust.setSoilPercentage(rs.getDouble(9));
				wCategCust.setSystemUserID(rs.getLong(10));
				wCategCust.setTimestamp(rs.getTimestamp(11));
				wCategCust.setInvoiceGroupingCode(rs.getString(12));
				wCategCust.setEANNumber(rs.getLong(13));
				if (rs.wasNull()) {
					wCategCust.setEANNumber(-999L);
				}
				// The tax group is created only for a non-NULL ID; loadDetails leaves it at ID
				// level because taxes are not loaded on that path.
				long taxGroupID = rs.getLong(14);
				if (rs.wasNull()) {
					wCategCust.setTaxGroup(null);
				} else {
					wCategCust.setTaxGroup(new TaxGroup(taxGroupID));
				}
				wCategCust.setRemark(rs.getString(15));

				// load details and add to list
				loadDetails(wCategCust);
				// Rows are added after loadDetails, so a failure in one row's details stops the
				// loop and leaves the remaining rows out.
				dataArray.add(wCategCust);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}

	/**
	 * Checks if the eannumber has per customer unique values
	 * 
	 * @param customerID
	 * @param wcpcID
	 * @param eanNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isEANNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// Counts other rows of the same customer with this EAN number, excluding the row
			// itself, so saving an unchanged EAN on an existing row does not clash with itself.
			sqlStatement = "select count(*) from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? "
					+ "and WEIGHINGCATEGPERCUSTOMER_ID != ? and EANNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wcpcID);
			stmt.setLong(3, eanNumber);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				// count(*) always returns one row, so this branch guards against an unexpected
				// empty result.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1) == 0;
		} catch (Exception e) {
			// Errors are reported and answered with false, so a failed check reads as "not
			// unique".
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the active residential weighing category for the customer
	 * 
	 * @param customerID
	 * @param deliveryDate - the date related to the residential weighing category.
	 * @return
	 * @throws ServerArchipelException
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID, Date deliveryDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// Today's date replaces a null deliveryDate.
		Date cDate = Date.valueOf(LocalDate.now());

		try {
			// Only categories flagged residentiallaundry = 'Y' whose customer row is active on the
			// date, with both ends inclusive, are considered.
			sqlStatement = "select wc.weighingcategory_id from "
					+ "weighingcategpercustomer wcpc, weighingcategory wc "
					+ "where wcpc.Customer_Id = ? and wcpc.weighingcategory_id = wc.weighingcategory_id "
					+ "and wc.residentiallaundry = 'Y' and wcpc.dateactive <= ? and wcpc.dateinactive >= ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, (deliveryDate == null ? cDate : deliveryDate));
			stmt.setDate(3, (deliveryDate == null ? cDate : deliveryDate));

			rs = stmt.executeQuery();

			// Returns null when nothing is active; if several match, only the first returned row
			// is used.
			if (!rs.next()) {
				return null;
			}
			WeighingCategory wc = new WeighingCategory(rs.getLong(1));
			genericLoadInfo(wc);
			return wc;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method loads all current active weighing categories for a customer ordered
	 * by code
	 * 
	 * @param customerID
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllWeighingCategoriesForASCIIOrderForm(long customerID, long languageID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is created lazily, so the method returns null both when the customer has no
		// active categories and when the query fails.
		ArrayList list = null;
		String sqlStatement = null;
		try {
			Date cDate = Date.valueOf(LocalDate.now());
			// The description comes from a scalar subquery, so a category without a description in
			// the requested language still appears, with a null description.
			sqlStatement = "select wc.weighingcategory_id, wc.code, "
					+ "        (select wcd.description from weighingcategory_desc wcd "
					+ "                where wcd.weighingcategory_id = wc.weighingcategory_id "
					+ "                    and wcd.language_id = ?) wc_desc,"
					+ " wcc.remark from weighingcategpercustomer wcc,"
					+ " weighingcategory wc where wcc.customer_id = ? "
					+ "      and wcc.weighingcategory_id = wc.weighingcategory_id "
					+ "      and wcc.dateactive <= ? and wcc.dateinactive >= ? order by wc.code ";
			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is the language because the subquery's placeholder comes first in the
			// SQL text; the customer and the two dates follow.
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, cDate);
			stmt.setDate(4, cDate);
			WeighingCategory wc = null;
			int index = 1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (list == null) {
					list = new ArrayList();
				}
				index = 1;
				wc = new WeighingCategory(rs.getLong(index++));
				wc.setCode(rs.getString(index++));
				wc.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
				// The row's remark column is stored as the category's legacy weighing category
				// code.
				wc.setLegacyWeighingCategoryCode(rs.getString(index++));
				list.add(wc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Checks whether the customer has an active weighing category for an activity
	 * processed by the given business unit
	 * 
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isAnyWeighingCategoryDefinedForCustomer(long customerID, long processingBusinessUnitID,
			long internalBusinessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean ret = false;

		try {
			// Uses today's date from the application server.
			Date cDate = Date.valueOf(LocalDate.now());
			// Unlike most queries here, the inactive date must be strictly after today, so a row
			// ending today does not count.
			sqlStatement = " SELECT (1)  from WEIGHINGCATEGPERCUSTOMER wpc, WEIGHINGCATEGORY wc, CUSTOMERACTIVITIES ca "
					+ " where wpc.WEIGHINGCATEGORY_ID = wc.WEIGHINGCATEGORY_ID "
					+ " and wc.ACTIVITY_ID = ca.ACTIVITY_ID " + " and wpc.CUSTOMER_ID = ca.CUSTOMER_ID "
					+ " and wpc.CUSTOMER_ID = ? "
					+ "     AND wpc.dateactive <= ? \n" + "      AND wpc.dateinactive > ? "
					+ "and ( ca.processbusinessunit_id  = ? "
					+ (internalBusinessUnitID > 0 ? " and ca.internalprocessingbu_id = ? ) " : " ) ");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, cDate);
			stmt.setDate(3, cDate);
			stmt.setLong(4, processingBusinessUnitID);
			if (internalBusinessUnitID > 0) {
				stmt.setLong(5, internalBusinessUnitID);
			}
			rs = stmt.executeQuery();
			// Only the existence of a row matters; the selected value is ignored.
			if (rs.next()) {
				ret = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Gets all the active WCPCs for a customer that can have soil
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList getWeighingCategorySoil(long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList list = null;
		// Today's date bounds the active range inclusively at both ends.
		Date cDate = Date.valueOf(LocalDate.now());

		try {
			// The customer is matched by c.customernumber, not by customer ID; rows are ordered by
			// the second column, the category code.
			sqlStatement = "select wc.weighingcategory_id, wc.code, "
					+ "    (select wcd.description from weighingcategory_desc wcd "
					+ "       where wcd.weighingcategory_id = wc.weighingcategory_id "
					+ "       and wcd.language_id = ?) wc_desc " + "from weighingcategpercustomer wcpc, "
					+ "weighingcategory wc, customer c where "
					+ "wcpc.Customer_Id = c.customer_id and c.customernumber = ? "
					+ "and wcpc.weighingcategory_id = wc.weighingcategory_id "
					+ "and wcpc.weightsoiled = 'Y' and wcpc.dateactive <= ? "
					+ "and wcpc.dateinactive >= ? order by 2 asc";
			stmt = con.prepareStatement(sqlStatement);
			// Descriptions are taken in the session's current language.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerNumber);
			stmt.setDate(3, cDate);
			stmt.setDate(4, cDate);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The list is created lazily, so no matching rows and any error both return null.
				if (list == null) {
					list = new ArrayList();
				}
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				wc.setCode(rs.getString(2));
				wc.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				list.add(wc);
			}
		} catch (Exception e) {
			list = null;
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Gets all the active WCPCs for a customer that can have clean weight.
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("java:S2095") // Resources should be closed
	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForWeightClean(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingCategoryPerCustomer> list = new ArrayList<>();
		try {
			// Active dates are compared with the database's sysdate, not the application server's
			// date, and the inactive date must be strictly later.
			String sqlStatement = "select WCPC.WEIGHINGCATEGPERCUSTOMER_ID,\r\n"
					+ "       WCPC.WEIGHINGCATEGORY_ID,\r\n" + "       WCPC.DATEACTIVE,\r\n"
					+ "       WCPC.DATEINACTIVE,\r\n" + "       WCPC.INVOICEMETHOD "
					+ "from WEIGHINGCATEGPERCUSTOMER  WCPC " + "where WCPC.CUSTOMER_ID = ? "
					+ "and WCPC.WEIGHTCLEAN = 'Y' " + "and WCPC.DATEACTIVE <= sysdate "
					+ "and WCPC.DATEINACTIVE > sysdate ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Only the ID, category ID, dates and invoice method are filled in; the customer
				// and the remaining fields stay unset.
				WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer(rs.getLong(1));
				wcpc.setWeighingCategory(new WeighingCategory(rs.getLong(2)));
				wcpc.setDateActive(rs.getDate(3));
				wcpc.setDateInactive(rs.getDate(4));
				wcpc.setInvoiceMethod(rs.getInt(5));
				list.add(wcpc);
			}
		} catch (Exception e) {
			// Errors are reported and the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public long getFirstWeighingCategoryForWeighingCategoryPerCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// No ORDER BY and no date filter, so "first" is whichever row the database returns
			// first among all of the customer's categories that have a matching customer activity.
			sqlStatement = "select wc.WEIGHINGCATEGORY_ID from WEIGHINGCATEGPERCUSTOMER wpc, "
					+ "WEIGHINGCATEGORY wc, CUSTOMERACTIVITIES ca where wpc.WEIGHINGCATEGORY_ID = "
					+ "wc.WEIGHINGCATEGORY_ID and wc.ACTIVITY_ID = ca.ACTIVITY_ID and wpc.CUSTOMER_ID = "
					+ "ca.CUSTOMER_ID and wpc.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// -1 is returned when no row matches and also after a reported SQLException.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Gets the active soil weighing categories of the customer for the current
	 * business unit, used by the exchange cart.
	 * 
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("java:S2095") // Resources should be closed
	public List<WeighingCategory> getWeighingCategorySoilForExchangeCart(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		List<WeighingCategory> list = new ArrayList<>();

		try {
			// Soil-weighed categories active now by database time whose activity the customer has
			// processed by the session's current business unit; the description subquery uses the
			// session language.
			sqlStatement = "select WC.WEIGHINGCATEGORY_ID,\r\n" + "       WC.CODE,\r\n"
					+ "       (select WCD.DESCRIPTION\r\n" + "          from WEIGHINGCATEGORY_DESC WCD\r\n"
					+ "         where WCD.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n"
					+ "           and WCD.LANGUAGE_ID = ?)\r\n" + "  from WEIGHINGCATEGPERCUSTOMER WCPC,\r\n"
					+ "       WEIGHINGCATEGORY         WC,\r\n" + "       CUSTOMERACTIVITIES       CA\r\n"
					+ " where WCPC.CUSTOMER_ID = ?\r\n" + "   and WCPC.WEIGHTSOILED = 'Y'\r\n"
					+ "   and WCPC.DATEACTIVE <= sysdate\r\n" + "   and WCPC.DATEINACTIVE > sysdate\r\n"
					+ "   and WC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\r\n"
					+ "   and CA.CUSTOMER_ID = WCPC.CUSTOMER_ID\r\n" + "   and CA.ACTIVITY_ID = WC.ACTIVITY_ID\r\n"
					+ "   and CA.PROCESSBUSINESSUNIT_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			// Parameter order follows the SQL text: language, customer, business unit.
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				wc.setCode(rs.getString(2));
				// The description is set directly instead of being added as a language description
				// object, unlike getWeighingCategorySoil.
				wc.setDescription(rs.getString(3));
				list.add(wc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * 
	 * Returns true if there are unique curtains defined for the weighing category
	 * per customer
	 * 
	 * @param weighingCategoryID
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsUniqueCurtainsForCustomer(long weighingCategoryID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = null;
		// The placeholder position shifts because the category filter is optional.
		int index = 1;
		try {
			// Looks for unique curtains linked to the customer through distribution point link,
			// department link and department.
			sqlString = "select 1\r\n" + "  from UNIQUECURTAIN            UC,\r\n"
					+ "       WEIGHINGCATEGPERCUSTOMER WCPC,\r\n" + "       DISTRIBUTIONPOINT_LINK   DPL,\r\n"
					+ "       DEPARTMENT               D,\r\n" + "       DEPARTMENT_LINK          DL,\r\n"
					+ "       CUSTOMER                 C\r\n" + " where UC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\r\n"
					+ "   and UC.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID\r\n"
					+ "   and DPL.DEPARTMENT_LINK_ID = DL.DEPARTMENT_LINK_ID\r\n"
					+ "   and DL.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + "   and D.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
					+ (weighingCategoryID > 0 ? "   and WCPC.WEIGHINGCATEGORY_ID = ?\r\n" : "")
					+ "   and C.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlString);

			// A weighingCategoryID of 0 or less drops the category filter, so the check covers any
			// category of the customer; the customer ID then becomes parameter 1.
			if (weighingCategoryID > 0) {
				stmt.setLong(index++, weighingCategoryID);
			}
			stmt.setLong(index, customerID);

			rs = stmt.executeQuery();
			// Returns true as soon as one row exists; errors are reported and answered with false.
			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * 
	 * Returns the soil percentage of the weighing category per customer active on
	 * the given date, or 0 if there is none
	 * 
	 * @param customerID
	 * @param weighingCategoryID
	 * @param date
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getWeighingCategoryPerCustomerSoilPercentage(long customerID, long weighingCategoryID, Date date)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Both ends of the active range are inclusive.
			String sqlStatement = "select WCPC.SOILPERCENTAGE\n" + "  from WEIGHINGCATEGPERCUSTOMER WCPC\n"
					+ " where WCPC.WEIGHINGCATEGORY_ID = ?\n" + "   and WCPC.CUSTOMER_ID = ?\n"
					+ "   and WCPC.DATEACTIVE <= ?\n" + "   and WCPC.DATEINACTIVE >= ?";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, weighingCategoryID);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, date);
			stmt.setDate(index, date);

			rs = stmt.executeQuery();

			// 0 is returned both when no row is active and after an error, so callers cannot tell
			// those cases from a stored soil percentage of 0.
			if (!rs.next()) {
				return 0;
			}
			// If several rows are active on the date, the first returned row decides.
			return rs.getDouble(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean hasCustomerActiveSoilWeighingCategories(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Date now = Date.valueOf(LocalDate.now());
			// With the INTERNALCALC module, the customer activity must also be processed by the
			// current business unit, directly, as its internal processing unit, or through an
			// internal business unit activity when ALLOWALLINTERNALBU is 'Y'.
			boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
			String conditionForInternalCalc = "   and exists\n" + " (select 1\n"
					+ "          from CUSTOMERACTIVITIES CA\n" + "         where CA.ACTIVITY_ID = WC.ACTIVITY_ID\n"
					+ "           and CA.CUSTOMER_ID = WCC.CUSTOMER_ID\n"
					+ "           and (CA.PROCESSBUSINESSUNIT_ID = ? or\n"
					+ "               CA.INTERNALPROCESSINGBU_ID = ? or\n"
					+ "               (CA.ALLOWALLINTERNALBU = 'Y' and exists\n"
					+ "                (select 1\n" + "                    from INTERNALBUACTIVITIES IBUA\n"
					+ "                   where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n"
					+ "                     and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID\n"
					+ "                     and IBUA.INTERNALPROCESSINGBU_ID = ?))))";
			// Counts only soil-weighed rows active today, with the inactive date strictly after
			// today, whose weighing category is itself active.
			String sqlStatement = "select 1\n" + "  from WEIGHINGCATEGPERCUSTOMER WCC\n"
					+ "  join WEIGHINGCATEGORY WC\n" + "    on WC.WEIGHINGCATEGORY_ID = WCC.WEIGHINGCATEGORY_ID\n"
					+ " where WCC.CUSTOMER_ID = ?\n" + "   and WCC.WEIGHTSOILED = 'Y'\n"
					+ "   and WCC.DATEACTIVE <= ?\n" + "   and WCC.DATEINACTIVE > ?\n"
					+ "   and WC.ACTIVE = 'Y'\n" + (hasInternalCalc ? conditionForInternalCalc : "");

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, now);
			// index stays at 3 after the second date; the module branch first moves it to 4 and
			// then binds the current business unit to parameters 4, 5 and 6, one for each
			// placeholder in the extra clause.
			stmt.setDate(index, now);
			if(hasInternalCalc) {
				index++;
				long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
				stmt.setLong(index++, currentBusinessUnitID);
				stmt.setLong(index++, currentBusinessUnitID);
				stmt.setLong(index, currentBusinessUnitID);
			}
			rs = stmt.executeQuery();
			// Only the existence of a row matters; errors are reported and answered with false.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}

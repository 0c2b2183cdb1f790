package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Transactions on a wearer's garment budget (WEARERBUDGETTRANSACTION): budget and reservation changes with the running actual budget and reserved amount.
 */
@Repository
public class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> {

	public PDWearerBudgetTransaction() {
		// There are 13 columns, matching getParams(13), in create's bind order and
		// readDataIntoObject's read order.
		TABLE_FIELDS = "WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, BUDGETADJUSTMENT, ORIGIN, PRODUCT_ID, RESERVEDADJUSTMENT, TRANSACTIONDATE, WEAREREMPLOYMENT_ID, WEBUSER_ID, WORKORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEARERBUDGETTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		STORE = "update WEARERBUDGETTRANSACTION set ACTUALBUDGET = ?, ACTUALRESERVED = ?, BUDGETADJUSTMENT = ?, ORIGIN = ?, PRODUCT_ID = ?, RESERVEDADJUSTMENT = ?, TRANSACTIONDATE = ?, WEAREREMPLOYMENT_ID = ?, WEBUSER_ID = ?, WORKORDERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERBUDGETTRANSACTION_ID = ?";
		REMOVE = "delete from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		TABLENAME = "WEARERBUDGETTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, WearerBudgetTransaction obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "WEARERBUDGETTRANSACTION"));
		BillingSql.bind(stmt, obj.getID(), obj.getActualBudget(), obj.getActualReserved(), obj.getBudgetAdjustment(), obj.getOrigin(), PDRowSupport.id(obj.getProduct()), obj.getReservedAdjustment(), obj.getTransactionDate(), PDRowSupport.id(obj.getWearerEmployment()), PDRowSupport.id(obj.getWebUser()), obj.getWorkWorderNumber(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WearerBudgetTransaction obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getActualBudget(), obj.getActualReserved(), obj.getBudgetAdjustment(), obj.getOrigin(), PDRowSupport.id(obj.getProduct()), obj.getReservedAdjustment(), obj.getTransactionDate(), PDRowSupport.id(obj.getWearerEmployment()), PDRowSupport.id(obj.getWebUser()), obj.getWorkWorderNumber(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerBudgetTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerBudgetTransaction obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setActualBudget(rs.getInt(idx++));
		obj.setActualReserved(rs.getInt(idx++));
		obj.setBudgetAdjustment(rs.getInt(idx++));
		obj.setOrigin(rs.getByte(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setReservedAdjustment(rs.getInt(idx++));
		// Read as a timestamp so the time of day counts when ordering transactions.
		obj.setTransactionDate(rs.getTimestamp(idx++));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setWebUser(PDRowSupport.ref(rs, idx++, WEBUser::new));
		obj.setWorkWorderNumber(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Origin of the yearly budget given to the wearers. */
	public static final byte ORIGIN_ANNUAL_BUDGET = 1;
	/** Origin of a budget used by issuing garments. */
	public static final byte ORIGIN_ISSUE = 3;
	/** Origin of the budget moved from a former employment of the wearer. */
	public static final byte ORIGIN_MOVED = 5;

	/**
	 * The latest date wins, and the highest ID breaks ties within the same timestamp, so the
	 * running totals come from the newest row.
	 */
	private static final String LAST_TRANSACTION = "select ACTUALBUDGET, ACTUALRESERVED from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ?"
			+ " order by TRANSACTIONDATE desc, WEARERBUDGETTRANSACTION_ID desc";

	/**
	 * Gives the yearly budget of the wearer function to every active employment of the plant's
	 * customers that use the wearer garments budget and got none this year; without
	 * KEEPWEARERBUDGET the remaining budget of last year is dropped.
	 */
	public void processWearerBudget(PlantProcess plantProcess) throws ServerArchipelException {
		LocalDate today = LocalDate.now();
		// January 1 at 00:00 of the current year, in the server's default time zone.
		Timestamp yearStart = Timestamp.valueOf(today.withDayOfYear(1).atStartOfDay());
		// The not exists on an annual transaction since yearStart lets the job run many times a
		// year and give the budget once. A wearer inactive from today still gets it.
		List<Object[]> employments = BillingSql.list("select WE.WEAREREMPLOYMENT_ID, WF.ANNUALWEARERBUDGET, WF.KEEPWEARERBUDGET from WEAREREMPLOYMENT WE"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID"
				+ " where C.USEWEARERGARMENTSBUDGET = 'Y' and C.DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?) and WF.ANNUALWEARERBUDGET > 0 and (W.DATEINACTIVE is null or W.DATEINACTIVE >= ?)"
				+ " and not exists (select 1 from WEARERBUDGETTRANSACTION WBT where WBT.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WBT.ORIGIN = ?"
				+ " and WBT.TRANSACTIONDATE >= ?)",
				rs -> new Object[] { rs.getLong(1), rs.getInt(2), "Y".equals(rs.getString(3)) }, plantProcess.getPlant().getID(),
				Date.valueOf(today), ORIGIN_ANNUAL_BUDGET, yearStart);
		for (Object[] row : employments) {
			long wearerEmploymentID = (Long) row[0];
			// An employment without transactions starts from budget 0 and reserved 0.
			int[] last = lastTransaction(wearerEmploymentID);
			int annual = (Integer) row[1];
			WearerBudgetTransaction wbt = new WearerBudgetTransaction();
			wbt.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
			wbt.setTransactionDate(PDRowSupport.now());
			wbt.setOrigin(ORIGIN_ANNUAL_BUDGET);
			// Example with annual 500 and last budget 120. With KEEPWEARERBUDGET the adjustment is
			// 500 and the budget becomes 620. Without it the adjustment is 380 and the budget
			// becomes 500; a last budget of -50 gives 550 and also ends at 500.
			wbt.setBudgetAdjustment((Boolean) row[2] ? annual : annual - last[0]);
			wbt.setActualBudget(last[0] + wbt.getBudgetAdjustment());
			// The reserved amount is carried over unchanged.
			wbt.setActualReserved(last[1]);
			// The list is read in full before the first insert, so new rows do not change which
			// employments are processed.
			create(wbt);
		}
	}

	/** Moves the budget transactions of the former employment to the new employment of the wearer. */
	public void moveWearerBudget(long oldWearerEmploymentID, long newWearerEmploymentID) throws ServerArchipelException {
		// All rows move, with their running totals as they were. The old employment keeps none.
		BillingSql.update("update WEARERBUDGETTRANSACTION set WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?",
				newWearerEmploymentID, getSysUserID(), PDRowSupport.now(), oldWearerEmploymentID);
	}

	/**
	 * Records the budget used by issuing the quantity of the product: the budget value of the
	 * garments is taken from the actual budget; an issue for an order (work order number given)
	 * also frees the budget reserved for it. Unique issues record one garment at a time.
	 */
	public void updateBudgetForIssue(long wearerEmploymentID, long productID, long workOrderNumber, int wearerGarmentBudgetValue, int actualBudget,
			int actualReserved, int quantity, boolean issueUnique) throws ServerArchipelException {
		// A unique issue counts one garment whatever the quantity.
		int garments = issueUnique ? 1 : quantity;
		// Example: 3 garments at 40 each uses 120.
		int used = garments * wearerGarmentBudgetValue;
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();
		wbt.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
		wbt.setProduct(new Product(productID));
		wbt.setTransactionDate(PDRowSupport.now());
		wbt.setOrigin(ORIGIN_ISSUE);
		wbt.setBudgetAdjustment(-used);
		// Nothing stops the actual budget from going below zero.
		wbt.setActualBudget(actualBudget - used);
		if (workOrderNumber > 0) {
			wbt.setWorkWorderNumber(workOrderNumber);
			// Frees no more than is reserved. For example, with 120 used and 80 reserved, the
			// adjustment is -80 and the new reserved amount is 0.
			wbt.setReservedAdjustment(-Math.min(used, actualReserved));
		}
		wbt.setActualReserved(actualReserved + wbt.getReservedAdjustment());
		create(wbt);
	}

	public int getNumberWearerBudgetTransRecords(long wearerEmploymentID) throws ServerArchipelException {
		// The count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ?", wearerEmploymentID);
	}

	/** @return the actual budget and reserved amount after the employment's last transaction */
	private int[] lastTransaction(long wearerEmploymentID) throws ServerArchipelException {
		int[] last = BillingSql.first(LAST_TRANSACTION, rs -> new int[] { rs.getInt(1), rs.getInt(2) }, wearerEmploymentID);
		return last == null ? new int[2] : last;
	}
}

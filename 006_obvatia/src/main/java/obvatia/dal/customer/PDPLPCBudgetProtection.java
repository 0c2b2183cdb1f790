/*
 * Persists the budget protection settings of a customer product line in PLPCBUDGETPROTECTION, one
 * row per product line keyed by PRODUCTLISTPERCUSTOMER_ID, and adds queries around that table. The
 * constructor fills the inherited SQL strings. create, store and loadInfo bind or read values in
 * TABLE_FIELDS column order through the shared bind and readDataIntoObject, so writing and reading
 * stay aligned. Boolean flags are stored as "Y"/"N" text and read back as true only for exactly
 * "Y". The extra public methods run their own statements on the transaction's connection and pass
 * any failure to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCBudgetProtection extends PersistenceDelegate<PLPCBudgetProtection> {

	public PDPLPCBudgetProtection() {
		// This column order is the contract for bind and readDataIntoObject: position 1 is the key
		// and positions 2 to 15 follow bind's order. Adding a column means changing this string,
		// the count passed to getParams, STORE, bind and readDataIntoObject together.
		TABLE_FIELDS = "PRODUCTLISTPERCUSTOMER_ID, MMPSPECIFICPERCENTAGE, MLPSPECIFICPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, GARMENTLOSSPERCENTAGE, MERCHANDISEBUYOUT, GARMENTEMBLEM, MATERIALLOSSPERCENTAGE, MBYOPPERCENTAGE, MATERIALMAINTENANCEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ?";
		CREATE = "insert into PLPCBUDGETPROTECTION (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		// STORE lists the same 14 non-key columns in bind's order and puts the key last, which is
		// why store binds the ID after bind returns.
		STORE = "update PLPCBUDGETPROTECTION set MMPSPECIFICPERCENTAGE = ?, MLPSPECIFICPERCENTAGE = ?, GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, GARMENTLOSSPERCENTAGE = ?, MERCHANDISEBUYOUT = ?, GARMENTEMBLEM = ?, MATERIALLOSSPERCENTAGE = ?, MBYOPPERCENTAGE = ?, MATERIALMAINTENANCEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBudgetProtection obj, long sysUserID) throws Exception {
		// No ID is generated here. The key is the product line's own ID, so obj must already carry
		// it when create is called.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// With idx at 2, bind fills parameters 2 to 15, matching the 15 placeholders of CREATE.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBudgetProtection obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row means the key does not exist. It is reported as an
		// SQLException with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 14 non-key columns starting at idx and returns the next free index. create starts
	 * at 2 and ends at 16; store starts at 1 and ends at 15, which is the key's slot in STORE. The
	 * timestamp comes from the clock at bind time, not from the object.
	 */
	private int bind(PreparedStatement stmt, PLPCBudgetProtection obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getMmpSpecificPercentage());
		stmt.setDouble(idx++, obj.getMlpSpecificPercentage());
		// Flags are written as "Y" or "N". readDataIntoObject maps anything other than "Y",
		// including NULL, back to false.
		stmt.setString(idx++, obj.isGarmentSetup() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentLoss() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentRepair() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getGarmentLossPercentage());
		stmt.setString(idx++, obj.isMerchandiseBuyout() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentEmblem() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getMaterialLossPercentage());
		stmt.setDouble(idx++, obj.getMBYOPercentage());
		stmt.setDouble(idx++, obj.getMaterialMaintenancePercentage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBudgetProtection obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				// A missing row raises the same vendor code 1403 that a failed store raises.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key, which obj already holds, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCBudgetProtection obj, int idx) throws SQLException {
		obj.setMmpSpecificPercentage(rs.getDouble(idx++));
		obj.setMlpSpecificPercentage(rs.getDouble(idx++));
		obj.setGarmentSetup("Y".equals(rs.getString(idx++)));
		obj.setGarmentMaintenance("Y".equals(rs.getString(idx++)));
		obj.setGarmentLoss("Y".equals(rs.getString(idx++)));
		obj.setGarmentRepair("Y".equals(rs.getString(idx++)));
		obj.setGarmentLossPercentage(rs.getDouble(idx++));
		obj.setMerchandiseBuyout("Y".equals(rs.getString(idx++)));
		obj.setGarmentEmblem("Y".equals(rs.getString(idx++)));
		obj.setMaterialLossPercentage(rs.getDouble(idx++));
		obj.setMBYOPercentage(rs.getDouble(idx++));
		obj.setMaterialMaintenancePercentage(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTLISTPERCUSTOMER_ID.
	 */
	private PLPCBudgetProtection readRow(ResultSet rs) throws SQLException {
		PLPCBudgetProtection obj = new PLPCBudgetProtection(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The budget protection of the customer product line, or null when it has none.
	 */
	public PLPCBudgetProtection getPLPCBudgetProtection(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Runs the same query as LOAD directly, so a missing row returns null instead of
			// raising the exception that loadInfo throws.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Returning from inside try still runs finally, so the result set and statement
				// are closed.
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matches, or when ExceptionHandlerServer.handle returns instead of
		// throwing.
		return null;
	}

	/**
	 * Stores the budget protection the route assistant sent for the customer product line,
	 * creating it when the line has none.
	 */
	public void updatePLPCLinenBudgetProtectionForRouteAssistant(long plpcID, PLPCBudgetProtection budgetProtection) throws ServerArchipelException {
		if (budgetProtection == null) {
			return;
		}
		// The row key is the product line ID, so the incoming object is rekeyed to plpcID before
		// the choice between insert and update.
		budgetProtection.setID(plpcID);
		// The existing row is read only to choose between createInfo and storeInfo; its values are
		// discarded.
		if (getPLPCBudgetProtection(plpcID) == null) {
			createInfo(budgetProtection);
		} else {
			storeInfo(budgetProtection);
		}
	}

	/**
	 * The specific material maintenance (component 1) and material loss (component 2)
	 * percentages of the customer's product lines, as budget protection prices of their product
	 * and size.
	 */
	public List<CustomerBgProtectionPrice> getPLPCMaterialProtectionPercentage(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerBgProtectionPrice> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.DATEACTIVE, PBP.MMPSPECIFICPERCENTAGE, PBP.MLPSPECIFICPERCENTAGE "
					+ " from PLPCBUDGETPROTECTION PBP join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PBP.PRODUCTLISTPERCUSTOMER_ID "
					+ " where PLPC.CUSTOMER_ID = ? order by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each joined row yields up to two prices: component 1 from column 5
				// (MMPSPECIFICPERCENTAGE) and component 2 from column 6 (MLPSPECIFICPERCENTAGE).
				for (int component = 1; component <= 2; component++) {
					double percentage = rs.getDouble(component == 1 ? 5 : 6);
					// A zero percentage, which includes NULL as read by getDouble, produces no
					// price. A row with 2.5 and 0 gives one component-1 price of 2.5, and a row
					// with both at 0 gives none.
					if (percentage != 0) {
						// The price ID is the negated product line ID, so both components built
						// from one row carry the same ID.
						CustomerBgProtectionPrice price = new CustomerBgProtectionPrice(-rs.getLong(1));
						price.setCustomerID(customerID);
						price.setProduct(new Product(rs.getLong(2)));
						price.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
						// The product line's DATEACTIVE becomes the price's start date.
						price.setStartDate(rs.getDate(4));
						price.setPriceComponent(component);
						price.setPrice(percentage);
						result.add(price);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Clears the specific material maintenance and/or loss percentages of the budget protection of
	 * all customer product lines of the product.
	 */
	public void clearSpecificPercentagesForProduct(long productID, boolean maintenance, boolean loss) throws ServerArchipelException {
		// With both flags false the set clause would be empty and the statement invalid, so
		// nothing is run.
		if (!maintenance && !loss) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			// Maintenance alone gives "set PB.MMPSPECIFICPERCENTAGE = 0", and both flags give "set
			// PB.MMPSPECIFICPERCENTAGE = 0, PB.MLPSPECIFICPERCENTAGE = 0"; the comma appears only
			// when both are set. The subselect filters on PRODUCT_ID alone, so matching rows of
			// every customer are updated.
			stmt = Transaction.getConnection().prepareStatement("update PLPCBUDGETPROTECTION PB set "
					+ (maintenance ? "PB.MMPSPECIFICPERCENTAGE = 0" : "") + (maintenance && loss ? ", " : "") + (loss ? "PB.MLPSPECIFICPERCENTAGE = 0" : "")
					+ " where PB.PRODUCTLISTPERCUSTOMER_ID in (select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = ?)");
			stmt.setLong(1, productID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}

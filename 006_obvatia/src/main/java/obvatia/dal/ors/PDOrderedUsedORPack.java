/*
 * Maps rows of the ORDEREDUSEDORPACK table to OrderedUsedORPack objects for the
 * PersistenceDelegate base class. The constructor fixes the SQL texts. create, store and loadInfo
 * bind or read the columns in TABLE_FIELDS order. readDataIntoObject is the one column reader,
 * shared by loadInfo, getCollection and the web-user lookup. The remaining methods run their own
 * statements through BillingSql: one sets EMAILSTATUS, one resolves the servicing business unit,
 * and one finds an open record.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * OR packs reported as used by web users, to be replaced (PROCESSSTATUS) and confirmed by e-mail (EMAILSTATUS).
 */
@Repository
public class PDOrderedUsedORPack extends PersistenceDelegate<OrderedUsedORPack> {

	public PDOrderedUsedORPack() {
		// The column order here is the contract for the whole class: CREATE binds 18 values in
		// this order and readDataIntoObject reads columns 1 to 18 in it. Adding a column means
		// changing getParams, both bind calls and the reader together.
		TABLE_FIELDS = "ORDEREDUSEDORPACK_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, UNIQUEITEMID, WEBUSER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, IMPORTDATE, ORPACKIDCODE, ORSERVICINGBU_ID, PROCESSSTATUS, USAGEDATE, INPUTSTRING, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ORDEREDUSEDORPACK (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		LOAD = "select " + TABLE_FIELDS + " from ORDEREDUSEDORPACK where ORDEREDUSEDORPACK_ID = ?";
		// STORE sets every column except the key and puts the key in the last placeholder, so
		// store binds obj.getID() last, as the 18th value.
		STORE = "update ORDEREDUSEDORPACK set DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, UNIQUEITEMID = ?, WEBUSER_ID = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, DEPARTMENT_ID = ?, IMPORTDATE = ?, ORPACKIDCODE = ?, ORSERVICINGBU_ID = ?, PROCESSSTATUS = ?, USAGEDATE = ?, INPUTSTRING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDEREDUSEDORPACK_ID = ?";
		REMOVE = "delete from ORDEREDUSEDORPACK where ORDEREDUSEDORPACK_ID = ?";
		TABLENAME = "ORDEREDUSEDORPACK";
	}

	@Override
	public long create(PreparedStatement stmt, OrderedUsedORPack obj, long sysUserID) throws Exception {
		// The new ID is written to the object before binding, so the caller finds it on obj as
		// well as in the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "ORDEREDUSEDORPACK"));
		// SYSTEMUSER_ID and TIMESTAMP come from sysUserID and PDRowSupport.now(), not from the
		// object, so the audit columns always show who wrote the row and when.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), obj.getUniqueItemID(), PDRowSupport.id(obj.getWebUser()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDeliveryPoint()), PDRowSupport.id(obj.getDepartment()), obj.getImportDate(), obj.getOrPackIDCode(), PDRowSupport.id(obj.getOrServicingBu()), obj.getProcessStatus(), obj.getUsageDate(), obj.getInputString(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, OrderedUsedORPack obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), obj.getUniqueItemID(), PDRowSupport.id(obj.getWebUser()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDeliveryPoint()), PDRowSupport.id(obj.getDepartment()), obj.getImportDate(), obj.getOrPackIDCode(), PDRowSupport.id(obj.getOrServicingBu()), obj.getProcessStatus(), obj.getUsageDate(), obj.getInputString(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no row has this ID. That case becomes an SQLException with
		// vendor code 1403, the same code loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrderedUsedORPack obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// Only the first row is read, and an unknown ID raises the same 1403 SQLException as
			// store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, OrderedUsedORPack obj, int idx) throws SQLException {
		// idx advances once per column and is returned, so a call that starts at 1 returns 19.
		obj.setID(rs.getLong(idx++));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		// getLong and getInt return 0 for SQL NULL, so a missing UNIQUEITEMID or PROCESSSTATUS
		// reaches the object as 0.
		obj.setUniqueItemID(rs.getLong(idx++));
		obj.setWebUser(PDRowSupport.ref(rs, idx++, WEBUser::new));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDeliveryPoint(PDRowSupport.ref(rs, idx++, DeliveryPoint::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setImportDate(rs.getTimestamp(idx++));
		obj.setOrPackIDCode(rs.getString(idx++));
		obj.setOrServicingBu(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setProcessStatus(rs.getInt(idx++));
		obj.setUsageDate(rs.getTimestamp(idx++));
		obj.setInputString(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<OrderedUsedORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria leave where null, and the select then returns every row. A null result
		// from getSQLWhere has the same effect.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<OrderedUsedORPack> list = new ArrayList<>();
		try {
			// The order by ID keeps the list order the same from one call to the next.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from ORDEREDUSEDORPACK" + (where == null ? "" : " where " + where) + " order by ORDEREDUSEDORPACK_ID");
			// Variables are bound only when a where clause was built, because without one the
			// statement has no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					OrderedUsedORPack obj = new OrderedUsedORPack();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Any failure, including one while reading rows, is passed to
			// ExceptionHandlerServer.handle. If handle returns, the list returned holds the rows
			// read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed here whether or not the query succeeded; the result set is
			// closed earlier by its try-with-resources.
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Marks the packs as confirmed by e-mail.
	 */
	public void updateEmailStatus(List<OrderedUsedORPack> orderedUsedORPacks) throws ServerArchipelException {
		// Each pack gets its own update call, and an empty list changes nothing. EMAILSTATUS is
		// not in TABLE_FIELDS, so readDataIntoObject never loads it back.
		for (OrderedUsedORPack pack : orderedUsedORPacks) {
			BillingSql.update("update ORDEREDUSEDORPACK set EMAILSTATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDEREDUSEDORPACK_ID = ?",
					getSysUserID(), PDRowSupport.now(), pack.getID());
		}
	}

	/**
	 * The business unit that services OR packs for the business unit: its ORSERVICINGBU_ID, or the
	 * business unit itself when none is set.
	 */
	public long getORServicingBUId(long businessUnitID) throws ServerArchipelException {
		// Example: if business unit 7 has ORSERVICINGBU_ID 12, the result is 12. If the query
		// yields zero or less, the result is 7 itself.
		long id = BillingSql.longValue("select ORSERVICINGBU_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", businessUnitID);
		return id > 0 ? id : businessUnitID;
	}

	/**
	 * The open (process status) record of the web user for the unique item, or null.
	 */
	public OrderedUsedORPack getOrderedUsedORPackIdForWebUser(long uniqueItemID, int processStatus, long webUserID) throws ServerArchipelException {
		// There is no order by, so when several rows match the web user, item and status, the
		// record returned is whichever row BillingSql.first receives first.
		return BillingSql.first("select " + getTableFields() + " from ORDEREDUSEDORPACK where UNIQUEITEM_ID = ? and PROCESSSTATUS = ? and WEBUSER_ID = ?", rs -> {
			OrderedUsedORPack pack = new OrderedUsedORPack();
			readDataIntoObject(rs, pack, 1);
			return pack;
		}, uniqueItemID, processStatus, webUserID);
	}
}

/*
 * Maps StockTransferHeader objects to STOCKTRANSFERHEADER rows and adds lookups of open transfers
 * for a push order or a purchase order. Create, store and loadInfo work through the SQL fields set
 * in the constructor. Every query path, including the private read used by the BillingSql lookups,
 * fills objects through readDataIntoObject in TABLE_FIELDS order. The order lookups only find
 * headers with CLOSED = 'N', so once a header is closed, the next push-order call creates a new
 * one.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Transfers of stock from one business unit to another, for a push order (work order) or a purchase order.
 */
@Repository
public class PDStockTransferHeader extends PersistenceDelegate<StockTransferHeader> {

	public PDStockTransferHeader() {
		// These ten columns are matched by getParams(10), by both bind calls and by
		// readDataIntoObject.
		TABLE_FIELDS = "STOCKTRANSFERHEADER_ID, SOURCEBUSINESSUNIT_ID, TARGETBUSINESSUNIT_ID, WORKORDER_ID, PURCHASEORDERHEADER_ID, STOCKROOM_ID, QUANTITYRECEIVED, CLOSED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKTRANSFERHEADER (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		STORE = "update STOCKTRANSFERHEADER set SOURCEBUSINESSUNIT_ID = ?, TARGETBUSINESSUNIT_ID = ?, WORKORDER_ID = ?, PURCHASEORDERHEADER_ID = ?, STOCKROOM_ID = ?, QUANTITYRECEIVED = ?, CLOSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERHEADER_ID = ?";
		REMOVE = "delete from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		TABLENAME = "STOCKTRANSFERHEADER";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferHeader obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the row and the returned object carry
		// the same ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSFERHEADER"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getSourceBusinessUnit()), PDRowSupport.id(obj.getTargetBusinessUnit()), obj.getWorkOrderID(), obj.getPurchaseOrderHeaderID(), obj.getStockRoomID(), obj.getQuantityReceived(), obj.isClosed(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferHeader obj, long sysUserID) throws Exception {
		// The nine set values come in STORE order, then the ID for the where clause as parameter
		// 10.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getSourceBusinessUnit()), PDRowSupport.id(obj.getTargetBusinessUnit()), obj.getWorkOrderID(), obj.getPurchaseOrderHeaderID(), obj.getStockRoomID(), obj.getQuantityReceived(), obj.isClosed(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferHeader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockTransferHeader obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setSourceBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setTargetBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setWorkOrderID(rs.getLong(idx++));
		obj.setPurchaseOrderHeaderID(rs.getLong(idx++));
		obj.setStockRoomID(rs.getLong(idx++));
		obj.setQuantityReceived(rs.getInt(idx++));
		// Only Y reads as closed. Null or any other value counts as open.
		obj.setClosed("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 1, this returns 11, the first column after the header's fields.
		return idx;
	}

	/**
	 * The open transfer of the push order, created (from the business unit that manages the
	 * processing stock room to the order's business unit) when there is none.
	 */
	public StockTransferHeader createOrUpdateStockTransferHeaderForPushOrder(WorkOrder workOrder) throws ServerArchipelException {
		// Only open headers of the work order are considered. If one exists, it is returned as
		// read and nothing is written.
		StockTransferHeader header = BillingSql.first("select " + TABLE_FIELDS + " from STOCKTRANSFERHEADER where WORKORDER_ID = ? and CLOSED = 'N'", this::read, workOrder.getID());
		if (header == null) {
			header = new StockTransferHeader();
			header.setWorkOrderID(workOrder.getID());
			// Without a processing stock room, the stock room ID is -1. That value is stored on
			// the header and used in the lookup below.
			long stockRoomID = workOrder.getProcessingStockRoom() == null ? -1 : workOrder.getProcessingStockRoom().getID();
			header.setStockRoomID(stockRoomID);
			long sourceBU = BillingSql.longValue("select MANAGEDBYBU_ID from STOCKROOM where STOCKROOM_ID = ?", stockRoomID);
			// Only a positive MANAGEDBYBU_ID becomes the source business unit; any other result
			// leaves the source null.
			header.setSourceBusinessUnit(sourceBU > 0 ? new BusinessUnit(sourceBU) : null);
			header.setTargetBusinessUnit(workOrder.getBusinessUnit());
			// The new header is written before it is returned.
			create(header);
		}
		return header;
	}

	/** The transfer, or null. */
	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderID) throws ServerArchipelException {
		// This reuses the LOAD statement, but a missing ID gives null here instead of the 1403
		// SQLException that loadInfo throws.
		return BillingSql.first(LOAD, this::read, stockTransferHeaderID);
	}

	/** The open transfer of the purchase order into the stock room for the business unit, or null. */
	public StockTransferHeader getStockTransferHeaderForPurchaseOrder(long businessUnitID, long stockRoomID, long purchaseOrderHeaderID) throws ServerArchipelException {
		// All three IDs and the open flag must match. Parameters follow the where clause, purchase
		// order first, not the method's argument order.
		return BillingSql.first("select " + TABLE_FIELDS + " from STOCKTRANSFERHEADER where PURCHASEORDERHEADER_ID = ? and STOCKROOM_ID = ? and TARGETBUSINESSUNIT_ID = ?"
				+ " and CLOSED = 'N'", this::read, purchaseOrderHeaderID, stockRoomID, businessUnitID);
	}

	/** Counts one more item received on the transfer. */
	public void updateQuantityReceivedForSDOPush(long stockTransferHeaderID) throws ServerArchipelException {
		// The increment is done in SQL, so the header does not need to be loaded first.
		BillingSql.update("update STOCKTRANSFERHEADER set QUANTITYRECEIVED = QUANTITYRECEIVED + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERHEADER_ID = ?",
				getSysUserID(), PDRowSupport.now(), stockTransferHeaderID);
	}

	private StockTransferHeader read(ResultSet rs) throws SQLException {
		// Each row gets a fresh object, read from column 1.
		StockTransferHeader obj = new StockTransferHeader();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}

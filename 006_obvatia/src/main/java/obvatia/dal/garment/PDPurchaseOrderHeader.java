/*
 * Persists purchase order headers through the SQL set in the constructor. It also adds the queries
 * and database procedure calls used around ordering: running a plant's stock delivery, importing
 * contract purchase orders, linking invoice lines to contract purchase orders, and exporting
 * orders. The export pair works together: getPOHForPosExport picks orders never exported or
 * changed since their export and loads their lines through pdPurchaseOrderLine.
 * updatePOHForPosExport then sets the export date and the timestamp to the same instant, which
 * keeps the order out of the next pick until another change moves its timestamp.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Purchase orders (PURCHASEORDERHEADER) of stock rooms at suppliers (or internal ones at a supplying stock room), with their lines in PURCHASEORDERLINE.
 */
@Repository
public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> {

	/**
	 * Loads the lines of each order picked in getPOHForPosExport.
	 */
	private PDPurchaseOrderLine pdPurchaseOrderLine;

	public PDPurchaseOrderHeader() {
		// These 37 columns are in a fixed order that CREATE, the binds in create and store, and
		// readDataIntoObject all follow; adding a column means changing every one of them and the
		// counts.
		TABLE_FIELDS = "PURCHASEORDERHEADER_ID, APPROVALDATE, APPROVALUSER_ID, BUSINESSUNIT_ID, CANCELDATE, CANCELUSER_ID, CONFIRMDATE, CONFIRMEDUSER_ID, CREATIONBUSINESSUNIT_ID, CURRENCY_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, EXPORTBATCHNUMBER, EXPORTDATE, EXPORTUSER_ID, FINEXPDATE, ORDERAMOUNT, ORDERDATE, ORDERTYPE, ORIGIN, PROCESSEDTOWORKORDER, PURCHASEORDERNUMBER, PURCHASEORDERTYPE, REMARK, SHIPTO, SHIPTOSTOCKROOM_ID, STATUS_ID, STOCKROOM_ID, SUPPLIER_ID, SUPPLYINGSTOCKROOM_ID, FIRSTRECEIVINGDATE, LASTRECEIVINGDATE, REQUESTEDDATE, ORDERUSER_ID, SHIPMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(37) must equal the number of columns in TABLE_FIELDS.
		CREATE = "insert into PURCHASEORDERHEADER (" + TABLE_FIELDS + ") values (" + getParams(37) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
		STORE = "update PURCHASEORDERHEADER set APPROVALDATE = ?, APPROVALUSER_ID = ?, BUSINESSUNIT_ID = ?, CANCELDATE = ?, CANCELUSER_ID = ?, CONFIRMDATE = ?, CONFIRMEDUSER_ID = ?, CREATIONBUSINESSUNIT_ID = ?, CURRENCY_ID = ?, CUSTOMER_LINK_ID = ?, DELIVERYPOINT_LINK_ID = ?, EXPORTBATCHNUMBER = ?, EXPORTDATE = ?, EXPORTUSER_ID = ?, FINEXPDATE = ?, ORDERAMOUNT = ?, ORDERDATE = ?, ORDERTYPE = ?, ORIGIN = ?, PROCESSEDTOWORKORDER = ?, PURCHASEORDERNUMBER = ?, PURCHASEORDERTYPE = ?, REMARK = ?, SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, STATUS_ID = ?, STOCKROOM_ID = ?, SUPPLIER_ID = ?, SUPPLYINGSTOCKROOM_ID = ?, FIRSTRECEIVINGDATE = ?, LASTRECEIVINGDATE = ?, REQUESTEDDATE = ?, ORDERUSER_ID = ?, SHIPMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERHEADER_ID = ?";
		REMOVE = "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
		TABLENAME = "PURCHASEORDERHEADER";
		// Locks the header row with for update and reads its last user and timestamp for the base
		// class.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderHeader obj, long sysUserID) throws Exception {
		// The new ID is fetched on the transaction's connection and set on the header before
		// binding, so it fills the first column and is returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "PURCHASEORDERHEADER"));
		BillingSql.bind(stmt, obj.getID(), obj.getApprovalDate(), obj.getApprovalUser_id(), PDRowSupport.id(obj.getBusinessUnit()), obj.getCancelDate(), obj.getCancelUser_id(), obj.getConfirmDate(), obj.getConfirmedUser_id(), PDRowSupport.id(obj.getCreationBusinessUnit()), PDRowSupport.id(obj.getCurrency()), PDRowSupport.id(obj.getCustomer()), obj.getDeliveryPointLinkId(), obj.getExportBatchnumber(), obj.getExportDate(), obj.getExportUser_id(), obj.getFinExpDate(), obj.getOrderAmount(), obj.getOrderDate(), obj.getOrdertype(), obj.getOrigin(), obj.isProcessedToWorkOrder(), obj.getPurchaseOrderNumber(), obj.getPurchaseorderType(), obj.getRemark(), obj.getShipTo(), PDRowSupport.id(obj.getShipToStockroom()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getSupplier()), PDRowSupport.id(obj.getSupplyingStockroom()), obj.getFirstReceivingDate(), obj.getLastReceivingDate(), obj.getRequestedDate(), obj.getOrderUser_id(), PDRowSupport.id(obj.getShipmentType()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderHeader obj, long sysUserID) throws Exception {
		// Same order as create without the leading ID, which goes last for the where clause: 36
		// set values plus the key make 37 placeholders.
		BillingSql.bind(stmt, obj.getApprovalDate(), obj.getApprovalUser_id(), PDRowSupport.id(obj.getBusinessUnit()), obj.getCancelDate(), obj.getCancelUser_id(), obj.getConfirmDate(), obj.getConfirmedUser_id(), PDRowSupport.id(obj.getCreationBusinessUnit()), PDRowSupport.id(obj.getCurrency()), PDRowSupport.id(obj.getCustomer()), obj.getDeliveryPointLinkId(), obj.getExportBatchnumber(), obj.getExportDate(), obj.getExportUser_id(), obj.getFinExpDate(), obj.getOrderAmount(), obj.getOrderDate(), obj.getOrdertype(), obj.getOrigin(), obj.isProcessedToWorkOrder(), obj.getPurchaseOrderNumber(), obj.getPurchaseorderType(), obj.getRemark(), obj.getShipTo(), PDRowSupport.id(obj.getShipToStockroom()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getSupplier()), PDRowSupport.id(obj.getSupplyingStockroom()), obj.getFirstReceivingDate(), obj.getLastReceivingDate(), obj.getRequestedDate(), obj.getOrderUser_id(), PDRowSupport.id(obj.getShipmentType()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderHeader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PurchaseOrderHeader obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setApprovalDate(rs.getDate(idx++));
		obj.setApprovalUser_id(rs.getLong(idx++));
		obj.setBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setCancelDate(rs.getDate(idx++));
		obj.setCancelUser_id(rs.getInt(idx++));
		obj.setConfirmDate(rs.getDate(idx++));
		obj.setConfirmedUser_id(rs.getInt(idx++));
		obj.setCreationBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setCurrency(PDRowSupport.ref(rs, idx++, Currency::new));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDeliveryPointLinkId(rs.getLong(idx++));
		obj.setExportBatchnumber(rs.getInt(idx++));
		obj.setExportDate(rs.getDate(idx++));
		obj.setExportUser_id(rs.getInt(idx++));
		obj.setFinExpDate(rs.getDate(idx++));
		obj.setOrderAmount(rs.getInt(idx++));
		obj.setOrderDate(rs.getDate(idx++));
		obj.setOrdertype(rs.getInt(idx++));
		obj.setOrigin(rs.getInt(idx++));
		// Only 'Y' counts as processed to a work order; null or any other value gives false.
		obj.setProcessedToWorkOrder("Y".equals(rs.getString(idx++)));
		obj.setPurchaseOrderNumber(rs.getLong(idx++));
		obj.setPurchaseorderType(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setShipTo(rs.getInt(idx++));
		obj.setShipToStockroom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setSupplier(PDRowSupport.ref(rs, idx++, Supplier::new));
		obj.setSupplyingStockroom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setFirstReceivingDate(rs.getDate(idx++));
		obj.setLastReceivingDate(rs.getDate(idx++));
		obj.setRequestedDate(rs.getDate(idx++));
		obj.setOrderUser_id(rs.getLong(idx++));
		obj.setShipmentType(PDRowSupport.ref(rs, idx++, ShipmentType::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Status type and code of a new purchase order, and of one sent (ordered) to the supplier. */
	private static final String STATUS_OF_CODE = "(select STATUS_ID from STATUS where STATUSTYPE = 'PO' and CODE = ?)";

	/** Runs the stock delivery of the plant in the database: 2 when all went well, 6 when some deliveries failed, 3 when all failed. */
	public void processStockDelivery(PlantProcess plantProcess) throws ServerArchipelException {
		// The procedure takes the plant ID and fills out parameters 2 and 3 with the processed and
		// failed counts.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_STOCKDELIVERY.PROCESSSTOCKDELIVERY(?, ?, ?)}")) {
			stmt.setLong(1, plantProcess.getPlant().getID());
			// Both out parameters must be registered before execute, or their values cannot be
			// read afterwards.
			stmt.registerOutParameter(2, Types.INTEGER);
			stmt.registerOutParameter(3, Types.INTEGER);
			stmt.execute();
			int processed = stmt.getInt(2);
			int failed = stmt.getInt(3);
			// The failed count decides first: processed 5 and failed 0 gives 2, processed 3 and
			// failed 2 gives 6, and processed 0 and failed 4 gives 3; with nothing processed and
			// nothing failed, the status is still 2.
			plantProcess.setStatus(failed == 0 ? 2 : processed > 0 ? 6 : 3);
		} catch (SQLException e) {
			// An SQL error skips setStatus and goes to the server exception handler, so the plant
			// process keeps the status it had.
			ExceptionHandlerServer.handle(e);
		}
	}

	/** Imports the contract purchase orders waiting in the database's import table. */
	public void processImportContractPurchaseOrder() throws SQLException {
		// Unlike processStockDelivery, this method lets SQL errors reach the caller unhandled.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_CONTRACTPO.IMPORTCONTRACTPURCHASEORDERS}")) {
			stmt.execute();
		}
	}

	/**
	 * Links the invoice line to the contract purchase order of its customer valid on the invoice
	 * date (the lowest number); returns 1 when one was found, else 0.
	 */
	public int getPurchaseOrder(InvoiceLine il) throws ServerArchipelException {
		InvoiceHeader ih = il.getInvoiceHeader();
		// The invoice date is bound twice, for the start and the expiration bounds, both
		// inclusive; contracts are found through the customers attached to them, and first keeps
		// only the lowest order number.
		Long cpoID = BillingSql.first("select CPO.CONTRACTPURCHASEORDER_ID from CONTRACTPURCHASEORDER CPO join CONTRACTCUSTOMER CC on CC.CONTRACT_ID = CPO.CONTRACT_ID"
				+ " where CC.CUSTOMER_LINK_ID = ? and CPO.STARTDATE <= ? and CPO.EXPIRATIONDATE >= ? order by CPO.PURCHASEORDERNUMBER", rs -> rs.getLong(1),
				ih.getCustomer().getID(), ih.getInvoiceDate(), ih.getInvoiceDate());
		if (cpoID == null) {
			return 0;
		}
		// Only the ID is set on the contract purchase order, and the invoice line is changed in
		// memory, not saved here.
		il.setContractPO(new ContractPurchaseOrder(cpoID));
		return 1;
	}

	/**
	 * The purchase orders to export to the financial system, with their status and lines: new
	 * orders not exported yet and orders changed (or cancelled) after their export.
	 */
	public ArrayList<PurchaseOrderHeader> getPOHForPosExport() throws ServerArchipelException {
		// Selects the header columns through getTableFields with the POH alias, followed by the
		// status type and code, which the mapper reads after the 37 header columns.
		ArrayList<PurchaseOrderHeader> list = BillingSql.list("select " + getTableFields("POH") + ", S.STATUSTYPE, S.CODE from PURCHASEORDERHEADER POH"
				+ " join STATUS S on S.STATUS_ID = POH.STATUS_ID where (POH.FINEXPDATE is null and S.CODE <> '50') or POH.FINEXPDATE < POH.TIMESTAMP"
				+ " order by POH.PURCHASEORDERNUMBER", rs -> {
					PurchaseOrderHeader poh = new PurchaseOrderHeader();
					// idx is 38 here, the first column after the header.
					int idx = readDataIntoObject(rs, poh, 1);
					// Replaces the ID-only status from readDataIntoObject with one that also
					// carries the type and code.
					poh.setStatus(new Status(poh.getStatus().getID(), rs.getString(idx), rs.getString(idx + 1)));
					return poh;
				});
		for (PurchaseOrderHeader poh : list) {
			// Runs one lines query per order, after the whole list has been read.
			poh.setAllPurchaseOrderLines(pdPurchaseOrderLine.loadAll(poh.getID()));
		}
		return list;
	}

	public void updatePOHForPosExport(long purchaseOrderHeaderID) throws ServerArchipelException {
		// One instant fills both FINEXPDATE and TIMESTAMP, so FINEXPDATE < TIMESTAMP is false
		// afterwards and the order is not picked again until a later change sets a newer
		// timestamp.
		Timestamp now = PDRowSupport.now();
		BillingSql.update("update PURCHASEORDERHEADER set FINEXPDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERHEADER_ID = ?", now, getSysUserID(), now,
				purchaseOrderHeaderID);
	}

	/** The internal purchase order of the stock transfer made for the (stock delivery) work order, or null. */
	public PurchaseOrderHeader getPOHForStockTransHeader(WorkOrder wo) throws ServerArchipelException {
		// Only the first matching transfer is used, and the header built from it carries just its
		// ID.
		return BillingSql.first("select INTERNALPURCHASEORDERHEADER_ID from STOCKTRANSFERHEADER where WORKORDER_ID = ? and INTERNALPURCHASEORDERHEADER_ID is not null",
				rs -> new PurchaseOrderHeader(rs.getLong(1)), wo.getID());
	}

	public Date getConfirmDateForPurchaseOrder(long purchaseOrderHeaderID) throws ServerArchipelException {
		// Null when no row matches or the confirm date is empty.
		return BillingSql.first("select CONFIRMDATE from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", rs -> rs.getDate(1), purchaseOrderHeaderID);
	}

	/** Marks the order exported (sent to the supplier) today by the current user; a new order becomes ordered (status 20). */
	public void updateStatusToExported(long purchaseOrderHeaderID) throws ServerArchipelException {
		// The same user is recorded both as the exporter and as the last one to change the row.
		long userID = getSysUserID();
		// Parameters bind in this order: export date, export user, code 10 into the first status
		// subquery, code 20 into the second, then user, timestamp and key. The export date is
		// today's date without a time, while TIMESTAMP gets the current moment.
		BillingSql.update("update PURCHASEORDERHEADER set EXPORTDATE = ?, EXPORTUSER_ID = ?, STATUS_ID = case when STATUS_ID = " + STATUS_OF_CODE + " then "
				+ STATUS_OF_CODE + " else STATUS_ID end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERHEADER_ID = ?", Date.valueOf(LocalDate.now()), userID, "10", "20",
				userID, PDRowSupport.now(), purchaseOrderHeaderID);
	}

	/** Marks the order sent by EDI exported, like one sent otherwise. */
	public void updateEDIPurchasingOrderHeaderAndLines(long purchaseOrderHeaderID) throws ServerArchipelException {
		// There is no separate EDI handling: the header gets exactly the same export update.
		updateStatusToExported(purchaseOrderHeaderID);
	}

	/** The first purchase order (ID and number) made for lines of the work order; one with number 0 when none. */
	public PurchaseOrderHeader getMinPurchaseOrderInfo(long workOrderID) throws ServerArchipelException {
		// Goes from the work order's lines to their purchase order lines and then their headers;
		// ordering by number makes first return the lowest.
		PurchaseOrderHeader poh = BillingSql.first("select POH.PURCHASEORDERHEADER_ID, POH.PURCHASEORDERNUMBER from PURCHASEORDERHEADER POH"
				+ " join PURCHASEORDERLINE POL on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID join WORKORDERLINE WOL on WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID"
				+ " where WOL.WORKORDER_ID = ? order by POH.PURCHASEORDERNUMBER", rs -> {
					PurchaseOrderHeader found = new PurchaseOrderHeader(rs.getLong(1));
					found.setPurchaseOrderNumber(rs.getLong(2));
					return found;
				}, workOrderID);
		// An empty header is returned instead of null, so callers can read it without a null
		// check.
		return poh == null ? new PurchaseOrderHeader() : poh;
	}
}

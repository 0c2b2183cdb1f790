/*
 * Persists purchase requests in the PURCHASEREQUEST table and reads them back, either one row by
 * id or as a filtered, sorted list. The list rows are enriched with supplier, product, size,
 * customer, ranking, stock and work-order data. The constructor hands the insert, update, delete,
 * single-row and lock SQL texts to the inherited delegate fields. create and store both go through
 * createOrStore, which binds parameters in the column order of those texts. getCollection runs
 * getSQLSelectAll plus criteria SQL from getSQLWhere, then issues extra per-row queries for
 * work-order use, supplier product details and internal stock. Removal paths first clear
 * references held by work order rows before requests are deleted, all on the connection from
 * Transaction.getConnection.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPurchaseRequest extends PersistenceDelegate<PurchaseRequest> {

	/**
	 * The SQL texts are built once here and stored in the inherited CREATE, STORE, REMOVE, LOAD
	 * and LOCK_AND_GET_UPD_INFO fields. The placeholder order in each text must match the binding
	 * order in createOrStore and loadInfo.
	 */
	public PDPurchaseRequest() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns one PurchaseRequest per joined row, ordered by supplier name, product code and size
	 * code. Referenced objects are built from their ids and partly filled from the same row.
	 * Columns are read strictly by position, so index must advance past every column of
	 * getSQLSelectAll even when a value is skipped. If an SQLException is handled before the list
	 * is created, the method returns null.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection belongs to the current transaction and is not closed here; only the
		// statements and result sets opened by this method are closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtSPbyID = null;
		PreparedStatement stmtSPbyCalculation = null;
		ResultSet rs = null;
		ResultSet rsSP = null;
		ArrayList al = null;
		boolean selectAlsoSupplierProduct = false;
		try {
			// The selectAlsoSupplierProduct flag is not a table column, so it is taken out of the
			// criteria before getSQLWhere turns the rest into SQL. As a side effect, the caller's
			// SelectionCriteria object loses this condition.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("selectAlsoSupplierProduct");
			if (co != null) {
				selectAlsoSupplierProduct = (Boolean) co.getValue();
				sc.removeCondition(co);
				// Looks up a supplier product directly by the id already stored on the request.
				stmtSPbyID = con.prepareStatement("select SP.SUPPLIERPRODUCT_ID,\r\n" +
																					"       SP.MINORDERQTY,\r\n" +
																					"       SP.BOXQUANTITY,\r\n" +
																					"       SP.SUPPLIERPRODUCTCODE\r\n" +
																					"  from SUPPLIERPRODUCT SP\r\n" +
																					" where SP.SUPPLIERPRODUCT_ID = ? ");
				// Used when the request has no supplier product id: it finds one through
				// PRODUCTSIZEPERSUPPRODUCT for the request's product, size and supplier.
				stmtSPbyCalculation = con.prepareStatement("select SP.SUPPLIERPRODUCT_ID,\r\n" +
																									 "       SP.MINORDERQTY,\r\n" +
																									 "       SP.BOXQUANTITY,\r\n" +
																									 "       SP.SUPPLIERPRODUCTCODE\r\n" +
																									 "  from PRODUCTSIZEPERSUPPRODUCT PSPSP, SUPPLIERPRODUCT SP\r\n" +
																									 " where SP.SUPPLIERPRODUCT_ID = PSPSP.SUPPLIERPRODUCT_ID\r\n" +
																									 "   and PSPSP.PRODUCT_ID = ?\r\n" +
																									 "   and PSPSP.SIZEDEFINITION_ID = ?\r\n" +
																									 "   and SP.SUPPLIER_ID = ? ");
			}
			// The base text already ends in an open WHERE clause, so extra criteria are joined
			// with AND.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement + " AND " + sqlWhere;
			sqlStatement = sqlStatement + " ORDER BY SUPPLIER.NAME, PRODUCT.CODE, SIZEDEFINITION.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			// The select text contains no placeholders itself, so the two language placeholders
			// come from the description joins ahead of the criteria. That is why they are bound
			// first and criteria binding starts at position 3.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null)
				doBindVariables(index++, stmt, sc);
			rs = stmt.executeQuery();
			// The initial capacity comes from the driver's fetch size; the list still grows as
			// rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				PurchaseRequest purchaserequest = new PurchaseRequest(rs.getLong(index++));
				purchaserequest.setStockRoom(new StockRoom(rs.getLong(index++)));
				// wasNull must be checked right after getLong, since getLong returns 0 for SQL
				// NULL. A missing supplier or customer therefore gives a null reference instead of
				// an object with id 0.
				long supplierID = rs.getLong(index++);
				purchaserequest.setSupplier(!rs.wasNull() ? new Supplier(supplierID) : null);
				purchaserequest.setProduct(new Product(rs.getLong(index++)));
				purchaserequest.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				long customerID = rs.getLong(index++);
				purchaserequest.setCustomer(!rs.wasNull() ? new Customer(customerID) : null);
				purchaserequest.setRequestedStock(rs.getLong(index++));
				purchaserequest.setRequestedDirectIssue(rs.getLong(index++));
				purchaserequest.setCalculatedOrder(rs.getLong(index++));
				purchaserequest.setQuantityOrder(rs.getLong(index++));
				purchaserequest.setRequestedDate(rs.getDate(index++));
				purchaserequest.setExpectedDeliveryDate(rs.getDate(index++));
				// Only the exact string "Y" counts as true; "N", any other value and NULL all read
				// as false.
				purchaserequest.setBestPrice("Y".equals(rs.getString(index++)));
				purchaserequest.setBestTerms("Y".equals(rs.getString(index++)));
				purchaserequest.setPurchasePrice(rs.getDouble(index++));
				purchaserequest.setSystemUserID(rs.getLong(index++));
				purchaserequest.setTimestamp(rs.getTimestamp(index++));
				String supplierName = rs.getString(index++);
				int supplierNumber = rs.getInt(index++);
				// Supplier name and number are read on every row to keep the column position in
				// step, but they are only applied when a supplier exists.
				if (purchaserequest.getSupplier() != null) {
					purchaserequest.getSupplier().setName(supplierName);
					purchaserequest.getSupplier().setSupplierNumber(supplierNumber);
				}
				purchaserequest.getProduct().setCode(rs.getString(index++));
				purchaserequest.getProduct().
						addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),
																								 rs.getString(index++)));
				purchaserequest.getSizeDefinition().setCode(rs.getString(index++));
				purchaserequest.getSizeDefinition().
						addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),
																								 rs.getString(index++)));
				String customerName = rs.getString(index++);
				long customerNumber = rs.getLong(index++);
				if (purchaserequest.getCustomer() != null) {
					purchaserequest.getCustomer().setName(customerName);
					purchaserequest.getCustomer().setNumber(customerNumber);
				}
				// Currency and quality grade are loaded in full through genericLoadInfo, costing
				// an extra lookup per row. The currency is kept only when a supplier exists and
				// its currency id is not NULL.
				long currencyID = rs.getLong(index++);
				if (purchaserequest.getSupplier() != null && !rs.wasNull()) {
					Currency currency = new Currency(currencyID);
					genericLoadInfo(currency);
					purchaserequest.getSupplier().setCurrency(currency);
				}
				long qualityGradeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
					genericLoadInfo(qualityGrade);
					purchaserequest.setRequestedGrade(qualityGrade);
				} else {
					purchaserequest.setRequestedGrade(null);
				}
				// Columns 28 to 30 (supplier type, supplying stockroom, supplier product id) are
				// only read for rows with a supplier. Otherwise index += 3 skips them, so priority
				// is still read from column 31.
				if (purchaserequest.getSupplier() != null) {
					purchaserequest.getSupplier().setSupplierType(rs.getInt(index++));
					long stockroomID = rs.getLong(index++);
					purchaserequest.getSupplier().setSupplyingStockroom(!rs.wasNull() ? new StockRoom(stockroomID) : null);
					long supplierproductID = rs.getLong(index++);
					purchaserequest.setSupplierProduct(!rs.wasNull() ? new SupplierProduct(supplierproductID) : null);

					// Only the first row of the lookup is used. If the lookup finds nothing, the
					// request keeps the id-only SupplierProduct from column 30, or null.
					if (selectAlsoSupplierProduct && (stmtSPbyID != null || stmtSPbyCalculation != null)) {
						int idx = 1;
						if (purchaserequest.getSupplierProduct() != null) {
							stmtSPbyID.setLong(idx, purchaserequest.getSupplierProduct().getID());
							rsSP = stmtSPbyID.executeQuery();
						} else {
							stmtSPbyCalculation.setLong(idx++, purchaserequest.getProduct().getID());
							stmtSPbyCalculation.setLong(idx++, purchaserequest.getSizeDefinition().getID());
							stmtSPbyCalculation.setLong(idx, purchaserequest.getSupplier().getID());
							rsSP = stmtSPbyCalculation.executeQuery();
						}
						if (rsSP.next()) {
							idx = 1;
							SupplierProduct supplierProduct = new SupplierProduct(rsSP.getLong(idx++));
							supplierProduct.setMinOrderQty(rsSP.getLong(idx++));
							supplierProduct.setBoxQuantity(rsSP.getLong(idx++));
							supplierProduct.setSupplierProductCode(rsSP.getString(idx));
							purchaserequest.setSupplierProduct(supplierProduct);
						}
					}
				} else {
					index += 3;
				}
				purchaserequest.setPriority(rs.getInt(index++));
				purchaserequest.setRequestType(rs.getInt(index++));
				purchaserequest.setPoApprovalType(rs.getInt(index++));
				// Each optional ranking or code uses an id column followed by a text column. When
				// the id is NULL, the text column is skipped with index++, so each pair always
				// advances by two.
				long anotherId = rs.getLong(index++);
				if (!rs.wasNull()) {
					ProductRanking pr = new ProductRanking(anotherId);
					pr.setRanking(rs.getString(index++));
					purchaserequest.getProduct().setProductRanking(pr);
				} else
					index++;
				anotherId = rs.getLong(index++);
				if (!rs.wasNull()) {
					MRPCode mrp = new MRPCode(anotherId);
					mrp.setCode(rs.getString(index++));
					purchaserequest.getProduct().setMrpCode(mrp);
				} else
					index++;
				anotherId = rs.getLong(index++);
				// The customer ranking is attached only when a customer exists and the ranking id
				// is not NULL; in every other case the text column is skipped.
				if (purchaserequest.getCustomer() != null && !rs.wasNull()) {
					CustomerRanking cr = new CustomerRanking(anotherId);
					cr.setRanking(rs.getString(index++));
					purchaserequest.getCustomer().setCustomerRanking(cr);
				} else
					index++;
				purchaserequest.getProduct().setShortDescription(rs.getString(index++));
				index++; //stockdefinitionperitem_id
				// This is 'Y' when at least one work order line or work order line emblem
				// references this request, as computed by the CASE column of the select.
				purchaserequest.setWorkOrderConnected(("Y".equals(rs.getString(index++))));
				// New and used quantities are sums over the reservation grades of the joined stock
				// definition, split by the grade's newgarment flag. Used grades must also have
				// defectitem 'N'. A request with no matching stock definition yields NULL sums,
				// which getLong returns as 0.
				purchaserequest.setQuantityStockNew(rs.getLong(index++));
				purchaserequest.setQuantityStockUsed(rs.getLong(index++));
				// The order form remark is read only when there is a supplier. The shipment type
				// id after it is always read, so its wasNull check refers to that column.
				if (purchaserequest.getSupplier() != null)
					purchaserequest.getSupplier().setOrderFormRemark(rs.getString(index++));
				else
					index++;
				anotherId = rs.getLong(index++);
				if (purchaserequest.getSupplier() != null)
					purchaserequest.getSupplier().setShipmentType(!rs.wasNull() ? new ShipmentType(anotherId) : null);
				purchaserequest.setQtyMinStockNew(rs.getLong(index++));
				purchaserequest.setQtyMaxStockNew(rs.getLong(index++));
				purchaserequest.setQtyMinStockUsed(rs.getLong(index++));
				purchaserequest.setQtyMaxStockUsed(rs.getLong(index++));
				// Runs one more query per row through isExternalOrderMakeUp, so a large result
				// costs one extra round trip per request.
				purchaserequest.setExternalOrderMakeUp(isExternalOrderMakeUp(purchaserequest.getID()));
				// Internal stock is computed only for suppliers of type 1 that have a supplying
				// stockroom and a supplier product. It is counted in that supplier's stockroom
				// rather than the request's own stockroom, for the requested grade.
				if (purchaserequest.getSupplierProduct() != null && purchaserequest.getSupplier() != null &&
						purchaserequest.getSupplier().getSupplyingStockroom() != null &&
						purchaserequest.getSupplier().getSupplierType() == 1)
					purchaserequest.getSupplierProduct().
							setQtyAvailableInternalStock(getAvailableStock(purchaserequest.getSupplier().getSupplyingStockroom(),
																														 purchaserequest.getProduct(),
																														 purchaserequest.getSizeDefinition(),
																														 purchaserequest.getRequestedGrade()));
				// Pending orders is the last column (51): ordered quantities minus direct-issue
				// ordered quantities over new-garment grades, for the request's stockroom, product
				// and size.
				purchaserequest.setQtyPendingOrder(rs.getLong(index++));
				al.add(purchaserequest);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// All closing happens inside one try, so a failure while closing any statement goes to
			// ExceptionHandlerServer instead of escaping the finally block.
			try {
				DbUtils.close(rs, stmt);
				if (rsSP != null) rsSP.close();
				if (stmtSPbyID != null) stmtSPbyID.close();
				if (stmtSPbyCalculation != null) stmtSPbyCalculation.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
		return al;
	}

	/**
	 * Returns stock on hand minus reserved and allocated quantities for one stockroom, product,
	 * size and grade. For example, 10 on hand, 3 reserved and 2 allocated give 5. A sum over no
	 * matching rows is SQL NULL, which getInt turns into 0. A handled failure also leaves the
	 * result at 0.
	 */
	private int getAvailableStock(StockRoom stockroom, Product product, SizeDefinition size, QualityGrade grade)
			throws ServerArchipelException {
		int availableStock = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select sum(NVL(SQ.QTYNONUNIQUE, 0) + NVL(SQ.QTYUNIQUE, 0) -\r\n" +
														"           NVL(SRPG.QTYNONUNIQUERESERVED, 0) -\r\n" +
														"           NVL(SRPG.QTYUNIQUERESERVED, 0) - NVL(PRA.QTYALLOCATED, 0))\r\n" +
														"  from STOCKDEFINITIONPERITEM SDPI\r\n" +
														"  join STOCKRESERVATIONPERGRADE SRPG\r\n" +
														"    on SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\r\n" +
														"  join STOCKQUANTITY SQ\r\n" +
														"    on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\r\n" +
														"  left outer join PURCHASEREQUESTALLOCATION PRA\r\n" +
														"    on SRPG.STOCKRESERVATIONPERGRADE_ID = PRA.STOCKRESERVATIONPERGRADE_ID\r\n" +
														" where SDPI.STOCKROOM_ID = ?\r\n" +
														"   and SDPI.PRODUCT_ID = ?\r\n" +
														"   and SDPI.SIZEDEFINITION_ID = ?\r\n" +
														"   and SRPG.QUALITYGRADE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, stockroom.getID());
			stmt.setLong(index++, product.getID());
			stmt.setLong(index++, size.getID());
			stmt.setLong(index, grade.getID());
			rs = stmt.executeQuery();
			if (rs.next())
				availableStock = rs.getInt(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return availableStock;

	}

	/**
	 * Returns true when at least one work order line with a default supplier references the
	 * request, either directly or through workorderlinepurchreq. decode maps a summed count of 0
	 * to 'N' and anything else to 'Y', so counts of 2 and 0 give 'Y'. The same id fills both
	 * placeholders, and a handled exception yields false.
	 */
	private boolean isExternalOrderMakeUp(long purchaseRequestId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select decode(sum(jj.aantal), 0, 'N', 'Y') result\n" +
					"  from (select count(1) aantal\n" +
					"          from workorderline wol\n" +
					"         where wol.purchaserequest_id = ? " +
					"          and wol.defaultsupplier_id is not null\n" +
					"        union (select count(1) aantal\n" +
					"                from workorderline wol, workorderlinepurchreq wolp\n" +
					"               where wolp.workorderline_id = wol.workorderline_id\n" +
					"                 and wolp.purchaserequest_id = ? " +
					"                 and wol.defaultsupplier_id is not null)) jj";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseRequestId);
			stmt.setLong(index++, purchaseRequestId);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return "Y".equals(rs.getString(1));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseRequest po) throws Exception {
		int index = 1;
		PurchaseRequest purchaserequest = po;
		stmt.setLong(1, purchaserequest.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			index = 2;
			long stockRoomId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setStockRoom(null);
			else
				purchaserequest.setStockRoom(new StockRoom(stockRoomId));
			long supplierId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setSupplier(null);
			else
				purchaserequest.setSupplier(new Supplier(supplierId));
			long productId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setProduct(null);
			else
				purchaserequest.setProduct(new Product(productId));
			long sizeDefinitionId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setSizeDefinition(null);
			else
				purchaserequest.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
			long customerId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setCustomer(null);
			else
				purchaserequest.setCustomer(new Customer(customerId));
			purchaserequest.setRequestedStock(rs.getLong(index++));
			purchaserequest.setRequestedDirectIssue(rs.getLong(index++));
			purchaserequest.setCalculatedOrder(rs.getLong(index++));
			purchaserequest.setQuantityOrder(rs.getLong(index++));
			purchaserequest.setRequestedDate(rs.getDate(index++));
			purchaserequest.setExpectedDeliveryDate(rs.getDate(index++));
			purchaserequest.setBestPrice("Y".equals(rs.getString(index++)));
			purchaserequest.setBestTerms("Y".equals(rs.getString(index++)));
			purchaserequest.setPurchasePrice(rs.getDouble(index++));
			purchaserequest.setSystemUserID(rs.getLong(index++));
			purchaserequest.setTimestamp(rs.getTimestamp(index++));
			// The requested grade is column 18, before priority, request type and approval type,
			// following the column order of getSQLSelectOneRecord.
			long requestedGradeId = rs.getLong(index++);
			if (rs.wasNull())
				purchaserequest.setRequestedGrade(null);
			else
				purchaserequest.setRequestedGrade(new QualityGrade(requestedGradeId));
			purchaserequest.setPriority(rs.getInt(index++));
			purchaserequest.setRequestType(rs.getInt(index++));
			purchaserequest.setPoApprovalType(rs.getInt(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds every column for either the INSERT or the UPDATE text; both list the same 21 data
	 * columns in the same order, so one binding sequence serves both. For create, a new id from
	 * getTableNextID is set on the object and bound as parameter 1, shifting the data to positions
	 * 2 to 22. For store, the data fills positions 1 to 21 and the id goes to 22 for the WHERE
	 * clause. Returns the new id, or 0 for store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
														boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		PurchaseRequest purchaserequest = (PurchaseRequest) po;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "PURCHASEREQUEST");
			} catch (Exception ex) {
				// A failure to get the next id is rethrown as an SQLException with a localized
				// message and the original exception as its cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			purchaserequest.setID(id);
			stmt.setLong(1, purchaserequest.getID());
			index++;
		}
		// Nullable references are bound with setNull(NUMERIC) instead of an id. index is advanced
		// after each if/else, so positions stay aligned whichever branch runs.
		if (purchaserequest.getStockRoom() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaserequest.getStockRoom().getID());
		index++;
		if (purchaserequest.getSupplier() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaserequest.getSupplier().getID());
		index++;
		if (purchaserequest.getProduct() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaserequest.getProduct().getID());
		index++;
		if (purchaserequest.getSizeDefinition() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaserequest.getSizeDefinition().getID());
		index++;
		if (purchaserequest.getCustomer() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, purchaserequest.getCustomer().getID());
		index++;
		stmt.setLong(index++, purchaserequest.getRequestedStock());
		stmt.setLong(index++, purchaserequest.getRequestedDirectIssue());
		stmt.setLong(index++, purchaserequest.getCalculatedOrder());
		stmt.setLong(index++, purchaserequest.getQuantityOrder());
		stmt.setDate(index++, purchaserequest.getRequestedDate());
		stmt.setDate(index++, purchaserequest.getExpectedDeliveryDate());
		stmt.setString(index++, purchaserequest.isBestPrice() ? "Y" : "N");
		stmt.setString(index++, purchaserequest.isBestTerms() ? "Y" : "N");
		stmt.setDouble(index++, purchaserequest.getPurchasePrice());
		// The stored user and time come from the caller's sysUserID and the current clock, not
		// from the object, so every save restamps the row.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, purchaserequest.getPriority());
		stmt.setInt(index++, purchaserequest.getRequestType());
		// The requested grade is bound without a null check, so a request must carry a grade
		// before it is saved; a null grade throws NullPointerException here.
		stmt.setLong(index++, purchaserequest.getRequestedGrade().getID());
		stmt.setInt(index++, purchaserequest.getPoApprovalType());
		if (purchaserequest.getSupplierProduct() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, purchaserequest.getSupplierProduct().getID());
		if (!createOperation)
			stmt.setLong(index++, po.getID()); // POReference
		int rows = stmt.executeUpdate();
		// For store, zero updated rows means the id no longer exists, and the same 1403
		// SQLException as in loadInfo is raised. For create, the row count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseRequest po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseRequest po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Builds the list query with 51 columns in the exact positions getCollection reads. In the
	 * FROM clause, the description joins from getCFsDescription come first. The text ends in an
	 * open WHERE clause that ties PRODUCT, SIZEDEFINITION and PRODUCTSIZE to the request. As a
	 * result, a request whose product and size pair has no PRODUCTSIZE row is not returned.
	 */
	private static String getSQLSelectAll() {
		String sqlStatement;
		sqlStatement = "select PURCHASEREQUEST_ID, PURCHASEREQUEST.STOCKROOM_ID, PURCHASEREQUEST.SUPPLIER_ID, " +
				" PURCHASEREQUEST.PRODUCT_ID, PURCHASEREQUEST.SIZEDEFINITION_ID, " +
				" PURCHASEREQUEST.CUSTOMER_ID, REQUESTEDSTOCK, " +
				" REQUESTEDDIRECTISSUE, " +
				" CALCULATEDORDER, QUANTITYTOORDER, REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE, " +
				" PURCHASEREQUEST.SYSTEMUSER_ID, PURCHASEREQUEST.TIMESTAMP, " +
				" SUPPLIER.NAME, SUPPLIER.SUPPLIERNUMBER, " +
				" PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, " +
				" SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, " +
				" CUSTOMER.NAME, CUSTOMER.CUSTOMERNUMBER, SUPPLIER.CURRENCY_ID, REQUESTEDGRADE_ID, " +
				"SUPPLIER.SUPPLIERTYPE, SUPPLIER.SUPPLYINGSTOCKROOM_ID, " +
				" PURCHASEREQUEST.SUPPLIERPRODUCT_ID, " +
				"PURCHASEREQUEST.PRIORITY, PURCHASEREQUEST.REQUESTTYPE, PURCHASEREQUEST.POAPPROVALTYPE, " +
				"PRODUCTRANKING.PRODUCTRANKING_ID, " +
				" PRODUCTRANKING.RANKING, MRPCODE.MRPCODE_ID, MRPCODE.CODE, CUSTOMERRANKING.CUSTOMERRANKING_ID, " +
				"CUSTOMERRANKING.RANKING, " +
				" PRODUCT.SHORTDESCRIPTION, SDI.STOCKDEFINITIONPERITEM_ID, " +
				" CASE " +
				" 				WHEN (SELECT COUNT(1) " +
				"          FROM WORKORDERLINE WOL " +
				"         WHERE WOL.PURCHASEREQUEST_ID = PURCHASEREQUEST.PURCHASEREQUEST_ID) " +
				"       + " +
				"       (SELECT COUNT(1) " +
				"          FROM WORKORDERLINEEMBLEM WOLE " +
				"         WHERE WOLE.PURCHASEREQUEST_ID = PURCHASEREQUEST.PURCHASEREQUEST_ID) = 0 " +
				"					 		THEN 'N' ELSE 'Y' END," +
				"(\n" +
				"select sum( nvl(srg.qtynonunique, 0) + nvl (sq.QtyNonUnique + sq.QtyUnique + sq.qtyuniquewithmodifications, 0 ) ) " +
				" from stockreservationpergrade  srg \n" +
				"left outer join stockquantity sq on sq.stockreservationpergrade_id=srg.stockreservationpergrade_id\n" +
				", qualitygrade qg\n" +
				"where srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n" +
				"and srg.qualitygrade_id=qg.qualitygrade_id\n" +
				"and qg.newgarment='Y'\n" +
				"),(\n" +
				"select sum( nvl(srg.qtynonunique, 0) + nvl (sq.QtyNonUnique + sq.QtyUnique + sq.qtyuniquewithmodifications, 0) ) from stockreservationpergrade  srg \n" +
				"left outer join stockquantity sq on sq.stockreservationpergrade_id=srg.stockreservationpergrade_id\n" +
				", qualitygrade qg\n" +
				"where srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n" +
				"and srg.qualitygrade_id=qg.qualitygrade_id\n" +
				"and qg.newgarment='N' and qg.defectitem='N'\n" +
				"), SUPPLIER.ORDERFORMREMARK , SUPPLIER.SHIPMENTTYPE_ID, " +
				" SDI.MINQTYNEW, SDI.MAXQTYNEW, SDI.MINQTYUSED, SDI.MAXQTYUSED," + "\n" +
				" (SELECT SUM(srg.QtyNonUniqueOrdered + srg.QtyUniqueOrdered - srg.QtyNonUniqueOrderedDirectIssue - srg.QtyUniqueOrderedDirectIssue) " + "\n" +
				" FROM StockReservationPerGrade srg, QualityGrade q " + "\n" +
				" where q.qualitygrade_id = srg.qualitygrade_id and q.newgarment = 'Y' \n" +
				" and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id and PURCHASEREQUEST.stockroom_id = sdi.stockroom_id \n" +
				" and sdi.product_id = PURCHASEREQUEST.product_id\n" +
				" and sdi.sizedefinition_id = PURCHASEREQUEST.sizedefinition_id)";

		// The stock definition is matched with NVL on customer id, so a request without a customer
		// matches a stock definition without a customer. Requests with no stock definition still
		// appear, with NULL minimum, maximum and stock columns.
		sqlStatement = sqlStatement + "from PURCHASEREQUEST " + getCFsDescription("PURCHASEREQUEST.PRODUCT_ID", "PRODUCT")
				+ getCFsDescription("PURCHASEREQUEST.SIZEDEFINITION_ID", "SIZEDEFINITION")

				+ "LEFT OUTER JOIN STOCKDEFINITIONPERITEM SDI " +
				"  ON SDI.PRODUCT_ID = PURCHASEREQUEST.PRODUCT_ID " +
				"  AND   SDI.STOCKROOM_ID=PURCHASEREQUEST.STOCKROOM_ID " +
				"  AND SDI.SIZEDEFINITION_ID=PURCHASEREQUEST.SIZEDEFINITION_ID " +
				"  AND NVL(SDI.CUSTOMER_ID, 0)=NVL(PURCHASEREQUEST.CUSTOMER_ID, 0)" +
				"left outer join SUPPLIER on PURCHASEREQUEST.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";
		// CUSTOMERRANKING is nested inside the customer outer join, so a missing ranking keeps the
		// customer and a missing customer keeps the request.
		sqlStatement = sqlStatement +

// De volgorde is belangrijk hierin
				"left outer join (CUSTOMER left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID) " +
				"on PURCHASEREQUEST.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
				"left outer join QUALITYGRADE on PURCHASEREQUEST.REQUESTEDGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID" + " "
				+
				", SIZEDEFINITION, PRODUCT " +
				"  left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID " +
				" left outer join MRPCODE on PRODUCT.MRPCODE_ID = MRPCODE.MRPCODE_ID " +
				", PRODUCTSIZE PS where PRODUCT.PRODUCT_ID = PURCHASEREQUEST.PRODUCT_ID AND  SIZEDEFINITION.SIZEDEFINITION_ID = PURCHASEREQUEST.SIZEDEFINITION_ID \r\n and PS.PRODUCT_ID = PRODUCT.PRODUCT_ID \r\n and PS.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \r\n";
		return sqlStatement;
	}

	/**
	 * The column order here fixes the positions loadInfo reads: requested grade at 18, then
	 * priority, request type and approval type.
	 */
	private static String getSQLSelectOneRecord() {
		return "select PURCHASEREQUEST_ID, STOCKROOM_ID, SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID, " +
				"CUSTOMER_ID, REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, CALCULATEDORDER, QUANTITYTOORDER, " +
				"REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE, " +
				"SYSTEMUSER_ID, TIMESTAMP, REQUESTEDGRADE_ID, PRIORITY, REQUESTTYPE, POAPPROVALTYPE, SUPPLIERPRODUCT_ID from PURCHASEREQUEST where PURCHASEREQUEST_ID = ?";
	}

	/**
	 * Takes 22 placeholders: the id followed by the same 21 columns that the update sets.
	 */
	private static String getSQLInsert() {
		return "insert into PURCHASEREQUEST (PURCHASEREQUEST_ID, STOCKROOM_ID, SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID, " +
				"CUSTOMER_ID, REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, CALCULATEDORDER, QUANTITYTOORDER, " +
				"REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE, " +
				"SYSTEMUSER_ID, TIMESTAMP, PRIORITY, REQUESTTYPE, REQUESTEDGRADE_ID, POAPPROVALTYPE, SUPPLIERPRODUCT_ID " +
				") values ( " + getParams(22) + ")";
	}

	private static String getSQLUpdate() {
		return "update PURCHASEREQUEST set STOCKROOM_ID = ?, SUPPLIER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, " +
				"CUSTOMER_ID = ?, REQUESTEDSTOCK = ?, REQUESTEDDIRECTISSUE = ?, CALCULATEDORDER = ?, QUANTITYTOORDER = ?, " +
				"REQUESTEDDATE = ?, EXPECTEDDELIVERYDATE = ?, BESTPRICE = ?, BESTTERMS = ?, PURCHASEPRICE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? , PRIORITY = ?, REQUESTTYPE = ?, REQUESTEDGRADE_ID = ?, POAPPROVALTYPE = ?, SUPPLIERPRODUCT_ID = ? " +
				" where PURCHASEREQUEST_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from PURCHASEREQUEST where PURCHASEREQUEST_ID = ? ";
	}

	/**
	 * Selects the stamping columns with FOR UPDATE, which locks the row for the rest of the
	 * transaction.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUEST where PURCHASEREQUEST_ID = ? for update ";
	}

	/**
	 * This is the column expression for sorting or filtering on qtyAvailableInternalStock. It
	 * refers to the SDI alias from getSQLSelectAll, so it only works inside that query. It counts
	 * stock in the supplier's supplying stockroom, and only for suppliers of type 1.
	 */
	private static String getSQLAvailableInternalStock() {
		String sqlAvailableInternalStock = "(select sum(NVL(SQ.QTYNONUNIQUE, 0) + NVL(SQ.QTYUNIQUE, 0) -\r\n" +
				"            NVL(SRPG.QTYNONUNIQUERESERVED, 0) -\r\n" +
				"            NVL(SRPG.QTYUNIQUERESERVED, 0) - NVL(PRA.QTYALLOCATED, 0))\r\n" +
				"  from PURCHASEREQUEST PR\r\n" +
				"  left outer join SUPPLIER SUP\r\n" +
				"    on PR.SUPPLIER_ID = SUP.SUPPLIER_ID\r\n" +
				"  left outer join STOCKDEFINITIONPERITEM SDPI\r\n" +
				"    on SDPI.PRODUCT_ID = PR.PRODUCT_ID\r\n" +
				"   and SDPI.STOCKROOM_ID = SUP.SUPPLYINGSTOCKROOM_ID\r\n" +
				"   and SDPI.SIZEDEFINITION_ID = PR.SIZEDEFINITION_ID\r\n" +
				"   and NVL(SDPI.CUSTOMER_ID, 0) = NVL(PR.CUSTOMER_ID, 0)\r\n" +
				"  left outer join STOCKRESERVATIONPERGRADE SRPG\r\n" +
				"    on (SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID and\r\n" +
				"       SRPG.QUALITYGRADE_ID = SRPG.QUALITYGRADE_ID)\r\n" +
				"  left outer join STOCKQUANTITY SQ \r\n" +
				"    on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\r\n" +
				"  left outer join PURCHASEREQUESTALLOCATION PRA\r\n" +
				"    on SRPG.STOCKRESERVATIONPERGRADE_ID = PRA.STOCKRESERVATIONPERGRADE_ID\r\n" +
				" where PR.STOCKROOM_ID = SDI.STOCKROOM_ID\r\n" +
				"   and PR.PRODUCT_ID = SDI.PRODUCT_ID\r\n" +
				"   and PR.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID\r\n" +
				"   and PR.REQUESTEDGRADE_ID =\r\n" +
				"       NVL(SRPG.QUALITYGRADE_ID, PR.REQUESTEDGRADE_ID)\r\n" +
				"   and SUP.SUPPLIERTYPE = 1 ) ";

		return sqlAvailableInternalStock;
	}

	/**
	 * Maps a criteria property name to the column or expression used in SQL built from
	 * SelectionCriteria. Names are compared case-sensitively, and an unknown name returns null.
	 * Some entries are computed expressions: supplier yields 'Y' for supplier type 1 and 'N'
	 * otherwise, and requestedGrade yields 'New' or 'Used' from the grade's newgarment flag.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("stockRoom"))
			return "PURCHASEREQUEST.STOCKROOM_ID";
		if (property.equals("requestedStock"))
			return "PURCHASEREQUEST.REQUESTEDSTOCK";
		if (property.equals("calculatedOrder"))
			return "PURCHASEREQUEST.CALCULATEDORDER";
		if (property.equals("quantityOrder"))
			return "PURCHASEREQUEST.QUANTITYTOORDER";
		if (property.equals("requestedDate"))
			return "PURCHASEREQUEST.REQUESTEDDATE";
		if (property.equals("expectedDeliveryDate"))
			return "PURCHASEREQUEST.EXPECTEDDELIVERYDATE";
		if (property.equals("bestPrice"))
			return "PURCHASEREQUEST.BESTPRICE";
		if (property.equals("bestTerms"))
			return "PURCHASEREQUEST.BESTTERMS";
		if (property.equals("purchasePrice"))
			return "PURCHASEREQUEST.PURCHASEPRICE";
		if (property.equals("requestedDirectIssue"))
			return "PURCHASEREQUEST.REQUESTEDDIRECTISSUE";
		if (property.equals("priority"))
			return "PURCHASEREQUEST.PRIORITY";
		if (property.equals("requestType"))
			return "PURCHASEREQUEST.REQUESTTYPE";
		if (property.equals("product_ranking"))
			return "PRODUCTRANKING.RANKING";
		if (property.equals("product_mrp_code"))
			return "MRPCODE.CODE";
		if (property.equals("customer_ranking"))
			return "CUSTOMERRANKING.RANKING";
		if (property.equals("supplier"))
			return "decode(SUPPLIER.SUPPLIERTYPE, 1, 'Y', 'N' )";
		if (property.equals("requestedGrade"))
			return "decode(QUALITYGRADE.NEWGARMENT, 'Y', 'New', 'Used' )";
		if (property.equals("requestedGradeCode"))
			return "QUALITYGRADE.CODE";
		// The SDI, PRODUCTRANKING, MRPCODE and QUALITYGRADE columns only exist in the joins of
		// getSQLSelectAll, so these properties suit only criteria applied to that query.
		if (property.equals("minstockqtynew"))
			return "SDI.MINQTYNEW";
		if (property.equals("maxstockqtynew"))
			return "SDI.MAXQTYNEW";
		if (property.equals("minstockqtyused"))
			return "SDI.MINQTYUSED";
		if (property.equals("maxstockqtyused"))
			return "SDI.MAXQTYUSED";
		if (property.equals("poApprovalType"))
			return "PURCHASEREQUEST.POAPPROVALTYPE";
		if (property.equals("SupplierProduct"))
			return "PURCHASEREQUEST.SUPPLIERPRODUCT_ID";
		if (property.equals("qtyAvailableInternalStock"))
			return getSQLAvailableInternalStock();
		// This is the same pending-order sum as the last column of getSQLSelectAll, wrapped in NVL
		// so a request without matching stock compares as 0.
		if (property.equals("qtyPendingOrders"))
			return
					"NVL ((SELECT SUM(srg.QtyNonUniqueOrdered + srg.QtyUniqueOrdered - \n" +
							"srg.QtyNonUniqueOrderedDirectIssue - srg.QtyUniqueOrderedDirectIssue) \n" +
							" FROM StockReservationPerGrade srg \n" +
							"JOIN QualityGrade q ON q.qualitygrade_id = srg.qualitygrade_id \n" +
							"JOIN StockDefinitionPerItem sdi ON sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id \n" +
							"AND PurchaseRequest.stockroom_id = sdi.stockroom_id \n" +
							"AND PurchaseRequest.product_id = sdi.product_id \n" +
							"AND PurchaseRequest.sizedefinition_id = sdi.sizedefinition_id \n" +
							"WHERE q.newgarment = 'Y'), 0)";
		return null;
	}

	/**
	 * Deletes every request matching the criteria, or every request when sc is null, since the
	 * base condition 0 = 0 then stands alone. References from workorderlineemblem rows are nulled
	 * first and stamped with the current user and time. Then the requests are removed on the same
	 * transaction connection.
	 */
	public void deleteRecords(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			String sqlTestForData = "select min(purchaserequest_id) from PURCHASEREQUEST " +
					"WHERE  0 = 0 ";
			if (sc != null)
				sqlTestForData = sqlTestForData + " AND " + getSQLWhere(sc);
			stmt = con.prepareStatement(sqlTestForData);
			if (sc != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			if (!rs.next())
				return;
			// The statement and result set are closed before stmt is reassigned, because the
			// finally block only closes the last ones assigned.
			DbUtils.close(stmt);
			DbUtils.close(rs);
			String sqlUpdateForNull = "update workorderlineemblem " +
					" set purchaserequest_id = null, " +
					"    systemuser_id = ?, timestamp = ? " +
					"where purchaserequest_id in (select purchaserequest_id from PURCHASEREQUEST " +
					"WHERE  0 = 0 ";
			if (sc != null)
				sqlUpdateForNull = sqlUpdateForNull + " AND " + getSQLWhere(sc);
			sqlUpdateForNull = sqlUpdateForNull + " ) ";
			stmt = con.prepareStatement(sqlUpdateForNull);
			// User and time take placeholders 1 and 2, so the criteria repeated inside the
			// subquery are bound from position 3.
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			if (sc != null)
				doBindVariables(3, stmt, sc);
			stmt.execute();
			DbUtils.close(stmt);

			// The delete has no leading placeholders, so criteria binding starts again at the
			// first position.
			String sqlStatement = "DELETE PURCHASEREQUEST WHERE  0 = 0 ";
			if (sc != null)
				sqlStatement = sqlStatement + " AND " + getSQLWhere(sc);
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null)
				doBindVariables(stmt, sc);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get unique PurchaseRequestID on Product, Sizedefinition, StockRoom Customer and/or supplier
	 */
	@Override
	public long getUnique(PurchaseRequest po) throws ServerArchipelException {
		// Finds an existing request with the same product, size, stockroom, customer, supplier and
		// priority. A null customer or supplier is matched with nvl(..., 0) = 0 and adds no
		// placeholder, so bind positions shift: with a customer and no supplier, customer is 4 and
		// priority 5. Returns -1 when nothing matches or after a handled error. With several
		// matches, the first row returned wins.
		PurchaseRequest purchaseRequest = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PURCHASEREQUEST_ID from PURCHASEREQUEST where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STOCKROOM_ID = ? ";
			if (purchaseRequest.getCustomer() == null)
				sqlStatement = sqlStatement + "and nvl(CUSTOMER_ID, 0) = 0 ";
			else
				sqlStatement = sqlStatement + "and CUSTOMER_ID = ? ";
			if (purchaseRequest.getSupplier() == null)
				sqlStatement = sqlStatement + "and nvl(SUPPLIER_ID, 0) = 0  ";
			else
				sqlStatement = sqlStatement + "and SUPPLIER_ID = ? ";
			sqlStatement = sqlStatement + "and PRIORITY = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseRequest.getProduct().getID());
			stmt.setLong(index++, purchaseRequest.getSizeDefinition().getID());
			stmt.setLong(index++, purchaseRequest.getStockRoom().getID());
			if (purchaseRequest.getCustomer() != null)
				stmt.setLong(index++, purchaseRequest.getCustomer().getID());
			if (purchaseRequest.getSupplier() != null)
				stmt.setLong(index++, purchaseRequest.getSupplier().getID());
			stmt.setInt(index++, purchaseRequest.getPriority());
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1L;
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1L;
	}

	/**
	 * Before you delete a purchaseRequest, null first all references to purchaserequest
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Clears purchase request references from work order line emblems and then from work order
		// lines, restamping user and time, so no such line still points at the id being removed.
		// The first statement is closed before stmt is reused, because finally only closes the
		// second.
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			String sqlStatement = "update workorderlineemblem " +
					" set purchaserequest_id = null, " +
					"    systemuser_id = ?, timestamp = ? " +
					"where purchaserequest_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.execute();
			DbUtils.close(stmt);

			sqlStatement = "update workorderline " +
					" set purchaserequest_id = null, " +
					"    systemuser_id = ?, timestamp = ? " +
					"where purchaserequest_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Passing false empties the lock text; passing true restores the SELECT ... FOR UPDATE text
	 * from getLockAndGetUpdateInfo. How a null value is treated is decided by the inherited
	 * delegate.
	 */
	public void setLockAndGetUpdateInfo(boolean notNull) {
		if (!notNull)
			LOCK_AND_GET_UPD_INFO = null;
		else
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}
}

/*
 * Persists aggregated supplier products, each tying a supplier model to a supplier product, and
 * answers lookups across the supplier tables. Single-row operations bind and read the six
 * TABLE_FIELDS columns in order, and getCollection reuses readDataIntoObject for each row matching
 * the selection criteria. The two getAllAggSupplierProductsForProductSize overloads share select.
 * That method joins from the product size link through the aggregated product size, the aggregated
 * product and the supplier product to the supplier. The overloads differ only in the extra
 * condition and bind values they append.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Aggregated supplier products (of a supplier model), whose sizes (AGGSUPPLIERPRODUCTSIZE) deliver laundry product sizes (PRODUCTSIZEPERSUPPRODUCT).
 */
@Repository
public class PDAggSupplierProduct extends PersistenceDelegate<AggSupplierProduct> {

	public PDAggSupplierProduct() {
		TABLE_FIELDS = "AGGSUPPLIERPRODUCT_ID, SUPPLIERMODEL_ID, SUPPLIERPRODUCT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into AGGSUPPLIERPRODUCT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
		STORE = "update AGGSUPPLIERPRODUCT set SUPPLIERMODEL_ID = ?, SUPPLIERPRODUCT_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
		TABLENAME = "AGGSUPPLIERPRODUCT";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProduct obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCT"));
		// Values follow TABLE_FIELDS order, and the model and product references are written as
		// their IDs by PDRowSupport.id.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getSupplierModel()), PDRowSupport.id(obj.getSupplierProduct()), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProduct obj, long sysUserID) throws Exception {
		// Binds the same values as create with the ID last for the WHERE clause. An update that
		// matches no row raises vendor code 1403.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getSupplierModel()), PDRowSupport.id(obj.getSupplierProduct()), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, AggSupplierProduct obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setSupplierModel(PDRowSupport.ref(rs, idx++, SupplierModel::new));
		obj.setSupplierProduct(PDRowSupport.ref(rs, idx++, SupplierProduct::new));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<AggSupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object gives no WHERE clause, so all rows are returned, ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<AggSupplierProduct> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from AGGSUPPLIERPRODUCT" + (where == null ? "" : " where " + where) + " order by AGGSUPPLIERPRODUCT_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					AggSupplierProduct obj = new AggSupplierProduct();
					// Each row is read from column 1, so the ID is read along with the other
					// fields.
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed here, because the result set is closed by its
			// try-with-resources block.
			DbUtils.close(stmt);
		}
		return list;
	}

	public boolean existSupplierProductsForSupplierModel(long supplierModelID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERPRODUCT where SUPPLIERMODEL_ID = ?", supplierModelID);
	}

	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long aggSupplierProductID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERORDERINGTERMS T join AGGSUPPLIERPRODUCTSIZE S on S.AGGSUPPLIERPRODUCTSIZE_ID = T.PARENT_ID where T.TERMSLEVEL = 3"
				+ " and S.AGGSUPPLIERPRODUCT_ID = ?", aggSupplierProductID);
	}

	public boolean hasPriceTermsLinkedToSupplierProductSizes(long aggSupplierProductID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS T join AGGSUPPLIERPRODUCTSIZE S on S.AGGSUPPLIERPRODUCTSIZE_ID = T.PARENT_ID where T.TERMSLEVEL = 3"
				+ " and S.AGGSUPPLIERPRODUCT_ID = ?", aggSupplierProductID);
	}

	/** Whether the supplier has an active aggregated product whose supplier product has modifications. */
	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		// Only active aggregated products count, and the modification check looks at the linked
		// supplier product.
		return BillingSql.exists("select 1 from AGGSUPPLIERPRODUCT ASP join SUPPLIERMODEL SM on SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID where SM.SUPPLIER_ID = ?"
				+ " and ASP.ACTIVE = 'Y' and exists (select 1 from SUPPLIERPRODUCTMODIFICATION SPM where SPM.SUPPLIERPRODUCT_ID = ASP.SUPPLIERPRODUCT_ID)", supplierID);
	}

	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria sc) throws ServerArchipelException {
		// Uses the same criteria, table and ordering as getCollection.
		return getCollection(sc);
	}

	/**
	 * The suppliers that deliver the product size through an active aggregated product size: only
	 * the given supplier when supplierID > 0.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate,
			long supplierID) throws ServerArchipelException {
		// The supplier ID is bound twice. A value of 0 or less makes the first test true and lists
		// every supplier, while 17 keeps only supplier 17.
		return select(productID, sizeDefinitionID, referenceDate, checkDate, " and (? <= 0 or S.SUPPLIER_ID = ?)", supplierID, supplierID);
	}

	/** The suppliers of the product size: only the external (or only the internal) ones. */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate,
			boolean forExternalSuppliers) throws ServerArchipelException {
		// True selects suppliers without a supplying stock room (external), and false selects
		// those with one (internal). The condition is appended as fixed SQL text with no bind
		// values.
		return select(productID, sizeDefinitionID, referenceDate, checkDate, " and (S.SUPPLYINGSTOCKROOM_ID is " + (forExternalSuppliers ? "" : "not ") + "null)");
	}

	private ArrayList<DTOSupplierPerProductSizes> select(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate, String condition, Object... extra)
			throws ServerArchipelException {
		// A null reference date means today.
		Date date = referenceDate == null ? Date.valueOf(LocalDate.now()) : referenceDate;
		// Bind order follows the query text: product, size definition, checkDate, the date twice
		// for the two window checks, then the caller's extra values for its condition.
		List<Object> params = new ArrayList<>(List.of(productID, sizeDefinitionID, checkDate, date, date));
		params.addAll(Arrays.asList(extra));
		return BillingSql.list("select S.SUPPLIER_ID, S.NAME, SP.SUPPLIERPRODUCT_ID, SP.SUPPLIERPRODUCTCODE, ASPS.AGGSUPPLIERPRODUCTSIZE_ID, S.SUPPLYINGSTOCKROOM_ID"
				+ " from PRODUCTSIZEPERSUPPRODUCT PSSP join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSSP.AGGSUPPLIERPRODUCTSIZE_ID"
				+ " join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = ASP.SUPPLIERPRODUCT_ID"
				+ " join SUPPLIER S on S.SUPPLIER_ID = SP.SUPPLIER_ID where PSSP.PRODUCT_ID = ? and PSSP.SIZEDEFINITION_ID = ? and ASPS.ACTIVE = 'Y'"
				+ " and (? = 'N' or ((S.DATEACTIVE is null or S.DATEACTIVE <= ?) and (S.DATEINACTIVE is null or S.DATEINACTIVE > ?)))" + condition + " order by S.NAME", rs -> {
					DTOSupplierPerProductSizes dto = new DTOSupplierPerProductSizes();
					dto.setSupplierID(rs.getLong(1));
					dto.setSupplierName(rs.getString(2));
					dto.setSupplierProductID(rs.getLong(3));
					dto.setSupplierProductCode(rs.getString(4));
					dto.setAggSupplierProductSizeID(rs.getLong(5));
					// The stock room ID is read only so that wasNull can tell whether it was null.
					// A null means the supplier is external, matching the condition used by the
					// boolean overload.
					rs.getLong(6);
					dto.setExternalSupplier(rs.wasNull());
					return dto;
				}, params.toArray());
	}
}

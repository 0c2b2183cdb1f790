/*
 * Persists supplier ordering terms in AGGSUPPLIERORDERINGTERMS, where TERMSLEVEL says which kind
 * of object PARENTID names, and answers existence checks on them. The three purchase-requisition
 * lookups differ only in the level they pass to forPurchaseRequisition. That method picks the
 * matching PURCHASEREQUISITION column through levelColumn and maps each row into a DTO with the
 * parent ID in the field of that level. fillPriceTermLevel then queries AGGSUPPLIERPRICETERMS for
 * each DTO to record which level has active price terms.
 */
package obvatia.dal.product;

import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Ordering terms of a supplier model (terms level 1), aggregated product (2) or product size (3), PARENTID naming the object.
 */
@Repository
public class PDAggSupplierOrderingTerms extends PersistenceDelegate<AggSupplierOrderingTerms> {

	public PDAggSupplierOrderingTerms() {
		TABLE_FIELDS = "AGGSUPPLIERORDERINGTERMS_ID, TERMSLEVEL, PARENTID, SUPPLIERDELDAYS_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into AGGSUPPLIERORDERINGTERMS (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?";
		STORE = "update AGGSUPPLIERORDERINGTERMS set TERMSLEVEL = ?, PARENTID = ?, SUPPLIERDELDAYS_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERORDERINGTERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?";
		TABLENAME = "AGGSUPPLIERORDERINGTERMS";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierOrderingTerms obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "AGGSUPPLIERORDERINGTERMS"));
		// Values follow TABLE_FIELDS order. PDRowSupport.id turns the delivery day reference into
		// its ID.
		BillingSql.bind(stmt, obj.getID(), obj.getTermsLevel(), obj.getParentID(), PDRowSupport.id(obj.getDeliveryDay()), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierOrderingTerms obj, long sysUserID) throws Exception {
		// Binds the same values as create, with the ID moved last for the WHERE clause.
		BillingSql.bind(stmt, obj.getTermsLevel(), obj.getParentID(), PDRowSupport.id(obj.getDeliveryDay()), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierOrderingTerms obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, AggSupplierOrderingTerms obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setTermsLevel(rs.getInt(idx++));
		obj.setParentID(rs.getLong(idx++));
		// The delivery day is rebuilt as a SupplierDelDays reference by PDRowSupport.ref from the
		// ID column.
		obj.setDeliveryDay(PDRowSupport.ref(rs, idx++, SupplierDelDays::new));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public boolean existActiveOrderingTermsForLevelParent(int termsLevel, long parentID) throws ServerArchipelException {
		// Only active terms count here, while existsSupplierOrderingTermsForDelDay below checks
		// all terms regardless of ACTIVE.
		return BillingSql.exists("select 1 from AGGSUPPLIERORDERINGTERMS where TERMSLEVEL = ? and PARENTID = ? and ACTIVE = 'Y'", termsLevel, parentID);
	}

	public boolean existsSupplierOrderingTermsForDelDay(long supplierDelDaysID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERORDERINGTERMS where SUPPLIERDELDAYS_ID = ?", supplierDelDaysID);
	}

	public ArrayList<DTOSupplierOrderingTerm> getSupplierModelOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		return forPurchaseRequisition(1, stockroomID, supplierID);
	}

	public ArrayList<DTOSupplierOrderingTerm> getSupplierProductOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		return forPurchaseRequisition(2, stockroomID, supplierID);
	}

	public ArrayList<DTOSupplierOrderingTerm> getSupplierProductSizeOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		return forPurchaseRequisition(3, stockroomID, supplierID);
	}

	/**
	 * The active ordering terms of the level with open purchase requisitions of the stock room for
	 * the supplier; with the level of price terms that applies (the lowest level with active
	 * price terms for the object, 0 when none).
	 */
	private ArrayList<DTOSupplierOrderingTerm> forPurchaseRequisition(int level, long stockroomID, long supplierID) throws ServerArchipelException {
		// Joins on the column of the level, so level 2 joins PR.AGGSUPPLIERPRODUCT_ID =
		// T.PARENTID. Only requisitions without a purchase order line count, and DISTINCT keeps
		// one row per terms even when several requisitions match.
		return BillingSql.list("select distinct T.AGGSUPPLIERORDERINGTERMS_ID, T.PARENTID from AGGSUPPLIERORDERINGTERMS T join PURCHASEREQUISITION PR"
				+ " on PR." + levelColumn(level) + " = T.PARENTID where T.TERMSLEVEL = ? and T.ACTIVE = 'Y' and PR.STOCKROOM_ID = ? and PR.SUPPLIER_ID = ?"
				+ " and PR.PURCHASEORDERLINE_ID is null order by T.AGGSUPPLIERORDERINGTERMS_ID", rs -> {
					DTOSupplierOrderingTerm dto = new DTOSupplierOrderingTerm();
					dto.setAggSupplierOrderingTermsID(rs.getLong(1));
					long parentID = rs.getLong(2);
					// Level 1 fills the supplier model ID, level 2 the supplier product ID and any
					// other level the product size ID, the same mapping that levelColumn uses.
					if (level == 1) {
						dto.setSupplierModelID(parentID);
					} else if (level == 2) {
						dto.setSupplierProductID(parentID);
					} else {
						dto.setSupplierProductSizeID(parentID);
					}
					return dto;
				}, level, stockroomID, supplierID).stream().peek(this::fillPriceTermLevel).collect(Collectors.toCollection(ArrayList::new));
	}

	private void fillPriceTermLevel(DTOSupplierOrderingTerm dto) {
		try {
			long[] parents = { dto.getSupplierModelID(), dto.getSupplierProductID(), dto.getSupplierProductSizeID() };
			// Checks level 3 first, then 2, then 1, and stops at the first level whose parent ID
			// is positive and has active price terms. For example, a DTO with supplier product 40
			// and active level-2 price terms for 40 gets level 2. If no level matches, the DTO's
			// level is left as it was.
			for (int level = 3; level >= 1; level--) {
				if (parents[level - 1] > 0 && BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS where TERMSLEVEL = ? and PARENTID = ? and ACTIVE = 'Y'",
						level, parents[level - 1])) {
					dto.setAggSupplierPriceTermLevel(level);
					return;
				}
			}
		} catch (ServerArchipelException e) {
			// The error is only logged, so the DTO stays in the result without a price term level.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
	}

	/** The column of PURCHASEREQUISITION that holds the object of the terms level (1 model, 2 product, 3 size). */
	private static String levelColumn(int level) {
		// Any level other than 1 or 2 maps to the product size column.
		return level == 1 ? "SUPPLIERMODEL_ID" : level == 2 ? "AGGSUPPLIERPRODUCT_ID" : "AGGSUPPLIERPRODUCTSIZE_ID";
	}
}

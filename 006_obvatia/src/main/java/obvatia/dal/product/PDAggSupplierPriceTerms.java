/*
 * Persists supplier price terms in AGGSUPPLIERPRICETERMS, using the same TERMSLEVEL and PARENTID
 * scheme as the ordering terms plus a VOLUMEPRICE flag. create and store bind the eight columns in
 * TABLE_FIELDS order, with store moving the ID to the end for its WHERE clause, and
 * readDataIntoObject reads them back in that order. The remaining methods are existence checks for
 * active, volume-priced or delivery-day-linked terms.
 */
package obvatia.dal.product;

import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Price terms (with volume prices when VOLUMEPRICE) at the same levels as the ordering terms.
 */
@Repository
public class PDAggSupplierPriceTerms extends PersistenceDelegate<AggSupplierPriceTerms> {

	public PDAggSupplierPriceTerms() {
		TABLE_FIELDS = "AGGSUPPLIERPRICETERMS_ID, TERMSLEVEL, PARENTID, SUPPLIERDELDAYS_ID, ACTIVE, VOLUMEPRICE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into AGGSUPPLIERPRICETERMS (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRICETERMS_ID = ?";
		STORE = "update AGGSUPPLIERPRICETERMS set TERMSLEVEL = ?, PARENTID = ?, SUPPLIERDELDAYS_ID = ?, ACTIVE = ?, VOLUMEPRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRICETERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRICETERMS_ID = ?";
		TABLENAME = "AGGSUPPLIERPRICETERMS";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierPriceTerms obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRICETERMS"));
		// ID comes first and the flags are passed as booleans, in the order of the insert columns.
		BillingSql.bind(stmt, obj.getID(), obj.getTermsLevel(), obj.getParentID(), PDRowSupport.id(obj.getDeliveryDay()), obj.isActive(), obj.isVolumePrice(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierPriceTerms obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getTermsLevel(), obj.getParentID(), PDRowSupport.id(obj.getDeliveryDay()), obj.isActive(), obj.isVolumePrice(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierPriceTerms obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, AggSupplierPriceTerms obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setTermsLevel(rs.getInt(idx++));
		obj.setParentID(rs.getLong(idx++));
		// PDRowSupport.ref rebuilds the delivery day as a SupplierDelDays reference from its ID
		// column.
		obj.setDeliveryDay(PDRowSupport.ref(rs, idx++, SupplierDelDays::new));
		obj.setActive("Y".equals(rs.getString(idx++)));
		// Any VOLUMEPRICE value other than 'Y', null included, reads as false.
		obj.setVolumePrice("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public boolean isVolumePriceDefinedForPurchaseRequisition(int termsLevel, long parentID) throws ServerArchipelException {
		// True only when an active terms row for the level and parent also has VOLUMEPRICE 'Y'.
		return BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS where TERMSLEVEL = ? and PARENTID = ? and ACTIVE = 'Y' and VOLUMEPRICE = 'Y'", termsLevel, parentID);
	}

	public boolean existActivePriceTermsForLevelParent(int termsLevel, long parentID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS where TERMSLEVEL = ? and PARENTID = ? and ACTIVE = 'Y'", termsLevel, parentID);
	}

	public boolean existsSupplierPriceTermsForDelDay(long supplierDelDaysID) throws ServerArchipelException {
		// Inactive terms count too: any row that points at the delivery day makes this true.
		return BillingSql.exists("select 1 from AGGSUPPLIERPRICETERMS where SUPPLIERDELDAYS_ID = ?", supplierDelDaysID);
	}
}

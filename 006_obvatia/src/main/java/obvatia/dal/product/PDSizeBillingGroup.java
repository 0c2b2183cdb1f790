/*
 * Persists SIZEBILLINGGROUP rows (code and standard flag) through PersistenceDelegate. It also
 * answers which groups are standard, belong to or are free for a product group, and are used by
 * product sizes or prices. Every list query maps rows with read, which calls readDataIntoObject
 * from column 1, so each select must return ID, code, standard, user and timestamp in that order.
 * getCollection builds its own statement from SelectionCriteria instead.
 */
package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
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
 * Size billing groups: sizes priced alike; the standard group holds the sizes without a group of their own.
 */
@Repository
public class PDSizeBillingGroup extends PersistenceDelegate<SizeBillingGroup> {

	public PDSizeBillingGroup() {
		TABLE_FIELDS = "SIZEBILLINGGROUP_ID, CODE, STANDARD, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SIZEBILLINGGROUP (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ?";
		STORE = "update SIZEBILLINGGROUP set CODE = ?, STANDARD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEBILLINGGROUP_ID = ?";
		REMOVE = "delete from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ?";
		TABLENAME = "SIZEBILLINGGROUP";
	}

	@Override
	public long create(PreparedStatement stmt, SizeBillingGroup obj, long sysUserID) throws Exception {
		// The object receives its new ID before the insert binds it as the first value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SIZEBILLINGGROUP"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.isStandard(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SizeBillingGroup obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.isStandard(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows raise a SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeBillingGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SizeBillingGroup obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// Only 'Y' counts as standard; null or any other value reads as false.
		obj.setStandard("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<SizeBillingGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object and a null where string both give an unfiltered select with
		// nothing bound; bind variables are set only when a where clause was added.
		String where = sc == null ? null : getSQLWhere(sc);
		// Only the statement is closed below; the connection belongs to Transaction.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SizeBillingGroup> list = new ArrayList<>();
		try {
			// Rows are sorted by ID, and no match gives an empty list.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SIZEBILLINGGROUP" + (where == null ? "" : " where " + where) + " order by SIZEBILLINGGROUP_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SizeBillingGroup obj = new SizeBillingGroup();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Aliased form of the five TABLE_FIELDS columns in the same order, so read can map its rows.
	 */
	private static final String FIELDS_SBG = "select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD, SBG.SYSTEMUSER_ID, SBG.TIMESTAMP from SIZEBILLINGGROUP SBG";

	/** The standard size billing group, or null when none is marked standard. */
	public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException {
		// There is no order by, so if several groups are flagged standard, the database decides
		// which one is returned.
		return BillingSql.first("select " + TABLE_FIELDS + " from SIZEBILLINGGROUP where STANDARD = 'Y'", this::read);
	}

	/** The groups not yet used by another product group than the given one. */
	public List<SizeBillingGroup> getAllSizeBillingGroupAvailable(long productGroupID) throws ServerArchipelException {
		// A group is kept when it has no link at all or links only to this product group; e.g. a
		// group linked only to product group 5 is listed for 5 but not for 7.
		return BillingSql.list(FIELDS_SBG + " where not exists (select 1 from SIZEBILLGROUPPERPRODGROUP X where X.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID"
				+ " and X.PRODUCTGROUP_ID <> ?) order by SBG.CODE", this::read, productGroupID);
	}

	public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID) throws ServerArchipelException {
		return BillingSql.list(FIELDS_SBG + " join SIZEBILLGROUPPERPRODGROUP X on X.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID where X.PRODUCTGROUP_ID = ? order by SBG.CODE",
				this::read, productGroupID);
	}

	/** The groups of the product group used by product sizes with the size code. */
	public List<SizeBillingGroup> getSizeBillingGroupForProductSize(long productGroupID, String sizeCode) throws ServerArchipelException {
		// distinct because many product sizes can share a group; sizes are matched by code, so
		// every size definition with that code counts.
		return BillingSql.list("select distinct SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD, SBG.SYSTEMUSER_ID, SBG.TIMESTAMP from SIZEBILLINGGROUP SBG"
				+ " join PRODUCTSIZE PS on PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where P.PRODUCTGROUP_ID = ? and S.CODE = ? order by SBG.CODE",
				this::read, productGroupID, sizeCode);
	}

	/** Whether a product size or a price refers to the group. */
	public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupID) throws ServerArchipelException {
		// The price table is queried only when no product size uses the group, since || stops at
		// the first true.
		return BillingSql.exists("select 1 from PRODUCTSIZE where SIZEBILLINGGROUP_ID = ?", sizeBillingGroupID)
				|| BillingSql.exists("select 1 from GENERALRENTPRICE where SIZEBILLINGGROUP_ID = ?", sizeBillingGroupID);
	}

	public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID) throws ServerArchipelException {
		// Unlike isSizeBillingGroupAlreadyInUse, this does not check prices, only product sizes of
		// products in the product group.
		return BillingSql.exists("select 1 from PRODUCTSIZE PS join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID where PS.SIZEBILLINGGROUP_ID = ? and P.PRODUCTGROUP_ID = ?",
				sizeBillingGroupID, productGroupID);
	}

	/** The groups other than the standard one that the product's special sizes use. */
	public List<SizeBillingGroup> getNonStandardSpecialSizeBillingGroupsForProduct(long productID) throws ServerArchipelException {
		// STANDARD must be exactly 'N', so groups with a null flag are left out; distinct removes
		// the repeats when several special sizes share one group.
		return BillingSql.list("select distinct SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD, SBG.SYSTEMUSER_ID, SBG.TIMESTAMP from SIZEBILLINGGROUP SBG"
				+ " join PRODUCTSIZE PS on PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID where PS.PRODUCT_ID = ? and PS.SPECIALSIZE = 'Y' and SBG.STANDARD = 'N'",
				this::read, productID);
	}

	private SizeBillingGroup read(ResultSet rs) throws SQLException {
		// Creates the object and fills all five columns starting at index 1.
		SizeBillingGroup group = new SizeBillingGroup();
		readDataIntoObject(rs, group, 1);
		return group;
	}
}

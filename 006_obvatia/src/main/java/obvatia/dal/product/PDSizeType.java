/*
 * Stores size types in SIZETYPE, their descriptions in SIZETYPE_DESC and their ordered member
 * sizes in SIZETYPESIZEDEFINITION. The base class runs create, store and loadInfo with the SQL set
 * in the constructor. Its hooks after create and store rewrite the member rows from the size
 * type's list, and its hook before remove deletes them. loadDetails reads the members back in
 * sequence order, and loadAllSizeDefinitions lists a type's sizes with optional emblem and billing
 * group filters.
 */
package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Size types: named sets of size definitions (SIZETYPESIZEDEFINITION) a product can take its sizes from.
 */
@Repository
public class PDSizeType extends PersistenceDelegate<SizeType> {

	/**
	 * initialize must set this helper to SIZETYPE_DESC before descriptions are read or written.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDSizeType(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "SIZETYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SIZETYPE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SIZETYPE where SIZETYPE_ID = ?";
		STORE = "update SIZETYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZETYPE_ID = ?";
		REMOVE = "delete from SIZETYPE where SIZETYPE_ID = ?";
		TABLENAME = "SIZETYPE";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("SIZETYPE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, SizeType obj, long sysUserID) throws Exception {
		// The ID is taken before binding because it is the first insert value and also the key for
		// the descriptions.
		obj.setID(getTableNextID(Transaction.getConnection(), "SIZETYPE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SizeType obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// With no row for this ID, the exception is thrown before the descriptions are touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	/**
	 * Reads four columns from idx in TABLE_FIELDS order and returns idx + 4, so a call from 1
	 * returns 5.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, SizeType obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<SizeType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SizeType> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SIZETYPE" + (where == null ? "" : " where " + where) + " order by SIZETYPE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SizeType obj = new SizeType();
					readDataIntoObject(rs, obj, 1);
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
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
	 * Maps the one sortable property, code, to its column; any other name, null included, throws
	 * IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if ("code".equals(property)) {
			return "SIZETYPE.CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/**
	 * Only the ID and code of each member are read, in SEQUENCENUMBER order, so the list follows
	 * the numbering storeSizeDefinitions wrote.
	 */
	@Override
	public void loadDetails(SizeType obj) throws ServerArchipelException {
		obj.setSizeDefinitions(new ArrayList<>(BillingSql.list("select S.SIZEDEFINITION_ID, S.CODE from SIZETYPESIZEDEFINITION X join SIZEDEFINITION S"
				+ " on S.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID where X.SIZETYPE_ID = ? order by X.SEQUENCENUMBER", rs -> {
					SizeTypeSizeDefinition size = new SizeTypeSizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					return size;
				}, obj.getID())));
	}

	@Override
	protected void actionsAfterStorePO(SizeType obj) throws ServerArchipelException {
		storeSizeDefinitions(obj);
	}

	@Override
	protected void actionsAfterCreatePO(SizeType obj) throws ServerArchipelException {
		storeSizeDefinitions(obj);
	}

	/**
	 * A null list leaves the member rows untouched. Otherwise every row is deleted and each entry
	 * not flagged 'D' is inserted with sequence numbers 1, 2 and on in list order. With three
	 * entries where the middle one is flagged 'D', the other two get 1 and 2, so the numbers have
	 * no gap. An empty list deletes all members. The method uses obj's ID, which create assigns.
	 */
	private void storeSizeDefinitions(SizeType obj) throws ServerArchipelException {
		if (obj.getSizeDefinitions() == null) {
			return;
		}
		BillingSql.update("delete from SIZETYPESIZEDEFINITION where SIZETYPE_ID = ?", obj.getID());
		int sequence = 1;
		for (SizeTypeSizeDefinition size : obj.getSizeDefinitions()) {
			if (size.getDbFlag() != 'D') {
				BillingSql.update("insert into SIZETYPESIZEDEFINITION (SIZETYPE_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
						obj.getID(), size.getID(), sequence++, getSysUserID(), PDRowSupport.now());
			}
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Members are deleted before the size type row, so no member row is left pointing at the
		// removed ID.
		BillingSql.update("delete from SIZETYPESIZEDEFINITION where SIZETYPE_ID = ?", id);
	}

	/** The code of the product's size type, or null. */
	public String getSizeTypeCodeForProduct(long productID) throws ServerArchipelException {
		return BillingSql.stringValue("select ST.CODE from SIZETYPE ST join PRODUCT P on P.SIZETYPE_ID = ST.SIZETYPE_ID where P.PRODUCT_ID = ?", productID);
	}

	/**
	 * The sizes of the size type (only those used for emblems when onlyForEmblems; without those
	 * already billed in another size billing group of the product group when productGroupID > 0).
	 */
	public ArrayList<SizeDefinition> loadAllSizeDefinitions(long sizeTypeID, boolean onlyForEmblems, long productGroupID) throws ServerArchipelException {
		// The product group is bound twice. At 0 or below, "? <= 0" is true and no billing group
		// filter applies. Above 0, a size passes if it has no billing group or if its group is
		// listed for that product group. The emblem test is literal SQL with no placeholder, so it
		// does not shift the bind order. Each size gets only its ID, code and billing group.
		return BillingSql.list("select S.SIZEDEFINITION_ID, S.CODE, S.SIZEBILLINGGROUP_ID from SIZETYPESIZEDEFINITION X join SIZEDEFINITION S on S.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID"
				+ " where X.SIZETYPE_ID = ?" + (onlyForEmblems ? " and S.USEDFOREMBLEM = 'Y'" : "")
				+ " and (? <= 0 or S.SIZEBILLINGGROUP_ID is null or S.SIZEBILLINGGROUP_ID in (select SIZEBILLINGGROUP_ID from SIZEBILLGROUPPERPRODGROUP"
				+ " where PRODUCTGROUP_ID = ?)) order by X.SEQUENCENUMBER", rs -> {
							SizeDefinition size = new SizeDefinition(rs.getLong(1));
							size.setCode(rs.getString(2));
							size.setSizeBillingGroup(PDRowSupport.ref(rs, 3, SizeBillingGroup::new));
							return size;
						}, sizeTypeID, productGroupID, productGroupID);
	}
}

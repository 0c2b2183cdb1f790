/*
 * Maps label layouts between LabelLayout objects and the LABELLAYOUT table, and finds the layout
 * to use for a layout type or for a plant's label print engine. The constructor fixes the SQL that
 * the inherited persistence methods run. create, store and loadInfo bind or read the columns in
 * the order TABLE_FIELDS lists them, and readDataIntoObject is shared by loadInfo and by the row
 * mapper read that the lookups use. The curtain and pool-item shortcuts both go through
 * getDefaultLabelLayout, each with its own type constant.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Label layouts per label layout type (1 code label, 2 name label, ...), one of each type being the default.
 */
@Repository
public class PDLabelLayout extends PersistenceDelegate<LabelLayout> {

	/**
	 * TABLE_FIELDS drives both the insert and the select, so a column added here must also be
	 * bound in create and read in readDataIntoObject at the same position. STORE lists the ID last
	 * to match the bind order in store.
	 */
	public PDLabelLayout() {
		TABLE_FIELDS = "LABELLAYOUT_ID, CODE, DESCRIPTION, LABELLAYOUTTYPE, DEFAULTLAYOUT, STERILE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LABELLAYOUT (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LABELLAYOUT where LABELLAYOUT_ID = ?";
		STORE = "update LABELLAYOUT set CODE = ?, DESCRIPTION = ?, LABELLAYOUTTYPE = ?, DEFAULTLAYOUT = ?, STERILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
		TABLENAME = "LABELLAYOUT";
	}

	@Override
	public long create(PreparedStatement stmt, LabelLayout obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and is set on the
		// object before binding, so the caller sees the new ID on obj as well as in the return
		// value.
		obj.setID(getTableNextID(Transaction.getConnection(), "LABELLAYOUT"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDescription(), obj.getLabelLayoutType(), obj.isDefaultLayout(), obj.isSterile(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LabelLayout obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getDescription(), obj.getLabelLayoutType(), obj.isDefaultLayout(), obj.isSterile(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means no row has this ID, and that is raised as an
		// SQLException with vendor code 1403 rather than passed over.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelLayout obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads eight columns from idx on and returns the next free index, so idx 1 returns 9; this
	 * lets a caller go on reading columns that follow in a wider row.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, LabelLayout obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setLabelLayoutType(rs.getInt(idx++));
		// Only the string "Y" gives true; "N", null or any other value gives false.
		obj.setDefaultLayout("Y".equals(rs.getString(idx++)));
		obj.setSterile("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Label layout type of curtain labels. */
	public static final int TYPE_CURTAIN = 7;
	/** Label layout type of pool item labels. */
	public static final int TYPE_POOLITEM = 8;

	/** The default layout of the type, or null. */
	public LabelLayout getDefaultLabelLayout(int labelLayoutType) throws ServerArchipelException {
		// In descending order rows with DEFAULTLAYOUT 'Y' come ahead of rows with 'N', and ties go
		// to the lowest ID. So when every layout of the type has 'N', the lowest-ID layout of the
		// type is returned rather than null.
		return BillingSql.first("select " + TABLE_FIELDS + " from LABELLAYOUT where LABELLAYOUTTYPE = ? order by DEFAULTLAYOUT desc, LABELLAYOUT_ID", this::read, labelLayoutType);
	}

	/**
	 * Same lookup as getDefaultLabelLayout, with the curtain type 7.
	 */
	public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
		return getDefaultLabelLayout(TYPE_CURTAIN);
	}

	public LabelLayout getLabelLayoutForPoolItems() throws ServerArchipelException {
		return getDefaultLabelLayout(TYPE_POOLITEM);
	}

	/** The layout configured for the plant's label print engine (LABELLAYOUTPERPRINTENGINE), or null. */
	public LabelLayout getDefaultConfiguredLabelLayout(long plantID, long labelPrintEngineID) throws ServerArchipelException {
		// The join has no ordering, so when several mappings exist for the plant and engine, the
		// database decides which one comes first and is returned.
		return BillingSql.first("select " + getTableFields("L") + " from LABELLAYOUT L join LABELLAYOUTPERPRINTENGINE X on X.LABELLAYOUT_ID = L.LABELLAYOUT_ID"
				+ " where X.PLANT_ID = ? and X.LABELPRINTENGINE_ID = ?", this::read, plantID, labelPrintEngineID);
	}

	/**
	 * Row mapper for the BillingSql lookups: a fresh object filled from column 1 on, so the query
	 * must select the layout columns first and in TABLE_FIELDS order.
	 */
	private LabelLayout read(ResultSet rs) throws SQLException {
		LabelLayout obj = new LabelLayout();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}

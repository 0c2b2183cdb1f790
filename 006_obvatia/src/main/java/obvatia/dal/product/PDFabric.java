/*
 * Persists fabrics in FABRIC together with their translated descriptions, which a
 * DescriptionObjectPDHelper set up for FABRIC_DESC holds. Writes put the row first and the
 * descriptions after it. A load by ID reads the row and then its descriptions.
 */
package obvatia.dal.product;

import obvatia.bl.product.Fabric;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDFabric extends PersistenceDelegate<Fabric> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDFabric(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "FABRIC_ID, CODE, DISPLAYBACKGROUND, USEDFOREMBLEM, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into FABRIC (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from FABRIC where FABRIC_ID = ?";
		STORE = "update FABRIC set CODE = ?, DISPLAYBACKGROUND = ?, USEDFOREMBLEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FABRIC_ID = ?";
		REMOVE = "delete from FABRIC where FABRIC_ID = ?";
		TABLENAME = "FABRIC";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Must run before any create, store or load, because each of them calls the helper.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("FABRIC_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Fabric obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "FABRIC"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDisplayBackground(), obj.isUsedForEmblem(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are stored under the ID just assigned, and only after the insert has run.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Fabric obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getDisplayBackground(), obj.isUsedForEmblem(), sysUserID, PDRowSupport.now(), obj.getID());
		// Throws before the descriptions when no row matched, so none are stored for a missing
		// fabric.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Fabric obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Fabric obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// DISPLAYBACKGROUND is kept as the text read, and USEDFOREMBLEM is true only for Y.
		obj.setDisplayBackground(rs.getString(idx++));
		obj.setUsedForEmblem("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}

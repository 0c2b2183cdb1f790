/*
 * Reads and writes subcontractors in SUBCONTRACTOR, each tied to a plant. It also lists the
 * treatment types a subcontractor carries out and the external ones still open to it. The base
 * class runs create, store and loadInfo with the SQL set in the constructor. readDataIntoObject
 * maps a full row in TABLE_FIELDS order, and the private read reuses it for the plant list. The
 * treatment queries build light objects that hold only IDs and codes.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Subcontractors that carry out treatments (TREATMENTSPERSUBCONTRACTOR) the plant does not do itself.
 */
@Repository
public class PDSubcontractor extends PersistenceDelegate<Subcontractor> {

	public PDSubcontractor() {
		TABLE_FIELDS = "SUBCONTRACTOR_ID, CODE, NAME, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SUBCONTRACTOR (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SUBCONTRACTOR where SUBCONTRACTOR_ID = ?";
		STORE = "update SUBCONTRACTOR set CODE = ?, NAME = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUBCONTRACTOR_ID = ?";
		REMOVE = "delete from SUBCONTRACTOR where SUBCONTRACTOR_ID = ?";
		TABLENAME = "SUBCONTRACTOR";
	}

	@Override
	public long create(PreparedStatement stmt, Subcontractor obj, long sysUserID) throws Exception {
		// The ID is taken before binding because it is the first insert value and the return
		// value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SUBCONTRACTOR"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getName(), PDRowSupport.id(obj.getPlant()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Subcontractor obj, long sysUserID) throws Exception {
		// The plant is stored by its ID through PDRowSupport.id, and the subcontractor's ID is
		// bound last for the where clause.
		BillingSql.bind(stmt, obj.getCode(), obj.getName(), PDRowSupport.id(obj.getPlant()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Subcontractor obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads six columns from idx and returns idx + 6; the plant becomes an ID-only reference.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Subcontractor obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setName(rs.getString(idx++));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Each link gets a subcontractor built from the argument's ID, not from the row, and a
	 * treatment type with its ID and code; results are ordered by type code.
	 */
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException {
		return BillingSql.list("select X.TREATMENTSPERSUBCONTRACTOR_ID, X.TREATMENTTYPE_ID, TT.CODE from TREATMENTSPERSUBCONTRACTOR X join TREATMENTTYPE TT"
				+ " on TT.TREATMENTTYPE_ID = X.TREATMENTTYPE_ID where X.SUBCONTRACTOR_ID = ? order by TT.CODE", rs -> {
					TreatmentsPerSubcontractor treatment = new TreatmentsPerSubcontractor(rs.getLong(1));
					treatment.setSubcontractor(new Subcontractor(subcontractorID));
					TreatmentType type = new TreatmentType(rs.getLong(2));
					type.setCode(rs.getString(3));
					treatment.setTreatmentType(type);
					return treatment;
				}, subcontractorID);
	}

	/** The external treatment types the subcontractor does not carry out yet. */
	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException {
		// Only types flagged EXTERNAL = 'Y' that have no link row for this subcontractor are
		// listed, so a type already assigned drops out.
		return BillingSql.list("select TT.TREATMENTTYPE_ID, TT.CODE from TREATMENTTYPE TT where TT.EXTERNAL = 'Y' and not exists (select 1 from TREATMENTSPERSUBCONTRACTOR X"
				+ " where X.SUBCONTRACTOR_ID = ? and X.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID) order by TT.CODE", rs -> {
					TreatmentType type = new TreatmentType(rs.getLong(1));
					type.setCode(rs.getString(2));
					return type;
				}, subcontractorID);
	}

	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException {
		// The plant comes from the session's current business unit, so the result depends on which
		// unit that session has selected, and the call chain needs both a business unit and its
		// plant to be set.
		return BillingSql.list("select " + TABLE_FIELDS + " from SUBCONTRACTOR where PLANT_ID = ? order by CODE", this::read,
				getSession().getCurrentBusinessUnit().getPlant().getID());
	}

	/**
	 * Row mapper for full-row selects whose columns start at index 1.
	 */
	private Subcontractor read(ResultSet rs) throws SQLException {
		Subcontractor obj = new Subcontractor();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}

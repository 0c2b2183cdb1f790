/*
 * Reads and writes QUALITYGRADE rows as QualityGrade objects, and keeps each grade's descriptions
 * through a DescriptionObjectPDHelper bound to QUALITYGRADE_DESC. The constructor fills the
 * inherited SQL strings, and create, store, loadInfo and readDataIntoObject bind or read the
 * columns in the order of TABLE_FIELDS. Every row write or single-row load is followed by a
 * description write or load keyed by the grade ID, so the row and its ID must be settled first.
 * The remaining queries pick a grade by priority, by the default flag or by the conversion flag,
 * and the ID-returning ones report -1 when nothing qualifies.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Quality grades of garments (new, used, defect) with their priority for reservations.
 */
@Repository
public class PDQualityGrade extends PersistenceDelegate<QualityGrade> {

	/**
	 * Holds the grade descriptions apart from the QUALITYGRADE row; it is only usable after
	 * initialize has named its table.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDQualityGrade(DescriptionObjectPDHelper pdDescriptionObject) {
		// The column order here is the contract shared by CREATE, the bind in create and
		// readDataIntoObject; the 11 names match getParams(11), so adding a column means changing
		// all four together.
		TABLE_FIELDS = "QUALITYGRADE_ID, CODE, DEFECTITEM, NEWGARMENT, PRIORITY, STOCKVALUATIONMETHOD, INTERNALVALUEPERCENTAGE, DETERMINEDEFAULTGRADE, CONVERSIONGRADE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into QUALITYGRADE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from QUALITYGRADE where QUALITYGRADE_ID = ?";
		// The key comes last in this statement, which is why store binds obj.getID() after the
		// timestamp.
		STORE = "update QUALITYGRADE set CODE = ?, DEFECTITEM = ?, NEWGARMENT = ?, PRIORITY = ?, STOCKVALUATIONMETHOD = ?, INTERNALVALUEPERCENTAGE = ?, DETERMINEDEFAULTGRADE = ?, CONVERSIONGRADE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYGRADE_ID = ?";
		REMOVE = "delete from QUALITYGRADE where QUALITYGRADE_ID = ?";
		TABLENAME = "QUALITYGRADE";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Spring runs this after constructor injection, so the helper is tied to QUALITYGRADE_DESC
		// before any create, store or load reaches it.
		pdDescriptionObject.initialize("QUALITYGRADE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception {
		// The ID always comes from the table's next-ID source, replacing any ID the object already
		// carried, and the description write below depends on it.
		obj.setID(getTableNextID(Transaction.getConnection(), "QUALITYGRADE"));
		// The eleven values follow TABLE_FIELDS one to one; the changer is the sysUserID passed in
		// and the timestamp is the current local time.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.isDefectItem(), obj.isNewGarment(), obj.getPriority(), obj.getStockValuationMethod(), obj.getInternalValuePercentage(), obj.isDetermineDefaultGrade(), obj.isConversionGrade(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the insert has run, under the new ID; a failing
		// insert throws before any description is touched.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.isDefectItem(), obj.isNewGarment(), obj.getPriority(), obj.getStockValuationMethod(), obj.getInternalValuePercentage(), obj.isDetermineDefaultGrade(), obj.isConversionGrade(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no grade with this ID, which is raised as an SQLException with
		// vendor code 1403 before descriptions are written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, QualityGrade obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object, so callers never get a grade
			// holding only its ID.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions come from a second query after the row, keyed by the ID just read.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, QualityGrade obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// Only the exact string "Y" sets a flag; "N", NULL or any other value leaves it false, and
		// the other flag columns follow the same rule.
		obj.setDefectItem("Y".equals(rs.getString(idx++)));
		obj.setNewGarment("Y".equals(rs.getString(idx++)));
		obj.setPriority(rs.getInt(idx++));
		obj.setStockValuationMethod(rs.getInt(idx++));
		obj.setInternalValuePercentage(rs.getDouble(idx++));
		obj.setDetermineDefaultGrade("Y".equals(rs.getString(idx++)));
		obj.setConversionGrade("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<QualityGrade> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object leaves out the where clause, so every grade is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<QualityGrade> list = new ArrayList<>();
		try {
			// Ordering by QUALITYGRADE_ID keeps the list in a stable order between calls.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from QUALITYGRADE" + (where == null ? "" : " where " + where) + " order by QUALITYGRADE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					QualityGrade obj = new QualityGrade();
					readDataIntoObject(rs, obj, 1);
					// Each grade costs one more description query, so the number of queries grows
					// with the number of grades.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Any failure goes to the handler; if the handler returns, the grades read before the
			// failure are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * The grade of new (or used) garments with the highest priority (the lowest number), with or
	 * without defect items; null when there is none.
	 */
	public QualityGrade getQualityGradeForHighPriority(boolean newGarment, boolean defectItem) throws ServerArchipelException {
		// Ascending PRIORITY puts the lowest number first, and only that first row is mapped; it
		// is read without descriptions.
		return BillingSql.first("select " + TABLE_FIELDS + " from QUALITYGRADE where NEWGARMENT = ? and DEFECTITEM = ? order by PRIORITY", this::read, newGarment, defectItem);
	}

	/** @return the grade marked as default, -1 when none */
	public long getDefaultQualityGradeID() throws ServerArchipelException {
		// With several grades flagged as default, min picks the lowest ID.
		long id = BillingSql.longValue("select min(QUALITYGRADE_ID) from QUALITYGRADE where DETERMINEDEFAULTGRADE = 'Y'");
		// Any result of 0 or below is reported as -1.
		return id > 0 ? id : -1;
	}

	/** @return the grade with the highest priority, -1 when there is none */
	public long getQualityGradeIDWithHighestPriority() throws ServerArchipelException {
		// Same ordering as getQualityGradeForHighPriority but across all grades, whatever their
		// new or defect flags.
		QualityGrade grade = BillingSql.first("select " + TABLE_FIELDS + " from QUALITYGRADE order by PRIORITY", this::read);
		return grade == null ? -1 : grade.getID();
	}

	/** @return the grade converted items get (of new garments when newGarment), -1 when none */
	public long getQualityGradeForConversion(boolean newGarment) throws ServerArchipelException {
		// With several conversion grades for the same newGarment value, the lowest ID wins, and
		// results of 0 or below become -1.
		long id = BillingSql.longValue("select min(QUALITYGRADE_ID) from QUALITYGRADE where CONVERSIONGRADE = 'Y' and NEWGARMENT = ?", newGarment);
		return id > 0 ? id : -1;
	}

	/**
	 * Returns all grades in priority order, lowest number first, without descriptions, because
	 * read skips them.
	 */
	public List<QualityGrade> getAllGradesForRA() throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from QUALITYGRADE order by PRIORITY", this::read);
	}

	/**
	 * Row mapper for the BillingSql queries; unlike getCollection it does not load descriptions.
	 */
	private QualityGrade read(ResultSet rs) throws SQLException {
		QualityGrade obj = new QualityGrade();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}

/*
 * Persists plant departments as children of a plant through PDPOChild, whose insert, update and
 * delete strings are passed to its constructor; a delete of all departments of one plant is added.
 * Every row read goes through read, which maps the seven SELECT columns in order, and create and
 * store share bind for the six non-key columns. Lookups by plant sort by CODE.
 * getDefaultPlantDepartment puts the row flagged 'Y' first, and getPlantDepartmentForWorstation
 * turns that result into an ID or -1.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The departments of a plant (production lines); one may be the default.
 */
@Repository
public class PDPlantDepartment extends PDPOChild<PlantDepartment> {

	/**
	 * read relies on this column order through its fixed indexes 1 to 7.
	 */
	private static final String SELECT = "select PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION, DEFAULTPLANTDEPARTMENT, SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENT";

	public PDPlantDepartment() {
		super("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION, DEFAULTPLANTDEPARTMENT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")",
				"update PLANTDEPARTMENT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, DEFAULTPLANTDEPARTMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTDEPARTMENT_ID = ?",
				"delete from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?");
		REMOVE_ALL = "delete from PLANTDEPARTMENT where PLANT_ID = ?";
	}

	/**
	 * Fills the object from one row in SELECT column order. The plant is set as a new Plant
	 * holding only its ID, and any DEFAULTPLANTDEPARTMENT value other than 'Y', null included,
	 * reads as false.
	 */
	private static PlantDepartment read(ResultSet rs, PlantDepartment obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setPlant(new Plant(rs.getLong(index++)));
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setDefaultPlantDepartment("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(PlantDepartment obj) throws ServerArchipelException {
		// SqlRunner.first returns null when no row matched. Because read fills obj in place, the
		// object is only changed when the department exists.
		if (SqlRunner.first(SELECT + " where PLANTDEPARTMENT_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<PlantDepartment> loadAll(long parentID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where PLANT_ID = ? order by CODE", rs -> read(rs, new PlantDepartment()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PlantDepartment obj, long sysUserID) throws Exception {
		// The ID is taken from the table's next ID before the insert and written back to obj. The
		// plant is reset to the parent so obj matches the row just written.
		long id = getTableNextID(Transaction.getConnection(), "PLANTDEPARTMENT");
		obj.setID(id);
		obj.setPlant(new Plant(parentID));
		stmt.setLong(1, id);
		// Fills placeholders 2 to 7 after the ID in placeholder 1, matching the seven insert
		// columns.
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PlantDepartment obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 6 and returns 7, the index of the WHERE PLANTDEPARTMENT_ID
		// placeholder.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the parent ID, code, description, the default flag as 'Y' or 'N', the user and the
	 * current time, starting at index. It returns the next free index so the caller can bind
	 * whatever follows.
	 */
	private static int bind(PreparedStatement stmt, long parentID, PlantDepartment obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.isDefaultPlantDepartment() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((PlantDepartment) po).getPlant().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "PlantDepartment " + po.getID();
	}

	/**
	 * The default department of the plant, else its first; null when it has none.
	 */
	public PlantDepartment getDefaultPlantDepartment(long plantID) throws ServerArchipelException {
		// The CASE key ranks the 'Y' row 0 and every other row 1. With departments A and B where B
		// is the default, B is returned; with no default, A, the lowest code, is returned.
		return SqlRunner.first(SELECT + " where PLANT_ID = ? order by case when DEFAULTPLANTDEPARTMENT = 'Y' then 0 else 1 end, CODE",
				rs -> read(rs, new PlantDepartment()), plantID);
	}

	/**
	 * The department of the plant with the lowest code; null when it has none.
	 */
	public PlantDepartment getFirstPlantDepartment(long plantID) throws ServerArchipelException {
		return SqlRunner.first(SELECT + " where PLANT_ID = ? order by CODE", rs -> read(rs, new PlantDepartment()), plantID);
	}

	/**
	 * The department's data; with logNoDataFound false a missing department gives a
	 * NoDataFoundException.
	 */
	public void loadPlantDepartment(PlantDepartment plantDepartment, boolean logNoDataFound) throws ServerArchipelException {
		// A null result means no row matched. With logNoDataFound true, the missing row goes to
		// ExceptionHandlerServer as an SQLException with vendor code 1403.
		if (SqlRunner.first(SELECT + " where PLANTDEPARTMENT_ID = ?", rs -> read(rs, plantDepartment), plantDepartment.getID()) == null) {
			if (logNoDataFound) {
				ExceptionHandlerServer.handle(new SQLException("", "", 1403));
			} else {
				throw new obvatia.exceptions.NoDataFoundException("PlantDepartment " + plantDepartment.getID(), "");
			}
		}
	}

	/**
	 * The ID of the plant's default department for workstations, -1 when there is none.
	 */
	public long getPlantDepartmentForWorstation(long plantID) throws ServerArchipelException {
		PlantDepartment department = getDefaultPlantDepartment(plantID);
		// -1 stands for a plant with no departments at all, since any department is returned when
		// none is flagged.
		return department == null ? -1 : department.getID();
	}

	/**
	 * The departments of the plant for the bulk packing assistant (ID, code and description).
	 */
	public ArrayList<DTOCode> getAllPlantDepartmentsForBPA(long plantID) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list("select PLANTDEPARTMENT_ID, CODE, DESCRIPTION from PLANTDEPARTMENT where PLANT_ID = ? order by CODE",
				rs -> new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)), plantID));
	}

	/** Code and description of the plant departments with the IDs, in code order. */
	public List<DTOCode> getPlantDepartmentsCodeAndDesc(List<Long> plantDepartmentIDs) throws ServerArchipelException {
		// Null or empty input returns an empty list without running a query, since an IN list with
		// no placeholders would be invalid SQL.
		if (plantDepartmentIDs == null || plantDepartmentIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// The query gets one placeholder per ID, so three IDs give 'in (?, ?, ?)'. A repeated ID
		// matches its row only once, so the result can be shorter than the input.
		return SqlRunner.list("select PLANTDEPARTMENT_ID, CODE, DESCRIPTION from PLANTDEPARTMENT where PLANTDEPARTMENT_ID in ("
				+ String.join(", ", java.util.Collections.nCopies(plantDepartmentIDs.size(), "?")) + ") order by CODE",
				rs -> new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)), plantDepartmentIDs.toArray());
	}
}

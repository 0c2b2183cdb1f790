/*
 * Maps TRUCK rows to Truck objects and back for the generic persistence base, and adds lookups of
 * a truck by code or barcode, by plant, or through the truck code a route control carries. The
 * constructor sets the CREATE, STORE, LOAD and REMOVE statements, and create, store and loadInfo
 * fill their placeholders. readRow and bindRow both walk the COLUMNS order, so that string, both
 * methods and the STORE column list must change together. Every read and write runs on the
 * connection held by Transaction.
 */
package obvatia.dal.delivery;

import java.util.List;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDTruck extends PersistenceDelegate<Truck> {

	/**
	 * Shared column order: readRow reads and bindRow binds in exactly this order, right after
	 * TRUCK_ID whenever the ID is selected or inserted first.
	 */
	private static final String COLUMNS = "CODE, DESCRIPTION, PLANT_ID, STOCKROOM_ID, STOCKROOMLOCATION_ID, TRUCKBARCODE, MAXCONTAINERS, SYSTEMUSER_ID, TIMESTAMP";

	public PDTruck() {
		// Ten placeholders: TRUCK_ID followed by the nine columns of COLUMNS.
		CREATE = "insert into TRUCK (TRUCK_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		// The set columns follow the COLUMNS order, so bindRow fills positions 1 to 9 and store
		// binds TRUCK_ID at position 10.
		STORE = "update TRUCK set CODE = ?, DESCRIPTION = ?, PLANT_ID = ?, STOCKROOM_ID = ?, STOCKROOMLOCATION_ID = ?, TRUCKBARCODE = ?, MAXCONTAINERS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRUCK_ID = ?";
		// TRUCK_ID is not selected here, so loadInfo starts readRow at index 1.
		LOAD = "select " + COLUMNS + " from TRUCK where TRUCK_ID = ?";
		REMOVE = "delete from TRUCK where TRUCK_ID = ?";
	}

	@Override
	public ArrayList<Truck> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Truck> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be appended with " and "
			// without checking for an existing where.
			String sqlStatement = "select TRUCK_ID, " + COLUMNS + " from TRUCK where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by TRUCK_ID");
			if (sqlWhere != null) {
				// Binding is skipped without a clause, since the statement then has no
				// placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Truck obj = new Truck(rs.getLong(1));
				// TRUCK_ID takes column 1, so the COLUMNS fields start at 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other properties map by upper-casing, so maxContainers becomes MAXCONTAINERS; only the
		// bare id names the key column.
		if ("id".equals(property)) {
			return "TRUCK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Truck obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row for the ID is reported as an SQLException with error code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, Truck obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long plantID = rs.getLong(idx++);
		// wasNull must be asked right after getLong, which returns 0 for SQL NULL; a missing plant
		// thus becomes null rather than a Plant with ID 0.
		obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long stockRoomID = rs.getLong(idx++);
		obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
		long stockRoomLocationID = rs.getLong(idx++);
		obj.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockRoomLocationID));
		obj.setTruckBarCode(rs.getString(idx++));
		obj.setMaxContainers(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, Truck obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// A missing reference is written as SQL NULL typed NUMERIC rather than as an ID.
		stmt.setObject(idx++, obj.getPlant() != null ? (Object) obj.getPlant().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStockRoom() != null ? (Object) obj.getStockRoom().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStockRoomLocation() != null ? (Object) obj.getStockRoomLocation().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getTruckBarCode());
		stmt.setInt(idx++, obj.getMaxContainers());
		stmt.setLong(idx++, sysUserID);
		// User and timestamp always record this write, not the values held on the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Returns the next free position: started at 1 it returns 10, the position store uses for
		// TRUCK_ID.
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		// The new key is fetched before binding because it fills placeholder 1 and the columns
		// follow from 2; the ID is returned but not set on obj here.
		long id = getTableNextID(Transaction.getConnection(), "TRUCK");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no truck has that ID, reported with the same error code as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The truck on the route control: the one whose code the route control carries. */
	private static final String TRUCK_OF_ROUTECONTROL = "(select RC.TRUCKCODE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?)";

	/** The truck with the barcode (byBarcode) or with the code, or null. */
	public Truck getTruckByIdCode(String idCode, boolean byBarcode) throws ServerArchipelException {
		// Only the column name is chosen by byBarcode; idCode is always bound as a parameter.
		return BillingSql.first("select TRUCK_ID, " + COLUMNS + " from TRUCK where " + (byBarcode ? "TRUCKBARCODE" : "CODE") + " = ?", rs -> {
			Truck truck = new Truck(rs.getLong(1));
			readRow(rs, truck, 2);
			return truck;
		}, idCode);
	}

	/** The barcode of the route control's truck, or null. */
	public String getTruckIdentificationBarcode(long routeControlID) throws ServerArchipelException {
		// The TRUCK_OF_ROUTECONTROL subquery holds this statement's only placeholder, so
		// routeControlID is the sole argument.
		return BillingSql.stringValue("select TRUCKBARCODE from TRUCK where CODE = " + TRUCK_OF_ROUTECONTROL, routeControlID);
	}

	/** The number of containers the route control's truck carries, 0 when it has no truck. */
	public long getTruckCapacityForRouteControl(long routeControlID) throws ServerArchipelException {
		return BillingSql.longValue("select MAXCONTAINERS from TRUCK where CODE = " + TRUCK_OF_ROUTECONTROL, routeControlID);
	}

	public boolean checkBarcodeForTruckOnRouteControl(long routeControlID, String barcode) throws ServerArchipelException {
		// The subquery placeholder comes before the barcode one, so routeControlID is passed
		// first.
		return BillingSql.exists("select 1 from TRUCK where CODE = " + TRUCK_OF_ROUTECONTROL + " and TRUCKBARCODE = ?", routeControlID, barcode);
	}

	public void setBarcodeForTruckOnRouteControl(long routeControlID, String barcode) throws ServerArchipelException {
		// Here the subquery ends the statement, so routeControlID is the last argument, after
		// barcode, user and time.
		BillingSql.update("update TRUCK set TRUCKBARCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CODE = " + TRUCK_OF_ROUTECONTROL, barcode, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), routeControlID);
	}

	/** The stockroom location of the route control's truck, -1 when it has none. */
	public long getStockRoomLocationFromTruck(long routeControlID) throws ServerArchipelException {
		// The not-null filter makes a truck without a location yield no row, so first returns null
		// and -1 follows; unfiltered, the NULL would read as 0.
		Long id = BillingSql.first("select STOCKROOMLOCATION_ID from TRUCK where CODE = " + TRUCK_OF_ROUTECONTROL + " and STOCKROOMLOCATION_ID is not null",
				rs -> rs.getLong(1), routeControlID);
		return id != null ? id : -1L;
	}

	/** The trucks of the plant. */
	public List<Truck> getActiveTrucksforRA(long plantID) throws ServerArchipelException {
		// Rows are mapped as in getCollection but sorted by truck code.
		return BillingSql.list("select TRUCK_ID, " + COLUMNS + " from TRUCK where PLANT_ID = ? order by CODE", rs -> {
			Truck obj = new Truck(rs.getLong(1));
			readRow(rs, obj, 2);
			return obj;
		}, plantID);
	}

	/** Stores the mileage the driver noted at the end of the route on the plant's truck with the code. */
	public void updateTruckMileage(String truckCode, long plantID, double mileage) throws ServerArchipelException {
		// MILEAGE is outside COLUMNS, so readRow never loads it and store never overwrites it; the
		// user here comes from the session's profile.
		BillingSql.update("update TRUCK set MILEAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CODE = ? and PLANT_ID = ?", mileage,
				getSession().getSysUserProfile().getID(), new java.sql.Timestamp(System.currentTimeMillis()), truckCode, plantID);
	}
}

/*
 * Stores bag tags in BAGTAG and runs the scan, sorting and delivery updates on them. The
 * base-class CRUD path uses the SQL strings set in the constructor, and readRow and bindRow both
 * follow the order of COLUMNS. The other queries go through the BillingSql helpers and reuse
 * readRow whenever they read whole rows. Every update writes the current system user and time into
 * SYSTEMUSER_ID and TIMESTAMP along with the changed columns. A tag's progress is held as a
 * STAY_ID, looked up from a stay number and written by setStay or by the scan update.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dal.billing.BillingSql;
import obvatia.bl.delivery.DTOBagTag;
import java.util.Locale;
import obvatia.bl.PersistentObject;

@Repository
public class PDBagTag extends PersistenceDelegate<BagTag> {

	/**
	 * There are twelve columns, so CREATE needs 13 placeholders: these plus BAGTAG_ID. readRow and
	 * bindRow handle them in exactly this order.
	 */
	private static final String COLUMNS = "PACKINGNOTE_ID, STOP_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, EXTRABAG, PRIMARYID, PRIORITY, STATUS, STAY_ID, UNEXPECTED, SYSTEMUSER_ID, TIMESTAMP";

	public PDBagTag() {
		CREATE = "insert into BAGTAG (BAGTAG_ID, " + COLUMNS + ") values (" + getParams(13) + ")";
		STORE = "update BAGTAG set PACKINGNOTE_ID = ?, STOP_ID = ?, DELIVERYDATE = ?, DISTRIBUTIONPOINT_ID = ?, EXTRABAG = ?, PRIMARYID = ?, PRIORITY = ?, STATUS = ?, STAY_ID = ?, UNEXPECTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BAGTAG_ID = ?";
		// LOAD leaves out BAGTAG_ID, so loadInfo starts reading at column 1. getCollection and
		// readWithID select the ID first and start at 2.
		LOAD = "select " + COLUMNS + " from BAGTAG where BAGTAG_ID = ?";
		REMOVE = "delete from BAGTAG where BAGTAG_ID = ?";
	}

	@Override
	public ArrayList<BagTag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BagTag> list = new ArrayList<>();
		try {
			// The "0 = 0" lets the criteria be appended with " and " whether or not any exist.
			// When getSQLWhere gives null, no variables are bound.
			String sqlStatement = "select BAGTAG_ID, " + COLUMNS + " from BAGTAG where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Ordering by BAGTAG_ID puts the highest ID last in the list, and
			// getLastBagTagForPrint relies on that.
			stmt = con.prepareStatement(sqlStatement + " order by BAGTAG_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BagTag obj = new BagTag(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the list holds the rows read before the failure, which may
			// be none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// For example, "deliveryDate" gives DELIVERYDATE and "stay.id" gives STAY_ID.
		if ("id".equals(property)) {
			return "BAGTAG_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BagTag obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, BagTag obj, int idx) throws SQLException {
		// Each nullable reference is read with getLong, which gives 0 for SQL NULL. It is then
		// checked with wasNull before the next column is read, so a missing link becomes null and
		// not an object with ID 0.
		long packingNoteID = rs.getLong(idx++);
		obj.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
		long stopID = rs.getLong(idx++);
		obj.setStop(rs.wasNull() ? null : new Stop(stopID));
		obj.setDeliveryDate(rs.getDate(idx++));
		long distributionPointID = rs.getLong(idx++);
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		// Flags are stored as "Y" or "N". Any other value, or NULL, reads as false.
		obj.setExtraBag("Y".equals(rs.getString(idx++)));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setPriority(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		long stayID = rs.getLong(idx++);
		obj.setStay(rs.wasNull() ? null : new Stay(stayID));
		obj.setUnexpected("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Mirrors readRow for writing. Null references bind a NUMERIC NULL, flags bind "Y" or "N", and
	 * TIMESTAMP always gets the current time, ignoring the object's own timestamp. Returns the
	 * next index, which is 13 when it starts at 1.
	 */
	private int bindRow(PreparedStatement stmt, BagTag obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getPackingNote() != null ? (Object) obj.getPackingNote().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isExtraBag() ? "Y" : "N");
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getStay() != null ? (Object) obj.getStay().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isUnexpected() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		// The ID is drawn from the table counter before the insert and returned. The object is not
		// given the ID here.
		long id = getTableNextID(Transaction.getConnection(), "BAGTAG");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		// bindRow fills parameters 1 to 12, so the WHERE ID goes at 13.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Stays of a bag tag (stay type 3): picked up and scanned in (20), received at the plant (30),
	 * confirmed for delivery (50), delivered (70). STATUS 1 marks a counted bag, 2 a sorted bag.
	 */
	private static final int STAY_TYPE = 3;
	static final int STAY_SCANNED = 20;
	static final int STAY_RECEIVED = 30;
	static final int STAY_CONFIRMED = 50;
	static final int STAY_DELIVERED = 70;
	private static final int STATUS_SORTED = 2;

	/**
	 * Looks up the STAY ID for stay type 3 and the given stay number through the server cache,
	 * using the default locale.
	 */
	private long stayID(int stayNumber) throws ServerArchipelException {
		return appServerCache.getStayID(STAY_TYPE, stayNumber, Locale.getDefault());
	}

	/**
	 * Puts the stay ID, the user and the time in front of the caller's parameters, to match the
	 * three SET placeholders that come before the where text. For setStay("PRIMARYID = ?", 30,
	 * "X1") the parameters are stayID(30), the user, now and "X1". Returns the update count.
	 */
	private int setStay(String where, int stayNumber, Object... params) throws ServerArchipelException {
		Object[] all = new Object[params.length + 3];
		all[0] = stayID(stayNumber);
		all[1] = getSysUserID();
		all[2] = new Timestamp(System.currentTimeMillis());
		System.arraycopy(params, 0, all, 3, params.length);
		return BillingSql.update("update BAGTAG set STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + where, all);
	}

	/** The bag tag with the ID code, or null. */
	public PersistentObject getBagTag(String primaryID) throws ServerArchipelException {
		// BAGTAG_ID is selected first, so readWithID starts readRow at column 2.
		return BillingSql.first("select BAGTAG_ID, " + COLUMNS + " from BAGTAG where PRIMARYID = ?", this::readWithID, primaryID);
	}

	private BagTag readWithID(ResultSet rs) throws SQLException {
		BagTag bt = new BagTag(rs.getLong(1));
		readRow(rs, bt, 2);
		return bt;
	}

	public PersistentObject getBagTagDetail(long bagTagID) throws ServerArchipelException {
		BagTag bt = new BagTag(bagTagID);
		// Fills the new object through the base class's LOAD path, using the given ID.
		loadInfo(bt);
		return bt;
	}

	/** The route control the bag tag's pick up stop is on, or null. */
	public RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException {
		// coalesce takes the pick up stop when one is set and falls back to the delivery stop
		// otherwise.
		return BillingSql.first("select S.ROUTECONTROL_ID from BAGTAG B, STOP S where S.STOP_ID = coalesce(B.PICKUPSTOP_ID, B.STOP_ID) and B.BAGTAG_ID = ?",
				rs -> new RouteControl(rs.getLong(1)), bagTagID);
	}

	/** What the scan of the bag tag shows: its delivery route and stop, the customer, and the pick up; null when the ID code is unknown. */
	public BagTagScanInfo getBagTagScanInfo(String idCode) throws ServerArchipelException {
		return BillingSql.first("select B.PRIMARYID, B.DELIVERYDATE, S.ROUTECONTROL_ID, B.STOP_ID, D.CUSTOMER_ID, B.DISTRIBUTIONPOINT_ID, B.PACKINGNOTE_ID, RC.ROUTE_ID,"
				+ " ST.STAYNUMBER, R.DRIVINGDAY_ID, PS.ROUTECONTROL_ID, B.PICKUPSTOP_ID, PRC.ROUTE_ID, B.PRIORITY, R.ROUTECOLOR, R.DESCRIPTION, R.ROUTENUMBER, R.PACKINGDEADLINE,"
				+ " R.ROUTETEXTCOLOR, PRC.DRIVINGDATE from BAGTAG B left join STOP S on S.STOP_ID = B.STOP_ID left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
				+ " left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID"
				+ " left join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left join STAY ST on ST.STAY_ID = B.STAY_ID left join STOP PS on PS.STOP_ID = B.PICKUPSTOP_ID"
				+ " left join ROUTECONTROL PRC on PRC.ROUTECONTROL_ID = PS.ROUTECONTROL_ID where B.PRIMARYID = ?", rs -> {
					// Reads by a running index, so the setters must follow the select list one for
					// one. ID columns read 0 where a left join finds nothing. The bare increment
					// below steps over the eleventh column, the pick up stop's route control.
					int i = 1;
					BagTagScanInfo info = new BagTagScanInfo();
					info.setBagTagIDCode(rs.getString(i++));
					info.setBagTagPlannedDeliveryDate(rs.getDate(i++));
					info.setBagTagRouteControlID(rs.getLong(i++));
					info.setBagTagStopID(rs.getLong(i++));
					info.setCustomerID(rs.getLong(i++));
					info.setDipID(rs.getLong(i++));
					info.setPackingNoteID(rs.getLong(i++));
					info.setRouteId(rs.getLong(i++));
					info.setStayNr(rs.getInt(i++));
					long dayID = rs.getLong(i++);
					info.setDay(rs.wasNull() ? null : new Day(dayID));
					i++;
					info.setPickUpStopID(rs.getLong(i++));
					info.setPikUpRouteID(rs.getLong(i++));
					info.setPriority(rs.getInt(i++));
					info.setRouteColor(rs.getString(i++));
					info.setRouteDesc(rs.getString(i++));
					info.setRouteNumber(rs.getLong(i++));
					info.setRoutePackingDeadLine(rs.getTime(i++));
					info.setRouteTextColor(rs.getString(i++));
					// The twentieth and last column is read without incrementing.
					info.setPickUpDate(rs.getDate(i));
					return info;
				}, idCode);
	}

	/** The bag tags matching the criteria, for printing. */
	public ArrayList getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
		// Returns exactly the rows and fields that getCollection gives.
		return getCollection(sc);
	}

	/** The bag tags matching the criteria with their route control and stay, for the status control screen. */
	public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
		// Returns the same rows as getCollection. Route control and stay come only as the
		// references that readRow sets.
		return getCollection(sc);
	}

	/** The last bag tag matching the criteria, as printed, or null. */
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
		// The last tag is the one with the highest BAGTAG_ID, because getCollection sorts by it.
		ArrayList<BagTag> tags = getCollection(sc);
		if (tags.isEmpty()) {
			return null;
		}
		BagTag last = tags.get(tags.size() - 1);
		DTOBagTag dto = new DTOBagTag(last.getID());
		dto.setPrimaryID(last.getPrimaryID());
		dto.setPriority(last.getPriority());
		dto.setDeliveryDate(last.getDeliveryDate());
		// -1 stands for a tag without a delivery note.
		dto.setPackingNoteID(last.getPackingNote() != null ? last.getPackingNote().getID() : -1);
		return dto;
	}

	/** The bags picked up at the stop. */
	public int getNumberOfBagsAttachedToStop(long stopID) throws ServerArchipelException {
		// The count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from BAGTAG where PICKUPSTOP_ID = ?", stopID);
	}

	/** The bags scanned at the workstation since the date. */
	public int getNumberOfScannedBags(long workstationID, Date lastScanDate) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from BAGTAG where SCANWORKSTATION_ID = ? and SCANTIMESTAMP >= ?", workstationID, lastScanDate);
	}

	/** Moves the bag tags of the customer's distribution points to the distribution point; returns how many moved. */
	public int moveBagTags(long fromCustomerID, long toDistributionPointID) throws ServerArchipelException {
		// The "<> ?" keeps tags already at the target out of the update, so the returned count
		// covers only tags that actually moved. The parameters follow placeholder order, with the
		// target bound twice.
		return BillingSql.update("update BAGTAG set DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID"
				+ " from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?) and DISTRIBUTIONPOINT_ID <> ?",
				toDistributionPointID, getSysUserID(), new Timestamp(System.currentTimeMillis()), fromCustomerID, toDistributionPointID);
	}

	/** The bag is scanned in at pick up: it gets the scanned stay, the workstation and time of the scan and the pick up stop. */
	public void processScanBagTag(BagTagScanInfo info) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The pick up stop ID is bound twice, and the case keeps the stored PICKUPSTOP_ID unless
		// the scan gives an ID above 0. With no workstation in the session, SCANWORKSTATION_ID
		// becomes NULL. One "now" serves as both the scan time and TIMESTAMP.
		BillingSql.update("update BAGTAG set STAY_ID = ?, SCANWORKSTATION_ID = ?, SCANTIMESTAMP = ?, PICKUPSTOP_ID = case when ? > 0 then ? else PICKUPSTOP_ID end,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRIMARYID = ?", stayID(STAY_SCANNED), getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : null,
				now, info.getPickUpStopID(), info.getPickUpStopID(), getSysUserID(), now, info.getBagTagIDCode());
	}

	public void processReceiveScanBagTag(BagTagScanInfo info) throws ServerArchipelException {
		// Matches by ID code, so every row with that PRIMARYID moves to the received stay.
		setStay("PRIMARYID = ?", STAY_RECEIVED, info.getBagTagIDCode());
	}

	public void processScanConfirmBagTag(BagTagScanInfo info) throws ServerArchipelException {
		setStay("PRIMARYID = ?", STAY_CONFIRMED, info.getBagTagIDCode());
	}

	/** The bags of the processed delivery note are delivered. */
	public void updateBagTagOnDeliveryNoteProcessing(PackingNote pn) throws ServerArchipelException {
		// Every bag tag on the note gets the delivered stay.
		setStay("PACKINGNOTE_ID = ?", STAY_DELIVERED, pn.getID());
	}

	/** The bags of the note follow its (changed) delivery date. */
	public void updateBagTagsDeliveryDate(PackingNote pn) throws ServerArchipelException {
		BillingSql.update("update BAGTAG set DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", pn.getDeliveryDate(), getSysUserID(),
				new Timestamp(System.currentTimeMillis()), pn.getID());
	}

	/** The bags of the route control's stops follow its driving date as delivery date. */
	public void updateDrivingDate(long routeControlID) throws ServerArchipelException {
		// The route control ID is bound twice: once to fetch its driving date and once to find its
		// stops. Only tags whose STOP_ID is one of those stops change.
		BillingSql.update("update BAGTAG set DELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?)", routeControlID, getSysUserID(), new Timestamp(System.currentTimeMillis()), routeControlID);
	}

	public void updateSortedBagTag(long bagTagID) throws ServerArchipelException {
		// Sets STATUS to 2 and leaves the stay unchanged.
		BillingSql.update("update BAGTAG set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BAGTAG_ID = ?", STATUS_SORTED, getSysUserID(), new Timestamp(System.currentTimeMillis()), bagTagID);
	}
}

package obvatia.dal.garment;

import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The business units a stock room services (STOCKROOMSERVICINGBU), with priority, logical days per
 * weekday, service days and purchase order delivery term; the object's ID is the stock room's.
 */
@Repository
public class PDStockRoomServicingBU implements IPersistenceDelegateBasic {

	/**
	 * The column order here is the order read consumes them in; SR.STOCKROOM_ID comes first
	 * because it becomes the object's ID.
	 */
	private static final String SELECT = "select SR.STOCKROOM_ID, SR.CODE, SR.NAME, SR.FIXEDSTOCKROOM, SRBU.BUSINESSUNIT_ID, SRBU.PRIORITY, SRBU.FOREMBLEMS,"
			+ " SRBU.LOGICALDAYSDAY1, SRBU.LOGICALDAYSDAY2, SRBU.LOGICALDAYSDAY3, SRBU.LOGICALDAYSDAY4, SRBU.LOGICALDAYSDAY5, SRBU.LOGICALDAYSDAY6, SRBU.LOGICALDAYSDAY7,"
			+ " SRBU.PODELIVERYTERM, SRBU.SERVICEDAYS from STOCKROOMSERVICINGBU SRBU join STOCKROOM SR on SR.STOCKROOM_ID = SRBU.STOCKROOM_ID";

	public boolean existsStockRoomServicingBU(long stockRoomID, long businessUnitID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOCKROOMSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?", stockRoomID, businessUnitID);
	}

	/** The stock rooms servicing the business unit, highest priority first when byPriority (else by code). */
	public ArrayList<StockRoomServicingBU> loadAll(long businessUnitID, boolean byPriority) throws ServerArchipelException {
		// byPriority orders by ascending PRIORITY number, otherwise by stock room code.
		return BillingSql.list(SELECT + " where SRBU.BUSINESSUNIT_ID = ? order by " + (byPriority ? "SRBU.PRIORITY" : "SR.CODE"), this::read, businessUnitID);
	}

	/** The stock rooms servicing the business unit for emblem processing, highest priority first. */
	public ArrayList<StockRoomServicingBU> loadAllForEmblems(long businessUnitID) throws ServerArchipelException {
		return BillingSql.list(SELECT + " where SRBU.BUSINESSUNIT_ID = ? and SRBU.FOREMBLEMS = 'Y' order by SRBU.PRIORITY", this::read, businessUnitID);
	}

	/** The servicing of the business unit by the stock room, or null. */
	public StockRoomServicingBU loadSRBU(long stockRoomID, long businessUnitID) throws ServerArchipelException {
		// Null when the stock room does not service the business unit.
		return BillingSql.first(SELECT + " where SRBU.STOCKROOM_ID = ? and SRBU.BUSINESSUNIT_ID = ?", this::read, stockRoomID, businessUnitID);
	}

	/**
	 * Reads the 16 SELECT columns in order. FOREMBLEMS and FIXEDSTOCKROOM are true only for "Y".
	 * LOGICALDAYSDAY1 to 7 map to the day setters with the same number.
	 */
	private StockRoomServicingBU read(ResultSet rs) throws SQLException {
		int idx = 1;
		StockRoomServicingBU srbu = new StockRoomServicingBU(rs.getLong(idx++));
		srbu.setCode(rs.getString(idx++));
		srbu.setName(rs.getString(idx++));
		srbu.setFixedStockroom("Y".equals(rs.getString(idx++)));
		srbu.setBusinessUnitID(rs.getLong(idx++));
		srbu.setPriority(rs.getInt(idx++));
		srbu.setForEmblems("Y".equals(rs.getString(idx++)));
		srbu.setLogicalDaysDay1(rs.getInt(idx++));
		srbu.setLogicalDaysDay2(rs.getInt(idx++));
		srbu.setLogicalDaysDay3(rs.getInt(idx++));
		srbu.setLogicalDaysDay4(rs.getInt(idx++));
		srbu.setLogicalDaysDay5(rs.getInt(idx++));
		srbu.setLogicalDaysDay6(rs.getInt(idx++));
		srbu.setLogicalDaysDay7(rs.getInt(idx++));
		srbu.setPoDeliveryTerm(rs.getInt(idx++));
		srbu.setServiceDays(rs.getInt(idx++));
		return srbu;
	}
}

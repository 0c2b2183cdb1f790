package obvatia.dal.garment;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Headers of the status quo runs (STATUSQUOHEADER): per type (and sub type), process and invoice business unit and date, with the lines in the table of the type.
 */
@Repository
public class PDStatusQuoHeader extends PersistenceDelegate<StatusQuoHeader> {

	public PDStatusQuoHeader() {
		// create binds and readDataIntoObject reads in this column order, ID first and audit
		// fields last. Keep the three in step.
		TABLE_FIELDS = "STATUSQUOHEADER_ID, ABSLOGPROCESSJOB_ID, INVOICEBUSINESSUNIT_ID, MONTH, PROCESSBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, TOTALQUANTITY, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STATUSQUOHEADER (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STATUSQUOHEADER where STATUSQUOHEADER_ID = ?";
		// The ID is in the where clause, so store binds it last, after the timestamp.
		STORE = "update STATUSQUOHEADER set ABSLOGPROCESSJOB_ID = ?, INVOICEBUSINESSUNIT_ID = ?, MONTH = ?, PROCESSBUSINESSUNIT_ID = ?, STATUSQUODATE = ?, STATUSQUOTYPE = ?, SUBTYPE = ?, TOTALQUANTITY = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUSQUOHEADER_ID = ?";
		REMOVE = "delete from STATUSQUOHEADER where STATUSQUOHEADER_ID = ?";
		TABLENAME = "STATUSQUOHEADER";
	}

	@Override
	public long create(PreparedStatement stmt, StatusQuoHeader obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "STATUSQUOHEADER"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getAbsLogProcessJob()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), obj.getMonth(), PDRowSupport.id(obj.getProcessBusinessUnit()), obj.getStatusQuoDate(), obj.getStatusQuoType(), obj.getSubType(), obj.getTotalQuantity(), obj.getWeek(), obj.getYear(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StatusQuoHeader obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getAbsLogProcessJob()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), obj.getMonth(), PDRowSupport.id(obj.getProcessBusinessUnit()), obj.getStatusQuoDate(), obj.getStatusQuoType(), obj.getSubType(), obj.getTotalQuantity(), obj.getWeek(), obj.getYear(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StatusQuoHeader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StatusQuoHeader obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// References are rebuilt as objects holding only their ID; their other fields are not
		// loaded here.
		obj.setAbsLogProcessJob(PDRowSupport.ref(rs, idx++, AbsLogProcessJob::new));
		obj.setInvoiceBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setMonth(rs.getInt(idx++));
		obj.setProcessBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setStatusQuoDate(rs.getDate(idx++));
		obj.setStatusQuoType(rs.getInt(idx++));
		obj.setSubType(rs.getInt(idx++));
		obj.setTotalQuantity(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The status quo of the type for the business units on the date (of any sub type), or -1. */
	public long existsStatusQuoForDate(Plant plant, Date sqDate, int frequency, int sqType, long invoiceBusinessUnitID, long processBusinessUnitID)
			throws ServerArchipelException {
		// -1 as the first sub type switches the sub type filter off, so -2 is never compared.
		return existsStatusQuoForDate(plant, sqDate, frequency, sqType, invoiceBusinessUnitID, processBusinessUnitID, -1, -2);
	}

	/**
	 * The status quo of the type for the business units (of the plant) on the date with one of the
	 * two sub types (any sub type when they are negative), or -1. The date of a run is that of its
	 * frequency's period, so it identifies the run.
	 */
	public long existsStatusQuoForDate(Plant plant, Date sqDate, int frequency, int sqType, long invoiceBusinessUnitID, long processBusinessUnitID, int subType1,
			int subType2) throws ServerArchipelException {
		// The join on the process business unit limits matches to units of the plant. subType1 is
		// bound twice: once for the "< 0" switch and once as an allowed value. Sorting by ID
		// descending returns the newest header when several match.
		Long id = BillingSql.first("select SQH.STATUSQUOHEADER_ID from STATUSQUOHEADER SQH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SQH.PROCESSBUSINESSUNIT_ID"
				+ " where BU.PLANT_ID = ? and SQH.STATUSQUODATE = ? and SQH.STATUSQUOTYPE = ? and SQH.INVOICEBUSINESSUNIT_ID = ? and SQH.PROCESSBUSINESSUNIT_ID = ?"
				+ " and (? < 0 or SQH.SUBTYPE in (?, ?)) order by SQH.STATUSQUOHEADER_ID desc", rs -> rs.getLong(1), plant.getID(), sqDate, sqType, invoiceBusinessUnitID,
				processBusinessUnitID, subType1, subType1, subType2);
		return id == null ? -1 : id;
	}

	/** Fills the accounts receivable aging of the status quo in the database. */
	public void fillSQARAging(long sqHeaderID, long absLogProcessJobID) throws ServerArchipelException {
		// The procedure takes the header, the job and the current system user, in that order.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_STATUSQUO.FILLSQARAGING(?, ?, ?)}")) {
			stmt.setLong(1, sqHeaderID);
			stmt.setLong(2, absLogProcessJobID);
			stmt.setLong(3, getSysUserID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The status quos of the type of the invoice business unit (-1 for all) made on the last date
	 * with one in the period; null when there is none.
	 */
	public List<Long> getLastSQsForSQType(int sqType, long invoiceBusinessUnitID, Date fromDate, Date toDate) throws ServerArchipelException {
		// invoiceBusinessUnitID is bound four times, twice in the outer query and twice in the
		// subquery; any value ≤ 0 means all units. The subquery finds the latest date in the
		// period, and the outer query returns every header on that date. Example: runs on the 3rd
		// and the 10th give only those of the 10th.
		List<Long> ids = BillingSql.list("select SQH.STATUSQUOHEADER_ID from STATUSQUOHEADER SQH where SQH.STATUSQUOTYPE = ? and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and SQH.STATUSQUODATE = (select max(L.STATUSQUODATE) from STATUSQUOHEADER L where L.STATUSQUOTYPE = SQH.STATUSQUOTYPE"
				+ " and (? <= 0 or L.INVOICEBUSINESSUNIT_ID = ?) and L.STATUSQUODATE between ? and ?) order by SQH.STATUSQUOHEADER_ID", rs -> rs.getLong(1),
				sqType, invoiceBusinessUnitID, invoiceBusinessUnitID, invoiceBusinessUnitID, invoiceBusinessUnitID, fromDate, toDate);
		// No match gives null, not an empty list, so callers must check for it.
		return ids.isEmpty() ? null : ids;
	}

	/** The last status quo of the type (and sub types when given) of the invoice business unit (-1 for all) in the period, or null. */
	public StatusQuoHeader getLastSQForSQType(int sqType, long invoiceBusinessUnitID, Date fromDate, Date toDate, List<?> sqSubTypes) throws ServerArchipelException {
		// These five values fill the placeholders before the sub type condition, which appends its
		// own values after them. List.of rejects null elements, so both dates must be set.
		List<Object> params = new ArrayList<>(List.of(sqType, invoiceBusinessUnitID, invoiceBusinessUnitID, fromDate, toDate));
		String subTypes = SQProcessHelper.subTypeCondition("SQH", sqSubTypes, params);
		// Latest date first, then highest ID, so the newest run of the last date is returned.
		return BillingSql.first("select " + getTableFields("SQH") + " from STATUSQUOHEADER SQH where SQH.STATUSQUOTYPE = ? and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and SQH.STATUSQUODATE between ? and ?" + subTypes + " order by SQH.STATUSQUODATE desc, SQH.STATUSQUOHEADER_ID desc", rs -> {
					StatusQuoHeader sqh = new StatusQuoHeader();
					readDataIntoObject(rs, sqh, 1);
					return sqh;
				}, params.toArray());
	}
}

/*
 * Pages the wearers and wearer employments of one customer for the REST gateway, and checks a
 * wearer for work orders in the listed statuses. Both list methods key pages on (TIMESTAMP, ID)
 * and bind the keyset values, the customer number and an optional wearer number in SQL placeholder
 * order. They fetch one row past the page and return a next cursor only when that row exists.
 * hasWorkOrderAlreadyCreated takes the customer ID instead of the customer number. The inherited
 * persistence hooks return an empty list or zero or do nothing.
 */
package obvatia.dal.rest;

import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.WearerDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInfoRequestDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerRest extends PersistenceDelegate<Wearer> {

	@Override
	public ArrayList<Wearer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, Wearer obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Wearer obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, Wearer obj, long loggedUserID) throws Exception {
	}

	/**
	 * Wearers of the customer (or the one wearer asked for) changed after the pagination key, in
	 * (TIMESTAMP, WEARER_ID) order. One row beyond the page is read to tell whether another page
	 * follows.
	 */
	public PaginableList<WearerDTO> getWearerList(PaginationRequestParamDTO paginationParams, WearerInfoRequestDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerDTO> wearerList = new ArrayList<>();
		long wearerID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			String sqlStatement = "select W.WEARER_ID,\n"
					+ "       W.TIMESTAMP,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       W.WEARERNUMBER,\n"
					+ "       W.CUSTOMEREMPLOYEENUMBER,\n"
					+ "       W.FULLNAME,\n"
					+ "       W.FIRSTNAME,\n"
					+ "       W.SEARCHNAME,\n"
					+ "       W.EMBLEMNAME,\n"
					+ "       W.SEX,\n"
					+ "       W.MYGENDER,\n"
					+ "       W.REMARK,\n"
					+ "       W.DATEACTIVE,\n"
					+ "       W.DATEINACTIVE,\n"
					+ "       W.DUMMYFORPOOL\n"
					+ "  from WEARER W\n"
					+ "  join CUSTOMER C\n"
					+ "    on C.CUSTOMER_ID = W.CUSTOMER_ID\n"
					+ " where (W.TIMESTAMP > ? or (W.TIMESTAMP = ? and W.WEARER_ID > ?))\n"
					+ "   and C.CUSTOMERNUMBER = ?\n"
					+ (request.getWearerNumber() != null ? "   and W.WEARERNUMBER = ?\n" : "")
					+ " order by W.TIMESTAMP, W.WEARER_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The last timestamp fills both halves of the keyset condition, and the cursor breaks
			// ties among rows with the same timestamp.
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			// The customer number is always bound. The wearer number is bound only when its clause
			// was added, which moves the row limit from index 5 to 6.
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getWearerNumber() != null) {
				stmt.setLong(index++, request.getWearerNumber());
			}
			// With nrRecords 25 the database returns up to 26 rows; the loop maps 25, and the
			// next() after it checks for the 26th.
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (wearerList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				wearerID = rs.getLong(index++);
				// Only the last mapped row's ID and timestamp survive the loop.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				WearerDTO wearer = new WearerDTO();
				wearer.setCustomerNumber(rs.getLong(index++));
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setCustomerEmployeeNumber(rs.getString(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setFirstName(rs.getString(index++));
				wearer.setSearchName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				// The SEX column goes into the gender field, and MYGENDER is passed on separately.
				wearer.setGender(rs.getString(index++));
				wearer.setMyGender(rs.getString(index++));
				wearer.setRemark(rs.getString(index++));
				wearer.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				wearer.setDateInactive(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				// Only Y marks a pool dummy; null or any other value gives false.
				wearer.setDummyForPool("Y".equals(rs.getString(index)));
				wearerList.add(wearer);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When no page follows, the cursor is 0 but the last mapped row's timestamp is still
		// returned. If no row was read, the cursor is 0 and the timestamp null.
		return new PaginableList<>(wearerList, hasNextPage ? wearerID : 0, timestamp);
	}

	/**
	 * Employments of the customer's wearers (or of the one wearer asked for) changed after the
	 * pagination key, in (TIMESTAMP, WEAREREMPLOYMENT_ID) order, with the codes of where the
	 * wearer is supplied.
	 */
	public PaginableList<WearerEmploymentDTO> getWearerEmploymentList(PaginationRequestParamDTO paginationParams, WearerEmploymentInfoRequestDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerEmploymentDTO> employmentList = new ArrayList<>();
		long wearerEmploymentID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The department is reached through the distribution point, not directly from the
			// employment, so an employment without a distribution point has no department number
			// either. Locker and bank come from the same LOCKER row and are both null when no
			// locker is linked.
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID,\n"
					+ "       WE.TIMESTAMP,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       W.WEARERNUMBER,\n"
					+ "       WE.SEQUENCENUMBER,\n"
					+ "       D.DEPARTMENTNUMBER,\n"
					+ "       DP.DISTRIBUTIONPOINTNUMBER,\n"
					+ "       DLP.CODE,\n"
					+ "       WF.CODE,\n"
					+ "       L.LOCKER,\n"
					+ "       L.BANK,\n"
					+ "       GD.CODE,\n"
					+ "       WE.CARDNUMBER,\n"
					+ "       WE.DISPENSECREDIT\n"
					+ "  from WEAREREMPLOYMENT WE\n"
					+ "  join WEARER W\n"
					+ "    on W.WEARER_ID = WE.WEARER_ID\n"
					+ "  join CUSTOMER C\n"
					+ "    on C.CUSTOMER_ID = W.CUSTOMER_ID\n"
					+ "  left outer join DISTRIBUTIONPOINT DP\n"
					+ "    on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\n"
					+ "  left outer join DEPARTMENT D\n"
					+ "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
					+ "  left outer join DELIVERYPOINT DLP\n"
					+ "    on DLP.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\n"
					+ "  left outer join WEARERFUNCTION WF\n"
					+ "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n"
					+ "  left outer join LOCKER L\n"
					+ "    on L.LOCKER_ID = WE.LOCKER_ID\n"
					+ "  left outer join GARMENTDISPENSER GD\n"
					+ "    on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\n"
					+ " where (WE.TIMESTAMP > ? or (WE.TIMESTAMP = ? and WE.WEAREREMPLOYMENT_ID > ?))\n"
					+ "   and C.CUSTOMERNUMBER = ?\n"
					+ (request.getWearerNumber() != null ? "   and W.WEARERNUMBER = ?\n" : "")
					+ " order by WE.TIMESTAMP, WE.WEAREREMPLOYMENT_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			// Binding mirrors getWearerList: keyset values, customer number, optional wearer
			// number, then the limit.
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getWearerNumber() != null) {
				stmt.setLong(index++, request.getWearerNumber());
			}
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (employmentList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				wearerEmploymentID = rs.getLong(index++);
				// The ID and timestamp are overwritten on each turn, so after the loop they belong
				// to the last mapped employment.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				WearerEmploymentDTO employment = new WearerEmploymentDTO();
				employment.setCustomerNumber(rs.getLong(index++));
				employment.setWearerNumber(rs.getLong(index++));
				// Read with getShort, so a null sequence number becomes 0.
				employment.setSequenceNumber(rs.getShort(index++));
				// Department and distribution point are outer joined; null stays null.
				long departmentNumber = rs.getLong(index++);
				employment.setDepartmentNumber(rs.wasNull() ? null : departmentNumber);
				long distributionPointNumber = rs.getLong(index++);
				employment.setDistributionPointNumber(rs.wasNull() ? null : distributionPointNumber);
				employment.setDeliveryPoint(rs.getString(index++));
				employment.setWearerFunctionCode(rs.getString(index++));
				employment.setLocker(rs.getString(index++));
				employment.setBank(rs.getString(index++));
				employment.setGarmentDispenserCode(rs.getString(index++));
				employment.setCardNumber(rs.getString(index++));
				// A null dispense credit stays null rather than becoming 0.
				int dispenseCredit = rs.getInt(index);
				employment.setDispenseCredit(rs.wasNull() ? null : dispenseCredit);
				employmentList.add(employment);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The same page key rule as getWearerList applies: the last ID only when an extra row was
		// seen.
		return new PaginableList<>(employmentList, hasNextPage ? wearerEmploymentID : 0, timestamp);
	}

	/**
	 * True when a work order of one of the wearer's employments is still in production (status
	 * 10, 15, 20 or 25).
	 */
	public boolean hasWorkOrderAlreadyCreated(long wearerNumber, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Because of the inner joins, only work orders linked to an employment of this wearer
			// count. The status must be of type WO, and its code must be one of the four listed
			// texts.
			String sqlStatement = "select 1\n"
					+ "  from WORKORDER WO\n"
					+ "  join STATUS S\n"
					+ "    on S.STATUS_ID = WO.STATUS_ID\n"
					+ "  join WEAREREMPLOYMENT_LINK WEL\n"
					+ "    on WEL.WEAREREMPLOYMENT_LINK_ID = WO.WEAREREMPLOYMENT_LINK_ID\n"
					+ "  join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = WEL.WEAREREMPLOYMENT_ID\n"
					+ "  join WEARER W\n"
					+ "    on W.WEARER_ID = WE.WEARER_ID\n"
					+ " where W.WEARERNUMBER = ?\n"
					+ "   and W.CUSTOMER_ID = ?\n"
					+ "   and S.STATUSTYPE = 'WO'\n"
					+ "   and S.CODE in ('10', '15', '20', '25')";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerNumber);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// The first matching row is enough; no rows gives false.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if ExceptionHandlerServer.handle returns instead of throwing, in which case
		// the answer is false.
		return false;
	}
}

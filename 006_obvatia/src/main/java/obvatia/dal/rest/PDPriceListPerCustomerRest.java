/*
 * Serves paged REST reads of a customer's price-list rows, and pushes a master account's general
 * price-list row to its sub-customers through find, insert, update and delete queries on
 * PRICELISTPERCUSTOMER. The overridden base-class hooks do no work, so every read and write goes
 * through the public methods. Each method takes its connection from Transaction, closes its
 * statement and result set in finally, and hands exceptions to ExceptionHandlerServer. Callers are
 * expected to run getCustomerListToAddGeneralPriceListForMA first and pass its result to
 * insertGeneralPriceListsForMA.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PriceListPerCustomerDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPriceListPerCustomerRest extends PersistenceDelegate<PriceListPerCustomer> {
	@Override
	public ArrayList<PriceListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement aPreparedStatement, PriceListPerCustomer aParent, long aSysUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement aPreparedStatement, PriceListPerCustomer aParent) throws Exception {
	}

	@Override
	public void store(PreparedStatement aPreparedStatement, PriceListPerCustomer aParent, long aSysUserID) throws Exception {
	}

	/**
	 * Keyset pagination ordered by (TIMESTAMP, PRICELISTPERCUSTOMER_ID): the request's last
	 * timestamp and cursor id select only rows that come after the previous page. It fetches one
	 * row more than asked, so the extra row shows whether another page exists without a separate
	 * count. Any failure is logged and rethrown as IllegalStateException.
	 */
	public PaginableList<PriceListPerCustomerDTO> getPriceListsPerCustomer(PaginationRequestParamDTO paginationRequestParamDTO, Integer priceType, long customerNumber) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<PriceListPerCustomerDTO> priceListPerCustomerList = new ArrayList<>();
		// Left holding the id and timestamp of the last row put on the page; they become the
		// cursor for the next request.
		long priceListPerCustomerID = 0;
		String timestamp = null;

		boolean hasNextPage = false;
		try {
			String sqlStatement =
					  "select PLPC.PRICELISTPERCUSTOMER_ID,\r\n"
					+ "       GREATEST(NVL(PLPC.TIMESTAMP, ?), PLPC.TIMESTAMP),\r\n"
					+ "       PLPC.PRICETYPE,\r\n"
					+ "       PLPC.PRIORITY,\r\n"
					+ "       PLPC.DATEACTIVE,\r\n"
					+ "       PLPC.DATEINACTIVE,\r\n"
					+ "       GPL.CODE\r\n"
					+ "  from PRICELISTPERCUSTOMER PLPC\r\n"
					+ "  join CUSTOMER C\r\n"
					+ "    on (PLPC.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMERNUMBER = ?)\r\n"
					+ "  left outer join GENERALPRICELIST GPL\r\n"
					+ "    on PLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\r\n"
					+ " where (PLPC.TIMESTAMP > ? or\r\n"
					+ "        (PLPC.TIMESTAMP = ? and PLPC.PRICELISTPERCUSTOMER_ID > ?))\r\n"
					+ (priceType != null ? " and PLPC.PRICETYPE = ?" : "")
					+ " order by PLPC.TIMESTAMP, PLPC.PRICELISTPERCUSTOMER_ID asc\r\n"
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds the ABSDateUtils minimum date as the NVL fallback in the second select column.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, customerNumber);
			// The same last timestamp is bound twice: once for rows strictly later, and once for
			// rows at that exact timestamp with a larger id.
			stmt.setTimestamp(index++, paginationRequestParamDTO.getLastTimestamp());
			stmt.setTimestamp(index++, paginationRequestParamDTO.getLastTimestamp());
			stmt.setLong(index++, paginationRequestParamDTO.getCursor());
			// The price type filter is only in the SQL when priceType is non-null, so its bind is
			// skipped in the same case to keep the later positions aligned.
			if (priceType != null) {
				stmt.setInt(index++, priceType);
			}
			// Example: nrRecords 20 fetches at most 21 rows.
			stmt.setInt(index, paginationRequestParamDTO.getNrRecords() + 1);

			rs = stmt.executeQuery();
			// The size check comes before rs.next() so the extra row is not consumed here. With
			// nrRecords 20 and 21 rows, this loop reads 20 and the next line sees row 21.
			while(priceListPerCustomerList.size() < paginationRequestParamDTO.getNrRecords() && rs.next()) {
				index = 1;
				priceListPerCustomerID = rs.getLong(index ++);
				// Stored as the ISO string of the row's timestamp; this is the value returned as
				// the next page's timestamp.
				timestamp = rs.getTimestamp(index ++).toLocalDateTime().toString();

				PriceListPerCustomerDTO priceListPerCustomerDTO = new PriceListPerCustomerDTO();
				priceListPerCustomerDTO.setCustomerNumber(customerNumber);
				priceListPerCustomerDTO.setPriceType(rs.getInt(index++));
				priceListPerCustomerDTO.setPriority(rs.getInt(index++));
				priceListPerCustomerDTO.setDateActive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
				priceListPerCustomerDTO.setDateInactive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
				priceListPerCustomerDTO.setPriceListCode(rs.getString(index));
				priceListPerCustomerList.add(priceListPerCustomerDTO);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			throw new IllegalStateException(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The cursor id is 0 when there is no further page. The timestamp is the last row's, or
		// null for an empty page.
		return new PaginableList<>(priceListPerCustomerList, hasNextPage ? priceListPerCustomerID : 0, timestamp);
	}

	/**
	 * Returns the CUSTOMER_IDs of the accounts under the given master account, leaving out the
	 * master account itself, that have no row yet with this price type and either the same general
	 * price list or the same priority. If the handler returns after an exception, the customers
	 * gathered up to that point are returned.
	 */
	public List<Long> getCustomerListToAddGeneralPriceListForMA(PriceListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Long> customerList = new ArrayList<>();

		try {
			String sqlStatement =
					"select C.CUSTOMER_ID\n" +
							"       from CUSTOMER C\n" +
							"      where C.MASTERACCOUNT_ID = ?\n" +
							"        and C.CUSTOMER_ID <> C.MASTERACCOUNT_ID\n" +
							"        and not exists\n" +
							"      (select 1\n" +
							"               from PRICELISTPERCUSTOMER PLPC\n" +
							"              where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
							"                and PLPC.PRICETYPE = ?\n" +
							"                and (PLPC.GENERALPRICELIST_ID = ? or PLPC.PRIORITY = ?))\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index ++, plpc.getCustomer().getID());
			stmt.setShort(index ++, plpc.getPriceType());
			stmt.setLong(index ++, plpc.getGeneralPriceList().getID());
			stmt.setShort(index, plpc.getPriority());

			rs = stmt.executeQuery();

			while (rs.next()) {
				customerList.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return customerList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerList;
	}

	/**
	 * Adds one row per customer id in one JDBC batch, copying the fields of plpc. A null or empty
	 * list returns before any connection work.
	 */
	public void insertGeneralPriceListsForMA(List<Long> customerIdList, PriceListPerCustomer plpc) throws ServerArchipelException{
		if (customerIdList == null || customerIdList.isEmpty()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The twelve placeholders match the twelve listed columns and the twelve binds in
			// bindVariablesInsertGeneralPriceListsForMA.
			String sqlInsert =
					"insert into PRICELISTPERCUSTOMER\n" +
							"       (PRICELISTPERCUSTOMER_ID,\n" +
							"        CUSTOMER_ID,\n" +
							"        PRICETYPE,\n" +
							"        GENERALPRICELIST_ID,\n" +
							"        PRIORITY,\n" +
							"        DATEACTIVE,\n" +
							"        DATEINACTIVE,\n" +
							"        SYSTEMUSER_ID,\n" +
							"        TIMESTAMP,\n" +
							"        PRICEINDEXCODE,\n" +
							"        PRICEUPDATELOCKDATE,\n" +
							"        PRICECOEFFICIENT)\n" +
							"     values (" + getParams(12) + ")";

			stmt = con.prepareStatement(sqlInsert);

			for (Long customerId : customerIdList) {
				// Writes a fresh table id into the shared plpc on each pass; it is bound into the
				// current parameter set before addBatch, and after the loop plpc keeps the last
				// id.
				plpc.setID(getTableNextID(con, "PRICELISTPERCUSTOMER"));
				bindVariablesInsertGeneralPriceListsForMA(stmt, customerId, plpc);
				stmt.addBatch();
			}

			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds in the column order of the insert statement. The customer id comes from the argument
	 * and the timestamp from the current clock; everything else comes from plpc.
	 */
	private void bindVariablesInsertGeneralPriceListsForMA(PreparedStatement stmt, long customerId, PriceListPerCustomer plpc) throws SQLException{
		int index = 1;
		stmt.setLong(index ++, plpc.getID());
		stmt.setLong(index ++, customerId);
		stmt.setShort(index ++, plpc.getPriceType());
		stmt.setLong(index ++, plpc.getGeneralPriceList().getID());
		stmt.setShort(index ++, plpc.getPriority());
		stmt.setDate(index ++, plpc.getDateActive());
		stmt.setDate(index ++, plpc.getDateInactive());
		stmt.setLong(index ++, getSysUserID());
		stmt.setTimestamp(index ++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index ++, plpc.getPriceIndexCode());
		stmt.setDate(index ++, plpc.getPriceUpdateLockDate());
		stmt.setDouble(index, plpc.getPriceCoefficient());
	}

	/**
	 * Copies priority, dates, user and timestamp onto the sub-customers' rows that have the same
	 * price type and general price list as plpc. When plpc's general price list id is not
	 * positive, it matches rows with no general price list. With priorityIsUpdated, it skips
	 * customers that already have a row of this price type at the new priority.
	 */
	public void updateGeneralPriceListsForMA(PriceListPerCustomer plpc, boolean priorityIsUpdated) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement =
					"update PRICELISTPERCUSTOMER PLPC\n" +
							"        set PRIORITY      = ?,\n" +
							"            DATEACTIVE    = ?,\n" +
							"            DATEINACTIVE  = ?,\n" +
							"            SYSTEMUSER_ID = ?,\n" +
							"            TIMESTAMP     = ?\n" +
							" where PLPC.PRICELISTPERCUSTOMER_ID in\n" +
							"          (select PLPC.PRICELISTPERCUSTOMER_ID\n" +
							"             from PRICELISTPERCUSTOMER PLPC\n" +
							"             join CUSTOMER C\n" +
							"               on C.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
							"            where PLPC.PRICETYPE = ?\n" +
							"              and C.MASTERACCOUNT_ID = ?\n" +
							"              and C.CUSTOMER_ID <> C.MASTERACCOUNT_ID\n" +
							(plpc.getGeneralPriceList().getID() > 0 ? "and PLPC.GENERALPRICELIST_ID = ?\n" : "and PLPC.GENERALPRICELIST_ID is null\n") +
							(priorityIsUpdated ? getSqlForPriorityCheck() : "") +
							")";

			stmt = con.prepareStatement(sqlStatement);
			// Bind order follows the optional SQL pieces. Example: a positive general price list
			// id and priorityIsUpdated give 10 parameters, and neither gives 7.
			int index = 1;
			stmt.setShort(index ++, plpc.getPriority());
			stmt.setDate(index ++, plpc.getDateActive());
			stmt.setDate(index ++, plpc.getDateInactive());
			stmt.setLong(index ++, getSysUserID());
			stmt.setTimestamp(index ++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setShort(index ++, plpc.getPriceType());
			stmt.setLong(index ++, plpc.getCustomer().getID());
			if (plpc.getGeneralPriceList().getID() > 0) {
				stmt.setLong(index ++, plpc.getGeneralPriceList().getID());
			}
			if (priorityIsUpdated) {
				stmt.setShort(index ++, plpc.getPriceType());
				stmt.setShort(index, plpc.getPriority());
			}

			stmt.executeQuery();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Correlated to alias C of the enclosing subquery, so this fragment only works inside the
	 * update statement above. Its two placeholders take the price type and the priority.
	 */
	private static String getSqlForPriorityCheck() {
		return   "and not exists (select 1\n"
				+"           from PRICELISTPERCUSTOMER PLPCPRIO\n"
				+"          where PLPCPRIO.CUSTOMER_ID = C.CUSTOMER_ID\n"
				+"            and PLPCPRIO.PRICETYPE = ?\n"
				+"            and PLPCPRIO.PRIORITY = ?)\n";
	}

	/**
	 * Removes the sub-customers' rows (master account excluded) that have the price type and
	 * general price list of plpc, or no general price list when its id is not positive. That makes
	 * 2 or 3 bind parameters.
	 */
	public void deleteGeneralPriceListsForMA(PriceListPerCustomer plpc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement =
					"delete from PRICELISTPERCUSTOMER PLPC\n" +
							"      where PLPC.PRICETYPE = ?\n" +
							"        and PLPC.CUSTOMER_ID in\n" +
							"            (select C.CUSTOMER_ID\n" +
							"               from CUSTOMER C\n" +
							"              where C.MASTERACCOUNT_ID = ?\n" +
							"                and C.CUSTOMER_ID <> C.MASTERACCOUNT_ID)" +
							(plpc.getGeneralPriceList().getID() > 0 ? "and PLPC.GENERALPRICELIST_ID = ?\n" : "and PLPC.GENERALPRICELIST_ID is null\n");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setShort(index ++, plpc.getPriceType());
			stmt.setLong(index ++, plpc.getCustomer().getID());
			if (plpc.getGeneralPriceList().getID() > 0) {
				stmt.setLong(index, plpc.getGeneralPriceList().getID());
			}

			stmt.executeQuery();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}

/*
 * Reads one page of a customer's contracts using keyset pagination ordered by timestamp, then
 * contract ID. getAllContactsPerCustomer builds the SQL with an optional code filter and binds
 * parameters in the same order. It fetches one row more than requested to learn whether another
 * page exists. It returns the rows plus the last row's ID and timestamp as the next cursor. The
 * inherited persistence overrides are empty stubs returning null or 0, and the connection comes
 * from Transaction, so only the result set and statement are closed here.
 */
package obvatia.dal.rest;

import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContractsPerCustomerDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractsPerCustomerRest extends PersistenceDelegate<ContractsPerCustomer> {

	/**
	 * Returns null instead of a list, so callers must not iterate the result.
	 */
	@Override
	public ArrayList<ContractsPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, ContractsPerCustomer obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractsPerCustomer obj) throws Exception {

	}

	@Override
	public void store(PreparedStatement stmt, ContractsPerCustomer obj, long loggedUserID) throws Exception {

	}

	public PaginableList<ContractsPerCustomerDTO> getAllContactsPerCustomer(PaginationRequestParamDTO paginationParams, ContractsPerCustomerDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractsPerCustomerDTO> contractsList = new ArrayList<>();
		long contractID = 0;
		String timestamp = null;
		int index;
		boolean hasNextPage = false;
		try {
			// The where clause keeps only rows strictly after the cursor pair: a later timestamp,
			// or the same timestamp with a higher ID. This matches the order by clause, so pages
			// neither overlap nor skip rows.
			String sqlStatement = "select CPC.CONTRACTSPERCUSTOMER_ID,\r\n"
					+ "       GREATEST(NVL(CPC.TIMESTAMP, ?), CPC.TIMESTAMP),\r\n"
					+ "\t\t\t\tC.CUSTOMERNUMBER,\r\n"
					+ "       CPC.CODE,\r\n"
					+ "       CPC.DATEACTIVE,\r\n"
					+ "       CPC.DATEINACTIVE,\r\n"
					+ "       EM.EMPLOYEENUMBER,\r\n"
					+ "       CPC.CONTINUESERVICE,\r\n"
					+ "       CPC.NEXTANNIVERSARYDATE\r\n"
					+ "  from CONTRACTSPERCUSTOMER CPC\r\n"
					+ "  join CUSTOMER C\r\n"
					+ "    on C.CUSTOMER_ID = CPC.CUSTOMER_ID\r\n"
					+ "  join EMPLOYEE EM\r\n"
					+ "    on EM.EMPLOYEE_ID = CPC.ACCOUNTMANAGER_ID "
					+ " where (CPC.TIMESTAMP > ? or\r\n"
					+ "        (CPC.TIMESTAMP = ? and CPC.CONTRACTSPERCUSTOMER_ID > ?))\r\n"
					+ "  and C.CUSTOMERNUMBER = ?\r\n"
					+ ((request.getCode() != null)?" and CPC.CODE = ?\r\n":"")
					+ " order by CPC.TIMESTAMP, CPC.CONTRACTSPERCUSTOMER_ID asc\r\n"
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);

			// Parameters must be bound in placeholder order. The code placeholder exists only when
			// a code is given, which moves the row limit from the sixth to the seventh position.
			index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getCode() != null ) {
				stmt.setString(index++, request.getCode());
			}
			// One extra row is requested; for example, 20 records fetches up to 21.
			stmt.setInt(index, paginationParams.getNrRecords() + 1);

			rs = stmt.executeQuery();

			// The size test comes before rs.next(), so the extra row is left unread for the
			// next-page check.
			while (contractsList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;

				contractID = rs.getLong(index++);
				//to store the last contract PerCustomer_id and the last timestamp 
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString(); //to store the last timestamp as string

				ContractsPerCustomerDTO contract = new ContractsPerCustomerDTO();
				contract.setCustomerNumber(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDateActive(rs.getDate(index++));
				contract.setDateInactive(rs.getDate(index++));
				contract.setAccountManagerNumber(rs.getLong(index++));
				// True only for exactly "Y"; null or any other value gives false.
				contract.setContinueService("Y".equals(rs.getString(index++)));
				contract.setNextAnniversaryDate(rs.getDate(index));
				contractsList.add(contract);

			}
			// True only if the extra row was returned.
			hasNextPage = rs.next();
		} catch (Exception e) {
			// Failures are logged and passed on to the caller, so no partial page is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The cursor ID is 0 when there is no next page. With no rows at all, the timestamp stays
		// null.
		return new PaginableList<ContractsPerCustomerDTO>(contractsList, hasNextPage ? contractID : 0, timestamp);
	}

}

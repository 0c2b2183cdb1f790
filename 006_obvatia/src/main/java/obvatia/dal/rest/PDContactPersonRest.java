/*
 * Pages through the contact persons of all customers for the REST gateway, keyed on (changed
 * timestamp, CONTACTPERSON_ID). A contact person's changed timestamp is the later of its own
 * TIMESTAMP and its customer's, so editing a customer moves all of its contact persons past the
 * cursor again. The query asks for one row beyond the page, and the loop fills at most nrRecords
 * DTOs. The leftover row decides whether a next cursor is returned. The inherited persistence
 * hooks return an empty list or zero or do nothing.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.ContactPerson;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.ContactPersonInfoDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactPersonRest extends PersistenceDelegate<ContactPerson> {

	@Override
	public ArrayList<ContactPerson> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ContactPerson obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactPerson obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, ContactPerson obj, long loggedUserID) throws Exception {
	}

	/**
	 * Contact persons of customers where the contact person or its customer changed after the
	 * pagination key, in (changed timestamp, CONTACTPERSON_ID) order.
	 */
	public PaginableList<ContactPersonInfoDTO> getCustomerContactPersons(PaginationRequestParamDTO paginationParams) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPersonInfoDTO> contactPersonList = new ArrayList<>();
		long contactPersonID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The derived table CPT computes the change key once, so the where and order by
			// clauses compare the same value. The inner join to CUSTOMER leaves out contact
			// persons without a customer. The outer join to CONTACTPERSONFUNCTION keeps those
			// without a function and gives them a null function code.
			String sqlStatement = "select CPT.CONTACTPERSON_ID,\n"
					+ "       CPT.CHANGEDTIMESTAMP,\n"
					+ "       CPT.CUSTOMERNUMBER,\n"
					+ "       CP.CONTACTPERSONNUMBER,\n"
					+ "       CP.NAME,\n"
					+ "       CPF.CODE,\n"
					+ "       CP.ACTIVE,\n"
					+ "       CP.EMAIL,\n"
					+ "       CP.PHONE,\n"
					+ "       CP.MOBILEPHONE,\n"
					+ "       CP.FAX,\n"
					+ "       CP.INVOICECONTACTPERSON,\n"
					+ "       CP.STATEMENTCONTACTPERSON\n"
					+ "  from (select CP.CONTACTPERSON_ID,\n"
					+ "               GREATEST(CP.TIMESTAMP, C.TIMESTAMP) as CHANGEDTIMESTAMP,\n"
					+ "               C.CUSTOMERNUMBER\n"
					+ "          from CONTACTPERSON CP\n"
					+ "          join CUSTOMER C\n"
					+ "            on C.CUSTOMER_ID = CP.CUSTOMER_ID) CPT\n"
					+ "  join CONTACTPERSON CP\n"
					+ "    on CP.CONTACTPERSON_ID = CPT.CONTACTPERSON_ID\n"
					+ "  left outer join CONTACTPERSONFUNCTION CPF\n"
					+ "    on CPF.CONTACTPERSONFUNCTION_ID = CP.CONTACTPERSONFUNCTION_ID\n"
					+ " where (CPT.CHANGEDTIMESTAMP > ? or (CPT.CHANGEDTIMESTAMP = ? and CPT.CONTACTPERSON_ID > ?))\n"
					+ " order by CPT.CHANGEDTIMESTAMP, CPT.CONTACTPERSON_ID\n"
					+ " fetch next ? rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The last timestamp is bound twice because it appears in both halves of the keyset
			// condition: a row qualifies if it is strictly later, or has the same timestamp and a
			// higher ID.
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setTimestamp(index++, paginationParams.getLastTimestamp());
			stmt.setLong(index++, paginationParams.getCursor());
			stmt.setInt(index, paginationParams.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (contactPersonList.size() < paginationParams.getNrRecords() && rs.next()) {
				index = 1;
				contactPersonID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				ContactPersonInfoDTO contactPerson = new ContactPersonInfoDTO();
				contactPerson.setCustomerNumber(rs.getLong(index++));
				contactPerson.setContactPersonNumber(rs.getLong(index++));
				contactPerson.setName(rs.getString(index++));
				contactPerson.setContactPersonFunctionCode(rs.getString(index++));
				// Only the exact text Y counts as true; null, N or any other value gives false, as
				// for the two contact person flags below.
				contactPerson.setActive("Y".equals(rs.getString(index++)));
				contactPerson.setEmail(rs.getString(index++));
				contactPerson.setPhone(rs.getString(index++));
				contactPerson.setMobilePhone(rs.getString(index++));
				contactPerson.setFax(rs.getString(index++));
				contactPerson.setInvoiceContactPerson("Y".equals(rs.getString(index++)));
				contactPerson.setStatementContactPerson("Y".equals(rs.getString(index)));
				contactPersonList.add(contactPerson);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Example with nrRecords 2 and three matching rows: IDs 7 and 9 are mapped, and the third
		// row makes hasNextPage true. The list then comes back with cursor 9 and row 9's
		// timestamp. With only two rows the cursor is 0.
		return new PaginableList<>(contactPersonList, hasNextPage ? contactPersonID : 0, timestamp);
	}
}

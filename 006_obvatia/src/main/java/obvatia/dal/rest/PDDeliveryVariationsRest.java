/*
 * Reads a customer's delivery variations from the database one page at a time and maps each row to
 * a response DTO. Both public query methods build their SQL with getSelectStatement and bind
 * values in the exact order of its placeholders. They fetch one row beyond the page size to learn
 * whether another page exists. They return the last row's ID and timestamp as the cursor for the
 * next call.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DeliveryVariationsRequestDTO;
import obvatia.rest.gateway.dtos.DeliveryVariationsResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariationsRest extends PersistenceDelegate<DeliveryVariations> {

	@Override
	public ArrayList<DeliveryVariations> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stm, DeliveryVariations obj) throws Exception {}

	@Override
	public void store(PreparedStatement stm, DeliveryVariations obj, long sysUserID) throws Exception {}

	/**
	 * Filters by customer, plus department and consumption point when those are non-null.
	 * getSelectStatement adds a placeholder for each optional filter only when it is non-null, so
	 * the bindings below must test the same nulls in the same order.
	 */
	public PaginableList<DeliveryVariationsResponseDTO> getDeliveryVariations(PaginationRequestParamDTO paginationRequestParam,
																			DeliveryVariationsRequestDTO request) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		// The session language picks which descriptions the subselects return; it is written into
		// the SQL text rather than bound.
		long currLanguageID = getSession().getCurrentLanguage().getID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryVariationsResponseDTO> deliveryVariationsList = new ArrayList<>();

		long deliveryVariationsID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {

			String sqlStatement = getSelectStatement(currLanguageID, request.getDepartmentNumber(), request.getConsumptionPointNumber());
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding order follows the placeholders: the NVL default inside GREATEST in the
			// select list, the last timestamp twice, the cursor ID, the customer, the optional
			// filters, then the row limit.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The same last timestamp fills both the strictly-later branch and the equal-timestamp
			// branch that is tie-broken by ID.
			stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
			stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
			stmt.setLong(index++, paginationRequestParam.getCursor());
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getDepartmentNumber() != null) {
				stmt.setLong(index++, request.getDepartmentNumber());
			}
			if (request.getConsumptionPointNumber() != null) {
				stmt.setLong(index++, request.getConsumptionPointNumber());
			}
			// Asks for one extra row: with nrRecords 20 the query returns up to 21 rows, the loop
			// keeps 20, and the 21st is what makes hasNextPage true.
			stmt.setInt(index, paginationRequestParam.getNrRecords() + 1);

			rs = stmt.executeQuery();	
			// The size test must come before rs.next(); in the other order the loop would consume
			// the extra row and the check after the loop would miss it.
			while (deliveryVariationsList.size() < paginationRequestParam.getNrRecords() && rs.next()) {
				index = 1;

				// Overwritten on every row, so after the loop these hold the last kept row's ID
				// and timestamp, which form the next cursor.
				deliveryVariationsID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				// Columns 1 and 2 are consumed here; mapping continues from column 3.
				DeliveryVariationsResponseDTO response = mapRSToDeliveryVariationsResponseDTO(rs, index, request.getCustomerNumber());
				deliveryVariationsList.add(response);
			}
			
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The cursor ID is 0 when there is no further page; the timestamp stays null if no row was
		// read.
		return new PaginableList<>(deliveryVariationsList, hasNextPage ? deliveryVariationsID : 0, timestamp);
	}

	/**
	 * Same paging as getDeliveryVariations but filtered only by customer; passing nulls keeps the
	 * optional placeholders out of the SQL, so the limit is the sixth parameter.
	 */
	public PaginableList<DeliveryVariationsResponseDTO> getDeliveryVariationsForCustomer(PaginationRequestParamDTO paginationRequestParam,
			long customerNumber) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		long currLanguageID = getSession().getCurrentLanguage().getID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryVariationsResponseDTO> deliveryVariationsList = new ArrayList<>();

		long deliveryVariationsID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {

			String sqlStatement = getSelectStatement(currLanguageID, null, null);
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
			stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
			stmt.setLong(index++, paginationRequestParam.getCursor());
			stmt.setLong(index++, customerNumber);
			stmt.setInt(index, paginationRequestParam.getNrRecords() + 1);

			rs = stmt.executeQuery();	
			while (deliveryVariationsList.size() < paginationRequestParam.getNrRecords() && rs.next()) {
				index = 1;

				deliveryVariationsID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				DeliveryVariationsResponseDTO response = mapRSToDeliveryVariationsResponseDTO(rs, index, customerNumber);
				deliveryVariationsList.add(response);
			}
			
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new PaginableList<>(deliveryVariationsList, hasNextPage ? deliveryVariationsID : 0, timestamp);
	}

	/**
	 * Reads columns 3 to 18 in select-list order. The index is a copy, so the caller's counter is
	 * unaffected. Any column order change in getSelectStatement must be mirrored here.
	 */
	private static DeliveryVariationsResponseDTO mapRSToDeliveryVariationsResponseDTO(ResultSet rs, int index,
			Long customerNumber) throws SQLException {
		DeliveryVariationsResponseDTO response = new DeliveryVariationsResponseDTO();
		response.setErrorCode("OK");
		response.setCustomerNumber(rs.getLong(index++));	/* C.CUSTOMERNUMBER	*/
		response.setDepartmentNumber(rs.getLong(index++));
		response.setConsumptionPointNumber(rs.getLong(index++));
		response.setProductCode(rs.getString(index++));
		response.setProductDesc(rs.getString(index++));
		response.setSizeCode(rs.getString(index++));
		response.setSizeDesc(rs.getString(index++));
		response.setFinishingMethodCode(rs.getString(index++));
		response.setFinishingMethodDesc(rs.getString(index++));
		response.setDeliveryDate(rs.getDate(index++));
		// Only the string "Y" maps to true; null or any other value gives false.
		response.setFixedDelivery("Y".equals(rs.getString(index++)));
		response.setUpdateRentQuantity("Y".equals(rs.getString(index++)));
		response.setAdjustmentReasonCode(rs.getString(index++));
		response.setEndDate(rs.getDate(index++));
		response.setReference(rs.getString(index++));
		// The final column, so the index is not advanced.
		response.setQuantity(rs.getInt(index));
		return response;
	}

	/**
	 * Uses keyset paging rather than offsets. Rows come after the cursor when their timestamp is
	 * later, or equal with a larger ID, ordered by timestamp then ID. For example, cursor
	 * (t=10:00, id=7) skips ids up to 7 at 10:00 but keeps id 8 at 10:00 and any row after 10:00.
	 * "fetch next ? rows only" caps the result at the bound limit.
	 */
	protected String getSelectStatement(long currLanguageID, Long departmentNumber, Long consumptionPointNumber) {
		return "select DV.DELIVERYVARIATIONS_ID,\n" 
		+ "       GREATEST(NVL(DV.TIMESTAMP, ?), DV.TIMESTAMP),\r\n"
		+ "       C.CUSTOMERNUMBER,\r\n" 
		+ "       D.DEPARTMENTNUMBER,\r\n" 
		+ "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" 
		+ "       P.CODE,\r\n" + getCFsDescriptionSubSelect("DV.PRODUCT_ID", "PRODUCT", String.valueOf(currLanguageID)) + ", " 
		+ "       SD.CODE,\r\n"	+ getCFsDescriptionSubSelect("DV.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(currLanguageID)) + ", " 
		+ "       FM.CODE,\r\n"	+ getCFsDescriptionSubSelect("DV.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(currLanguageID)) + ", " 
		+ "       DV.DELIVERYDATE,\r\n" 
		+ "       DV.FIXEDAMOUNT,\r\n" 
		+ "       DV.UPDATERENTQTY,\r\n" 
		+ "       RC.CODE,\r\n" 
		+ "       DV.ENDDATE,\r\n" 
		+ "       DV.REFERENCE,\r\n" 
		+ "       DV.STOCKCOUNTQTY\r\n" 
		+ "  from DELIVERYVARIATIONS DV\n" 
		+ "  join DISTRIBUTIONPOINT_LINK DP\r\n" 
		+ "    on DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\r\n" 
		+ "  join DEPARTMENT_LINK D\r\n" 
		+ "    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\r\n" 
		+ "  join CUSTOMER_LINK C\r\n" 
		+ "    on C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID\r\n" 
		+ "  join PRODUCT P\r\n" 
		+ "    on P.PRODUCT_ID = DV.PRODUCT_ID\r\n" 
		+ "  join SIZEDEFINITION SD\r\n" 
		+ "    on SD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID\r\n" 
		+ "  join FINISHINGMETHOD FM\r\n" 
		+ "    on FM.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\r\n" 
		+ "  left join REASONCODE RC\r\n" 
		+ "    on RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID\r\n" 
		+ "  where (DV.TIMESTAMP > ? or\r\n"
		+ "        (DV.TIMESTAMP = ? and DV.DELIVERYVARIATIONS_ID > ?))\r\n" 
		+ " and C.CUSTOMERNUMBER = ?\r\n"
		+ (departmentNumber != null ? " and D.DEPARTMENTNUMBER = ?\r\n" : "") 
		+ (consumptionPointNumber != null ? " and DP.DISTRIBUTIONPOINTNUMBER = ?\r\n" : "")
		+ " order by DV.TIMESTAMP, DV.DELIVERYVARIATIONS_ID asc\r\n" 
		+ " fetch next ? ROWS only";
	}

}

/*
 * Reads delivery-point data for the REST gateway using keyset paging. Each paged query filters on
 * a (timestamp, ID) pair from PaginationRequestParamDTO and orders by that same pair. It returns a
 * PaginableList with the page rows, the last row's timestamp, and the last ID as cursor, or 0 when
 * no further row exists. getExtServiceDay and getCustomerServiceDay get their SQL from the private
 * builders beside them, so each builder and its bind code must add optional conditions in the same
 * order. The four query methods take the connection from Transaction.getConnection(), close result
 * set and statement through DbUtils.close, and pass any exception to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.rest;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.CustomerServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.DeliveryPointTypeDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductGroupTypeDTO;
import obvatia.rest.gateway.dtos.RouteRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.AddressInfo;
import obvatia.rest.gateway.dtos.customer.BusinessHoursInfo;
import obvatia.rest.gateway.dtos.customer.ContactPersonInfoDTO;
import obvatia.rest.gateway.dtos.customer.DeliveryPointInfoDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryPointRest extends PDPOChild<DeliveryPoint> {
	/**
	 * The base class gets empty strings and LOAD is set empty; this repository runs its own SQL in
	 * the public query methods below instead.
	 */
	public PDDeliveryPointRest() {
		super("", "", "");
		LOAD = "";
	}


	/**
	 * Always returns an empty list, whatever parentId is.
	 */
	@Override
	public List<DeliveryPoint> loadAll(long parentId) throws ServerArchipelException {
		// Not implemented
		return Collections.emptyList();
	}


	/**
	 * Creates nothing and reports 0 as the new ID.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliveryPoint po, long sysUserID) throws Exception {
		// Required by the abstract base class
		return 0;
	}


	/**
	 * Intentionally empty: nothing is written.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliveryPoint po, long sysUserID) throws Exception {
		// Required by the abstract base class
	}


	/**
	 * Reports 0 for any object.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		// Required by the abstract base class
		return 0;
	}


	/**
	 * Returns null for any object.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Required by the abstract base class
		return null;
	}

	/**
	 * Returns one page of delivery points changed after the caller's cursor, optionally narrowed
	 * to a customer number (only when above 0) and to the stops of one route on one driving date
	 * at one plant (only when routeInfo is non-null).
	 */
	public PaginableList<DeliveryPointInfoDTO> getDeliveryPoints(PaginationRequestParamDTO paginationInfo, long customerNumber, RouteRequestParamDTO routeInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryPointInfoDTO> deliveryPointsList = new ArrayList<>();
		// Holds the ID of the last mapped row; it becomes the next cursor only if another page
		// exists.
		long deliveryPointID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The CTE gives each delivery point one change timestamp, the later of its own and its
			// contact person's, so a contact-person edit also makes the point reappear in paging.
			// When there is no contact person, NVL substitutes the bound minimum date, because
			// GREATEST with a null argument would yield null. The opening-hours subquery packs
			// every hour row into one string such as "1;08:00:00;17:00:00;,2;08:00:00;99:99:99;",
			// with 99:99:99 standing in for a null ENDTIME.
			String sqlStatement =
					"with DELIVERYPOINTINFO as\n" +
							" (select GREATEST(NVL(CP.TIMESTAMP, ?), DP.TIMESTAMP) as CHANGEDTIMESTAMP,\n" + // ?
							"         DP.DELIVERYPOINT_ID, DP.CONTACTPERSON_ID, DP.DELIVERYADDRESS_ID, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS,\n" +
							"         DP.BREAKSTARTTIME, DP.BREAKENDTIME, DP.CUSTOMER_ID\n" +
							"  from DELIVERYPOINT DP left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID\n" +
							"  where DP.TIMESTAMP > ? or CP.TIMESTAMP > ?)\n" + // ? ?
							"select DP.DELIVERYPOINT_ID, DP.CHANGEDTIMESTAMP, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS, DP.BREAKSTARTTIME, DP.BREAKENDTIME,\n" +
							"       (select LISTAGG(D.DAYNUMBER || ';' || TO_CHAR(DPH.STARTTIME, 'HH24:MI:SS') || ';' || NVL(TO_CHAR(DPH.ENDTIME, 'HH24:MI:SS'), '99:99:99') || ';',',')" +
							"                WITHIN group(order by DP.DELIVERYPOINT_ID)\n" +
							"         from DELIVERYPOINTOPENINGHOUR DPH join day D on D.DAY_ID = DPH.DAY_ID\n" +
							"         where DPH.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
							"         group by DPH.DELIVERYPOINT_ID),\n" +
							"       A.STREET, A.HOUSENUMBER, A.STREET2, A.ZIPCODE, A.CITY, A.STATE, A.COUNTY,\n" +
							"       CP.CONTACTPERSONNUMBER, CP.NAME, CPF.CODE, CP.ACTIVE, CP.EMAIL, CP.PHONE, CP.MOBILEPHONE, CP.FAX, CP.INVOICECONTACTPERSON, CP.STATEMENTCONTACTPERSON,\n" + // outer joins
							"       C.CUSTOMERNUMBER\n" +
							"  from DELIVERYPOINTINFO DP\n" +
							"  join ADDRESS A on A.ADDRESS_ID = DP.DELIVERYADDRESS_ID\n" +
							"  left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID\n" +

							"  left outer join CONTACTPERSONFUNCTION CPF on CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID\n" +
							"  join CUSTOMER C on C.CUSTOMER_ID = DP.CUSTOMER_ID\n" +
							" where (DP.CHANGEDTIMESTAMP > ? or (DP.CHANGEDTIMESTAMP = ? and DP.DELIVERYPOINT_ID > ?))\n" + // ? ? ?
							(customerNumber > 0 ? "and C.CUSTOMERNUMBER = ?\n" : "") + // ?
							(routeInfo != null ? "and DP.DELIVERYPOINT_ID in\n" +
									"(select S.DELIVERYPOINT_ID from STOP S\n" +
									"join ROUTECONTROL RC on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
									"join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" +
									"join PLANT P on R.PLANT_ID = P.PLANT_ID\n" +
									"where RC.DRIVINGDATE = ? and R.ROUTENUMBER = ? and P.CODE = ?)\n" : "") + // ? ? ?
							" group by DP.DELIVERYPOINT_ID, DP.CHANGEDTIMESTAMP, DP.CODE, DP.DESCRIPTION, DP.ACTIVE, DP.SORTADDRESS, DP.BREAKSTARTTIME, DP.BREAKENDTIME,\n" +
							"          A.STREET, A.HOUSENUMBER, A.STREET2, A.ZIPCODE, A.CITY, A.STATE, A.COUNTY,\n" +
							"          CP.CONTACTPERSONNUMBER, CP.NAME, CPF.CODE, CP.ACTIVE, CP.EMAIL, CP.PHONE, CP.MOBILEPHONE, CP.FAX, CP.INVOICECONTACTPERSON,CP.STATEMENTCONTACTPERSON,\n" +
							"          C.CUSTOMERNUMBER\n" +
							" order by DP.CHANGEDTIMESTAMP, DP.DELIVERYPOINT_ID\n" +

							" fetch next ? rows only"; // ?

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// First placeholder: the NVL fallback for a missing contact-person timestamp.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());

			// These four timestamp binds and the cursor bind implement "after (timestamp, ID)".
			// For example, with cursor (T, 40), a row at T with ID 41 qualifies, a row at T with
			// ID 40 does not, and any row later than T does.
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp()); // delivery point changed
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp()); // contact person changed
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp()); // later timestamp
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp()); // same timestamp and ID higher
			stmt.setLong(index++, paginationInfo.getCursor()); // same timestamp and ID higher
			// These conditional binds must mirror the conditional SQL fragments above, both in the
			// test and in the order. Otherwise every later placeholder shifts and the row limit
			// lands on the wrong parameter.
			if (customerNumber > 0) stmt.setLong(index++, customerNumber);
			if (routeInfo != null) {
				stmt.setDate(index++, routeInfo.getDrivingDate());
				stmt.setInt(index++, routeInfo.getRouteNumber());
				stmt.setString(index++, routeInfo.getPlantCode());
			}
			// Fetches one row more than the page size; that extra row only signals that a next
			// page exists.
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			// The size check comes before rs.next() so the loop never consumes the extra row. With
			// nrRecords 2 and three rows returned, two rows are mapped and the third is left for
			// the hasNextPage test.
			while (deliveryPointsList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				deliveryPointID = rs.getLong(index++);
				// The ID and timestamp are read here because the mapper starts at column 3; after
				// the loop they describe the last row on the page.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				deliveryPointsList.add(mapRSToDeliveryPointInfoDTO(rs, index));
			}
			// This is true only when the query returned the extra row beyond nrRecords.
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If handle returns instead of throwing, the rows collected before the failure are
		// returned. With no rows, the timestamp is null and the cursor is 0.
		return new PaginableList<>(deliveryPointsList, hasNextPage ? deliveryPointID : 0, timestamp);
	}

	/**
	 * Reads columns starting at index, which must be 3, in the exact order of the outer SELECT;
	 * adding or moving a selected column means shifting every read below it.
	 */
	private static DeliveryPointInfoDTO mapRSToDeliveryPointInfoDTO(ResultSet rs, int index) throws SQLException {
		Time time;
		DeliveryPointInfoDTO deliveryPoint = new DeliveryPointInfoDTO();
		deliveryPoint.setDeliveryPointCode(rs.getString(index++)); // code
		deliveryPoint.setDescription(rs.getString(index++)); // description
		// ACTIVE flags are stored as "Y"; anything else, including null, maps to false.
		deliveryPoint.setActive("Y".equals(rs.getString(index++))); // active
		deliveryPoint.setSortAddress(rs.getString(index++)); // sort address
		time = rs.getTime(index++); // break start time
		// The wasNull check is required because getTime returns null for a SQL NULL, and
		// toLocalTime would then throw.
		if (!rs.wasNull()) deliveryPoint.setBreakStartTime(time.toLocalTime().toString());
		time = rs.getTime(index++); // break end time
		if (!rs.wasNull()) deliveryPoint.setBreakEndTime(time.toLocalTime().toString());
		// A null here means the point has no opening-hour rows, so the business hours stay unset.
		String bussinessHoursList = rs.getString(index++); // business hours
		// String.split drops the trailing empty piece left by each final ";", so each entry yields
		// exactly day, start and end. "1;08:00:00;17:00:00;" becomes day 1, start 08:00:00, end
		// 17:00:00.
		if (!rs.wasNull()) deliveryPoint.setBusinessHours(
				Arrays.asList(bussinessHoursList.split(",")).stream()
						.map(e -> e.split(";"))
						.map(p -> new BusinessHoursInfo(Integer.valueOf(p[0]), p[1], p[2]))
						.collect(Collectors.toList()));
		AddressInfo address = new AddressInfo();
		address.setStreet(rs.getString(index++)); // street
		// getLong returns 0 for a SQL NULL.
		address.setHouseNr(rs.getLong(index++)); // housenumber
		address.setStreet2(rs.getString(index++)); // street2
		address.setZipcode(rs.getString(index++)); // zipcode
		address.setCity(rs.getString(index++)); // city
		address.setState(rs.getString(index++)); // state
		address.setCounty(rs.getString(index++)); // county
		deliveryPoint.setDeliveryAddress(address);
		// Contact person columns come from outer joins, so a point without a contact person still
		// gets a DTO: its number is 0, its strings are null and its flags are false.
		ContactPersonInfoDTO contactPerson = new ContactPersonInfoDTO();
		contactPerson.setContactPersonNumber(rs.getLong(index++)); // contact person number
		contactPerson.setName(rs.getString(index++)); // name
		contactPerson.setContactPersonFunctionCode(rs.getString(index++)); // contact person function code
		contactPerson.setActive("Y".equals(rs.getString(index++))); // active
		contactPerson.setEmail(rs.getString(index++)); // email
		contactPerson.setPhone(rs.getString(index++)); // phone
		contactPerson.setMobilePhone(rs.getString(index++)); // mobile phone
		contactPerson.setFax(rs.getString(index++)); // fax
		contactPerson.setInvoiceContactPerson("Y".equals(rs.getString(index++))); // invoice contact person
		contactPerson.setStatementContactPerson("Y".equals(rs.getString(index++))); // statement contact person
		deliveryPoint.setContactPerson(contactPerson);
		deliveryPoint.setCustomerNumber(rs.getLong(index)); // customer number
		return deliveryPoint;
	}

	/**
	 * Builds the SQL for getExtServiceDay; the delivery-point and language conditions are added
	 * only for non-null, non-empty values, and getExtServiceDay applies the same tests when
	 * binding. The order by product-group timestamp and ID makes all rows of one product group
	 * adjacent, which the page loop depends on. There is no row limit in this query; the loop
	 * stops reading once the page is full.
	 */
	private String getExtServiceDaySqlStatement(ExtServiceDayRequestDTO request) {
		return "select distinct PG.PRODUCTGROUP_ID,\r\n"
				+ "       \t\t\t\t\tPG.TIMESTAMP,\r\n"
				+ "      \t\t\t\t\tDP.CODE,\r\n"
				+ "      \t\t\t\t\tDP.DESCRIPTION,\r\n"
				+ "       \t\t\t\t\tPG.CODE,\r\n"
				+ "       \t\t\t\t\tPGD.DESCRIPTION\r\n" // first column is internal
				+ "  from CUSTOMER C\r\n"
				+ "  join DELIVERYPOINT DP\r\n"
				+ "    on DP.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+ "  join PRODUCTLISTPERCUSTOMER PLPC\r\n"
				+ "    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+ "  join PRODUCT P\r\n"
				+ "    on P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
				+ "  join PRODUCTGROUP PG\r\n"
				+ "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
				+ "  join PRODUCTGROUP_DESC PGD\r\n"
				+ "    on PGD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
				+ "  join LANGUAGES L\r\n"
				+ "    on L.LANGUAGE_ID = PGD.LANGUAGE_ID\r\n"
				+ "  join PACKINGNOTE PN\r\n"
				+ "    on PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
				+ "  join ROUTECONTROL RC\r\n"
				+ "    on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\r\n"
				+ "  join STOP S\r\n"
				+ "    on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
				+ " where C.CUSTOMERNUMBER = ?\r\n"
				+ (request.getDeliveryPointCode() != null && !request.getDeliveryPointCode().isEmpty() ? "   and DP.CODE = ?\r\n" : "")
				+ (request.getLanguageCode() != null && !request.getLanguageCode().isEmpty() ? "   and L.CODE = ?\r\n" : "")
				+ "   and PN.DELIVERYDATE > ?\r\n"
				+ "   and PN.DELIVERYDATE <= ?\r\n"
				+ "   and PN.STATUS_ID = ?\r\n"
				+ "   and S.STATUS in (?, ?)\r\n"
				+ "   and S.REASONCODE_ID is null\r\n"
				+ "   and (PG.TIMESTAMP > ?\r\n    or (PG.TIMESTAMP = ? and PG.PRODUCTGROUP_ID > ?))\r\n"
				+ " order by PG.TIMESTAMP, PG.PRODUCTGROUP_ID";
	}

	/**
	 * Returns one page of product groups, each with its delivery point, from the customer's
	 * packing notes whose delivery dates fall in a window derived from the request dates.
	 */
	public PaginableList<ExtServiceDayResponseDTO> getExtServiceDay(ExtServiceDayRequestDTO request, PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ExtServiceDayResponseDTO> extServiceDayList = new ArrayList<>();
		long extServiceDayID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			String sqlStatement = getExtServiceDaySqlStatement(request);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, request.getCustomerNumber());
			if (request.getDeliveryPointCode() != null && !request.getDeliveryPointCode().isEmpty())
				stmt.setString(index++, request.getDeliveryPointCode());
			if (request.getLanguageCode() != null && !request.getLanguageCode().isEmpty())
				stmt.setString(index++, request.getLanguageCode());
			// The window is exclusive at its lower bound and inclusive at its upper bound
			// (DELIVERYDATE > from and <= to). For example, with from on day 5, to on day 20 and
			// today on day 10, the second branch binds (5, 10], so day 5 itself is excluded.
			if (ABSDateUtils.compareSQLDates(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getToDate())), Date.valueOf(LocalDate.now())) <= 0) {
				// toDate is not in the future: packing note delivery date after fromDate and up to toDate
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate())));
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getToDate())));

			} else if (ABSDateUtils.compareSQLDates(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate())), Date.valueOf(LocalDate.now())) < 0
					&& ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getToDate()))) <= 0) {
				// toDate is in the future and fromDate before today: packing note delivery date after fromDate and up to today
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate())));
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));

			} else {
				// fromDate is today or later and toDate in the future: packing note delivery date after fromDate and up to today
				stmt.setDate(index++, Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFromDate())));
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			// Packing note status
			stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			// Stop status values
			stmt.setLong(index++, 0);
			stmt.setLong(index++, 3);
			// Same keyset rule as getDeliveryPoints, applied to the product group's timestamp and
			// ID.
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());

			rs = stmt.executeQuery();
			// A product group gives a row for each delivery point and language. These rows follow
			// each other and all go on one page, as the next page starts after the product group
			// ID. The page size counts product groups, and a row of one product group more only
			// signals that another page exists.
			int productGroups = 0;
			while (rs.next()) {
				// The counter advances only when the product-group ID changes, because of
				// short-circuit evaluation. With nrRecords 2 and IDs 7, 7, 9, 12, the count
				// reaches 1, 1, 2, then 3 on ID 12. ID 12 is then left out, hasNextPage is set,
				// and the cursor stays at 9 with its timestamp. The first row always counts as
				// new, since the ID starts at 0.
				if (rs.getLong(1) != extServiceDayID && ++productGroups > paginationInfo.getNrRecords()) {
					hasNextPage = true;
					break;
				}
				index = 1;
				// Column 1 is the product-group ID; it is used only for paging and is not copied
				// into the DTO.
				extServiceDayID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				ExtServiceDayResponseDTO extServiceDay = new ExtServiceDayResponseDTO();
				extServiceDay.setDeliveryPoint(new DeliveryPointTypeDTO());
				extServiceDay.getDeliveryPoint().setCode(rs.getString(index++)); // DP code
				extServiceDay.getDeliveryPoint().setDescription(rs.getString(index++)); // DP description
				extServiceDay.setProductGroup(new ProductGroupTypeDTO());
				extServiceDay.getProductGroup().setCode(rs.getString(index++)); // PG code
				extServiceDay.getProductGroup().setDescription(rs.getString(index)); // PG description
				extServiceDayList.add(extServiceDay);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is the last product-group ID added, or 0 when all rows fitted on the page.
		return new PaginableList<>(extServiceDayList, hasNextPage ? extServiceDayID : 0, timestamp);
	}

	private String getCustomerServiceDaySqlStatement(CustomerServiceDayRequestDTO request) {
		// TODO: Implement query composition
		return null;
	}

	/**
	 * Follows the same paging pattern as getDeliveryPoints: three keyset binds, then a row limit
	 * of nrRecords + 1.
	 */
	public PaginableList<CustomerServiceDayResponseDTO> getCustomerServiceDay(CustomerServiceDayRequestDTO request, PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CustomerServiceDayResponseDTO> customerServiceDayList = new ArrayList<>();
		long customerServiceDayID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			String sqlStatement;
			sqlStatement = getCustomerServiceDaySqlStatement(request);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			// Only the cursor ID and timestamp are taken from each row here; no DTO is added to
			// the list.
			while (customerServiceDayList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				customerServiceDayID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
			}
			// As in getDeliveryPoints, the row left unread by the loop decides hasNextPage.
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(customerServiceDayList, hasNextPage ? customerServiceDayID : 0, timestamp);
	}

	/**
	 * Looks up a delivery point by internal customer ID (bound to DP.CUSTOMER_ID, not the customer
	 * number) and delivery-point code. Only the first matching row is used.
	 */
	public DeliveryPoint getDeliveryPointForCustomerAndCode(long customerID, String deliveryPointCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
					"select DP.DELIVERYPOINT_ID, DP.ACTIVE\n" +
							"from DELIVERYPOINT DP\n" +
							"where DP.CUSTOMER_ID = ?\n" +
							" and DP.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind parameters
			stmt.setLong(index++, customerID);
			stmt.setString(index, deliveryPointCode);

			rs = stmt.executeQuery();
			// A missing point yields null rather than an exception.
			if (!rs.next()) return null;

			index = 1;
			DeliveryPoint dp = new DeliveryPoint(rs.getLong(index++));
			// Only the ID and active flag are filled in, with "Y" mapping to active.
			dp.setActive("Y".equals(rs.getString(index)));
			return dp;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when handle returns after an exception.
		return null;
	}
}

package obvatia.dal.delivery;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop>{
	
	/**
	 * Sets the stop number of the route stop's stops on the same route for driving dates after the given one.
	 * @throws ServerArchipelException
	 */
	public void updateStopNumberForFutureRouteControls(long routeStopID, long stopID, Date drivingDate, long newStopNumber) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The inner subquery resolves the route through the given stop's route control. Only
			// stops of the same route stop on routes with a driving date strictly after
			// drivingDate are changed; the given date itself is left alone.
			String sqlStatement = "update (select S.*\r\n" + 
					"          from STOP S\r\n" + 
					"         inner join ROUTECONTROL RC\r\n" + 
					"            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"         where S.ROUTESTOP_ID = ?\r\n" + 
					"           and RC.ROUTE_ID =\r\n" + 
					"               (select ROUTECONTROL.ROUTE_ID\r\n" + 
					"                  from ROUTECONTROL\r\n" + 
					"                 inner join STOP\r\n" + 
					"                    on ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID\r\n" + 
					"                   and STOP.STOP_ID = ?)\r\n" + 
					"           and RC.DRIVINGDATE > ?) ST\r\n" + 
					"\t\tset ST.STOPNUMBER = ?, \r\n" +
					"\t\t\t\tST.SYSTEMUSER_ID = ?,\r\n" +
					"\t\t\t\tST.TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the placeholders: route stop, stop, date, then the three SET
			// values.
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setLong(index++, stopID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index++, newStopNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public List<Long> getStopsForCustomerRoute(long customerID, long routeID, Date minDate, Date maxDate, int status) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> dateStopsToBeActivated = new ArrayList<>();
		try {
			String sqlStatement = "select RC.DRIVINGDATE " + 
					" from ROUTECONTROL RC" + 
					" inner join STOP S" + 
					"    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" + 
					" where RC.ROUTE_ID = ?" + 
					"   and RC.PACKINGSTATUS < 3" + 
					"   and TRUNC(RC.DRIVINGDATE) >= ?" + 
					"   and TRUNC(RC.DRIVINGDATE) <= ?" + 
					"   and S.STATUS = ?" + 
					"   and S.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setDate(2, minDate);
			stmt.setDate(3, maxDate);
			stmt.setInt(4, status);
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			while(rs.next()){
				int idx = 1;
				// One entry is added per matching stop row. The same driving date can therefore
				// appear more than once if a route control has several stops for the customer.
				dateStopsToBeActivated.add(ABSDateUtils.fromDateToLong(rs.getDate(idx++)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dateStopsToBeActivated;
	}
	
	private void updateStops(RouteStop rs, List<Long> rcIdsWithStops) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
				stmt = con.prepareStatement("update STOP\n" + 
						"   set STATUS        = 0,"
						+ "        SYSTEMUSER_ID = ?,\n" + 
						"       timestamp     = ?\n"
						+ " where "
						+ prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", rcIdsWithStops.size())
						+ "   and CUSTOMER_LINK_ID = ?\n");
				int idx = 1;
				// Sets STATUS to 0 for the customer's stops on the given route controls and stamps
				// the current user and time.
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				// Ids are bound in list order, after the two SET parameters and before
				// CUSTOMER_LINK_ID, matching where the placeholders sit in the SQL.
				for(Long rcId: rcIdsWithStops) {
					stmt.setLong(idx++, rcId);
				}
				stmt.setLong(idx++, rs.getCustomer().getID());
				stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}	
	}

	
	/**
	 * Loads plant and depot per invoice header, preferring active route stops and
	 * falling back to any route stop for invoice headers without an active one.
	 * @param invoiceHeaderIds
	 * @return
	 * @throws ServerArchipelException
	 */
	public Map<Long, PlantDepotDTO> getPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds) throws ServerArchipelException{
		// Null or empty input returns an empty map without touching the database, so the SQL never
		// gets an empty IN condition.
		if(ABSCollectionsUtils.isEmpty(invoiceHeaderIds)) {
			return new HashMap<>();
		}
		
		Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap = new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIds, true);
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
			}
			
			// Those with no ACTIVE route stops
			Set<Long> invoiceHeaderIdsWithActiveRS = plantDepotByInvoiceHeaderIdMap.keySet();
			// Every id that got no row from the active-only query gets a second try without the
			// date window. Ids already in the map are kept as they are and are not queried again.
			List<Long> invoiceHeaderIdsWithNoActiveRS = invoiceHeaderIds.stream().filter(ih -> !invoiceHeaderIdsWithActiveRS.contains(ih)).collect(Collectors.toList());
			if (ABSCollectionsUtils.isNotEmpty(invoiceHeaderIdsWithNoActiveRS)) {
				// The first statement and result set are closed before the variables are reused.
				// Otherwise only the second pair would be closed in finally.
				DbUtils.close(rs, stmt);
				sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIdsWithNoActiveRS, false);
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				while(rs.next()){
					getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return plantDepotByInvoiceHeaderIdMap;
	}

	private static void getPlantDepotDTOFromResultSet(Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap, ResultSet rs)
			throws SQLException, ServerArchipelException {
		int index = 1;
		long ihId = rs.getLong(index++);
		
		Plant plant = new Plant(rs.getLong(index++));
		plant.setCode(rs.getString(index++));
		plant.setAddress(new Address(rs.getLong(index++)));
		
		Language language = new Language(rs.getLong(index++));
		plant.setLanguage(language);
		language.setCode(rs.getString(index++));
		
		Country country = new Country(rs.getLong(index++));
		plant.setCountry(country);
		country.setDescription(rs.getString(index++));
		
		Depot depot = null;
		// R.DEPOT_ID comes from a left join, so it can be NULL. wasNull must be checked right
		// after this getLong, before any other read, because getLong returns 0 for NULL. With no
		// depot, the DTO holds a null depot.
		long depotId = rs.getLong(index++);
		if(!rs.wasNull()) {
			depot = new Depot(depotId);
			depot.setCode(rs.getString(index++));
			
			depot.setDescription(rs.getString(index++));
			
			// Last column read is D.ADDRESS_ID (column 12), so the index is not advanced after it.
			// The 13th column, max(RS.DATEACTIVE), is only there for the GROUP BY and is never
			// read.
			depot.setAddress(new Address(rs.getLong(index)));
		}
		
		// If several grouped rows share an invoice header, for example through different routes,
		// put keeps the last row read. The query has no ORDER BY, so which row wins is not fixed.
		plantDepotByInvoiceHeaderIdMap.put(ihId, new PlantDepotDTO(plant, depot));
	}
	/**
	 * When isActive is true, only route stops whose DATEACTIVE <= sysdate < DATEINACTIVE are kept,
	 * which is a half-open window. When it is false, every route stop of the delivery customer
	 * counts.
	 */
	private static String getSqlPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds, boolean isActive) {
		String sqlStatement = "select IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION," + 
				"        R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID," + 
				"        max(RS.DATEACTIVE)" + 
				"   from ROUTESTOP RS" + 
				"   join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID" + 
				"   join INVOICEHEADER IH on IH.DELTOCUSTOMER_LINK_ID = RS.CUSTOMER_ID" + 
				"   left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID" + 
				"   join PLANT P on P.PLANT_ID = R.PLANT_ID" + 
				"   join COUNTRY C on C.COUNTRY_ID = P.COUNTRY_ID" + 
				"   join LANGUAGES L on L.LANGUAGE_ID = P.LANGUAGE_ID" + 
				"  where " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIds, invoiceHeaderIds.size())
				+ (isActive ? " and RS.DATEACTIVE <= sysdate" + 
				" and RS.DATEINACTIVE > sysdate " : "") + 
				"   group by IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION," + 
				"        R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID";
		return sqlStatement;
	}
}

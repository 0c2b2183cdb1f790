package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

  private PDCustomer pdCustomer;

  
  /**
   * Returns the lowest free sort sequence in the route, counting only route stops made inactive
   * less than ssDeliverySortSequenceUsage days ago. The gap query lists each used value whose
   * successor is not value + 1, with a -1 sentinel so a gap at the start is found; the union with
   * max + 1 covers the case of no gaps. Example: used 0,1,3 gives 2 from the gap rows and 4 from
   * max + 1; the first row is taken.
   */
  public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // genereer een uniek volgnummer in een Route, max leeftijd in dagen in de RS tabel op basis van systeem variable
      // eerst de gaten opvullen (als eerste 1 kleiner dan maxsq verzinnen zal 2x dezelfde waarde geven), dus de 'else'
      // boven aan het union statement

      String sqlStatement = "select SORTSEQUENCE + 1, NEXT_X\n" +
                            "from (\n" +
                            " select SORTSEQUENCE, lead(SORTSEQUENCE) over (order by SORTSEQUENCE) NEXT_X\n" +
                            " from ( select SORTSEQUENCE\n" +
                            "        from ROUTESTOP\n" +
                            "        where ROUTESTOP.ROUTE_ID = ?\n" +
                            "        and   ROUTESTOP.DATEINACTIVE >= sysdate - ?\n" +
                            "       union \n" +
                            "       select -1\n" +
                            "       from dual)\n" +
                            " )\n" +
                            " where SORTSEQUENCE <> NEXT_X-1\n" +
                            " union \n" +
                            " select  max(RS1.SORTSEQUENCE) + 1, max(RS1.SORTSEQUENCE) + 1\n" +
                            "                       from  ROUTESTOP RS1 \n" +
                            "                       where RS1.ROUTE_ID = ? \n" +
                            "                       and   RS1.DATEINACTIVE >= sysdate - ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      stmt.setInt(2, ssDeliverySortSequenceUsage);
      stmt.setLong(3, routeID);
      stmt.setInt(4, ssDeliverySortSequenceUsage);
      rs = stmt.executeQuery();
      if (rs.next()) {
        short newSortSequence = rs.getShort(1);
        // Values above 99 are rejected with -999 so callers can tell the range is exhausted; 0
        // means no row came back.
        if (newSortSequence <= 99) {
          return newSortSequence;
        } else {
          // Sentinel for "no sequence left within 1..99"; callers must check for it before using
          // the value.
          return -999;
        }
      } else {
        return 0;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the exception handler does not rethrow; callers then get 0 as if no row
    // was found.
    return 0;
  }

  public ArrayList<Stop> getCollectionForMaps(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Stop> al = new ArrayList<Stop>();
    try {

      String sqlStatement =
        "select A.STOPNUMBER,\n" +
        "       B.CUSTOMER_ID,\n" +
        "       B.CUSTOMERNUMBER,\n" +
        "       B.NAME,\n" +
        "       B.VISITADDRESS_ID,\n" +
        "       DP.DELIVERYPOINT_ID,\n" +
        "       DP.DESCRIPTION,\n" +
        "       DP.GPSLATITUDE,\n" +
        "       DP.GPSLONGITUDE,\n" +
        "       DP.DELIVERYADDRESS_ID\n" +
        "  from ROUTESTOP A\n" +
        "  left outer join(DELIVERYPOINT DP\n" +
        "  left outer join ADDRESS D\n" +
        "    on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
        "  join CUSTOMER B\n" +
        "    on A.CUSTOMER_ID = B.CUSTOMER_ID\n" +
        "  join ADDRESS C\n" +
        "    on B.VISITADDRESS_ID = C.ADDRESS_ID\n" +
        "   where 0=0 \n";

      // ONLYACTIVE is not a real column, so it is taken out of the criteria before getSQLWhere
      // runs and replaced by its own SQL fragment with a date placeholder.
      boolean onlyActive = false;
      SelectionCriteria.ConditionObject co = sc.getConditionForField("ONLYACTIVE");
      if (co != null) {
        onlyActive = (Boolean) co.getValue();
        sc.removeCondition(co);
      }
      if (onlyActive) {
        sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
      }

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" and " + sqlWhere);
      }


      stmt = con.prepareStatement(sqlStatement);

      // The ONLYACTIVE date placeholder comes first in the SQL, so it must be bound before the
      // criteria variables; index carries the offset into doBindVariables.
      int index = 1;
      if (onlyActive) {
        stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      }
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        al.add(bindRsForMaps(rs));
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Column order must match the select list of getCollectionForMaps. Delivery point columns are
   * read only when DELIVERYPOINT_ID is not null, since the outer join leaves them all null
   * otherwise.
   */
  private Stop bindRsForMaps(ResultSet rs) throws SQLException, ServerArchipelException {
    int index = 1;
    Stop stop = new Stop();
    stop.setStopNumber(rs.getInt(index++));

    stop.setCustomer(new Customer(rs.getLong(index++)));
    stop.getCustomer().setNumber(rs.getLong(index++));
    stop.getCustomer().setName(rs.getString(index++));

    // wasNull is needed because getLong returns 0 for a null column.
    long id = rs.getLong(index++);
    if (!rs.wasNull()) {
      stop.getCustomer().setVisitAddress(new Address(id));
    }
    if (stop.getCustomer().getVisitAddress() != null) {
      genericLoad(stop.getCustomer().getVisitAddress());
    }

    id = rs.getLong(index++);
    if (!rs.wasNull()) {
      stop.setDeliveryPoint(new DeliveryPoint(id));
      stop.getDeliveryPoint().setDescription(rs.getString(index++));
      stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
      stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
      // Last column, so index is not advanced further.
      id = rs.getLong(index);
      if (!rs.wasNull()) {
        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
      }
      if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
        genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
      }
      // Loads opening hours per delivery point with an extra query, one per row.
      stop.getDeliveryPoint().setOpeningHours(this.<DeliveryPointOpeningHour>genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
    }
    return stop;
  }

  /**
   * Returns route stops of the route control that still need a delivery, built from three union
   * branches: existing stops with status 0 or 3 that are linked to a route stop, planned route
   * stops of type 4 without a stop yet that have unprocessed positive delivery variations up to
   * the driving date, and per customer one unlinked stop (status 0 or 3, earliest STOP_ID), with
   * -1 as ROUTESTOP_ID. Rows are ordered by stop number in the requested direction.
   */
  public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl routeControl, boolean sortAsc, boolean filterOnInternalBu) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteStop> al = new ArrayList<RouteStop>();
    String sqlBusinessUnitConditions =
                "and CABU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID and CABU.PLANT_ID = ? " + (filterOnInternalBu ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "");

    try {

      String sqlStatement =
          "select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, STOP.STOP_ID, " + getGenericTableFields(false, Customer.class) + " " +
          "from STOP, ROUTESTOP, CUSTOMER C, ROUTECONTROL RC " +
          " where STOP.ROUTECONTROL_ID = ? " +
          "and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID " +
          "and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
          "and STOP.STATUS in (?, ?) " +
          "and C.ACTIVE = 'Y' " +
          "and RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and RC.PLANT_ID = ? " +
          "and exists (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID " + sqlBusinessUnitConditions + ") " +
          "union all " +
          "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE, -1, " + getGenericTableFields(false, Customer.class) + " " +
          "from ROUTESTOP, ROUTECONTROL, CUSTOMER C " +
          "where ROUTECONTROL.ROUTECONTROL_ID = ? " +
          "and ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID " +
          "and ROUTESTOP.STOPTYPE = ? " +
          "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and ROUTESTOP.DATEACTIVE <= ROUTECONTROL.DRIVINGDATE "+
          "and ROUTESTOP.DATEINACTIVE > ROUTECONTROL.DRIVINGDATE " +
          "and C.ACTIVE = 'Y' " +
          "and ROUTECONTROL.PLANT_ID = ? " +
          "and exists (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU  "+
          "where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID " + sqlBusinessUnitConditions + ") "+
          "and not exists (select 1 from STOP  where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID " +
          "and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) " +
          "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT " +
          "where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID " +
          "and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID " +
          "and nvl(ROUTESTOP.DELIVERYPOINT_ID, DISTRIBUTIONPOINT.DELIVERYPOINT_ID) = DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
          "and DELIVERYVARIATIONS.PROCESSED = 'N' " +
          "and DELIVERYVARIATIONS.AMOUNT > 0  " +
          "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) " +

          "union all " +
          "select distinct -1, min(STOP.STOPNUMBER) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), null," +
          "min(STOP.CUSTOMER_LINK_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), " +
          "1,  min(STOP.STOP_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID),"  + getGenericTableFields(false, Customer.class) + " " +
          "from STOP, ROUTECONTROL, CUSTOMER C  " +
          "where ROUTECONTROL.ROUTECONTROL_ID = ? " +
          "and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and STOP.STATUS in (?,?) " +
          "and STOP.ROUTESTOP_ID is null " +
          "and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
          "and C.ACTIVE = 'Y'  " +
          "and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID " +
          "and ROUTECONTROL.PLANT_ID = ? " +
          "and exists (select 1  from CUSTOMERACTIVITIES CA, BUSINESSUNIT CABU where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID " + sqlBusinessUnitConditions + ") " +
          "and not exists (select 1 from STOP ST where ST.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID " +
          "and ST.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID and ST.ROUTESTOP_ID is not null and nvl(ST.DELIVERYPOINT_ID , 0) = nvl(STOP.DELIVERYPOINT_ID, 0) and ST.STATUS in (?, ?)) " +
          "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " +
          "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID " +
          "and (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID " +
          "or STOP.DELIVERYPOINT_ID is null) " +
          "and DELIVERYVARIATIONS.PROCESSED = 'N' " +
          "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) " +
          "order by 2 " + (sortAsc ? "ASC" : "DESC");

      stmt = con.prepareStatement(sqlStatement);

      // Bind order must follow the placeholders of the three branches exactly; each branch binds
      // route control, statuses or stop type, then the plant twice (route control plant and
      // business unit plant), then the internal business unit only when filterOnInternalBu added
      // that placeholder to sqlBusinessUnitConditions.
      int index = 1;
      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++, routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }

      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 4);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++,  routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }


      stmt.setLong(index++, routeControl.getID());
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControl.getPlant().getID());
      stmt.setLong(index++, routeControl.getPlant().getID());
      if (filterOnInternalBu) {
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      }
      // Statuses for the not-exists subquery of the third branch, which drops unlinked stops when
      // the same customer and delivery point already has a linked stop with status 0 or 3.
      stmt.setInt(index++, 0);
      stmt.setInt(index++, 3);

      rs = stmt.executeQuery();
      while (rs.next()) {
        index = 1;
        RouteStop routeStop = new RouteStop(rs.getLong(index++));
        routeStop.setStopNumber(rs.getInt(index++));
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          routeStop.setDeliveryPoint(new DeliveryPoint(id));
        }
        routeStop.setCustomer(new Customer(rs.getLong(index++)));
        routeStop.setStopType(rs.getInt(index++));
        routeStop.setStopID(rs.getLong(index++));

        this.pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
        
        // Only the second branch yields a real route stop with STOP_ID -1; for those a stop is
        // fetched or created through ManualInvoiceService so the caller gets a stop ID.
        // Third-branch rows have route stop ID -1 and are skipped here.
        if (routeStop.getID() != -1 && routeStop.getStopID() == -1) {
          Stop stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(routeStop.getCustomer(), routeControl, routeStop, routeControl.getDrivingDate(), false, true, false);
          if (stop != null) {
            routeStop.setStopID(stop.getID());
          }

          logger.debug((stop != null ? " created stop " + stop.getID() : "cannot create stop") + " for routeStopID " + routeStop.getID());

        }

        al.add(routeStop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns per customer the best-ranked route stop for labels: stops with a delivery point rank
   * first, then by activation date, then by driving day. Ties on all three keys give more than one
   * row per customer.
   */
  public List<RouteStop> getRouteStopForLabels(List<Long> customerIDList, List<Long> deliveryPointIDList) throws ServerArchipelException {
    List<RouteStop> routeStopList = new ArrayList<RouteStop>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // customerIDList must not be null; its size fixes the number of customer placeholders. An
    // empty list yields an IN clause with no values.
    String sqlStatement =
        "with RSINFO as\n" +
        "(select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.STOPNUMBER, RS.SORTSEQUENCE,\n" +
        "R.ROUTENUMBER, R.DRIVINGDAY_ID,  R.CODEONLABEL,\n" +
        "rank() over(partition by RS.CUSTOMER_ID order by DECODE(RS.DELIVERYPOINT_ID, null, 0, 1) desc,(TRUNC(RS.DATEACTIVE) - sysdate), R.DRIVINGDAY_ID) R\n" +
        "from ROUTESTOP RS join ROUTE R on RS.ROUTE_ID = R.ROUTE_ID\n" +
        "where " + prepareConditionsForSqlInSplitted("RS.CUSTOMER_ID", customerIDList.size()) + "\n" +
        (deliveryPointIDList != null ?
         "and " + prepareConditionsForSqlInSplitted("NVL(RS.DELIVERYPOINT_ID, 0)", deliveryPointIDList.size() + 1) + ")\n" : ")\n") +
        "select RSINFO.CUSTOMER_ID, RSINFO.DELIVERYPOINT_ID, RSINFO.STOPNUMBER, RSINFO.SORTSEQUENCE, RSINFO.ROUTENUMBER, RSINFO.DRIVINGDAY_ID, RSINFO.CODEONLABEL\n" +
        "from RSINFO\n" +
        "where RSINFO.R = 1";

    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      for (Long custID : customerIDList) {
        stmt.setLong(idx++, custID);
      }
      if (deliveryPointIDList != null) {
        stmt.setLong(idx++, 0l);
        for (Long dpID : deliveryPointIDList) {
          stmt.setLong(idx++, dpID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        RouteStop routeStop = new RouteStop();
        routeStop.setCustomer(new Customer(rs.getLong(idx++)));
        long delPointID = rs.getLong(idx++);
        if(!rs.wasNull()){
          routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
        }
        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setSortSequence(rs.getShort(idx++));
        routeStop.setRoute(new Route());
        routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
        routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
        routeStop.getRoute().setCodeOnLabel(rs.getString(idx));
        routeStopList.add(routeStop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return routeStopList;
  }

  /**
   * Returns the route of the customer's earliest-activated stop that is still active today or
   * later on an active route, or null when there is none.
   */
  public Route getCustomerRoute(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Route route = null;
    try {
      String sqlStatement =
        "select RS.ROUTE_ID\r\n" +
        "  from ROUTESTOP RS\r\n" +
        "  join ROUTE R\r\n" +
        "    on RS.ROUTE_ID = R.ROUTE_ID\r\n" +
        " where R.ACTIVE = 'Y'\r\n" +
        "   and RS.DATEINACTIVE >= ?\r\n" +
        "   and RS.CUSTOMER_ID = ?\r\n" +
        " order by RS.DATEACTIVE asc";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
      stmt.setLong(idx, customerID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        route = new Route(rs.getLong(1));
      }

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return route;

  }

  /**
   * Returns the soil ticket count of the route stop linked to the given stop; 0 when the stop has
   * no route stop, does not exist, or the query failed and the handler did not rethrow.
   */
  public int getNumberOfPrintedSoilTicketsForStop(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select R.SOILTICKETS\n" +
          "from ROUTESTOP R join STOP S on R.ROUTESTOP_ID = S.ROUTESTOP_ID\n" +
          "where S.STOP_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;

  }

}

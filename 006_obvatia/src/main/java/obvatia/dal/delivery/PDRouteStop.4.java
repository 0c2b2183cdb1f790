package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.Reader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop>
{
   private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;

   private PDDialogFlexFields pdDialogFlexFields;

   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   @Override
   public ArrayList<RouteStop> getCollection( SelectionCriteria sc ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<RouteStop> routeStops = null;
      try
      {
         boolean hasROUTESORTING = false;
         int ssROUTECODECHECK = 0;
         boolean addColumnRouteStopCode = false;
         hasROUTESORTING = systemSettingsAndModulesMgr.hasModule( ABSModules.ROUTESORTING );
         try
         {
            ssROUTECODECHECK = systemSettingsAndModulesMgr.getIntSettingValue( "ROUTECODECHECK" );
            // The route stop code column is only added with the route sorting module and
            // ROUTECODECHECK equal to 2. If the setting cannot be read, the error is only logged
            // and the column stays off.
            addColumnRouteStopCode = ( hasROUTESORTING && ssROUTECODECHECK == 2 );
         }
         catch( Exception e )
         {
            ExceptionHandlerServer.handleWithLogOnly( e, "" );
         }

         boolean loadInfoForMaps = false;
         SelectionCriteria.ConditionObject condition = sc != null ? sc.getConditionForField( "CollectionForMaps" ) : null;
         if( condition != null )
         {
            // The marker condition is removed before getSQLWhere so that it never becomes part of
            // the SQL.
            loadInfoForMaps = (Boolean)condition.getValue();
            sc.removeCondition( condition );
         }
         String sqlStatement = getSqlSelectAll( addColumnRouteStopCode, loadInfoForMaps );

         boolean onlyActive = false;
         // sc is dereferenced here without the null check made for "CollectionForMaps", so a null
         // SelectionCriteria fails at this point and the error goes to the handler at the end.
         condition = sc.getConditionForField( "ONLYACTIVE" );
         if( condition != null )
         {
            onlyActive = (Boolean)condition.getValue();
            sc.removeCondition( condition );
         }

         String sqlWhere = getSQLWhere( sc );

         if( onlyActive )
         {
            // The fragment from getDBColumnByProperty("ONLYACTIVE") is appended before the
            // criteria WHERE text, so both the SQL text and the bind order depend on this
            // placement.
            sqlStatement = sqlStatement.concat( getDBColumnByProperty( "ONLYACTIVE" ) );
         }

         if( sqlWhere != null )
         {
            // The base select already ends with a WHERE clause, so the criteria are joined with
            // AND rather than opening a new clause.
            sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
         }

         stmt = con.prepareStatement( sqlStatement );

         int index = 1;

         if( onlyActive )
         {
            // The ONLYACTIVE fragment takes one date parameter, so it is bound first and the
            // shared criteria binding starts at index 2 when it is present.
            stmt.setDate( index++, Date.valueOf( LocalDate.now() ) );
         }

         if( sqlWhere != null )
         {
            doBindVariables( index, stmt, sc );
         }

         rs = stmt.executeQuery();

         // getFetchSize is only a sizing hint for the list; it is not the row count.
         routeStops = new ArrayList<>( rs.getFetchSize() );

         RouteStop routeStop = null;
         while( rs.next() )
         {
            int idx = 1;

            // Routestop
            long id = rs.getLong( idx++ );
            routeStop = new RouteStop( id );
            routeStop.setRoute( new Route( rs.getLong( idx++ ) ) );
            routeStop.setStopNumber( rs.getInt( idx++ ) );
            routeStop.setCustomer( new Customer( rs.getLong( idx++ ) ) );
            long cpID = rs.getLong( idx++ );
            // getLong returns 0 for SQL NULL, so 0 is read as "no contact person", and the related
            // columns further on are then skipped.
            routeStop.setContactPerson( ( cpID == 0L ? null : new ContactPerson( cpID ) ) );
            long dpID = rs.getLong( idx++ );
            // 0 likewise means no delivery point, which decides whether the delivery point and
            // delivery address columns are read or skipped.
            routeStop.setDeliveryPoint( ( dpID == 0L ? null : new DeliveryPoint( dpID ) ) );
            routeStop.setSoilTickets( rs.getInt( idx++ ) );
            Reader routeListInstructions = rs.getCharacterStream( idx++ );

            String instructionsText = getStrFromReader( routeListInstructions );
            if( instructionsText == null )
            {
               routeStop.sethasRoutListInstructions( false );
            }
            else
            {
               // A stream that gives an empty string counts the same as no instructions.
               routeStop.sethasRoutListInstructions( ( "".equals( instructionsText ) ) ? false : true );
            }

            routeStop.setReturnRoute( new Route( rs.getLong( idx++ ) ) );
            routeStop.setSystemUserID( rs.getLong( idx++ ) );
            routeStop.setTimestamp( rs.getTimestamp( idx++ ) );
            routeStop.setStopType( rs.getInt( idx++ ) );

            // Laptijd route
            routeStop.getRoute().setRouteNumber( rs.getInt( idx++ ) );
            // Omschrijving laptijd route
            routeStop.getRoute().setDescription( rs.getString( idx++ ) );
            // Rijdag laptijd route, interne id van de dag
            routeStop.getRoute().setDrivingDay( new Day( rs.getLong( idx++ ) ) );
            // Dagnr. van laptijd route
            routeStop.getRoute().getDrivingDay().setDayNumber( rs.getByte( idx++ ) );
            // Terugrij-tijd, "Terugrijroute"
            routeStop.getReturnRoute().setRouteNumber( rs.getInt( idx++ ) );
            // Omschrijving van terugrijroute
            routeStop.getReturnRoute().setDescription( rs.getString( idx++ ) );
            // Rijdag van terugrijroute, interne id van de dag
            routeStop.getReturnRoute().setDrivingDay( new Day( rs.getLong( idx++ ) ) );

            // Omschrijving laptijd dag
            routeStop.getRoute().getDrivingDay().setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );
            // Omschrijving terugrijd dag
            routeStop.getReturnRoute().getDrivingDay().setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );

            // Klantnr
            routeStop.getCustomer().setNumber( rs.getLong( idx++ ) );
            // Naam v/d klant
            routeStop.getCustomer().setName( rs.getString( idx++ ) );

            // Adres
            routeStop.getCustomer().setVisitAddress( new Address( rs.getLong( idx++ ) ) );
            // Straat
            routeStop.getCustomer().getVisitAddress().setStreet( rs.getString( idx++ ) );
            // Postcode
            routeStop.getCustomer().getVisitAddress().setZipCodeNotNull( rs.getString( idx++ ) );
            // Plaats
            routeStop.getCustomer().getVisitAddress().setCity( rs.getString( idx++ ) );
            // Provincie
            routeStop.getCustomer().getVisitAddress().setState( rs.getString( idx++ ) );

            if( routeStop.getDeliveryPoint() != null )
            {
               // Code van afleverpunt
               routeStop.getDeliveryPoint().setCode( rs.getString( idx++ ) );
               // Omschrijving van afleverpunt
               routeStop.getDeliveryPoint().setDescription( rs.getString( idx++ ) );
               // Sorteer-afleveradres
               routeStop.getDeliveryPoint().setSortAddress( rs.getString( idx++ ) );
            }
            else
            {
               // The select always returns the three delivery point columns, so without a delivery
               // point the reader skips them to keep idx in step with the column list.
               idx++; idx++; idx++;
            }
            // Contactpersoon
            if( routeStop.getContactPerson() != null )
            {
               // Code van de contactpersoon
               routeStop.getContactPerson().setContactPersonNumber( rs.getInt( idx++ ) );
               // Naam van contactpersoon
               routeStop.getContactPerson().setName( rs.getString( idx++ ) );
            }
            else
            {
               // Skips the two contact person columns for the same reason; any column added above
               // this point must also be skipped in each else branch.
               idx++; idx++;
            }
            // Bedrijf
            routeStop.getRoute().setPlant( new Plant( rs.getLong( idx++ ) ) );
            // Code bedrijf
            routeStop.getRoute().getPlant().setCode( rs.getString( idx++ ) );
            // Omschrijving bedrijf
            routeStop.getRoute().getPlant().setName( rs.getString( idx++ ) );

            routeStop.getCustomer().setDateActive( rs.getDate( idx++ ) );
            routeStop.getCustomer().setDateInactive( rs.getDate( idx++ ) );
            routeStop.getCustomer().setActive( "Y".equals( rs.getString( idx++ ) ) );
            routeStop.getCustomer().setSearchName( rs.getString( idx++ ) );

            routeStop.setTravelMinutes( rs.getInt( idx++ ) );
            routeStop.setServiceMinutes( rs.getInt( idx++ ) );
            routeStop.getRoute().setStartTime( rs.getTime( idx++ ) );
            routeStop.setRoutListInstructions( getStrFromReader( rs.getCharacterStream( idx++ ) ) );

            long idSortBatchDefinition = rs.getLong( idx++ );
            if( idSortBatchDefinition != 0 )
            {
               SortBatchDefinition sortBatch = new SortBatchDefinition( idSortBatchDefinition );
               genericLoadInfo( sortBatch );
               routeStop.setSpecificSortBatchDefinition( sortBatch );
            }
            else
            {
               routeStop.setSpecificSortBatchDefinition( null );
            }

            routeStop.setExpectedSortPercentage( rs.getInt( idx++ ) );

            routeStop.getCustomer().setInscanBasedForecast( "Y".equals( rs.getString( idx++ ) ) );

            // The driving day id is narrowed to int for this lookup, and the lookup runs once per
            // row while the result set is still open.
            routeStop.setMaxFreqDeliveryScheme( pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay( routeStop.getCustomer().getID(), (int)routeStop.getRoute().getDrivingDay().getID(), id ) );

            if( routeStop.getDeliveryPoint() != null )
            {
               // Opening hours are optional; if genericLoad fails the stop is kept without them,
               // and the delivery address columns below are still read.
               try
               {
                  DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                  dpoh.setDeliveryPoint( routeStop.getDeliveryPoint() );
                  dpoh.setDay( routeStop.getRoute().getDrivingDay() );

                  genericLoad( dpoh );

                  // Marks the loaded opening hours as already in the database, so a later save
                  // updates the row instead of inserting one.
                  dpoh.setDbFlag( 'U' );
                  routeStop.setDPOpenHours( dpoh );
               }
               catch( Exception e )
               {
                  // ignore
               }

               // These four reads come after the opening hours load but are still in select order,
               // because genericLoad uses its own statement and does not move this result set.
               long deliveryAddressID = rs.getLong( idx++ );

               routeStop.getDeliveryPoint().setDeliveryAddress( new Address( deliveryAddressID ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setStreet( rs.getString( idx++ ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setCity( rs.getString( idx++ ) );
               routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull( rs.getString( idx++ ) );
            }
            else
            {
               // Skips the four delivery address columns (id, street, city, zip code) when there
               // is no delivery point, matching the reads in the if branch.
               idx++; idx++; idx++; idx++;
            }

            routeStop.setContainerNumber( rs.getString( idx++ ) );
            routeStop.setDeliveryFee( rs.getInt( idx++ ) );
            routeStop.getCustomer().setPlantDepartment( new PlantDepartment( rs.getLong( idx++ ) ) );

            routeStop.getCustomer().getPlantDepartment().setCode( rs.getString( idx++ ) );

            routeStop.setInstructionsStartDate( rs.getDate( idx++ ) );
            routeStop.setInstructionsEndDate( rs.getDate( idx++ ) );

            Date currentDate = Date.valueOf( LocalDate.now() );
            // Instructions only count when today falls within the start and end dates. Example: a
            // start of tomorrow, or an end of yesterday, turns the flag off even when the text is
            // filled. Both dates are dereferenced, so a null date from the database fails here.
            if( routeStop.getInstructionsStartDate().after( currentDate ) ||
                  routeStop.getInstructionsEndDate().before( currentDate ) )
            {
               routeStop.sethasRoutListInstructions( false );
            }

            routeStop.getRoute().setDeliveryScheme( new DeliveryScheme( rs.getLong( idx++ ) ) );

            routeStop.setActiveDate( rs.getDate( idx++ ) );
            routeStop.setInactiveDate( rs.getDate( idx++ ) );

            if( routeStop.getContactPerson() != null )
            {
               routeStop.getContactPerson().setActive( "Y".equals( rs.getString( idx++ ) ) );
            }
            else
            {
               // Skips the contact person active flag when no contact person was created, keeping
               // the later columns aligned.
               idx++;
            }

            routeStop.setHasDeliveryStop( rs.getInt( idx++ ) == 1 );
            routeStop.setSortSequence( rs.getShort( idx++ ) );

            if( addColumnRouteStopCode )
            {
               // The route stop code column is only present when addColumnRouteStopCode is true,
               // and this must match the flag passed to getSqlSelectAll.
               routeStop.setRouteStopCode( rs.getString( idx++ ) );
            }

            if( loadInfoForMaps )
            {
               // The map columns come last in the select, and the helper returns the advanced
               // index so that more columns could follow them.
               idx = fillExtraInfoForMaps( rs, routeStop, idx );
            }

            routeStops.add( routeStop );
         }

         // Flex fields are loaded in one batch for the whole list, after all rows are read.
         if( hasFlexFields() && !routeStops.isEmpty() )
         {
            pdDialogFlexFields.loadFlexFieldsForRouteStops( routeStops );
         }
      }
      catch( Exception e )
      {
         ExceptionHandlerServer.handle( e );
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }

      return routeStops;
   }

   private boolean hasFlexFields()
   {
      return systemSettingsAndModulesMgr.hasModule( ABSModules.FLEXFIELDS );
   }

   private int fillExtraInfoForMaps( ResultSet rs, RouteStop routeStop, int idx ) throws SQLException, ServerArchipelException
   {
      // Starttijd route
      routeStop.getRoute().setStartTime( rs.getTime( idx++ ) );

      // Eindtijd route
      routeStop.getRoute().setEndTime( rs.getTime( idx++ ) );

      // Ophaallocatie
      long depotID = rs.getLong( idx++ );
      // wasNull is used instead of a 0 check because getLong returns 0 for NULL, so a depot is
      // only attached when the column holds a value.
      if( !rs.wasNull() )
      {
         routeStop.getRoute().setDepot( new Depot( depotID ) );
         // The plant address is attached to the Plant created earlier in this row, so the map
         // columns must be read after the plant columns.
         genericLoadInfo( routeStop.getRoute().getDepot() );
      }

      // Adres van het bedrijf laden dmv genericLoadInfo
      long addressID = rs.getLong( idx++ );
      if( !rs.wasNull() )
      {
         routeStop.getRoute().getPlant().setAddress( new Address( addressID ) );
         genericLoadInfo( routeStop.getRoute().getPlant().getAddress() );
      }

      return idx;
   }

   /**
    * Returns the highest route stop number
    *
    * @param po Routestop setted with a route
    */
   public int getMaxSequenceNumber( PersistentObject po ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int seqNo = 0;
      try
      {
         // The route id is joined into the SQL text rather than bound. max() over no rows returns
         // NULL, which getInt reads as 0, so the first stop of a route gets 0.
         String sqlStatement = "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = " + ( (RouteStop)po ).getRoute().getID();
         stmt = con.prepareStatement( sqlStatement );
         rs = stmt.executeQuery();
         if( rs.next() )
         {
            seqNo = rs.getInt( 1 );
         }
         else
         {
            throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
         }
         rs.close();
         rs = null;
         stmt.close();
         stmt = null;
      }
      catch( Exception e )
      {
      }
      finally
      {
         try
         {
            DbUtils.close( rs, stmt );
         }
         catch( Exception e )
         {
         }
      }

      return seqNo;
   }

   public RouteStop getRouteStopForCustomerForDate(
         long customerID,
         Date date,
         long deliveryPointID,
         long processBuID ) throws ServerArchipelException
   {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try
      {
         String sqlStatement = "select ROUTESTOP_ID"
               + ", EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE"
               + " from ROUTESTOP, DAY,  "
               + " ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   "
               + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID"
               + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? "
               + "and ROUTESTOP.CUSTOMER_ID = ? AND TRUNC(ROUTESTOP.DATEACTIVE) <= ?"
               + " AND  TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";

         // Delivery point filter: -1 means any delivery point, 0 or more means that exact one, and
         // -2 means stops with no delivery point (NULL or 0). Other negative values add no filter.
         if( deliveryPointID != -1 )
         {
            if( deliveryPointID >= 0 )
            {
               sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
            }
            else if( deliveryPointID == -2 )
            {
               sqlStatement += " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";
            }
         }

         if( processBuID > 0 )
         {
            sqlStatement += " and route.plant_id = ( select bup.plant_id "
                  + " from businessunit bup where bup.businessunit_id = ? )  ";
         }

         stmt = con.prepareStatement( sqlStatement );

         int idx = 1;
         // Binding follows the placeholder order in the SQL: the day number first, then the
         // customer, then the date twice for the active and inactive bounds.
         stmt.setInt( idx++, ABSDateUtils.getABSDayOfWeek( date ) );
         stmt.setLong( idx++, customerID );
         stmt.setDate( idx++, date );
         stmt.setDate( idx++, date );

         // Only ids of 0 or more bind a parameter; -2 adds SQL text without a placeholder, so
         // nothing is bound for it.
         if( deliveryPointID >= 0 )
         {
            stmt.setLong( idx++, deliveryPointID );
         }

         if( processBuID > 0 )
         {
            stmt.setLong( idx++, processBuID );
         }

         rs = stmt.executeQuery();
         // Only the first matching row is used; when several stops match, which one is returned is
         // not fixed because the query has no ORDER BY.
         if( rs.next() )
         {
            RouteStop routeStop = new RouteStop( rs.getLong( 1 ) );
            load( routeStop );
            if( routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null )
            {
               // Employee number and truck code come from the outer joins, so they may be NULL.
               // They are only copied when load gave the route a driver or truck.
               routeStop.getRoute().getDriver().setEmployeeNumber( rs.getLong( 2 ) );
            }

            if( routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null )
            {
               routeStop.getRoute().getTruck().setCode( rs.getString( 3 ) );
            }

            return routeStop;

         }
         else
         {
            return null;
         }
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         return null;
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }
   }

   public RouteStop getFirstRouteStopForCustomer( long customerID, Date statdate ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int idx;

      try
      {
         String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, "
               + "r.contactperson_id, r.deliverypoint_id, r.systemuser_id, r.soiltickets, r.timestamp, "
               + "' ', r.returnroute_id, t.drivingday_id, t.routenumber, r.STOPTYPE "
               + "from routestop r, route t "
               + " where r.customer_id = ? and r.route_id = t.route_id ";

         if( statdate != null )
         {
            // Without a start date, stops from any period qualify, and the first row returned is
            // used.
            sqlStatement += "and r.dateactive<=? and r.dateinactive>? ";
         }

         stmt = con.prepareStatement( sqlStatement );
         stmt.setLong( 1, customerID );

         if( statdate != null )
         {
            stmt.setDate( 2, statdate );
            stmt.setDate( 3, statdate );
         }

         rs = stmt.executeQuery();
         if( rs.next() )
         {
            RouteStop routeStop = new RouteStop( rs.getLong( 1 ) );
            idx = 2;
            Route route = new Route( rs.getLong( idx++ ) );
            routeStop.setRoute( route );
            routeStop.setStopNumber( rs.getInt( idx++ ) );
            routeStop.setCustomer( new Customer( rs.getLong( idx++ ) ) );
            // The contact person and delivery point are always created, even for id 0, unlike
            // getCollection.
            routeStop.setContactPerson( new ContactPerson( rs.getLong( idx++ ) ) );
            routeStop.setDeliveryPoint( new DeliveryPoint( rs.getLong( idx++ ) ) );
            routeStop.setSystemUserID( rs.getLong( idx++ ) );
            routeStop.setSoilTickets( rs.getInt( idx++ ) );// Lege tickets
            routeStop.setTimestamp( rs.getTimestamp( idx++ ) );
            // Skips the constant ' ' placeholder column in the select.
            idx++;
            routeStop.setReturnRoute( new Route( rs.getLong( idx++ ) ) );
            // Rijdag laptijd route, interne id van de dag
            route.setDrivingDay( new Day( rs.getLong( idx++ ) ) );
            // Routenummer
            route.setRouteNumber( rs.getInt( idx++ ) );
            // Type van de stop
            routeStop.setStopType( rs.getInt( idx++ ) );

            return routeStop;
         }
         else
         {
            return null;
         }
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         return null;
      }
      finally
      {
         DbUtils.close( rs, stmt );
      }
   }

   public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoiceForDirectUS(
      RouteControl routeControl,
      Date invoiceDate,
      BusinessUnit invoiceBU,
      InvoiceFrequency invoiceFrequency,
      boolean sortAsc ) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtCDD = null;
      PreparedStatement stmtSTOP = null;
      ResultSet rs = null;
      ResultSet rsCDD = null;
      ResultSet rsSTOP = null;
      boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule( ABSModules.TRADE );

      try
      {
         stmtCDD = con.prepareStatement( "select count(*) "
               + "             from CUSTOMERDELIVERYDAY, DAY "
               + "            where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ? "
               + "             and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID "
               + "             and DAY.DAYNUMBER = ? " );

         stmtSTOP = con.prepareStatement( "select ORIGINALDRIVINGDATE "
               + "             from STOP, ROUTECONTROL "
               + "            where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID "
               + "              and MOVEDTOSTOP_ID = ? " );

         Date stopRefDate = null;

         String sqlStatement = getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement( sortAsc, hasTradeModule );
         stmt = con.prepareStatement( sqlStatement );

         int idx = 1;
         stmt.setLong( idx++, invoiceBU.getID() );
         long statusID = 0;

         if( hasTradeModule )
         {
            statusID = appServerCache.getStatusID( "PN", "30", getSession().getLocale() );
            // The trade parameter block (11, status id, business unit, 0) appears twice, and each
            // copy must follow its placeholders in the SQL from
            // getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement.
            stmt.setInt( idx++, 11 );
            stmt.setLong( idx++, statusID );
            stmt.setLong( idx++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setInt( idx++, 0 );
         }

         stmt.setLong( idx++, routeControl.getID() );
         stmt.setLong( idx++, invoiceFrequency.getID() );

         if( hasTradeModule )
         {
            stmt.setInt( idx++, 11 );
            stmt.setLong( idx++, statusID );
            stmt.setLong( idx++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setInt( idx++, 0 );
         }

         rs = stmt.executeQuery();

         ArrayList<RouteStop> routeStops = new ArrayList<>( rs.getFetchSize() );
         while( rs.next() )
         {
            stopRefDate = invoiceDate;
            long stopStatus = rs.getLong( 1 );
            long customerID = rs.getLong( 2 );
            long stopID = rs.getLong( 3 );
            // For a stop with status 3, the original driving date of the stop it was moved to
            // replaces the invoice date when the customer's delivery day is checked.
            if( stopStatus == 3 )
            {
               stmtSTOP.clearParameters();
               stmtSTOP.setLong( 1, stopID );
               // rsSTOP and rsCDD are reassigned on every row without being closed, and only the
               // last ones are closed in finally.
               rsSTOP = stmtSTOP.executeQuery();
               if( rsSTOP.next() )
               {
                  stopRefDate = rsSTOP.getDate( 1 );
               }
            }
            stmtCDD.clearParameters();
            stmtCDD.setLong( 1, customerID );
            // The day number comes from stopRefDate, so for a moved stop the check uses its
            // original weekday.
            stmtCDD.setLong( 2, ABSDateUtils.getABSDayOfWeek( stopRefDate ) );
            rsCDD = stmtCDD.executeQuery();
            // A stop is included when the customer has a delivery day on that weekday, or when the
            // route control has a sales note for the customer.
            if( ( rsCDD.next() && rsCDD.getLong( 1 ) > 0 && !rsCDD.wasNull() ) || routeControl.hasSalesNote( customerID ) )
            {
               routeStops.add( extractRouteStopFromResultSet( rs, stopID, routeControl, customerID, hasTradeModule ) );
            }
         }

         return routeStops;
      }
      catch( Exception ex )
      {
         ExceptionHandlerServer.handle( ex );
         // On error the list is empty, not null, unlike the other lookups here.
         return new ArrayList<>();
      }
      finally
      {
         DbUtils.close( rs, stmt );
         DbUtils.close( rsCDD, stmtCDD );
         DbUtils.close( rsSTOP, stmtSTOP );
      }
   }

}

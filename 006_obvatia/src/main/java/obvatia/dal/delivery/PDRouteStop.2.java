package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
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
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

    private PDCustomer pdCustomer;

    private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;

    private PDDialogFlexFields pdDialogFlexFields;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;


    public ArrayList loadAll(long parentID, boolean activeOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList objectList = new ArrayList();
        try {
            String sqlStatement = getSqlSelectAll() + "AND A.ROUTE_ID = ? ";
            if (activeOnly)
                sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
            sqlStatement += "ORDER BY A.STOPNUMBER";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            if (activeOnly) {
                // TRUNC drops the time part of the stored dates, so a stop counts as active on
                // both its first and its last day when compared with today's date.
                Date currentDate = Date.valueOf(LocalDate.now());
                stmtLoadAll.setDate(2, currentDate);
                stmtLoadAll.setDate(3, currentDate);
            }
            rs = stmtLoadAll.executeQuery();
            RouteStop routeStop = null;
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long cpID = rs.getLong(idx++);
                // A zero ID from the column means no contact person; getLong returns 0 for NULL,
                // so NULL and 0 are treated the same.
                routeStop.setContactPerson((cpID == 0) ? null : new ContactPerson(cpID));
                long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint((dpID == 0) ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));
                Reader routeListInstructions = rs.getCharacterStream(idx++);
                String instructions = getStrFromReader(routeListInstructions);
                // The flag is true only for non-null, non-empty text; it may still be cleared
                // below when today falls outside the instruction date range.
                if (instructions == null)
                    routeStop.sethasRoutListInstructions(false);
                else
                    routeStop.sethasRoutListInstructions(!"".equals(instructions));
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));

                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
                if (routeStop.getDeliveryPoint() != null) {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                }
                else {
                    // The select list always carries the three delivery point columns; when the
                    // stop has none they are skipped so later column positions stay aligned.
                    idx++;idx++;idx++;
                }
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                }
                else {
                    // Skips the contact person number and name columns so the index stays in step
                    // with the fixed select list.
                    idx++;idx++;
                }
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));

                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));

                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));

                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                long idSortBatchDefinition = rs.getLong(idx++);
                // An ID of 0, which includes a NULL column, means the stop uses no specific sort
                // batch definition.
                if (idSortBatchDefinition != 0) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(sortBatchDefinition);
                    routeStop.setSpecificSortBatchDefinition(sortBatchDefinition);
                }
                else
                    routeStop.setSpecificSortBatchDefinition(null);
                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                routeStop.setMaxFreqDeliveryScheme(
                    pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                        routeStop.getCustomer().getID(),
                        (int) routeStop.getRoute().getDrivingDay().getID(),
                        id)
                );        
                // Opening hours are looked up for the route's driving day; any failure, such as no
                // row for that day, is swallowed and leaves the opening hours unset.
                if (routeStop.getDeliveryPoint() != null) {
                    try {
                        DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        // Flag 'U' marks the loaded opening hour as an existing row, so a later
                        // save updates it instead of inserting.
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    } catch (Exception ex) {
                    }
                    long deliveryAddressID = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(deliveryAddressID));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                }
                else {
                    // Skips the four delivery address columns when there is no delivery point,
                    // keeping every later read at the right position.
                    idx++;idx++;idx++;idx++;
                }

                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));        
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));
                Date currentDate = Date.valueOf(LocalDate.now());
                // Instructions are shown only when today lies within the start and end dates
                // inclusive; dates of exactly today keep the flag as it was.
                if ((routeStop.getInstructionsStartDate().after(currentDate))
                || (routeStop.getInstructionsEndDate().before(currentDate))) {
                    routeStop.sethasRoutListInstructions(false);
                }
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                }
                else {
                    // Skips the contact person active flag column when the stop has no contact
                    // person.
                    idx++; 
                }
                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1);
                routeStop.setSortSequence(rs.getShort(idx++));
                
                objectList.add(routeStop);
            }
            // Flex fields are loaded for the whole list in one call, and only when there is at
            // least one stop.
            if (hasFlexFields() && !objectList.isEmpty()) {
                pdDialogFlexFields.loadFlexFieldsForRouteStops(objectList);
            }
        } catch (Exception e) {
            // Errors are passed to the central handler; whatever stops were read before the
            // failure are still returned.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                    DbUtils.close(rs);
                    if (stmtLoadAll != null) {
                        stmtLoadAll.close();
                    }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return objectList;
    }
    
    @Override
    public void load(RouteStop obj) throws obvatia.exceptions.ServerArchipelException {
        try {
            // Cache slot 5 holds route stops; a cache hit copies the stored values into obj and
            // skips the database entirely.
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(obj)) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).copyValues(obj, obj.getID());
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }

        RouteStop rs = obj;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        int ssRouteCodeCheck = 0;
        boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        try {
            try {
                // A failure reading the setting is only logged and leaves the value at 0, which
                // turns the route stop code column off.
                ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // The route stop code is appended as the last column only under that condition, so it
            // must stay the final read below.
            String sqlStatement = "select " + TABLE_FIELDS 
                                  + ((hasRouteSorting && ssRouteCodeCheck == 2) ? ", " + "GETROUTESTOPCODE(ROUTESTOP_ID)" : "")
                                  + "from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            if (!rst.next())
                throw new SQLException("", "", 1403);
            // Reading starts at column 2 because column 1 is ROUTESTOP_ID, which the object
            // already carries.
            int index = 2;
            rs.setRoute(new Route(rst.getLong(index++)));
            rs.setStopNumber(rst.getInt(index++));
            long customerID = rst.getLong(index++);
            Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            rs.setCustomer(customer);
            long id = rst.getLong(index++);
            // wasNull is used here rather than a zero check as in loadAll, so a NULL column leaves
            // the reference null while a stored 0 still creates an object.
            if (!rst.wasNull()) {
                rs.setContactPerson(new ContactPerson(id));
            }
            else {
                rs.setContactPerson(null);
            }

            id = rst.getLong(index++);
            if (!rst.wasNull()) {
                rs.setDeliveryPoint(new DeliveryPoint(id));
            }
            else {
                rs.setDeliveryPoint(null);
            }

            rs.setSoilTickets(rst.getInt(index++));
            String strFromReader = getStrFromReader(rst.getCharacterStream(index++));
            if (strFromReader == null)
                rs.sethasRoutListInstructions(false);
            else
                rs.sethasRoutListInstructions(!"".equals(strFromReader));
            rs.setReturnRoute(new Route(rst.getLong(index++)));
            rs.setSystemUserID(rst.getLong(index++));
            rs.setTimestamp(rst.getTimestamp(index++));
            rs.setStopType(rst.getInt(index++));
            rs.setTravelMinutes(rst.getInt(index++));
            rs.setServiceMinutes(rst.getInt(index++));
            id = rst.getLong(index++);
            if (!rst.wasNull()) {
                SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(id);
                genericLoad(sortBatchDefinition);
                rs.setSpecificSortBatchDefinition(sortBatchDefinition);
            }
            rs.setExpectedSortPercentage(rst.getInt(index++));
            
            if (rs.getDeliveryPoint() != null)
                genericLoadInfo(rs.getDeliveryPoint());
            if (rs.getContactPerson() != null)
                genericLoadInfo(rs.getContactPerson());
            genericLoadInfo(rs.getRoute());
            genericLoadInfo(rs.getReturnRoute());
            genericLoadInfo(rs.getRoute().getDrivingDay());
            genericLoadInfo(rs.getReturnRoute().getDrivingDay());
            if (rs.getDeliveryPoint() != null) {
                List openingHours = rs.getDeliveryPoint().getOpeningHours();
                if ((openingHours != null) && !openingHours.isEmpty()) {
                    for (int i = 0; i < openingHours.size(); i++) {
                        // Only the opening hour whose day matches the route's driving day is
                        // attached; the first match wins and the loop stops.
                        if (((DeliveryPointOpeningHour) openingHours.get(i)).getDay().getID() == rs.getRoute().getDrivingDay().getID()) {
                            DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour) openingHours.get(i);
                            dpoh.setDbFlag('U');
                            rs.setDPOpenHours(dpoh);
                            break;
                        }
                    }
                }
            }
            rs.setMaxFreqDeliveryScheme(
                pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                    rs.getCustomer().getID(), 
                    (int) rs.getRoute().getDrivingDay().getID(), 
                    rs.getID()
                )
            );        

            // These columns follow the ones read before the opening-hour lookup; the order of
            // reads must match TABLE_FIELDS exactly.
            rs.setContainerNumber(rst.getString(index++));
            rs.setDeliveryFee(rst.getInt(index++));
            rs.setInstructionsStartDate(rst.getDate(index++));
            rs.setInstructionsEndDate(rst.getDate(index++));
            Date currentDate = Date.valueOf(LocalDate.now());
            if ((rs.getInstructionsStartDate().after(currentDate))
            || (rs.getInstructionsEndDate().before(currentDate))) {
                rs.sethasRoutListInstructions(false);
            }
            rs.setActiveDate(rst.getDate(index++));
            rs.setInactiveDate(rst.getDate(index++));
            
            long movedRouteStopID = rst.getLong(index++);
            if (rst.wasNull())
                rs.setMovedRouteStop(null);
            else {
                RouteStop movedRouteStop = new RouteStop();
                movedRouteStop.setID(movedRouteStopID);
                rs.setMovedRouteStop(movedRouteStop);
            }

            rs.setSortSequence(rst.getShort(index++));
            
            // The extra code column exists only when routing sorting is licensed and
            // ROUTECODECHECK is 2, the same condition that appended it to the select.
            if (hasRouteSorting && ssRouteCodeCheck == 2) {
                rs.setRouteStopCode(rst.getString(index++));
            }

            dialogFlexFieldPDHelper.loadFlexFields(rs, "RouteStop");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rst, stmt);
        }

        // The freshly loaded object is cached after the query so later loads in the same
        // transaction can take the early return above.
        try {
            if (Transaction.isCaching())
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(obj);
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }
    }
    
    @Override
    protected long create(PreparedStatement stmt, long parentID, RouteStop po, long sysUserID) throws SQLException {
        // The parent ID becomes the route of the new stop before insert, replacing any route
        // already set on it.
        po.setRoute(new Route(parentID));
        try {
            return create(stmt, po, sysUserID);
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            // Errors other than SQLException yield -1 instead of an ID.
            return -1l;
        }
    }

    @Override
    public long create(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
        RouteStop rs = obj;
        long id = 0l;
        // The new ID is taken from the table sequence and written back to the object before the
        // insert runs, so the object carries the ID even if execute fails.
        id = getTableNextID(Transaction.getConnection(), "ROUTESTOP");
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(1, rs.getID());
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        if (rs.getContactPerson() == null)
            stmt.setNull(5, java.sql.Types.NUMERIC);
        else
            stmt.setLong(5, rs.getContactPerson().getID());
        if (rs.getDeliveryPoint() == null)
            stmt.setNull(6, java.sql.Types.NUMERIC);
        else
            stmt.setLong(6, rs.getDeliveryPoint().getID());
        stmt.setInt(7, rs.getSoilTickets());
        // The instruction text is streamed as a CLOB with its length; null text is stored as a
        // CLOB NULL.
        if (rs.getRoutListInstructions() != null)
            stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
        else
            stmt.setNull(8, java.sql.Types.CLOB);
        stmt.setLong(9, rs.getReturnRoute().getID());
        stmt.setLong(10, sysUserID);
        // The timestamp is always the current time at insert, ignoring any timestamp on the
        // object.
        stmt.setTimestamp(11, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(12, rs.getStopType());
        stmt.setInt(13, rs.getTravelMinutes());
        stmt.setInt(14, rs.getServiceMinutes());
        if (rs.getSpecificSortBatchDefinition() == null)
            stmt.setNull(15, java.sql.Types.NUMERIC);
        else
            stmt.setLong(15, rs.getSpecificSortBatchDefinition().getID());
        stmt.setInt(16, rs.getExpectedSortPercentage());
        stmt.setString(17, rs.getContainerNumber());
        stmt.setInt(18, rs.getDeliveryFee());
        stmt.setDate(19, rs.getInstructionsStartDate());
        // A missing end date becomes the system maximum date, so the range check on load never
        // treats open-ended instructions as expired.
        if (rs.getInstructionsEndDate() == null)
            stmt.setDate(20, ABSDateUtils.getABSMaxDate());
        else
            stmt.setDate(20, rs.getInstructionsEndDate());
        // A missing active date defaults to today, and a missing inactive date to the maximum
        // date, so a new stop is active from now on with no end.
        if (rs.getActiveDate() == null)
            stmt.setDate(21, Date.valueOf(LocalDate.now()));        
        else
            stmt.setDate(21, rs.getActiveDate());
        if (rs.getInactiveDate() == null)
            stmt.setDate(22, ABSDateUtils.getABSMaxDate());
        else
            stmt.setDate(22, rs.getInactiveDate());
        
        // Parameter 23 links the stop to the stop it was moved from; null stores NULL.
        if (rs.getMovedRouteStop() == null)
            stmt.setNull(23, java.sql.Types.NUMERIC);
        else 
            stmt.setLong(23, rs.getMovedRouteStop().getID());
        stmt.setShort(24, rs.getSortSequence());

        stmt.execute();
        return id;
    }

}

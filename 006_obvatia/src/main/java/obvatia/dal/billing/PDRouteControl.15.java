package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDInvoiceHeader pdInvoiceHeader;

    public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        List<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
            // The cancelled invoice status id is concatenated into the cash-collected subqueries
            // below, so invoices in that status are left out of both cash totals.
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", ServerSessionMgr.getCurrentSession().getLocale());
            // At least one condition is required besides the driving date path; an empty criteria
            // would leave a dangling " and " with no predicate after it.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!"); //NOI18N
            }
            con = Transaction.getConnection();

            String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
                    + "       A.drivingdate,\n"
                    + "       A.originaldrivingdate,\n"
                    + "       r.ROUTE_ID,\n"
                    + (hasUNFCUSTOM ? "r.routecode, \n" : "")
                    + "       r.routenumber,\n"
                    + "       r.DESCRIPTION,\n"
                    + "       emp.employee_id,\n"
                    + "       emp.employeenumber driverNumber,\n"
                    + "       emp.name driverName, EMP.MOBILEDEVICE_ID, \n"
                    + "       A.pocketpcstatus,\n"
                    + "       A.settlementstatus,\n"
                    + "       A.starttime,\n"
                    + "       A.returntime,\n"
                    + "       A.endmileage,\n"
                    + "       A.startmileage,\n"
                    + "       A.totalcodprebilled,\n"
                    + "       A.totalchargeprebilled,\n"
                    + "       A.totalcodplusadj,\n"
                    + "       A.totalcodminusadj,\n"
                    + "       A.totalchargeplusadj,\n"
                    + "       A.totalchargeminusadj,\n"
                    + "       A.totalcodpaythisamnt,\n"
                    + "       A.totalchargepaythisamnt,\n"
                    + "(select sum(IHE.OPENPAYMENTVALUEUSED)\n"
                    + "          from INVOICEHEADER IH\n"
                    + "          join INVOICEHEADEREXTRAINFO IHE\n"
                    + "            on IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
                    + "           and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID) PAIDINADVANCEUSED,"
                    + "(select sum(CASE\n"
                    + "             WHEN il.adjustmentreason_id IS NULL THEN\n"
                    + "              nvl(il.amount, 0)\n"
                    + "             ELSE\n"
                    + "              nvl(il.adjustedamount, 0)\n"
                    + "           END) loss_ruin_amt\n"
                    + "  from invoiceline il, invoiceheader ih\n"
                    + " where il.invoiceheader_id = ih.invoiceheader_id\n"
                    + "   and il.extend = 'Y'\n"
                    + "   and il.invoicelinetype_id in (7, 9, 10)\n"
                    + "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n"
                    + " (select sum(IH.CASHCOLLECTED)\r\n"
                    + "    from INVOICEHEADER IH\r\n"
                    + "   where IH.ORIGINALCOLLECTIONTYPE = 1\r\n"
                    + "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n"
                    + "     and IH.DOCUMENTTYPE = 1\r\n"
                    + "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCASHCOLLECTED,\r\n"
                    + " (select sum(IH.CASHCOLLECTED)\r\n"
                    + "    from INVOICEHEADER IH\r\n"
                    + "   where IH.ORIGINALCOLLECTIONTYPE = 2\r\n"
                    + "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n"
                    + "     and IH.DOCUMENTTYPE = 1\r\n"
                    + "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCHARGECOLLECTIONS,"
                    + "       A.totalcodundelivered,\n"
                    + "       A.totalchargeundelivered,\n"
                    + "       A.totalcoddelayed,\n"
                    + "       A.voucheramount,\n"
                    + "       A.safetyremarks,\n"
                    + "       r.depot_id,\n"
                    + "       DEPOT.Code,\n"
                    + "       DEPOT.DESCRIPTION,\n"
                    + "       r.DISTRICT_ID,\n"
                    + "       DI.CODE,\n"
                    + "       DI.DESCRIPTION,\n"
                    + "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n"
                    + "       r.Truck_Id,\n"
                    + "       TRUCK.Code,\n"
                    + "       TRUCK.Description,\n"
                    + "       r.routemanager_id, rm.employeenumber, rm.name,\n"
                    + "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.approvalstatus = 0 ) transactionsForApproval,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.approvalstatus = 2) rejectedTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n"
                    + "       (select count(rt.routetransaction_id)\n"
                    + "          from routetransaction rt, routetransactiontype rtt\n"
                    + "         where rt.routecontrol_id = A.routecontrol_id\n"
                    + "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n"
                    + "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.SOILCOUNTSTATUS, A.RETURNSTATUS,\n"
                    + "     A.systemuser_id, A.timestamp, RXI.ROUTECONTROL_ID, RXI.SOILCOUNTREVIEW, RXI.ARDEBTREVIEW, RXI.INVOICEADJUSTMENTREVIEW, RXI.WEARERMAINTENANCEREVIEW, RXI.CONTACTSREVIEW, RXI.NEXTROUTEREVIEW, RXI.TAXSTATUS\n"
                    + "  FROM ROUTECONTROL A\n"
                    + "       left outer join (select A2.routecontrol_ID,\n"
                    + "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n"
                    + "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n"
                    + "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n"
                    + "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n"
                    + "           on A.routecontrol_id = x.routecontrol_ID\n"
                    + "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID \n"
                    + "\t\t\tleft outer join ROUTECONTROLEXTRAINFO RXI on A.ROUTECONTROL_ID = RXI.ROUTECONTROL_ID, \n"
                    + "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n"
                    + "    ROUTE r\n"
                    + "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n"
                    + "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
                    + "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n"
                    + " WHERE A.ROUTE_ID = r.ROUTE_ID\n"
                    + "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n"
                    + "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n"
                    + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n"
                    + "   and DP.Plant_Id = A.Plant_Id  \n";

            // The driving date is taken out of the generic criteria and bound separately through
            // TRUNC, so the comparison ignores the time part of the supplied value.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate"); //NOI18N
            Date drivingDate = null;

            if (co != null) {
                drivingDate = (Date) co.getValue();
                // driving date condition...
                sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
                // Removed so getSQLWhere does not emit a second predicate for the same field.
                conditions.removeCondition(co);
            }

            // Any conditions still left after the driving date is removed are appended here; if
            // only the driving date was given, getSQLWhere gets an empty criteria.
            sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions)); //NOI18N
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER "); //NOI18N

            stmt = con.prepareStatement(sqlStatement);

            // The driving date placeholder appears before the generic where clause, so it must
            // take bind index 1 and the remaining variables start after it.
            int startIndex = 1;
            if (co != null) {
                stmt.setDate(startIndex++, drivingDate);
            }

            doBindVariables(startIndex, stmt, conditions);
            rs = stmt.executeQuery();

            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            long id = -1L;
            while (rs.next()) {
                // Columns are read by position, so idx must advance in exactly the order of the
                // SELECT list; every optional column or skipped branch has to move it by the same
                // count, or each later field reads the wrong column.
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                // routecode is in the SELECT only when the UNFCUSTOM module is present, so the
                // read is guarded by the same flag; otherwise every later index would be off by
                // one.
                if (hasUNFCUSTOM) {
                    rc.getRoute().setRouteCode(rs.getString(idx++));
                }
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.setDriver(new Employee(id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                    long mobileDeviceId = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        rc.getDriver().setMobileDevice(new MobileDevice(mobileDeviceId));
                    }
                } else {
                    rc.setDriver(null);
                    idx++; // for employee number
                    idx++; // for name
                    idx++; // for Mobile Device
                }
                rc.setPocketPCStatus(rs.getInt(idx++));
                rc.setSettlementstatus(rs.getInt(idx++));

                // The same start time column is read twice, once as a time and once as a
                // timestamp, so the index is captured once and idx moves only one step.
                int startTimeIndex = idx++;
                rc.setStartTime(rs.getTime(startTimeIndex));
                rc.setStartTimestamp(rs.getTimestamp(startTimeIndex));
                int returnTimeIndex = idx++;
                rc.setReturnTime(rs.getTime(returnTimeIndex));
                rc.setReturnTimestamp(rs.getTimestamp(returnTimeIndex));

                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));
                rc.setPaidInAdvanceUsed(rs.getDouble(idx++));
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));

                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));

                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                } else {
                    rc.getRoute().setDepot(null);
                    idx++;
                    idx++;
                }

                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    rc.setDTOTruck(null);
                    idx++; // for truck code
                    idx++; // for truck description
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                } else {
                    rc.getRoute().setRouteManager(null);
                    idx++;
                    idx++;
                }

                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                rc.setSoilcountstatus(rs.getInt(idx++));
                rc.setReturnStatus(rs.getInt(idx++));

                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));

                RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(idx++));
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(idx++)));
                // Tax status is the last column, so idx is not incremented here; adding a column
                // after it requires idx++ again.
                routeControlExtraInfo.setTaxStatus(rs.getInt(idx));
                rc.setRouteControlExtraInfo(routeControlExtraInfo);

                // The per-invoice sums replace the adjustment, pay-this and undelivered totals
                // just read from ROUTECONTROL, so these fields end up holding invoice-derived
                // values, not the stored ones.
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(rc);
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

                ret.add(rc);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Returns distinct employee records, which are route managers or district managers
     * depending on the routeCheckInFilter condition.
     *
     * @param sc
     * @return Collection/ArrayList of Employee objects.
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = ""; //NOI18N

        try {
            int routeCheckInFilter = 0;
            // The filter is a control value, not a column, so it is removed before the remaining
            // conditions are turned into SQL.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter"); //NOI18N
            if (co != null) {
                routeCheckInFilter = (Integer) co.getValue();
                sc.removeCondition(co);
            }
            if (routeCheckInFilter == 1) { // for route manager...
                sqlStatement = "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n"
                        + "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n"
                        + " where A.ROUTE_ID = R.ROUTE_ID\n"
                        + "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            } else if (routeCheckInFilter == 2) { // for district manager...
                sqlStatement = "select distinct(E.employee_id),  E.employeenumber, E.name\n"
                        + "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n"
                        + " where A.ROUTE_ID = R.ROUTE_ID \n"
                        + "   and R.DISTRICT_ID = DI.DISTRICT_ID\n"
                        + "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n"
                        + "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n"
                        + "   and DP.Plant_Id = A.Plant_Id\n";
            }

            String sqlWhere = getSQLWhere(sc);
            // getSQLWhere may return null when nothing is left, in which case neither the AND
            // clause nor the bind step is used.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere); //NOI18N
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList();

            int idx = 1;
            Employee emp = null;
            while (rs.next()) {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Same as the two-argument form with duplicates kept.
     */
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList) throws ServerArchipelException {
        return getAllCustomerForRC(routeControlList, false);
    }

    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            // A null or empty list returns null, not an empty list, so callers must check for
            // null.
            if (routeControlList == null || routeControlList.isEmpty()) {
                return list;
            }

            if (distinct) {
                sqlStatement = "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            } else {
                sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }

            // Builds "(id1, id2, ..., idN)": the last element gets ")" instead of ", ", e.g. ids 5
            // and 8 give "(5, 8)". The ids are numbers written straight into the SQL, so only the
            // status is a bind variable.
            StringBuilder rcIDs = new StringBuilder("(");
            Iterator<RouteControl> it = routeControlList.iterator();

            int index = 1;
            while (it.hasNext()) {
                RouteControl rc = it.next();

                ABSStringUtils.concatenateStringsToStringBuilder(rcIDs, new String[]{rc.getID() + (index == routeControlList.size() ? ")" : ", ")});
                index++;
            }

            sqlStatement = sqlStatement + rcIDs.toString();

            stmt = con.prepareStatement(sqlStatement);
            // stops with status 2 are excluded
            stmt.setInt(1, 2);

            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }

}

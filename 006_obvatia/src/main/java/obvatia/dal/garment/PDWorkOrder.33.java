package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private ContractService contractService;
    private DeliveryService deliveryService;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDStockRoom pdStockRoom;
    private PDStockRoomServicingBU pdStockRoomServicingBU;
    private PDBusinessUnit pdBusinessUnit;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    public long getQuantityFilledForWO(List<Long> workOrderIDs)
            throws ServerArchipelException {
        long quantityFilled = 0;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement;

            sqlStatement = " select sum (WOL.QUANTITYFILLED) "
                    + "from WORKORDERLINE WOL "
                    + "where "
                    + prepareConditionsForSqlInSplitted(
                    "WOL.WORKORDER_ID", workOrderIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (!workOrderIDs.isEmpty()) {
                for (Long workOrderID : workOrderIDs) {
                    stmt.setLong(index++, workOrderID);
                }
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                quantityFilled = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return quantityFilled;
    }

    public boolean checkPurchaseOrderForCancel(ArrayList sdoIDs)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean hasSentEmail = false;
        try {
            sqlStatement =
                    " select 1 "
                            + "  from workorder wo "
                            + " where "
                            + prepareConditionsForSqlInSplitted(
                            "wo.workordernumber", sdoIDs.size())
                            + "          and (wo.status_id in ("
                            + getParams(4)
                            + ") or "
                            + "       (wo.status_id = ? and wo.workorderpicked = ? ) "
                            + "       )  ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (!sdoIDs.isEmpty()) {
                Iterator it = sdoIDs.iterator();
                while (it.hasNext()) {
                    stmt.setLong(index++, ((Long) it.next()).longValue());
                }
            }

            long statusPicked =
                    appServerCache.getStatusID(
                            "WO", "15", getSession().getLocale());
            long statusInProgress =
                    appServerCache.getStatusID(
                            "WO", "20", getSession().getLocale());
            long statusInProgressWithPrio =
                    appServerCache.getStatusID(
                            "WO", "25", getSession().getLocale());
            long statusCompleted =
                    appServerCache.getStatusID(
                            "WO", "30", getSession().getLocale());
            long statusNew =
                    appServerCache.getStatusID("WO", "10", getSession().getLocale());

            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");

            rs = stmt.executeQuery();

            if (rs.next()) {
                hasSentEmail = true;
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasSentEmail;

    }

    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate) throws ServerArchipelException {
        return calculateDefaultDeliveryDate(stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, true, -1);
    }

    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(
            long stockRoomID,
            long customerID,
            long wearerID,
            long businessUnitID,
            long lminimumFutureDate,
            boolean includePODeliveryTerms,
            long departmentID)
            throws ServerArchipelException {

        Date minimumFutureDate = ABSDateUtils.fromLongToDate(lminimumFutureDate);
        Date today = Date.valueOf(LocalDate.now());

        minimumFutureDate = (minimumFutureDate != null) ? minimumFutureDate : today;
        Date defaultDeliveryDate = null;
        int settingNUMBEROFPREWASHDAYS = 0;
        long addDays = 0;

        int serviceDays = 0;
        int custPreWashForGarments = 0;
        int poDeliveryTerm = 0;

        int nonBusinessDays = 0;
        int dayNo = 0;
        int logisticalDays = 0;
        int defaultRequestedDeliveryDays = 0;

        // first check if you have the EXTENDEDCUSTOMERSERVICE module
        boolean hasEXTENDEDCUSTOMERSERVICE =
                systemSettingsAndModulesMgr.hasModule(
                        ABSModules.EXTENDEDCUSTOMERSERVICE);

        try {

            long plantOfStockRoom = pdStockRoom.getPlantForStockroom(stockRoomID);
            try {
                defaultRequestedDeliveryDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
            } catch (ServerArchipelException e) {
                // keep 0 when the setting cannot be read
            }

            settingNUMBEROFPREWASHDAYS = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");

            StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);
            serviceDays = srbu != null ? srbu.getServiceDays() : 0;
            poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;

            custPreWashForGarments = ABSNumberUtils.toInt(HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 1, new String[]{"CUSTOMER_id"}, new Long[]{customerID}), 0);

            if (serviceDays == 0) {
                addDays = defaultRequestedDeliveryDays;
            } else {
                addDays =
                        serviceDays
                                + poDeliveryTerm
                                + (custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS : 0);

                long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(businessUnitID);
                ArrayList dates =
                        pdNonBusinessDay.getNonBusinessDatesForCustomer(
                                customerID,
                                ABSDateUtils.getYearNumber(minimumFutureDate),
                                minimumFutureDate,
                                plantOfBu);

                for (int k = 1; k <= addDays; k++) {
                    Iterator it = dates.iterator();
                    while (it.hasNext()) {
                        Date nbd = (Date) it.next();

                        if (ABSDateUtils.compareSQLDates(
                                nbd, ABSDateUtils.getDatePlusDays(minimumFutureDate, k))
                                == 0) {
                            nonBusinessDays++;
                        }
                    }
                }

                addDays = addDays + nonBusinessDays;
                Date dateTemp =
                        ABSDateUtils.getDatePlusDays(minimumFutureDate, (int) addDays);
                dayNo = ABSDateUtils.getABSDayOfWeek(dateTemp);

                logisticalDays = 0;
                switch (dayNo) {
                    case 1:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0;
                        break;
                    case 2:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0;
                        break;
                    case 3:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0;
                        break;
                    case 4:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0;
                        break;
                    case 5:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0;
                        break;
                    case 6:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0;
                        break;
                    case 7:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0;
                        break;
                }

                addDays = addDays + logisticalDays;
            } // serviceDays != 0

        } catch (ServerArchipelException e) {
            ExceptionHandler.addToLog(
                    "Err. on calculateDefaultDeliveryDate: "
                            + e.getMessage()
                            + ABSStringUtils.getPrintStackTrace(0, -1));
        }
        try {

            if (hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999L) {
                lminimumFutureDate =
                        ABSDateUtils.fromDateToLong(
                                ABSDateUtils.getDatePlusDays(
                                        ABSDateUtils.fromLongToDate(lminimumFutureDate),
                                        (int) addDays));
            }

            DeliverySchemeProcedures deliverySchemeProcedures =
                    Main.getBean(DeliverySchemeProcedures.class);
            if (!includePODeliveryTerms) {
                defaultDeliveryDate =
                        contractService.getNextDeliveryDate(
                                deliverySchemeProcedures,
                                wearerID,
                                ABSDateUtils.fromLongToDate(lminimumFutureDate),
                                customerID,
                                departmentID,
                                2, true);
            } else {
                defaultDeliveryDate =
                        deliveryService.getNeededDateForWOrkOrderGeneration(
                                lminimumFutureDate,
                                customerID,
                                departmentID,
                                2,
                                true,
                                wearerID,
                                (int) addDays);
            }

        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        logger.debug("calculateDefaultDeliveryDate: crt BU = {} ," +
                        " input params:" +
                        " stockRoomID= {}" +
                        " customerID= {}" +
                        " wearerID= {}" +
                        " businessUnitID= {}" +
                        " lminimumFutureDate={}" +
                        " departmentID={}" +
                        " defaultDeliveryDate={}" +
                        " poDeliveryTerm={}" +
                        " serviceDays={}" +
                        " custPreWashForGarments={}" +
                        " settingNUMBEROFPREWASHDAYS= {}" +
                        " dayNo= {}" +
                        " logisticalDays= {}"
                , getSession().getCurrentBusinessUnit(), stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, departmentID, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);

        return new DTOWorkOrderDelivery(-1, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments
                , settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
    }

    public void updateWorkOrderRemark(long wo_id, String remark)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE workorder wo "
                            + " SET wo.remark = ?, "
                            + "wo.systemuser_id = ?, "
                            + "wo.timestamp = ? "
                            + " WHERE wo.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, wo_id);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    public WorkOrder getMinimumInfoForAvailability(long workOrderLineId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {
            String sqlStatement =
                    "select wo.workorder_id,\n" +
                            "       wo.weareremployment_link_id,\n" +
                            "       cl.customer_id,\n" +
                            "       c.customertype\n" +
                            "  from workorderline wol,\n" +
                            "\t\t\t\tworkorder wo left outer join\n" +
                            "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" +
                            "       on wo.customer_link_id = cl.customer_link_id\n" +
                            " where wo.workorder_id = wol.workorder_id\n" +
                            "   and wol.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, workOrderLineId);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx2 = 1;
                wo = new WorkOrder(rs.getLong(idx2++));

                long id = rs.getLong(idx2++);
                if (!rs.wasNull()) {
                    wo.setWearerEmployment(new WearerEmployment(id));
                }

                id = rs.getLong(idx2++);
                if (!rs.wasNull()) {
                    wo.setCustomer(new Customer(id));
                    wo.getCustomer().setCustomerType(rs.getInt(idx2++));
                } else {
                    idx2++;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    private Date getDateFrom() {
        return getSessionVariable("dateFrom", (Date) null);
    }

    private void setDateFrom(Date dateFrom) {
        setSessionVariable("dateFrom", dateFrom);
    }

    private Date getDateTo() {
        return getSessionVariable("dateTo", (Date) null);
    }

    private void setDateTo(Date dateTo) {
        setSessionVariable("dateTo", dateTo);
    }

    private int getExistSubst() {
        return getSessionVariableIntegerType("existSubst", 0);
    }

    void setExistSubst(int existSubst) {
        setSessionVariable("existSubst", existSubst);
    }

    long getCustomerSelID() {
        return getSessionVariableLongType("customerSelID", -1L);
    }

    void setCustomerSelID(long customerSelID) {
        setSessionVariable("customerSelID", customerSelID);
    }

    private int getTabNr() {
        return getSessionVariableIntegerType("tabNr", 0);
    }

    private void setTabNr(int tabNr) {
        setSessionVariable("tabNr", tabNr);
    }

    private byte getRetrieveDataOption() {
        return getSessionVariableByteType("retrieveDataOption", (byte) 0);
    }

    private void setRetrieveDataOption(byte retrieveDataOption) {
        setSessionVariable("retrieveDataOption", retrieveDataOption);
    }

    private int getDateSelect() {
        return getSessionVariableIntegerType("dateSelect", 1);
    }

    private void setDateSelect(int dateSelect) {
        setSessionVariable("dateSelect", dateSelect);
    }

    private String getSelectForLineNumberStatement() {
        String sqlAlterSession = "  case \n"
                + "  when a.weareremployment_link_id is not null then \n"
                + "    coalesce( \n"
                + "      (select pd.code  \n"
                + "        from weareremployment we, distributionpoint dip, \n"
                + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
                + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id), \n"
                + "      (select pd.code  \n"
                + "        from weareremployment we, distributionpoint dip, department d, \n"
                + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
                + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id and \n"
                + "              d.customer_id = c.customer_id) \n"
                + "    ) \n"
                + "  when a.distributionpoint_link_id is not null then \n"
                + "    coalesce( \n"
                + "      (select pd.code  \n"
                + "        from distributionpoint dip, \n"
                + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id), \n"
                + "      (select pd.code  \n"
                + "        from distributionpoint dip, department d, \n"
                + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id and \n"
                + "              d.customer_id = c.customer_id) \n"
                + "    ) \n"
                + "  when a.customer_link_id is not null then \n"
                + "      (select pd.code \n"
                + "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.customer_link_id = c.customer_id) \n"
                + "  else '' \n"
                + "  end ";        return sqlAlterSession;
    }

    public void updateWorkOrderInvoiceBusinessUnit(
            long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            String sqlStatement =
                    "update WORKORDER \n" +
                    "set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                    "where WORKORDER_ID = ? ";

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, invoiceBusinessUnitId);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, workorderId);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public Plant getPlantForWOProcessingStockroom(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;

        try {
            String sqlStatement =
                    " SELECT BU.PLANT_ID "
                            + "  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU "
                            + " WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID "
                            + "  AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
                            + "  AND WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                plant = new Plant(rs.getLong(1));
                genericLoadInfo(plant);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plant;
    }

    public double getSalesOrderLinesTotalNetAmount(long woID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderLinesEmblemTotalNetAmount(long woID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall(
                            "{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderTotalVAT(long woID, long plantID)
            throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.execute();

            result = stmt.getDouble(1);
        } catch (SQLException e) {
            // no records found?
            if (e.getErrorCode() == 1403) // orcl error num. 0 recs retrieved
            // for this query
            {
                return 0D;
            }

        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderTotalNetAmount(long woID, long plantID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall(
                            "{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }
}

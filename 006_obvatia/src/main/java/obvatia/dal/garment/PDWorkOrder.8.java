package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private class DTOForCollectionForWeb {
        private String sqlStatement;
        private String sqlWhere;
        private SelectionCriteria selectionCriteria;

        public DTOForCollectionForWeb(String sqlStatement, String sqlWhere, SelectionCriteria selectionCriteria) {
            this.sqlStatement = sqlStatement;
            this.sqlWhere = sqlWhere;
            this.selectionCriteria = selectionCriteria;
        }

        public String getSqlStatement() {
            return sqlStatement;
        }

        public String getSqlWhere() {
            return sqlWhere;
        }

        public SelectionCriteria getSelectionCriteria() {
            return selectionCriteria;
        }
    }

    private boolean hasCentralStock() {
        boolean hasCentralStock = false;
        try {
            hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasCentralStock;
    }

    public Integer getCountCollectionForWeb(SelectionCriteria sc, WebLanguagesDTO webLanguagesDTO, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Integer result = 0;
        try {
            boolean fromApprovalScreen = sc.getConditionForField("garmentordersapproval") != null;
            Date completedDate = sc.getConditionForField("completeddate") != null ? (Date) sc.getConditionForField("completeddate").getValue() : null;
            boolean onlyCount = true;
            DTOForCollectionForWeb dtoForCollectionForWeb = getSqlStatementForCollectionForWeb(sc, webUserID, customerID, onlyCount);
            stmt = con.prepareStatement(dtoForCollectionForWeb.getSqlStatement());
            setStmtForCollectionForWeb(dtoForCollectionForWeb, webLanguagesDTO, webUserID, stmt, fromApprovalScreen, completedDate, onlyCount);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int cnt = rs.getInt(1);
                result = cnt;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<WorkOrder> getCollectionForWeb(SelectionCriteria sc, WebLanguagesDTO webLanguagesDTO, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        try {
            boolean fromApprovalScreen = sc.getConditionForField("garmentordersapproval") != null;
            Date completedDate = sc.getConditionForField("completeddate") != null ? (Date) sc.getConditionForField("completeddate").getValue() : null;
            boolean onlyCount = false;
            DTOForCollectionForWeb dtoForCollectionForWeb = getSqlStatementForCollectionForWeb(sc, webUserID, customerID, onlyCount);
            stmt = con.prepareStatement(dtoForCollectionForWeb.getSqlStatement());
            setStmtForCollectionForWeb(dtoForCollectionForWeb, webLanguagesDTO, webUserID, stmt, fromApprovalScreen, completedDate, onlyCount);
            rs = stmt.executeQuery();
            while (rs.next()) {
                readFromRSForWeb(new Language(webLanguagesDTO.getWebUserLanguageID()), rs, workOrders);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }

    private void readFromRSForWeb(Language language, ResultSet rs, List<WorkOrder> workOrders) throws SQLException {

        int idx = 1;
        long id = rs.getLong(idx++);
        WorkOrder workorder = new WorkOrder(id);
        workorder.setWorkOrderNumber(rs.getLong(idx++));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setWearerEmployment(new WearerEmployment(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setStatus(new Status(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setBusinessUnit(new BusinessUnit(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setRoute(new Route(id));
        workorder.setRequestDate(rs.getDate(idx++));
        workorder.setEntryDate(rs.getDate(idx++));
        workorder.setNeededDate(rs.getDate(idx++));
        workorder.setExpectedCompleteDate(rs.getDate(idx++));
        workorder.setCompletionDate(rs.getDate(idx++));
        workorder.setReferenceNumber(rs.getString(idx++));
        workorder.setRemark(rs.getString(idx++));
        workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
        workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));
        workorder.setDeliverFrom(rs.getLong(idx++));
        workorder.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
        workorder.setLabelsPrinted("Y".equals(rs.getString(idx++)));
        workorder.setEmblemPickListPrinted("Y".equals(rs.getString(idx++)));
        workorder.setPickListPrinted("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);//customer link
        if (!rs.wasNull()) {
            Customer customer = new Customer(id);
            customer.setName(rs.getString(idx++));
            workorder.setCustomer(customer);
        } else {
            idx++;
        }
        workorder.setSystemUserID(rs.getLong(idx++));
        workorder.setTimestamp(rs.getTimestamp(idx++));
        workorder.getStatus().setCode(rs.getString(idx++));//status code
        String statusDesc = rs.getString(idx++);//status description
        workorder.getStatus().setStatusType(rs.getString(idx++));//status type
        if (statusDesc == null) {
            statusDesc = rs.getString(idx++);//factory description
        } else {
            idx++;
        }
        workorder.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
        if (workorder.getWearerEmployment() != null) {
            workorder.getWearerEmployment().setSequenceNumber(rs.getShort(idx++));
        } else {
            idx++;
        }

        //route info
        if (workorder.getRoute() != null) {
            workorder.getRoute().setRouteNumber(rs.getInt(idx++));
            workorder.getRoute().setDescription(rs.getString(idx++));
            Day day = new Day(rs.getLong(idx++));
            day.setAllDescriptions(language, rs.getString(idx++));
            workorder.getRoute().setDrivingDay(day);
        } else {
            idx = idx + 4; // skip the route columns
        }
        workorder.setOrdered("Y".equals(rs.getString(idx++)));

        workorder.setOrigin(rs.getInt(idx++));
        workorder.setPickDate(rs.getDate(idx++));
        workorder.setPickUserID(rs.getLong(idx++));

        if (workorder.getWearerEmployment() != null) {
            workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
            workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
            workorder.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
            workorder.getWearerEmployment().getWearer().setFirstName((rs.getString(idx++)));
            workorder.getWearerEmployment().getWearer().setSearchName((rs.getString(idx++)));
            workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
        } else {
            idx = idx + 5;
        }

        long invoiceHeaderID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceHeaderID);
            invoiceHeader.setInvoiceNumber(rs.getLong(idx++));
            workorder.setInvoiceHeader(invoiceHeader);
        } else {
            idx++;
        }

        long distributionPointID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
            workorder.getDistributionPoint().setDescription(rs.getString(idx++));
            workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));

            //department of the distribution point
            long departmentID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                Department department = new Department(departmentID);
                department.setNumber(rs.getLong(idx++));
                department.setDescription(rs.getString(idx++));
                workorder.getDistributionPoint().setDepartment(department);

            } else {
                idx = idx + 2;
            }
        } else {
            workorder.setDistributionPoint(null);
            idx += 5;//5 times null
        }
        workorder.setDirectInvoice("Y".equals(rs.getString(idx++)));
        long invoiceBusinessUnit = rs.getLong(idx++);
        if (!rs.wasNull()) {
            workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
        }
        workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        workorder.getReasonCode().setCode(rs.getString(idx++));
        workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
        workorder.setStartRentFrom(rs.getInt(idx++));
        workorder.setStartRentDate(rs.getDate(idx++));
        workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
        long mountingOrder = rs.getLong(idx++);
        if (!rs.wasNull()) {
            WorkOrder mountingWorkOrder = new WorkOrder(mountingOrder);
            mountingWorkOrder.setWorkOrderNumber(rs.getLong(idx++));
            workorder.setMountingOrder(mountingWorkOrder);
        } else {
            idx++;
        }
        workorder.setMountingOrderSales("Y".equals(rs.getString(idx++)));
        int stopNr = rs.getInt(idx++);
        if (!rs.wasNull())
            workorder.setStopNumber(stopNr);
        workorder.setLastPrintedDate(rs.getDate(idx++));
        workorder.setLastPrintedSystemUserID(rs.getLong(idx++));
        workorder.setAvailability(rs.getInt(idx++));
        workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setAvailabilityTimestamp(rs.getTimestamp(idx++));
        int iApprovedByCustomer = rs.getInt(idx++);
        workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
        workorder.setiApprovedByCustomer(iApprovedByCustomer);
        workorder.setWebOrderApprovalDate(rs.getTimestamp(idx++));
        workorder.setWebOrderApprovalUser(rs.getString(idx++));
        workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(idx++));
        workorder.setWebOrderCancelUser(rs.getString(idx++));
        workorder.setWebUserName(rs.getString(idx++));
        workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
        if (workorder.getCustomer() != null) {
            long custNr = rs.getLong(idx++);
            workorder.getCustomer().setNumber(custNr);
            String searchName = rs.getString(idx);
            workorder.getCustomer().setSearchName(searchName);
        }
        workOrders.add(workorder);
    }

    private DTOForCollectionForWeb getSqlStatementForCollectionForWeb(SelectionCriteria sc, long webUserID, long customerID, boolean onlyCount) throws ServerArchipelException {
        String sqlStatement = "";
        if (onlyCount) {
            sqlStatement = "SELECT COUNT(1) ";
        } else {
            sqlStatement = "SELECT A.WORKORDER_ID," +
                    "A.WORKORDERNUMBER," +
                    "A.WEAREREMPLOYMENT_LINK_ID," +
                    "A.STATUS_ID," +
                    "A.BUSINESSUNIT_ID," +
                    "A.ROUTE_ID," +
                    "A.REQUESTDATE," +
                    "A.ENTRYDATE," +
                    "A.NEEDEDDATE," +
                    "A.EXPECTEDCOMPLETEDATE," +
                    "A.COMPLETIONDATE," +
                    "A.REFERENCENUMBER, " +
                    "A.REMARK," +
                    "A.CUSTOMEROWNED," +
                    "A.BILLTOCUSTOMERRELATED," +
                    "A.DELIVERFROM," +
                    "A.ALLOWPHASEDELIVERY," +
                    "A.LABELSPRINTED," +
                    "A.EMBLEMPICKLISTPRINTED," +
                    "A.PICKLISTPRINTED," +
                    "A.CUSTOMER_LINK_ID," +
                    "customer.name," +
                    "A.SYSTEMUSER_ID," +
                    "A.TIMESTAMP, " +
                    "S.CODE," +
                    getCFsDescriptionSubSelectForWeb("A.STATUS_ID", "STATUS") + " AS STATUSDESC , " +
                    "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
                    "B.SEQUENCENUMBER, " +
                    "R.ROUTENUMBER," +
                    "R.DESCRIPTION," +
                    "R.drivingday_id, " +
                    getCFsDescriptionSubSelectForWeb("r.drivingday_id", "day") + ", " +
                    "A.ORDERED," +
                    "A.ORIGIN, " +
                    "A.PICKDATE, " +
                    "A.PICKUSER_ID, " +
                    "C.WEARER_ID, " +
                    "C.WEARERNUMBER, " +
                    "C.FULLNAME, " +
                    "C.FIRSTNAME, " +
                    "C.SEARCHNAME, " +
                    "C.CUSTOMEREMPLOYEENUMBER, " +
                    "A.INVOICEHEADER_ID ," +
                    "invoiceheader.invoicenumber, " +
                    "BB.DISTRIBUTIONPOINT_ID, " +
                    "dpoint.description, " +
                    "dpoint.distributionpointnumber, " +
                    "  p.department_id, " +
                    "dept.departmentnumber, " +
                    "dept.description, " +
                    "A.DIRECTINVOICE, " +
                    " A.INVOICEBUSINESSUNIT_ID, " +
                    "A.REASONCODE_ID, " +
                    "RC.CODE, " +
                    getCFsDescriptionSubSelectForWeb("A.REASONCODE_ID", "REASONCODE") + "," +
                    "A.STARTRENTFROM, " +
                    "A.STARTRENTDATE, " +
                    "A.WORKORDERPICKED, " +
                    "A.MOUNTINGORDER_ID, " +
                    "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
                    "A.MOUNTINGORDERSALES , " +
                    "A.STOPNUMBER, " +
                    "A.LASTPRINTED_DATE, " +
                    "A.LASTPRINTEDSYSTEMUSER_ID, " +
                    "A.AVAILABILITY, " +
                    "A.DRIVERSALES, " +
                    "A.FIXEDSTOCKROOM, " +
                    "A.EXPRESSORDER ," +
                    "A.AVAILABILITYTIMESTAMP, " +
                    "A.APPROVEDBYCUSTOMER, " +
                    "A.WEBORDERAPPROVALDATE, " +
                    "A.WEBORDERAPPROVALUSER, " +
                    "WEBORDERCANCELTIMESTAMP, " +
                    "A.WEBORDERCANCELUSER, " +
                    "A.WEBUSER, " +
                    "RC.INVENTORYTRIGGER, " +
                    "customer.Customernumber, " +
                    "customer.searchName";
        }
        sqlStatement = sqlStatement + " FROM WORKORDER A" +
                "     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID" +
                "     left outer join customer on A.customer_link_id = customer.customer_id" +
                "  left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id" +
                "     left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID" +
                "     left outer join            ( weareremployment BB left outer join wearer C                             on BB.wearer_id = C.wearer_id )           on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID" +
                "     left outer join (  distributionpoint_link dpoint left outer join               ( distributionpoint p left outer join department dept                     on dept.department_id = p.department_id )                   on dpoint.distributionpoint_id = p.distributionpoint_id )     on BB.distributionpoint_id = dpoint.distributionpoint_link_id" +
                " , STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

        StringBuilder statusCodeConditions = new StringBuilder();
        Date completedDate = null;
        if (sc != null) {
            addConditionForStatusCode(statusCodeConditions, sc, "status_new", "  S.CODE = '10' ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_inprogress", " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'");
            SelectionCriteria.ConditionObject condition = sc.getAndRemoveCondition("completeddate");
            if (condition != null) {
                completedDate = (Date) condition.getValue();
            }
            addConditionForStatusCode(statusCodeConditions, sc, "status_completed", " (S.CODE = '30'" + (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")");
            addConditionForStatusCode(statusCodeConditions, sc, "status_cancelled", " (S.CODE = '40' )");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitForApprove", " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER != 1) ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitForCustomerApprove", " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER = 1) ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitSupervisorApprove", "  S.CODE = '3' ");

            if (sc.getConditionForField("garmentordersapproval") != null) {
                String sqlApprovalScreen = " and A.APPROVEDBYCUSTOMER = ? and CUSTOMER.CUSTOMER_ID in" +
                        "        (select WUC.CUSTOMER_ID " +
                        "          from WEBUSERCUSTOMER WUC " +
                        "         where WUC.WEBUSER_ID = ? " +
                        "           and (WUC.WORKORDERAPPROVER = ? or" +
                        "               (WUC.WORKORDERAPPROVER = ? and A.Webuser = (select LOGINNAME from WEBUSER where WEBUSER_ID = ?))))";
                addConditionForStatusCode(statusCodeConditions, sc, "garmentordersapproval", "  S.CODE = '05' " + sqlApprovalScreen);

            }
            SelectionCriteria.ConditionObject andConditionsWebUser = sc.getAndRemoveCondition("webSearchProduct");
            if (andConditionsWebUser != null) {
                sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                        "          FROM WORKORDERLINE WOL\n" +
                        "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                        "          AND WOL.PRODUCT_LINK_ID = " + Long.parseLong(String.valueOf(andConditionsWebUser.getValue()).trim()) + ")";
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCustomerNumber");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "CUSTOMER.CUSTOMERNUMBER"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCustomerSearchName");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "CUSTOMER.SEARCHNAME"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCreatingWebUser");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "A.WEBUSER"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSupervisor");
            if (andConditionsWebUser != null) {
                // the login name is placed inside SQL quotes, so embedded quotes are doubled
                String supervisorLoginName = String.valueOf(andConditionsWebUser.getValue()).replace("'", "''");
                sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
                        " wuc.customer_id = A.customer_link_id" +
                        "\r\n   and wuc.webuser_id = wu.webuser_id" +
                        "\r\n   and wu.loginname = '" + supervisorLoginName + "'" +
                        "   and (wuc.workorderapprover = 2 or\r\n" +
                        "       (wuc.workorderapprover = 1 " + "and A.webuser = '" + supervisorLoginName + "'))) and S.CODE = '05' AND " +
                        "A.APPROVEDBYCUSTOMER in (1,2)";
            }
        }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        if (statusCodeConditions.length() > 0) {
            sqlStatement += " and (  " + statusCodeConditions.toString() + "  ) ";
        }
        if (customerID != -1L && webUserID != -1L) {
            List<Long> departmentsIds = getDepartmentsForWebCustomer(customerID, webUserID);
            if (departmentsIds != null) {
                int numberOfDepartments = departmentsIds.size();
                if (numberOfDepartments != 0) {
                    sqlStatement = sqlStatement.concat(" and DEPT.DEPARTMENT_ID in ( ");
                    for (int department = 0; department < numberOfDepartments - 1; department++) {
                        sqlStatement = sqlStatement.concat(departmentsIds.get(department) + " , ");
                    }
                    sqlStatement = sqlStatement.concat(departmentsIds.get(numberOfDepartments - 1) + " ) \n");
                }
            }
        }
        return new DTOForCollectionForWeb(sqlStatement, sqlWhere, sc);
    }
}

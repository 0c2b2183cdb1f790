package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private final String selectForLineNumber = getSelectForLineNumberStatement();

    // Builds the work order select statement from the selection criteria; the used conditions are removed from sc.
    private ArrayList getResultWO(SelectionCriteria sc, boolean onlyApproved, VisibleColumns visibleColumns, boolean hasAxapta)
            throws ServerArchipelException {
        SelectionCriteria.ConditionObject co;
        String sqlWhere;
        Iterator it;
        String sqlActPickListNumberSubSelect = "";
        String sqlHistPickListNumberSubSelect = "";

        ArrayList rsList = new ArrayList();
        //system has ax module
        if (getSession().getCurrentBusinessUnit() != null)
            hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);
        // get from DB ;mega query ahead!!!       
        try {
            if (sc != null) {
                //get operations between dates
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    setRetrieveDataOption((Byte) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDate");
                if (co != null) {
                    setDateSelect((Integer) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateFrom");
                if (co != null) {
                    setDateFrom((Date) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateTo");
                if (co != null) {
                    setDateTo((Date) co.getValue());
                    sc.removeCondition(co);
                }
            }
            if (visibleColumns.isShowColumnPickListAct()) {
                sqlActPickListNumberSubSelect = " ,( SELECT " 
                        + ( isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                        + "  FROM   "
                        + "(SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                        + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
                        + " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID"
                        + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID"
                        + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                        + " AND PL.STATUS_ID=S.STATUS_ID"
                        + " AND S.STATUSTYPE = 'PL'"
                        + " AND S.CODE <> '40'"
                        + " AND S.CODE <> '60'"
                        + " AND PLO.BASELINETYPE=B.ORIGIN"
                        + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID"
                        + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " 
                        + (isOracle112Compatible() ? "" : "order by picklistnumber" ) + ") x "
                        + "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
                        + " group by A.WORKORDER_ID) ";
            }
            if (visibleColumns.isShowColumnPickListHist()) {
                sqlHistPickListNumberSubSelect = " ,( SELECT " 
                        + ( isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                        + "  FROM   "
                        + "(SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                        + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
                        + " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID"
                        + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID"
                        + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                        + " AND PL.STATUS_ID=S.STATUS_ID"
                        + " AND S.STATUSTYPE = 'PL'"
                        + " AND S.CODE = '60'"
                        + " AND PLO.BASELINETYPE=B.ORIGIN"
                        + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID"
                        + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " 
                        + (isOracle112Compatible() ? "" : "order by picklistnumber" ) + ") x "
                        + "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
                        + " group by A.WORKORDER_ID) ";
            }

            StringBuffer sqlStatement = new StringBuffer();
            sqlStatement.append(
                        "select A.workorder_id "
                            + ", A.workordernumber"
                            + ", A.neededdate "
                            + ", A.expectedcompletedate "
                            + ", A.status_id"
                            + ", " + getCFsDescriptionSubSelect("A.status_id", "status")
                            + ", r.route_id"
                            + ", r.routenumber"
                            + ", r.description"
                            + ", r.drivingday_id"
                            + ", " + getCFsDescriptionSubSelect("r.drivingday_id", "day")
                            + ", customer.customer_id"
                            + ", customer.customernumber"
                            + ", customer.name"
                            + ",C.wearer_id"
                            + ", B.WEARERNUMBER"
                            + ", B.WEARERNAME"
                            + ", A.SYSTEMUSER_ID"
                            + ",A.TIMESTAMP"
                            + ", B.WEAREREMPLOYMENT_LINK_ID "
                            + ",A.labelsprinted "
                            + ", A.picklistprinted "
                            + ", A.ALLOWPHASEDELIVERY"
                            + ", A.emblempicklistprinted "
                            + ", A.deliverfrom"
                            + ", s.code"
                            + ", A.businessunit_id"
                            + ", a.ordered"
                            + ", a.referencenumber"
                            + ", a.origin"
                            + ", (select count(wol.workorderline_id) from workorderline wol where wol.workorder_id = a.workorder_id and wol.purchaseorderline_id is not null)"
                            + ", (select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)"
                            + ", a.requestdate,a.entrydate,a.completiondate,a.pickdate,a.allowphasedelivery,A.REMARK,  a.billtocustomerrelated, a.customerowned, C.remark"
                            + ", a.availability"
                            + ", (select sum(wol.QUANTITYSUBSTITUTE) from workorderline wol where wol.workorder_id = a.workorder_id) "
                            + ",a.directinvoice"
                            + ", a.invoicebusinessunit_id "
                            + ", (select bu2.code from businessunit bu2 where bu2.businessunit_id = a.invoicebusinessunit_id)"
                            + ", a.distributionpoint_link_id"
                            + ", dpoint.description"
                            + ",  stm.serviceteam_id"
                            + ", stm.code"
                            + ", stm.description"
                            + ",  A.AXAPTAVKONR"
                            + ", A.EXPORTED"
                            + ", A.EXPORTDATE"
                            + ", A.SLADELIVERYDATE"
                            + ", A.REASONCODE_ID"                            
                            + ", (select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)"
                            + ", (select RC.INVENTORYTRIGGER from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)"
                            + ", " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + getSession().getCurrentLanguage().getID())
                            + ",A.STARTRENTFROM"
                            + ", A.STARTRENTDATE "
                            + ((hasAxapta) ? " , " + selectForLineNumber : "")
                            + ", a.plantdepartment_id"
                            + ", pld.code"
                            + ", pld.description"
                            + ", a.creationuser_id"
                            + ", a.webuser"
                            + ", a.replacement "
                            + ", a.workorderprinted"
                            + ",   dp1.distributionpoint_id"
                            + ", dept1.department_id"
                            + ",dept1.departmentnumber"
                            + ",dept1.description "
                            + ",  dpoint.distributionpoint_id"
                            + ", dept2.department_id"
                            + ",dept2.departmentnumber"
                            + ",dept2.description  "
                            + ", c.dateinactive  "
                            + ", a.processingstockroom_id  "
                            + ", SR.REGISTERPICKINGFORWORKORDER  "
                            + ", SR.REGISTERPICKINGFORSALESNOTE  "
                            + ", SR.REGISTERPICKINGFORGENERALPOOL  "
                            + ", SR.REGISTERPICKINGFORCUSTOMERPOOL  "
                            + ", SR.REGISTERPICKINGFORSTOCKDELIVER  "
                            + ", A.DRIVERSALES"
                            + ", A.DRIVEREMPLOYEE_ID"
                            + ", E.EMPLOYEENUMBER"
                            + ", E.NAME"
                            + ", A.TRUCK_ID"
                            + ", T.CODE"
                            + ", T.DESCRIPTION  "
                            + ", SR.CODE"
                            + ", SR.NAME "
                            + ", A.STOPNUMBER "
                            + sqlActPickListNumberSubSelect
                            + sqlHistPickListNumberSubSelect
                            + " , A.WORKORDERPICKED"
                            + ", A.RESERVATIONTIMESTAMP  "
                            + ", A.LASTPRINTED_DATE"
                            + ", A.LASTPRINTEDSYSTEMUSER_ID "
                            + ",(select cr.ranking from customerranking cr "
                            + " where cr.customerranking_id = customer.customerranking_id)"
                            + ", a.fixedstockroom, a.expressorder"
                            + ", bu3.businessunit_id, bu3.code"
                            + ", pl.plant_id, pl.code "
                            + ", A.AVAILABILITYTIMESTAMP"
                            + ", A.MOVEDWEAREREMPLOYMENTLINK_ID "
                            + ", (select movedWE.Wearernumber || '&'|| movedWE.Wearername || '&'|| c.customernumber\n"
                                + "from weareremployment_link movedWE ,\n"
                                + "distributionpoint dp,department d, customer c \n"
                                + "where dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n"
                                + "and d.department_id = dp.department_id\n"
                                + "and c.customer_id = d.customer_id\n"
                                + "and movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id) \n"
                            + ", A.ORDERPRIORITY_ID "
                            + ((visibleColumns.isShowColumnOrderPriority()) ? ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , "
                            + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID()) : " ")
                            + "from workorder A         "
                            + "left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID          "
                            + "left outer join TRUCK T on A.TRUCK_ID = T.TRUCK_ID "
                            + (visibleColumns.isShowColumnOrderPriority() ? " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id " : " ")
                            + "        "
                            + "left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id "
                            + "        left outer join route r on A.route_id = r.route_id"
                            + "         left outer join customer on A.customer_link_id = customer.customer_id"
                            + "         left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id"
                            + "         left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id"
                            + "         left outer join weareremployment_link B"
                            + "             on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID"
                            + "         left outer join"
                            + "                ( weareremployment BB left outer join wearer C"
                            + "                                            on BB.wearer_id = C.wearer_id )"
                            + "             on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID"
                            + "         left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id    " + " left outer join (  distributionpoint_link dpoint left outer join "
                            + "              ( distributionpoint p left outer join department dept2"
                            + "                    on dept2.department_id = p.department_id )"
                            + "                  on dpoint.distributionpoint_id = p.distributionpoint_id )"
                            + "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id"
                            + "     left outer join"
                            + "      (weareremployment_link wel left outer join"
                            + "         (distributionpoint_link dp_link left outer join"
                            + "            ( distributionpoint dp1 left outer join department dept1"
                            + "        on dept1.department_id = dp1.department_id )"
                            + "       on dp1.distributionpoint_id = dp_link.distributionpoint_id)"
                            + "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)"
                            + "     on A.weareremployment_link_id = wel.weareremployment_link_id"
                            + "      "
                            + ", status s where A.status_id = s.status_id and s.statustype = 'WO' and "
                            + ((getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) ? //work orders of the business units serviced by the stockrooms of this business unit
                                            " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)"
                                            + "  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                                            : //work orders for one business unit
                                            "a.businessunit_id = ? "));
            String selectDateFilter = "";
            switch (getDateSelect()) {
                case 2:
                    selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
                    break;
                case 3:
                    selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
                    break;
                case 4:
                    selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
                    break;
                case 5:
                    selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
                    break;
                case 6:
                    selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
                    break;
                default: //no date selected, so between dates is not part of the select
                    break;
            }
            sqlStatement.append(selectDateFilter);
            //change logic if the divergent values for one parameter come and exclude value from in, that is in not in
            ArrayList statusIn = new ArrayList();
            ArrayList statusNotIn = new ArrayList();
            ArrayList originIn = new ArrayList();
            ArrayList originNotIn = new ArrayList();
            
            if (onlyApproved) {
                statusNotIn = addValueToArray(statusNotIn, "05", null);
                originNotIn = addValueToArray(originNotIn, 7, null);
            } else {
                statusIn = addValueToArray(statusIn, "05", statusNotIn);
                //only business units of the user's group
                sqlStatement.append(" and exists (select d.businessunit_id"
                        + " from businessunitsperusergroup d ,systemuser e "
                        + "where  d.businessunit_id = a.businessunit_id "
                        + "and d.usergroup_id = e.usergroup_id "
                        + "and e.systemuser_id = ? )");
            }
            //work with selected status condition
            ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
            ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
            ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
            ArrayList statusesWithPriority =  getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
            ArrayList statusesComplete =  getStatusStrFromCondition(sc, "statuscomplete", "30", true);
            ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
            
            //change logic if the divergent values for one parameter come and exclude value from in, that is in not in
            if (statusesNew != null) {
                if (!"".equals(statusesNew.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "10", null);
                }
                if (!"".equals(statusesNew.get(0))) {
                    statusIn = addValueToArray(statusIn, "10", statusNotIn);
                }
            }
            if (statusesInProgress != null) {
                if (!"".equals(statusesInProgress.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "20", null);
                }
                if (!"".equals(statusesInProgress.get(0))) {
                    statusIn = addValueToArray(statusIn, "20", statusNotIn);
                }
            }
            if (statusesPicked != null) {
                if (!"".equals(statusesPicked.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "15", null);
                }
                if (!"".equals(statusesPicked.get(0))) {
                    statusIn = addValueToArray(statusIn, "15", statusNotIn);
                }
            }
            if (statusesWithPriority != null) {
                if (!"".equals(statusesWithPriority.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "25", null);
                }
                if (!"".equals(statusesWithPriority.get(0))) {
                    statusIn = addValueToArray(statusIn, "25", statusNotIn);
                }
            }
            if (statusesComplete != null) {
                if (!"".equals(statusesComplete.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "30", null);
                }
                if (!"".equals(statusesComplete.get(0))) {
                    statusIn = addValueToArray(statusIn, "30", statusNotIn);
                }
            }
            if (statusesCancelled != null) {
                if (!"".equals(statusesCancelled.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "40", null);
                }
                if (!"".equals(statusesCancelled.get(0))) {
                    statusIn = addValueToArray(statusIn, "40", statusNotIn);
                }
            }
            //drop the excluded values from the included ones
            if (statusNotIn != null && !statusNotIn.isEmpty() && statusIn != null && !statusIn.isEmpty()) {
                for (int i = 0; i < statusNotIn.size(); i++) {
                    int index = statusIn.indexOf(statusNotIn.get(i));
                    if (index >= 0) {
                        statusIn.remove(index);
                    }
                }
            }
            if (statusIn != null && !statusIn.isEmpty()) {
                sqlStatement.append(" AND s.code in ( ");
                for (int i = 0; i < statusIn.size(); i++) {
                    sqlStatement.append("'" + statusIn.get(i) + "', ");
                }
                sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                        .append(") ");
            } else if (statusNotIn != null && !statusNotIn.isEmpty()) {
                sqlStatement.append(" AND s.code not in ( ");
                for (int i = 0; i < statusNotIn.size(); i++) {
                    sqlStatement.append("'" + statusNotIn.get(i) + "', ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                        .append(") ");
            }
            SelectionCriteria.ConditionObject codept = null;
            SelectionCriteria.ConditionObject cosubst = null;
            setExistSubst(0);
            if (sc != null) {
                co = sc.getConditionForField("stockroomsel"); //Special situation that works with selected stockroom
                if (co != null) {
                    long stockRoomID = ((Long) co.getValue()).longValue();
                    sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("nostockdeliv");
                if (co != null)
                {
                    originNotIn = addValueToArray(originNotIn, 8, null);
                    originNotIn = addValueToArray(originNotIn, 9, null);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("stockdeliv");
                if (co != null)
                {
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
                    originIn = addValueToArray(originIn, 8, originNotIn);
                    originIn = addValueToArray(originIn, 9, originNotIn);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("allgarmsel");
                if (co != null)
                {
                    sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("custsel");
                if (co != null)
                {
                    setCustomerSelID((Long) co.getValue());
                    sqlStatement.append(" and( a.customer_link_id = ? or dept2.customer_id = ? )");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("poolselection");
                if (co != null)
                {
                    sqlStatement.append(
                            " and   ( nvl(a.weareremployment_link_id, 0) = 0 "
                            + "and (a.origin not in ( 6 , 7))) ");
                    sc.removeCondition(co);
                }
                    //only stock replenishment
                    co = sc.getConditionForField("stockReplenishmentSelection");
                    if (co != null) {
                        sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
                        sc.removeCondition(co);
                    }
                codept = sc.getConditionForField("wo_deptnumber");
                String stmp = "";
                if (codept != null) {

                    stmp = " AND ( "
                            + getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
                            + "";
                    if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
                            + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                codept = sc.getConditionForField("wo_deptname");
                stmp = "";
                if (codept != null) {

                    stmp = " AND ( "
                            + getOneWhereClause("wo_deptname", "dept1.description", codept.getRelOperator(), "'" + codept.getValue().toString().replace("'", "''") + "'")
                            + "";
                    if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.getRelOperator(), "'" + codept.getValue().toString().replace("'", "''") + "'")
                            + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                cosubst = sc.getConditionForField("existSubstitutes");
                if (cosubst != null) {
                    if ("Y".equals(cosubst.getValue().toString())) {
                        setExistSubst(1);
                    }
                    if ("N".equals(cosubst.getValue().toString())) {
                        setExistSubst(2);
                    }
                    sc.removeCondition(cosubst);
                }
                //filter for Driving Day
                co = sc.getConditionForField("DRIVINGDAY");
                if (co != null) {
                    // quotes are doubled so the value stays inside the SQL literal
                    sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION) "
                            + " LIKE UPPER('" + co.getValue().toString().replace("'", "''") + "%') AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )");
                    sc.removeCondition(co);
                }
                //add condition by origin for union or exception       
                it = sc.getConditions().iterator();
                ArrayList toRemove = new ArrayList();
                while (it.hasNext()) {
                    co = (SelectionCriteria.ConditionObject) it.next();
                    //add origins
                    if ("origin".equals(co.getField()) && co.getBoolOperator() == 9) {
                        if (co.getRelOperator() == 1) {
                            originIn = addValueToArray(originIn, co.getValue().toString(), null);
                            toRemove.add(co);
                        }
                        if (co.getRelOperator() == 2) {
                            originNotIn = addValueToArray(originNotIn, co.getValue().toString(), originIn);
                            toRemove.add(co);
                        }
                    }
                }
                //first remove "origin" condition from sc
                if (toRemove != null && !toRemove.isEmpty()) {
                    it = toRemove.iterator();
                    while (it.hasNext()) {
                        sc.removeCondition((SelectionCriteria.ConditionObject) it.next());
                    }
                }
                //drop the excluded values from the included ones
                if (originNotIn != null && !originNotIn.isEmpty()
                        && originIn != null && !originIn.isEmpty()) {
                    for (int i = 0; i < originNotIn.size(); i++) {
                        int index = originIn.indexOf(originNotIn.get(i));
                        if (index >= 0) {
                            originIn.remove(index);
                        }
                    }
                }
                if (originIn != null && !originIn.isEmpty()) {
                    sqlStatement.append(" AND a.origin in ( ");
                    for (int i = 0; i < originIn.size(); i++) {
                        sqlStatement.append(toOriginLiteral(originIn.get(i)) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                            .append(") ");
                } else if (originNotIn != null && !originNotIn.isEmpty()) {
                    sqlStatement.append(" AND a.origin not in ( ");
                    for (int i = 0; i < originNotIn.size(); i++) {
                        sqlStatement.append(toOriginLiteral(originNotIn.get(i)) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                            .append(") ");
                }
            }
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement.append(" AND " + sqlWhere);
            }
            rsList.add(sqlStatement.toString());            
            if (sqlWhere != null) {
                rsList.add(sqlStatement.toString());                
            }
        } catch (Exception e) {            
            ExceptionHandlerServer.handle(e);                        
            return null;
        }
        return rsList;
    }

    private static String toOriginLiteral(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}

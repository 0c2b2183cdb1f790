package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        Language language = getSession().getCurrentLanguage();
        long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOWorkOrderSalesNotesTable> al = null;
        PreparedStatement stmtCentral = null;
        ResultSet rsCentral = null;
        ArrayList<DTOWorkOrderSalesNotesTable> alCentral = null;
        boolean fromsalesnote = false;
        boolean justSalesOrCreditNotes = false;
        boolean BUOrInvoiceBU = false;
        int settingEmblemsOnSalesNote = 0;
        boolean hasSalesForce = false;
        boolean forPickListNumber = false;

        String cols = "";
        try{
        	settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
        }catch(Exception e){
        	ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        hasSalesForce = (systemSettingsAndModulesMgr.hasModule(ABSModules.SALESFORCE));

        if ((sc != null) && (sc.getConditionForField("justSalesOrCreditNotes") != null)) {
            justSalesOrCreditNotes = true;
            sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
        }
        if ((sc != null) && (sc.getConditionForField("pl.picklistnumber") != null)) {
			forPickListNumber = true;
        }
        long wearerID = -1;
        if ((sc != null) && (sc.getConditionForField("wearer") != null)) {
            wearerID = ((Long)sc.getConditionForField("wearer").getValue()).longValue();
        }

        boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);
        fromsalesnote = (sc != null && sc.getConditionForField("fromsalesnote") != null);

        try {
            // the rows are read back by column position below
            String sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,"
                    + "A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,A.REFERENCENUMBER, A.REMARK,"
                    + "A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,"
                    + "A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, S.CODE,"
                    + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC , "
                    + ((!fromsalesnote) ? "B.SEQUENCENUMBER, " : "0, ")
                    + "R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, A.PICKDATE, A.PICKUSER_ID, ";
            cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, ";
            if (fromsalesnote) {
                cols = " null, null, null, ";
            }
            sqlStatement += cols;

            sqlStatement += " R.drivingday_id, "
                    + getCFsDescriptionSubSelect("r.drivingday_id", "day")
                    + ", customer.name,A.INVOICEHEADER_ID ,invoiceheader.invoicenumber, A.distributionpoint_link_id,"
                    + " dpoint.description, dpoint.distributionpointnumber,   p.department_id, dept.departmentnumber, dept.description, "
                    + " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, "
                    + (justSalesOrCreditNotes
                            ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, "
                            : "0 as creditnn, ")
                    + " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber,  A.REASONCODE_ID, RC.CODE, "
                    + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + language.getID())
                    + ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED,  A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES ,"
                    + " (SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID), A.STOPNUMBER ,"
                    + " A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 ,"
                    + " A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 ,"
                    + " A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID , A.AVAILABILITY, A.DRIVERSALES ";

            cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
            if (fromsalesnote) {
                cols = ", null, null ";
            }
            sqlStatement += cols;

            sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER , S.STATUSTYPE, S.FACTORYDESCRIPTION , A.AVAILABILITYTIMESTAMP,"
                    + " RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, "
                    + " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE  || ';' || P.CODE"
                    + "\n          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P"
                    + "\n         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID "
                    + "\n           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) ,"
                    + " A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";
            if ((sc != null) && (sc.getConditionForField("fromsalesnote") != null)) {
                sqlStatement +=
                        ", PACK_TRADE.GetSalesOrderLinesTotalAmount(A.WORKORDER_ID) solTotalAmount" +
                                ", PACK_TRADE.GetSalesOrdLinesTotalDisc(A.WORKORDER_ID) solTotalDisc";
                if (settingEmblemsOnSalesNote==1){
                		sqlStatement += ", PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(A.WORKORDER_ID) solEmblemTotalAmount" +
                							", nvl(PACK_TRADE.GetSalesOrdLinesEmbTotDisc(A.WORKORDER_ID,"+plantID +
                							"),0) solEmblemTotalDiscount";
                }
                sqlStatement +=
					", CR.CODE, CR.DECIMALS , opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , " +
					getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID())
					+ " ";

                if (hasSalesForce)
                	sqlStatement += ", A.OPPORTUNITY ";
                fromsalesnote = true;
                sc.removeCondition(sc.getConditionForField("fromsalesnote"));
            }
            sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID " +
        (hasTrade()?
             ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
                 "   A.CONTACTPERSON_ID,\n" +
                    "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id)," +
                    "A.COMMUNICATIONMETHOD_ID, (SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), " +
			        getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + language.getID())
			        + " ,A.SHIPMENTTYPE_ID, (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), " +
                    getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + language.getID())
                    + " , A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), " +
			        getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + language.getID())
                    + " , A.TRANSPORTCOSTS, nvl(PACK_TRADE.GetSalesOrderTransportCosts(A.WORKORDER_ID,"+plantID+"),0) solTransportCosts"
					: "")
                    + ", A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";

            // get invoice status
            if(hasTrade() && fromsalesnote){
                sqlStatement +=", (SELECT COUNT(1) " +
                		"FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
                		"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID" +
                		" AND WOL.WORKORDER_ID = A.WORKORDER_ID" +
                		" AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +    //have empty invoice line
                		"(SELECT COUNT(1) " +
                		"FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
                		"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID" +
                		" AND WOL.WORKORDER_ID = A.WORKORDER_ID" +
                		" AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) "; // have invoice
            }
            if(fromsalesnote && sc.getVisibleColumns()!=null && sc.getVisibleColumns().contains(58)){
					sqlStatement +=" , (SELECT "+(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
							" picklistnumber   FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id   FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO,        WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60'   AND PLO.BASELINETYPE = B.ORIGIN    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID    AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
							(isOracle112Compatible() ? "" : "order by picklistnumber desc") +
							") x    where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
			} else {
					sqlStatement +=" ,null ";
			}

            if(fromsalesnote && sc.getVisibleColumns()!=null && sc.getVisibleColumns().contains(61)){
				sqlStatement +=" , (SELECT "+(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
						" picklistnumber   FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id   FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO,        WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60'   AND PLO.BASELINETYPE = B.ORIGIN    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID    AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
						(isOracle112Compatible() ? "" : "order by picklistnumber desc") +
						") x    where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
			} else {
				sqlStatement +=" ,null ";
			}

            if(hasTrade() && fromsalesnote){
                sqlStatement += ", a.DIRECTSALESHANDLINGCHARGEPERC";
                sqlStatement += ", a.SALESWEARERS";
            }
            sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP";
            sqlStatement += "," + getSqlForCreatedBy();
            sqlStatement += " FROM WORKORDER A     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";
            sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";
            if (fromsalesnote) {
                sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )";
            }
            else
            {
                sqlStatement += "    left outer join customer ";
            }
            sqlStatement += "on A.customer_link_id = customer.customer_id ";

            if (fromsalesnote || filterOnPriorityCode) {
            	sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
            }

            sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";
            if (!fromsalesnote) {
                sqlStatement += "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID     left outer join            ( weareremployment BB left outer join wearer C                             on BB.wearer_id = C.wearer_id )           on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
            }
            sqlStatement += "    left outer join (  distributionpoint_link dpoint left outer join               ( distributionpoint p left outer join department dept                     on dept.department_id = p.department_id )                   on dpoint.distributionpoint_id = p.distributionpoint_id )     on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";
            if(forPickListNumber){
                sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
            }
            sqlStatement += ", STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

            if ((sc != null) && (sc.getConditionForField("BUOrInvoiceBU") != null)) {
                BUOrInvoiceBU = true;
                sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
                sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
            }
            if ((sc != null) && (sc.getConditionForField("all_notes") != null)) {
                sqlStatement += " and (A.ORIGIN = 6 OR A.ORIGIN = 7 ) ";
                sc.removeCondition(sc.getConditionForField("all_notes"));
            }

            StringBuilder statusCodeConditions = new StringBuilder();
            Date completedDate = buildConditionsForStatusCode(sc, statusCodeConditions);

            if (statusCodeConditions.length() > 0)
                sqlStatement += " and (  " + statusCodeConditions.toString() + "  ) ";
            SelectionCriteria.ConditionObject co = null;

            if ((sc != null) && (sc.getConditionForField("salEmp1.number") != null)) {
                co = sc.getConditionForField("salEmp1.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.getRelOperator(), co.getValue().toString()) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp1.number"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp1.name") != null)) {
                co = sc.getConditionForField("salEmp1.name");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
                    sc.removeCondition(sc.getConditionForField("salEmp1.name"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp2.number") != null)) {
                co = sc.getConditionForField("salEmp2.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.getRelOperator(), co.getValue().toString()) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp2.number"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp2.name") != null)) {
                co = sc.getConditionForField("salEmp2.name");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
                    sc.removeCondition(sc.getConditionForField("salEmp2.name"));
                }
            }
            //To show SalesNotes that contain a particular product
            Object webSearchProduct = null;
            if ((sc != null) && (sc.getConditionForField("webSearchProduct") != null)) {
                co = sc.getConditionForField("webSearchProduct");
                if (co != null) {
                    webSearchProduct = co.getValue();
                    sqlStatement += "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n          FROM WORKORDERLINE WOL"+
							"\n         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID" +
							"\n          AND WOL.PRODUCT_LINK_ID = ?)";
                    sc.removeCondition(sc.getConditionForField("webSearchProduct"));
                }
            }

            setRetrieveDataOption((byte) 0);
            if (sc != null){
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    setRetrieveDataOption(((Byte) co.getValue()).byteValue());
                    sc.removeCondition(co);
                }
            }

            // skip retrievedataoption condition
            boolean skipRetrieveDataOption = false;
            if (sc != null) {
            	co = sc.getConditionForField("skipRetrieveDataOption");
            	if(co != null){
            		skipRetrieveDataOption = (Boolean)co.getValue();
            		sc.removeCondition(co);
            	}
            }

            if(!skipRetrieveDataOption)
            	sqlStatement += (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2 ?
                        " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)" +
                        "  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                        : " AND A.businessunit_id = ? ");

            int notesInvoiceStatus = -1;
            if (sc != null) {
                co = sc.getConditionForField("notesInvoiceStatus");
                if(co != null){
                	notesInvoiceStatus = ((Integer) co.getValue()).intValue();
                    sc.removeCondition(co);
                }
            }

            if(forPickListNumber){
            	sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID" +
							"    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID" +
							"    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'" +
							"    AND PLO.BASELINETYPE = A.ORIGIN" +
							"    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID" +
							"    AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, language.getID());
            stmt.setLong(i++, language.getID());

            if (BUOrInvoiceBU) {
            	stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            if (completedDate != null)
                stmt.setDate(i++, completedDate);

            if (webSearchProduct != null)
                stmt.setObject(i++, webSearchProduct);

            if(!skipRetrieveDataOption){
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                if (getRetrieveDataOption() == 1)
                    stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            if (sqlWhere != null)
                doBindVariables(i++, stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            //In case of WorkOrders by employee we need to add sales stock rooms
            if (wearerID > 0 && hasCentralStock()) {
    	        String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE " +
    	        " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE " +
    	        " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " +
    	        " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
    	        " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
    	        " AND P.PLANT_ID = BU.PLANT_ID " +
    	        " AND WE.WEARER_ID = ?";

    	        stmtCentral = con.prepareStatement(sqlStatementCentral);
    	        stmtCentral.setLong(1, wearerID);
    	        rsCentral = stmtCentral.executeQuery();
    	        alCentral = new ArrayList<>();
    	        while (rsCentral.next()) {
    	        	//WORKORDER_ID, STOCKROOM_ID, STOCKROOM_CODE, STOCKROOM_NAME, BUSINESSUNIT_ID, BUSINESSUNIT_CODE, PLANT_ID, PLANT_CODE
    	        	int j = 1;
    	        	DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));
    	        	// stockroom id is not used
    	        	j++;
    	        	wo.setProcessingStockRoomCode(rsCentral.getString(j++));
    	        	wo.setProcessingStockRoomName(rsCentral.getString(j++));
    	        	alCentral.add(wo);
    	        }
    	        rsCentral.close();
    	        stmtCentral.close();
            }

            while (rs.next()) {
                long id = rs.getLong(1);
                DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
                workorder.setWorkOrderNumber(rs.getLong(2));
                long id5 = rs.getLong(5);
                if (!rs.wasNull())
                    workorder.setBusinessUnitID(id5);
                long id6 = rs.getLong(6);
                if (!rs.wasNull())
                    workorder.setRouteID(id6);
                workorder.setRequestDate(rs.getDate(7));
                workorder.setEntryDate(rs.getDate(8));
                workorder.setNeededDate(rs.getDate(9));
                workorder.setExpectedCompleteDate(rs.getDate(10));
                workorder.setCompletionDate(rs.getDate(11));
                workorder.setReferenceNumber(rs.getString(12));
                workorder.setRemark(rs.getString(13));
                workorder.setDeliverFrom(rs.getLong(16));
                workorder.setPickListPrinted("Y".equals(rs.getString(20)));
                long id21 = rs.getLong(21);
                if (!rs.wasNull()) {
                    workorder.setCustomerName(rs.getString(38));
                    workorder.setCustomerID(id21);
                }
                workorder.setSystemUserID(rs.getLong(22));
                workorder.setTimestamp(rs.getTimestamp(23));
                workorder.setStatusCode(rs.getString(24));
                if (workorder.getRouteID() > 0) {
                    workorder.setRouteNumber(rs.getInt(27));
                    long d = rs.getLong(36);
                    DTOCodeDesc dto = new DTOCodeDesc(d);
                    dto.setDescription(rs.getString(37));
                    workorder.setDTODrivingDay(dto);
                }

                workorder.setOrigin(rs.getInt(30));
                rs.getLong(39);
                if (!rs.wasNull()) {
                    workorder.setInvoiceHeaderNumber(rs.getLong(40));
                }

                //Added the distribution point section
                long id41 = rs.getLong(41);
                if (!rs.wasNull()) {
                	DTOCodeDesc distrib = new DTOCodeDesc(id41);
                	distrib.setDescription(rs.getString(42));
                	distrib.setCode(String.valueOf(rs.getLong(43)));
                	workorder.setDTODistributionPoint(distrib);

                	//Added department section
                	long id44 = rs.getLong(44);
                	if(!rs.wasNull()) {
                		DTOCodeDesc d = new DTOCodeDesc(id44);
                		d.setCode(String.valueOf(rs.getLong(45)));
                		d.setDescription(rs.getString(46));
                		workorder.setDTODepartment(d);
                    }
               	} else {
               		workorder.setDTODistributionPoint(null);
                }

                workorder.setDirectInvoice("Y".equals(rs.getString(47)));
                rs.getLong(48);
                if (justSalesOrCreditNotes && !rs.wasNull())
                    workorder.setCreditWorkOrderNumber(rs.getLong(49));
                long id29 = rs.getLong(50);
                if (!rs.wasNull())
                    workorder.setInvoiceBusinessUnitID(id29);
                if(workorder.getCustomerName()!=null){
                    workorder.setCustomerNumber(rs.getLong(51));
                }
                DTOCodeDesc d = new DTOCodeDesc(rs.getLong(52));
                d.setCode(rs.getString(53));
                d.addDescription(new DescriptionObject('X', language, rs.getString(54)));
                workorder.setDTOReasonCode(d);
                workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
                rs.getLong(58);
                if (!rs.wasNull()) {
                    workorder.setMountingOrderNumber(rs.getLong(60));
                }
                workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
                rs.getLong(62);
                if (!rs.wasNull()) {
                    String salEmployee = rs.getString(63);
                    int pos = salEmployee.lastIndexOf("*");
                    long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
                    String salName = salEmployee.substring(pos+1);
                    workorder.setSalesEmployee1Name(salName);
                    workorder.setSalesEmployee1Number(salNumber);
                }
                //getSalesEmployee2
                rs.getLong(64);
                if (!rs.wasNull()) {
                    String salEmployee = rs.getString(65);
                    int pos = salEmployee.lastIndexOf("*");
                    long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
                    String salName = salEmployee.substring(pos+1);
                    workorder.setSalesEmployee2Name(salName);
                    workorder.setSalesEmployee2Number(salNumber);
                }
                workorder.setAvailability(rs.getInt(68));
                workorder.setDriverSales(("Y".equalsIgnoreCase(rs.getString(69))));

                //Add processing stock room in case we have central stockroom
                if (alCentral != null && !alCentral.isEmpty()) {
    	            int index = alCentral.indexOf(workorder);
    	            if (index >= 0) {
    	            	//It has a central stockroom, find it
    	            	DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
    	            	workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
    	            	workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
    	            	alCentral.remove(index);
    	            }
                }

                workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
                // processing stockroom id, then "code;name;managing BU id;BU code;plant code"
                int idx = 78;
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                	String stockroomDetails = rs.getString(idx++);
                	int pos1 = stockroomDetails.indexOf(';');
                	int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
                	workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
                	workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1 + 1, pos2));
                	int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
                	workorder.setProcessingStockRoomManagedByBUID(Long.parseLong(stockroomDetails.substring(pos2 +1, pos3)));
                } else {
                    idx++;
                }
                idx++;
                long opId = rs.getLong(idx++);
                if (rs.wasNull())
                    workorder.setDTOOrderPriority(null);
                else
                    workorder.setDTOOrderPriority(new DTOOrderPriority(opId));
                long woRefId =  rs.getLong(idx++);
                if (rs.wasNull())
                	workorder.setDTOWorkOrderReferenceNumber(null);
                else
                	workorder.setDTOWorkOrderReferenceNumber(new DTOCodeDesc(woRefId));
                if(workorder.getDTOWorkOrderReferenceNumber()!=null){
                	workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
    	            workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
                }else{
                	idx++;
                	idx++;
                }

                double totalAmount = 0;
                if (fromsalesnote) {
                    //DISCOUNTS on Sales order lines Start
                    double solTotalAmount = rs.getDouble(idx++);
                    double solTotalDisc = rs.getDouble(idx++);

                    double solEmblemTotalAmount = 0;
                    double solEmblemTotalDiscount = 0;
                    if(settingEmblemsOnSalesNote==1){
    	                solEmblemTotalAmount = rs.getDouble(idx++);
    	                solEmblemTotalDiscount = rs.getDouble(idx++);
                    }
                    //DISCOUNTS on Sales order lines End

                    //Set the total Amount, including discounts and emblems
                    totalAmount = (solTotalAmount - solTotalDisc) + (solEmblemTotalAmount - solEmblemTotalDiscount);

                    workorder.setTotalNetAmount(totalAmount);

                    //Add currency code and decimals for the correct sales note total decimals format
                    if(workorder.getCustomerName()!=null){
                        workorder.setCustomerCurrencyCode(rs.getString(idx++));
                        workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
                    }else{
                        idx++;
                        idx++;
                    }
                    if(workorder.getDTOOrderPriority() != null) {
    	                workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
    		            workorder.getDTOOrderPriority().setSequenceNumber(rs.getShort(idx++));
    		            workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
    		            workorder.getDTOOrderPriority().setPriorityColor(rs.getString(idx++));
    		            workorder.getDTOOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                    } else {
                    	idx++;
                    	idx++;
                    	idx++;
                    	idx++;
                    	idx++;
                    }
                    if (hasSalesForce)
                    	workorder.setOpportunity(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }
                workorder.setOffer("Y".equals(rs.getString(idx++)));
                workorder.setBlocked("Y".equals(rs.getString(idx++)));

                id = rs.getLong(idx++);
                boolean hasDebtor = false;
                if (!rs.wasNull()) {
                    hasDebtor = true;
                }
                double woTransportCosts = 0;
                double solTransportCosts = 0;

                if(hasTrade()){
                    if(hasDebtor){
                        String debtorDetails = rs.getString(idx++);
                        if(!rs.wasNull()){
                            int pos1 = debtorDetails.indexOf('*');
                            workorder.setDebtorName(debtorDetails.substring(0, pos1));
                            long debtorNumber = ABSNumberUtils.toLong(debtorDetails.substring(pos1 + 1), 0);
                            workorder.setDebtorNumber(debtorNumber);
                        }
                    }else{
                        idx++;
                    }
                    // contact person
                    id = rs.getLong(idx++);
                    if(!rs.wasNull()){
                        String ccDetails = rs.getString(idx++);
                        int pos1 = ccDetails.indexOf('*');
                        int  ccNumber = ABSNumberUtils.toInt(ccDetails.substring(pos1 + 1), 0);
                        workorder.setContactPersonNumber(ccNumber);
                        workorder.setContactPersonName(ccDetails.substring(0, pos1));
                    }
                    else idx++;

                    //added comm method
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    					DTOCodeDesc commMethod = new DTOCodeDesc(id, rs.getString(idx++));
    					DescriptionObject descObj = new DescriptionObject();
    					descObj.setLanguage(getSession().getCurrentLanguage());
    					descObj.setDescription((rs.getString(idx++)));
    					commMethod.addDescription(descObj);
    	                workorder.setDTOCommunicationMethod(commMethod);
    				}else{
    					idx++;
    					idx++;
    				}
    				//added shipmenttype
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    				    DTOCodeDesc shipmentType = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
                        workorder.setDTOShipmentType(shipmentType);
    				}else{
    					idx++;
    					idx++;
    				}
    				//added deliveryterm
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    					DTOCodeDesc deliveryT = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
                        workorder.setDTODeliveryTerms(deliveryT);
    				}else{
    					idx++;
    					idx++;
    				}

                    woTransportCosts = rs.getDouble(idx++);
                    solTransportCosts = rs.getDouble(idx++);
                }
    			double woDiscountPercentage = rs.getDouble(idx++);
                id = rs.getLong(idx++);//RESPLAUNDRYEMPLOYEE_ID

    			//Set direct sales handling charge
                //Set calculated total amount
    			if (hasTrade() && fromsalesnote){
                    boolean noInvoices = rs.getInt(idx++)>0;
                    boolean invoices = rs.getInt(idx++)>0;

                    //Set invoice status code
                    int invoiceStatus = -1;
                    if (!invoices)
                    	invoiceStatus = 0;
                    else{
                    	if (noInvoices)
                    		invoiceStatus = Integer.parseInt("1");
                    	else{
                    		if (workorder.getStatusCode().equals("30"))
                    			invoiceStatus = Integer.parseInt("2");
                    		else
                    			invoiceStatus = Integer.parseInt("1");
                    	}
                    }
                    workorder.setInvoiceStatus(invoiceStatus);

                    //If we have each or all in some options, we have to discard those that do not match
                    if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus)
                    	continue;

                    workorder.setActivePickListNumbers(rs.getString(idx++));
                    workorder.setHistoryPickListNumbers(rs.getString(idx++));
                    workorder.setDirectSalesHandlingChargePerc(rs.getDouble(idx++));
                    double directSalesHandlingCharge = (totalAmount * workorder.getDirectSalesHandlingChargePerc())/100;
                    workorder.setDirectSalesHandlingCharge(directSalesHandlingCharge);
                    //Calculate correct total amount
                    double woGeneralOrderDiscount = (totalAmount * woDiscountPercentage)/100;

                    totalAmount = (totalAmount - woGeneralOrderDiscount) + directSalesHandlingCharge;
                    totalAmount = totalAmount + (woTransportCosts == -999 ? solTransportCosts : woTransportCosts);
                    workorder.setTotalNetAmount(totalAmount);
                    workorder.setSalesWearers("Y".equals(rs.getString(idx++)));
                    //Get creator user and timestamp
                    workorder.setCreationUserID(rs.getLong(idx++));
                    workorder.setCreationTimestamp(rs.getTimestamp(idx++));
                    workorder.setCreatedBy(rs.getString(idx++));

                    al.add(workorder);
    			} else {
    	                //Get creator user and timestamp
    	                workorder.setActivePickListNumbers(rs.getString(idx++));
    	                workorder.setHistoryPickListNumbers(rs.getString(idx++));
    	                workorder.setCreationUserID(rs.getLong(idx++));
    	                workorder.setCreationTimestamp(rs.getTimestamp(idx++));
    	                workorder.setCreatedBy(rs.getString(idx++));
    	                al.add(workorder);
    			}
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
            	DbUtils.close(rs, stmt);
            	DbUtils.close(rsCentral,stmtCentral);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

}

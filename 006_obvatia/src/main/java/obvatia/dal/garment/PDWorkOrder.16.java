package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private final String selectForLineNumber = getSelectForLineNumberStatement();

    /**
     * @see PersistenceDelegate#getDBColumnByProperty property
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("wearer")) {
            return "C.WEARER_ID";
        } else if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("customerEmployeeNumber")) {
            return "C.CUSTOMEREMPLOYEENUMBER";
        } else if (property.equals("workOrderNumber")) {
            return "A.WORKORDERNUMBER";
        } else if (property.equals("code")) {
            return "S.CODE";
        } else if (property.equals("type")) {
            return "S.STATUSTYPE";
        } else if (property.equals("customer_link_id")) {
            return "A.CUSTOMER_LINK_ID";
        } else if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        } else if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        } else if (property.equals("neededDate")) {
            return "A.NEEDEDDATE";
        } else if (property.equals("expectedCompleteDate")) {
            return "A.EXPECTEDCOMPLETEDATE";
        } else if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        } else if (property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        } else if (property.equals("wearerEmployment")) {
            return "A.WEAREREMPLOYMENT_LINK_ID";
        } else if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        } else if (property.equals("deliverFrom")) {
            return "A.DELIVERFROM";
        } else if (property.equals("APPROVALTIMESTAMP")) {
            return "A.APPROVALTIMESTAMP";
        } else if (property.equals("customernumber")) {
            return "(select C.CUSTOMERNUMBER\n" +
                    "                          from CUSTOMER C\n" +
                    "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)";
        } else if (property.equals("ordered")) {
            return "A.ORDERED";
        } else if (property.equals("origin")) {
            return "A.ORIGIN";
        } else if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if("bucode".equals(property)){
            return "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID)";        
        } else if(property.equals("status")) {
            return "A.STATUS_ID"; 
        } else if (property.equals("customerLinkId")) {
            return "A.CUSTOMER_LINK_ID";
        } else if (property.equals("ROUTENUMBER")) {
            return "R.ROUTENUMBER";
        } else if (property.equals("DRIVINGDAY")) {
            return "R.DRIVINGDAY_ID";
        } else if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("remark")) {
            return "A.REMARK";
        } else if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        } else if (property.equals("name")) {
            return "(select C.NAME\n" +
                    "                          from CUSTOMER C\n" +
                    "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)";
        } else if (property.equals("emblemPickListPrinted")) {
            return "A.EMBLEMPICKLISTPRINTED";
        } else if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        } else if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        } else if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        } else if (property.equals("labelsPrinted")) {
            return "A.LABELSPRINTED";
        } else if (property.equals("pickListPrinted")) {
            return "A.PICKLISTPRINTED";
        } else if (property.equals("allowPhasedDelivery")) {
            return "A.ALLOWPHASEDELIVERY";
        } else if (property.equals("billToCustomerRelated")) {
            return "A.BILLTOCUSTOMERRELATED";
        } else if (property.equals("customerOwned")) {
            return "A.CUSTOMEROWNED";
        } else if (property.equals("availability")) {
            return "A.AVAILABILITY";
        } else if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        } else if (property.equals("invoicebusinessunit")) {
            return "(select BU2.CODE from BUSINESSUNIT BU2 where BU2.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID)";
        } else if (property.equals("invoiceheader_id")) {
            return "A.INVOICEHEADER_ID";
        } else if(property.equals("invoicenumber")){
            return "INVOICEHEADER.INVOICENUMBER";
        } else if (property.equals("axaptaVKONr")) {
            return "A.AXAPTAVKONR";
        } else if (property.equals("exported")) {
            return "A.EXPORTED";
        } else if (property.equals("exportDate")) {
            return "A.EXPORTDATE";
        } else if (property.equals("slaDeliveryDate")) {
            return "A.SLADELIVERYDATE";
        } else if("serviceTeamCode".equals(property)) {
            return "STM.CODE";
        } else if("serviceTeamDesc".equals(property)) {
            return "STM.DESCRIPTION";
        } else if("lineNumber".equals(property)) {
            return selectForLineNumber;
        } else if("reasonCode".equals(property)) {
            return "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID)";
        } else if(property.equals("startrentfrom")) {
            return "A.STARTRENTFROM";
        } else if(property.equals("startrentdate")) {
            return "A.STARTRENTDATE";
        } else if(property.equals("plantdeptcode")) {
            return "A.PLANTDEPARTMENT_ID";
        } else if(property.equals("webuser")) {
            return "A.WEBUSER";                          
        } else if(property.equals("replacement")) {
            return "A.REPLACEMENT"; 
        } else if("wearerempl_wearernumber".equals(property)) {
            return "WEL.WEARERNUMBER";
        } else if("wearerempl_wearername".equals(property)) {
            return "WEL.WEARERSEARCHNAME";
        } else if("wearerempl_wearerremark".equals(property)) {
            return "C.REMARK";
        } else if("wearerempl_wearerdateinactive".equals(property)) {
            return "B.DATEINACTIVE";
        } else if("wo_deptnumber".equals(property)) {
            return "DEPTNR";
        } else if("wo_deptname".equals(property)) {
            return "DEPTNAME";
        } else if(property.equals("existSubstitutes")) {
            return "existSubstitutes";
        } else if(property.equals("workorderprinted")) {
            return "workorderprinted";
        } else if (property.equals("sequenceNumber")) {
            return "WEL.SEQUENCENUMBER";
        } else if (property.equals("driverSales")) {
            return "A.DRIVERSALES";
        } else if (property.equals("number")) {
            return "E.EMPLOYEENUMBER";
        } else if ("Employee.NAME".equals(property)) {
            return "E.NAME";
        } else if ("Truck.CODE".equals(property)) {
            return "T.CODE";
        } else if (property.equals("description")) {
            return "T.DESCRIPTION";
        } else if ("StockRoom.CODE".equals(property)) {
            return "SR.CODE";
        } else if ("StockRoom.NAME".equals(property)) {
            return "SR.NAME";
        } else if ("StatusDesc".equals(property)) {
            return "STATUSDESC";
        } else if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        } else if ("dpoint.distributionpointnumber".equals(property)) {
            return "DPOINT.DISTRIBUTIONPOINTNUMBER";
        } else if ("dpoint.description".equals(property)) {
            return "DPOINT.DESCRIPTION";
        } else if ("creditnn".equals(property)) {
            return "CREDITNN";
        } else if ("dept.departmentnumber".equals(property)) {
            return "DEPT.DEPARTMENTNUMBER";
        } else if ("dept.description".equals(property)) {
            return "DEPT.DESCRIPTION";
        } else if ("mountingnn".equals(property)) {
            return " (select M.WORKORDERNUMBER from WORKORDER M "
                        + " where M.MOUNTINGORDER_ID = A.WORKORDER_ID ) ";
        } else if (property.equals("expectedmountingdate")) {
            return "A.EXPECTEDMOUNTINGDATE";
        } else if (property.equals("mountingdate")) {
            return "A.MOUNTINGDATE";
        } else if (property.equals("confirmationdate")) {
            return "A.CONFIRMATIONDATE";
        } else if (property.equals("type")) {
            return "S.STATUSTYPE";
        } else if (property.equals("WORKORDER_ID")) {
            return "A.WORKORDER_ID";
        } else if (property.equals("routecontrol")) {
            return "A.ROUTECONTROL_ID";
        } else if ("plantDeptCode".equals(property)) {
            return " (select PLD.CODE from PLANTDEPARTMENT PLD "
                        + "where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) ";
        } else if ("plantDeptDesc".equals(property)) {
            return " (select PLD.DESCRIPTION from PLANTDEPARTMENT PLD "
                        + "where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) ";
        } else if (property.equals("RESERVATIONTIMESTAMP")) {
            return "A.RESERVATIONTIMESTAMP";
        } else if (property.equals("processingstockroom_id")) {
            return "A.PROCESSINGSTOCKROOM_ID";
        } else if (property.equals("lastprinted_date")) {
            return "A.LASTPRINTED_DATE";
        } else if (property.equals("lastprintedsystemuser_id")) {
            return "A.LASTPRINTEDSYSTEMUSER_ID";
        } else if ("username".equals(property)) {
            return "SYSU.USERNAME";
        } else if ("ranking".equals(property)) {
            return "(select CR.RANKING from CUSTOMERRANKING CR where "
                    + "CR.CUSTOMERRANKING_ID = CUSTOMER.CUSTOMERRANKING_ID)";
        } else if (property.equals("fixedstockroom")) {
            return "A.FIXEDSTOCKROOM";
        } else if (property.equals("expressorder")) {
            return "A.EXPRESSORDER";
        } else if (property.equals("webSalesNote")) {
            return "A.WEBSALESNOTE";
        } else if("ProcessingBUCode".equals(property)) {
            return "BU3.CODE";
        } else if("ProcessingBUPlantCode".equals(property)) {
            return "PL.CODE";
        } else if("ALLSTOCKROOMS".equals(property)) {
            return "all";
        } else if (property.equals("webSearchProduct")) {
            return "all";
        } else if (property.equals("ORDERPRIORITY_CODE")) {
            return "OPR.PRIORITYCODE";
        } else if (property.equals("REFERENCENUMBER_NUMBER")) {
            return "WORN.REFERENCENUMBER";
        } else if (property.equals("REFERENCENUMBER_DESC")) {
            return "WORN.DESCRIPTION";
        } else if (property.equals("OPPORTUNITY")) {
            return "A.OPPORTUNITY";
        } else if (property.equals("DEBTOR_NAME")) {
            return "DEBTOR.NAME";
        } else if (property.equals("DEBTOR_NUMBER")) {
            return "DEBTOR.CUSTOMERNUMBER";
        } else if (property.equals("CONTACTPERS_NAME")) {
            return "CP.NAME";
        } else if (property.equals("CONTACTPERS_NUMBER")) {
            return "CP.CONTACTPERSONNUMBER";
        } else if (property.equals("BLOCK")) {
            return "A.BLOCKED";
        } else if (property.equals("OFFER")) {
            return "A.OFFER";
        } else if (property.equals("COMMUNICATION_METHOD_CODE")) {
            return "(select CM.CODE from COMMUNICATIONMETHOD CM "
                             + "where CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID)";
        } else if (property.equals("COMMUNICATION_METHOD_DESC")) {
            return getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID" ,
                    "COMMUNICATIONMETHOD" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("SHIPMENT_TYPE_CODE")) {
            return "(select ST.CODE from SHIPMENTTYPE ST where ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID)";
        } else if (property.equals("SHIPMENT_TYPE_DESC")) {
            return getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID" ,
                    "SHIPMENTTYPE" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("DELIVERY_TERMS_CODE")) {
            return "(select DT.CODE from DELIVERYTERM DT where DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID)";
        } else if (property.equals("DELIVERY_TERMS_DESC")) {
            return getCFsDescriptionSubSelect("A.DELIVERYTERM_ID" ,
                    "DELIVERYTERM" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("ADDEDTOITEMPICKINGPOOL")) {
        	return "A.ADDEDTOITEMPICKINGPOOL";
        } else if ("pl.picklistnumber".equals(property)) {
        	return "PL.PICKLISTNUMBER";
        } else if (property.equals("creationtimestamp")) {
            return "trunc(A.CREATIONTIMESTAMP)";
        } else if (property.equals("creationuser_id")) {
            return getSqlForCreatedBy();
        }  else if (property.equals("PRIORITY_CODE")) {
            return "OPR.PRIORITYCODE";
        } else if (property.equals("SEQUENCENUMBER")) {
            return "OPR.SEQUENCENUMBER";
        } else if (property.equals("APPROVALUSERNAME")) {
            return "APPROVALU.USERNAME";
        } else if (property.equals("APPROVALFULLUSERNAME")) {
        	return "APPROVALU.FULLNAME";
        } else if (property.equals("street")) {
        	return "ADDRESS1.STREET";
        } else if (property.equals("street2")) {
        	return "ADDRESS1.STREET2";
        }  else if (property.equals("zipCode")) {
        	return "ADDRESS1.ZIPCODE";
        } else if (property.equals("city")) {
        	return "ADDRESS1.CITY";
        } else if (property.equals("APPROVEDBYCUSTOMER")) {
        	return "A.APPROVEDBYCUSTOMER";
        } else if(property.equals("INTERNALSHIPPINGDATE")) {
        	return "A.INTERNALSHIPPINGDATE";
        } else if(property.equals("INTERNAL_PO_PRIORITY_CODE")) {
            return "POHOP.PRIORITYCODE";
        } else if(property.equals("INTERNAL_PO_PRIORITY_NUMBER")) {
            return "POHOP.SEQUENCENUMBER";
        } else if(property.equals("fullName")) {
            return "C.FULLNAME";
        } else if(property.equals("FROMSTOCK")) {
            return "A.DELIVERFROM";
        } else if(property.equals("DepotCode")) {
        	return "(select D.CODE from DEPOT D, ROUTE R where D.DEPOT_ID = R.DEPOT_ID and R.ROUTE_ID = A.ROUTE_ID)";
        } else if(property.equals("DEPOTDESC")) {
        	return "(select D.DESCRIPTION from DEPOT D, ROUTE R where D.DEPOT_ID = R.DEPOT_ID and R.ROUTE_ID = A.ROUTE_ID)";
        } else if(property.equals("WEBORDERAPPROVALDATE")) {
        	return "A.WEBORDERAPPROVALDATE";
        } else if(property.equals("webOrderApprovalUser")) {
        	return "A.WEBORDERAPPROVALUSER";
        } else if(property.equals("CHAIN_CODE")) {
			return "(select CH.CODE\n" +
						"\tfrom CHAIN CH, CUSTOMER C\n" +
						"\t\twhere C.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"\t\tand C.CHAIN_ID = CH.CHAIN_ID)";
		}
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    private String getSqlForCreatedBy(){
    	return "(case\r\n" + 
    			"  when A.WEBUSER is not null then\r\n" + 
    			"   A.WEBUSER\r\n" + 
    			"  when A.DRIVEREMPLOYEE_ID is not null then\r\n" + 
    			"   (select E.NAME\r\n" + 
    			"      from EMPLOYEE E\r\n" + 
    			"     where A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID)\r\n" + 
    			"  when (select SU.EMPLOYEE_ID\r\n" + 
    			"  from SYSTEMUSER SU, EMPLOYEE E\r\n" + 
    			"  where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID\r\n" + 
    			"   and SU.EMPLOYEE_ID = E.EMPLOYEE_ID) is not null then\r\n" + 
    			"   (select E.NAME\r\n" + 
    			"  from SYSTEMUSER SU, EMPLOYEE E\r\n" + 
    			"  where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID\r\n" + 
    			"   and SU.EMPLOYEE_ID = E.EMPLOYEE_ID)\r\n" + 
    			"  else\r\n" + 
    			"   (select SU.FULLNAME\r\n" + 
    			"      from SYSTEMUSER SU\r\n" + 
    			"     where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID)\r\n" + 
    			"end)";
    }

	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 ||
										ssUpdateEddOnConfirmPO == 3);
		
		String sqlStatement = "with WOLIST as\n" +
		" (select D.WORKORDER_ID\n" +
	    "    from WORKORDERLINE D\r\n" + 
	    "   where D.PURCHASEORDERLINE_ID = ?\n" +
	    "  union\r\n" + 
	    "  select D.WORKORDER_ID\r\n" + 
	    "    from WORKORDERLINE D, WORKORDERLINEPURCHORDLINE WOLPOL\r\n" + 
	    "   where WOLPOL.WORKORDERLINE_ID = D.WORKORDERLINE_ID\r\n" + 
	    "     and WOLPOL.PURCHASEORDERLINE_ID = ?)\r\n" +
	    "select W.WORKORDER_ID,\n" +        
		"       max(WOL.EXPECTEDDATE),\n" +
		"       (select C.PREWASHFORGARMENTS\n" +
		"          from CUSTOMER C\n" +
		"         where C.CUSTOMER_ID = W.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n" +
		"  from WORKORDER W, WOLIST, WORKORDERLINE WOL\n" +
		" where WOLIST.WORKORDER_ID = W.WORKORDER_ID\n" +
		"   and W.WORKORDER_ID = WOL.WORKORDER_ID\n" +
		"   and W.STATUS_ID not in (? ,?)\n" +
		"   and W.CUSTOMER_LINK_ID is not null\n" +
		"   and W.ORIGIN not in (?,?,?)\n" +
		"\t\tand WOL.EXPECTEDDATE <> ?\n" +
		((checkWoDeliverFrom)? " and W.DELIVERFROM = ?\n" : "") +
		" group by W.WORKORDER_ID, W.CUSTOMER_LINK_ID\n";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseOrderLineID);
			stmt.setLong(index++, purchaseOrderLineID);
			stmt.setLong(index++, appServerCache.getStatusID(
					"WO", "40",
					getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID(
					"WO", "30",
					getSession().getLocale()));
			stmt.setInt(index++, 8);
			stmt.setInt(index++, 9);
			stmt.setInt(index++, 12);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			if (checkWoDeliverFrom){
				if(ssUpdateEddOnConfirmPO == 2){
					stmt.setLong(index++, 2L);
				} else if(ssUpdateEddOnConfirmPO == 3){
					stmt.setLong(index++, 1L);
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getDate(2) != null) {
					index = 1;
					WorkOrder wo = new WorkOrder();
					wo.setID(rs.getLong(index++));
					wo.setExpectedCompleteDate(rs.getDate(index++));
					int prewash = rs.getInt(index++);
					if (!rs.wasNull()){
						wo.setCustomer(new Customer());
						wo.getCustomer().setPreWashForGarments(prewash);
					}
					workOrders.add(wo);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workOrders;
	}
}

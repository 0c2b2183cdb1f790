package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private PDWorkOrderLine pdWorkOrderLine;
	private PDWearerEmployment pdWearerEmployment;
	private PDCustomer pdCustomer;
	private PDEmployee pdEmployee;
	private PDSysUserProfile pdSysUserProfile;
	private PDWEBUser pdWebUser;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private final String selectForLineNumber = getSelectForLineNumberStatement();
	private PDPackingNote pdPackingNote;
	
	@Override
	public void loadInfo(WorkOrder obj, boolean logNoDataFoundException) throws ServerArchipelException {
		boolean hasAxapta = false;

		try {
			hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);
		} catch (Exception ex) {
			hasAxapta = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		String sql 
		=  "SELECT A.WORKORDER_ID,\r\n" + 
				"       A.WORKORDERNUMBER,\r\n" + 
				"       A.WEAREREMPLOYMENT_LINK_ID,\r\n" + 
				"       A.STATUS_ID,\r\n" + 
				"       A.BUSINESSUNIT_ID,\r\n" + 
				"       A.ROUTE_ID,\r\n" + 
				"       A.REQUESTDATE,\r\n" + 
				"       A.ENTRYDATE,\r\n" + 
				"       A.NEEDEDDATE,\r\n" + 
				"       A.EXPECTEDCOMPLETEDATE,\r\n" + 
				"       A.COMPLETIONDATE,\r\n" + 
				"       A.REFERENCENUMBER,\r\n" + 
				"       A.REMARK,\r\n" + 
				"       A.CUSTOMEROWNED,\r\n" + 
				"       A.BILLTOCUSTOMERRELATED,\r\n" + 
				"       A.DELIVERFROM,\r\n" + 
				"       A.ALLOWPHASEDELIVERY,\r\n" + 
				"       A.LABELSPRINTED,\r\n" + 
				"       A.EMBLEMPICKLISTPRINTED,\r\n" + 
				"       A.PICKLISTPRINTED,\r\n" + 
				"       A.CUSTOMER_LINK_ID,\r\n" + 
				"       A.SYSTEMUSER_ID,\r\n" + 
				"       A.TIMESTAMP,\r\n" + 
				"       A.ORDERED,\r\n" + 
				"       A.ORIGIN,\r\n" + 
				"       A.PICKDATE,\r\n" + 
				"       A.PICKUSER_ID,\r\n" + 
				"       A.AVAILABILITY,\r\n" + 
				"       A.CREDITWORKORDER_ID,\r\n" + 
				"       A.INVOICEHEADER_ID,\r\n" + 
				"       A.DIRECTINVOICE,\r\n" + 
				"       A.INVOICEBUSINESSUNIT_ID,\r\n" + 
				"       A.DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
				"       A.AXAPTAVKONR,\r\n" + 
				"       A.EXPORTED,\r\n" + 
				"       A.EXPORTDATE,\r\n" + 
				"       A.SLADELIVERYDATE,\r\n" + 
				"       A.REASONCODE_ID,\r\n" + 
				"       A.STARTRENTFROM,\r\n" + 
				"       A.STARTRENTDATE,\r\n" + 
				"       A.PLANTDEPARTMENT_ID,\r\n" + 
				getSqlForCreatedBy()+",\r\n" + 
				"\t\t\t\tA.WEBUSER,\r\n" + 
				"       A.REPLACEMENT,\r\n" + 
				"       A.WORKORDERPRINTED,\r\n" + 
				"       A.ACTIVATEREPLACEMENTFLAG,\r\n" + 
				"       A.SALESPRICEDEFINED,\r\n" + 
				"       A.INPROCESSATWORKSTATION_ID,\r\n" + 
				"       A.INPROCESSSTARTED,\r\n" + 
				"       A.PROCESSINGSTOCKROOM_ID,\r\n" + 
				"       A.WORKORDERPICKED,\r\n" + 
				"       A.DRIVERSALES,\r\n" + 
				"       A.TRUCK_ID,\r\n" + 
				"       A.DRIVEREMPLOYEE_ID,\r\n" + 
				"       A.ROUTECONTROL_ID,\r\n" + 
				"       A.STOP_ID,\r\n" + 
				"       A.ROUTESTOP_ID,\r\n" + 
				"       A.EXPECTEDMOUNTINGDATE,\r\n" + 
				"       A.MOUNTINGDATE,\r\n" + 
				"       A.CONFIRMATIONDATE,\r\n" + 
				"       A.MOUNTINGORDER_ID,\r\n" + 
				"       A.MOUNTINGORDERSALES,\r\n" + 
				"       A.STOPNUMBER,\r\n" + 
				"       A.RESERVATIONTIMESTAMP,\r\n" + 
				"       A.SALESEMPLOYEE1_ID,\r\n" + 
				"       A.SALESEMPLOYEE2_ID,\r\n" + 
				"       A.LASTPRINTED_DATE,\r\n" + 
				"       A.LASTPRINTEDSYSTEMUSER_ID,\r\n" + 
				"       A.FIXEDSTOCKROOM,\r\n" + 
				"       A.EXPRESSORDER,\r\n" + 
				"       A.AVAILABILITYTIMESTAMP,\r\n" + 
				"       A.WEBSALESNOTE,\r\n" + 
				"       A.MOVEDWEAREREMPLOYMENTLINK_ID,\r\n" + 
				"       A.ORDERPRIORITY_ID,\r\n" + 
				"       STM.SERVICETEAM_ID,\r\n" + 
				"       A.WOREFERENCENUMBER_ID,\r\n" + 
				"       A.SALESNOTEREADYFORINVOICING,\r\n" + 
				"       A.EXTERNALPRINTTIMESTAMP,\r\n" + 
				"       A.INTERNALPROCESSINGBU_ID,\r\n" + 
				"       A.SUBTYPE,\r\n" + 
				"       A.DEBTOR_ID,\r\n" + 
				"       A.CONTACTPERSON_ID,\r\n" + 
				"       A.COMMUNICATIONMETHOD_ID,\r\n" + 
				"       A.OFFER,\r\n" + 
				"       A.BLOCKED,\r\n" + 
				"       A.BLOCKEDFORINVOICING,\r\n" + 
				"       A.ALLOWPARTIALINVOICING,\r\n" + 
				"       A.EXTERNALREMARK,\r\n" + 
				"       A.DISCOUNTPERCENTAGE,\r\n" + 
				"       A.RESPLAUNDRYEMPLOYEE_ID,\r\n" + 
				"       A.SHIPMENTTYPE_ID,\r\n" + 
				"       A.DELIVERYTERM_ID,\r\n" + 
				"       A.APPROVALUSER_ID,\r\n" + 
				"       A.APPROVALTIMESTAMP,\r\n" + 
				"       A.OPPORTUNITY,\r\n" + 
				"       A.CREATIONTIMESTAMP,\r\n" + 
				"       A.CREATIONUSER_ID,\r\n" + 
				"       A.THEORETICALWEIGHT,\r\n" + 
				"       A.TRANSPORTCOSTS,\r\n" + 
				"       A.ADDEDTOITEMPICKINGPOOL,\r\n" + 
				"       A.ADDTOPICKINGPOOLUSER_ID,\r\n" + 
				"       A.ADDTOPICKINGPOOLTIMESTAMP,\r\n" + 
				"       A.DELFROMPICKINGPOOLUSER_ID,\r\n" + 
				"       A.DELFROMPICKINGPOOLTIMESTAMP,\r\n" + 
				"       A.APPROVEDBYCUSTOMER,\r\n" + 
				"       A.EXECUTEDBY,\r\n" + 
				"       A.STOCKROOMTRANSFERTIMESTAMP,\r\n" + 
				"       A.INTERNALSHIPPINGDATE,\r\n" + 
				"       A.SHIPTO,\r\n" + 
				"       A.SHIPTOSTOCKROOM_ID,\r\n" + 
				"       A.DELIVERYPOINT_LINK_ID,\n" + 
				(hasAxapta ? selectForLineNumber + "," : "") + " \t\t" + 
				"  POH.PURCHASEORDERHEADER_ID,\r\n" + 
				"       POHOP.SEQUENCENUMBER,\r\n" + 
				"       POHOP.PRIORITYCODE,\n" +
				getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", "" + getSession().getCurrentLanguage().getID()) + 
				", \t\t\tPOHOP.PRIORITYCOLOR,\r\n" + 
				"       POHOP.PURCHASECATEGORY, "+
				"      A.WEBORDERAPPROVALUSER, A.WEBORDERAPPROVALDATE, A.WEBORDERCANCELUSER, A.WEBORDERCANCELTIMESTAMP," + 
				" A.DIRECTSALESHANDLINGCHARGEPERC, A.SALESWEARERS ";
		 if(hasTrade()) {
			 sql += ", (select count(1)\r\n" + 
				"          from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL\r\n" + 
				"         where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
				"           and WOL.WORKORDER_ID = A.WORKORDER_ID\r\n" + 
				"           and NVL(GSH.INVOICEHEADER_ID, 0) = 0),\r\n" + 
				"       (select count(1)\r\n" + 
				"          from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL\r\n" + 
				"         where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
				"           and WOL.WORKORDER_ID = A.WORKORDER_ID\r\n" + 
				"           and NVL(GSH.INVOICEHEADER_ID, 0) > 0),\r\n" + 
				"       S.CODE";
		 }
		 sql +=" FROM WORKORDER A\r\n" + 
				"  LEFT OUTER JOIN CUSTOMER\r\n" + 
				"  LEFT OUTER JOIN SERVICETEAM STM\r\n" + 
				"    ON CUSTOMER.SERVICETEAM_ID = STM.SERVICETEAM_ID ON\r\n" + 
				" A.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" + 
				"  LEFT JOIN PURCHASEORDERHEADER POH\r\n" + 
				"    ON trim (TRANSLATE(A.REFERENCENUMBER, '0123456789', ' ')) is null\n " + 
				"   and POH.PURCHASEORDERNUMBER = TO_NUMBER(REPLACE(A.REFERENCENUMBER, ' ', ''))\n" + 
				"  LEFT JOIN ORDERPRIORITY POHOP\r\n" + 
				"    ON POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID\r\n";
		 if(hasTrade()) {
			 sql += "  left join STATUS S on S.STATUS_ID = A.STATUS_ID \r\n";
		 }
		 sql += " WHERE WORKORDER_ID = ?\n";
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			loadInfo(stmt, obj, hasAxapta);
		} catch (SQLException ndfex) {
			if (ndfex.getErrorCode() == 1403) {
				if (logNoDataFoundException) {
					ExceptionHandlerServer.handle(ndfex);
				} else {
					throw new NoDataFoundException(
							"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else {
				ExceptionHandlerServer.handle(ndfex);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void loadDetails(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, false, -1);
	}

	public void loadDetailsForIssue(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, true, -1);
	}

	public void loadDetailsForIssue(WorkOrder po, long purchaseOrderLineID) throws ServerArchipelException {
		loadDetails(po, true, purchaseOrderLineID, false, -1, false, 0);
	}

	public void loadDetailsForIssue(WorkOrder po, boolean linked, long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption) throws ServerArchipelException {
		loadDetails(po, true, purchaseOrderLineID, false, purchaseOrderID, linked, poReceiveOption);
		if (po.getWorkOrderReferenceNumber() != null) {
			genericLoadInfo(po.getWorkOrderReferenceNumber());
		}
	}

	public void loadDetailsForSales(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, false, -1, true, -1, false, 0);
	}

	private void loadDetails(WorkOrder po, boolean forIssue, long purchaseOrderLineID
			) throws ServerArchipelException {
		loadDetails(po, forIssue, purchaseOrderLineID, false, -1, false, 0);
	}

	private void loadDetails(WorkOrder po, boolean forIssue, long purchaseOrderLineID, boolean forSales, 
			long purcahseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
		
		WorkOrder workorder = po;
		if (!forIssue) {
			workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workorder.getID(), false, false, forSales, true));
		} else {
			loadInfo(po);
			workorder.setAllWorkOrderLines(
					pdWorkOrderLine.loadAllForIssue(workorder.getID(), purchaseOrderLineID, purcahseOrderID, linked, poReceiveOption)
			);
		}

		if (workorder.getWearerEmployment() != null) {
			try {
				pdWearerEmployment.loadWithoutWearerInventories(workorder.getWearerEmployment());
				genericLoad(workorder.getWearerEmployment().getWearer());
			} catch (NoDataFoundException e) {
				WearerEmploymentLink wel = new WearerEmploymentLink(workorder.getWearerEmployment().getID());
				genericLoad(wel);
				Wearer w = new Wearer();
				w.setWearerNumber(wel.getWearerNumber());
				w.setSearchName(wel.getWearerSearchName());
				w.setFullName(wel.getWearerName());
				workorder.getWearerEmployment().setWearer(w);
			}
		}

		genericLoad(workorder.getStatus());

		if (workorder.getRoute() != null) {
			genericLoadInfo(workorder.getRoute());
			genericLoadInfo(workorder.getRoute().getDrivingDay());
		}

		if (workorder.getWearerEmployment() != null) {
			workorder.setDepartment(getDepartment(workorder.getWearerEmployment().getID()));
		}

		// some CustomerMinimalInfoForWO loaders
		if (workorder.getCustomer() != null) {
			workorder.setCustomer(
					pdCustomer.getCustomerMinimalInfoForWO(workorder.getCustomer().getID())
			);
			if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
				genericLoadInfo(workorder.getCustomer().getServiceTeam());
			}
			if (workorder.getDTOServiceTeam() != null && workorder.getDTOServiceTeam().getID() > 0) {
				genericLoadInfo(new ServiceTeam(workorder.getDTOServiceTeam().getID()));
			}
		} else {
			if (workorder.getDepartment() != null && workorder.getDepartment().getCustomer() != null) {
				workorder.setCustomer(
						pdCustomer.getCustomerMinimalInfoForWO(workorder.getDepartment().getCustomer().getID())
				);
			}
			if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
				genericLoadInfo(workorder.getCustomer().getServiceTeam());
			}
		}

		if (workorder.getDistributionPoint() != null) {
			genericLoad(workorder.getDistributionPoint());
			genericLoadInfo(workorder.getDistributionPoint().getDepartment());
		}

		if (workorder.getCreditWorkOrder() != null) {
			load(workorder.getCreditWorkOrder());
		}

		if (workorder.getCreditWorkOrder() != null) {
			load(workorder.getCreditWorkOrder());
		}

		if (forIssue && workorder.getInProcessAtWorkStation() != null) {
			genericLoadInfo(workorder.getInProcessAtWorkStation());
		}

		if (!forIssue) {
			if (workorder.getTruck() != null) {
				genericLoadInfo(workorder.getTruck());
			}

			if (workorder.getDriverEmployee() != null) {
				genericLoadInfo(workorder.getDriverEmployee());
			}

			if (workorder.getRouteControl() != null) {
				genericLoadInfo(workorder.getRouteControl());
			}

			if (workorder.getStop() != null) {
				genericLoadInfo(workorder.getStop());
			}

			if (workorder.getRouteStop() != null) {
				genericLoadInfo(workorder.getRouteStop());
			}
		}

		if (workorder.getProcessingStockRoom() != null) {
			genericLoad(workorder.getProcessingStockRoom());
		}

		if (workorder.getSalesEmployee1() != null && workorder.getSalesEmployee1().getID() > 0) {
			genericLoadInfo(workorder.getSalesEmployee1());
		}

		if (workorder.getSalesEmployee2() != null && workorder.getSalesEmployee2().getID() > 0) {
			genericLoadInfo(workorder.getSalesEmployee2());
		}

		if (workorder.getCreationUserID() > 0) {
			workorder.setEmployee(
					getEmployeeNameNumber(workorder.getCreationUserID(), workorder.getID())
			);
		}

		if (workorder.getCustomer() != null && workorder.getCustomer().getCustomerRanking() != null) {
			workorder.setRanking(workorder.getCustomer().getCustomerRanking().getRanking());
		}

		if (workorder.getOrderPriority() != null) {
			genericLoad(workorder.getOrderPriority());
		}

		if (workorder.getBusinessUnit() != null) {
			genericLoadInfo(workorder.getBusinessUnit());
		} else if (workorder.getDTOBusinessUnit() != null) {
			genericLoadInfo(workorder.getDTOBusinessUnit().getBusinessUnit());
		}
		
		if (workorder.getInvoiceBusinessUnit() != null) {
			genericLoadInfo(workorder.getInvoiceBusinessUnit());
		} else if (workorder.getDTOInvoiceBusinessUnit() != null) {
			genericLoadInfo(workorder.getDTOInvoiceBusinessUnit().getBusinessUnit());
		}

		if (workorder.getPlantDepartment() != null) {
			genericLoadInfo(workorder.getPlantDepartment());
		}

		if (workorder.getWorkOrderReferenceNumber() != null) {
			genericLoadInfo(workorder.getWorkOrderReferenceNumber());
		}

		if (workorder.getInternalProcessingBU() != null) {
			genericLoadInfo(workorder.getInternalProcessingBU());
		}

		if (workorder.getDebtor() != null) {
			workorder.setDebtor(
					pdCustomer.getCustomerMinimalInfoForWO(workorder.getDebtor().getID())
			);
		}

		if (workorder.getContactPerson() != null) {
			genericLoadInfo(workorder.getContactPerson());
		}

		if (workorder.getCommunicationMethod() != null) {
			genericLoadInfo(workorder.getCommunicationMethod());
		}


		if (workorder.getRespLaundryEmployee() != null) {
			genericLoadInfo(workorder.getRespLaundryEmployee());
		}

		if (workorder.getShipmentType() != null) {
			genericLoadInfo(workorder.getShipmentType());
		}

		if (workorder.getDeliveryTerms() != null) {
			genericLoadInfo(workorder.getDeliveryTerms());
		}

		long empID = pdSysUserProfile.getEmployeeByID(workorder.getSystemUserID());
		if (empID > 0)
			workorder.setSystemUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));

		if (workorder.getApprovalUser() != null) {
			workorder.getApprovalUser().setName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(),false));
			workorder.getApprovalUser().setFullName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(),true));
			empID = pdSysUserProfile.getEmployeeByID(workorder.getApprovalUser().getID());
			if (empID > 0)
				workorder.setApprovalUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));
		}

		if (workorder.getWebUserName() != null) {
			long sysUserID = pdWebUser.getSystemUserByWebUser(workorder.getWebUserName());
			if (sysUserID > 0) {
				empID = pdSysUserProfile.getEmployeeByID(sysUserID);
				if (empID > 0)
					workorder.setWebUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));
			}
		}

		if (workorder.getCustomer() != null && workorder.getCustomer().getOrderingStockRoom() != null) {
			try {
				genericLoadInfo(workorder.getCustomer().getOrderingStockRoom(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			} 
		}

		if(workorder.getReasonCode() != null) {
			try {
				genericLoadInfo(workorder.getReasonCode(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
		
		//  whether a new or in-progress packing note is linked to the order
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE)
				&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE) ) {
			workorder.setAnyNewInProgressPNLinked(pdPackingNote.hasPnNewInProgressLinked(workorder.getID()));
		}
		
		//  requested quality grades of all lines for status 05 or 3
		if (workorder.getStatus().getCode().equals("05") 
				|| workorder.getStatus().getCode().equals("3")) {
			workorder.setQualityGrades(
					workorder.getAllWorkOrderLines().stream()
						.map(wol -> wol.getRequestedGrade().getCode())
						.distinct()
						.sorted()
						.collect(Collectors.joining(","))
			);
		}
		
	}
	
}

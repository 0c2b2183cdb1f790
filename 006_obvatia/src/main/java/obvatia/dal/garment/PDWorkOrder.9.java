package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <b>The WorkOrder Persistence Delegate.</b>
 * 
 *
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
	
	

	private PDInvoiceHeader pdInvoiceHeader;

	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	
	
	
	

 

	
	
	
	
	
	/**
	 * 
	 * @param dtoForCollectionForWeb
	 * @param webLanguagesDTO
	 * @param webUserID
	 * @param stmt
	 * @param fromApprovesalScreen
	 * @param completedDate
	 * @param onlyCount
	 * @throws SQLException
	 */
	
	private void setStmtForCollectionForWeb(final DTOForCollectionForWeb dtoForCollectionForWeb, WebLanguagesDTO webLanguagesDTO, long webUserID, PreparedStatement stmt, boolean fromApprovesalScreen,
			Date completedDate, boolean onlyCount) throws SQLException {
		int idx=1;
		
		if (!onlyCount) {
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		

		}
		
		
		if (completedDate != null) {
			stmt.setDate(idx++, completedDate);
		}
		
		if (dtoForCollectionForWeb.getSqlWhere() != null) {
			doBindVariables(idx++, stmt, dtoForCollectionForWeb.getSelectionCriteria());
		}
		
		if (fromApprovesalScreen) {
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, webUserID);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx, webUserID);
		}
		
	}
	
	
	
	/**
	 * 
	 * The DTO used to create and keep to generate.
	 * 
	 * <br> Avoid to generate the SQL for selection criterioa everty time 
	 * 
	 *
	 */
	private class DTOForCollectionForWeb {
		private String sqlStatement;
		private String sqlWhere;
		private SelectionCriteria selectionCriteria;
		
		/**
		 * Constructor:
		 * @param sqlStatement
		 * @param sqlWhere
		 * @param selectionCriteria
		 */
		public DTOForCollectionForWeb(String sqlStatement, String sqlWhere,
				SelectionCriteria selectionCriteria) {
			this.sqlStatement = sqlStatement;
			this.sqlWhere = sqlWhere;
			this.selectionCriteria = selectionCriteria;
		}
		/**
		 * @return Returns the sqlStatement.
		 */
		public String getSqlStatement() {
			return sqlStatement;
		}
		/**
		 * @return Returns the sqlWhere.
		 */
		public String getSqlWhere() {
			return sqlWhere;
		}
		/**
		 * @return Returns the selectionCriteria.
		 */
		public SelectionCriteria getSelectionCriteria() {
			return selectionCriteria;
		}
		
		
	}
	
	
	/**
	 * Return the department for the current WebUser and Customer.
	 * 
	 * @param customerID
	 * @param webUserID
	 * @return List with ID of departments
	 * @throws ServerArchipelException
	 */
	
	private List<Long> getDepartmentsForWebCustomer(long customerID, long webUserID) throws ServerArchipelException {
		
		String sqlStatement = "select WD.DEPARTMENT_ID \n" +
							  "  from WEBUSERDEPARTMENT WD, DEPARTMENT D, WEBUSERCUSTOMER WUC \n" +
							  " where WD.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
							  "   and WUC.WEBUSERCUSTOMER_ID = WD.WEBUSERCUSTOMER_ID \n" +
							  "   and WUC.CUSTOMER_ID = ? \n" +
							  "   and WUC.WEBUSER_ID = ?";
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> al = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			if(customerID != -1){
			stmt.setLong(1, customerID);
			}
			if(webUserID != -1){
			stmt.setLong(2, webUserID);
			}
			rs = stmt.executeQuery();
			
			al = new ArrayList<Long>(rs.getFetchSize());
			while (rs.next()) {
				long departmentID = rs.getLong(1);
				al.add(departmentID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
			DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return al;
	}
	
	
	
	

	
	
	

	private void addConditionForStatusCode(StringBuilder statusCode,
			SelectionCriteria sc, String fieldName, String sqlCondition) {
		
		SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition(fieldName);
		
		if (co != null && "Y".equals(co.getValue())) {
			if (statusCode.length() > 0) {
				statusCode.append(" OR");
			}
			statusCode.append(sqlCondition);
		}
	}
	
	
	@Deprecated
	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrder obj) throws Exception {
		loadInfo(stmt, obj, false);
	}
	
	/**
	 * This method loads the information for the workorder and its childs
	 * from the result set
	 */
	public void loadInfo(PreparedStatement stmt, PersistentObject po, boolean hasAxapta)
			throws Exception {
		long id2;
		long id3;
		long id4;
		long id5;
		long id6;
		WorkOrder workorder = (WorkOrder) po;
		stmt.setLong(1, workorder.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				rs = reload(stmt, workorder);
			}
			workorder.setWorkOrderNumber(rs.getLong(2));
			id3 = rs.getLong(3);
			if (rs.wasNull()) {
				workorder.setWearerEmployment(null);
			} else {
				workorder.setWearerEmployment(new WearerEmployment(id3));
			}
			id4 = rs.getLong(4);
			if (rs.wasNull()) {
				workorder.setStatus(null);
			} else {
				workorder.setStatus(new Status(id4));
			}
			id5 = rs.getLong(5);
			if (rs.wasNull()) {
				workorder.setBusinessUnit(null);
			} else {
				workorder.setBusinessUnit(new BusinessUnit(id5));
			}
			id6 = rs.getLong(6);
			if (rs.wasNull()) {
				workorder.setRoute(null);
			} else {
				workorder.setRoute(new Route(id6));
			}
			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
			workorder.setDeliverFrom(rs.getLong(16));
			workorder.setAllowPhasedDelivery("Y".equals(rs.getString(17)));
			workorder.setLabelsPrinted("Y".equals(rs.getString(18)));
			workorder.setEmblemPickListPrinted("Y".equals(rs.getString(19)));
			workorder.setPickListPrinted("Y".equals(rs.getString(20)));
			id2 = rs.getLong(21);
			if (rs.wasNull()) {
				workorder.setCustomer(null);
			} else {
				workorder.setCustomer(new Customer(id2));
			}
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));
			workorder.setOrdered("Y".equals(rs.getString(24)));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));
			id2 = rs.getLong(29);
			if (rs.wasNull()) {
				workorder.setCreditWorkOrder(null);
			} else {
				workorder.setCreditWorkOrder(new WorkOrder(id2));
			}
			
			long ihID = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader ih = new InvoiceHeader(ihID);
				ih.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(ihID));
				workorder.setInvoiceHeader(ih);
			}
			
			workorder.setDirectInvoice("Y".equals(rs.getString(31)));
			id2 = rs.getLong(32);
			if (rs.wasNull()) {
				workorder.setInvoiceBusinessUnit(null);
			} else {
				workorder.setInvoiceBusinessUnit(new BusinessUnit(id2));
			}

			id2 = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(id2));
			}

			workorder.setAxaptaVKONr(rs.getString(34));
			workorder.setExported("Y".equals(rs.getString(35)));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			id2 = rs.getLong(41);

			
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(id2));
			}
			
			workorder.setCreatedBy(rs.getString(42));
			workorder.setWebUserName(rs.getString(43));
			workorder.setReplacement("Y".equals(rs.getString(44)));
			workorder.setWorkOrderPrinted("Y".equals(rs.getString(45)));
			workorder.setActivateReplacementFlag(rs.getInt(46));
			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull()) {
				workorder.setInProcessAtWorkStation(null); // because instantiation =>
														// you get an obj anyway
			}
			workorder.setInProcessStarted(rs.getTimestamp(49));
			
			if (rs.wasNull()) {
				workorder.setInProcessStarted(null);
			}
			
			id2 = rs.getLong(50);
			if (rs.wasNull()) {
				workorder.setProcessingStockRoom(null);
			} else {
				workorder.setProcessingStockRoom(new StockRoom(id2));
			}
			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long idTemp = rs.getLong(53);
			
			if (rs.wasNull()) {
				workorder.setTruck(null);
			} else {
				workorder.setTruck(new Truck(idTemp));
			}
			
			idTemp = rs.getLong(54);
			if (rs.wasNull()) {
				workorder.setDriverEmployee(null);
			} else {
				workorder.setDriverEmployee(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(55);
			if (rs.wasNull()) {
				workorder.setRouteControl(null);
			} else {
				workorder.setRouteControl(new RouteControl(idTemp));
			}
			
			idTemp = rs.getLong(56);
			if (rs.wasNull()) {
				workorder.setStop(null);
			} else {
				workorder.setStop(new Stop(idTemp));
			}
			
			idTemp = rs.getLong(57);
			if (rs.wasNull()) {
				workorder.setRouteStop(null);
			} else {
				workorder.setRouteStop(new RouteStop(idTemp));
			}
			
			workorder.setExpectedMountingDate(rs.getDate(58));
			workorder.setMountingDate(rs.getDate(59));
			workorder.setConfirmationDate(rs.getDate(60));
			
			idTemp = rs.getLong(61);
			if (!rs.wasNull()) {
				workorder.setMountingOrder(new WorkOrder(idTemp));
			} else {
				workorder.setMountingOrder(null);
			}
			
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));
			
			int stopNr = rs.getInt(63);
			
			if (!rs.wasNull()) {
				workorder.setStopNumber(stopNr);
			} else {
				workorder.setStopNumber(null);
			}
			
			workorder.setReservationTimestamp(rs.getTimestamp(64));
			
			idTemp = rs.getLong(65);
			
			if (rs.wasNull()) {
				workorder.setSalesEmployee1(null);
			} else {
				workorder.setSalesEmployee1(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(66);
			
			if (rs.wasNull()) {
				workorder.setSalesEmployee2(null);
			} else {
				workorder.setSalesEmployee2(new Employee(idTemp));
			}
			
			workorder.setLastPrintedDate(rs.getDate(67));
			
			workorder.setLastPrintedSystemUserID(rs.getLong(68));;
			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));
			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));
			
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));
			long id = rs.getLong(index++);		
			if (!rs.wasNull()) {
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setOrderPriority(new OrderPriority(id));
			}

			id = rs.getLong(index++);
			if (workorder.getCustomer() != null && !rs.wasNull()) {
				workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
			}
			
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));
			
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setInternalProcessingBU(new BusinessUnit(id));
			}
			
			workorder.setSubType(rs.getInt(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDebtor(new Customer(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setContactPerson(new ContactPerson(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setCommunicationMethod(new CommunicationMethod(id));
			}
			
			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			
			
			workorder.setDiscountPercentage(rs.getDouble(index++));

			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setRespLaundryEmployee(new Employee(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setShipmentType(new ShipmentType(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setApprovalUser(new SysUserProfile(id));
			}
			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			
			workorder.setOpportunity(rs.getString(index++));
			
			workorder.setCreationTimestamp(rs.getTimestamp(index++));
			workorder.setCreationUserID(rs.getLong(index++));
			
			double weight = rs.getDouble(index++);
			if (!rs.wasNull()) {
				workorder.setTheoreticalWeight(weight);
			} else {
				workorder.setTheoreticalWeight(-999.0);
			}
			
			double transportCost = rs.getDouble(index++);
			if (!rs.wasNull()) {
				workorder.setTransportCosts(transportCost);
			} else {
				workorder.setTransportCosts(-999.0);
			}
			
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			int iApprovedByCustomer = rs.getInt(index++);
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			
			workorder.setExecutedBy(rs.getInt(index++));
			
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			
			workorder.setInternalShippingDate(rs.getDate(index++));
			
			workorder.setShipTo(rs.getInt(index++));
			long shipToStockroomID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setShipToStockroom(null);
			} else {
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}
			
			long deliveryPointLinkID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}
			
			if (hasAxapta) {
				workorder.setLineNumber(rs.getString(index++));
			} else {
				workorder.setLineNumber("");
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
            	descObj.setDescription(rs.getString(index++));
            	workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
			} else {
				index++;
			}
			workorder.setWebOrderApprovalUser(rs.getString(index++));
			workorder.setWebOrderApprovalDate(rs.getTimestamp(index++));
			workorder.setWebOrderCancelUser(rs.getString(index++));
			workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(index++));
			workorder.setDirectSalesHandlingChargePerc(rs.getDouble(index++));

			
			workorder.setSalesWearers("Y".equals(rs.getString(index++)));
			
			workorder.setDeliveryAddress(getDeliveryAddressFormWorkOrder(workorder));
			
			workorder.setHasEmblemTemplate(hasEmblemTemplate(workorder));
			
			workorder.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(workorder.getID()));
			
			
			if (hasTrade()) {
				
				boolean noInvoices = rs.getInt(index++) > 0;
			
				boolean invoices = rs.getInt(index++) > 0;
				
				String statusCode = rs.getString(index++);
				int invoiceStatus = -1;
				
				if (!invoices) {
					invoiceStatus = 0;
						
				} else {
					if (noInvoices) {
						invoiceStatus = Integer.parseInt("1");
						
					} else {
						if ("30".equals(statusCode)) {
							invoiceStatus = Integer.parseInt("2");
						} else {
							invoiceStatus = Integer.parseInt("1");
						}
					}
				}
				
				workorder.setInvoiceStatus(invoiceStatus);
			}
			
		} finally {
			DbUtils.close(rs);
		}
	}
	
	
}

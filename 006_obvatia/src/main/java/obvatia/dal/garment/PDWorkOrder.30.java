package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDDepot;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
	private PDSysUserProfile pdSysUserProfile;

	private PDAddress pdAddress;

	private PDRoute pdRoute;

	private PDDepot pdDepot;
	
	private String buildSqlConditionForBusinessUnitID(boolean isCallFromDashBoard){
		if(isCallFromDashBoard)
			return "";
		String result = " and ";
		if (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2) {
			result += "A.BUSINESSUNIT_ID = ? ";
		} else {
			result += " A.BUSINESSUNIT_ID = any (select SSBU.BUSINESSUNIT_ID " +
					         "         from STOCKROOMSSERVICINGBU SSBU, STOCKROOM SR2 " + 
					        "        where SSBU.STOCKROOM_ID = SR2.STOCKROOM_ID " + 
					         "          and SR2.MANAGEDBYBU_ID = ?) " + 
					        "and A.PROCESSINGSTOCKROOM_ID = any (select STOCKROOM.STOCKROOM_ID " + 
					         "         from STOCKROOM " + 
					         "        where STOCKROOM.MANAGEDBYBU_ID = ?)";
		}
		return result;
	}
	
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr)
			throws ServerArchipelException {
		 setTabNr(tabNr);
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		Long poNumber = 0L;
		boolean isCallFromDashBoard = false;
		boolean showWOlinkedPO = false;
		
		try {
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").getValue();
				showWOlinkedPO = true;
				sc.removeCondition(sc.getConditionForField("PONumber"));
			}
			if (sc.getConditionForField("isCallFromDashBoard") != null) {
				isCallFromDashBoard = (Boolean) sc.getConditionForField("isCallFromDashBoard").getValue();
				sc.removeCondition(sc.getConditionForField("isCallFromDashBoard"));
			}
			String sqlStatement = getSqlStatementWOForDynamicGetCollection(sc, onlyApproved, getTabNr(), isCallFromDashBoard);

			if (tabNr == 7)
				setTabNr(0);

			SelectionCriteria.ConditionObject co = sc.getConditionForField("custsel");
			long customerID = -999;
			if (co != null) {
				customerID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			SelectionCriteria.ConditionObject conditionForField = sc.getConditionForField("APPROVEDBYCUSTOMER");
			if (conditionForField != null) {
				if ("true".equals(conditionForField.getValue())) {
					conditionForField.setValue("2");
				} else {
					conditionForField.setValue("0");
				}
			}

			if (showWOlinkedPO) {
				sqlStatement += "and A.WORKORDER_ID in     (select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER           A,\n"
						+ "                               WORKORDERLINE       B,\n"
						+ "                               PURCHASEORDERLINE POL,\n"
						+ "                               PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and B.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ?\n"
						+ "                        union\n"
						+ "                        select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER A, WORKORDERLINE B\n"
						+ "                          join WORKORDERLINEPURCHORDLINE WOLPOL\n"
						+ "                            on B.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID,\n"
						+ "                         PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and WOLPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ?\n"
						+ "                        union\n"
						+ "                        select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER A, WORKORDERLINE B\n"
						+ "                          left outer join WORKORDERLINEEMBLEM E\n"
						+ "                          left outer join WORKORDERLINEEMBLEMPOLINE WOLEPOL\n"
						+ "                            on WOLEPOL.WORKORDERLINEEMBLEM_ID = E.WORKORDERLINEEMBLEM_ID on\n"
						+ "                         E.WORKORDERLINE_ID = B.WORKORDERLINE_ID,\n"
						+ "                         PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and POL.PURCHASEORDERLINE_ID = coalesce(E.PURCHASEORDERLINE_ID, WOLEPOL.PURCHASEORDERLINE_ID)\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ? )   ";
			}

			String sqlWhere = getSQLWhere(sc);

			boolean[] columns = getVisibleColumns(sc, 128);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);


			String sqlFixedColumns = "A.WORKORDER_ID, A.WORKORDERNUMBER, A.PROCESSINGSTOCKROOM_ID,  A.ORIGIN, A.BLOCKED, " + 
					"A.OFFER, A.SUBTYPE, A.ORDERED, A.PICKLISTPRINTED, A.ALLOWPHASEDELIVERY, " + 
					"A.WORKORDERPICKED, A.CREATIONUSER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.APPROVALUSER_ID,  " + 
					"A.APPROVALTIMESTAMP, A.EXECUTEDBY, A.STOCKROOMTRANSFERTIMESTAMP, A.INTERNALSHIPPINGDATE, A.WEBORDERAPPROVALUSER, " + 
					"A.WEBORDERAPPROVALDATE, A.REPLACEMENT ";
			
			
			sqlFixedColumns += ",  (select 1\n" + 
							"          from WORKORDERLINE WOL\n" + 
							"         where WOL.WORKORDER_ID = A.WORKORDER_ID\n" + 
							"           and WOL.EMBLEMTEMPLATE_ID is not null\n" + 
							"           and ROWNUM = 1) EMBLEMTEMPLATE ";
			
			

			if (getTabNr() != 0 && getTabNr() != 1) {
				if (!sc.getVisibleColumns().contains(102)
						&& !sc.getVisibleColumns().contains(99)
						&& !sc.getVisibleColumns().contains(100)
						&& !sc.getVisibleColumns().contains(101)) {
					sqlFixedColumns += ", -1 as ADDRESS_ID";
				} else {
					sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
				}
			}

			if (getTabNr() != 0 && getTabNr() != 1) {
				
				sqlFixedColumns += ",A.STATUS_ID, S.CODE, SR.MANAGEDBYBU_ID, SR.REGISTERPICKINGFORWORKORDER, SR.REGISTERPICKINGFORSALESNOTE, SR.REGISTERPICKINGFORGENERALPOOL, SR.REGISTERPICKINGFORCUSTOMERPOOL, SR.REGISTERPICKINGFORSTOCKDELIVER, A.DELIVERFROM, A.EXPORTED\n";
				
				sqlFixedColumns += ", (select case\n"
						+ "                                 when NVL(max(PURCHASEORDERINFO.PURCHASEORDERNUMBER), 0) =\n"
						+ "                                      NVL(min(PURCHASEORDERINFO.PURCHASEORDERNUMBER), 0) then\n"
						+ "                                  max(PURCHASEORDERINFO.PURCHASEORDERNUMBER)\r\n"
						+ "                                 else\n" + "                                  -1\n"
						+ "                               end\n"
						+ "                          from (select PO.PURCHASEORDERNUMBER\n"
						+ "                                  from PURCHASEORDERHEADER PO\n"
						+ "                                 where exists\n"
						+ "                                 (select 1\n"
						+ "                                          from PURCHASEORDERLINE PL,\n"
						+ "                                               WORKORDERLINE     WL\n"
						+ "                                          left outer join WORKORDERLINEPURCHORDLINE WOLPOL\n"
						+ "                                            on WOLPOL.WORKORDERLINE_ID =\n"
						+ "                                               WL.WORKORDERLINE_ID\n"
						+ "                                         where A.WORKORDER_ID = WL.WORKORDER_ID\n"
						+ "                                           and (WL.PURCHASEORDERLINE_ID =\n"
						+ "                                               PL.PURCHASEORDERLINE_ID or\n"
						+ "                                               WOLPOL.PURCHASEORDERLINE_ID =\n"
						+ "                                               PL.PURCHASEORDERLINE_ID)\n"
						+ "                                           and PO.PURCHASEORDERHEADER_ID =\n"
						+ "                                               PL.PURCHASEORDERHEADER_ID)) PURCHASEORDERINFO) PURCHASEORDERNUMBER";
			} else {
				sqlFixedColumns += ", A.DRIVERSALES, A.REASONCODE_ID, (select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID), "
						+ getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()
						+ "");

				sqlFixedColumns += ",  (select RC.INVENTORYTRIGGER from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID), A.NEEDEDDATE, (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = A.WORKORDER_ID and WOL.APPROVALSTATUS = 2 and ROWNUM = 1) PARTIALLYAPPROVED";
				
				if (sc.getVisibleColumns().contains(125)){
						sqlFixedColumns += ", (select LISTAGG(WOLQG.CODE, ',') "
								+ "WITHIN group(order by WOLQG.CODE)\n" + "from (select distinct QG.CODE\n"
								+ "      from WORKORDERLINE WOL join QUALITYGRADE QG on WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\n"
								+ "      where WOL.WORKORDER_ID = A.WORKORDER_ID) WOLQG)";
				} else {
					sqlFixedColumns += ", ''";
				}
			}

			// prepare the sql
			sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "A.WORKORDER_ID", this);

			// execute
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			if (getDateSelect() != 1) {
				stmt.setDate(index++, getDateFrom());
				stmt.setDate(index++, getDateTo());
			}
			
			if (!onlyApproved) {
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
			}

			if (customerID != -999) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
			}
			
			if (!isCallFromDashBoard && (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2)) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			

			if (showWOlinkedPO) {
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}

			doBindRowLoadVariables(stmt, sc);
			stmt.setFetchSize(500);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}

			// avoid reading address, route, stockroom for the same id
			Map<Long, Address> addressesMap = new HashMap<Long, Address>();
			Map<Long, Route> routesMap = new HashMap<Long, Route>();
			Map<Long, DTORoute> dtoRoutesMap = new HashMap<Long, DTORoute>();
			Map<Long, Depot> depotsMap = new HashMap<Long, Depot>();
			Map<Long, StockRoom> stockroomsMap = new HashMap<Long, StockRoom>();

			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				WorkOrder wo = new WorkOrder(id);
				wo.setWorkOrderNumber(rs.getLong(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					if (stockroomsMap.containsKey(id))
						wo.setProcessingStockRoom(stockroomsMap.get(id));
					else {
						StockRoom stockRoom = new StockRoom(id);
						genericLoadInfo(stockRoom);
						wo.setProcessingStockRoom(stockRoom);
						stockroomsMap.put(id, stockRoom);
					}
				}
				
				wo.setOrigin(rs.getInt(index++));
				wo.setBlocked("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setOffer("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setSubType(rs.getInt(index++));
				wo.setOrdered("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(index++)));

				wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(index++)));

				wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setCreationUserID(rs.getLong(index++));
				wo.setSystemUserID(rs.getLong(index++));
				wo.setTimestamp(rs.getTimestamp(index++));
				id = rs.getLong(index++);

				if (!rs.wasNull()) {
					SysUserProfile approvalUser = new SysUserProfile(id);
					approvalUser.setName(pdSysUserProfile.getUserNameByID(id,false));
					approvalUser.setFullName(pdSysUserProfile.getUserNameByID(id,true));
					wo.setApprovalUser(approvalUser);
				}

				wo.setApprovalTimestamp(rs.getTimestamp(index++));
				wo.setExecutedBy(rs.getInt(index++));
				wo.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
				wo.setInternalShippingDate(rs.getDate(index++));
				wo.setWebOrderApprovalUser(rs.getString(index++));
				wo.setWebOrderApprovalDate(rs.getTimestamp(index++));
				wo.setReplacement("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setHasEmblemTemplate(rs.getInt(index++)>0);
				
				if (getTabNr() != 0 && getTabNr() != 1) {
					id = rs.getLong(index++);
					if (!rs.wasNull() && id > 0) {
						if (!addressesMap.containsKey(id)) {
							Address deliveryAddress = new Address(id);
							pdAddress.loadInfo(deliveryAddress);
							wo.setDeliveryAddress(deliveryAddress);
							addressesMap.put(id, deliveryAddress);
						} else {
							wo.setDeliveryAddress(addressesMap.get(id));
						}
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					wo.setDTOStatus(new DTOCodeDesc(rs.getLong(index++)));
					wo.getDTOStatus().setCode(rs.getString(index++));
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
						
					} else {
						index += 6;
					}
					
					wo.setDeliverFrom(rs.getLong(index++));
					wo.setExported("Y".equalsIgnoreCase(rs.getString(index++)));
					// PO
					long purchaseOrderNumber = rs.getLong(index++);
					if (!rs.wasNull()) {
						PurchaseOrderHeader pohForDisplay = new PurchaseOrderHeader();
						pohForDisplay.setPurchaseOrderNumber(purchaseOrderNumber);
						wo.setPoh(pohForDisplay);
					}
					wo.setExistPurchaseOrder(wo.getPoh() != null);
				} else {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(index++)));
					wo.setReasonCode(new ReasonCode(rs.getLong(index++)));
					wo.getReasonCode().setCode(rs.getString(index++));
					DescriptionObject desc = new DescriptionObject();
					desc.setLanguage(getSession().getCurrentLanguage());
					desc.setDescription(rs.getString(index++));
					wo.getReasonCode().addDescription(desc);
					wo.getReasonCode().setInventoryTrigger(rs.getInt(index++));
					wo.setNeededDate(rs.getDate(index++));
					wo.setPartiallyApproved(rs.getInt(index++)>0);
					wo.setQualityGrades(rs.getString(index++));
				}

				if (extraColumns[0]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						index++;
					else
						wo.setStatus(new Status(rs.getLong(index++)));
				}

				if (extraColumns[1]) {
					long routeID = rs.getLong(index++);
					if (!rs.wasNull()) {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(new DTORoute(routeID));
						} else {
							wo.setRoute(new Route(routeID));
						}
					}
				}

				if (extraColumns[2]) {
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getRoute() != null)
							wo.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
						else
							index++;
					}

					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTORoute() != null)
							wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(index++)));
						else
							index++;
					}
				}
				
				if (extraColumns[3]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						if (getTabNr() == 0 || getTabNr() == 1 || getTabNr() == 7)
							wo.setCustomer(new Customer(id));
						if (getTabNr() != 0 && getTabNr() != 1 && getTabNr() != 7) {
							wo.setDTOCustomer(new DTONumber(id));
						}
					}
				}

				if (extraColumns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(index++)));
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null) {
							wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(index++)));
						} else
							index++;
					}
				}

				if (extraColumns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				}

				if (extraColumns[6]) {
					id = rs.getLong(index++);
					if (getTabNr() == 0) {
						if (!rs.wasNull()) {
							if (wo.getDistributionPoint() != null) {
								wo.getDistributionPoint().setDepartment(new Department(id));
							}
						}
					} else if (!rs.wasNull()) {
						wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
					}
				}

				if (extraColumns[7]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setWearerEmployment(new WearerEmployment(id));
						}
					}
				}

				if (extraColumns[8]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull() && wo.getDTOWearerEmployment() != null) {
							wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
						}
					} else {
						if (!rs.wasNull() && wo.getWearerEmployment() != null) {
							wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
						}
					}
				}

				if (extraColumns[9]) {
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment()!=null 
							&& wo.getWearerEmployment().getDistributionPoint()!=null) {						
						wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));												
					} else
						index++;

				}

				if (extraColumns[10]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOBusinessUnit(new DTOCodeDesc(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setBusinessUnit(new BusinessUnit(id));
						}
					}
				}

				if (extraColumns[11]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setInvoiceBusinessUnit(new BusinessUnit(id));
						}
					}
				}

				if (extraColumns[12]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(index++)));
					} else {
						index++;
					}
				}

				if (extraColumns[13]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
				}

				if (extraColumns[14]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						index++;
					else if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(index++)));
					else
						index++;
				}

				if (extraColumns[15]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)
						wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(index++)));
					else
						index++;
				}

				if (extraColumns[16]) {
					long movedWE = rs.getLong(index++);
					if (!rs.wasNull())
						wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
				}

				if (extraColumns[17]) {
					wo.setOrderPriority(new OrderPriority(rs.getLong(index++)));
				}

				if (extraColumns[18]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null) {
							wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(index++)));
						} else {
							index++;
						}
					} else {
						if (wo.getWearerEmployment() != null) {
							wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
						} else {
							index++;
						}
					}
				}

				if (extraColumns[19]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
							wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(index++));
						} else {
							index++;
						}
					} else {
						index++;
					}
				}

				if (extraColumns[20]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTODriverEmployee(new DTONumber(id));
					} else {
						if (!rs.wasNull())
							wo.setDriverEmployee(new Employee(id));
					}
				}

				if (extraColumns[21]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOTruck(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setTruck(new Truck(rs.getLong(index++)));
				}
				
				if (extraColumns[22]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
					}
				}
				
				if (extraColumns[23]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setInternalProcessingBU(new BusinessUnit(id));
					}
				}
				
				if (extraColumns[24]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDebtor(new Customer(id));
					}
				}
				
				if (extraColumns[25]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDeliveryTerms(new DeliveryTerm(id));
					}
				}
				
				if (extraColumns[26]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setShipmentType(new ShipmentType(id));
					}
				}
				
				if (extraColumns[27]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setContactPerson(new ContactPerson(id));
					}
				}
				
				if (extraColumns[28]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setCommunicationMethod(new CommunicationMethod(id));
					}
				}
				
				if (extraColumns[29]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
					}
				}

				// Normal fields
				DescriptionObject descObj = new DescriptionObject();

				if (columns[1]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOStatus() != null)
						wo.getDTOStatus().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getStatus() != null)
						wo.getStatus().setCode(rs.getString(index++));
					else
						index++;
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[2]) {
						wo.setNeededDate(rs.getDate(index++));
					}
				}
				if (columns[3]) {
					wo.setExpectedCompleteDate(rs.getDate(index++));
				}

				if (columns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().setNumber(rs.getInt(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().setRouteNumber(rs.getInt(index++));
					else
						index++;
				}

				if (columns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().setDescription(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().setDescription(rs.getString(index++));
					else
						index++;
				}
				if (columns[6]) {
					descObj = new DescriptionObject();
					descObj.setLanguage(getSession().getCurrentLanguage());
					descObj.setDescription(rs.getString(index++));
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().getDrivingDay().addDescription(descObj);
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().getDrivingDay().addDescription(descObj);
				}
				if (columns[7]) {
					if (getTabNr() != 0 && getTabNr() != 1 && getTabNr() != 7 && wo.getDTOCustomer() != null)
						wo.getDTOCustomer().setNumber(rs.getLong(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1 || getTabNr() == 7) && wo.getCustomer() != null)
						wo.getCustomer().setNumber(rs.getLong(index++));
					else
						index++;
				}

				if (columns[8]) {
					if (getTabNr() != 0 && getTabNr() != 7 && wo.getDTOCustomer() != null)
						wo.getDTOCustomer().setName(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 7) && wo.getCustomer() != null)
						wo.getCustomer().setName(rs.getString(index++));
					else
						index++;
				}

				if (columns[9]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null)
							wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(index++));
						else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null)
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(index++));
						else
							index++;
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null)
							wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
						else if (wo.getWearerEmployment() != null
								&& wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null)
							wo.getWearerEmployment().getDistributionPoint().getDepartment()
									.setNumber(rs.getLong(index++));
						else
							index++;
					}

				}
				if (columns[10]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null)
							wo.getDTODepartmentPerDistribPoint().setName(rs.getString(index++));
						else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null)
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(index++));
						else
							index++;
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null)
							wo.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
						else if (wo.getWearerEmployment() != null
								&& wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null)
							wo.getWearerEmployment().getDistributionPoint().getDepartment()
									.setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				if (columns[11]) {
					wo.setSystemUserID(rs.getLong(index++));
				}
				if (columns[12]) {
					wo.setTimestamp(rs.getTimestamp(index++));
				}
				if (columns[13] && (getTabNr() == 0 || getTabNr() == 1)) {

					wo.setDeliverFrom(rs.getInt(index++));
				}
				if (columns[14]) {
					wo.setOrdered("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[15]) {
					wo.setReferenceNumber(rs.getString(index++));
				}

				if (columns[17]) {
					wo.setEntryDate(rs.getDate(index++));
				}
				if (columns[18]) {
					wo.setRequestDate(rs.getDate(index++));
				}

				if (columns[19]) {
					wo.setCompletionDate(rs.getDate(index++));
				}
				if (columns[20]) {
					wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(index++)));

				}
				if (columns[21]) {
					wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[22]) {
					wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[23]) {
					wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[24]) {
					wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[26]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOBusinessUnit() != null)
						wo.getDTOBusinessUnit().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getBusinessUnit() != null)
						wo.getBusinessUnit().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[27]) {
					wo.setRemark(rs.getString((index++)));
				}
				if (columns[28]) {
					wo.setAvailability(rs.getInt(index++));
				}
				
				if (columns[29]) {
					wo.setExistSubstitutes(rs.getInt(index++)>0);
				}
				
				if (columns[30]) {
					wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[31]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOInvoiceBusinessUnit() != null)
						wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getInvoiceBusinessUnit() != null)
						wo.getInvoiceBusinessUnit().setCode(rs.getString(index++));
					else
						index++;
				}

				if (columns[32]) {
					String desc = rs.getString(index++);

					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODistributionPoint() != null)
						wo.getDTODistributionPoint().setDescription(desc);
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDistributionPoint() != null)
						wo.getDistributionPoint().setDescription(desc);
				}

				if (columns[33]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null)
							wo.getDTOServiceTeam().setCode(rs.getString(index++));
						else
							index++;

					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null)
							wo.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						else
							index++;
					}
				}

				if (columns[34]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null)
							wo.getDTOServiceTeam().setDescription(rs.getString(index++));
						else
							index++;

					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null)
							wo.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[35]) {
						if (wo.getDTOReasonCode() != null)
							wo.getDTOReasonCode().setCode(rs.getString(index++));
						else
							index++;
					}

					if (columns[36]) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						if (wo.getDTOReasonCode() != null)
							wo.getDTOReasonCode().addDescription(descObj);
					}
				}

				if (columns[37]) {
					wo.setStartRentFrom(rs.getInt(index++));
				}
				
				if (columns[38]) {
					wo.setStartRentDate(rs.getDate(index++));
				}

				if (columns[39]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null)
							wo.getDTOPlantDepartment().setCode(rs.getString(index++));
						else
							index++;
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null)
							wo.getPlantDepartment().setCode(rs.getString(index++));
						else
							index++;
					}
				}

				if (columns[40]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null)
							wo.getDTOPlantDepartment().setDescription(rs.getString(index++));
						else
							index++;
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null)
							wo.getPlantDepartment().setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				
				if (columns[41]) {
					wo.setCreationUserID(rs.getLong(index++));
				}
				
				if (columns[42]) {
					wo.setWebUserName(rs.getString(index++));
				}
				
				if (columns[43]) {
					wo.setReplacement("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[44]) {
					wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[45]) {
					wo.setActivePickListNumbers(rs.getString(index++));
				}
				if (columns[46]) {
					wo.setLastPrintedDate(rs.getDate(index++));
				}
				if (columns[47]) {
					wo.setLastPrintedSystemUserID(rs.getLong(index++));
				}
				if (columns[48]) {
					if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[49]) {
					if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setName(rs.getString(index++));
					else
						index++;
				}
				if (columns[50]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
						wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(index++));
					} else
						index++;
				}
				if (columns[51]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null
							&& wo.getProcessingStockRoom().getManagedByBU().getPlant() != null) {
						wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(index++));
					} else
						index++;
				}
				if (columns[52]) {
					wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[53]) {
					wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[54]) {
					wo.setAvailabilityTimestamp(rs.getTimestamp(index++));
				}

				if (columns[55]) {
					if (wo.getMovedWearerEmploymentLink() != null)
						wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
					else
						index++;
				}
				if (columns[56]) {
					if (wo.getMovedWearerEmploymentLink() != null)
						wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(index++));
					else
						index++;
				}

				if (columns[57]) {
					Long custNr = rs.getLong(index++);
					if (!rs.wasNull())
						wo.setMovedCustomerNumber(custNr);

				}
				if (columns[58]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setSequenceNumber(rs.getShort(index++));
					else
						index++;
				}
				if (columns[59]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[60]) {
					if (wo.getOrderPriority() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getOrderPriority().addDescription(descObj);
					} else
						index++;
				}
				if (columns[61]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
					else
						index++;
				}
				if (columns[62]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setPriorityColor(rs.getString(index++));
					else
						index++;
				}
				if (columns[63]) {
					wo.setRanking(rs.getString(index++));
				}

				if (columns[64]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
					} else {
						index++;
					}
				}

				if (columns[65]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFullName(rs.getString(index++));
					} else {

						index++;
					}
				}

				if (columns[66]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setRemark(rs.getString(index++));
					} else {
						index++;
					}

				}

				if (columns[67]) {
					wo.setAxaptaVKONr(rs.getString(index++));
				}

				if (columns[68]) {
					wo.setExported("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[69]) {
					wo.setExportDate(rs.getDate(index++));
				}

				if (getTabNr() != 0 && getTabNr() != 1 && columns[70]) {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[71]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODriverEmployee() != null)
						wo.getDTODriverEmployee().setNumber(rs.getLong(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null)
						wo.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
					else
						index++;
				}

				if (columns[72]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODriverEmployee() != null)
						wo.getDTODriverEmployee().setName(rs.getString(index++));

					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null)
						wo.getDriverEmployee().setName(rs.getString(index++));
					else
						index++;
				}

				if (columns[73]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOTruck() != null)
						wo.getDTOTruck().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null)
						wo.getTruck().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[74]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOTruck() != null)
						wo.getDTOTruck().setDescription(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null)
						wo.getTruck().setDescription(rs.getString(index++));
					else
						index++;
				}

				if (columns[75]) {
					wo.setSLADeliveryDate(rs.getDate(index++));
				}
				
				if (columns[76]) {
					wo.setLineNumber(rs.getString(index++));
				}
				
				if (columns[77]) {
					wo.setReservationTimestamp(rs.getTimestamp(index++));
				}
				
				if (columns[78]) {
					if (wo.getWorkOrderReferenceNumber() != null)
						wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(index++));
					else
						index++;
				}
				
				if (columns[79]) {
					if (wo.getWorkOrderReferenceNumber() != null)
						wo.getWorkOrderReferenceNumber().setDescription(rs.getString(index++));
					else
						index++;
				}
				
				if (columns[80]) {
					if (wo.getInternalProcessingBU() != null) {
						wo.getInternalProcessingBU().setCode(rs.getString(index++));
					} else {
						index++;
					}
				}
								
				if (columns[82]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setName(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[83]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setNumber(rs.getLong(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[84]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setCode(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[85]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[86]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setCode(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[87]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[88]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setName(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[89]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setContactPersonNumber(rs.getInt(index++));
					} else {
						index++;
					}					
				}
				if (columns[92]) {
					if (wo.getCommunicationMethod() != null) {
						wo.getCommunicationMethod().setCode(rs.getString(index++));
					} else {
						index++;
					}
				}
				if (columns[93]) {
					if (wo.getCommunicationMethod() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getCommunicationMethod().addDescription(descObj);
					}else {
						index++;
					}					
				}
				
				if (columns[94]) {
					wo.setOpportunity(rs.getString(index++));
				}
				if (columns[95]) {
					wo.setAddedToItemPickingPool(rs.getInt(index++));
				}
				if (columns[106]) {
					wo.setHistoryPickListNumbers(rs.getString(index++));
				}
				if (columns[107]) {
					int iApprovedByCustomer = rs.getInt(index++);
					wo.setApprovedByCustomer(iApprovedByCustomer == 2);
					wo.setiApprovedByCustomer(iApprovedByCustomer);
				}
				
				if (columns[109]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
					else
						index++;
				}
				if (columns[110]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[111]) {
					if (wo.getDtoInternalPO() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
					} else
						index++;
				}
				if (columns[112]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityColor(rs.getString(index++));
					else
						index++;
				}
				if (columns[113]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
					else
						index++;
				}
				
				if(columns[114]){
				wo.setInternalShippingDate(rs.getDate(index++));
				}
				
				if(columns[115]){					
				rs.getInt(index++);
				wo.setHasModifications(!rs.wasNull());
				}
				
				if (columns[120]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
					} else {
						index++;
					}
				}
				if (columns[124]) {
					wo.setCreatedBy(rs.getString(index++));
				}
				if (columns[126]) {
					wo.setChainCode(rs.getString(index++));
				}
				if (columns[127]) {
					wo.setChainName(rs.getString(index++));
				}
				
				// Find routes
				if (wo.getRoute() != null) {
					if (!routesMap.containsKey(wo.getRoute().getID())) {
						pdRoute.load(wo.getRoute());
						routesMap.put(wo.getRoute().getID(), wo.getRoute());
					} else {
						wo.setRoute(routesMap.get(wo.getRoute().getID()));
					}
				}
				// Get the depots
				if (wo.getDTORoute() != null) {
					Route route = new Route(wo.getDTORoute().getID());
					if (routesMap.containsKey(route.getID())) {
						wo.getDTORoute().setDepot(routesMap.get(route.getID()).getDepot());
					} else if (dtoRoutesMap.containsKey(route.getID())) {
						wo.getDTORoute().setDepot(dtoRoutesMap.get(route.getID()).getDepot());
					} else {
						pdRoute.loadInfo(route);
						if (route.getDepot() != null) {
							if (depotsMap.containsKey(route.getDepot().getID())) {
								wo.getDTORoute().setDepot(depotsMap.get(route.getDepot().getID()));
							} else {
								Depot depot = new Depot(route.getDepot().getID());
								pdDepot.loadInfo(depot);
								wo.getDTORoute().setDepot(depot);
								depotsMap.put(depot.getID(), depot);
							}
						}
						dtoRoutesMap.put(route.getID(), wo.getDTORoute());
					}
				}

				al.add(wo);

			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

}

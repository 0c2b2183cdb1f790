package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private Date buildConditionsForStatusCode(SelectionCriteria sc, StringBuilder statusCodeConditions) {
		Date completedDate = null;
		if (sc != null) {
			//criterias Status 10 = new
			addConditionForStatusCode(statusCodeConditions, sc, "status_new", "  S.CODE = '10' ");
			// criterias Status 15, 20, 25 = in progress
			addConditionForStatusCode(statusCodeConditions, sc, "status_inprogress", " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'");
			SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("completeddate");
			if (co != null) {
				completedDate = (Date) co.getValue();
			}
			//criterias Status 30 = cmpl
			addConditionForStatusCode(statusCodeConditions, sc, "status_completed", " (S.CODE = '30'" + (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")");
			//criterias Status 40 = cancelled
			addConditionForStatusCode(statusCodeConditions, sc, "status_cancelled", " S.CODE = '40'");
			//criterias Status 05 = Wait for approval
			addConditionForStatusCode(statusCodeConditions, sc, "status_waitForApprove", " S.CODE = '05' ");

		}
		return completedDate;
	}
 	public ArrayList getCollectionForStatusControl(SelectionCriteria sc, boolean onlyApproved) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmtPopulateWOSC = null;
		PreparedStatement stmtDept = null;

		ResultSet rs = null;
		ArrayList al = null;

		boolean hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);

		try {
			// reset the selected customer ID
			setCustomerSelID(-1);

			VisibleColumns visibleColumns = getShowColumns(","); 

			ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);

			String sqlStatement = (String) rsList.get(0);
			stmtPopulateWOSC = con.prepareStatement(sqlStatement);

			String sqlWhere = null;
			if (rsList != null && rsList.size() > 1 ) {
				sqlWhere = (String) rsList.get(1);
			}

			int i = 1;

			stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
			stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
			if (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2) {
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}

			if (getDateSelect() != 1) {
				stmtPopulateWOSC.setDate(i++, getDateFrom());
				stmtPopulateWOSC.setDate(i++, getDateTo());
			}
			if (!onlyApproved) {
				stmtPopulateWOSC.setLong(i++, getSession().getSysUserProfile().getID());
			}
			long customerSelID = getCustomerSelID();
			if (customerSelID > 0) {
				stmtPopulateWOSC.setLong(i++, customerSelID);
				stmtPopulateWOSC.setLong(i++, customerSelID);
			}
			if (sqlWhere != null) {
				doBindVariables(i++, stmtPopulateWOSC, sc);
			}
			String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,"
					+"D.DEPARTMENTNUMBER,D.DESCRIPTION from "
					+"CUSTOMER_LINK C,DEPARTMENT_LINK D, "
					+"DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W "
					+"where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID "
					+"AND  D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID "
					+"AND DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID "
					+"AND W.WEAREREMPLOYMENT_LINK_ID = ? ";

			stmtDept = con.prepareStatement(sqlStatementDept);

			rs = stmtPopulateWOSC.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			long existSubst = getExistSubst();

			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				WorkOrder workorder = new WorkOrder(id);

				// when criteria substitutes are used, skip the rows whose substitute count
				// (column index + 41) does not match the criterion
				if (!(existSubst == 0 || ( rs.getInt(index + 41) > 0 && existSubst == 1))

						&& !(existSubst == 2 && rs.getInt(index + 41) <= 0)) {
					continue; //do not add the order in collection
				}

				workorder.setWorkOrderNumber(rs.getLong(index++));
				workorder.setNeededDate(rs.getDate(index++));
				workorder.setExpectedCompleteDate(rs.getDate(index++));

				Status s = new Status(rs.getLong(index++));
				s.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				s.setCode(rs.getString(index + 19));

				workorder.setStatus(s);

				long routeID = rs.getLong(index++);

				if (!rs.wasNull()) {
					Route r = new Route(routeID);
					r.setRouteNumber(rs.getInt(index++));

					r.setDescription(rs.getString(index++));
					Day d = new Day(rs.getLong(index++));
					d.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
					r.setDrivingDay(d);

					workorder.setRoute(r);
				} else {
					index = index + 4;
				}

				long customerID = rs.getLong(index++);

				if (!rs.wasNull()) {
					Customer c = new Customer(customerID);
					c.setNumber(rs.getLong(index++));
					c.setName(rs.getString(index++));
					workorder.setCustomer(c);
				} else {
					index = index + 2;
				}

				long wearerEmploymentID = rs.getLong(index + 5);
				if (!rs.wasNull()) {
					WearerEmployment we = new WearerEmployment(wearerEmploymentID);

					Wearer wearer = new Wearer();
					long wearerID = rs.getLong(index++);
					if (!rs.wasNull()) {
						wearer.setID(wearerID);
						wearer.setRemark(rs.getString(index + 25));
						if(hasAxapta) {
							wearer.setDateInactive(rs.getDate(index + 62));
						} else {
							wearer.setDateInactive(rs.getDate(index + 61));
						}
					}

					wearer.setWearerNumber(rs.getLong(index++));
					wearer.setFullName(rs.getString(index++));

					we.setWearer(wearer);
					workorder.setWearerEmployment(we);
					Department dep = getDepartment(workorder.getWearerEmployment().getID());
					if (workorder.getCustomer() == null && dep != null) {
						workorder.setCustomer(dep.getCustomer());
					}

				} else {
					index = index + 3;
				}

				workorder.setSystemUserID(rs.getLong(index++));
				workorder.setTimestamp(rs.getTimestamp(index++));

				++index;

				workorder.setLabelsPrinted("Y".equals(rs.getString(index++)));
				workorder.setPickListPrinted("Y".equals(rs.getString(index++)));
				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
				workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index++)));
				workorder.setDeliverFrom(rs.getLong(index++));

				++index; //Skip status code, read above

				workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				workorder.setOrdered("Y".equals(rs.getString(index++)));
				workorder.setReferenceNumber(rs.getString(index++));
				workorder.setOrigin(rs.getInt(index++));
				workorder.setExistPurchaseOrder(rs.getInt(index++) > 0);
				workorder.getBusinessUnit().setCode(rs.getString(index++));

				workorder.setRequestDate(rs.getDate(index++));
				workorder.setEntryDate(rs.getDate(index++));
				workorder.setCompletionDate(rs.getDate(index++));
				workorder.setPickDate(rs.getDate(index++));

				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));

				workorder.setRemark(rs.getString(index++));
				workorder.setBillToCustomerRelated("Y".equals(rs.getString(index++)));
				workorder.setCustomerOwned("Y".equals(rs.getString(index++)));

				++index; //Skip wearer remark, read above

				workorder.setAvailability(rs.getInt(index++));
				workorder.setExistSubstitutes(rs.getInt(index++) > 0);
				workorder.setDirectInvoice("Y".equals(rs.getString(index++)));

				long invoiceBusinessUnitID = rs.getLong(index++);
				if (!rs.wasNull()) {

					workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
					workorder.getInvoiceBusinessUnit().setCode(rs.getString(index++));
				} else {
					workorder.setInvoiceBusinessUnit(null);
					++index; //Skip Inv BU Code
				}

				long distributionPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
					workorder.getDistributionPoint().setDescription(rs.getString(index++));
				} else {
					workorder.setDistributionPoint(null);
					++index; //Skip DP Description
				}

				if (workorder.getCustomer() != null) {
					long serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						workorder.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						workorder.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index += 2;
					}
				} else {
					index += 3;
				}

				workorder.setAxaptaVKONr(rs.getString(index++));
				workorder.setExported("Y".equals(rs.getString(index++)));
				workorder.setExportDate(rs.getDate(index++));
				workorder.setSLADeliveryDate(rs.getDate(index++));

				workorder.setReasonCode(new ReasonCode(rs.getLong(index++)));
				workorder.getReasonCode().setCode(rs.getString(index++));
				workorder.getReasonCode().setInventoryTrigger(rs.getInt(index++));
				workorder.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				workorder.setStartRentFrom(rs.getInt(index++));
				workorder.setStartRentDate(rs.getDate(index++));

                if (hasAxapta) {
                    workorder.setLineNumber(rs.getString(index++));
                } else {
                    workorder.setLineNumber("");
                }
				long idDept = rs.getLong(index++);
				if (rs.wasNull()) {
					workorder.setPlantDepartment(null);
					index = index + 2;
				} else {
					PlantDepartment pld = new PlantDepartment(idDept);
					pld.setCode(rs.getString(index++));
					pld.setDescription(rs.getString(index++));
					workorder.setPlantDepartment(pld);
				}

				workorder.setCreationUserID(rs.getLong(index++));
				workorder.setWebUserName(rs.getString(index++));
				workorder.setReplacement("Y".equals(rs.getString(index++)));

				workorder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));
				long distributionPointLinkID = rs.getLong(index++);
				if (!rs.wasNull()) {
					DistributionPoint dp = new DistributionPoint(distributionPointLinkID);
					Department d = new Department(rs.getLong(index++));
					d.setNumber(rs.getLong(index++));
					d.setDescription(rs.getString(index++));
					dp.setDepartment(d);
					if (workorder.getWearerEmployment() != null) {
						workorder.getWearerEmployment().setDistributionPoint(dp);
					}
				} else {
					++index;
					++index;  // Skip department columns
					++index;
					if (!rs.wasNull()) {
						Department d = new Department(rs.getLong(index++));
						d.setNumber(rs.getLong(index++));
						d.setDescription(rs.getString(index++));
						if (workorder.getDistributionPoint() != null) {
							workorder.getDistributionPoint().setDepartment(d);
						}
					}
				}

                long idProcessingStockRoom;
                if (hasAxapta){
                    idProcessingStockRoom = rs.getLong(79);
                    index = 80;
                } else {
                    idProcessingStockRoom = rs.getLong(78);
                    index = 79;
                }
				if (!rs.wasNull()) {

					StockRoom sr = new StockRoom(idProcessingStockRoom);
					workorder.setProcessingStockRoom(sr);
					sr.setRegisterPickingForWorkorder("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForSalesNote("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForGeneralPool("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForCustomerPool("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForStockDeliver("Y".equals(rs.getString(index++)));

				} else {
					index = index + 5;
				}
				workorder.setDriverSales("Y".equals(rs.getString(index++)));

				long idDriverEmployee = rs.getLong(index++);
				if (!rs.wasNull()) {

					workorder.setDriverEmployee(new Employee(idDriverEmployee));
					workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
					workorder.getDriverEmployee().setName(rs.getString(index++));

				} else {
					index = index + 2;
				}

				long idTruck = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setTruck(new Truck(idTruck));
					workorder.getTruck().setCode(rs.getString(index++));
					workorder.getTruck().setDescription(rs.getString(index++));
				} else {
					index = index + 2;
				}

				if (workorder.getProcessingStockRoom() != null) {
					workorder.getProcessingStockRoom().setCode(rs.getString(index++));
					workorder.getProcessingStockRoom().setName(rs.getString(index++));
				} else {
					++index; // skip processing stock room code
					++index; // skip processing stock room name
				}

				int stopNr = rs.getInt(index++);
				if (!rs.wasNull()) {
					workorder.setStopNumber(stopNr);
				} else {
					workorder.setStopNumber(null);
				}
				workorder.setActivePickListNumbers(rs.getString(index++));
				workorder.setHistoryPickListNumbers(rs.getString(index++));

				workorder.setWorkOrderPicked("Y".equals(rs.getString(index++)));
				workorder.setReservationTimestamp(rs.getTimestamp(index++));

				workorder.setLastPrintedDate(rs.getDate(index++));
				workorder.setLastPrintedSystemUserID(rs.getLong(index++));

				workorder.setRanking(rs.getString(index++));
				workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
				workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));
	
				if (workorder.getProcessingStockRoom() != null) {

					long managedBuID = rs.getLong(index++);
					if (!rs.wasNull()) {
						BusinessUnit bu = new BusinessUnit(managedBuID);
						bu.setCode(rs.getString(index++));

						managedBuID = rs.getLong(index++);
						if (!rs.wasNull()) {
							Plant plant = new Plant(managedBuID);
							plant.setCode(rs.getString(index++));
							bu.setPlant(plant);
						} else {
							++index;
						}

						workorder.getProcessingStockRoom().setManagedByBU(bu);
					} else {
						++index;
						++index;
						++index;
					}
				} else {
					++index;
					++index;
					++index;
					++index;
				}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(index++));

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
					String numberName = rs.getString(index++);

					if (!rs.wasNull() && !numberName.isEmpty()) {
						String[] result = numberName.split("&");
						workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
						workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
						workorder.setMovedCustomerNumber(Long.parseLong(result[2])); //customer number for the moved wearer
					}
				} else {
					index++;
				}

				long opId = rs.getLong(index++);

				if (rs.wasNull()) {
					workorder.setOrderPriority(null);
				} else {
					workorder.setOrderPriority(new OrderPriority(opId));
				}
				
				if (visibleColumns.isShowColumnOrderPriority()) {
					if (workorder.getOrderPriority() != null) {
						workorder.getOrderPriority().setCode(rs.getString(index++));
						workorder.getOrderPriority().setSequenceNumber(rs.getShort(index++));
						workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
						workorder.getOrderPriority().setPriorityColor(rs.getString(index++));
						workorder.getOrderPriority().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					} else {
						index++;
						index++;
						index++;
						index++;
						index++;
					}	
				}
				al.add(workorder);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtPopulateWOSC != null) {
					stmtPopulateWOSC.close();
				}
				if (stmtDept != null) {
					stmtDept.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
}

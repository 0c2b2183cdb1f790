package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private PDStockRoom pdStockRoom;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean oneRecordFound = false;

		long filterForStockroomManagedByBU = -1;
		long filterForBUorStockroomManagedByBU = -1;
		boolean filterForOnlySalesAndCreditNotes = false;
		boolean filterForNotSalesAndCreditNotes = false;
		boolean filterForSalesOnly = false;
		boolean filterForNotStockDeliveryAndInternalPO = false;

		@SuppressWarnings("unchecked")
		List<Object> possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
		@SuppressWarnings("unchecked")
		List<Object> possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");

		SelectionCriteria.ConditionObject cond = sc.getConditionForField("typeOfGarment");
		int typeOfGarments = -1;
		if (cond != null) {
			typeOfGarments = ((Integer) cond.getValue()).intValue();
			sc.removeCondition(cond);
		}
		try {
			con = Transaction.getConnection();

			String sqlColumns = "SELECT A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, " 
			+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + ", A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, " 
			+ "A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate, A.REFERENCENUMBER refNumber, DELIVERFROM, C.NAME, WE.WEARERNAME, " 
			+ "C.CUSTOMERNUMBER, A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, " 
			+ "A.INVOICEBUSINESSUNIT_ID, A.ORIGIN," 
			+ " A.PROCESSINGSTOCKROOM_ID, " + "A.BUSINESSUNIT_ID,"
					// wo reference number info
			+ "A.WOREFERENCENUMBER_ID, " + "WREF.REFERENCENUMBER, " + "WREF.DESCRIPTION, "
			+ "A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, " + "A.DISCOUNTPERCENTAGE ";

			String sqlTables = " FROM WORKORDER A "
					+ "left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ " left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID "
					+ " left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
					+ " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID, " + " STATUS S ";

			String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";

			switch (typeOfGarments) {
				case 1:
					sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
					break;
				case 2:
					sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
					break;
			}

			if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
				sqlWhereStatement += (" AND " + prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size()));
			}
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				sqlWhereStatement += (" AND " + prepareConditionsForSqlInSplitted("A.ORIGIN", possibleOrigins.size()));
			}

			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
				if (co != null) {
					filterForStockroomManagedByBU = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
				if (co != null) {
					filterForBUorStockroomManagedByBU = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
				if (co != null) {
					filterForOnlySalesAndCreditNotes = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
				if (co != null) {
					filterForNotSalesAndCreditNotes = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
				if (co != null) {
					filterForSalesOnly = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}

			long receivePOID = 0;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
				if (co != null) {
					receivePOID = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
				if (co != null) {
					filterForNotStockDeliveryAndInternalPO = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND " + sqlWhere);

			}
			if (filterForStockroomManagedByBU != -1) {
				sqlWhereStatement = sqlWhereStatement
						.concat(" AND        (SELECT MANAGEDBYBU_ID "
								+ "           FROM STOCKROOM "
								+ "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
			}
			if (filterForBUorStockroomManagedByBU != -1) {
				sqlWhereStatement = sqlWhereStatement
						.concat(" AND (A.BUSINESSUNIT_ID = ? OR "
								+ "       (SELECT MANAGEDBYBU_ID "
								+ "           FROM STOCKROOM "
								+ "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");
			}
			if (filterForOnlySalesAndCreditNotes) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
			}
			if (filterForNotSalesAndCreditNotes) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}
			if (filterForNotStockDeliveryAndInternalPO) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}
			
			if (receivePOID > 0) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND "
						+ "(EXISTS (SELECT 1 FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL "
						+ " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID "
						+ " AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " + " AND POL.QUANTITYORDERED - "
						+ "POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " + "  AND WOL.QUANTITYORDERED - "
						+ "WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0  "
						+ " AND POL.PURCHASEORDERHEADER_ID = ?) " + "OR " + "EXISTS (SELECT 1 "
						+ "  FROM WORKORDERLINEPURCHORDLINE WOLPOL, " + "      WORKORDERLINE             WOL,  "
						+ "      PURCHASEORDERLINE         POL " + " WHERE WOL.WORKORDERLINE_ID = "
						+ "WOLPOL.WORKORDERLINE_ID " + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID "
						+ "   AND POL.PURCHASEORDERLINE_ID = " + "WOLPOL.PURCHASEORDERLINE_ID "
						+ "   AND POL.PURCHASEORDERHEADER_ID = ? "
						+ "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 "
						+ "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - "
						+ "WOL.QUANTITYCANCELLED > 0)) ");
			}
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhereStatement;
			String orderByColumn = "workNumber";
			if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
				orderByColumn = "refNumber";
			}
			if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
				orderByColumn = "requestDate";
			} else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
				orderByColumn = "entryDate";
			} else
				if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
					orderByColumn = "neededDate";
				} else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
					orderByColumn = "expDate";
				} else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
					orderByColumn = "complDate";
				}
			sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
				for (int j = 0; j < possibleStatuses.size(); j++) {
					stmt.setString(index++, (String) possibleStatuses.get(j));
				}
			}
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				for (int j = 0; j < possibleOrigins.size(); j++) {
					stmt.setInt(index++, ((Integer) possibleOrigins.get(j)).intValue());
				}
			}
			
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			
			if (sc != null) {
				index += sc.getNoConditions();
			}
			if (filterForStockroomManagedByBU != -1) {
				stmt.setLong(index++, filterForStockroomManagedByBU);
			}
			if (filterForBUorStockroomManagedByBU != -1) {
				stmt.setLong(index++, filterForBUorStockroomManagedByBU);
				stmt.setLong(index++, filterForBUorStockroomManagedByBU);
			}
			// origins 6 and 7: sales and credit notes
			if (filterForOnlySalesAndCreditNotes) {
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
			}
			if (filterForNotSalesAndCreditNotes) {
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
			}
			// origins 8 and 9: stock delivery and internal purchase order
			if (filterForNotStockDeliveryAndInternalPO) {
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
			}
			if (receivePOID > 0) {
				stmt.setLong(index++, receivePOID);
				stmt.setLong(index++, receivePOID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				oneRecordFound = true;
				WorkOrder workOrder = new WorkOrder(rs.getLong(1));

				workOrder.setWorkOrderNumber(rs.getLong(2));
				Status status = new Status(rs.getLong(3));
				status.setCode(rs.getString(4));
				status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(5)));
				workOrder.setStatus(status);

				String customerName = rs.getString(13);
				if (!rs.wasNull()) {
					Customer customerLink = new Customer();
					customerLink.setName(customerName);
					customerLink.setNumber(rs.getLong(15));
					Department deptLink = new Department();
					deptLink.setCustomer(customerLink);
					workOrder.setDepartment(deptLink);
					workOrder.setCustomer(customerLink);
				}
				String wearerName = rs.getString(14);
				if (!rs.wasNull()) {
					Wearer wearer = new Wearer();
					wearer.setFullName(wearerName);
					WearerEmployment weLink = new WearerEmployment();
					weLink.setWearer(wearer);
					workOrder.setWearerEmployment(weLink);
				}
				workOrder.setRequestDate(rs.getDate(6));
				workOrder.setEntryDate(rs.getDate(7));
				workOrder.setNeededDate(rs.getDate(8));
				workOrder.setExpectedCompleteDate(rs.getDate(9));
				workOrder.setCompletionDate(rs.getDate(10));
				workOrder.setReferenceNumber(rs.getString(11));
				workOrder.setDeliverFrom(rs.getInt(12));
				long id16 = rs.getLong(16);
				if (!rs.wasNull()) {
					workOrder.setDistributionPoint(new DistributionPoint(id16));
					workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));
				} else {
					workOrder.setDistributionPoint(null);
				}
				long id18 = rs.getLong(18);
				if (!rs.wasNull()) {
					workOrder.setRoute(new Route(id18));
				} else {
					workOrder.setRoute(null);
				}
				if (workOrder.getCustomer() != null) {
					workOrder.getCustomer().setID(rs.getLong(19));
					StockRoom sr = pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
					if (sr != null) {
						workOrder.getCustomer().setOrderingStockRoom(sr);
					}
				}
				long id20 = rs.getLong(20);
				if (!rs.wasNull()) {
					workOrder.setInvoiceBusinessUnit(new BusinessUnit(id20));
				}

				workOrder.setOrigin(rs.getInt(21));

				long id22 = rs.getLong(22);
				if (!rs.wasNull()) {
					workOrder.setProcessingStockRoom(new StockRoom(id22));
				}
				
				long id = rs.getLong(23);
				if (!rs.wasNull()) {
					workOrder.setBusinessUnit(new BusinessUnit(id));
				}

				long id24 = rs.getLong(24);
				if (!rs.wasNull()) {
					workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id24));
					workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
					workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
				}

				workOrder.setAllowPhasedDelivery("Y".equals(rs.getString(27)));
				workOrder.setAllowPartialInvoicing("Y".equals(rs.getString(28)));
				workOrder.setDiscountPercentage(rs.getDouble(29));
				
				genericLoadInfo(workOrder.getBusinessUnit());
				if (workOrder.getProcessingStockRoom() != null) {
					genericLoadInfo(workOrder.getProcessingStockRoom());
					genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
					genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
				}
				
				al.add(workOrder);
			}
			/*
			 * if no records found, certain error cases are handled
			 */
			if (!oneRecordFound && sqlWhere.indexOf("A.WORKORDERNUMBER = ?") >= 0) {
				String errorMsg = "";
				try {
					StringBuffer newSql = new StringBuffer();
					newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " 
					+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")+ ", A.ORIGIN");
					int noOfCond = sc.getNoConditions();
					int saveIndexWorkOrderNumber = 0;
					for (int i = 0; i < noOfCond; i++) {
						if (sc.getField(i).equals("workOrderNumber")) {
							saveIndexWorkOrderNumber = i;
						} else {
							newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
						}
					}
					if (filterForStockroomManagedByBU != -1) {
						newSql.append(", (SELECT MANAGEDBYBU_ID "
								+ "  FROM STOCKROOM "
								+ " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
					}
					if (filterForBUorStockroomManagedByBU != -1) {
						newSql.append(", A.BUSINESSUNIT_ID, "
								+ " (SELECT MANAGEDBYBU_ID "
								+ "  FROM STOCKROOM "
								+ " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
					}
					String newSqlTables = " FROM WORKORDER A, STATUS S ";
					String newSqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and "
							+ getDBColumnByProperty("workOrderNumber") + " = ? ";
					newSql.append(newSqlTables + newSqlWhere);

					DbUtils.close(stmt);
					stmt = con.prepareStatement((newSql.toString()));
					stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
					stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber));
					rs = stmt.executeQuery();

					if (rs.next()) {
						long wearerEmploymentLinkID = rs.getLong(1);
						if (rs.wasNull()) {
							wearerEmploymentLinkID = -1;
						}
						int originFound = rs.getInt(4);
						String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound); 
						if (typeOfGarments == 2 && wearerEmploymentLinkID == -1) {
							if (originFound != 8
									&& originFound != 6
									&& originFound != 7
									&& originFound != 9) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder1");
							} else {
								errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19")
										+ " " + strOriginFound + ", "
										+ getResourceBundle().getString("msgWorkOrder20");
							}
						} else if (typeOfGarments == 1 && wearerEmploymentLinkID != -1) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder2");
						}
						
						String statusCode = rs.getString(2);
						String statusDescr = rs.getString(3);
						if (!ABSCollectionsUtils.isEmpty(possibleStatuses) && !possibleStatuses.contains(statusCode)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
						}
						if (!ABSCollectionsUtils.isEmpty(possibleOrigins) && !possibleOrigins.contains(originFound)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound;
						}
						if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", "
									+ getResourceBundle().getString("msgWorkOrder20");
						}
						int posToTakeObject = 5;
						for (int i = 0; i < noOfCond; i++) {
							if (i != saveIndexWorkOrderNumber) {
								if (sc.getField(i).equals("deliverFrom")) {
									int wantedDeliverFrom = ((Long) sc
											.getValue(i)).intValue();
									int realDeliverFrom = rs
											.getInt(posToTakeObject);
									if (wantedDeliverFrom != realDeliverFrom
											&& sc.getRelOperator(i) == 1
											|| wantedDeliverFrom == realDeliverFrom
											&& sc.getRelOperator(i) == 2) {
										if (wantedDeliverFrom == 2
												&& sc.getRelOperator(i) == 1
												|| wantedDeliverFrom == 1
												&& sc.getRelOperator(i) == 2) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder3");
										} else {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder4");
										}
									}
								} else if (sc.getField(i).equals("code")) {
									String realStatusCode = rs
											.getString(posToTakeObject);
									if (!realValueMatchWantedValue(sc
											.getRelOperator(i), sc.getValue(i),
											realStatusCode)) {
										if (realStatusCode.equals("40")) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder14");
										} else if (realStatusCode
												.equals("05")) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder15");
										} else {
											errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
										}
									}
								} else if (sc.getField(i).equals("businessUnit")) {
									int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
									long realBU_ID = rs.getLong(posToTakeObject);

									if (wantedBU_ID != realBU_ID
											&& sc.getRelOperator(i) == 1
											|| wantedBU_ID == realBU_ID
													&& sc.getRelOperator(i) == 2) {
										errorMsg += "\n -  "
												+ getResourceBundle()
														.getString(
																"msgWorkOrder16");
									}
								} else if (sc.getField(i).equals("origin")) {
									int origin = ((BigDecimal) rs.getObject(posToTakeObject)).intValue();
									int originSearch = ABSNumberUtils.toInt(sc.getValue(i), -1);
									if (origin == originSearch && origin == 10) {
										errorMsg += "\n -  " + 
										getResourceBundle().getString("msgPDProduct13") + " "
										+ getDBColumnByProperty(sc.getField(i)) + ":10 "
										+ getResourceBundle().getString("Status_type_")
										+ getServerResourceBundle().getString("msgMountingOrder");
									} else if (origin == originSearch && origin == 11) {
										errorMsg += "\n -  " + 
										getResourceBundle().getString("msgPDProduct13") + " "
										+ getDBColumnByProperty(sc.getField(i)) + ":11 "
										+ getResourceBundle().getString("Status_type_")
										+ getServerResourceBundle().getString("msgMountingOrder");
									} else if (origin == 6
											|| origin == 7) {
										errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales");
									} else if (origin != originSearch && originSearch == 10) {
										errorMsg += "\n -  " 
										+ getServerResourceBundle().getString("msgThisIsWorkOrder");
									}
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " "
											+ getDBColumnByProperty(sc.getField(i)) + ":"
											+ rs.getObject(posToTakeObject);
								}
								posToTakeObject++;
							}
						}
						if (filterForStockroomManagedByBU != -1L) {
							long managedByBuId = rs.getLong(posToTakeObject++);
							if (managedByBuId != filterForStockroomManagedByBU) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder17");
							}
						}
						if (filterForBUorStockroomManagedByBU != -1L) {
							long buId = rs.getLong(posToTakeObject++);
							long managedByBuId = rs.getLong(posToTakeObject++);
							if (buId != filterForBUorStockroomManagedByBU
									&& managedByBuId != filterForBUorStockroomManagedByBU) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder18");
							}
						}
						if (filterForOnlySalesAndCreditNotes
								&& (originFound != 6
										&& originFound != 7)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgCreditSales");
						}
						if (filterForSalesOnly
								&& originFound != 6) {
							errorMsg += "\n -  "
									+ getResourceBundle().getString(
											"msgNotSales");
						}
						if (filterForNotSalesAndCreditNotes
								&& (originFound == 6 || originFound == 7)) {
							errorMsg += String.format("%n -  %s %s", getResourceBundle().getString("msgWorkOrder19"), strOriginFound);
						}

					} else {
						errorMsg = "\n - "
								+ getResourceBundle().getString(
										"msgPDCustomer16");
					}
				} catch (Exception exx) {
					ExceptionHandlerServer.handle(exx);
				}
				throw new WarningException(errorMsg, "");
			}
		} catch (ProcessCancelledException pce) {
			// nop
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	private long computeWorkOrderNumber(WorkOrder workorder) throws ServerArchipelException {
		// -999: the workorder number is to be generated by the application
		if (workorder.getWorkOrderNumber() != -999L)
			return workorder.getWorkOrderNumber();

		long workOrderNumber = workorder.getWorkOrderNumber();
		Connection con = Transaction.getConnection();
		try {
			String buCode = workorder.getBusinessUnit().getCode();

			// for a sales order with the TRADE and UNFCUSTOM modules, the number
			// comes from the sequence of the BU that manages the processing stockroom
			if (workorder.getOrigin() == 6) {
				boolean hasTRADE = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
				boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
				if (hasTRADE && hasUNFCUSTOM) {
					if (workorder.getProcessingStockRoom() != null
							&& workorder.getProcessingStockRoom().getID() > 0) {
						long managedByBuId = ((BigDecimal) HelperService.getObjectByCode("STOCKROOM", "MANAGEDBYBU_ID",
								1, new String[] { "STOCKROOM_ID" },
								new Object[] { workorder.getProcessingStockRoom().getID() })).longValue();
						buCode = getBusinessUnitCode(managedByBuId);
					}
				}
			}
			if (buCode == null || "".equals(buCode)) {
				buCode = getBusinessUnitCode(workorder.getBusinessUnit().getID());
				workorder.getBusinessUnit().setCode(buCode);
			}

			workorder.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" + buCode));
			workOrderNumber = workorder.getWorkOrderNumber();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return workOrderNumber;
	}
	
	private static String getBusinessUnitCode(long buId) throws ServerArchipelException {
		return (String) HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1,
				new String[] {"BUSINESSUNIT_ID"}, new Object[] {buId});
	}
}

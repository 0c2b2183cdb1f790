package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {


	public ArrayList getMountingOrdersForStatusControl(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			int idx;
			byte retrieveDataOption = 0;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc
						.getConditionForField("retrieveDataOption");
				if (co != null) {
					retrieveDataOption = (Byte) co.getValue();
					sc.removeCondition(co);
				}
			}
			Language lang = getSession().getCurrentLanguage();
			BusinessUnit bu = getSession().getCurrentBusinessUnit();

			logger.debug("getMountingOrdersForStatusControl: buID={} ,sc={}",
					bu.getID(), sc);

			String sqlColumns = " A.WORKORDER_ID,\r\n"
					+ "                       A.WORKORDERNUMBER,\r\n"
					+ "                       A.NEEDEDDATE,\r\n"
					+ "                       A.EXPECTEDCOMPLETEDATE,\r\n"
					+ "                       A.REFERENCENUMBER,\r\n"
					+ "                       A.AVAILABILITY,\r\n"
					+ "                       A.ORIGIN,\r\n"
					+ "                       A.WORKORDERPRINTED,\r\n"
					+ "                       A.DELIVERFROM,\r\n"
					+ "                       A.EXPECTEDMOUNTINGDATE,\r\n"
					+ "                       A.MOUNTINGDATE,\r\n"
					+ "                       A.CONFIRMATIONDATE,\r\n"
					+ "                       A.COMPLETIONDATE,\r\n"
					+ "                       A.CREATIONUSER_ID,\r\n"
					+ "                       A.SYSTEMUSER_ID,\r\n"
					+ "                       A.TIMESTAMP,\r\n"
					+ "                       A.REASONCODE_ID,\r\n"
					+ "                       RC.CODE,\r\n"
					+ "                       (select RCDESC.DESCRIPTION\r\n"
					+ "                          from REASONCODE_DESC RCDESC\r\n"
					+ "                         where RCDESC.REASONCODE_ID = RC.REASONCODE_ID\r\n"
					+ "                           and RCDESC.LANGUAGE_ID = ?) rcdesc,\r\n"
					+ "                       A.CUSTOMER_LINK_ID,\r\n"
					+ "                       CUSTOMER.CUSTOMERNUMBER,\r\n"
					+ "                       CUSTOMER.NAME,\r\n"
					+ "                       CUSTOMER.SERVICETEAM_ID,\r\n"
					+ "                       STM.CODE stmcode,\r\n"
					+ "                       STM.DESCRIPTION,\r\n"
					+ "                       A.DISTRIBUTIONPOINT_LINK_ID,\r\n"
					+ "                       P.DISTRIBUTIONPOINTNUMBER,\r\n"
					+ "                       P.DESCRIPTION pdesc,\r\n"
					+ "                       P.DEPARTMENT_ID,\r\n"
					+ "                       DEPT2.DEPARTMENTNUMBER,\r\n"
					+ "                       DEPT2.DESCRIPTION deptdesc,\r\n"
					+ "                       A.STATUS_ID,\r\n"
					+ "                       S.STATUSTYPE,\r\n"
					+ "                       S.CODE scode,\r\n"
					+ "                       (select STDESC.DESCRIPTION\r\n"
					+ "                          from STATUS_DESC STDESC\r\n"
					+ "                         where STDESC.STATUS_ID = S.STATUS_ID\r\n"
					+ "                           and STDESC.LANGUAGE_ID = ?) stdesc,\r\n"
					+ "                       A.ROUTE_ID,\r\n"
					+ "                       R.ROUTENUMBER,\r\n"
					+ "                       R.DESCRIPTION rdesc,\r\n"
					+ "                       R.DRIVINGDAY_ID,\r\n"
					+ "                       (select DDESC.DESCRIPTION\r\n"
					+ "                          from DAY_DESC DDESC\r\n"
					+ "                         where DDESC.DAY_ID = R.DRIVINGDAY_ID\r\n"
					+ "                           and DDESC.LANGUAGE_ID = ?) daydesc,\r\n"
					+ "                       A.PLANTDEPARTMENT_ID,\r\n"
					+ "                       PLD.CODE pldcode,\r\n"
					+ "                       PLD.DESCRIPTION plddesc,\r\n"
					+ "                       (select min(WOL.WORKORDERLINE_ID)\r\n"
					+ "                          from WORKORDERLINE WOL\r\n"
					+ "                         where WOL.WORKORDER_ID = A.WORKORDER_ID\r\n"
					+ "                           and WOL.PURCHASEORDERLINE_ID is not null) wol,\r\n"
					+ "                       A.BILLTOCUSTOMERRELATED,\r\n"
					+ "                       A.CUSTOMEROWNED,\r\n"
					+ "                       A.ALLOWPHASEDELIVERY,\r\n"
					+ "                       A.STOPNUMBER,\r\n"
					+ "                       A.PROCESSINGSTOCKROOM_ID,\r\n"
					+ "                       SR.CODE srcode,\r\n"
					+ "                       SR.NAME srname,\r\n"
					+ "                       BU2.BUSINESSUNIT_ID,\r\n"
					+ "                       BU2.CODE bu2code,\r\n"
					+ "                       PL.PLANT_ID,\r\n"
					+ "                       PL.CODE plcode,\r\n"
					+ "                       CR.RANKING,\r\n"
					+ "                       A.WORKORDERPICKED,\r\n"
					+ "                       A.OPPORTUNITY,\r\n"
					+ "                       ADDRESS1.ADDRESS_ID,\r\n"
					+ "                       ADDRESS1.STREET,\r\n"
					+ "                       ADDRESS1.STREET2,\r\n"
					+ "                       ADDRESS1.ZIPCODE,\r\n"
					+ "                       ADDRESS1.CITY ";

			String sqlFromWhere = " FROM WORKORDER a \n"
					+ "     LEFT OUTER JOIN route r ON a.route_id = r.route_id \n"
					+ "     LEFT OUTER JOIN ( customer     "
					+ "\t\t\t\t\t\t\t\t\t\t LEFT OUTER JOIN customerranking cr on customer.customerranking_id = cr.customerranking_id   "
					+ "\t\t\t\t\t\t\t\t\t\t) ON A.customer_link_id = customer.customer_id \n"
					+ "     LEFT OUTER JOIN serviceteam stm ON customer.serviceteam_id = stm.serviceteam_id \n"
					+ "     LEFT OUTER JOIN distributionpoint p ON a.distributionpoint_link_id = p.distributionpoint_id \n"
					+ "     LEFT OUTER JOIN department dept2 ON dept2.department_id = p.department_id \n"
					+ "     LEFT OUTER JOIN plantdepartment pld ON a.plantdepartment_id = pld.plantdepartment_id \n"
					+ "     LEFT OUTER JOIN (stockroom sr join (businessunit bu2 join plant pl on bu2.plant_id = pl.plant_id ) on sr.managedbybu_id = bu2.businessunit_id) ON a.processingstockroom_id = sr.stockroom_id \n"
					+ "  left outer join (select wo1.workorder_id,\n"
					+ "                          a1.address_id,\n"
					+ "                          a1.street,\n"
					+ "                          a1.street2,\n"
					+ "                          a1.zipcode,\n"
					+ "                          a1.city\n"
					+ "                     from address                a1,\n"
					+ "                          distributionpoint      dip1,\n"
					+ "                          distributionpoint_link dipl1,\n"
					+ "                          deliverypoint          dp1,\n"
					+ "                          workorder              wo1\n"
					+ "                    where wo1.distributionpoint_link_id =\n"
					+ "                          dipl1.distributionpoint_link_id\n"
					+ "                      and dipl1.distributionpoint_id =\n"
					+ "                          dip1.distributionpoint_id\n"
					+ "                      and dip1.deliverypoint_id = dp1.deliverypoint_id\n"
					+ "                      and dp1.deliveryaddress_id = a1.address_id\n"
					+ "                      and wo1.origin in (10, 11)\n"
					+ "                      ) address1 on address1.workorder_id = A.workorder_id\n"
					+ "     , STATUS s, REASONCODE rc, businessunit bu \n"
					+ "WHERE a.status_id = s.status_id \n"
					+ "      AND a.reasoncode_id = rc.reasoncode_id \n"
					+ "      AND a.businessunit_id = bu.businessunit_id AND \n";

			String condition1 = " a.businessunit_id = ? \n";
			String condition2 = " EXISTS (SELECT 1 FROM stockroomsservicingbu srb, stockroom stk \n"
					+ "                   WHERE srb.stockroom_id = stk.stockroom_id \n"
					+ "                         AND stk.managedbybu_id = ? \n"
					+ "                         AND srb.businessunit_id = a.businessunit_id) AND ((EXISTS (SELECT 1 FROM stockroom WHERE a.processingstockroom_id = stockroom.stockroom_id AND stockroom.managedbybu_id = ? )) or a.processingstockroom_id is null)\n";

			switch (retrieveDataOption) {
			case 1:
				sqlFromWhere += condition2;
				break;
			case 2:
				sqlFromWhere += condition1;
				break;
			default:
				sqlFromWhere += "(" + condition1 + " OR " + condition2 + ")";
				break;
			}

			ArrayList statusArrays = new ArrayList(8);
			String sqlConditionStatusesAND = "";
			String sqlConditionStatusesOR = "";

			// get the statuses that must be retrieved according to the
			// select criteria
			statusArrays.add(getStatusStrFromCondition(sc, "statusnew", "10",
					true)); // new: 10
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress",
					"20", true)); // in progress: 20
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress",
					"15", true)); // in progress: 15
			statusArrays.add(getStatusStrFromCondition(sc, "statuswithpriority",
					"25", true)); // priority: 25
			statusArrays.add(getStatusStrFromCondition(sc, "statuscomplete",
					"30", true)); // complete: 30
			statusArrays.add(getStatusStrFromCondition(sc, "statuscancelled",
					"40", true)); // cancelled: 40
			statusArrays.add(getStatusStrFromCondition(sc,
					"statusWaitingForApproval", "05", true)); // Waiting For
																// Approval: 05
			statusArrays.add(getStatusStrFromCondition(sc,
					"statusNotAvailable", "12", true)); // Not Available:12

			sqlConditionStatusesOR = getStatusSelectSQL(statusArrays, 10); // OR
			sqlConditionStatusesAND = getStatusSelectSQL(statusArrays, 9);

			if (!"".equals(sqlConditionStatusesOR))
				sqlFromWhere += (" AND ( " + sqlConditionStatusesOR + ")");

			if (!"".equals(sqlConditionStatusesAND))
				sqlFromWhere += (" AND ( " + sqlConditionStatusesAND + ")");

			SelectionCriteria.ConditionObject co = null;

			if (sc != null) {
				co = sc.getConditionForField("stockroomsel");
				if (co != null) {
					long stockRoomID = (Long) co.getValue();

					sqlFromWhere += (" AND ( (A.PROCESSINGSTOCKROOM_ID = "
							+ stockRoomID
							+ ")"
							+ "        OR        (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 AND "
							+ "            exists (select 1 from workorderline wl , workorderlinereservation wolr, "
							+ "                           stockreservationpergrade srg , stockdefinitionperitem sdi "
							+ "             where wl.workorder_id = a.workorder_id "
							+ "                   and wolr.workorderline_id  = wl.workorderline_id "
							+ "                    and wolr.stockreservationpergrade_id  = srg.stockreservationpergrade_id "
							+ "                   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id "
							+ "                   and  sdi.stockroom_id = " + stockRoomID + ")         )      ) ");

					sc.removeCondition(co);
				}

				co = sc.getConditionForField("wo_deptnumber");
				String stmp = "";
				if (co != null) {
					// the number is passed as a literal with quotes doubled to keep the SQL literal intact
					stmp = " AND "
							+ getOneWhereClause("wo_deptnumber",
									"dept2.departmentnumber",
									co.getRelOperator(), "'"
											+ co.getValue().toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}

				co = sc.getConditionForField("wo_deptname");
				stmp = "";
				if (co != null) {
					// quotes in the name are doubled to keep the SQL literal intact
					stmp = " AND "
							+ getOneWhereClause("wo_deptname",
									"dept2.description",
									co.getRelOperator(), "'"
											+ co.getValue().toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
			String sqlStatement = "select " + sqlColumns + sqlFromWhere;
			logger.debug("getMountingOrdersForStatusControl: sqlStatement={}",
					sqlStatement);
			String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc,
					sqlFromWhere, "", "A.WORKORDER_ID", this, sqlStatement);

			stmt = con.prepareStatement(sqlToEx);

			idx = 1;
			if (!isCountSelect(sc)) {
				stmt.setLong(idx++, lang.getID()); // now bind reasoncode
													// description
				stmt.setLong(idx++, lang.getID());
				stmt.setLong(idx++, lang.getID());
			}

			switch (retrieveDataOption) {
			case 1:
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				break;
			case 2:
				stmt.setLong(idx++, bu.getID());
				break;
			default:
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				break;
			}

			// Now bind all variables
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			WorkOrder workorder = null;
			long id = -1;
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;

			}
			while (rs.next()) {
				idx = 1;

				workorder = new WorkOrder(rs.getLong(idx++));
				workorder.setWorkOrderNumber(rs.getLong(idx++));
				workorder.setNeededDate(rs.getDate(idx++));
				workorder.setExpectedCompleteDate(rs.getDate(idx++));
				workorder.setReferenceNumber(rs.getString(idx++));
				workorder.setAvailability(rs.getInt(idx++));
				workorder.setOrigin(rs.getInt(idx++));
				workorder.setWorkOrderPrinted("Y".equals(rs.getString(idx++)));
				workorder.setDeliverFrom(rs.getLong(idx++));
				workorder.setExpectedMountingDate(rs.getDate(idx++));
				workorder.setMountingDate(rs.getDate(idx++));
				workorder.setConfirmationDate(rs.getDate(idx++));
				workorder.setCompletionDate(rs.getDate(idx++));
				workorder.setCreationUserID(rs.getLong(idx++));
				workorder.setSystemUserID(rs.getLong(idx++));
				workorder.setTimestamp(rs.getTimestamp(idx++));
				workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				workorder.getReasonCode().setCode(rs.getString(idx++));
				workorder.getReasonCode().addDescription(
						new DescriptionObject(
								'X', lang, rs
										.getString(idx++)));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setCustomer(new Customer(id));
					workorder.getCustomer().setNumber(rs.getLong(idx++));
					workorder.getCustomer().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				if (workorder.getCustomer() != null) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						workorder.getCustomer().setServiceTeam(
								new ServiceTeam(id));
						workorder.getCustomer().getServiceTeam()
								.setCode(rs.getString(idx++));
						workorder.getCustomer().getServiceTeam()
								.setDescription(rs.getString(idx++));
					} else {
						idx++;
						idx++;
					}
				} else {
					idx++; // serviceteam id
					idx++; // code
					idx++; // description
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// we have a distributionpoint. So we have to set department
					// as well.
					workorder.setDistributionPoint(new DistributionPoint(id));
					workorder.getDistributionPoint().setDistributionPointNumber(
							rs.getLong(idx++));
					workorder.getDistributionPoint().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setDistributionPoint(null);
					idx++;
					idx++;
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDepartment(new Department(id));
					workorder.getDepartment()
							.setNumber(rs.getLong(idx++));
					workorder.getDepartment().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setDepartment(null);
					idx++; // number
					idx++; // description
				}

				workorder.setStatus(new Status(rs.getLong(idx++)));
				workorder.getStatus().setStatusType(rs.getString(idx++));
				workorder.getStatus().setCode(rs.getString(idx++));
				workorder.getStatus().addDescription(
						new DescriptionObject(
								'X', lang, rs
										.getString(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setRoute(new Route(id));
					workorder.getRoute().setRouteNumber(rs.getInt(idx++));
					workorder.getRoute().setDescription(rs.getString(idx++));
					workorder.getRoute()
							.setDrivingDay(new Day(rs.getLong(idx++)));
					workorder.getRoute().getDrivingDay().addDescription(
							new DescriptionObject(
									'X', lang,
									rs.getString(idx++)));
				} else {
					idx++; // routenumber
					idx++; // description
					idx++; // drivingday
					idx++; // description
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setPlantDepartment(new PlantDepartment(id));
					workorder.getPlantDepartment()
							.setCode(rs.getString(idx++));
					workorder.getPlantDepartment().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setPlantDepartment(null);
					idx++;
					idx++; // code, and description
				}

				id = rs.getLong(idx++);
				workorder.setExistPurchaseOrder(!rs.wasNull());
				workorder.setBillToCustomerRelated("Y".equals(rs
						.getString(idx++)));
				workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
				int stopNr = rs.getInt(idx++);
				if (!rs.wasNull()) {
					workorder.setStopNumber(Integer.valueOf(stopNr));
				} else {
					workorder.setStopNumber(null);
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					StockRoom sr = new StockRoom(stockRoomID);

					sr.setCode(rs.getString(idx++));
					sr.setName(rs.getString(idx++));

					stockRoomID = rs.getLong(idx++);
					BusinessUnit bu2 = new BusinessUnit(stockRoomID);
					bu2.setCode(rs.getString(idx++));
					stockRoomID = rs.getLong(idx++);
					Plant plant = new Plant(stockRoomID);
					plant.setCode(rs.getString(idx++));
					bu2.setPlant(plant);
					sr.setManagedByBU(bu2);
					workorder.setProcessingStockRoom(sr);
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}

				String ranking = rs.getString(idx++);
				if (!rs.wasNull() && workorder.getCustomer() != null) {
					workorder.getCustomer().setCustomerRanking(
							new CustomerRanking(-1));
					workorder.getCustomer().getCustomerRanking()
							.setRanking(ranking);
				}

				workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
				workorder.setOpportunity(rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDeliveryAddress(new Address(id));
					workorder.getDeliveryAddress().setStreet(rs.getString(idx++));
					workorder.getDeliveryAddress().setStreet2(rs.getString(idx++));
					workorder.getDeliveryAddress().setZipCode(rs.getString(idx++));
					workorder.getDeliveryAddress().setCity(rs.getString(idx++));
				} else {
					idx += 4;
				}

				if (workorder.getOrigin() == 10) {
					// Hence for the workorder, we will have to retrieve the
					// pick lists
					ArrayList woPickList = getPickListsForWorkOrder(
							workorder.getID(), null);
					for (int i = 0; i < woPickList.size(); i++) {
						PickList pl = (PickList) woPickList.get(i);
						if (pl.getStatus().getID() == appServerCache
								.getStatusID("PL",
										"60",
										getSession().getLocale())) {
							workorder
									.setHistoryPickListNumbers((workorder
											.getHistoryPickListNumbers() == null ? ""
											: workorder
													.getHistoryPickListNumbers())
											+ pl.getPicklistNumber() + ", ");
						} else {
							workorder
									.setActivePickListNumbers((workorder
											.getActivePickListNumbers() == null ? ""
											: workorder
													.getActivePickListNumbers())
											+ pl.getPicklistNumber() + ", ");
						}

					}
					if (workorder.getHistoryPickListNumbers() != null)
						workorder.setHistoryPickListNumbers(workorder
								.getHistoryPickListNumbers().substring(0,
										workorder.getHistoryPickListNumbers()
												.length() - 2)); // Remove the
																	// last
																	// comma.
					if (workorder.getActivePickListNumbers() != null)
						workorder.setActivePickListNumbers(workorder
								.getActivePickListNumbers().substring(0,
										workorder.getActivePickListNumbers()
												.length() - 2)); // Remove the
																	// last
																	// comma.

				}

				al.add(workorder);
			} // end while
			return al;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}
}

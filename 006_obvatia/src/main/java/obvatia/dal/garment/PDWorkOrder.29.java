package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private String getSqlStatementWOForDynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, int tabNr,
			boolean isCallFromDashBoard) throws ServerArchipelException {
		try {
			// Retrieve search criteria Retrieve Mode and Custom Search Dates
			if (sc != null) {

				// Get retrieveDataOption condition object
				SelectionCriteria.ConditionObject co = sc.getConditionForField("retrieveDataOption");
				if (co != null) {
					// Set retrieveDataOption value
					setRetrieveDataOption(((Byte) co.getValue()).byteValue());

					// Remove retrieveDataOption condition object
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDate");
				if (co != null) {
					setDateSelect(((Integer) co.getValue()).intValue());
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDateFrom");
				if (co != null) {
					setDateFrom((java.sql.Date) co.getValue());
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDateTo");
				if (co != null) {
					setDateTo((java.sql.Date) co.getValue());
					sc.removeCondition(co);
				}
			}

			// Build SQL statement
			StringBuffer sqlStatement = new StringBuffer();
			sqlStatement.append(
					// Base table with LEFT OUTER JOIN for the processing stockroom
					" from WORKORDER A " + "        left outer join STOCKROOM SR "
							+ "on SR.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID ");

			// Add LEFT OUTER JOIN for retrieving employeeCode field
			if (sc.getVisibleColumns().contains(72)
					|| sc.getVisibleColumns().contains(71)) {
				sqlStatement.append("  left outer join EMPLOYEE E " + "on E.EMPLOYEE_ID =  A.DRIVEREMPLOYEE_ID ");
			}

			// Add JOIN for retrieving businessUnitCode and plantCode field
			if (sc.getVisibleColumns().contains(26)
					|| sc.getVisibleColumns().contains(50)
					|| sc.getVisibleColumns().contains(51)) {
				sqlStatement.append(
						" join BUSINESSUNIT BU3 " + "on BU3.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID"
								+ "\tjoin PLANT PL " + "on BU3.PLANT_ID = PL.PLANT_ID ");
			}

			if (sc.getVisibleColumns().contains(97)
					|| sc.getVisibleColumns().contains(96)) {
				sqlStatement.append(
						" left outer join SYSTEMUSER APPROVALU on APPROVALU.SYSTEMUSER_ID = A.APPROVALUSER_ID ");
			}

			// Left outer join needed for getting the creation user
			if (sc.getVisibleColumns().contains(41)) {
				sqlStatement.append(" left outer join SYSTEMUSER SYSU on SYSU.SYSTEMUSER_ID = A.CREATIONUSER_ID ");
			}

			// Left outer join needed for the orderPriority
			boolean priorityUsedAsSelectionCriteria = sc.getConditionForField("PRIORITY_CODE") != null
					|| sc.getConditionForField("SEQUENCENUMBER") != null;
			if (priorityUsedAsSelectionCriteria || (sc.getVisibleColumns().contains(58))
					|| sc.getVisibleColumns().contains(61)
					|| sc.getVisibleColumns().contains(59)
					|| sc.getVisibleColumns().contains(62)
					|| sc.getVisibleColumns().contains(60)) {
				sqlStatement
						.append(" left outer join ORDERPRIORITY OPR on OPR.ORDERPRIORITY_ID = A.ORDERPRIORITY_ID ");
			}

			// Left outer join needed for the orderPriority on purchase order
			boolean poPriorityUsedAsSelectionCriteria = sc.getConditionForField("INTERNAL_PO_PRIORITY_CODE") != null
					|| sc.getConditionForField("INTERNAL_PO_PRIORITY_NUMBER") != null;

			if (poPriorityUsedAsSelectionCriteria
					|| (sc.getVisibleColumns().contains(109))
					|| sc.getVisibleColumns().contains(110)
					|| sc.getVisibleColumns().contains(111)
					|| sc.getVisibleColumns().contains(112)
					|| sc.getVisibleColumns().contains(113)) {
				sqlStatement.append(
						" left join PURCHASEORDERHEADER POH on to_char(POH.PURCHASEORDERNUMBER) = A.REFERENCENUMBER "
                                + " left join ORDERPRIORITY POHOP " + "on POHOP.ORDERPRIORITY_ID = POH.ORDERPRIORITY_ID "
						);
			}

			// Left outer join needed for getting routeNumber
			boolean routeUsedAsSelectionCriteria = sc.getConditionForField("ROUTENUMBER") != null
					|| sc.getConditionForField("DRIVINGDAY") != null;
			if (routeUsedAsSelectionCriteria || sc.getVisibleColumns().contains(4)
					|| sc.getVisibleColumns().contains(5)
					|| sc.getVisibleColumns().contains(6)) {
				sqlStatement.append("  left outer join ROUTE R " + "on R.ROUTE_ID = A.ROUTE_ID ");
			}

			// Add LEFT OUTER JOIN needed to get servicceTeamCode field
			if ((sc.getVisibleColumns().contains(20))
					|| sc.getVisibleColumns().contains(15)
					|| sc.getVisibleColumns().contains(33)
					|| sc.getVisibleColumns().contains(34)
					|| sc.getVisibleColumns().contains(63)
					|| sc.getConditionForField("serviceTeamCode") != null
					|| sc.getConditionForField("serviceTeamDesc") != null) {
				sqlStatement.append(
						" left outer join CUSTOMER on CUSTOMER.CUSTOMER_ID = A.CUSTOMER_LINK_ID  "
								+ " left outer join SERVICETEAM STM on STM.SERVICETEAM_ID = CUSTOMER.SERVICETEAM_ID ");
			}

			// Add LEFT OUTER JOIN for retrieving wearerCode field
			if (sc.getVisibleColumns().contains(65)
					|| sc.getVisibleColumns().contains(120)
					|| sc.getVisibleColumns().contains(64)
					|| sc.getVisibleColumns().contains(66)
					|| getTabNr() == 3) {
				sqlStatement.append("   left outer join WEAREREMPLOYMENT BB on BB.WEAREREMPLOYMENT_ID = A.WEAREREMPLOYMENT_LINK_ID "
								+ "\t\tleft outer join WEARER C on C.WEARER_ID = BB.WEARER_ID");
			}

			// Add LEFT OUTER JOIN for Plant Department Number and Description
			if (sc.getVisibleColumns().contains(39)
					|| sc.getVisibleColumns().contains(40)) {
				sqlStatement.append(
						"        left outer join PLANTDEPARTMENT PLD on A.PLANTDEPARTMENT_ID = PLD.PLANTDEPARTMENT_ID ");
			}

			// Add LEFT OUTER JOIN for retrieving distributionPointCode field
			if (sc.getVisibleColumns().contains(32)
					|| sc.getVisibleColumns().contains(9)
					|| sc.getVisibleColumns().contains(10)
					|| getTabNr() == 3) {
				sqlStatement.append(
						"    left outer join DISTRIBUTIONPOINT_LINK DPOINT " 
								+	"on DPOINT.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
								+"    left outer join DISTRIBUTIONPOINT P " 
								+	   "on P.DISTRIBUTIONPOINT_ID = DPOINT.DISTRIBUTIONPOINT_ID "
								+ "\t\t left outer join DEPARTMENT DEPT2 "
								+     		 "on DEPT2.DEPARTMENT_ID = P.DEPARTMENT_ID ");
			}
			
			// Add LEFT OUTER JOIN for retrieving the wearer's distribution point and department
			if (sc.getVisibleColumns().contains(9)
					|| sc.getVisibleColumns().contains(10)
					|| sc.getVisibleColumns().contains(64)
					|| sc.getVisibleColumns().contains(65)
					|| sc.getVisibleColumns().contains(120)
					|| sc.getVisibleColumns().contains(66)) {
				sqlStatement.append(
						"    left outer join WEAREREMPLOYMENT_LINK WEL " 
								+ "on WEL.WEAREREMPLOYMENT_LINK_ID = A.WEAREREMPLOYMENT_LINK_ID "
								+"    left outer join DISTRIBUTIONPOINT_LINK DP_LINK " 
								+	   "on DP_LINK.DISTRIBUTIONPOINT_LINK_ID = WEL.DISTRIBUTIONPOINT_LINK_ID "
								+ "\t\t left outer join DISTRIBUTIONPOINT DP1 "
								+     		 "on DP1.DISTRIBUTIONPOINT_ID = DP_LINK.DISTRIBUTIONPOINT_ID "
								+ "\t\t left outer join DEPARTMENT DEPT1 "
								+     		 "on DEPT1.DEPARTMENT_ID = DP1.DEPARTMENT_ID ");
			}

			if (sc.getVisibleColumns().contains(57)
					|| sc.getVisibleColumns().contains(56)
					|| sc.getVisibleColumns().contains(55)) {
				sqlStatement.append(
						"    left outer join WEAREREMPLOYMENT_LINK MOVEDWE\n" +
						"    on MOVEDWE.WEAREREMPLOYMENT_LINK_ID = A.MOVEDWEAREREMPLOYMENTLINK_ID\n" +

						"  left outer join DISTRIBUTIONPOINT DP\n" +
						"    on DP.DISTRIBUTIONPOINT_ID = " +
						"MOVEDWE.DISTRIBUTIONPOINT_LINK_ID\n" +

						"  left outer join DEPARTMENT D\n" +
						"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +

						"  left outer join CUSTOMER MOVEDCUST\n" +
						"    on MOVEDCUST.CUSTOMER_ID = D.CUSTOMER_ID");
			}

			// Add LEFT OUTER JOIN for retrieving chainCode field
			if (sc.getVisibleColumns().contains(126)
					|| sc.getVisibleColumns().contains(127)) {
				sqlStatement.append(
						" left outer join CUSTOMER CUSTCH on CUSTCH.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
								+ "  left outer join CHAIN CH on CUSTCH.CHAIN_ID = CH.CHAIN_ID ");
			}

			// Add needed join for reference to selection criteria
			sqlStatement.append(", STATUS S " + "where A.STATUS_ID = S.STATUS_ID " + "and S.STATUSTYPE = 'WO' ");

			// Apply date select filter of RetrieveMode
			String selectDateFilter = "";
			switch (getDateSelect()) {
				case 2: // Entry Date
					selectDateFilter = " and ? <= A.ENTRYDATE and A.ENTRYDATE <= ? ";
					break;
				case 3: // Needed Date
					selectDateFilter = " and ? <= A.NEEDEDDATE and A.NEEDEDDATE <= ? ";
					break;
				case 4: // Request Date
					selectDateFilter = " and ? <= A.REQUESTDATE and A.REQUESTDATE <= ? ";
					break;
				case 5: // Shipping Date
					selectDateFilter = " and ? <= A.INTERNALSHIPPINGDATE and A.INTERNALSHIPPINGDATE <= ? ";
					break;
				case 6: // Expected Complete Date
					selectDateFilter = " and ? <= A.EXPECTEDCOMPLETEDATE and A.EXPECTEDCOMPLETEDATE <= ? ";
					break;
			}
			sqlStatement.append(selectDateFilter);

			// Status and origin values collected for the "in" / "not in" conditions
			ArrayList statusIn = new ArrayList();
			ArrayList statusNotIn = new ArrayList();
			ArrayList originIn = new ArrayList();
			ArrayList originNotIn = new ArrayList();

			if (onlyApproved) {
				statusNotIn = addValueToArray(statusNotIn, "05", null);
				originNotIn = addValueToArray(originNotIn, 7, null);
			} else {
				if (tabNr == 7) {

					statusIn = addValueToArray(statusIn, "05", statusNotIn);
					sqlStatement.append(" and A.APPROVEDBYCUSTOMER = 1");
				} else {
					statusIn = addValueToArray(statusIn, "05", statusNotIn);
					sqlStatement.append(" and A.APPROVEDBYCUSTOMER != 1");
				}

				sqlStatement.append(
						" and exists " +
								"(select D.BUSINESSUNIT_ID " +
								"from BUSINESSUNITSPERUSERGROUP D ,SYSTEMUSER E" +
								" where  " +
								"D.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and " +
								"D.USERGROUP_ID = E.USERGROUP_ID and " +
								"E.SYSTEMUSER_ID = ? )");
			}

			// Add remaining conditions
			ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew",
					"10", true);
			ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress",
					"20", false);
			ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress",
					"15", true);
			ArrayList statusesWithPriority = getStatusStrFromCondition(sc,
					"statuswithpriority", "25",
					true);
			ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete",
					"30", true);
			ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled",
					"40", true);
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
					statusNotIn = addValueToArray(
							statusNotIn, "20", null);
				}
				if (!"".equals(statusesInProgress.get(0))) {
					statusIn = addValueToArray(
							statusIn, "20", statusNotIn);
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
					statusNotIn = addValueToArray(statusNotIn,
							"25", null);
				}
				if (!"".equals(statusesWithPriority.get(0))) {
					statusIn = addValueToArray(statusIn,
							"25", statusNotIn);
				}
			}

			if (statusesComplete != null) {
				if (!"".equals(statusesComplete.get(1))) {
					statusNotIn = addValueToArray(statusNotIn,
							"30", null);
				}
				if (!"".equals(statusesComplete.get(0))) {
					statusIn = addValueToArray(statusIn,
							"30", statusNotIn);
				}
			}

			if (statusesCancelled != null) {
				if (!"".equals(statusesCancelled.get(1))) {
					statusNotIn = addValueToArray(statusNotIn,
							"40", null);
				}
				if (!"".equals(statusesCancelled.get(0))) {
					statusIn = addValueToArray(statusIn,
							"40", statusNotIn);
				}
			}

			//If both statusIn and statusNotIn have values, removes from statusIn 
			//all the ones that are also present in statusNotIn
			if (statusNotIn!=null && !statusNotIn.isEmpty() && statusIn!=null && !statusIn.isEmpty()) {
				for (int i=0; i<statusNotIn.size(); i++) {
					int index = statusIn.indexOf(statusNotIn.get(i));
					if (index >= 0) {
						statusIn.remove(index);
					}
				}
			}

			if (statusIn != null && !statusIn.isEmpty()) {
				sqlStatement.append(" and ").append(prepareConditionsForSqlInSplitted("S.CODE", statusIn, statusIn.size()));
			} else if (statusNotIn != null && !statusNotIn.isEmpty()) {
				sqlStatement.append(" and ").append(getEquivalentINStatement("S.CODE", statusNotIn, false, false));
			}

			SelectionCriteria.ConditionObject codept = null;
			SelectionCriteria.ConditionObject cosubst = null;

			setExistSubst(0);
			if (sc != null) {

				// Retrieve stockroomID condition
				SelectionCriteria.ConditionObject co = sc.getConditionForField("stockroomsel");
				if (co != null) {
					long stockRoomID = ((Long) co.getValue()).longValue();
					sqlStatement.append(" and A.PROCESSINGSTOCKROOM_ID=" + stockRoomID + " ");

					// Remove condition stockRoomID
					sc.removeCondition(co);
				}
				// hide stock deliveries
				co = sc.getConditionForField("nostockdeliv");
				if (co != null) {
					originNotIn = addValueToArray(originNotIn, 8, null);
					originNotIn = addValueToArray(originNotIn, 9, null);
					sc.removeCondition(co);
				}
				// only stock deliveries - hide wearer deliveries
				co = sc.getConditionForField("stockdeliv");
				if (co != null) {
					sqlStatement.append(" and (nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0)");
					originIn = addValueToArray(originIn, 8, originNotIn);
					originIn = addValueToArray(originIn, 9, originNotIn);
					sc.removeCondition(co);
				}

				// only garm deliveries
				co = sc.getConditionForField("allgarmsel");
				if (co != null) {
					sqlStatement.append(
							" and  nvl2(A.WEAREREMPLOYMENT_LINK_ID , "
									+ "6" + ", A.ORIGIN ) = "
									+ "6");
					sc.removeCondition(co);
				}

				SelectionCriteria.ConditionObject coCustSel = sc.getConditionForField("custsel");
				if (coCustSel != null) {
					sqlStatement.append(
							" and( A.CUSTOMER_LINK_ID = ? or  DEPT2.CUSTOMER_ID =  ? )");
				}

				sqlStatement.append(buildSqlConditionForBusinessUnitID(isCallFromDashBoard));

				// only picking pool
				co = sc.getConditionForField("poolselection");
				if (co != null) {
					sqlStatement.append(" and  "
							+ " (A.WEAREREMPLOYMENT_LINK_ID is null and (A.ORIGIN not in ( "
							+ "6" + " , "
							+ "7" + " , "
							+ "12" + "))) ");
					sc.removeCondition(co);
				}

				// only stock replenishment pool
				co = sc.getConditionForField("stockReplenishmentSelection");
				if (co != null) {
					sqlStatement.append(
							" and (A.WEAREREMPLOYMENT_LINK_ID is null and A.ORIGIN = "
									+ "12" + ") ");
					sc.removeCondition(co);
				}

				codept = sc.getConditionForField("wo_deptnumber");
				String stmp = "";
				if (codept != null) {
					stmp = " and ( "
							+ getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.getRelOperator(),
									codept.getValue().toString());

					if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
						stmp = stmp + " and ";
					} else {
						stmp = stmp + " or ";
					}

					stmp = stmp
							+ getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
							+ " ) ";

					sc.removeCondition(codept);
					sqlStatement.append(stmp);
				}

				codept = sc.getConditionForField("wo_deptname");
				stmp = "";
				if (codept != null) {
					stmp = " and ( "
							+ getOneWhereClause("wo_deptname", "dept1.description", codept.getRelOperator(),
									"'" + codept.getValue().toString().replace("'", "''") + "'");

					if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
						stmp = stmp + " and ";
					} else {
						stmp = stmp + " or ";
					}

					stmp = stmp + getOneWhereClause("wo_deptname", "dept2.description", codept.getRelOperator(),
							"'" + codept.getValue().toString().replace("'", "''") + "'") + " ) ";

					sc.removeCondition(codept);
					sqlStatement.append(stmp);
				}

				// existing substitutes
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

				// Retrieve driving day condition
				co = sc.getConditionForField("DRIVINGDAY");
				if (co != null) {
					sqlStatement.append(
							" and R.DRIVINGDAY_ID in " + "(select DAY_ID from DAY_DESC where upper(DESCRIPTION) "
									+ " like " + "upper('" + co.getValue().toString().replace("'", "''") + "%') and LANGUAGE_ID = "
									+ getSession().getCurrentLanguage().getID() + " )");
					sc.removeCondition(co);
				}

				// and origin not in / in
				Iterator it = sc.getConditions().iterator();
				ArrayList toRemove = new ArrayList();
				while (it.hasNext()) {
					co = (SelectionCriteria.ConditionObject) it.next();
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

				if (toRemove != null && !toRemove.isEmpty()) {
					it = toRemove.iterator();
					while (it.hasNext()) {
						sc.removeCondition((SelectionCriteria.ConditionObject) it.next());
					}
				}
				
				//If both originIn and originNotIn have values, removes from originIn 
				//all the ones that are also present in originNotIn
				if (originNotIn!=null && !originNotIn.isEmpty() && originIn!=null && !originIn.isEmpty()) {
					for (int i=0; i<originNotIn.size(); i++) {
						int index = originIn.indexOf(originNotIn.get(i));
						if (index >= 0) {
							originIn.remove(index);
						}
					}
				}
				
				if (originIn != null && !originIn.isEmpty()) {
					sqlStatement.append(" and ")
							.append(prepareConditionsForSqlInSplitted("A.ORIGIN", originIn, originIn.size()));
				} else if (originNotIn != null && !originNotIn.isEmpty()) {
					sqlStatement.append(" and ").append(getEquivalentINStatement("A.ORIGIN", originNotIn, false, false));
				}

				// pick list number
				co = sc.getConditionForField("pl.picklistnumber");
				if (co != null) {
					sqlStatement.append(
							" and 0 < (select count(1) "
									+ "          from WORKORDERLINE      WOL, "
									+ "               PICKLISTLINEORIGIN PLO, "
									+ "               PICKLISTLINE       PLL, "
									+ "               PICKLIST           PL "
									+ "         where PL.PICKLIST_ID = PLL.PICKLIST_ID "
									+ "           and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
									+ "           and upper(PLO.BASELINETABLE) = 'WORKORDERLINE' "
									+ "           and PLO.BASELINETYPE = A.ORIGIN "
									+ "           and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
									+ "           and WOL.WORKORDER_ID = A.WORKORDER_ID ");
					sqlStatement.append(" and " + getOneWhereClause("pl.picklistnumber", "pl.picklistnumber", co.getRelOperator(), co.getValue().toString()) + ")");
					sc.removeCondition(co);
				}

				// work orders added to the item picking pool ("Y" -> 1, otherwise 0)
				co = sc.getConditionForField("ADDEDTOITEMPICKINGPOOL");
				if (co != null) {
					sqlStatement.append(" AND " + getOneWhereClause("ADDEDTOITEMPICKINGPOOL",
							"A" + "." + "ADDEDTOITEMPICKINGPOOL", co.getRelOperator(),
							"Y".equals(co.getValue().toString()) ? "1" : "0"));
					sc.removeCondition(co);
				}

			}

			SelectionCriteria copySC = null;
			Object osc = sc.makeCopy();
			if (osc instanceof SelectionCriteria) {
				copySC = (SelectionCriteria) osc;
			}
			if (copySC != null && copySC.getConditionForField("custsel") != null) {
				copySC.removeCondition(sc.getConditionForField("custsel"));
			}
			String sqlWhere = getSQLWhere(copySC);
			if (sqlWhere != null) {
				sqlStatement.append(" and " + sqlWhere);
			}
			
			return sqlStatement.toString();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "";
		}
	}

}

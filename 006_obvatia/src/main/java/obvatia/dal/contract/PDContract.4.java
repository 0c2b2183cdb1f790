package obvatia.dal.contract;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract
		extends PersistenceDelegate<Contract> {

	private PDDialogFlexFieldHelper<Contract> dialogFlexFieldPDHelper;

	//	SELECT from the database
	@Override
	public List<Contract> getCollectionForSearchField(SelectionCriteria sc)
			throws ServerArchipelException {

		List<Contract> dataArray = new ArrayList<Contract>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String orderByColumn = null;
		boolean justFirstRecord = false;

		try {
			SelectionCriteria.ConditionObject co = null;

			// Control conditions such as this one are removed from the criteria before
			// getSQLWhere, since they name no database column and getDBColumnByProperty would
			// reject them.
			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				justFirstRecord = ((Boolean) co.getValue()).booleanValue();
				sc.removeCondition(co);
			}

			boolean existsComponents = false;

			// Unlike justFirstRecord, a present but false value still removes the condition and
			// leaves the component filter off.
			co = sc.getAndRemoveCondition("contractComponents");
			if (co != null && ((Boolean) co.getValue()).booleanValue()) {
				existsComponents = true;
			}

			// The order type is appended only when a column was given; note the built
			// orderByColumn is not used in the statement, which always orders by CONTRACT.CODE.
			co = sc.getConditionForField("orderByColumnName");
			if (co != null) {
				orderByColumn = (String) co.getValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("orderType");
				if (co != null) {

					orderByColumn = orderByColumn + " " + (String) co.getValue();
					sc.removeCondition(co);
				}
			}

			boolean isMasterAgreementFilter = false;
			String sqlStatementSC = "";

			// The customer id is concatenated into the SQL rather than bound, because the bind
			// loop only covers conditions left in the criteria; this condition is removed
			// afterwards so it is not bound twice.
			if (sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {

				SelectionCriteria.ConditionObject masterAgreementCondition;

				masterAgreementCondition = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");

				//filter on the same currency as the customer
				sqlStatementSC += "   AND (CONTRACT.CURRENCY_ID IS NULL OR        "
						+ "CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID                            "
						+ "FROM CUSTOMER CUST                           WHERE CUST.CUSTOMER_ID = " + ((Long) masterAgreementCondition.getValue()).longValue() + "))  "
						+
						//only contract with status 20 and 30 can be added to a customer
						"  AND CONTRACT.STATUS_ID IN        (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))"
						+ "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND        ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR        " +
						"(CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR        (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID))) OR        (CONTRACT.CUSTOMER_LINK_ID IS NULL))"
				;

				sc.removeCondition(masterAgreementCondition);
				isMasterAgreementFilter = true;
			}

			String sqlcomp = "";

			if (existsComponents) {
				sqlcomp = getSQLContractHasComponents();
			}

			String sqlWhere = getSQLWhere(sc);

			String sqlStatement = "SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION,\n" +
					"\t\t\t\tCONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID,\n" +
					"\t\t\t\tCONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,\n" +
					"\t\t\t\tCONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n" +
					"\t\t\t\tCONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER,\n" +
					"\t\t\t\tCONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, " +
					"\t\t\t\tCT.CODE, CT.DESCRIPTION,\n" +
					"\t\t\t\tEMPLOYEE.NAME\n" +
					",\t\t\t\tC.CUSTOMERNUMBER, C.NAME, " +
					"\t\t\t\tSU.USERNAME, CONTRACT.RENEGOTIATIONDATE, " +
					"\t\t\t\tCONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, CONTRACT.CATEGORY, CONTRACT.MASTERAGREEMENT_ID, " +
					"\t\t\t\tMA.CODE, MA.DESCRIPTION, CTP.COMPLIANCYTEMPLATE_ID, CTP.CODE, CTP.DESCRIPTION, CONTRACT.GARMENTSCONTRACT, CONTRACT.CURRENCY_ID,        " +
					"CONTRACT.SALESEMPLOYEE2_ID, CONTRACT.SALESEMPLOYEE1PERCENTAGE, CONTRACT.SALESEMPLOYEE2PERCENTAGE" +
					"   FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
					"               LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n" +
					"               LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID " +
					"\t\t\t\t\t\t\t\tLEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID" +
					"\t\t\t\t\t\t\t\tLEFT OUTER JOIN COMPLIANCYTEMPLATE CTP ON CTP.COMPLIANCYTEMPLATE_ID = CONTRACT.COMPLIANCYTEMPLATE_ID" +
					",       CONTRACTTYPE CT\n" +
					" WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n" + sqlcomp;

			// The fixed filters are appended before the generic WHERE so that each clause starts
			// with AND after the CONTRACTTYPE join condition.
			sqlStatement += sqlStatementSC;

			if (sqlWhere != null) {
				sqlStatement += "AND " + sqlWhere;
			}

			sqlStatement += " ORDER BY CONTRACT.CODE ";

			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Variables are bound only when getSQLWhere produced a clause; the master agreement
			// and component fragments carry no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint and can be zero; the list still grows as rows
			// are added.
			dataArray = new ArrayList<Contract>(rs.getFetchSize());

			boolean oneRecordFound = false;

			while (rs.next()) {
				int index = 1;
				oneRecordFound = true;

				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				contract.setContractType(new ContractType(rs.getLong(index++)));
				contract.setOwner(rs.getString(index++));
				// getLong returns 0 for SQL NULL, so wasNull is needed to tell an unlinked
				// contract from customer id 0.
				long idCust = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCustomer(null);
				} else {
					contract.setCustomer(new Customer(idCust));
				}
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				contract.setSignDate(rs.getDate(index++));

				long idAccMgr = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setAccountManager(null);
				} else {
					contract.setAccountManager(new Employee(idAccMgr));
				}
				contract.setDuration(rs.getShort(index++));
				contract.setTermOfNotice(rs.getShort(index++));
				contract.setTerminationDate(rs.getDate(index++));
				contract.setAutExtensionPeriod(rs.getShort(index++));
				contract.setPurchaseOrder(rs.getString(index++));
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));

				contract.getContractType().setCode(rs.getString(index++));
				contract.getContractType().setDescription(rs.getString(index++));

				if (contract.getAccountManager() != null) {
					contract.getAccountManager().setName(rs.getString(index++));
				} else {
					// The skipped index keeps later reads aligned with the fixed SELECT list; the
					// name column is present whether or not a manager exists, so every null branch
					// must advance by exactly as many columns as the non-null branch reads.
					index++; //increment manually index in case accountManager is not set
				}

				if (contract.getCustomer() != null) {
					contract.getCustomer().setNumber(rs.getLong(index++));
					contract.getCustomer().setName(rs.getString(index++));
				} else {
					index++;
					index++;
				}

				contract.setSystemUserName(rs.getString(index++));
				contract.setRenegotiationDate(rs.getDate(index++));
				contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(index++));
				contract.setCategory(rs.getInt(index++));
				// The master agreement id is read as an int and widened; its null test also
				// decides whether the following code and description columns are read or skipped.
				long masterAgreementID = rs.getInt(index++);
				if (!rs.wasNull()) {

					contract.setMasterAgreement(new MasterAgreement(masterAgreementID));
					contract.getMasterAgreement().setCode(rs.getString(index++));
					contract.getMasterAgreement().setDescription(rs.getString(index++));
				} else {
					index++;
					index++;
				}

				// Same pattern as the master agreement: when the template id is null the two
				// template columns are skipped so the currency and sales columns stay at their
				// positions.
				long compliancyTemplateID = rs.getInt(index++);
				if (!rs.wasNull()) {
					contract.setCompliancyTemplate(new CompliancyTemplate(compliancyTemplateID));
					contract.getCompliancyTemplate().setCode(rs.getString(index++));
					contract.getCompliancyTemplate().setDescription(rs.getString(index++));
				} else {
					index++;
					index++;

				}

				contract.setGarmentsContract(rs.getInt(index++));

				// Unlike the other references, currency is always created, so a null CURRENCY_ID
				// becomes a Currency with id 0.
				contract.setCurrency(new Currency(rs.getLong(index++)));

				long salesEmployee2Id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setSalesEmployee2(null);
				} else {
					contract.setSalesEmployee2(new Employee(salesEmployee2Id));
				}
				contract.setSalesEmployee1Percentage(rs.getDouble(index++));
				contract.setSalesEmployee2Percentage(rs.getDouble(index++));

				populateFlexFields(contract);

				dataArray.add(contract);
				// With justFirstRecord set only the first row in CONTRACT.CODE order is returned;
				// the query itself is not limited.
				if (justFirstRecord) {
					break;
				}
			} //End WHILE

			// nothing found for the searched code: explain which other condition excluded the contract
			if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("CONTRACT.CODE = ?") >= 0) {
				String errorMsg = "";
				String newSql = "SELECT distinct CONTRACT.CONTRACT_ID ";

				int noOfCond = sc.getNoConditions();
				int saveIndexContractCode = 0;
				StringBuilder newSqlSB = new StringBuilder();
				for (int i = 0; i < noOfCond; i++) {
					if (sc.getField(i).equals("code")) {
						saveIndexContractCode = i;
					} else {
						newSqlSB.append(", " + getDBColumnByProperty(sc.getField(i)));
					}
				}
				newSql += newSqlSB.toString()
						+ " FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID  WHERE CONTRACT.CODE = ? ";
				stmt.close();
				stmt = con.prepareStatement(newSql);
				stmt.setObject(1, sc.getValue(saveIndexContractCode));

				rs = stmt.executeQuery();
				int posToTakeObject = 0;
				if (rs.next()) {

					for (int i = 0; i < noOfCond; i++) {

						// Column 1 of the diagnostic query is CONTRACT_ID, so condition i maps to
						// column i + 2 only while the code condition is the last one; a code
						// condition earlier in the list shifts later conditions onto the wrong
						// column.
						posToTakeObject = i + 2;

						if (!sc.getField(i).equals("code")) {
							Object dbObj = rs.getObject(posToTakeObject);
							Object wantedObg = sc.getValue(i);

							boolean noMatching = false;

							if (sc.getField(i).equals("description")) {

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDContract1") + rs.getString(posToTakeObject);
								}

							} else if (sc.getField(i).equals("customernumber")) {
								// A null customer number is kept as null rather than 0 so a search
								// for customer 0 does not match an unlinked contract.
								long customerNr = rs.getLong(posToTakeObject);
								Long customerNrLong = Long.valueOf(customerNr);
								if (rs.wasNull()) {
									customerNrLong = null;
								}

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerNrLong)) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerNr;
								}

							} else if (sc.getField(i).equals("customername")) {
								String customerName = rs.getString(posToTakeObject);
								if (rs.wasNull()) {
									customerName = null;
								}

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerName)) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerName;
								}

							} else {
								long dbObjAsLong;
								// For numeric filters a null column is compared as 0, so a filter
								// equal to 0 counts as matching a missing value.
								if (wantedObg instanceof Long || wantedObg instanceof Integer) {
									dbObjAsLong = rs.getLong(posToTakeObject);
									if (rs.wasNull()) {
										dbObjAsLong = 0;
									}

									if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {

										errorMsg += "\n -  " +
												getResourceBundle().getString("msgPDCustomer15") + " " +
												getDBColumnByProperty(sc.getField(i)) + ". " +
												getResourceBundle().getString("msgPDCustomer37") + " " +
												dbObjAsLong + ", " + getResourceBundle().getString("msgPDCustomer38") + " " +
												getMsgShouldBe(sc.getRelOperator(i)) + " " + wantedObg;
										noMatching = true;
									}

								} else {
									if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
										errorMsg += "\n -  " +
												getResourceBundle().getString("msgPDCustomer15") + " " +
												getDBColumnByProperty(sc.getField(i)) + ". " +
												getResourceBundle().getString("msgPDCustomer37") + " " +
												dbObj + ", " + getResourceBundle().getString("msgPDCustomer38") + " " +
												getMsgShouldBe(sc.getRelOperator(i)) + " ";
										if (wantedObg instanceof Boolean) {
											errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
										} else {
											errorMsg += wantedObg;
										}

										noMatching = true;
									}

								}

								// If this numeric or other filter matched, the missing components
								// condition is named as the possible reason, once per such filter.
								if (existsComponents && !noMatching) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgNoComponents");
								}

							}
							posToTakeObject++;
						}
					}
					if (isMasterAgreementFilter) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgMasterAgreementFilter");
					}

				} else {
					// The code itself does not exist, so no other condition is examined.
					errorMsg = "\n - " + getResourceBundle().getString("msgPDContract4");
				}

				// The warning is always thrown here, so callers get the explanation instead of an
				// empty list; it is not a ProcessCancelledException, so the generic catch hands it
				// to the handler and the method returns null.
				throw new WarningException(errorMsg, "");
			}

		} catch (ProcessCancelledException pce) {
			// do not handle exception
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return dataArray;
	}

	private void populateFlexFields(Contract contract)
			throws ServerArchipelException {
		dialogFlexFieldPDHelper.loadFlexFields(contract, "Contract");
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {

		if (propertyName.equals("code")) {
			return "CONTRACT.CODE";
		}
		if (propertyName.equals("description")) {
			return "CONTRACT.DESCRIPTION";
		}
		if (propertyName.equals("customernumber")) {
			return "C.CUSTOMERNUMBER";
		}
		if (propertyName.equals("customername")) {
			return "C.NAME";
		}
		if (propertyName.equals("startDate")) {
			return "CONTRACT.STARTDATE";
		}
		if (propertyName.equals("endDate")) {
			return "CONTRACT.ENDDATE";
		}
		if (propertyName.equals("terminationDate")) {
			return "CONTRACT.TERMINATIONDATE";
		}
		if (propertyName.equals("renegotiationDate")) {
			return "CONTRACT.RENEGOTIATIONDATE";
		}
		if (propertyName.equals("warnpriceincrease")) {
			return "CONTRACT.WARNPRICEINCREASE";
		}
		if (propertyName.equals("warndayspriceincrease")) {
			return "CONTRACT.WARNDAYSPRICEINCREASE";
		}
		if (propertyName.equals("contractType")) {
			return "CONTRACT.CONTRACTTYPE_ID";
		}
		if (propertyName.equals("contractCategory")) {
			return "CONTRACT.CATEGORY";
		}
		if (propertyName.equals("masteragreement_id")) {
			return "CONTRACT.MASTERAGREEMENT_ID";
		}
		if (propertyName.equals("customer_link_id")) {
			return "CONTRACT.CUSTOMER_LINK_ID";
		}
		if (propertyName.equals("compliancytemplate_id")) {
			return "CONTRACT.COMPLIANCYTEMPLATE_ID";
		}

		// Every property used in a search condition must appear here; an unknown one makes the
		// search fail through the generic exception handler.
		throw new IllegalArgumentException("Wrong column property name : " + propertyName);
	}

}

package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

	private PDCustomer pdCustomer;
	private PDWearerEmployment pdWearerEmployment;
	private PDFlag pdFlag;

	public List<WearerEmployment> getCollectionForWEB(boolean allCustomers, long webUserID, SelectionCriteria sc, List<Object> filters,  WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WearerEmployment> al = null;
		try {
			boolean isModuleWearerGarmentBudget = isModuleWearerGarmentBudget();
			String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, "
					+"       W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,W.FIRSTNAME, "
					+"       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, W.SEX, W.MYGENDER, W.DUMMYFORPOOL, "
					+"       W.DATEACTIVE, W.DATEINACTIVE, W.garmentsbudgetchangedate, w.customer_id, "
					+"       WEMP.DISTRIBUTIONPOINT_ID, W.FLAG_ID, W.FLAGSTARTDATE, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, "
					+"       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, "
					+"       WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, "
					+"       WEMP.LOCKER_ID, L.BANK, L.LOCKER, WEMP.EXTERNALLOCKER_ID, "
					+"      (select ll.bank from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID),\n"
					+"       (select ll.locker from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID),"
					+"       WEMP.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID, "
					+"       DIP.COSTCENTER_ID , CC.CODE, CC.DESCRIPTION ,"
					+"       GD.GARMENTDISPENSER_ID, GD.CODE, GD.DESCRIPTION,F.CODE, "+getCFsDescriptionSubSelectForWeb("WEMP.FLAG_ID", "FLAG")
					+",       WEMP.dispensecredit,WEMP.cardnumber, w.remark"
					+"      , (SELECT count(1) FROM uniqueitemnonpool uin \n"
					+"        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n"
					+"     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n"
					+"        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n"
					+"              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n"
					+" from WEAREREMPLOYMENT WEMP "
					+"      LEFT OUTER JOIN WEARERFUNCTION WF ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
					+"      LEFT OUTER JOIN LOCKER L ON WEMP.LOCKER_ID = L.LOCKER_ID "
					+"      LEFT OUTER JOIN GARMENTDISPENSER GD ON WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID "
					+"      LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID, "
					+" WEARER W, "
					+" DISTRIBUTIONPOINT DIP, "
					+" DEPARTMENT DEP"
					+", DELIVERYPOINT DP, "
					+" COSTCENTER CC "
					+" where WEMP.WEARER_ID = W.WEARER_ID and "
					+"       WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
					+"       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
					+"        AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID \n";


			// Department rights apply only when the web user has department rows for the wearer's
			// customer. Without any such rows, every department of the customer is visible.
			sqlStatement = sqlStatement + " AND (\n"
					+"       NOT EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n"
					+"                   WHERE WCUST.WEBUSER_ID = ? \n"
					+"                         AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID \n"
					+"                         AND WCUST.CUSTOMER_ID = W.CUSTOMER_ID) \n"
					+"       OR \n"
					+"       EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n"
					+"               WHERE WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
					+"                     AND WCUST.WEBUSER_ID = ? \n"
					+"                     AND WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID \n"
					+"                     AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) \n"
					+"    ) \n";

			if (allCustomers) {
				sqlStatement = sqlStatement + " AND W.CUSTOMER_ID IN (SELECT WCUST.Customer_Id FROM WEBUSERCUSTOMER WCUST WHERE WCUST.WEBUSER_ID = ?) \n";
			}

			String sqlFilters = null;
			List<Object> filterParams = new ArrayList<>();
			// A filter is a two-element list: an Integer type, then a comma-separated string.
			// Types 1 to 4 hold numeric IDs, and a token that is not a number throws
			// NumberFormatException, which is handled by the catch below. Type 5 holds sex codes.
			// Any other type adds no condition.
			if (filters != null && filters.size() == 2) {

				int type = ((Integer) filters.get(0)).intValue();
				String idLIst = (String) filters.get(1);

				List<String> tokens = splitFilterList(idLIst);
				List<Object> values = new ArrayList<>();
				if (type >= 1 && type <= 4) {
					for (String token : tokens) {
						values.add(Long.valueOf(Long.parseLong(token)));
					}
				} else if (type == 5) {
					values.addAll(tokens);
				}
				// An empty value list yields "in ( )", which is not valid SQL.
				String inList = placeholders(values.size());

				sqlFilters = "";
				if (type == 1) {
					sqlFilters += " and wf.wearerfunction_id in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 2) {
					sqlFilters += " and CC.COSTCENTER_ID in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 3) {
					sqlFilters += " and DEP.DEPARTMENT_ID in ( " + inList + ") ";
					filterParams.addAll(values);
				} else if (type == 4) {
					// The same IN list appears three times, so the values are added three times;
					// for example, 2 IDs take 6 placeholders.
					sqlFilters += " and ( WEMP.DELIVERYPOINT_ID in ( " + inList + ") or \n"
							+"       L.DELIVERYPOINT_ID in (" + inList + ") or \n"
							+"       GD.DELIVERYPOINT_ID in (" + inList + ") )";
					filterParams.addAll(values);
					filterParams.addAll(values);
					filterParams.addAll(values);
				} else if (type == 5) {
					sqlFilters += " and W.SEX in ( " + inList + ") ";
					filterParams.addAll(values);
				}
			}

			String extraWhereConditions = null;
			boolean inactiveOnly = false;
			boolean activeOnly = false;
			// Each handled condition is removed from the criteria, so getSQLWhere does not build
			// it a second time.
			if (sc != null && sc.getConditionForField("wearerInactive") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInactive");
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					// Inactive means activation lies in the future or deactivation is today or
					// earlier; both placeholders take today's date.
					extraWhereConditions += " AND ( W.DATEACTIVE > ? OR ? >= W.DATEINACTIVE) ";
					inactiveOnly = true;
				}
				if (co != null) {
					sc.removeCondition(co);
				}
			}
			if (sc != null && sc.getConditionForField("wearerActive") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerActive");
				sc.removeCondition(co);
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					// Active is the complement: activation is today or earlier and deactivation is
					// later than today.
					extraWhereConditions += " AND ( W.DATEACTIVE <= ? AND ? < W.DATEINACTIVE) ";
					activeOnly = true;
				}
				if (co != null) {
					sc.removeCondition(co);

				}
			}

			if (sc != null && sc.getConditionForField("isWearerWithOSWorkorder") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("isWearerWithOSWorkorder");
				sc.removeCondition(co);
				if (co != null && "Y".equals(co.getValue())) {
					if (extraWhereConditions == null) {
						extraWhereConditions = "";
					}
					// Restricts the result to employments that have a workorder whose status code
					// is neither 40 nor 30.
					extraWhereConditions += " and exists ( select 1 "
							+"              from workorder wo , status s "
							+"              where wo.weareremployment_link_id =  WEMP.WEAREREMPLOYMENT_ID and "
							+"                    s.status_id = wo.status_id and "
							+"                    s.statustype = 'WO' AND "
							+"                    s.CODE != '40' AND "
							+"                    s.CODE != '30' )";

				}
			}
			if (sqlFilters != null) {
				sqlStatement = sqlStatement.concat(sqlFilters);
			}
			if (extraWhereConditions != null) {
				sqlStatement = sqlStatement.concat(extraWhereConditions);
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int start = 1;

			// Placeholder order is fixed by the SQL text: two language IDs inside the flag
			// description sub-select, the two web user IDs of the department check, the optional
			// customer restriction, the filter values, the active/inactive dates, then the generic
			// criteria. Any reordering of the appended SQL must be mirrored here.
			stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
			stmt.setLong(start++, webUserID);
			stmt.setLong(start++, webUserID);
			if (allCustomers) {
				stmt.setLong(start++, webUserID);
			}
			for (Object value : filterParams) {
				if (value instanceof Long) {
					stmt.setLong(start++, ((Long) value).longValue());
				} else {
					stmt.setString(start++, (String) value);
				}
			}

			Date today = new Date(System.currentTimeMillis());
			if (inactiveOnly) {
				stmt.setDate(start++, today);
				stmt.setDate(start++, today);
			}
			if (activeOnly) {
				stmt.setDate(start++, today);
				stmt.setDate(start++, today);
			}

			if (sqlWhere != null) {
				doBindVariables(start,stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			while (rs.next()) {
				int idx = 1;
				WearerEmployment wemp = new WearerEmployment(rs.getLong(idx++));
				wemp.setSequenceNumber(rs.getShort(idx++));
				long idWearer = rs.getLong(idx++);
				Wearer wearer = null;
				// Rows for the same wearer share one Wearer object, found by a linear scan of the
				// employments collected so far; this is quadratic in the number of rows.
				Iterator it = al.iterator();
				while(it.hasNext() && wearer == null){
					WearerEmployment wemp1 = (WearerEmployment)it.next();
					if (wemp1.getWearer().getID() == idWearer) {
						wearer = wemp1.getWearer();
					}
				}
				if (wearer == null) {
					wearer = new Wearer(idWearer);
					wearer.setWearerEmployments(new ArrayList<>());
					wearer.setWearerNumber(rs.getLong(idx++));
					wearer.setFullName(rs.getString(idx++));
					wearer.setSearchName(rs.getString(idx++));
					wearer.setFirstName(rs.getString(idx++));
					wearer.setEmblemName(rs.getString(idx++));
					wearer.setCustomerEmployeeNumber(rs.getString(idx++));
					// A null SEX value makes charAt throw, and the whole query then goes to the
					// exception handler.
					wearer.setSex(rs.getString(idx++).charAt(0));
					wearer.setMyGender(rs.getString(idx++));
					wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
					wearer.setDateActive(rs.getDate(idx++));
					wearer.setDateInactive(rs.getDate(idx++));
					wearer.setGarmentsBudgetChangeDate(rs.getDate(idx++));
					wearer.setCustomer(new Customer(rs.getLong(idx++)));
					wearer.setCustomer(pdCustomer.getCustomerMinimalInfo(wearer.getCustomer().getID()));
				} else {
					// A wearer already built for an earlier employment row skips its 13 wearer
					// columns (WEARERNUMBER through customer_id), so the next read lands on
					// DISTRIBUTIONPOINT_ID. The count must match the columns read in the branch
					// above.
					idx += 13;
				}
				// Budget values are loaded with one extra query per employment, and only when both
				// the module and the customer's budget flag are on.
				if (isModuleWearerGarmentBudget && wearer.getCustomer() != null && wearer.getCustomer().isWearerGarmentsBudget()) {
					WearerEmployment we = pdWearerEmployment.loadWEBudgetInfo(wemp.getID());
					if (we != null) {
						wemp.setActualBudget(we.getActualBudget());
						wemp.setReservedBudget(we.getReservedBudget());
						wemp.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
						wemp.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
					}
				}

				wemp.setWearer(wearer);
				wearer.getWearerEmployments().add(wemp);

				wemp.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				long idFlag = rs.getLong(idx++);
				if (!rs.wasNull()) {
					Flag flag = new Flag(idFlag);
					wemp.setFlag(flag);
					pdFlag.loadInfo(flag);
				}
                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
					wemp.setFlagStartDate(null);
                } else {
					wemp.setFlagStartDate(date);
                }
				wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				wemp.getDistributionPoint().setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
				wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

				wemp.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
				wemp.getWearerFunction().setCode(rs.getString(idx++));
				wemp.getWearerFunction().setDescription(rs.getString(idx++));

				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wemp.setLocker(new Locker(id));
					wemp.getLocker().setBank(rs.getString(idx++));
					wemp.getLocker().setLocker(rs.getString(idx++));
				} else {
					// Bank and locker columns are skipped when the locker is absent, keeping the
					// column index aligned.
					idx += 2;
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wemp.setExternalLocker(new Locker(id));
					wemp.getExternalLocker().setBank(rs.getString(idx++));
					wemp.getExternalLocker().setLocker(rs.getString(idx++));
				} else {
					idx += 2;
				}

				// delivery point: employment first, then locker, then garment dispenser
				long delPointID = rs.getLong(idx++);
				if (rs.wasNull()) {
					delPointID = rs.getLong(idx++);
					if (rs.wasNull()) {
						delPointID = rs.getLong(idx++);
					} else {
						idx++;
					}
				} else {
					idx += 2;
				}
				wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
				// A failure while loading delivery point details is logged only, so the row is
				// still returned.
				try {
					genericLoadInfo(wemp.getDeliveryPoint());
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}

				long ccID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					CostCenter cc = new CostCenter(ccID);
					cc.setCode(rs.getString(idx++));
					cc.setDescription(rs.getString(idx++));
					wemp.getDistributionPoint().setCostCenter(cc);
				} else {
					idx += 2;
				}

				long gdID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					GarmentDispenser gd = new GarmentDispenser(gdID);
					gd.setCode(rs.getString(idx++));
					gd.setDescription(rs.getString(idx++));
					wemp.setGarmentDispenser(gd);
				} else {
					idx += 2;
				}

				// The flag code and description columns are read only when the flag ID was not
				// null. The description is stored under the web user's language, matching the
				// first bound language ID.
				if (wemp.getFlag() != null) {
					wemp.getFlag().setCode(rs.getString(idx++));
					DescriptionObject descObj = new DescriptionObject();
					descObj.setLanguage(new Language(webLanguagesDTO.getWebUserLanguageID()));
					descObj.setDescription(rs.getString(idx++));
					wemp.getFlag().addDescription(descObj);
				} else {
					idx += 2;
				}
				wemp.setDispenseCredit(rs.getInt(idx++));
				wemp.setCardNumber(rs.getString(idx++));
				wearer.setRemark(rs.getString(idx++));
				// A wearer employment counts as having items if it has non-pool unique items or
				// non-unique inventory items.
				long noOfUniqueItems =  rs.getLong(idx++);
				if (rs.wasNull()) noOfUniqueItems = 0;
				long noOfNonUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) noOfNonUniqueItems = 0;
				wemp.setExistUniqueItemNonPool(noOfUniqueItems > 0 || noOfNonUniqueItems > 0);

				// The main customer delivery point is set only for customers that have a sort
				// customer; a non-positive ID means there is none.
				if (wemp != null && wearer.getCustomer().getSortCustomer() != null) {
					long mainCustDelPoint = pdWearerEmployment.getMainCustomerDeliveryPointID(wemp.getID());
					if (mainCustDelPoint > 0) {
						wemp.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
					} else {
						wemp.setMainCustDeliveryPoint(null);
					}
				}
				if (al.add(wemp) == false) {
					break;
				}
			}
		} catch (Exception e) {
			// After a handled exception the method returns null when the failure came before the
			// list was created, or otherwise the rows read so far.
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

	public ArrayList getCollectionForWEBCombo(long customerID, long webUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try {
			String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME from WEARER W where W.CUSTOMER_ID = ? ";
			// A webUserID of -1 means no department restriction. Otherwise a wearer is listed only
			// when one of its employments belongs to a department assigned to this web user for
			// the customer.
			if (webUserID != -1) {
				sqlStatement = sqlStatement + " and exists (select * "
						+"from WEAREREMPLOYMENT WEMP, "
						+"DISTRIBUTIONPOINT DIP, "
						+"WEBUSERDEPARTMENT WDEP, "
						+"WEBUSERCUSTOMER WCUST, "
						+"wearer ww "
						+"where WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
						+"DIP.DEPARTMENT_ID = WDEP.DEPARTMENT_ID and "
						+"ww.wearer_id = wemp.wearer_id and "
						+"ww.wearer_id = w.wearer_id and "
						+"WCUST.WEBUSER_ID = ? and "
						+"WCUST.CUSTOMER_ID = W.CUSTOMER_ID and "
						+"WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
			}
			sqlStatement = sqlStatement + "order by W.WEARERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (webUserID != -1) {
				stmt.setLong(2, webUserID);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint, not the row count.
			al = new ArrayList<Wearer>(rs.getFetchSize());

			while (rs.next()) {
				Wearer wearer = new Wearer(rs.getLong(1));
				wearer.setWearerNumber(rs.getLong(2));
				wearer.setFullName(rs.getString(3));
				wearer.setSearchName(rs.getString(4));
				al.add(wearer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
 		}
		return al;
	}

	/**
	 * Splits on commas, trims each token and strips one pair of surrounding single quotes. For
	 * example, " 'M', F" gives M and F. Empty tokens are kept.
	 */
	private static List<String> splitFilterList(String idList) {
		List<String> values = new ArrayList<>();
		for (String token : idList.split(",")) {
			String value = token.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Returns count question marks joined by commas; for example, 3 gives "?,?,?" and 0 gives an
	 * empty string.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}

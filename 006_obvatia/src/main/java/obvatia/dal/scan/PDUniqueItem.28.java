package obvatia.dal.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of unique items: end-date recalculation for rentals, sort address and chip-code lookups,
 * and queries for garment flags and unique item identifiers.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	private PDSizeDefinition pdSizeDefinition;

	/**
	 * This method is used to recalculate the end date of full rent for the articles/garments that are issued on rent.
	 * The search can be limited by customer number, product code, size code and last issue date ranges;
	 * every item whose end date changes is passed to the given procedures.
	 */
	public void recalculateEndDateForRent(long minCustomer, long maxCustomer,
										  String minProduct, String maxProduct,
										  String minSize, String maxSize, Date minDate,
										  Date maxDate, long residualValuesSchemeID,
										  RecalculateEndDateForRentProcedures procedures) throws ServerArchipelException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// prepare the SQL statement
		try {
			con = Transaction.getConnection();
			// Both candidate end dates are selected. Column 4 is last issue + weeks*7 - days in
			// circulation at the previous issue, and column 5 is last issue + weeks*7. Example:
			// issued on day 0, 10 weeks, 14 days previously in circulation gives day 56 or day 70.
			// The row reader picks one by the end date method.
			String sqlStatement = "select uifi.uniqueitem_id, " +
					"       uifi.enddatefullrent, " +
					"       (coalesce((select plpc.endrentdatemethod\n" +
					"                  from productlistpercustomer plpc\n" +
					"                 where customer_id = w.customer_id\n" +
					"                   and product_id = ui.product_id\n" +
					"                   and sizedefinition_id = ui.sizedefinition_id\n" +
					"                   and finishingmethod_id = ui.finishingmethod_id\n" +
					"                   and plpc.dateactive <= ?\n" +
					"                   and plpc.dateinactive >= ?),\n" +
					"                (select plpc.endrentdatemethod\n" +
					"                   from productlistpercustomer plpc\n" +
					"                  where customer_id = w.customer_id\n" +
					"                    and product_id = ui.product_id\n" +
					"                    and sizedefinition_id = ? \n" +
					"                    and finishingmethod_id = ui.finishingmethod_id\n" +
					"                    and plpc.dateactive <= ?\n" +
					"                    and plpc.dateinactive >= ?))) as endrentdatemethod, " +
					" trunc(uifi.lastissuedate) + rvs.calculationweeks * 7 - uifi.daysincircprevissue, " +
					" trunc(uifi.lastissuedate) + rvs.calculationweeks * 7," +
					"       c.customernumber, " +
					"       w.wearernumber, " +
					"       p.code, " +
					"       s.code, " +
					"       fm.code, " +
					"       ui.primaryid " +
					"  from uniqueitem          ui, " +
					"       uniqueitemnonpool   uinp, " +
					"       uniqueitemfixedinfo uifi, " +
					"       weareremployment    we, " +
					"       wearer              w, " +
					"       customer            c, " +
					"       product             p, " +
					"       sizedefinition      s, " +
					"       finishingmethod     fm, " +
					"       residualvaluescheme rvs " +
					" where uinp.uniqueitem_id = ui.uniqueitem_id " +
					"   and uifi.uniqueitem_id = ui.uniqueitem_id " +
					"   and uinp.weareremployment_id = we.weareremployment_id " +
					"   and we.wearer_id = w.wearer_id " +
					"   and ui.product_id = p.product_id " +
					"   and ui.sizedefinition_id = s.sizedefinition_id " +
					"   and ui.finishingmethod_id = fm.finishingmethod_id " +
					"   and w.customer_id = c.customer_id " +
					"   and (c.defaultbusinessunit_id = ? " +
					"        or exists (select ca.customer_id " +
					"                     from customeractivities ca " +
					"                    where ca.customer_id = c.customer_id " +
					"                      and ca.processbusinessunit_id = ?)) " +
					"   and rvs.residualvaluescheme_id = ";

			// A positive scheme ID forces one residual value scheme for all items. Zero or a
			// negative value takes the scheme from the customer's product list instead, with the
			// same fallback to the "*" size as the end date method.
			if (residualValuesSchemeID > 0) {
				sqlStatement = sqlStatement + "?";
			} else {
				sqlStatement = sqlStatement + "       (coalesce((select plpc.residualvaluescheme_id " +
						"                    from productlistpercustomer plpc " +
						"                   where customer_id = w.customer_id " +
						"                     and product_id = ui.product_id " +
						"                     and sizedefinition_id = ui.sizedefinition_id " +
						"                     and finishingmethod_id = ui.finishingmethod_id " +
						"                     and plpc.dateactive <= ? " +
						"                     and plpc.dateinactive >= ? " +
						"                  ), " +
						"                  (select plpc.residualvaluescheme_id " +
						"                     from productlistpercustomer plpc " +
						"                    where customer_id = w.customer_id " +
						"                      and product_id = ui.product_id " +
						"                      and sizedefinition_id = ? " +
						"                      and finishingmethod_id = ui.finishingmethod_id " +
						"                      and plpc.dateactive <= ? " +
						"                      and plpc.dateinactive >= ? " +
						"                    ))) ";

			}

			// Each range is applied only when its minimum is given (-1 for the customer, null for
			// the others). The maximum is then bound as is, so callers must pass both bounds
			// together.
			if (minCustomer != -1) {
				sqlStatement = sqlStatement + " and c.customernumber >= ? " +
						" and c.customernumber <= ? ";
			}
			if (minProduct != null) {
				sqlStatement = sqlStatement + " and p.code >= ? " +
						" and p.code <= ? ";
			}
			if (minSize != null) {
				sqlStatement = sqlStatement + " and s.code >= ? " +
						" and s.code <= ? ";
			}
			if (minDate != null) {
				sqlStatement = sqlStatement + " and uifi.lastissuedate >= ? " +
						" and uifi.lastissuedate <= ? ";
			}

			long sizeStarID = pdSizeDefinition.getSizeStarID();

			stmt = con.prepareStatement(sqlStatement);
			Date currentDate = Date.valueOf(LocalDate.now());
			int index = 1;
			// Placeholders must be bound in the exact order they appear in the SQL. First the four
			// for the end-rent-method coalesce, then the two business unit IDs, then the residual
			// value scheme part, then the optional ranges. Adding a condition in the SQL without
			// moving its binding here shifts every later parameter.
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, sizeStarID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			if (residualValuesSchemeID > 0)
				stmt.setLong(index++, residualValuesSchemeID);
			else {
				stmt.setDate(index++, currentDate);
				stmt.setDate(index++, currentDate);
				stmt.setLong(index++, sizeStarID);
				stmt.setDate(index++, currentDate);
				stmt.setDate(index++, currentDate);
			}

			if (minCustomer != -1) {
				stmt.setLong(index++, minCustomer);
				stmt.setLong(index++, maxCustomer);
			}
			if (minProduct != null) {
				stmt.setString(index++, minProduct);
				stmt.setString(index++, maxProduct);
			}
			if (minSize != null) {
				stmt.setString(index++, minSize);
				stmt.setString(index++, maxSize);
			}
			if (minDate != null) {
				stmt.setDate(index++, minDate);
				stmt.setDate(index++, maxDate);
			}
			// execute the statement and handle the results
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint, not the number of rows the query returns.
			procedures.writeHeaderInformationoLogFile(rs.getFetchSize());
			UniqueItemNonPool ui;
			while (rs.next()) {
				index = 1;
				ui = new UniqueItemNonPool(rs.getLong(index++));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
				// the current end date is kept in the last issue date to compare it with the new one
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
				int endDateRentMethod = rs.getInt(index++);
				// Method 0, or a null method read as 0 by getInt, skips column 4 and uses column
				// 5. Any other value uses column 4 and skips column 5. Both branches must advance
				// the index past both columns so the following columns line up.
				if (endDateRentMethod == 0) { //End date = last issue + # weeks
					index++;
					ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
				} else { //End date = last issue + # weeks - days in circulation at the previous issue
					ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
					index++;
				}
				// Only items whose end date really changes are completed and handed to the
				// procedures. The remaining columns are read only in this case, which is fine
				// because index keeps counting from the same position.
				if (ui.getUniqueItemFixedInfo().getEndDateFullRent() != null
						&& 0 != ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getLastIssueDate(),
						ui.getUniqueItemFixedInfo().getEndDateFullRent())) {
					ui.setProduct(new Product());
					ui.setSizeDefinition(new SizeDefinition());
					ui.setFinishingMethod(new FinishingMethod());
					ui.setWearerEmployment(new WearerEmployment());
					ui.getWearerEmployment().setWearer(new Wearer());
					ui.getWearerEmployment().getWearer().setCustomer(new Customer());
					ui.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(index++));
					ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
					ui.getProduct().setCode(rs.getString(index++));
					ui.getSizeDefinition().setCode(rs.getString(index++));
					ui.getFinishingMethod().setCode(rs.getString(index++));
					ui.setPrimaryID(rs.getString(index++));
					procedures.processOneUniqueItem(ui);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public String getSortAdressForUniqueItem(long uniqueItemID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sortAdress = "";
		Date data = Date.valueOf(LocalDate.now());
		long sizestar_id = -1;

		try {
			// If the "*" size cannot be found, -1 is used, so the fallback branch of the size
			// match never matches.
			sizestar_id = HelperService.getIDByCode("SIZEDEFINITION",
					"CODE", "SIZEDEFINITION_ID", "*");
		} catch (Exception e) {
			sizestar_id = -1;
		}
		// IDs of the statuses the unique item may have
		long statusInCirc = getStatusInCirculationID();
		long statusAssigned = getStatusAssignedID();

		try {
			con = Transaction.getConnection();
			// The first branch finds pool items through their distribution point and only while
			// the item is in circulation. The second finds items through the wearer and also
			// accepts the assigned status. Only the first row returned is used.
			String sqlStatement = "select sa.sortaddress, ui.primaryid\n" +
					"from uniqueitem ui join businessunit bu on bu.businessunit_id=ui.businessunit_id, distributionpoint dp, department dep, " +
					" productlistpercustomer plpc,\n" +
					"     sortaddressperprodpercust sa, status s\n" +
					"where ui.distributionpoint_id =dp.distributionpoint_id\n" +
					"      and dp.department_id = dep.department_id\n" +
					"      and dep.customer_id = plpc.customer_id\n" +
					"      and bu.plant_id=sa.plant_id      " +
					"and ui.status_id=s.status_id\n" +
					"      and (plpc.sizedefinition_id = ui.sizedefinition_id or plpc.sizedefinition_id = ?)\n" +
					"      and plpc.finishingmethod_id = ui.finishingmethod_id\n" +
					"      and plpc.product_id = ui.product_id\n" +
					"      and plpc.productlistpercustomer_id =sa.productlistpercustomer_id\n" +
					"      and plpc.dateactive <= ?\n" +
					"      and plpc.dateinactive  >= ?\n" +
					"      and ui.status_id = ?\n" +
					"      and ui.uniqueitem_id = ?\n" +
					"union\n" +
					"select sa.sortaddress, u.primaryid\n" +
					"from uniqueitemnonpool un , weareremployment we, wearer w,  productlistpercustomer plpc,\n" +
					"     sortaddressperprodpercust sa, uniqueitem u join businessunit bu on bu.businessunit_id=u.businessunit_id,status s\n" +
					"where sa.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
					"      and plpc.customer_id = w.customer_id \n" +
					"      and w.wearer_id = we.wearer_id\n" +
					"      and bu.plant_id=sa.plant_id      " +
					"and u.status_id=s.status_id\n" +
					"      and un.weareremployment_id = we.weareremployment_id\n" +
					"      and un.uniqueitem_id =u.uniqueitem_id\n" +
					"      and (plpc.sizedefinition_id = u.sizedefinition_id or plpc.sizedefinition_id = ?)\n" +
					"      and plpc.finishingmethod_id = u.finishingmethod_id\n" +
					"      and plpc.product_id = u.product_id\n" +
					"      and plpc.dateactive <= ?\n" +
					"      and plpc.dateinactive  >= ?\n" +
					"      and (u.status_id = ? or u.status_id = ?)\n" +
					"      and u.uniqueitem_id = ?";

			// Binding order follows the two union branches: size, dates, status and item for the
			// first, then size, dates, both statuses and item for the second.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizestar_id);
			stmt.setDate(2, data);
			stmt.setDate(3, data);
			stmt.setLong(4, statusInCirc);
			stmt.setLong(5, uniqueItemID);
			stmt.setLong(6, sizestar_id);
			stmt.setDate(7, data);
			stmt.setDate(8, data);
			stmt.setLong(9, statusInCirc);
			stmt.setLong(10, statusAssigned);
			stmt.setLong(11, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sortAdress = rs.getString(1);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure null is returned. This is different from the empty string, which means no
			// sort address was found.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sortAdress;
	}

	/**
	 * This method is used to calculate the number of chips that must be assigned for a specific work order
	 *
	 */
	public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long noOfChips = 0;
		// prepare the SQL statement
		try {
			con = Transaction.getConnection();
			// This counts only the items issued by the work order whose primary ID equals one of
			// their secondary IDs.
			String sqlStatement = "select count(ui.uniqueitem_id) \n" +
					"from uniqueitem ui, uniqueitemfixedinfo uif, secondaryuniqueitem sui \n" +
					"where ui.uniqueitem_id = uif.uniqueitem_id \n" +
					"      and ui.uniqueitem_id = sui.uniqueitem_id \n" +
					"      and uif.issuedbyworkorder_id = ? \n" +
					"      and ui.primaryid = sui.secondaryid ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			// execute the statement and handle the results
			rs = stmt.executeQuery();
			if (rs.next()) {
				noOfChips = rs.getLong(1);
			}

		} catch (Exception ex) {
			// A failed query is handled and the method returns 0, the same as when no chips are
			// counted.
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfChips;
	}

	/**
	 * Returns false when the ID code is already used as a primary ID in the business unit, and
	 * true otherwise. A failed query also leaves true.
	 */
	public boolean validateChipCodeForAssignChipCodeScan(
			long businesUnitID, String IDCode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean chipCodeOk = true;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select ui.uniqueitem_id from uniqueitem ui \n" +
					"where ui.businessunit_id = ? and ui.primaryid = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businesUnitID);
			stmt.setString(2, IDCode);
			// execute the statement and handle the results
			rs = stmt.executeQuery();
			if (rs.next()) {
				chipCodeOk = false;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return chipCodeOk;

	}

	/**
	 * This method is used to select the UniqueItems with status code 20 or 30 which belong to the
	 * wearer employment, optionally limited to a wearer inventory and to one unique item (when different from -1).
	 * If items with a non-transferable automatic flag are found, the list starts with FALSE followed by those items;
	 * otherwise it starts with TRUE followed by the items with their flags, and it is empty when nothing is found.
	 */
	public ArrayList getUniqueGarmentsFlagsPerWearer(long wearerID,
													 short emplSeqNr,
													 WearerInventory wi,
													 long checkUniqueItemID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null, stmtFlag = null;
		ResultSet rs = null, rsFlag = null;
		ArrayList ar = new ArrayList();
		ArrayList result = null;
		ArrayList flags = null;
		String sqlfrom = "  FROM UNIQUEITEM A,\n" +
				"  UNIQUEITEMNONPOOL C,\n" +
				"  WEAREREMPLOYMENT E, STATUS, UNIQUEITEMFLAG UF\n";

		// AND binds tighter than OR, so this condition is read as code 20, or code 30 with status
		// type 'UI'. The status type is only checked for code 30.
		String sqlwhere = " where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
				"   AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID\n" +
				"   AND A.STATUS_ID = STATUS.STATUS_ID\n" +
				"   AND (STATUS.CODE = 20 OR STATUS.CODE = 30 " +
				"       AND STATUS.STATUSTYPE= 'UI' )\n" +
				"   AND A.UNIQUEITEM_ID = UF.UNIQUEITEM_ID\n" +
				"   AND E.WEARER_ID = ?\n" +
				"   AND E.SEQUENCENUMBER = ?\n" +
				(wi != null ? "   AND C.WEARERINVENTORY_ID = ?\n" : " ");
		// prepare the SQL statement
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DISTINCT A.UNIQUEITEM_ID, A.PRIMARYID \n" +
					sqlfrom +
					", AUTOMATICFLAG AF" +
					sqlwhere +
					"   AND UF.FLAG_ID = AF.FLAG_ID\n" +
					"   AND AF.TRANSFERABLE = 'N' " +
					(checkUniqueItemID != -1 ? " AND A.UNIQUEITEM_ID = ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerID);
			stmt.setShort(idx++, emplSeqNr);
			if (wi != null)
				stmt.setLong(idx++, wi.getID());
			if (checkUniqueItemID != -1)
				stmt.setLong(idx++, checkUniqueItemID);
			// execute the statement and handle the results
			rs = stmt.executeQuery();
			UniqueItemNonPool u;
			// The first row is consumed by this check, so it is added before the loop reads the
			// remaining rows.
			if (rs.next()) { // items with a non-transferable automatic flag
				if (result == null) result = new ArrayList();
				ar.add(Boolean.FALSE);
				u = new UniqueItemNonPool(rs.getLong(1));
				u.setPrimaryID(rs.getString(2));
				result.add(u);
				while (rs.next()) {
					u = new UniqueItemNonPool(rs.getLong(1));
					u.setPrimaryID(rs.getString(2));
					result.add(u);
				}
				ar.addAll(result);
				return ar;
			} else {  // otherwise the items with their flags
				UniqueItemNonPool ui = null;
				// Rows are ordered by item ID, so flags are grouped by item. An item is closed off
				// when the ID changes, and the last item is added after the loop. The -1 sentinel
				// marks that no item has been seen yet.
				UniqueItemNonPool prev = new UniqueItemNonPool(-1);
				String sqlstatementFlags = "SELECT A.UNIQUEITEM_ID, A.PRIMARYID, f.transfer, f.flag_id, AF.Deletable\n" +
						sqlfrom +
						" left outer join " +
						" AUTOMATICFLAG AF on (UF.FLAG_ID = AF.FLAG_ID and AF.TRANSFERABLE = 'Y'), FLAG F\n" +
						sqlwhere +
						"   AND UF.FLAG_ID = F.FLAG_ID\n" +
						(checkUniqueItemID != -1 ? " AND A.UNIQUEITEM_ID = ? " : "") +
						"   order by 1";

				stmtFlag = con.prepareStatement(sqlstatementFlags);
				int index = 1;
				stmtFlag.setLong(index++, wearerID);
				stmtFlag.setShort(index++, emplSeqNr);
				if (wi != null)
					stmtFlag.setLong(index++, wi.getID());
				if (checkUniqueItemID != -1)
					stmtFlag.setLong(index++, checkUniqueItemID);
				// execute the statement and handle the results
				rsFlag = stmtFlag.executeQuery();

				while (rsFlag.next()) {
					if (result == null) result = new ArrayList();
					ui = new UniqueItemNonPool(rsFlag.getLong(1));
					ui.setPrimaryID(rsFlag.getString(2));
					if (ui.getID() != prev.getID()) {
						if (prev.getID() != -1) {
							prev.setAllUniqueItemFlags(flags);
							result.add(prev);
						}
						flags = new ArrayList();
					}
					Flag fl = new Flag(rsFlag.getLong(4));
					fl.setTransfer(rsFlag.getInt(3));

					// A null Deletable means no transferable automatic flag is joined, so it is
					// treated as a flag that cannot be selected. Otherwise only 'Y' makes it not
					// selectable.
					String deletable = rsFlag.getString(5);
					if (!rsFlag.wasNull()) {
						fl.setAutoNotSelectableFlag("Y".equals(deletable));
					} else {
						fl.setAutoNotSelectableFlag(true);
					}

					flags.add(fl);
					prev = ui;
				}
				if (prev.getID() != -1) {
					prev.setAllUniqueItemFlags(flags);
					result.add(prev);
				}
				if (result != null && result.isEmpty() == false) {
					ar.add(Boolean.TRUE);
					ar.addAll(result);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Null on failure, so callers can tell an error apart from the empty list returned
			// when nothing is found.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(rsFlag, stmtFlag);
		}
		return ar;
	}

	/**
	 * This method is used to get the ID of the unique item whose remark field matches the given code
	 * in the current business unit.
	 *
	 * @param codeID the code compared with the uppercased remark field of the unique item
	 * @return the unique item ID, or -1 when none is found
	 */
	public long getUniqueItemAMM(String codeID) throws ServerArchipelException {

		// The -1, -1 arguments select the lookup on the remark only, which returns the smallest
		// matching ID.
		UniqueItemFixedInfo uniqueItem = null;
		try {
			uniqueItem = getUniqueItemAMM(codeID, -1, -1);
			if (uniqueItem == null) {
				return -1;
			}
			return uniqueItem.getID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1;
		}
	}

	/**
	 * This method is used to get the unique item whose remark field matches the given code in the current
	 * business unit; when both customer number and wearer number are given (not -1) the item must also
	 * belong to that wearer of that customer.
	 *
	 * @param codeID   the code compared with the uppercased remark field of the unique item
	 * @param custNr   customer number, or -1
	 * @param wearerNr wearer number, or -1
	 * @return UniqueItemFixedInfo holding the unique item ID, or null when none is found
	 */
	public UniqueItemFixedInfo getUniqueItemAMM(String codeID,
												long custNr,
												long wearerNr) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long uniqueID = 0;
		String sqlStatement;

		try {
			con = Transaction.getConnection();
			// The wearer-specific query is used only when both numbers are given. If either one is
			// -1, the lookup covers the whole business unit.
			if (custNr != -1 && wearerNr != -1) {

				sqlStatement = "SELECT uif.UNIQUEITEM_ID \n" +
						"  FROM uniqueitemfixedinfo uif, uniqueitem ui, " +
						" UNIQUEITEMNONPOOL UINP,    \n" +
						"       WEAREREMPLOYMENT WE, " +
						" WEARER W, CUSTOMER_LINK CL  \n" +
						" where       Upper(uif.remark) = ? \n" +
						"   and uif.uniqueitem_id = ui.uniqueitem_id and\n" +
						"   uinp.uniqueitem_id =   ui.uniqueitem_id and \n" +
						"   UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID  and\n" +
						"   WE.WEARER_ID = W.WEARER_ID and w.wearernumber = ? and\n" +
						"   CL.CUSTOMER_ID = W.CUSTOMER_ID and\n" +
						"   cl.customernumber =? and \n" +
						"   ui.businessunit_id = ?  order by uif.UNIQUEITEM_ID  ";

			} else
				sqlStatement = "select min( uif.uniqueitem_id) from uniqueitemfixedinfo uif, uniqueitem ui  \n" +
						"  where uif.uniqueitem_id = ui.uniqueitem_id\n" +
						"  and Upper(uif.remark) = ? \n" +
						"  and ui.businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			if (custNr != -1 && wearerNr != -1) {
				// The placeholder order here is code, wearer number, customer number, business
				// unit. This differs from the parameter order of the method.
				stmt.setString(1, codeID);
				stmt.setLong(2, wearerNr);
				stmt.setLong(3, custNr);
				stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setString(1, codeID);
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			}
			// execute the statement and handle the results
			rs = stmt.executeQuery();

			//choose the UI with the smallest id if there is more than one record
			UniqueItemFixedInfo uif;
			if (custNr == -1 || wearerNr == -1) {
				if (rs.next()) {
					uniqueID = rs.getLong(1);
					// min() always returns one row, with a null value when nothing matches.
					// getLong turns that null into 0, so the > 0 test is what detects that nothing
					// was found.
					if (uniqueID > 0) {
						uif = new UniqueItemFixedInfo(uniqueID);
						return uif;
					}
				}
				return null;
			} else {  // first matching item of the wearer
				long uiID = -1;
				// Rows are ordered by ID, so the first row is the smallest matching ID.
				if (rs.next()) {
					uif = new UniqueItemFixedInfo();
					uiID = rs.getLong(1);
					uif.setID(uiID);
				} else
					return null;
				return uif;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}

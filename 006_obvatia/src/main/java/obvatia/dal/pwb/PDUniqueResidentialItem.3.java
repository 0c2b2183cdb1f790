package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate <UniqueResidentialItem> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private static String getSQLUpdate() {
		return "update UNIQUERESIDENTIALITEM set " +
		"BUSINESSUNIT_ID = ?, PRIMARYID = ?, SEQUENCENUMBER = ?," +
		" CLIENT_ID = ?, PRINTDATE = ?, STATUS_ID = ?," +
		" STATUSCHANGEDATE = ?, LASTSTATUS_ID = ?, STAY_ID = ?," +
		" LASTSTAYDATE = ?, LASTSTAY_ID = ?, LASTINSCANDATE = ?," +
		" LASTOUTSCANDATE = ?, LASTREWASHDATE = ?, LASTREPAIRDATE = ?," +
		" NUMBEROFWASHES = ?, NUMBEROFREPAIRS = ?, " +
		" NUMBEROFREWASHES = ?, LASTCHANGEDATE = ?, REMARK = ?, PRICE = ?, " +
		" SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? for update ";
	}

	public long getUniqueResidentialItemID(String barcodeStr)
	throws ServerArchipelException {
		return getUniqueResidentialItemID(barcodeStr, true);
		}

	public long getUniqueResidentialItemID(
		String barcodeStr, boolean checkBusinessUnit) 
		throws ServerArchipelException {
		return getUniqueResidentialItemID(
			barcodeStr, checkBusinessUnit, true, true);
		}


	public long getUniqueResidentialItemID(
		String barcodeStr, 
		boolean checkBusinessUnit,
		boolean checkForPrimaryID,
		boolean checkForSecondaryID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		boolean hasINTERNALCALC =
			systemSettingsAndModulesMgr
				.hasModule(ABSModules.INTERNALCALC);

		try {
			// Parameter order in every branch: 1 is the barcode; 2 is the current business unit,
			// only when checkBusinessUnit is true; 3 is the same unit again, only when
			// INTERNALCALC is also on. The binding below must keep this order in step with the
			// chosen SQL text.
			if (checkForPrimaryID) {
				if (hasINTERNALCALC && checkBusinessUnit) {
					sqlStatement =
						"SELECT URI.UNIQUERESIDENTIALITEM_ID" +
						"   FROM UNIQUERESIDENTIALITEM URI, CLIENT C" +
						"  WHERE URI.PRIMARYID = ?" +
						"    AND URI.CLIENT_ID = C.CLIENT_ID" +
						"    AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID" +
						"           FROM CUSTOMERACTIVITIES           CA," +
						"                PRODUCTGROUP                 PG," +
						"                PRODUCT                      P," +
						"                UNIQUERESIDENTIALITEMPRODUCT URIP" +
						"          WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID" +
						"            AND CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
						"            AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
						"            AND P.PRODUCT_ID = URIP.PRODUCT_ID" +
						"            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR" +
						"                CA.INTERNALPROCESSINGBU_ID = ?)) ";

				} else {
					sqlStatement =
						"SELECT URI.UNIQUERESIDENTIALITEM_ID" +
						" FROM UNIQUERESIDENTIALITEM URI" +
						" WHERE URI.PRIMARYID = ? ";
					if (checkBusinessUnit) {
						sqlStatement += " AND URI.BUSINESSUNIT_ID = ? ";
					}
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, barcodeStr);
				if (checkBusinessUnit) {
					// With INTERNALCALC on, the unit is bound twice because the EXISTS clause
					// matches it against either PROCESSBUSINESSUNIT_ID or INTERNALPROCESSINGBU_ID.
					// Without the module, the plain query has only two markers.
					stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
					if (hasINTERNALCALC) {
						stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				// Only the first matching row is used. If a barcode matches several items, which
				// ID comes back is up to the database, since the query has no ORDER BY.
				if (rs.next()) {
					return rs.getLong(1);
					}
				// Closed here because stmt and rs are reassigned for the secondary lookup below.
				// The finally block only closes the last pair.
				DbUtils.close(rs, stmt);
			}

			// A primary hit has already returned, so reaching this point means no primary match.
			// -1 is the "not found" value for every path.
			if (!checkForSecondaryID) {
				return -1;
				}
			// Same as the primary search, but it resolves the barcode through
			// SECONDARYIDRESIDENTIALITEM. It falls back to this table when PRIMARYID did not
			// match, or checks it alone when checkForPrimaryID is false.
			if (hasINTERNALCALC && checkBusinessUnit) {
				sqlStatement = 
					"SELECT SRI.UNIQUERESIDENTIALITEM_ID" +
					"   FROM SECONDARYIDRESIDENTIALITEM SRI," +
					" UNIQUERESIDENTIALITEM URI," +
					" CLIENT C" +
					"  WHERE SRI.SECONDARYID = ?" +
					"    AND SRI.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID" +
					"    AND URI.CLIENT_ID = C.CLIENT_ID" +
					"    AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID" +
					"           FROM CUSTOMERACTIVITIES           CA," +
					"                PRODUCTGROUP                 PG," +
					"                PRODUCT                      P," +
					"                UNIQUERESIDENTIALITEMPRODUCT URIP" +
					"          WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID" +
					"            AND CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
					"            AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
					"            AND P.PRODUCT_ID = URIP.PRODUCT_ID" +
					"            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR" +
					"                CA.INTERNALPROCESSINGBU_ID = ?))";
			} else {
				sqlStatement =
					"SELECT SRI.UNIQUERESIDENTIALITEM_ID" +
					" FROM SECONDARYIDRESIDENTIALITEM SRI" +
					" WHERE SRI.SECONDARYID = ? ";
				if (checkBusinessUnit) {
					sqlStatement += " AND SRI.BUSINESSUNIT_ID = ? ";
					}
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcodeStr);
			if (checkBusinessUnit) {
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
				if (hasINTERNALCALC) {
					stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					}
				}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
				}
			else {
				return -1;
				}
		} catch (Exception e) {
			// The handler may rethrow; if it returns, the method falls through to the -1 below.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns "ERROR" when the barcode is unknown for the customer under either primary or
	 * secondary ID. It returns the code of a linked product when one exists, and an empty string
	 * when the item exists but has no product link.
	 */
	public String checksForImportProdAssign(
		String barcodeStr, long custID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		String sqlStatement = "";
		String msgResult = "";

		try {
			//checks if the barcode exists on db for this customer
			sqlStatement = " SELECT UNIQUERESIDENTIALITEM_ID " +
				"FROM UNIQUERESIDENTIALITEM U, " + 
				" CLIENT CL " +
				"  WHERE U.PRIMARYID = ? AND " +
				"  U.CLIENT_ID  = CL.CLIENT_ID " +
				" AND  CL.CUSTOMER_ID  = ? " +
 				"  UNION " +
 				"   SELECT S.UNIQUERESIDENTIALITEM_ID FROM" + 
				" SECONDARYIDRESIDENTIALITEM S, " +
				"  UNIQUERESIDENTIALITEM UR, " +
				" CLIENT CL " +
				"  WHERE S.SECONDARYID = ? AND " + 
				"  S.UNIQUERESIDENTIALITEM_ID = UR.UNIQUERESIDENTIALITEM_ID AND " +
				"  UR.CLIENT_ID = CL.CLIENT_ID " +
				"  AND CL.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcodeStr);
			stmt.setLong(2, custID);
			stmt.setString(3, barcodeStr);
			stmt.setLong(4, custID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// This second query matches on PRIMARYID only and is not filtered by customer. A
				// barcode found only as a secondary ID therefore yields "".
				sqlStatement =  " SELECT UI.UNIQUERESIDENTIALITEM_ID, P.CODE FROM UNIQUERESIDENTIALITEM UI, " +
					" UNIQUERESIDENTIALITEMPRODUCT UIP " +
					" , PRODUCT P " +
					" WHERE UI.UNIQUERESIDENTIALITEM_ID = UIP.UNIQUERESIDENTIALITEM_ID AND " +
					" UI.PRIMARYID = ? AND P.PRODUCT_ID = UIP.PRODUCT_ID ";

				stmt2 = con.prepareStatement(sqlStatement);
				stmt2.setString(1, barcodeStr);
				rs2 = stmt2.executeQuery();
				if (rs2.next()) {
					msgResult =  rs2.getString(2);
					return msgResult;
					}	
				return msgResult;
				}
			return "ERROR";
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "ERROR";
		} finally {
			// rs2 and stmt2 are closed by hand because they belong to a second statement. They
			// stay null when the first query finds nothing.
			try {
				DbUtils.close(rs, stmt);
				if (rs2 != null) rs2.close();
				if (stmt2 != null) stmt2.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Returns the distinct products linked to any item of the client, ordered by code. Each
	 * product carries a single description in the session language. Returns null if the handler
	 * swallows an error.
	 */
	public ArrayList getAllProductsPerClientForResidentialItems(
		long clientID)

		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		ArrayList all = new ArrayList();

		try {
			sqlStatement =
				"  select p.product_id, " +
				"         p.code, " +
				getCFsDescriptionSubSelect("p.product_id", "product") + 
				"    from product p " +
				"   where p.product_id in " +
				"         (select distinct urip.product_id " +
				"            from uniqueresidentialitem        uri, " +
				"                 uniqueresidentialitemproduct urip " +
				"           where uri.client_id = ? " +
				"             and urip.uniqueresidentialitem_id = " +
				"                 uri.uniqueresidentialitem_id) " +
				"   order by p.code ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, clientID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				// The description is taken from column 3, which is the subselect result.
				p.addDescription(
					new DescriptionObject(
						'X',
						getSession().getCurrentLanguage(),
						rs.getString(3)));
				all.add(p);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("client")) {
			return "A.CLIENT_ID";
		} else if (property.equals("businessunit")) {
			return "A.BUSINESSUNIT_ID";
		} else if (property.equals("primaryid")) {
			return "A.PRIMARYID";
		} else if (property.equals("status")) {
			return "A.STATUS_ID";
		} else if (property.equals("ID")) {
			return "a.uniqueresidentialitem_id";
		} else if (property.equals("customernumber")) {
			return "C.CUSTOMERNUMBER";
		} else if (property.equals("customer")) {
			return "C.CUSTOMER_ID";
		} else if ("departmentnumber".equals(property)) {
			return "D.DEPARTMENTNUMBER";
		} else if (property.equals("clientNumber")) {
			return "B.CLIENTNUMBER";
		} else if ("product_code".equals(property) || property.equals("code")) {
			return "P.CODE";
		} else if (property.equals("customcode")) {
			return "coalesce (plpc.customcode, P.CODE)";
		} else if ("size_code".equals(property)) {
			return "S.CODE";
		} else if (property.equals("flag_id")) {
			return "F.FLAG_ID";
		} else if (property.equals("startDate")) {
			return "F.STARTDATE";
		} else if (property.equals("lastInScanDate")) {
			// trunc drops the time of day, so a filter on this date matches the whole calendar
			// day.
			return "trunc(A.lastinscandate)";
		} else if (property.equals("lastOutScanDate")) {
			return "trunc(A.lastoutscandate)";
		} else if (property.equals("name")) {
			return "C.NAME";
		} else if (property.equals("clientResidentNumber")) {
			return "C.CLIENTNUMBER";
		} else if (property.equals("adminNumber")) {
			return "C.ADMINNUMBER";
		} else if (property.equals("searchName")) {
			return "C.SEARCHNAME";
		} else if (property.equals("departmentRoomNo")) {
			return "DPR.ROOMNUMBER";
		} else if (property.equals("description")) {
			return getCFsDescriptionSubSelect(
				"P.PRODUCT_ID",
				"PRODUCT",
				String.valueOf(getSession().getCurrentLanguage().getID()));
		} else if ("status_code".equals(property)) {
			return "STATUS.CODE";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Finishing methods allowed for a client/product/size. First it looks for active customer
	 * price-list rows for the exact size. Only if none exist does it fall back to the wildcard
	 * size '*'. If the client has its own finishing-method list, the result is narrowed to methods
	 * present in both. Example: the price list gives {1,2,3}, the client list {2,5}, and the
	 * result is {2}. If the client list is empty, {1,2,3} is returned unchanged.
	 */
	public ArrayList getAllFinishingMethods(
		long product_ID, long sizeDefinition_ID, long client_ID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		ArrayList allFromPLPC = new ArrayList();
		ArrayList allFromCFM = new ArrayList();

		try {
			// Active means dateactive <= today < dateinactive. Today itself counts on the first
			// day, but not on the inactive day.
			Date today = Date.valueOf(LocalDate.now());
			sqlStatement = 
				"SELECT DISTINCT plpc.finishingmethod_id" +
				" FROM productlistpercustomer plpc, client cl" +
				" WHERE cl.client_id = ?" +
				" AND plpc.customer_id = cl.customer_id" +
				" AND plpc.product_id = ?" +
				" AND plpc.sizedefinition_id = ?" +
				" AND plpc.dateactive <= ? " +
				" AND plpc.dateinactive > ? " +
				" AND plpc.codeuniquely = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);
			stmt.setLong(2, product_ID);
			stmt.setLong(3, sizeDefinition_ID);
			stmt.setDate(4, today);
			stmt.setDate(5, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}
			if (allFromPLPC.isEmpty()) {
				sqlStatement = 
					"SELECT DISTINCT plpc.finishingmethod_id" +
					" FROM productlistpercustomer plpc, sizedefinition sd, client cl" +
					" WHERE cl.client_id = ?" +
					" AND plpc.customer_id = cl.customer_id" +
					" AND plpc.product_id = ?" +
					" AND plpc.sizedefinition_id = sd.sizedefinition_id" +
					" AND sd.code = '*'" +
					" AND plpc.dateactive <= ? " +
					" AND plpc.dateinactive > ? " +
					" AND plpc.codeuniquely = 'Y'";
				stmt.close();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, client_ID);
				stmt.setLong(2, product_ID);
				stmt.setDate(3, today);
				stmt.setDate(4, today);
				rs = stmt.executeQuery();
			}
			// When the exact-size query found rows, rs is already exhausted, so this loop adds
			// nothing. It only collects the wildcard rows.
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}

			sqlStatement = 
				"SELECT DISTINCT cfm.finishingmethod_id" +
				" FROM clientfinishingmethod cfm" +
				" WHERE cfm.client_id = ?";
			stmt.close();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromCFM.add(fm);
			}
			ArrayList resultList = null;
			if (allFromCFM.isEmpty()) {
				resultList = allFromPLPC;
			} else {
				resultList = new ArrayList();
				for (Iterator i = allFromPLPC.iterator(); i.hasNext();) {
					Object o = i.next();
					// contains relies on FinishingMethod.equals, since each side holds separately
					// created objects built from the same IDs.
					if (allFromCFM.contains(o)) {
						resultList.add(o);
					}
				}
			}
			for (Iterator i = resultList.iterator(); i.hasNext();) {
				FinishingMethod fm = (FinishingMethod)i.next();
				// Only the surviving methods are fully loaded, which avoids loading those filtered
				// out.
				genericLoad(fm);
			}
			return resultList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public void loadSecondaryIDInfo(UniqueResidentialItem uniqueItem)
		throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			stmt = 
				con.prepareStatement("SELECT SECONDARYID" +
					" FROM SECONDARYIDRESIDENTIALITEM" +
					" WHERE UNIQUERESIDENTIALITEM_ID = ?");
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			// Only the first secondary ID is read. If none exists, the item's secondary ID is left
			// as it was.
			if (rs.next()) {
				String secondaryID = rs.getString(1);
				uniqueItem.setSecondaryid(secondaryID);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Replaces the primary ID on the item, or the secondary ID row(s) for it, and stamps the
	 * current user and time. If no secondary row exists, the update changes nothing and no row is
	 * created. Use addSecondaryID for that.
	 */
	public void changeUniqueItemIDCode(
			long id, String newIDCode, boolean isPrimary)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			if (isPrimary) {
				sqlStatement =
					"UPDATE UNIQUERESIDENTIALITEM SET PRIMARYID = ?, " 
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			} else {
				sqlStatement =
					"UPDATE SECONDARYIDRESIDENTIALITEM SET SECONDARYID = ?, " 
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, newIDCode);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, id);
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Inserts a new secondary ID under the session's current business unit. That unit is what the
	 * non-INTERNALCALC secondary lookup filters on.
	 */
	public void addSecondaryID(long id, String newIDCode)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = 
				" insert into SECONDARYIDRESIDENTIALITEM " + 
				"(UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, SECONDARYID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) " +
				"values ( ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(3, newIDCode);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns null when no row exists, or when the handler swallows an error. For secondary IDs,
	 * it returns the first row only.
	 */
	public String getPrimaryOrSecondaryID(long id, boolean primary)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			if (primary) {
				sqlStatement =
					"SELECT PRIMARYID FROM UNIQUERESIDENTIALITEM " +
						"WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			} else {
				sqlStatement =
					"SELECT SECONDARYID FROM SECONDARYIDRESIDENTIALITEM " +
						"WHERE UNIQUERESIDENTIALITEM_ID = ? ";					
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns "" instead of a value when getting the connection or the sequence fails and the
	 * handler does not rethrow.
	 */
	public String getStringSequenceNextVal(String seqName) throws Exception {
		Connection conn = null;
		try {
			conn = Transaction.getConnection();
			return getStringSequenceNextVal(conn, seqName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return "";
	}
}

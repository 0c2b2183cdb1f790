package obvatia.dal.garment;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	private PDSizeDefinition pdSizeDefinition;
	
	/**
	 * Builds the circulation export query. Parameter order is: customer, dispenser code from and
	 * to, interface, customer dispenser sequence number, dispenser sequence number, active date,
	 * inactive date, then one or two status codes, then the issue date range when fromIssueDate is
	 * set. Callers must bind in this order.
	 */
	private String getSqlStatementForGarmentsInCirculationForABSStandardInitExport(Date fromIssueDate, boolean includeAssigned, int selectedSeqNo) {
		String sqlStatement =
			"select E.WEARERNUMBER,\n" +
			"       F.CODE,\n" +
			"       A.PRIMARYID,\n" +
			"       C.LASTISSUEDATE,\n" +
			"       G.CODE,\n" +
			"       V.DISPENSERNUMBER,\n" +
			"       A.WASHESTOTAL,\n" +
			"       S.SECONDARYID,\n" +
			"       E.DUMMYFORPOOL,\n" +
			"       T.INTERFACE,\n" +
			"       E.SEARCHNAME,\n" +
			"       WI.PERSONALIZEDGARMENT,\n" +
			"       V.CODE,\n" +
			"       F.LEGACYPRODUCTCODE,\n" +
			"       G.LEGACYSIZECODE,\n" +
			"       E.CUSTOMEREMPLOYEENUMBER,\n" +
			"       A.CUSTOMEROWNED,\n" +
			"       A.POOLITEM,\n" +
			"       V.USESECONDARYID\n" +
			"  from UNIQUEITEM A\n" +
			"  left outer join SECONDARYUNIQUEITEM S\n" +
			"    on S.UNIQUEITEM_ID = A.UNIQUEITEM_ID, UNIQUEITEMNONPOOL B,\n" +
			" UNIQUEITEMFIXEDINFO C, WEAREREMPLOYMENT D, WEARER E, PRODUCT F,\n" +
			" SIZEDEFINITION G, STATUS H, GARMENTDISPENSER V,\n" +
			" CUSTOMERGARMENTDISPENSER T, WEARERINVENTORY WI\n" +
			" where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" +
			"   and B.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
			"   and B.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID\n" +
			"   and D.GARMENTDISPENSER_ID = V.GARMENTDISPENSER_ID\n" +
			"   and D.WEARER_ID = E.WEARER_ID\n" +
			"   and A.PRODUCT_ID = F.PRODUCT_ID\n" +
			"   and A.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID\n" +
			"   and A.STATUS_ID = H.STATUS_ID\n" +
			"   and WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID\n" +
			"   and E.CUSTOMER_ID = ?\n" +
			"   and T.CUSTOMER_ID = E.CUSTOMER_ID\n" +
			"   and V.CODE >= ?\n" +
			"   and V.CODE <= ?\n" +
			"   and T.INTERFACE = ? and T.sequencenumber = ? and V.sequencenumber = ?\n" +
			"   and E.DATEACTIVE <= ?\n" +
			"   and E.DATEINACTIVE >= ?\n";

		// status filter: one status, or two when assigned items are included
		if (fromIssueDate != null) {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ? and C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?" + "\n";
			}
			else {
				// With assigned items included, items with no last issue date also qualify, so two
				// status codes plus the date range are bound here.
				sqlStatement += " and (H.CODE = ? or H.CODE = ?) and ((C.LASTISSUEDATE is null) or (C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?))" + "\n";
			}
		}
		else {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ?" + "\n";
			}
			else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?)" + "\n";
			}
		}
		sqlStatement += "order by F.CODE, G.CODE, A.PRIMARYID ";
		return sqlStatement;
	}

	/**
	 * Returns the onlyrentorsalesitems setting shared by the departments of the given employments,
	 * -1 when they differ or when nothing is found, and 0 for a null or empty list or after a
	 * handled exception. The list elements are cast to Long, so it must hold only Long values.
	 */
	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerEmpIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		if ((wearerEmpIDs == null) || wearerEmpIDs.isEmpty()) {
			return 0;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select d.onlyrentorsalesitems" + "\n" +
							"from weareremployment we, distributionpoint dp, department d" + "\n" +
							"where we.distributionpoint_id = dp.distributionpoint_id" + "\n" +
							"and dp.department_id = d.department_id" + "\n" +
							"and we.weareremployment_id in " + " (" + getParams(wearerEmpIDs.size()) + ")" + "\n" +
							"order by d.departmentnumber ";
			stmt = con.prepareStatement(sqlStatement);

			for (int i = 0; i < wearerEmpIDs.size(); i++) {
				// Placeholders are one-based, so element i binds to parameter i + 1; getParams
				// must produce exactly wearerEmpIDs.size() placeholders.
				stmt.setLong(i + 1, (Long)wearerEmpIDs.get(i));
			}
			rs = stmt.executeQuery();
			boolean firstTime = true;
			// Stays -1 when no row is returned, so with ids given but no matching department the
			// result is -1, while a null or empty id list returns 0.
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			while (rs.next()) {
				onlyRentSalesItems = rs.getInt(1);
				// The first row seeds the comparison value, so a single department, or several
				// with equal settings, return that setting.
				if (firstTime){
					prevOnlyRentSalesItems = onlyRentSalesItems;
				}
				// departments with different settings give no single answer
				if (prevOnlyRentSalesItems != onlyRentSalesItems) {
					return -1;
				}
				
				firstTime = false;
			}

			return onlyRentSalesItems;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wEmp = null;
		try {
			// Takes the lowest employment id of the wearer; returns null when the wearer has no
			// employment or an exception is handled.
			String sqlStatement = " select min(we.weareremployment_id), w.wearernumber, w.fullname" + "\n"
														+ "  from weareremployment we, wearer w" + "\n"
														+ " where we.wearer_id = w.wearer_id" + "\n"
														+ "   and we.wearer_id = ? " + "\n"
														+ " group by w.wearernumber, w.fullname"; // group by because of
																												// searching for min(we.weareremployment_id)
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				wEmp = new WearerEmployment(rs.getLong(idx++));

				// wearer
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return wEmp;
	}

	/**
	 * Returns the id of the employment with sequence number 1, or -1 when there is none or an
	 * exception is handled.
	 */
	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		long wEmp = -1;
		try {
			String sqlStatement = " SELECT WE.WEAREREMPLOYMENT_ID" + "\n" 
											+ "  FROM WEAREREMPLOYMENT WE" + "\n" 
											+ " WHERE WE.WEARER_ID = ?" + "\n"
											+ "   AND WE.SEQUENCENUMBER = 1";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				wEmp = rs.getLong(1);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return wEmp;
	}

	@SuppressWarnings("unchecked")
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<>();

		// All products and sizes for the list ItemDispenseProductDTO we need for the filling the List of ItemDispenseGarmentTypeDTO
		Set<Long> hsProduct = new HashSet<>();
		Set<Long> hsSize	= new HashSet<>();
		
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);

		try {
			String sqlStatement =
					"select WE.WEAREREMPLOYMENT_ID, \r\n" + 
					"\t\t\t\tW.WEARER_ID, \r\n" + 
					"       W.FULLNAME, \r\n" + 
					"       NVL((select WF.DESCRIPTION \r\n" + 
					"             from WEARERFUNCTION WF \r\n" + 
					"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" + 
					"           ''), \r\n" + 
					"       WE.DISTRIBUTIONPOINT_ID, \r\n" + 
					"       WI.WEARERINVENTORY_ID, \r\n" + 
					"       WI.PRODUCT_ID, \r\n" + 
					"       WI.SIZEDEFINITION_ID, \r\n" + 
					"       WI.MAXINVENTORY \r\n" + 
					"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" + 
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" + 
					"   and WE.WEARER_ID = W.WEARER_ID \r\n" + 
					"   and WI.MAXINVENTORY > 0 \r\n" + 
					"   and (W.DATEACTIVE <= sysdate and \r\n" + 
					"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" + 
					"   and (WI.DATEACTIVE <= sysdate and \r\n" + 
					"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" +
					"\t\tand W.DUMMYFORPOOL = ? \r\n" +
					"\t\tand exists (select 1\r\n" + 
					"          from PRODUCT P\r\n" + 
					"         where P.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
					"           and P.ACTIVE = ?)\r\n" + 
					"   and exists (select 1\r\n" + 
					"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					"         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
					"           and PLPC.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
					"           and (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" + 
					"               PLPC.SIZEDEFINITION_ID = ?)\r\n" + 
					"           and PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n" + 
					"           and PLPC.DATEINACTIVE > sysdate)   and " + 
					prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size()) + 
					" order by WE.WEAREREMPLOYMENT_ID \r\n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// Both the W.DUMMYFORPOOL and P.ACTIVE filters are bound to "Y"; keep this order in
			// step with the placeholders in the SQL.
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			// Third parameter is the size-star id, so a product list entry with that size matches
			// every inventory size of the product.
			stmt.setLong(idx, pdSizeDefinition.getSizeStarID());

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx =1;
				long wearerId = rs.getLong(idx++);
				// The query is ordered by WE.WEAREREMPLOYMENT_ID, so all inventory rows of one
				// employment arrive together; a new DTO is started only when the id changes. The
				// first row never matches the -1 sentinel of prevWearer.
				if (wearerId != prevWearer.getId()) {
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				}else {
					// Same employment as the previous row (results are ordered by employment id),
					// so skip its four employment columns to land on the inventory column.
					idx += 4;
				}
				
				long wearerInventoryID = rs.getLong(idx++);
				// The inventory id column may be null; then no inventory is added and the next
				// three columns are not read.
				if (!rs.wasNull()) {
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();
					wi.setId(wearerInventoryID);
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					prevWearer.getWearerInventories().add(wi);
				}
			}
			
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			resultList.add(hsProduct);
			resultList.add(hsSize);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return resultList;
	}
	
	/**
	 * True only when at least one row matches: a loss charged non-pool unique item of this
	 * employment on an invoice line of type 9 whose invoice header has the status looked up for
	 * ("IN", "1"). Any handled exception gives false.
	 */
	public boolean existChargedLossUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select 1 \n" + 
				"  from UNIQUEITEMNONPOOL   UINP, \n" + 
				"       UNIQUEITEMFIXEDINFO UIFI, \n" + 
				"       INVOICELINE         IL, \n" + 
				"       INVOICEHEADER       IH, \n" + 
				"       INVOICELINETYPE     ILT \n" + 
				" where UINP.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID \n" + 
				"   and UIFI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n" + 
				"   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" + 
				"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
				"   and ILT.TYPE = ? \n" + 
				"   and IH.STATUS_ID = ? \n" + 
				"   and UINP.CHARGEDFORLOSS = ? \n" + 
				"   and UINP.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	/**
	 * Same check as existChargedLossUniqueItems, but for non-unique items reached through the
	 * employment's wearer inventories.
	 */
	public boolean existChargedLossNonUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select 1 \n" + 
				"  from NONUNIQUEITEM   NUI, \n" + 
				"       WEARERINVENTORY WI, \n" + 
				"       INVOICELINE     IL, \n" + 
				"       INVOICEHEADER   IH, \n" + 
				"       INVOICELINETYPE ILT \n" + 
				" where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" + 
				"   and NUI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n" + 
				"   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" + 
				"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
				"   and ILT.TYPE = ? \n" + 
				"   and IH.STATUS_ID = ? \n" + 
				"   and NUI.CHARGEDFORLOSS = ? \n" + 
				"   and WI.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	/**
	 * Returns employments with the given function for wearers of the customer that are inactive
	 * only after now; each item holds only the ids. Returns null if an exception is handled before
	 * the list is created.
	 */
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select we.weareremployment_id, wr.wearer_id "
					+ " from wearer wr, weareremployment we "
					+ "where wr.customer_id = ? "
					+ "  and wr.dateinactive > sysdate "
					+ "  and we.wearer_id = wr.wearer_id"
					+ "   and we.wearerfunction_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, wearerFunctionID);
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list grows as rows are read.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				long wearerEmployemntId = rs.getLong(idx++);
				WearerEmployment we = new WearerEmployment(wearerEmployemntId);

				// wearer
				long wearerId = rs.getLong(idx++);
				Wearer wr = new Wearer(wearerId);
				we.setWearer(wr);
				al.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Groups per wearer and locker, giving the lowest employment id for each. routeDate is not
	 * bound into the query.
	 */
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long customerId, String lockerCodeEnding, String productSortGroupCode, Date routeDate) throws ServerArchipelException {
		List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				"select min(WE.WEAREREMPLOYMENT_ID), " +
				"       W.WEARERNUMBER, " +
				"       W.FULLNAME, " +
				"       L.LOCKER " +
				"  from WEARER W " +
				"  join WEAREREMPLOYMENT WE " +
				"    on WE.WEARER_ID = W.WEARER_ID " +
				"  join WEARERINVENTORY WI " + 
				"    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"  join PRODUCT P " +
				"    on WI.PRODUCT_ID = P.PRODUCT_ID " +
				"  join PRODUCTSORTGROUP PS " +
				"    on PS.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID " +
				"  join LOCKER L " +
				"    on L.LOCKER_ID = WE.LOCKER_ID " +
				" where W.CUSTOMER_ID = ? " +
				"   and PS.CODE = ? " +
				"   and SUBSTR(L.LOCKER, -3) = ? " +
				" group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, L.LOCKER ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setString(index++, productSortGroupCode);
			stmt.setString(index++, lockerCodeEnding);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column order differs from the constructor order: employment id, full name,
				// locker, then wearer number.
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
}

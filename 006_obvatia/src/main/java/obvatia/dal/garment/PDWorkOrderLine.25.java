package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.DTOWorkOrdersPerProduct;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

	/**
	 * Returns distinct work order IDs in picking order: rows are sorted by picking sequence,
	 * product and size, and each ID is kept only at its first appearance.
	 */
	public ArrayList getWorkOrderIDsForGarmentPickListReport(long businessUnitID, ArrayList worders) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList wolIDs = new ArrayList();
		try {
			// One placeholder per work order, created by getParams, so worders must hold only
			// WorkOrder objects. An empty list would yield "in ( )", which is invalid SQL.
			sqlStatement = "select distinct X.WORKORDER_ID,  X.PICKING_SEQ,\r\n" + 
							" X.PRODUCT_CODE, X.SIZE_CODE \r\n" + 
							"  from (select WO.WORKORDER_ID,\r\n" +
							"               V.PICKING_SEQ,\r\n" +
							"               V.PRODUCT_CODE, \r\n" +
							"               V.SIZE_CODE \r\n" + 
							"          from V_GARMENTPICKLISTWOPICKING_AUS V, WORKORDER WO\r\n" +
							"         where V.BUSINESSUNIT_ID = ? \r\n" +
							"           and v.WORK_ORDER_NUMBER in (" + getParams(worders.size()) + " )" + 
							" \r\n           and V.WORK_ORDER_NUMBER = WO.WORKORDERNUMBER) X\r\n" + 
							" order by X.PICKING_SEQ, X.PRODUCT_CODE, X.SIZE_CODE, X.WORKORDER_ID";
						
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, businessUnitID);
			{
				Iterator it = worders.iterator();
				while (it.hasNext()) {
					WorkOrder workOrder = (WorkOrder) it.next();
					stmt.setLong(idx++, workOrder.getWorkOrderNumber());
				}
			}
			rs = stmt.executeQuery();
			Object obj = null;
			while (rs.next()) {
				obj = rs.getLong(1);
				// The same work order spans many picking rows; contains keeps first occurrence and
				// preserves order but costs a linear scan per row.
				if (!wolIDs.contains(obj)) wolIDs.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wolIDs;
	}

	public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException {		
		List<WorkOrderLineRouteCheckInDTO> woLines = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatment = null;
		ResultSet rs = null;
		boolean showForAllRoutes = false;
		// The "showForAllRoutes" flag is taken out of the criteria so it is never treated as a
		// filter column; without criteria the single route control is used.
		if (conditions != null) {
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("showForAllRoutes");
			showForAllRoutes = conditions.removeCondition(co);
		}
		try {
			sqlStatment = getSQLForWorkOrderLinesWebOrdersTab(showForAllRoutes);
			stmt = con.prepareStatement(sqlStatment);
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			// Four language binds, one per description subselect: reason, product, size and
			// finishing method, in select order.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Must match the stop clause chosen by getSQLForWorkOrderLinesWebOrdersTab with the
			// same flag: route code and plant for all routes, otherwise the route control ID.
			if (showForAllRoutes) {
				stmt.setString(index++, routeCode);
				stmt.setLong(index, plantID);
			} else
				stmt.setLong(index, routeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				woLines.add(extractWorkOrderLineRouteCheckInDTOFromResultSet(rs));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return woLines;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	private WorkOrderLineRouteCheckInDTO extractWorkOrderLineRouteCheckInDTOFromResultSet(ResultSet rs) throws SQLException {
		int index = 1;
		WorkOrderLineRouteCheckInDTO dto = new WorkOrderLineRouteCheckInDTO();
		dto.setID(rs.getLong(index++));
		dto.setCustomerNumber(rs.getLong(index++));
		dto.setCustomerName(rs.getString(index++));
		dto.setCustomerPhone(rs.getString(index++));
		dto.setWorkOrderNumber(rs.getLong(index++));
		// Reason code is nullable in the select, so wasNull decides whether a ReasonCode is built.
		// The description column is consumed in both branches so later indexes stay aligned.
		long id = rs.getLong(index++);
		if (!rs.wasNull()) {
			ReasonCode rc = new ReasonCode(id);
			rc.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
			dto.setReasonCode(rc);
		} else {
			// skip the reason description column
			index++;
		}
		dto.setProductDesc(rs.getString(index++));
		dto.setProductSizeDesc(rs.getString(index++));
		dto.setFinishingMethodDesc(rs.getString(index++));
		dto.setReplacement("Y".equals(rs.getString(index++)));
		dto.setQtyOrdered(rs.getInt(index++));
		dto.setPrice(rs.getDouble(index++));
		// Amount is computed here rather than read, e.g. 3 ordered at 2.5 gives 7.5.
		dto.setAmount(dto.getQtyOrdered() * dto.getPrice());
		dto.setWearerName(rs.getString(index++));
		dto.setWebUser(rs.getString(index++));
		dto.setProductCode(rs.getString(index++));
		dto.setProductSizeCode(rs.getString(index++));
		dto.setFinishingMethodCode(rs.getString(index++));
		dto.setWearerNumber(rs.getLong(index++));
		dto.setWearerBank(rs.getString(index++));
		dto.setWearerLocker(rs.getString(index++));
		dto.setWorkOrderReferenceNumber(rs.getString(index++));
		dto.setWorkOrderRemark(rs.getString(index++));
		dto.setEmblemTemplateCode(rs.getString(index++));
		dto.setEmblemTemplateDesc(rs.getString(index));
		return dto;
	}

	/**
	 * Column order of this select is the read order in
	 * extractWorkOrderLineRouteCheckInDTOFromResultSet; the two must change together.
	 */
	private String getSQLForWorkOrderLinesWebOrdersTab(boolean showForAllRoutes) throws ServerArchipelException {

		// The status ID is concatenated into the SQL rather than bound, so the placeholders are
		// only the four languages plus the stop clause values.
		long statusWorkOrderWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		String stopExistsForShowForAllRoutes = "and exists (select 1 from STOP S join ROUTECONTROL RC on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + 
								"          join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" + 
								"         where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n " + 
								"\t\t\t\t\tand S.STATUS in (0,3)\n" + 
								"           and R.ROUTECODE = ?\n" + 
								"           and RC.SETTLEMENTSTATUS = 1\n" + 
								"           and R.PLANT_ID = ?)";
		
		String stopExistsForSelectedRC = "and exists (select 1 from STOP S\n" + 
										"         where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
										" \t\t\t\t\tand S.STATUS in (0,3)\n" + 
										"           and S.ROUTECONTROL_ID = ?\n" + 
										")";
		
		return "select WOL.WORKORDERLINE_ID, " + 
				"      C.CUSTOMERNUMBER, " + 
				"      C.NAME, " + 
				"      C.PHONENO, " + 
				"      WO.WORKORDERNUMBER, " + 
				"      WOL.REASONCODE_ID," + 
				getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE") + 
				" as REASONDESCRIPTION," + 
				getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + 
				"  as PRODUCTDESCRIPTION," + 
				getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + 
				" as SIZEDESCRIPTION," + 
				getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + 
				" as FINMETHODDESCRIPTION, " + 
				"      WO.REPLACEMENT, " + 
				"      WOL.QUANTITYORDERED, " + 
				"      coalesce(nullif(PACK_PRICE.RENT_PRICE(C.CUSTOMER_ID, " + 
				"                                                P.PRODUCT_ID, " + 
				"                                                WOL.SIZEDEFINITION_LINK_ID, " + 
				"                                                WOL.FINISHINGMETHOD_ID, " + 
				"                                                sysdate, " + 
				"                                                0), 0), " + 
				"           PACK_PRICE.RENT_PRICE(C.CUSTOMER_ID, " + 
				"                                         P.PRODUCT_ID, " + 
				"                                         WOL.SIZEDEFINITION_LINK_ID, " + 
				"                                         WOL.FINISHINGMETHOD_ID, " + 
				"                                         sysdate, " + 
				"                                         1), " + 
				"\t\t\t\t\t\t\t0) as RENTPRICE, " + 
				"      W.FULLNAME, " + 
				"      WO.WEBUSER, " + 
				"      P.CODE, " + 
				"      (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID),\n" + 
				"       (select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID),\n" + 
				"       W.WEARERNUMBER, " + 
				"      L.BANK, " + 
				"      L.LOCKER, " + 
				"      WO.REFERENCENUMBER, " + 
				"      WO.REMARK, " +
				"      ET.CODE, " +
				"      ET.DESCRIPTION as ETDESCRIPTION\n" + 
				"from WORKORDER WO\n" + 
				"  join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
				"  join CUSTOMER C on C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" + 
				"  join PRODUCT P on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
				"  left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n" + 
				"  left join WEARER W on W.WEARER_ID = WE.WEARER_ID\n" + 
				"  left outer join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID\n" + 
				"  left outer join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = WOL.EMBLEMTEMPLATE_ID\n" + 
				"where WO.ORIGIN = 3\n" + 
				" and WO.STATUS_ID = " + statusWorkOrderWaitingForApproval + "\n" + 
				"\tand WOL.REASONCODE_ID is not null\n" + (showForAllRoutes ? stopExistsForShowForAllRoutes : stopExistsForSelectedRC) + "\n" + 
				"order by WO.WORKORDERNUMBER asc";
	}

	public void updateReasonCodeForWebX(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Also stamps the update time and the current system user on the line.
			String sqlStatement = " update WORKORDERLINE " + " \t set REASONCODE_ID = ?, " + " \t\t\t TIMESTAMP = ?, " + " \t\t\t SYSTEMUSER_ID = ? " + " where WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wol.getReasonCode().getID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSysUserID());
			stmt.setLong(4, wol.getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public List dynamicGetCollectionForWOSC(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = " from WORKORDER WO\n" + "\tjoin STATUS S on WO.STATUS_ID = S.STATUS_ID\n" + "\tleft outer join STOCKROOM SR on SR.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" + " join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + " join PRODUCT P on WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n";

			// The customer and chain joins are added only when visible columns 43 or 44 need them,
			// keeping the default query narrower.
			if (sc.getVisibleColumns().contains(43) || sc.getVisibleColumns().contains(44)) {
				sqlStatement = sqlStatement.concat(" left outer join CUSTOMER CUSTCH on CUSTCH.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" + "\t\tleft outer join CHAIN CH on CUSTCH.CHAIN_ID = CH.CHAIN_ID\n");
			}

			// Inner join on route, so showing columns 45, 36 or 37 also drops work orders without
			// a route.
			if (sc.getVisibleColumns().contains(45) || sc.getVisibleColumns().contains(36) || sc.getVisibleColumns().contains(37)) {
				sqlStatement = sqlStatement.concat(" join ROUTE R on R.ROUTE_ID = WO.ROUTE_ID ");
			}

			String sqlWhere = "where WO.ORIGIN not in " + addMarksInSQLStatement(6) + "\n";
			ArrayList<String> statusCodeList = new ArrayList<String>();
			SelectionCriteria.ConditionObject co = sc.getConditionForField("statusCode");

			// Status codes are consumed before getSQLWhere so they are bound as an "in" list
			// rather than a generic condition; the cast requires the value to be an ArrayList of
			// strings.
			if (co != null) {
				statusCodeList = (ArrayList) co.getValue();
				sqlWhere = sqlWhere.concat("and S.CODE in" + addMarksInSQLStatement(statusCodeList.size()));
				sc.removeCondition(co);
			}

			String workOrderCreatedByBU = "WO.BUSINESSUNIT_ID = ?\n";
			String workOrderProcessesByBU = "exists (select 1 FROM STOCKROOMSSERVICINGBU SRB, STOCKROOM STK\n" + "            where SRB.STOCKROOM_ID = STK.STOCKROOM_ID\n" + "            and STK.MANAGEDBYBU_ID = ?\n" + "            and SRB.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)\n" + "and ((WO.PROCESSINGSTOCKROOM_ID is not null and SR.MANAGEDBYBU_ID = ? ) or WO.PROCESSINGSTOCKROOM_ID is null)\n";

			// This condition is read without a null check, so the criteria must always carry
			// "filterByBusinessUnit"; it is removed so getSQLWhere does not emit it again as a
			// generic column filter.
			int filterWOCreatedOrProcessedByBU = (Integer) sc.getConditionForField("filterByBusinessUnit").getValue();
			sc.removeCondition(sc.getConditionForField("filterByBusinessUnit"));
			if (filterWOCreatedOrProcessedByBU == 2) {
				sqlWhere = sqlWhere.concat("and " + workOrderCreatedByBU);
			} else if (filterWOCreatedOrProcessedByBU == 1) {
				sqlWhere = sqlWhere.concat("and " + workOrderProcessesByBU);
			} else
				sqlWhere = sqlWhere.concat("and (").concat(workOrderCreatedByBU).concat(" or(").concat(workOrderProcessesByBU + "))");

			long stockRoomID = -1;
			co = sc.getConditionForField("stockroomsel");
			if (co != null) {
				stockRoomID = (Long) co.getValue();
				sqlWhere = sqlWhere.concat(" and ( A.PROCESSINGSTOCKROOM_ID = ?" + "        or" + "        (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 and" + "             exists (select 1 from WORKORDERLINERESERVATION WOLR," + "                           STOCKRESERVATIONPERGRADE SRG , STOCKDEFINITIONPERITEM SDI" + "              where WOLR.WORKORDERLINE_ID  = WO.WORKORDERLINE_ID" + "                     and WOLR.STOCKRESERVATIONPERGRADE_ID  = SRG.STOCKRESERVATIONPERGRADE_ID " + "                    and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID" + "                    and SDI.STOCKROOM_ID = ?)))\n");
				sc.removeCondition(co);
			}

			// Also required and consumed here. 0 keeps wearer-linked orders plus origin 6; any
			// other value keeps only orders with no wearer and a different origin.
			co = sc.getConditionForField("workOrderType");
			int workOrderType = (Integer) co.getValue();
			sc.removeCondition(co);
			if (workOrderType == 0) {
				sqlWhere = sqlWhere.concat(" and (WO.WEAREREMPLOYMENT_LINK_ID is not null or WO.ORIGIN = ?)\n");
			} else
				sqlWhere = sqlWhere.concat(" and WO.WEAREREMPLOYMENT_LINK_ID is null and WO.ORIGIN <> ?\n");

			long poNumber = 0;
			// A missing PONumber or a value of zero or less adds no PO filter.
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").getValue();
				sc.removeCondition(sc.getConditionForField("PONumber"));
			}

			if (poNumber > 0) {
				sqlWhere = sqlWhere.concat("and (case\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" + "\t                where POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from WORKORDERLINEPURCHORDLINE WOLPOL,\n" + "\t                      PURCHASEORDERLINE         POL,\n" + "\t                      PURCHASEORDERHEADER       POH\n" + "\t                where WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID\n" + "\t                  and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and WOLPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         when exists\n" + "\t          (select 1\n" + "\t                 from WORKORDERLINEEMBLEM E\n" + "\t                 left outer join WORKORDERLINEEMBLEMPOLINE WOLEPOL\n" + "\t                   on WOLEPOL.WORKORDERLINEEMBLEM_ID = E.WORKORDERLINEEMBLEM_ID,\n" + "\t                 PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" + "\t                where E.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" + "\t                  and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n" + "\t                  and POL.PURCHASEORDERLINE_ID = COALESCE(E.PURCHASEORDERLINE_ID, WOLEPOL.PURCHASEORDERLINE_ID)\n" + "\t                  and POH.PURCHASEORDERNUMBER = ?) then 1\n" + "\t         else 0\n" + "\t       end) > 0\n");
			}

			String sqlWhereSC = getSQLWhere(sc);
			if (sqlWhereSC != null) {
				sqlWhere = sqlWhere.concat(" and " + sqlWhereSC);
			}

			// The flags tell fillDTOWorkOrdersPerProduct which optional columns follow the fixed
			// ones.
			boolean[] columns = getVisibleColumns(sc, 128);
			String sqlFixedColumns = 
					"WO.WORKORDER_ID, WO.STATUS_ID, S.CODE, WO.ROUTE_ID, WO.DISTRIBUTIONPOINT_LINK_ID, WO.CUSTOMER_LINK_ID, WO.ORDERPRIORITY_ID,\n" + 
					"WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.REASONCODE_ID, WOL.REQUESTEDGRADE_ID, WO.STOP_ID,\n" + 
					"WO.WORKORDERNUMBER ,WO.BLOCKED, WO.SUBTYPE, WO.ORDERED, WO.PICKLISTPRINTED, WO.ALLOWPHASEDELIVERY, WO.WORKORDERPICKED, WO.DELIVERFROM, WO.WORKORDERPRINTED, WO.ORIGIN,\n" + 
					"WO.DRIVERSALES, WO.TIMESTAMP, WO.EMBLEMPICKLISTPRINTED, WO.ADDEDTOITEMPICKINGPOOL, WO.REASONCODE_ID WOREASONCODE,\n" + 
					"(select WORC.INVENTORYTRIGGER from REASONCODE WORC where WO.REASONCODE_ID = WORC.REASONCODE_ID),\n" + 
					"WO.PROCESSINGSTOCKROOM_ID, SR.REGISTERPICKINGFORWORKORDER, SR.REGISTERPICKINGFORSALESNOTE, SR.REGISTERPICKINGFORGENERALPOOL, SR.REGISTERPICKINGFORCUSTOMERPOOL, SR.REGISTERPICKINGFORSTOCKDELIVER,\n" + 
					"SR.MANAGEDBYBU_ID\n" ;
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.concat(sqlWhere), sqlFixedColumns, "WOL.WORKORDERLINE_ID", this);

			stmt = con.prepareStatement(sqlToExecute);
			// Bind order must match the order the fragments were appended to the where clause:
			// origins, status codes, business unit, stockroom, origin 6, PO number, then the
			// caller's criteria and row-load variables. Adding a fragment means adding its binds
			// at the same position.
			int index = 1;
			// origins excluded by the "not in" clause
			stmt.setInt(index++, 7);
			stmt.setInt(index++, 8);
			stmt.setInt(index++, 9);
			stmt.setInt(index++, 10);
			stmt.setInt(index++, 11);
			stmt.setInt(index++, 12);
			for (String statusCode : statusCodeList) {
				stmt.setString(index++, statusCode);
			}

			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			// Placeholder counts follow the fragments chosen earlier: 1 uses the processing clause
			// with two business unit IDs, 2 uses the creator clause with one, and any other value
			// joins both with "or", needing three.
			switch (filterWOCreatedOrProcessedByBU) {
			case 1: {
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
			}
				break;
			case 2:
				stmt.setLong(index++, bu.getID());
				break;
			default:
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
				stmt.setLong(index++, bu.getID());
				break;
			}

			// The stockroom clause has two placeholders and is added only when a "stockroomsel"
			// condition exists; a condition with a value of zero or less still adds the SQL but
			// skips these binds, leaving the statement short of parameters.
			if (stockRoomID > 0) {
				stmt.setLong(index++, stockRoomID);
				stmt.setLong(index++, stockRoomID);
			}
			// Binds the ORIGIN placeholder of the workOrderType clause, which is always appended,
			// so this bind is unconditional unlike its neighbours.
			stmt.setInt(index++, 6);

			// One bind per exists branch of the PO case expression, all with the same PO number.
			if (poNumber > 0) {
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}

			if (sqlWhereSC != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// A count select returns a single row, so the list then holds one Long instead of
			// DTOs.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}
			}
			while (rs.next()) {
				DTOWorkOrdersPerProduct dtoWorkOrdersPerProduct = fillDTOWorkOrdersPerProduct(rs, columns);
				al.add(dtoWorkOrdersPerProduct);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}

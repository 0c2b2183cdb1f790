package obvatia.dal.garment;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderLineApproval;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

	/**
	 * Builds the approval list for work order lines, one DTO per line, and returns null when an
	 * SQLException occurs. The placeholders are bound purely by position, so every "?" added to
	 * the SQL text has to be matched by a bind at the same point in the sequence below.
	 */
	public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOWorkOrderLineApproval> result = new ArrayList<DTOWorkOrderLineApproval>();
		Language language = this.getSession().getCurrentLanguage();
		long languageID = language.getID();

		String sqlStatement = "";
		try {
			long woStatusWaitingForApproval = this.appServerCache.getStatusID("WO", "05", this.getSession().getLocale());
			// The special conditions are removed from the criteria so that getSQLWhere does not
			// render them a second time. A missing condition leaves the id at 0, which turns its
			// filter off.
			SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("shipToCustomer");
			long shipToCustomerID = 0L;
			if (co != null) {
				shipToCustomerID = (Long) co.getValue();
			}

			co = conditions.getAndRemoveCondition("activity");
			long activityID = 0L;
			if (co != null) {
				activityID = (Long) co.getValue();
			}

			co = conditions.getAndRemoveCondition("modifications");
			boolean withModifications = false;

			// Without a "modifications" condition no filter is applied at all. True keeps only
			// lines that have modifications, and false keeps only lines that have none.
			boolean filterOnModifications = false;
			if (co != null) {
				filterOnModifications = true;
				withModifications = (Boolean) co.getValue();
			}

			sqlStatement = "select WOL.WORKORDERLINE_ID, \n"
					+ "       POH.PURCHASEORDERHEADER_ID, \n"
					+ "       POH.PURCHASEORDERNUMBER, \n"
					+ "       WO.WORKORDER_ID, \n"
					+ "       WO.WORKORDERNUMBER, \n"
					+ "       (select RC.CODE \n"
					+ "          from REASONCODE RC \n"
					+ "         where RC.REASONCODE_ID = WO.REASONCODE_ID), \n"
					+ this.getCFsDescriptionSubSelect("WO.REASONCODE_ID", "REASONCODE") + ", "
					+ "       WO.REQUESTDATE, \n"
					+ "       WO.NEEDEDDATE, \n"
					+ "       WO.ENTRYDATE, \n"
					+ "       WO.EXPECTEDCOMPLETEDATE, \n"
					+ "       WO.INTERNALSHIPPINGDATE, \n"
					+ "       (select S.CODE \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_CODE, \n"
					+ "       (select S.NAME \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_NAME, \n"
					+ "       POH.SHIPTO, \n"
					+ "       (select S.CODE \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_CODE, \n"
					+ "       (select S.NAME \n"
					+ "          from STOCKROOM S \n"
					+ "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_NAME, \n"
					+ "       DP.CODE, \n"
					+ "       DP.DESCRIPTION, \n"
					+ "       (select C.CUSTOMERNUMBER \n"
					+ "          from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NUMBER, \n"
					+ "       (select C.NAME \n"
					+ "          from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n"
					+ "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NAME, \n"
					+ "       P.PRODUCT_ID, \n"
					+ "       P.CODE, \n"
					+ this.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
					+ "       P.TYPEOFMERCHANDISE, \n"
					+ "       SD.SIZEDEFINITION_ID, \n"
					+ "       SD.CODE, \n"
					+ this.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID","SIZEDEFINITION") + ", "
					+ "       QG.QUALITYGRADE_ID, \n"
					+ "       QG.CODE, \n"
					+ this.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID","QUALITYGRADE") + ", "
					+ "       WOL.CODEUNIQUELY, \n"
					+ "       WOL.PREWASH, \n"
					+ "       WOL.QUANTITYORDERED, \n"
					+ "       WOL.QUANTITYCANCELLED, \n";

			// The available quantity is the stock in the processing stockroom minus its
			// reservations, counted once for stock that has no customer and once for stock owned
			// by the work order's customer. For example, 12 in stock with 3, 2 and 0 reserved
			// gives 7. Each part becomes 0 through NVL when there is no matching row, and the
			// customer part applies only when CUSTOMER_LINK_ID is above 0.
			if (loadAvailableQty) {
				sqlStatement = sqlStatement + "     nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n"
						+ "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n"
						+ "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n"
						+ "                              SQ.QTYNONUNIQUE) \n"
						+ "                     from STOCKROOMLOCATION SRL, \n"
						+ "                          LOCATIONTYPE      LT, \n"
						+ "                          STOCKQUANTITY     SQ \n"
						+ "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n"
						+ "                          SRG.STOCKRESERVATIONPERGRADE_ID \n"
						+ "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
						+ "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n"
						+ "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n"
						+ "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n"
						+ "                   0) \n"
						+ "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n"
						+ "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n"
						+ "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n"
						+ "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n"
						+ "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n"
						+ "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n"
						+ "           and NVL(SDI.CUSTOMER_ID, 0) = 0) , 0) +"
						+ "       nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n"
						+ "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n"
						+ "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n"
						+ "                              SQ.QTYNONUNIQUE) \n"
						+ "                     from STOCKROOMLOCATION SRL, \n"
						+ "                          LOCATIONTYPE      LT, \n"
						+ "                          STOCKQUANTITY     SQ \n"
						+ "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n"
						+ "                          SRG.STOCKRESERVATIONPERGRADE_ID \n"
						+ "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
						+ "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n"
						+ "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n"
						+ "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n"
						+ "                   0) \n"
						+ "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n"
						+ "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n"
						+ "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n"
						+ "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n"
						+ "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n"
						+ "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n"
						+ "           and NVL(WO.CUSTOMER_LINK_ID, 0) > 0 and NVL(SDI.CUSTOMER_ID, 0) = NVL(WO.CUSTOMER_LINK_ID, 0)) , 0) "
						+ "  qty_available_on_stock, \n";
			}

			sqlStatement = sqlStatement + "       POHOP.SEQUENCENUMBER, \n"
					+ "       POHOP.PRIORITYCODE, \n"
					+ this.getCFsDescriptionSubSelect("POHOP.ORDERPRIORITY_ID","ORDERPRIORITY") + ", "
					+ "       POHOP.PRIORITYCOLOR, \n"
					+ "       POHOP.PURCHASECATEGORY, \n"
					+ "       WOOP.SEQUENCENUMBER, \n"
					+ "       WOOP.PRIORITYCODE, \n"
					+ this.getCFsDescriptionSubSelect("WOOP.ORDERPRIORITY_ID","ORDERPRIORITY") + ", "
					+ "       WOOP.PRIORITYCOLOR, \n"
					+ "       (select SGC.CODE \n"
					+ "          from SIZEGROUPINGCODE SGC \n"
					+ "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n"
					+ "       (select SGC.DESCRIPTION \n"
					+ "          from SIZEGROUPINGCODE SGC \n"
					+ "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n"
					+ "       WOL.TIMESTAMP, \n"
					+ "       WOL.SYSTEMUSER_ID, \n"
					+ "       WO.CUSTOMER_LINK_ID, \n"
					+ "        QG.PRIORITY, \n"
					+ "        WO.CUSTOMEROWNED, \n"
					+ "       WOL.FINISHINGMETHOD_ID, \n"
					+ "       WO.ORIGIN, \n"
					+ "       WO.WEAREREMPLOYMENT_LINK_ID, \n"
					+ "       (select C.COMMONCUSTOMER_ID \n"
					+ "         from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID), \n"
					+ "        (select C.OTHERCUSTOMER_ID \n"
					+ "         from CUSTOMER C \n"
					+ "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID) \n"
					+ "  from WORKORDER           WO, \n"
					+ "       WORKORDERLINE       WOL, \n"
					+ "       PRODUCT             P ";

			// The ANSI left join has to come straight after PRODUCT in the comma list, because its
			// ON clause refers to P. It is added only when filtering on activity, so PG exists
			// only in that case.
			if (activityID > 0L) {
				sqlStatement = sqlStatement + "  left join PRODUCTGROUP PG \n"
						+ "    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID ";
			}

			sqlStatement = sqlStatement + ", \n"
					+ "       SIZEDEFINITION      SD, \n"
					+ "       QUALITYGRADE        QG, \n"
					+ "       IPOLINESDOLINE      IPSD, \n"
					+ "       PURCHASEORDERLINE   POL, \n"
					+ "       PURCHASEORDERHEADER POH left join DELIVERYPOINT DP \n"
					+ "    on POH.DELIVERYPOINT_LINK_ID = DP.DELIVERYPOINT_ID, \n"
					+ "       ORDERPRIORITY       POHOP, \n"
					+ "       ORDERPRIORITY       WOOP \n"
					+ " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
					+ "   and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID \n"
					+ "   and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID \n"
					+ "   and QG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID \n"
					+ "   and WOL.WORKORDERLINE_ID = IPSD.WORKORDERLINE_ID \n"
					+ "   and IPSD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID \n"
					+ "   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID \n"
					+ "   and POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID \n"
					+ "   and WO.ORDERPRIORITY_ID = WOOP.ORDERPRIORITY_ID \n"
					+ "   and WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED \n"
					+ "   and WO.ORIGIN = ? \n"
					+ "   and WO.STATUS_ID = ? \n"
					+ "   and WOL.APPROVALSTATUS = ? \n";

			// The generic where clause is built here but appended last. This way its bind
			// variables, set by doBindVariables, follow all of the fixed and optional binds.
			String sqlWhere = this.getSQLWhere(conditions);

			if (shipToCustomerID > 0L) {
				sqlStatement = sqlStatement + " AND DP.CUSTOMER_ID = ? \n";
			}

			if (activityID > 0L) {
				sqlStatement = sqlStatement + " AND PG.ACTIVITY_ID = ? \n";
			}

			if (filterOnModifications) {
				sqlStatement = sqlStatement + "  and " + (withModifications ? "" : " not ")
						+ "exists \n       (select 1 \n          from WORKORDERLINEMODIFICATION WOLM \n         where WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID)";
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement + " AND " + sqlWhere;
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order mirrors the "?" placeholders in the SQL text. Each
			// getCFsDescriptionSubSelect call takes one language bind, and the two ship-to
			// stockroom columns come before the two ship-to customer columns. Moving a column in
			// the SELECT without moving its bind here shifts every later value.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			// Both stockroom sub-selects return a value only when POH.SHIPTO is 1, and both
			// customer sub-selects only when it is 2. In all other cases those columns are null.
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 1L);

			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 2L);

			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			// These four values belong only to the two available-quantity sub-selects. They must
			// be left out when that block is not part of the SQL, or every later bind will land
			// one placeholder too late.
			if (loadAvailableQty == true) {
				stmt.setLong(index++, 11L);
				stmt.setLong(index++, 8L);
				stmt.setLong(index++, 11L);
				stmt.setLong(index++, 8L);
			}

			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			stmt.setInt(index++, 8);
			stmt.setLong(index++, woStatusWaitingForApproval);
			stmt.setInt(index++, 0);

			if (shipToCustomerID > 0L) {
				stmt.setLong(index++, shipToCustomerID);
			}

			if (activityID > 0L) {
				stmt.setLong(index++, activityID);
			}

			if (sqlWhere != null) {
				this.doBindVariables(index, stmt, conditions);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOWorkOrderLineApproval dto = new DTOWorkOrderLineApproval(rs.getLong(index++));
				dto.setPurchaseOrderID(rs.getLong(index++));
				dto.setPurchaseOrderNumber(rs.getLong(index++));
				dto.setWorkOrderID(rs.getLong(index++));
				dto.setWorkOrderNumber(rs.getLong(index++));
				dto.setReasonCode(rs.getString(index++));
				dto.setReasonCodeDescription(rs.getString(index++));
				dto.setWoRequestDate(rs.getDate(index++));
				dto.setWoNeededDate(rs.getDate(index++));
				dto.setWoEntryDate(rs.getDate(index++));
				dto.setWoExpectedCompleteDate(rs.getDate(index++));
				dto.setWoInternalShippingDate(rs.getDate(index++));
				dto.setOrderingStockroomCode(rs.getString(index++));
				dto.setOrderingStockroomName(rs.getString(index++));
				dto.setPohShipTo(rs.getInt(index++));
				// The ship-to columns are always present in the result set. The ones that do not
				// apply to this ship-to value are skipped by advancing the index, so the position
				// of later columns stays fixed.
				if (dto.getPohShipTo() == 1) {
					dto.setPohShipToStockroomCode(rs.getString(index++));
					dto.setPohShipToStockroomName(rs.getString(index++));
				} else {
					index += 2;
				}

				// The delivery point code and description are joined for every row but read only
				// when ship-to is 2.
				if (dto.getPohShipTo() == 2) {
					dto.setPohDeliveryPointCode(rs.getString(index++));
					dto.setPohDeliveryPointDescription(rs.getString(index++));
					dto.setPohShipToCustomerNumber(rs.getLong(index++));
					dto.setPohShipToCustomerName(rs.getString(index++));
				} else {
					index += 4;
				}

				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setTypeOfMerchandise(rs.getInt(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setQualityGradeID(rs.getLong(index++));
				dto.setQualityGradeCode(rs.getString(index++));
				dto.setQualityGradeDescription(rs.getString(index++));
				// The modifications are fetched with a separate query for each row while this
				// result set is still open. Reading of the remaining columns then continues from
				// the same index. Only sequence numbers 1 to 3 are mapped, and a missing
				// description in the current language becomes "".
				ArrayList<WorkOrderLineModification> modifications = this.loadAllModifications(dto.getWolID());
				if (modifications != null && !modifications.isEmpty()) {
					for (WorkOrderLineModification wolModif : modifications) {
						switch (wolModif.getSequenceNumber()) {
						case 1:
							dto.setModification1Code(wolModif.getCode());
							dto.setModification1Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
							break;
						case 2:
							dto.setModification2Code(wolModif.getCode());
							dto.setModification2Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
							break;
						case 3:
							dto.setModification3Code(wolModif.getCode());
							dto.setModification3Description(wolModif.getDescription(language) != null ? wolModif.getDescription(language).getDescription() : "");
						}
					}
				}

				// The code-uniquely flag is true only for the exact value "Y". Prewash is true
				// only for 1.
				dto.setWolCodeUniquely("Y".equals(rs.getString(index++)));
				dto.setWolPrewash(rs.getInt(index++) == 1);
				dto.setRequestedQty(rs.getInt(index++));
				dto.setCancelledQty(rs.getInt(index++));
				// This column exists only when the available-quantity block was added. Reading it
				// in any other case would shift every later column.
				if (loadAvailableQty == true) {
					dto.setAvailableQty(rs.getInt(index++));
				}

				dto.setIpoPrioritySequenceNumber(rs.getShort(index++));
				dto.setIpoPriorityCode(rs.getString(index++));
				dto.setIpoPriorityDescription(rs.getString(index++));
				dto.setIpoPriorityColor(rs.getString(index++));
				dto.setIpoPriorityCategory(rs.getInt(index++));
				dto.setSdoPrioritySequenceNumber(rs.getShort(index++));
				dto.setSdoPriorityCode(rs.getString(index++));
				dto.setSdoPriorityDescription(rs.getString(index++));
				dto.setSdoPriorityColor(rs.getString(index++));
				dto.setSizeGroupCode(rs.getString(index++));
				dto.setSizeGroupDescription(rs.getString(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setCustomerId(rs.getLong(index++));
				dto.setQualityGradePriority(rs.getInt(index++));
				dto.setCustomerOwned(rs.getString(index++));
				dto.setProductFinishingMethodId(rs.getLong(index++));
				dto.setOrigin(rs.getInt(index++));
				dto.setWearerEmploymentLinkId(rs.getInt(index++));
				dto.setCommonCustomerId(rs.getLong(index++));
				dto.setOtherCustomerId(rs.getLong(index++));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns true when no line of the work order still has approval status 0, so a work order
	 * with no lines also counts as approved. If an exception is handled without being rethrown,
	 * the result stays false.
	 */
	public boolean areAllWorkOrderLinesApproved(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean allLinesApproved = false;

		try {
			String sqlStatement = " select 1 \n" + "  from WORKORDERLINE WOL \n" + " where WOL.APPROVALSTATUS = ? \n"
					+ "   and WOL.WORKORDER_ID = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 0);
			stmt.setLong(index, workOrderID);
			rs = stmt.executeQuery();
			// Finding any row at all means at least one line is still unapproved.
			allLinesApproved = !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return allLinesApproved;
	}

	/**
	 * Returns the summed quantity of the line's stock transactions with type 1030 or 1031, or -1
	 * when there are none or on an error. A real sum of -1 therefore cannot be told apart from
	 * "none".
	 */
	public long getCorrectedQty(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;

		try {
			String sqlStatement = " select NVL(sum(WOST.QUANTITY),-1)\r\n"
					+ "  from WORKORDERLINE WOL\r\n"
					+ "  join WORKORDERSTOCKTRANSACTION WOST\r\n"
					+ "    on WOL.WORKORDERLINE_ID = WOST.WORKORDERLINE_ID\r\n"
					+ " where WOL.WORKORDERLINE_ID = ?\r\n"
					+ "   and exists\r\n"
					+ " (select 1\r\n"
					+ "          from STOCKTRANSACTION ST\r\n"
					+ "         where ST.STOCKTRANSACTION_ID = WOST.STOCKTRANSACTION_ID\r\n"
					+ "           and ST.TRANSACTIONTYPE_ID in (?, ?))\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineID);
			stmt.setLong(idx++, 1030L);
			stmt.setLong(idx++, 1031L);
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row. The -1 for "no
			// transactions" therefore comes from the NVL, and this branch is only a guard.
			if (!rs.next()) {
				return -1L;
			} else {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Lists the work order lines whose product differs from the product of the linked purchase request.
	public String getLinkedWOLForPurchaseRequest(long purchaseRequestID) throws ServerArchipelException {

		String wrongWOLLink = null;
		// LISTAGG returns a single row, and it is null when no line differs. Each entry has the
		// form "lineID-requestID  lineProduct-requestProduct", and entries are separated by "; ".
		String sqlString = " select LISTAGG(WOL.WORKORDERLINE_ID || '-' || WOL.PURCHASEREQUEST_ID || '  ' || WOL.PRODUCT_LINK_ID || '-' || PURCH.PRODUCT_ID, '; ') WITHIN group(order by PURCH.PURCHASEREQUEST_ID)\r\n" +
				"  from WORKORDERLINE WOL\r\n" + 
				"  join PURCHASEREQUEST PURCH\r\n" + 
				"    on PURCH.PURCHASEREQUEST_ID = WOL.PURCHASEREQUEST_ID\r\n" + 
				" where WOL.PRODUCT_LINK_ID <> PURCH.PRODUCT_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		// The purchase request filter is passed through the selection criteria, so it is bound as
		// a variable instead of being joined into the SQL text.
		sc.addCondition( " PURCH.PURCHASEREQUEST_ID ", 1, Long.valueOf( purchaseRequestID ), 9 );

		wrongWOLLink = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

		return wrongWOLLink;

	}

}

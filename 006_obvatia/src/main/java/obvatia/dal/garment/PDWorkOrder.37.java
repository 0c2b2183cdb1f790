package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.wof.WorkOrderValidationInfoDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.dto.wof.response.WorkOrderResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
  private PDSizeDefinition pdSizeDefinition;

  public List<WorkOrder> getReplacementWorkOrdersForNonUniqueItems(
      final long wearerInventoryID)
      throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "select distinct WO.WORKORDER_ID, WO.DELIVERFROM, WO.WORKORDERNUMBER\r\n" + 
              "  from NONUNIQUEITEM NU\r\n" + 
              "  join WORKORDERLINE WOL\r\n" + 
              "    on (NU.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID)\r\n" + 
              "  join WORKORDER WO\r\n" + 
              "    on (WOL.WORKORDER_ID = WO.WORKORDER_ID)\r\n" + 
              " where NU.WEARERINVENTORY_ID = ?\r\n" + 
              "   and WO.STATUS_ID in (?, ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, this.appServerCache.getStatusID("WO", "10",
          getSession().getLocale()));
      stmt.setLong(3, this.appServerCache.getStatusID("WO", "05",
          getSession().getLocale()));
      rs = stmt.executeQuery();
      while (rs.next()) {
        final long id = rs.getLong(1);
        if (!rs.wasNull()) {
          WorkOrder wo = new WorkOrder(id);
          wo.setDeliverFrom(rs.getLong(2));
          wo.setWorkOrderNumber(rs.getLong(3));
          result.add(wo);
        }
      }
      return result;
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return new ArrayList<>();
  }

  public WorkOrderResponseDTO getWorkOrderInfoForWOF(final long workOrderID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderResponseDTO workOrderResponse = new WorkOrderResponseDTO();
    try {
      final String sqlStatement = "select WO.WORKORDER_ID,\n" +
          "       C.NAME,\n" +
          "       WE.WEARERNAME,\n" +
          "       WO.REMARK,\n" +
          "       WO.WEAREREMPLOYMENT_LINK_ID,\n" +
          "       WO.ORIGIN,\n" +
          "       WO.SUBTYPE,\n" +
          "       WO.ALLOWPHASEDELIVERY\n" +
          "  from WORKORDER WO\n" +
          "  left outer join CUSTOMER_LINK C\n" +
          "    on WO.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID\n" +
          "  left outer join WEAREREMPLOYMENT_LINK WE\n" +
          "    on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID\n" +
          " where WO.WORKORDER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index, workOrderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        workOrderResponse.setWorkOrderID(rs.getLong(index++));
        workOrderResponse.setCustomerName(rs.getString(index++));
        workOrderResponse.setWearerName(rs.getString(index++));
        workOrderResponse.setWorkOrderRemark(rs.getString(index++));
        if (rs.getLong(index++) > 0) {
          workOrderResponse.setWorkOrderType(1);
          // skip ORIGIN and SUBTYPE
          index += 2;
        } else {
          workOrderResponse.setWorkOrderType(WorkOrder.getWorkOrderTypeNotLinkedToWearerEmployment(rs.getInt(index++), rs.getInt(index++), workOrderResponse.getCustomerName() != null));
        }
        workOrderResponse.setAllowPhaseDelivery("Y".equals(rs.getString(index)));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return workOrderResponse;
  }

  public WorkOrderValidationInfoDTO getWorkOrderValidationInfo(final long workOrderNumber) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderValidationInfoDTO workOrderValidationInfo = new WorkOrderValidationInfoDTO();
    try {
      final String sqlStatement = "select WO.WORKORDER_ID,\n" +
          "       WO.INPROCESSATWORKSTATION_ID,\n" +
          "       WO.STATUS_ID,\n" +
          "\t\t\t\tWO.PROCESSINGSTOCKROOM_ID,\n" +
          "       (select S.MANAGEDBYBU_ID\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID),\n" +
          "       (select S.REGISTERPICKINGFORWORKORDER\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID),\n" +
          "       WO.DELIVERFROM,\n" +
          "       WO.ORIGIN, \n" +
          "       (select S.REGISTERPICKINGFROMSTOCK\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID)\n" +
          "  from WORKORDER WO\n" +
          " where WO.WORKORDERNUMBER = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index, workOrderNumber);
      rs = stmt.executeQuery();
      if (rs.next()) {
        workOrderValidationInfo.setWorkOrderID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingWorkstationID(rs.getLong(index++));
        workOrderValidationInfo.setStatusID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomManagedByBUID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomRegisterPickingForWO("Y".equals(rs.getString(index++)));
        workOrderValidationInfo.setDeliverFrom(rs.getInt(index++));
        workOrderValidationInfo.setOrigin(rs.getInt(index++));
        workOrderValidationInfo.setProcessingStockroomRegisterPickingFromStock("Y".equals(rs.getString(index)));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return workOrderValidationInfo;
  }
  /**
   * Loads the data after approval for the given {@link WorkOrder}.
   * 
   * @param wo        the {@link WorkOrder} whose data are loaded.
   * @param languages the web user languages used for the status description
   */
  public void loadWODataAfterApproval(WorkOrder wo, WebLanguagesDTO languages) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = "select WO.STATUS_ID, "+
                     "       S.CODE, " +
                      getCFsDescriptionSubSelectForWeb("WO.STATUS_ID", "STATUS") +
                     ","+
                     "       S.FACTORYDESCRIPTION, "+
                     "       WO.APPROVEDBYCUSTOMER, "+
                     "       WO.WEBORDERAPPROVALUSER, "+
                     "       WO.WEBORDERAPPROVALDATE "+
              "  from WORKORDER WO, STATUS S "+
              " where S.STATUS_ID = WO.STATUS_ID"+
              "		and WO.WORKORDER_ID = ? ";
        
          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;
          stmt.setLong(idx++, languages.getWebUserLanguageID());
          stmt.setLong(idx++, languages.getWebUserPlantLanguageID());        
          stmt.setLong(idx++, wo.getID());
          rs = stmt.executeQuery();
          if (rs.next()) {
              idx = 1;
              wo.setStatus(new Status(rs.getLong(idx++)));
              wo.getStatus().setCode(rs.getString(idx++));
              String statusDesc = rs.getString(idx++);
              if (statusDesc == null) {
                  statusDesc = rs.getString(idx++);
              } else {
                  idx++; // skip next column (factory descr.), if not null.
              }
              wo.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
              wo.setiApprovedByCustomer(rs.getInt(idx++));
              wo.setWebOrderApprovalUser(rs.getString(idx++));
              wo.setWebOrderApprovalDate(rs.getTimestamp(idx++));
          }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
  }
  /**
   * Fetches the open work orders, including those in progress, for a given wearer inventory.
   * 
   * @param wearerInventoryID the wearer inventory ID
   * @return the open work orders
   * @throws ServerArchipelException
   */
  public List<WorkOrder> getOpenWorkOrdersForWearerInventory(final long wearerInventoryID) throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    final List<String> statusWoListParameter = buildStatusWorkOrderListParameter(true);
    try {
      sqlStatement = "select distinct wo.WORKORDER_ID, wol.WORKORDERLINE_ID, ANOTHER_WO_LINE.EXISTING, wo.WORKORDERNUMBER, wo.DELIVERFROM, "
                   + "wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE "
                   + "        from WORKORDER wo "
                   + "        join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                   + "        join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                   + "        join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                   + "         and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                   + "         and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                   + "         and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID "
                   + "   left join (select wol.WORKORDER_ID, wol.WORKORDERLINE_ID, 1 as EXISTING "
                   + "                from WORKORDERLINE wol "
                   + "                join WORKORDER wo on wo.WORKORDER_ID = wol.WORKORDER_ID "
                   + "               where QUANTITYORDERED > QUANTITYFILLED + QUANTITYCANCELLED) ANOTHER_WO_LINE "
                   + "           on ANOTHER_WO_LINE.WORKORDER_ID = wol.WORKORDER_ID "
                   + "         and ANOTHER_WO_LINE.WORKORDERLINE_ID <> wol.WORKORDERLINE_ID "
                   + " join STATUS st on st.STATUS_ID = wo.STATUS_ID"
                   + " where st.STATUSTYPE = 'WO' "
                   + "  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size())
                   + "   and wi.WEARERINVENTORY_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int idx = 1;
        final WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
        final long workOrderLineID = rs.getLong(idx++);
        // EXISTING is only read to check whether another open line exists
        rs.getInt(idx++);
        workOrder.setWorkOrderLineNotLastAndOnlyOneID(!rs.wasNull() ? workOrderLineID : -1L);
        workOrder.setWorkOrderNumber(rs.getLong(idx++));
        workOrder.setDeliverFrom(rs.getLong(idx++));
        workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setStatus(new Status(rs.getLong(idx++)));
        workOrder.getStatus().setCode(rs.getString(idx++));

        result.add(workOrder);
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  /**
   * Retrieves the open work orders for a customer whose wearer inventory is still active after a given date.
   * 
   * @param customerID the customer ID
   * @param inactiveDate the date the wearer inventory must be active after
   * @param includeWorkorderInProgress whether work orders in progress are included
   * @return the open work orders
   * @throws ServerArchipelException
   */
  public List<WorkOrder> getOpenWorkOrdersForCustomer(final long customerID, final Date inactiveDate, final boolean includeWorkorderInProgress) throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    final List<String> statusWoListParameter = buildStatusWorkOrderListParameter(includeWorkorderInProgress);
    try {
      sqlStatement = "select distinct wo.WORKORDER_ID, wo.WORKORDERNUMBER, wo.DELIVERFROM, "
                   + "wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE "
                   + " from WORKORDER wo "
                   + " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                   + " join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                   + " join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                   + "  and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                   + "  and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                   + "  and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID "
                   + " join WEARER w on w.WEARER_ID = we.WEARER_ID "
                   + " join STATUS st on st.STATUS_ID = wo.STATUS_ID"
                   + " where st.STATUSTYPE = 'WO' "
                   + "  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size())
                   + "   and wi.DATEINACTIVE > ?"
                   + "   and w.CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, inactiveDate);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int idx = 1;
        final WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
        workOrder.setWorkOrderNumber(rs.getLong(idx++));
        workOrder.setDeliverFrom(rs.getLong(idx++));
        workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setStatus(new Status(rs.getLong(idx++)));
        workOrder.getStatus().setCode(rs.getString(idx++));

        result.add(workOrder);
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Checks if work order has inactive wearer inventory item(s).
   * 
   * @param workOrderID
   * @return <code>true</code> if WearerInventory ID exists. Otherwise <code>false</code>.
   * @throws ServerArchipelException
   */
  public boolean hasInactiveWearerInventory(final long workOrderID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "select wi.WEARERINVENTORY_ID "
                                + " from WORKORDER wo "
                                + " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                                + " join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                                + " join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                                + "  and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                                + "  and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                                + "  and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID, "
                                + "      STATUS s where wo.STATUS_ID = s.STATUS_ID and s.STATUSTYPE = 'WO' and s.CODE in ('05', '10') "
                                + "  and wo.WORKORDER_ID = ? "
                                + "  and wi.DATEINACTIVE < ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderID);
      stmt.setDate(2, Date.valueOf(LocalDate.now()));
      rs = stmt.executeQuery();
      return rs.next();
    } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return false;
  }

	/**
	 * Retrieves all delivery notes (Packing note ID's) for a given list of sales
	 * note (work order) ID's.
	 * 
	 * @param salesNoteIDs
	 * @return <salesNoteID, deliveryNoteIDs[]>
	 * @throws ServerArchipelException
	 */
	public Map<Long, List<Long>> getDeliveryNotesIDsPerSalesNote(final Set<Long> salesNoteIDs) throws ServerArchipelException {
		if ((salesNoteIDs == null) || (salesNoteIDs.isEmpty())) {
			return null;
		}
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<Long>> result = new HashMap<>();
		final String sqlStatement = "select PN.SALESNOTE_ID, PN.PACKINGNOTE_ID\r\n" + 
				"  from PACKINGNOTE PN\r\n" + 
				" where " + prepareConditionsForSqlInSplitted("PN.SALESNOTE_ID", salesNoteIDs.size());
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			final Iterator<Long> itr = salesNoteIDs.iterator();
			while (itr.hasNext()) {
		          stmt.setLong(idx++, itr.next());
		    }
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				final long salesNoteID = rs.getLong(1); 
				final long deliveryNoteID = rs.getLong(2);
				result.computeIfAbsent(salesNoteID, v -> new ArrayList<>()).add(deliveryNoteID);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
  /**
   * Gets the reference number from work order for a given list of packing note IDs
   * 
   * @param packingNoteIDs
   * @return work order reference number
   * @throws ServerArchipelException
   */
  public String getReferenceNumberForInvoice(final List<Long> packingNoteIDs) throws ServerArchipelException {
    if ((packingNoteIDs == null) || (packingNoteIDs.isEmpty())) {
      return null;
      }
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try {
      String sqlStatement = null;
      
      sqlStatement = "select WO.REFERENCENUMBER "
              + "  from WORKORDER WO "
              + " inner join PACKINGNOTE PN "
              + "    on PN.SALESNOTE_ID = WO.WORKORDER_ID "
              + " where WO.REFERENCENUMBER is not null "
              + " and " + getEquivalentINStatement("PN.PACKINGNOTE_ID", packingNoteIDs, false);
    
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getString(1);
        }
    } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return result;
  }

	/**
	 * Counts the work orders, which are not started or in progress for a specific DTOProductListPerCustomer
	 * 
	 * @param dtoPLPC
	 * @return DTOTwoIntegers for NotStarted and InProgress WorkOrders (for a specific DTOProductListPerCustomer)
	 * @throws ServerArchipelException
	 */
	public DTOTwoIntegers countWorkOrdersNotStartedOrInProgress(final DTOProductListPerCustomer dtoPLPC)
			throws ServerArchipelException {
		final DTOTwoIntegers dtoTwoIntegers = new DTOTwoIntegers();
		dtoTwoIntegers.setValue1(countWONotStartedOrInProgress(dtoPLPC, true));
		dtoTwoIntegers.setValue2(countWONotStartedOrInProgress(dtoPLPC, false));
		return dtoTwoIntegers;
	}

	private int countWONotStartedOrInProgress(final DTOProductListPerCustomer dtoPLPC, final boolean isNotStartedStatus)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final long sizeStarId = this.pdSizeDefinition.getSizeStarID();
		final long statusIDPickedWO = this.appServerCache.getStatusID("WO", "15",
				getSession().getLocale());
		final long statusIDNewWO = this.appServerCache.getStatusID("WO", "10",
				getSession().getLocale());
		final long statusIDCompletedWO = this.appServerCache.getStatusID("WO", "30",
				getSession().getLocale());

		try {
			String sqlStatement = " select count(*) "
					+ " from PRODUCTLISTPERCUSTOMER PLPC "
					+ " join WORKORDER WO "
					+ "  on PLPC.CUSTOMER_ID = WO.CUSTOMER_LINK_ID "
					+ " join WORKORDERLINE WOL "
					+ "  on WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+ "  and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID "
					+ (dtoPLPC.getSizeDefinitionID() != sizeStarId
					? " and WOL.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID "
					: "")
					+ "  and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
					+ " where PLPC.CUSTOMER_ID = ? "
					+ "  and PLPC.PRODUCT_ID = ? "
					+ "  and PLPC.SIZEDEFINITION_ID = ? "
					+ "  and PLPC.FINISHINGMETHOD_ID = ? "
					+ (isNotStartedStatus ? " and WO.STATUS_ID < ? "
							: " and WO.STATUS_ID > ? and WO.STATUS_ID < ? ");

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPLPC.getCustomerID());
			stmt.setLong(idx++, dtoPLPC.getProductID());
			stmt.setLong(idx++, dtoPLPC.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPLPC.getFinishingMethodID());
			if (isNotStartedStatus) {
				stmt.setLong(idx++, statusIDPickedWO);
				// Not Started = Status < Picked
			} else {
				stmt.setLong(idx++, statusIDNewWO);
				stmt.setLong(idx++, statusIDCompletedWO);
				// In Progress = Status > New and Status < Completed
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}

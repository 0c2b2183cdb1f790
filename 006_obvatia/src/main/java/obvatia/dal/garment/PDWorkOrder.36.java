package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.DTOFinancialInputFields;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private PDBusinessUnit pdBusinessUnit;
	private PDAddress pdAddress;
	private PDPlant pdPlant;

	// Subquery selecting the delivery address of work order A for the given tab
	private String getAddressSubquery(int tabNr) {
		if (tabNr == 2 || tabNr == 3)
			return "(select D.DELIVERYADDRESS_ID from DELIVERYPOINT D where D.DELIVERYPOINT_ID = F_GETDELIVERYPOINTWO(A.WORKORDER_ID))";
		if (tabNr == 4)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS                A1,\n"
					+ "       DISTRIBUTIONPOINT      DIP1,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL1,\n"
					+ "       DELIVERYPOINT          DP1,\n"
					+ "       WORKORDER              WO1\n"
					+ " where WO1.DISTRIBUTIONPOINT_LINK_ID = DIPL1.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL1.DISTRIBUTIONPOINT_ID = DIP1.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP1.DELIVERYPOINT_ID = DP1.DELIVERYPOINT_ID\n"
					+ "   and DP1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.ORIGIN = 2\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and (select CL1.CUSTOMER_ID from CUSTOMER_LINK CL1 where CL1.CUSTOMER_LINK_ID = WO1.CUSTOMER_LINK_ID) is not null\n"
					+ " )";
		if (tabNr == 5)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS       A1,\n"
					+ "       STOCKROOM     S1,\n"
					+ "       CUSTOMER      C1,\n"
					+ "       CUSTOMER_LINK CL1,\n"
					+ "       WORKORDER     WO1\n"
					+ " where WO1.CUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID\n"
					+ "   and CL1.CUSTOMER_ID = C1.CUSTOMER_ID\n"
					+ "   and C1.ORDERINGSTOCKROOM_ID = S1.STOCKROOM_ID\n"
					+ "   and S1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and WO1.ORIGIN in (8, 9)\n"
					+ " )";
		if (tabNr == 6)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS       A1,\n"
					+ "       STOCKROOM     S1,\n"
					+ "       WORKORDER     WO1\n"
					+ " where WO1.PROCESSINGSTOCKROOM_ID = S1.STOCKROOM_ID\n"
					+ "   and S1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and WO1.ORIGIN = 12\n"
					+ " )";
		return "";
	}

	public Address getDeliveryAddressFormWorkOrder(WorkOrder workOrder) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		ResultSet rs = null;
		Address address = null;

		switch (workOrder.getOrigin()) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, DELIVERYPOINT DP, WORKORDER WO\n"
					+ "  left outer join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n"
					+ " where DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and DP.DELIVERYPOINT_ID = (case\n"
					+ "         when WO.ORIGIN = ? then\n"
					+ "          (select DIP.DELIVERYPOINT_ID\r\n"
					+ "             from DISTRIBUTIONPOINT DIP, DISTRIBUTIONPOINT_LINK DIPL\n"
					+ "            where DIP.DISTRIBUTIONPOINT_ID = DIPL.DISTRIBUTIONPOINT_ID\n"
					+ "              and DIPL.DISTRIBUTIONPOINT_LINK_ID =\n"
					+ "                  WO.DISTRIBUTIONPOINT_LINK_ID)\n"
					+ "         when WO.ORIGIN in (?, ?, ?, ?) then\n"
					+ "          COALESCE(WE.DELIVERYPOINT_ID,\n"
					+ "                   (select L.DELIVERYPOINT_ID\n"
					+ "                      from LOCKER L\n"
					+ "                     where L.LOCKER_ID = WE.LOCKER_ID),\n"
					+ "                   (select GD.DELIVERYPOINT_ID\n"
					+ "                      from GARMENTDISPENSER GD\n"
					+ "                     where GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID))\n"
					+ "         else\n" + "          0\n" + "       end)";
			break;
		case 2:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS                A,\n" + "       DISTRIBUTIONPOINT      DIP,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL,\n" + "       DELIVERYPOINT          DP,\n"
					+ "       WORKORDER              WO\n" + " where WO.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"
					+ "   and DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.ORIGIN = ?\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and (select CL.CUSTOMER_ID\n" + "          from CUSTOMER_LINK CL\n"
					+ "         where CL.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID) is not null";
			break;
		case 8:
		case 9:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, CUSTOMER C, CUSTOMER_LINK CL, WORKORDER WO\n"
					+ " where WO.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\n"
					+ "   and CL.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and C.ORDERINGSTOCKROOM_ID = S.STOCKROOM_ID\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN in (?, ?)";
			break;
		case 10:
		case 11:
			sqlStatement = "select \r\n"
					+ "                                         A1.ADDRESS_ID,\r\n"
					+ "                                         A1.CITY,\r\n"
					+ "                                         A1.STREET,\r\n"
					+ "                                         A1.STREET2,\r\n"
					+ "                                         A1.ZIPCODE\r\n"
					+ "                                    from ADDRESS                A1,\r\n"
					+ "                                         DISTRIBUTIONPOINT      DIP1,\r\n"
					+ "                                         DISTRIBUTIONPOINT_LINK DIPL1,\r\n"
					+ "                                         DELIVERYPOINT          DP1,\r\n"
					+ "                                         WORKORDER              WO1\r\n"
					+ "                                   where WO1.DISTRIBUTIONPOINT_LINK_ID =\r\n"
					+ "                                         DIPL1.DISTRIBUTIONPOINT_LINK_ID\r\n"
					+ "                                     and DIPL1.DISTRIBUTIONPOINT_ID =\r\n"
					+ "                                         DIP1.DISTRIBUTIONPOINT_ID\r\n"
					+ "                                     and DIP1.DELIVERYPOINT_ID =\r\n"
					+ "                                         DP1.DELIVERYPOINT_ID\r\n"
					+ "                                     and DP1.DELIVERYADDRESS_ID =\r\n"
					+ "                                         A1.ADDRESS_ID\r\n"
					+ "   \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand WO1.WORKORDER_ID = ?"
					+ "                                     and WO1.ORIGIN =? \n";
			break;
			case 12:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, WORKORDER WO\n"
					+ " where WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN = ?";
			break;
		default:
			break;
		}

		if (sqlStatement.isEmpty())
			return null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			switch (workOrder.getOrigin()) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 5);
				break;
			case 2:
				stmt.setInt(index++, 2);
				stmt.setLong(index++, workOrder.getID());
				break;
			case 8:
			case 9:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				break;
			case 10:
			case 11:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, workOrder.getOrigin());
				break;
			case 12:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 12);
				break;
			default:
				break;
			}
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				address = new Address(rs.getLong(index++));
				address.setCity(rs.getString(index++));
				address.setStreet(rs.getString(index++));
				address.setStreet2(rs.getString(index++));
				address.setZipCode(rs.getString(index++));
				return address;
			} else
				return null;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------- function hasEmblemTemplate starts
	public boolean hasEmblemTemplate(WorkOrder workOrder) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "select 1\n"
				+ "  from WORKORDERLINE WOL\n"
				+ " where WOL.WORKORDER_ID = ?\n"
				+ "   and NVL(WOL.EMBLEMTEMPLATE_ID, 0) > 0\n"
				+ "   and ROWNUM = 1";
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrder.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether WorkOrder has open workOrder_lines
	 * 
	 * @param workOrderID
	 * @return true if an open line with remaining quantity exists, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasOpenWOL(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1 \n" + "  from WORKORDERLINE WOL \n"
					+ " where WOL.WORKORDER_ID = ? \n" + "   and WOL.APPROVALSTATUS = ? \n"
					+ "   and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setInt(2, 0);
			stmt.setInt(3, 0);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether WorkOrder has approved workOrder_lines
	 * 
	 * @param workOrderID
	 * @return true if an approved line exists, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasApprovedWOL(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1 \n" + "  from WORKORDERLINE WOL \n"
					+ " where WOL.WORKORDER_ID = ? \n" + "   and WOL.APPROVALSTATUS > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public WorkOrder getWOInfoForPOExportPOS(long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder workorder = null;

		try {
			String sqlStatement = "select wol.workorder_id from workorderline wol where wol.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);

			rs = stmt.executeQuery();
			while (rs.next() && workorder == null) {
				idx = 1;
				workorder = new WorkOrder(rs.getLong(idx++));
				if (workorder != null) {
					loadInfo(workorder);
					pdBusinessUnit.loadInfo(workorder.getBusinessUnit());
					pdPlant.loadInfo(workorder.getBusinessUnit().getPlant());
					pdAddress.loadInfo(workorder.getBusinessUnit().getPlant().getAddress());
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workorder;

	}

	public boolean isAllowPartiallyInvoiceing(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select wo.allowpartialinvoicing from workorder wo where wo.workorder_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return ("Y".equals(rs.getString(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------------------- function
	// getFinancialInputFields starts
	/**
	 * @param workOrderID
	 *            - ID of the workOrder
	 * @param deliveryTermID
	 *            - ID of the deliveryTerm
	 * @return DTOFinancialInputFields
	 * @throws ServerArchipelException
	 */
	public DTOFinancialInputFields getFinancialInputFields(long workOrderID, long deliveryTermID)
			throws ServerArchipelException {
		DTOFinancialInputFields dtoFinancialInputFields = new DTOFinancialInputFields();

		dtoFinancialInputFields.setSalesOrderLinesTotalAmount(getSalesOrderLinesTotalAmount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesTotalDiscount(getSalesOrderLinesTotalDiscount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesEmblemTotalAmount(getSalesOrderLinesEmblemTotalAmount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesEmblemTotalDiscount(getSalesOrderLinesEmblemTotalDiscount(workOrderID,
				-1));
		dtoFinancialInputFields.setSalesOrderLinesWeight(getSalesOrderLinesWeight(workOrderID));
		dtoFinancialInputFields.setSalesOrderTransportCost(getSalesOrderTransportCosts(workOrderID, -1));
		dtoFinancialInputFields.setSalesOrderTotalVAT(getSalesOrderTotalVAT(workOrderID, -1));
		dtoFinancialInputFields
				.setSalesOrderDeliveryTermUnitPrice(getSalesOrderDeliveryTermUnitPrice(deliveryTermID,
						dtoFinancialInputFields.getSalesOrderLinesWeight(), Date.valueOf(LocalDate.now())));

		return dtoFinancialInputFields;
	}

	public ArrayList<WorkOrder> getWorkOrdersForPrintingWithGarmentPickListReport(long businessUnitId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		ArrayList<WorkOrder> al = new ArrayList<>();
		try {

			long statusIDNew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
			Date currentDate = Date.valueOf(LocalDate.now());
			String sqlStatement = "select A.WORKORDERNUMBER, A.TIMESTAMP\r\n" + "  from WORKORDER A \r\n"
					+ " inner join STOCKROOM PRCST on A.PROCESSINGSTOCKROOM_ID = PRCST.STOCKROOM_ID\r\n"
					+ " inner join BUSINESSUNIT BU on PRCST.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\r\n"
					+ " where BU.BUSINESSUNIT_ID = ?\r\n" + "   and A.STATUS_ID = ?\r\n"
					+ "   and A.ORDERED = 'N'\r\n" + "   and TRUNC(A.TIMESTAMP) = TRUNC(?)\r\n"
					+ " order by A.TIMESTAMP desc\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitId);
			stmt.setLong(2, statusIDNew);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				wo.setWorkOrderNumber(rs.getLong(1));
				al.add(wo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
    public boolean existsCOGItemReplacedByWorkOrder(long workOrderID, long wearerEmploymentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select 1 " + "  from UNIQUEITEM UI "
                    + "  join UNIQUEITEMNONPOOL UINP" + "     on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                    + " where UI.REPLACEMENTWORKORDER_ID = ? " + "   and UINP.WEAREREMPLOYMENT_ID = ? "
                    + "   and UI.CUSTOMEROWNED = ? " + "   and ROWNUM < 2 ";

            // filter by workOrderID
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            // filter by weareremploymentID
            stmt.setLong(2, wearerEmploymentID);

            // filter by customerOwned
            stmt.setString(3, "Y");

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
	
    public boolean isReplacementWorkOrder(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select 1 " + "  from WORKORDER WO "
                    + " where WO.WORKORDER_ID = ? " + "   and WO.REPLACEMENT = ? ";

            // filter by workOrderID
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            // filter by replacement true
            stmt.setString(2, "Y");

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
	
    public void updateWorkOrderFromWebClientX(long workOrderID, String status, boolean rejectedRemark) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" + "   set WO.STATUS_ID         = ?, \n"
                    + "       WO.APPROVALUSER_ID   = ?, \n" + "       WO.APPROVALTIMESTAMP = ?, \n"
                    + "       WO.SYSTEMUSER_ID     = ?, \n" 
                    + "       WO.TIMESTAMP         = ? \n" + (rejectedRemark ? "\t\t\t\t, WO.REMARK            = ?  \n" : "") + 
                    " where WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, appServerCache.getStatusID("WO", status, getSession().getLocale()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            if (rejectedRemark)
                stmt.setString(index++,"Rejected");
            stmt.setLong(index++, workOrderID);
            stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
	
    public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) " + "  from WORKORDER WO"
                    + " where WO.INVOICEHEADER_ID = ? " + "   and WO.ORIGIN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            stmt.setInt(index++, 6);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getInt(1) > 0;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}

package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Builds the query that loads the lines of one work order with their code and description
     * lookups, the customer columns of the header and, for a stock transfer header, the matching
     * transfer line quantities.
     */
    protected String getSelectAllForIssuePush(long stockTransferHeaderID) {
        String sqlStatement;

        sqlStatement = "select WORKORDERLINE_ID, " +
                "WORKORDER.WORKORDER_ID, " +
                "WORKORDERLINE.PRODUCT_LINK_ID, " +
                " WORKORDERLINE.SIZEDEFINITION_LINK_ID, " +
                "WORKORDERLINE.FINISHINGMETHOD_ID, " +
                " WORKORDERLINE.REQUESTEDGRADE_ID, " +
                "WORKORDERLINE.REASONCODE_ID, " +
                " WORKORDERLINE.QUANTITYORDERED, " +
                " WORKORDERLINE.COMPLETIONDATE, " +
                " WORKORDERLINE.CODEUNIQUELY, " +
                " WORKORDERLINE.INSTRUCTIONS, " +
                " WORKORDERLINE.QUANTITYFILLED, " +
                " WORKORDERLINE.QUANTITYPENDINGORDER, " +
                " WORKORDERLINE.QUANTITYCANCELLED," +
                " WORKORDERLINE.SYSTEMUSER_ID," +
                " WORKORDERLINE.TIMESTAMP, " +
                " PRODUCT.CODE," +
                " PRODUCT_DESC.DESCRIPTION, " +
                " SDEF.CODE," +
                " SIZEDEFINITION_DESC.DESCRIPTION, " +
                " FINISHINGMETHOD.CODE," +
                " FINISHINGMETHOD_DESC.DESCRIPTION, " +
                " QUALITYGRADE.CODE," +
                " QUALITYGRADE_DESC.DESCRIPTION, " +
                " REASONCODE.CODE," +
                " REASONCODE_DESC.DESCRIPTION, " +
                " QUALITYGRADE.PRIORITY," +
                " REASONCODE.INVENTORYTRIGGER " +
                " , PRODUCT.RECORDPASSIVESTOCK," +
                " PRODUCT.typeofmerchandise," +
                "(select sr.usegradecategorydefect from stockroom sr, workorder wo where sr.stockroom_id = wo.processingstockroom_id and wo.workorder_id=WORKORDERLINE.Workorder_Id)  " +
                " , product.usegradecategorydefect ";

        // A header ID of -1 or less means no stock transfer: no stock transfer join, no extra bind
        // parameter and no UNIQUELYCODED filter are added.
        if(stockTransferHeaderID > -1L) {
                sqlStatement = sqlStatement +
                        " ," +
                        "STL.QTYACCEPTED, " +
                        "STL.QTYSHIPPED-STL.QTYACCEPTED-STL.QTYREJECTED, " +
                        "STL.STOCKTRANSFERLINE_ID, " +
                        "STL.UNIQUELYCODED, " +
                        "STL.QUALITYGRADE_ID, " +
                        "STL.CODE ";
            } else {
                 // Six nulls stand in for the six stock transfer columns so the later customer
                 // columns stay at the same positions whether or not a transfer header is given.
                 sqlStatement = sqlStatement +
                        " , null, null, null, null, null, null ";
            }

        sqlStatement +=
                " ,CUSTOMER.CUSTOMER_ID," +
                        " CUSTOMER.MASTERACCOUNT_ID," +
                        " CUSTOMER.DEBTOR_ID," +
                        " CUSTOMER.COMMONCUSTOMER_ID," +
                        " CUSTOMER.OTHERCUSTOMER_ID " +
                " from WORKORDERLINE " +
                getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") +
                getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE") +
                (stockTransferHeaderID > -1L ? " LEFT OUTER JOIN (" +
                " SELECT STL_IN.QTYACCEPTED, " +
                "STL_IN.QTYSHIPPED, " +
                "STL_IN.QTYREJECTED, " +
                "STL_IN.STOCKTRANSFERLINE_ID, " +
                "STL_IN.UNIQUELYCODED, " +
                "STL_IN.QUALITYGRADE_ID, " +
                "QG_IN.CODE, " +
                "STL_IN.SIZEDEFINITION_LINK_ID, " +
                "STL_IN.PRODUCT_LINK_ID, " +
                "STL_IN.STOCKTRANSFERHEADER_ID " +
                " FROM STOCKTRANSFERLINE STL_IN, QUALITYGRADE QG_IN " +
                " WHERE STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID " +
                " )STL ON " +
                "  STL.STOCKTRANSFERHEADER_ID = ? " +
                " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID " +
                " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID " : " ") +
                ", " +
                "PRODUCT" + ", " +
                "SIZEDEFINITION" + " SDEF left outer join " + "SIZEDEFINITION" + " USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " + ", " +
                "FINISHINGMETHOD" + ", " +
                "QUALITYGRADE" + ", " +
                "REASONCODE" + ", " +
                "WORKORDER" + ", " + "CUSTOMER " +
                " where WORKORDERLINE.WORKORDER_ID = ? AND " +
                " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND " +
                " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND " +
                " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND " +
                " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND " +
                " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID " +
                " AND WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID" +
                (stockTransferHeaderID > -1L ?
                " AND STL.UNIQUELYCODED = DECODE (WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " :
                " ");

        // Callers read columns by position, so the select list must keep its order, with the six
        // stock transfer columns always at the same offsets.
        sqlStatement = sqlStatement + " order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ";
        return sqlStatement;
    }

    /**
     * Builds the query for customer product list entries that are active today, are of merchandise
     * type 3 and have no line yet on the given work order; bind customer ID first, then work order
     * ID.
     */
    protected String getSelectForAddZeroLines() {
        String sqlStatement = "";
        sqlStatement = "select PLPC.PRODUCT_ID, PRD.CODE, \n" +
                getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                ",        PLPC.SIZEDEFINITION_ID, \n" +
                "       (select CODE \n" +
                "          from SIZEDEFINITION SD \n" +
                "         where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID), \n" +
                getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                ",        PLPC.FINISHINGMETHOD_ID, \n" +
                "       (select CODE \n" +
                "          from FINISHINGMETHOD FM \n" +
                "         where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID), \n" +
                getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                ",        PRD.DEFAULTSALESGRADE_ID, \n" +
                "       (select CODE \n" +
                "          from QUALITYGRADE QG \n" +
                "         where PRD.DEFAULTSALESGRADE_ID = QG.QUALITYGRADE_ID), \n" +
                getCFsDescriptionSubSelect("PRD.DEFAULTSALESGRADE_ID", "QUALITYGRADE") +
                ",        PLPC.CODEUNIQUELY, \n" +
                "       PLPC.DEFAULTSUPPLIER_ID \n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC \n" +
                "  join PRODUCT PRD on PLPC.PRODUCT_ID=PRD.PRODUCT_ID \n" +
                " where CUSTOMER_ID = ? \n" +
                "   and DATEACTIVE <= sysdate \n" +
                "   and DATEINACTIVE >= sysdate \n" +
                "   and PRD.ACTIVE = 'Y' \n" +
                "   and PRD.TYPEOFMERCHANDISE = 3 \n" +
                "   and (PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID) not in \n" +
                "       (select PRODUCT_LINK_ID, SIZEDEFINITION_ID \n" +
                "          from WORKORDERLINE WOL \n" +
                "          join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
                "         where WO.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
                "           and WO.WORKORDER_ID = ?) \n" +
                "   and PLPC.FINISHINGMETHOD_ID = \n" +
                "                                 (select min(PLPCF.FINISHINGMETHOD_ID) \n" +
                "                                    from PRODUCTLISTPERCUSTOMER PLPCF \n" +
                "                                   where PLPCF.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "                                     and PLPCF.PRODUCT_ID = plpc.PRODUCT_ID \n" +
                "                                     and PLPCF.SIZEDEFINITION_ID = plpc.SIZEDEFINITION_ID)";
        return sqlStatement;
    }

    /**
     * Runs after a line is created, and also after a store, so each step here runs again on every
     * save of a line.
     */
    @Override
    protected void actionsAfterCreate(WorkOrderLine po) throws ServerArchipelException {
        WorkOrderLine wo = po;

        storeAllModifications(wo.getID(), wo.getAllWorkOrderLineModification());
        updateWorkOrderLineExecutedBy(wo.getID());
        // A failure while updating the header's executed-by is ignored so it cannot abort saving
        // the line.
        try {
            garmentService.updateWorkOrderExecutedBy(wo.getWorkOrder().getID());
        }catch(Exception e){

        }

        genericStoreAll(wo.getID(), wo.getAllEmblems());

        // Only for origins 1 and 2 and only when the work order has exactly one line, i.e. the
        // line just saved is its first; later lines leave the header's internal business unit as
        // it is.
        if (hasInternalCalc() && wo.getWorkOrder() != null &&
                (wo.getWorkOrder().getOrigin() == 2 ||
                wo.getWorkOrder().getOrigin() == 1))
        {
            int noLines = getNoWOLines(wo.getWorkOrder().getID());
            if (noLines == 1)
            {
				// first line of the work order: set the header's internal business unit
				WorkOrder parentWO = getWorkOrderMinInfo(wo.getWorkOrder().getID());
				if (parentWO != null) {
					// Lookup order: customer and product within the header's business unit, then
					// customer and product for any business unit (-1), then the session's current
					// business unit. A null result or an ID of 0 counts as not found.
					BusinessUnit internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
					if (internalBU == null || internalBU.getID() == 0L)
						internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), -1L);
					if(internalBU==null || internalBU.getID()==0L)
						internalBU = getSession().getCurrentBusinessUnit();

					updateWorkOrderInternalBU(wo.getWorkOrder().getID(), internalBU.getID());
				}
			}
		}

		// Only for origin 4 and only on the first line, the header's invoice business unit is set
		// once from the first line's product.
		if (hasTrade() && wo.getWorkOrder() != null &&
				 wo.getWorkOrder().getOrigin() == 4) {
			int noLines = getNoWOLines(wo.getWorkOrder().getID());
			if (noLines == 1) {
				// first line of the work order: set the header's invoice business unit
				WorkOrder parentWO = getWorkOrderMinInfo(wo.getWorkOrder().getID());
				if (parentWO != null) {
					long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
					// An ID of 0 or less counts as not found and moves on to the next fallback,
					// ending with the session's current business unit.
					if (invoiceBU <= 0L)
						invoiceBU = pdCustomerActivities.getInvoiceBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID());
					if(invoiceBU<=0L)
						invoiceBU = getSession().getCurrentBusinessUnit().getID();

					updateWorkOrderInvoiceBU(wo.getWorkOrder().getID(), invoiceBU);
				}
			}
		}
	}

	@Override
	protected void actionsAfterStore(WorkOrderLine po) throws ServerArchipelException {
		// A store repeats all create-time actions, including writing modifications and emblems
		// again.
		this.actionsAfterCreate(po);
	}

	/**
	 * The loadAll overloads default every omitted flag to false and pass on to the next longer
	 * overload.
	 */
	@Override
	public ArrayList loadAll(long parentID)
			throws ServerArchipelException {
		return loadAll(parentID, false, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo)
			throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo,
			boolean loadFulfillmentGroupInfo)
			throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo, boolean loadFulfillmentGroupInfo,
			boolean forSales) throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false);
	}

	public ArrayList loadAll(long parentID,
			boolean loadProductInfo, boolean loadFulfillmentGroupInfo,
			boolean forSales, boolean loadEmblems) throws ServerArchipelException {
		return loadAll(parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, loadEmblems, false);
	}

	private PDCustomerActivities pdCustomerActivities;

	private GarmentService garmentService;
}

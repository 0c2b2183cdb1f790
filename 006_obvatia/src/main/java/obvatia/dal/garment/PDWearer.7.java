package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

    private PDCustomer pdCustomer;
    private PDWearerInventory pdWearerInventory;
    private PDTaxGroup pdTaxGroup;

    private PDSizeDefinition pdSizeDefinition;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Loads the wearers of the given customers, together with their inventories and work orders, for the RA application.
     */
    public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> customerIDList, Date minRouteDate,
                                                                  long routeControlID, int showWoForLastXDays, double raVersion)
            throws ServerArchipelException {


        // A null or empty customer list returns an empty list before any connection or query is
        // used. The IN conditions below need at least one ID.
        if (customerIDList == null || customerIDList.isEmpty()) {
            return new ArrayList<>();
        }

        Connection con = Transaction.getConnection();
        ArrayList<WearerDTO> wearersDTO = new ArrayList<>();

        // The sentinel IDs of -1 make the first row always start a new wearer and a new work
        // order.
        WearerDTO prevWearer = new WearerDTO();
        prevWearer.setWearerID(-1);
        WorkOrderDTO prevWO = new WorkOrderDTO();
        prevWO.setId(-1);

        // The -1 sentinel forces a customer lookup for the first wearer.
        long prevCustomerID = -1;
        Customer prevCustomer = new Customer();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A missing or unreadable setting is logged, and the value stays 0. This disables the GL
        // clause, its parameters and the percentage column.
        int budgetProtectionGLPPerc = 0;
        try {
            budgetProtectionGLPPerc = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting BUDGETPROTECTIONGLPPERC");
        }
        // Prices are loaded once for all customers before the query. Per inventory they are then
        // picked from this list instead of querying again.
        List<DTOCustomerProductSizeFinishingMethodPrice> prices = getReplacementPricesForDistinctCustomerProductSizeFm(customerIDList, minRouteDate);

        try {
            String sqlStatement = "with WORKORDERS as\r\n" +
                    " (select WE.WEAREREMPLOYMENT_ID,\r\n" +
                    "         WO.WORKORDER_ID,\r\n" +
                    "         WO.WORKORDERNUMBER,\r\n" +
                    "         WO.CUSTOMER_LINK_ID,\r\n" +
                    "         WO.STATUS_ID,\r\n" +
                    "         WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n" +
                    "         WOL.WORKORDERLINE_ID,\r\n" +
                    "         WOL.PRODUCT_LINK_ID,\r\n" +
                    "         WOL.SIZEDEFINITION_LINK_ID,\r\n" +
                    "         WOL.FINISHINGMETHOD_ID,\r\n" +
                    "         WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n" +
                    "         WOL.QUANTITYORDERED,\r\n" +
                    "         WOL.QUANTITYCANCELLED,\r\n" +
                    "         WOL.QUANTITYFILLED\r\n" +
                    "    from WORKORDER WO, WORKORDERLINE WOL, WEAREREMPLOYMENT WE\r\n" +
                    "   where WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
                    "     and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                    "     and ((WO.STATUS_ID in (?, ?, ?, ?, ?)) or\r\n" +
                    "         ((WO.STATUS_ID in (?) and (WO.COMPLETIONDATE >= sysdate - ?)))))" +

                    (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0 ?
                    ", GL as \t\t(select PLPCBP.GARMENTLOSSPERCENTAGE,          WITEMP.WEARERINVENTORY_ID,         case            when PLPC.SIZEDEFINITION_ID = ? then             1            else             0          end     from PRODUCTLISTPERCUSTOMER PLPC     join PLPCBUDGETPROTECTION PLPCBP       on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID,    WEARERINVENTORY WITEMP, WEAREREMPLOYMENT WE, WEARER W    where WITEMP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID      and WE.WEARER_ID = W.WEARER_ID      and W.CUSTOMER_ID = PLPC.CUSTOMER_ID      and " +
                    prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIDList.size()) +
                    "     and PLPC.PRODUCT_ID = WITEMP.PRODUCT_ID      and (PLPC.SIZEDEFINITION_ID = WITEMP.SIZEDEFINITION_ID or          PLPC.SIZEDEFINITION_ID = ?)      and PLPC.FINISHINGMETHOD_ID = WITEMP.FINISHINGMETHOD_ID      and PLPCBP.GARMENTLOSS = ?      and PLPCBP.GARMENTLOSSPERCENTAGE > 0      and (PLPC.DATEINACTIVE >  ?)      and (PLPC.DATEACTIVE <=  ?)    order by WITEMP.WEARERINVENTORY_ID, 3) "
                    : "") +
                    " select W.WEARER_ID,        WEMP.WEAREREMPLOYMENT_ID,        W.CUSTOMER_ID,        W.WEARERNUMBER,        W.FULLNAME,        W.FIRSTNAME,        W.EMBLEMNAME,        W.REMARK,        W.CUSTOMEREMPLOYEENUMBER,        W.DATEACTIVE,        W.DATEINACTIVE,        DIP.DEPARTMENT_ID,        WEMP.WEARERFUNCTION_ID,        WEMP.LOCKER_ID,        L.BANK,        L.LOCKER," +


                    //Wearer Inventories
                    "        WI.WEARERINVENTORY_ID,        WI.WEAREREMPLOYMENT_ID,        WI.PRODUCT_ID,        WI.SIZEDEFINITION_ID,        WI.FINISHINGMETHOD_ID,        WI.EMBLEMTEMPLATE_ID,        WI.REMARK,        WI.MAXINVENTORY,        WI.CIRCINVENTORY,        WI.CHANGESPERWEEK,        WI.DATEACTIVE,        WI.DATEINACTIVE,        WI.FREEOFCHARGEQTY," +
                    getGLPercStatement(budgetProtectionGLPPerc) +
                    "       WI.SPECIALGRADE_ID,\r\n" +
                    "       WO.WORKORDER_ID,\r\n" +
                    "       WO.WORKORDERNUMBER,\r\n" +
                    "       WO.CUSTOMER_LINK_ID,\r\n" +
                    "       WO.STATUS_ID,\r\n" +
                    "       WO.WO_REASONCODE_ID WO_REASONCODE_ID,\r\n" +
                    "       WO.WORKORDERLINE_ID,\r\n" +
                    "       WO.PRODUCT_LINK_ID,\r\n" +
                    "       WO.SIZEDEFINITION_LINK_ID,\r\n" +
                    "       WO.FINISHINGMETHOD_ID,\r\n" +
                    "       WO.WOL_REASONCODE_ID WOL_REASONCODE_ID,\r\n" +
                    "       WO.QUANTITYORDERED,\r\n" +
                    "       WO.QUANTITYCANCELLED,\r\n" +
                    "       WO.QUANTITYFILLED,\r\n" +
                    "       WI.FREEOFCHARGEQTY\r\n"
                            //Joins
                            + "  from WEAREREMPLOYMENT WEMP   left outer join WEARERFUNCTION WF     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID   left outer join LOCKER L     on WEMP.LOCKER_ID = L.LOCKER_ID   left outer join WEARERINVENTORY WI     on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID    and (WI.DATEINACTIVE > ? or\r\n"
                            + "       (WI.DATEINACTIVE <= ? and\r\n"
                            + "       WI.DATEINACTIVE >= ? - 90 and\r\n"
                            + "       (select sum(WI.CIRCINVENTORY)\r\n"
                            + "            from WEARERINVENTORY WI\r\n"
                            + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
                            + "  left outer join WORKORDERS WO\r\n"
                            + "    on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_ID, \r\n"
                            + "  WEARER W,  DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  WHERE WEMP.WEARER_ID = W.WEARER_ID    AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID    AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID    AND WEMP.SEQUENCENUMBER = 1     AND DEP.CUSTOMER_ID = W.CUSTOMER_ID    AND (W.DATEINACTIVE >  ? or\r\n"
                            + "       (W.DATEINACTIVE <=  ? and\r\n"
                            + "\t\t\t\tW.DATEINACTIVE >= ( ? - 90) and\r\n"
                            + "       (select sum(WI.CIRCINVENTORY)\r\n"
                            + "            from WEARERINVENTORY WI\r\n"
                            + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
                            + "   AND " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList.size())
                            + " group by W.WEARER_ID,           WEMP.WEAREREMPLOYMENT_ID,           W.CUSTOMER_ID,           W.WEARERNUMBER,           W.FULLNAME,           W.FIRSTNAME,           W.EMBLEMNAME,           W.REMARK,           W.CUSTOMEREMPLOYEENUMBER,           W.DATEACTIVE,           W.DATEINACTIVE,           DIP.DEPARTMENT_ID,           WEMP.WEARERFUNCTION_ID,           WEMP.LOCKER_ID,           L.BANK,           L.LOCKER,           WI.WEARERINVENTORY_ID,           WI.WEAREREMPLOYMENT_ID,           WI.PRODUCT_ID,           WI.SIZEDEFINITION_ID,           WI.FINISHINGMETHOD_ID,           WI.EMBLEMTEMPLATE_ID,           WI.REMARK,           WI.MAXINVENTORY,           WI.CIRCINVENTORY,           WI.CHANGESPERWEEK,           WI.DATEACTIVE,           WI.DATEINACTIVE,           WI.FREEOFCHARGEQTY,\r\n"
                            + "          WI.SPECIALGRADE_ID,\r\n"
                            + "          WO.WORKORDER_ID,\r\n"
                            + "          WO.WORKORDERNUMBER,\r\n"
                            + "          WO.CUSTOMER_LINK_ID,\r\n"
                            + "          WO.STATUS_ID,\r\n"
                            + "          WO.WO_REASONCODE_ID,\r\n"
                            + "          WO.WORKORDERLINE_ID,\r\n"
                            + "          WO.PRODUCT_LINK_ID,\r\n"
                            + "          WO.SIZEDEFINITION_LINK_ID,\r\n"
                            + "          WO.FINISHINGMETHOD_ID,\r\n"
                            + "          WO.WOL_REASONCODE_ID,\r\n"
                            + "          WO.QUANTITYORDERED,\r\n"
                            + "          WO.QUANTITYCANCELLED,\r\n"
                            + "          WO.QUANTITYFILLED\r\n"
                            + " ORDER BY W.WEARER_ID ASC ";

            // Placeholders are bound strictly in the order they appear in the SQL text. That order
            // is the six status IDs and the day count inside WORKORDERS, then the optional GL
            // block, then any parameter from getGLPercStatement in the select list, then three WI
            // and three W date parameters, then the customer IDs. Any edit to the SQL text must
            // keep this binding sequence in step.
            stmt = con.prepareStatement(sqlStatement);
            long sizeStartID = pdSizeDefinition.getSizeStarID();
            long workOrderWaitForApproveStatusID = appServerCache.getStatusID("WO", "05", getSession().getLocale());
            long workOrderNewStatusID = appServerCache.getStatusID("WO", "10", getSession().getLocale());
            long workOrderPickedStatusID = appServerCache.getStatusID("WO", "15", getSession().getLocale());
            long workOrderInProgressStatusID = appServerCache.getStatusID("WO", "20", getSession().getLocale());
            long workOrderInProgressWithPriorityStatusID = appServerCache.getStatusID("WO", "25", getSession().getLocale());
            long workOrderCompletedStatusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            int index = 1;

            stmt.setLong(index++, workOrderWaitForApproveStatusID);
            stmt.setLong(index++, workOrderNewStatusID);
            stmt.setLong(index++, workOrderPickedStatusID);
            stmt.setLong(index++, workOrderInProgressStatusID);
            stmt.setLong(index++, workOrderInProgressWithPriorityStatusID);
            stmt.setLong(index++, workOrderCompletedStatusID);
            // This is the day window for completed work orders, compared against COMPLETIONDATE >=
            // sysdate - days.
            stmt.setInt(index++,showWoForLastXDays);
            // These bindings match the GL clause exactly: the size star ID for the CASE, one ID
            // per customer, the size star ID again, the garment loss flag, and two route dates.
            // They must follow the same condition that added the clause to the SQL.
            if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
                stmt.setLong(index++, sizeStartID);
                // The number of customer placeholders comes from prepareConditionsForSqlInSplitted
                // with the same list size. One ID is bound per entry, in list order.
                for (int i = 0; i < customerIDList.size(); i++) {
                    stmt.setLong(index++, customerIDList.get(i));
                }
                stmt.setLong(index++, sizeStartID);
                stmt.setString(index++, "Y");
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
            }

            // This binding is added only when the loss charge percentage module is on. It must sit
            // before the date parameters because it belongs to the select list.
            if (hasModuleLossChargePercentage()) {
                stmt.setLong(index++, sizeStartID);
            }
            // Six date parameters follow: three in the WI join condition and three in the wearer
            // filter. All of them use minRouteDate, and the ones marked "? - 90" keep rows
            // inactive within 90 days that still have circulating inventory.
            for(int i = 1; i <= 6; i++) {
                stmt.setDate(index++, minRouteDate);
            }

            // This binds the customer IDs for the final W.CUSTOMER_ID condition, which is the last
            // placeholder group in the SQL.
            for (int i = 0; i < customerIDList.size(); i++) {
                stmt.setLong(index++, customerIDList.get(i));
            }

            rs = stmt.executeQuery();

            // The result is flattened, so one row carries one wearer, at most one inventory and at
            // most one work order line. Rows are merged by comparing with the previous wearer and
            // work order. This only works because the query orders by W.WEARER_ID, which keeps
            // each wearer's rows together.
            while (rs.next()) {
                int idx= 1;
                long wearerID = rs.getLong(idx++);
                if (wearerID != prevWearer.getWearerID()) {
                    WearerDTO wearer = new WearerDTO();
                    wearer.setWearerID(wearerID);
                    wearer.setWearerEmploymentID(rs.getLong(idx++));
                    wearer.setCustomerID(rs.getLong(idx++));
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));
                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setRemark(rs.getString(idx++));
                    wearer.setAdminNumber(rs.getString(idx++));
                    wearer.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wearer.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wearer.setDepartmentID(rs.getLong(idx++));
                    wearer.setFunctionID(rs.getLong(idx++));
                    wearer.setLockerID(rs.getLong(idx++));
                    wearer.setBankCode(rs.getString(idx++));
                    wearer.setLockerCode(rs.getString(idx++));


                    wearersDTO.add(wearer);
                    prevWearer = wearer;

                    //Get Customer when it changes
                    if (prevCustomerID != wearer.getCustomerID()) {
                        prevCustomer = pdCustomer.getCustomerMinimalInfoForPDA(wearer.getCustomerID());
                        // prevCustomerID takes the ID of the returned customer rather than the
                        // wearer's customer ID. The comparison above uses whichever value this
                        // yields.
                        prevCustomerID = prevCustomer.getID();
                    }

                } else {
                    // Later rows of the same wearer repeat the 15 wearer columns after WEARER_ID,
                    // so they are skipped to reach WI.WEARERINVENTORY_ID. This width must match
                    // the wearer part of the select list.
                    idx += 15;

                }


                //Get Wearer Inventory
                long wearerInventoryID = rs.getLong(idx++);
                // The inventory comes from a left outer join, so a null ID means the row has only
                // wearer or work order data.
                if (!rs.wasNull()) {
                    WearerInventoryDTO wi = new WearerInventoryDTO();
                    wi.setWearerInventoryID(wearerInventoryID);
                    wi.setCustomerID(prevWearer.getCustomerID());
                    wi.setWearerID(prevWearer.getWearerID());
                    wi.setWearerEmploymentID(rs.getLong(idx++));
                    wi.setProductID(rs.getLong(idx++));
                    wi.setSizeID(rs.getLong(idx++));
                    wi.setFinishingMethodID(rs.getLong(idx++));
                    wi.setEmblemTemplateID(rs.getLong(idx++));
                    wi.setRemark(rs.getString(idx++));
                    wi.setMaxInv(rs.getInt(idx++));
                    wi.setCircInv(rs.getInt(idx++));
                    wi.setChangesPerWeek(rs.getInt(idx++));
                    wi.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wi.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
                    wi.setFreeOfChargeQty(rs.getInt(idx++));

                   double replacementPrice = getReplacementPrice(prices, wi);
                   // With budget protection active and a positive setting, the GL column holds a
                   // garment loss percentage that discounts the price. For example, a price of 50
                   // with 20 percent gives 50 * (100 - 20) / 100 = 40. A percentage of zero or
                   // less leaves the price unchanged, as does a missing value, which reads as 0.
                   if(hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
                       // This read happens only when the GL column is present in the select list,
                       // which is under the same condition that added the GL clause. Otherwise the
                       // following indexes would shift.
                       double percentage = rs.getDouble(idx++);
                       if(percentage > 0) {
                           wi.setReplacementPrice(replacementPrice * ((100 - percentage) / 100));
                       }
                       else {
                           wi.setReplacementPrice(replacementPrice);
                       }
                   }
                   else {
                       wi.setReplacementPrice(replacementPrice);
                   }



                    wi.setSpecialGradeId(rs.getLong(idx++));
                    wi.setWearerInvModifications(pdWearerInventory.getAllModificationsPerWearerInvForRA(wearerInventoryID));

                    //Fill suppress state tax flag from the customer's country and state
                    if (prevCustomer.getCountry() != null && prevCustomer.getStates() != null) {
                        wi.setSuppressStateTaxLoss("Y".equals(pdTaxGroup.getSuppressStateTaxForProductTaxGroup(prevCustomer.getCountry().getID(), wi.getProductID(), prevCustomer.getStates().getID())));
                    }


                    // Inventories with no max, circulating or free-of-charge quantity are still
                    // read, so the column index advances, but they are not attached to the wearer.
                    if (wi.getMaxInv() > 0 || wi.getCircInv() > 0 || wi.getFreeOfChargeQty() > 0) {
                        prevWearer.getWearerInventoriesList().add(wi);
                    }


                }
                else {
                    // When the left-joined inventory is absent, the rest of the inventory columns
                    // are skipped so the next read lands on WO.WORKORDER_ID. The extra column
                    // counted with budget protection is the GL percentage. This width must change
                    // along with the select list and getGLPercStatement.
                    idx +=  (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0 ? 15 : 14);
                }

                //Get Work Order + Lines
                long workOrderID = rs.getLong(idx++);
                // The work order is also left joined. A null ID means no work order data on this
                // row, and nothing further is read.
                if (!rs.wasNull()) {

                    // A work order repeats on one row per line and per joined inventory row. Only
                    // its first appearance creates the DTO, and later rows reuse prevWO and skip
                    // its four header columns.
                    if(workOrderID != prevWO.getId()) {
                        WorkOrderDTO workOrder = new WorkOrderDTO();
                        workOrder.setId(workOrderID);
                        workOrder.setWorkOrderNumber(rs.getLong(idx++));
                        workOrder.setCustomerID(rs.getLong(idx++));
                        workOrder.setStatusID(rs.getLong(idx++));
                        workOrder.setReasonCodeID(rs.getLong(idx++));
                        workOrder.setWearerID(prevWearer.getWearerID());
                        prevWearer.getWorkOrderList().add(workOrder);
                        prevWO = workOrder;
                    }
                    else {
                        idx +=  4;
                    }
                    // Checks the null flag of the most recent read before deciding whether a work
                    // order line follows.
                    if(!rs.wasNull()) {
                        long workOrderLineID = rs.getLong(idx++);
                        WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
                        workOrderLine.setId(workOrderLineID);
                        workOrderLine.setWorkOrderID(prevWO.getId());
                        workOrderLine.setProductID(rs.getLong(idx++));
                        workOrderLine.setSizeID(rs.getLong(idx++));
                        workOrderLine.setFinishingMethodID(rs.getLong(idx++));
                        workOrderLine.setReasonCodeID(rs.getLong(idx++));
                        workOrderLine.setQtyOrdered(rs.getInt(idx++));
                        workOrderLine.setQtyCancelled(rs.getInt(idx++));
                        workOrderLine.setQtyFilled(rs.getInt(idx++));

                        prevWO.getWorkOrderLineList().add(workOrderLine);
                    }

                }


            }

        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            // The result set and statement are closed here. The connection comes from Transaction
            // and is not closed.
            DbUtils.close(rs, stmt);
        }

        return wearersDTO;
    }
}

package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {


    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    
    private ScanService scanService;
    
    
    private PDCustomerReissuePrice pdCustomerReissuePrice;
    
    private PDCustomerCostReportPrice pdCustomerReportPrice;

   
    public String callBM6RecalculateCircInv(PLPCBM6 plpcBM6) {

        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();

        try {
            stmt = conn.prepareCall("{call ? := PACK_BM6.RECALCULATECIRCINV(?,?,?)}");
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setLong(2, plpcBM6.getID());
            // Parameter 3 is 1 when the weekly usage changed, otherwise 2 or 3 depending on the
            // PLPC factor; weekly usage takes precedence over the factor.
            stmt.setInt(3, plpcBM6.isChangedWeeklyUsage() ? 1 : getChangedPLPCFactor(plpcBM6));
            stmt.setLong(4, getSysUserID());
            stmt.execute();

            // the returned message is appended up to its "Max" part
            if (stmt.getString(1) != null) {
                plpcBM6.setMessageQMG((plpcBM6.getMessageQMG() != null ? plpcBM6.getMessageQMG() : "") + "\n" + stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));
            }

            // Success is reported whether or not the procedure returned a message.
            return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateCircInv for plpcId = " + plpcBM6.getID());
            return BM6RecalculationMessage.ERRBM6_RECALCCIRCINV.returnedMessage();
        } finally {
            DbUtils.close(stmt);
        }

    }

    public String callBM6RecalculateStdDeliveryQty(PLPCBM6 plpcBM6) {

        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();

        try {
            stmt = conn.prepareCall("{call ? := PACK_BM6.RECALCULATEStdDeliveryQty(?,?,?)}");
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setLong(2, plpcBM6.getID());
            stmt.setInt(3, plpcBM6.isChangedWeeklyUsage() ? 1 : getChangedPLPCFactor(plpcBM6));
            stmt.setLong(4, getSysUserID());
            stmt.execute();
            
            // the returned message is appended in two lines, split before its "Max" part
            if (stmt.getString(1) != null) {
                plpcBM6.setMessageQMG((plpcBM6.getMessageQMG() != null ? plpcBM6.getMessageQMG() : "") + "\n" + stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));

                plpcBM6.setMessageQMG(plpcBM6.getMessageQMG() + "\n" + stmt.getString(1).substring(stmt.getString(1).indexOf("Max")));
            }
            return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateStdDeliveryQty for plpcId = " + plpcBM6.getID());
            return BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage();
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * creaOrStoreWeelkyUsg is passed through unchanged as the third procedure parameter. Nothing
     * is read back from the call; failure is logged and reported as an error message string.
     */
    public String callBM6CreateDeliveryVariation(PLPCBM6 plpcBM6, String creaOrStoreWeelkyUsg) {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();
        try {
            stmt = conn.prepareCall("{call PACK_BM6.creaDeliveryVariation(?,?,?)}");
            stmt.setLong(1, plpcBM6.getID());
            stmt.setLong(2, getSysUserID());
            stmt.setString(3, creaOrStoreWeelkyUsg);
            stmt.execute();
            return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error in callBM6CreateDeliveryVariation  for plpcId = " + plpcBM6.getID());
            return BM6RecalculationMessage.ERRBM6_CREATEDELIVERYVARIATION.returnedMessage();
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Returns 2 when the PLPC factor changed, otherwise 3; callers use 1 for a weekly usage
     * change, so the three values never overlap.
     */
    private int getChangedPLPCFactor(PLPCBM6 plpcBM6) {
        return plpcBM6.isChangedPLPCFactor() ? 2 : 3;
    }

    /**
     * Handle UniqueItemFlag of the plpc with its AddFlagStartDate; the flag is removed when that date is the max date.
     */
    private void actionsOnUniqueItemFlagForPLPC(ProductListPerCustomer productListPerCustomer) {
       

        try {
            // A date equal to the ABS max date removes the flag; any other date creates or updates
            // it with that date as start.
            if (ABSDateUtils.compareSQLDates(productListPerCustomer.getAddFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0)
            {
                scanService.removeUniqueItemFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                        productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
            } else {
                scanService.createOrUpdateUniqueItemFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                        productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getAddFlagStartDate());
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    
    /**
     * Handle UniqueItemServiceFlag of the plpc with its AddFlagStartDate; the flag is removed when that date is the max date.
     */
    private void actionsOnUniqueItemServiceFlagForPLPC(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
       
        if (ABSDateUtils.compareSQLDates(productListPerCustomer.getAddFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0)
        {
            scanService.removeUniqueItemServiceFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                    productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID());
        } else {
            scanService.createOrUpdateUniqueItemServiceFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                    productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getAddFlagStartDate());
        }
    }

 

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("sizeDefinitionCode")) {
            return "SIZEDEFINITION.CODE";
        } else if (property.equals("finishingMethodCode")) {
            return "FINISHINGMETHOD.CODE";
        } else if (property.equals("productTypeOfMerchandise")) {
            return "PRODUCT.TYPEOFMERCHANDISE";
        } else if (property.equals("productCode")) {
            return "PRODUCT.CODE";
        } else if (property.equals("productModel")) {
            return "PRODUCT.MODEL";
        } else if (property.equals("productPack")) {
            return "PRODUCT.PACK";
        } else if (property.equals("specificFillPercentage")) {
            return "PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE";
        } else if (property.equals("customer")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        } else if (property.equals("imageCare")) {
            return "PRODUCTLISTPERCUSTOMER.IMAGECARE";
        } else if (property.equals("AUTOMATICSALES")) {
            return "PRODUCTLISTPERCUSTOMER.AUTOMATICSALES";
        } else if (property.equals("depositStockAllowed")) {
            return "PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED";
        } else if (property.equals("totalInCirculation")) {
            return "PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION";
        } else if (property.equals("totalInCirculationCharged")) {
            return "PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATIONCHARGED";
        } else if (property.equals("PLPC_SALESEMPLOYEE1_ID")) {

            return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID";

        } else if (property.equals("PLPC_SALESEMPLOYEE1_NAME")) {

            return "EMPLOYEE.NAME";

        } else if (property.equals("PLPC_SALESEMPLOYEE1_NUMBER")) {

            return "EMPLOYEE.EMPLOYEENUMBER";

        } else if (property.equals("PLPC_SALESEMPLOYEE2_ID")) {

            return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID";

        } else if (property.equals("PLPC_SALESEMPLOYEE2_NAME")) {

            return "EMPLOYEE2.NAME";

        } else if (property.equals("PLPC_SALESEMPLOYEE2_NUMBER")) {

            return "EMPLOYEE2.EMPLOYEENUMBER";

        } else if (property.equals("allowreturntostock")) {

            return "PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK";

        } else if (property.equals("customercostspecification_code")) {

            return "CCS.CODE";

        } else if (property.equals("customercostspecification_descr")) {

            return "CCS.DESCRIPTION";

        } else if (property.equals("CHARGESERVICECOSTS")) {
            return "PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTS";
        } else if (property.equals("CHARGESERVICECOSTSFOR")) {
            return "PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTSFOR";
        } else if (property.equals("product")) {
            return "PRODUCTLISTPERCUSTOMER.PRODUCT_ID";
        } else if (property.equals("sizeDefinition")) {
            return "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID";
        } else if (property.equals("customerId")) {
            return "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID";
        } else if (property.equals("dateInactive")) {
            return "PRODUCTLISTPERCUSTOMER.DATEINACTIVE";
        } else if (property.equals("chargeExcess")) {
            return "PRODUCTLISTPERCUSTOMER.CHARGEEXCESS";
        } else if (property.equals("CHARGERENTNORETURNPOOLAFTERWKS")) {
            return "PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS";
        } else if (property.equals("wearerGarmentsBudgetValue")) {
            return "PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE";
        } else if (property.equals("ALLOWMODIFICATIONSFORSALES")) {
            return "PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES";
        } else if (property.equals("ALLOWMODIFICATIONSFORRENT")) {
            return "PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT";
        } else if (property.equals("ALLOWSALES")) {
            return "PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES";
        } else if (property.equals("CHARGEWASHESPACK")) {
            return "PRODUCTLISTPERCUSTOMER.CHARGEWASHESPACK";
        } else if (property.equals("MINIMUMTURNAROUNDVALUE")) {
            // The minimum turnaround is multiplied by the summed adjustment quantity up to today,
            // leaving out origin 2 and sample items; nvl turns "no rows" into 0. Example: a
            // minimum turnaround of 3 with quantities 10 and 5 gives 45.
            return "PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND *  nvl((select sum(rqa.quantity)\n"
                    + "  from rentalqtyadjustment rqa, productlistperdistribpoint plpd, distributionpoint dp, department d\n"
                    + " where rqa.adjustmentDate <= trunc(sysdate)\n"
                    + "   and rqa.origin <> 2 /*not Loan*/\n"
                    + "   and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n"
                    + "   and dp.distributionpoint_id = plpd.distributionpoint_id\n"
                    + "   and d.department_id = dp.department_id\n"
                    + "   and d.customer_id = PRODUCTLISTPERCUSTOMER.customer_id\n"
                    + "   and plpd.product_id = PRODUCTLISTPERCUSTOMER.product_id\n"
                    + "   and plpd.sizedefinition_id = PRODUCTLISTPERCUSTOMER.sizedefinition_id /* TODO: size *! */\n"
                    + "   and plpd.finishingmethod_id = PRODUCTLISTPERCUSTOMER.finishingmethod_id\n"
                    + "   and rqa.sampleitem = 'N'\n"
                    + "),0)";
        }
        else if (property.equals("PRODUCTDESCRIPTION")) {
        // These return column aliases or table aliases that must exist in the query that uses this
        // mapping.
        return "PRODUCT_DESC";
        } 
        else if (property.equals("PERMANENTCIRCULATINGINVENTORY")) {
            return "PERMANENT_CIRC";
        }
        else if (property.equals("CHARGEABLECIRCULATINGINVENTORY")) {
        return "CHARGEABLE_CIRC";
        }
        else if (property.equals("ROUTENUMBER")) {
        return "R.ROUTENUMBER";
        }
        else if (property.equals("ROUTEDATEACTIVE")) {
        return "RS.DATEACTIVE";
        }
        else if (property.equals("ROUTEDATEINACTIVE")) {
        return "RS.DATEINACTIVE";
        }
        else if (property.equals("DEPOT_ID")) {
        return "D.DEPOT_ID";
        } else {
            throw new IllegalArgumentException("Wrong column property " + property);
        }
    }

    /**
     * Same as the full overload, with separatePrices set to false.
     */
    public void fillPrices(ProductListPerCustomer plpc, HashMap allPricelists, HashMap allDiscountlists, Date currDate, boolean freqPrice, int delSchemeFrequency)
            throws ServerArchipelException {
        fillPrices(plpc, allPricelists, allDiscountlists, currDate, freqPrice, delSchemeFrequency, false);
    }

    
    private boolean hasHeavySoil() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.HEAVYSOIL);
    }

    private boolean hasRelatedLoanBilling() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
    }
    
    private boolean shouldConsiderMinResValAmt() {
        return !systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM) &&
               systemSettingsAndModulesMgr.hasModule(ABSModules.MINRESIDUALVALUEAMOUNT);
    }

    /**
     * Fills the current prices and discounts of the plpc. With separatePrices (or freqPrice) the WashCOGPrice is always kept separate.
     */
    public void fillPrices(ProductListPerCustomer plpc, HashMap allPricelists, HashMap allDiscountlists, Date currDate, boolean freqPrice, int delSchemeFrequency,
            boolean separatePrices) throws ServerArchipelException {
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // Each helper gets the session's plantProcess, which may be null, before any lookup runs.
        pdPrices.setPlantProcess(((String) getSessionVariable("plantProcess", (String) null)));

        if (freqPrice) {
            pdPrices.setWashCOGPriceSeparate(true);
        }

        if (separatePrices)
        {
            pdPrices.setWashCOGPriceSeparate(true);
        }

        // With freqPrice and a rent price frequency, slot 2 comes from the changes-per-week lookup
        // with a fixed first argument of 4 and the caller's delSchemeFrequency; the per-list
        // lookup in the last branch is then skipped.
        if (freqPrice && plpc.isRentPriceFrequency()) {
            plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(4, delSchemeFrequency, plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), currDate, false, false, false));
        } else if ((plpc.getBillingMethod() == 1 && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3 && (plpc.isInvoiceFreqRelatedRentPrice())))) {
            plpc.setAllChangePerWeekCurrentPrices(pdPrices.findChangesPerWeekPrices(plpc, currDate, false, false));
            // The first entry of the change-per-week list becomes slot 2; when the list is null or
            // empty, slot 2 keeps whatever value the plpc already held.
            if (plpc != null && plpc.getAllChangePerWeekCurrentPrices() != null && !plpc.getAllChangePerWeekCurrentPrices().isEmpty())
            {
                GenericPrice priceRent = (GenericPrice) plpc.getAllChangePerWeekCurrentPrices().get(0);
                plpc.setCurrentPrice(2, priceRent);
            }
        } else {
            plpc.setCurrentPrice(2, pdPrices.findPriceForPriceLists(2, (ArrayList) allPricelists.get(2), plpc, currDate, true));
        }

        // Slot 100 is first given a fixed price of 100.0 so it always holds a value; the freqPrice
        // block below may replace it from the price lists.
        GenericRentPrice p = new GenericRentPrice();
        p.setPrice(100.0);
        plpc.setCurrentPrice(100, p);

        // The branches below are checked in order and only the first match sets wash prices or
        // slot 1. With freqPrice, the last branch leaves slot 1 alone because the freqPrice block
        // fills it from the price lists.
        if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 1) {
            plpc.setCurrentPrice(1, pdPrices.findPrice(1, plpc, currDate, true));
        } else if (plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1) {
            plpc.setAllWashCurrentPrices(pdPrices.findWashPrices(plpc, currDate));
        } else if (plpc.getChargeWashesOnlyForCOG() == 3) {
            plpc.setAllWashCurrentPrices(pdPrices.findWashPrices(plpc, currDate));
            if (freqPrice == false) // with freqPrice the price lists below are used instead
            {
                // For ChargeWashesOnlyForCOG 3 without freqPrice, slot 1 is looked up with type
                // 100 and not type 1.
                plpc.setCurrentPrice(1, pdPrices.findPrice(100, plpc, currDate, true));
            }
        } else if (freqPrice == false) {
            plpc.setCurrentPrice(1, pdPrices.findPrice(1, plpc, currDate, true));
        }

        // This block runs after the branches above, so its values replace anything they stored in
        // slots 100 and 1. Both lookups read the list under key 1, and both pass false as the last
        // argument where the direct lookups pass true.
        if (freqPrice) {
            // Slot 100 is replaced only when ChargeWashesOnlyForCOG is neither 0 nor 2; otherwise
            // it keeps the fixed 100.0 set earlier.
            if (plpc.getChargeWashesOnlyForCOG() != 0 && plpc.getChargeWashesOnlyForCOG() != 2) {
                plpc.setCurrentPrice(100, pdPrices.findPriceForPriceLists(100, (ArrayList) allPricelists.get(1), plpc, currDate,
                        false));
            }
            // For ChargeWashesOnlyForCOG 3, slot 1 is not set from the lists, so with freqPrice it
            // keeps the value it had before this call.
            if (plpc.getChargeWashesOnlyForCOG() != 3) {
                plpc.setCurrentPrice(1, pdPrices.findPriceForPriceLists(1, (ArrayList) allPricelists.get(1), plpc, currDate, false));
            }
        }


        // These slots are filled on every call whatever the billing method. Discount lists are
        // read with Integer keys, which match the autoboxed int keys that getAllDiscountlists
        // stores.
        plpc.setCurrentPrice(3, pdPrices.findPriceForPriceLists(3, (ArrayList) allPricelists.get(3), plpc, currDate, false));
        plpc.setCurrentPrice(4, pdPrices.findPriceForPriceLists(4, (ArrayList) allPricelists.get(4), plpc, currDate, false));
        plpc.setCurrentPrice(1000, (GenericPrice) pdPrices.findCustomerWashPriceDiscount(plpc, currDate, true, true, true, 3));
        plpc.setCurrentDiscount(2, pdPrices.findDiscount(2, (ArrayList) allDiscountlists.get(Integer.valueOf(2)), plpc, currDate));
        plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, (ArrayList) allDiscountlists.get(Integer.valueOf(1)), plpc, currDate));
        plpc.setCurrentPrice(9, pdPrices.findPriceForPriceLists(9, (ArrayList) allPricelists.get(9), plpc, currDate, false));
        
        // Slots 105, 104 and 108 are filled only when their modules are active; otherwise they
        // keep the value they had before this call.
        if (hasHeavySoil()) {
            plpc.setCurrentPrice(105, pdPrices.findPrice(105, plpc, currDate, true));
        }
        
        plpc.setActualCostReportPrice((CustomerCostReportPrice)pdCustomerReportPrice.getActualPrice(plpc.getID(), currDate));
        plpc.setActualCustomerReissuePrice(pdCustomerReissuePrice.getActualPrice(plpc.getID(), currDate));
        
        if (hasRelatedLoanBilling()) {
            plpc.setCurrentPrice(104, pdPrices.findPrice(104, plpc, currDate, true)); 
        }
         
        // Slot 108 is filled only when MINRESIDUALVALUEAMOUNT is active and JSGCUSTOM is not.
        if (shouldConsiderMinResValAmt()) {
            plpc.setCurrentPrice(108, pdPrices.findPrice(108, plpc, currDate, true));            
        }
        
    }




    /**
     * Keys are autoboxed Integers 2, 1, 3, 4 and 9, which are the keys fillPrices reads; a type
     * missing here makes its lookup get null.
     */
    public HashMap getAllPricelists(Customer cust, Date currDate) throws ServerArchipelException {
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(((String) getSessionVariable("plantProcess", (String) null)));
        HashMap allPricelists = new HashMap();
        allPricelists.put(2, pdPrices.getAllActivePriceLists(cust, 2, currDate, PriceListPerCustomer.class));
        allPricelists.put(1, pdPrices.getAllActivePriceLists(cust, 1, currDate, PriceListPerCustomer.class));
        allPricelists.put(3, pdPrices.getAllActivePriceLists(cust, 3, currDate, PriceListPerCustomer.class));
        allPricelists.put(4, pdPrices.getAllActivePriceLists(cust, 4, currDate, PriceListPerCustomer.class));
        allPricelists.put(9, pdPrices.getAllActivePriceLists(cust, 9, currDate, PriceListPerCustomer.class));
        return allPricelists;
    }

    /**
     * Only discount types 2 and 1 are loaded, which are the two that fillPrices reads.
     */
    public HashMap getAllDiscountlists(Customer cust, Date currDate) throws ServerArchipelException {
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(((String) getSessionVariable("plantProcess", (String) null)));
        HashMap allDiscountlists = new HashMap();
        allDiscountlists.put(2, pdPrices.getAllActivePriceLists(cust, 2, currDate, DiscountListPerCustomer.class));
        allDiscountlists.put(1, pdPrices.getAllActivePriceLists(cust, 1, currDate, DiscountListPerCustomer.class));
        return allDiscountlists;
    }
    
}

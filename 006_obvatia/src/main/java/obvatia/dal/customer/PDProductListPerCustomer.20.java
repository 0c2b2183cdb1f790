package obvatia.dal.customer;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer  extends PersistenceDelegate<ProductListPerCustomer> {
    private static final String ADD_DELIVERYDAY = "insert into PRODUCTDELIVERYDAY( PRODUCTLISTPERCUSTOMER_ID, DAY_ID, " + "DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";

    private PDAutoSoilQuantity pdAutoSoilQuantity;

    private PDStandardDeliveryLine pdStandardDeliveryLine;
    
    private PDSeason pdSeason;
    
    private PDPLPCBM6 pdPLPCbm6;

    private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;

    private PDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

    /**
     * Replaces all delivery days of the PLPC: existing rows are deleted first, then the list is
     * inserted again. A null list clears them all, and an empty list does too. Every row gets the
     * same timestamp.
     */
    private void storeDeliveryDays(long plpcID, java.util.List<DeliveryDay> deliveryDays) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
        try {
            stmt = con.prepareStatement("delete from PRODUCTDELIVERYDAY  where PRODUCTLISTPERCUSTOMER_ID = ? ");
            stmt.setLong(1, plpcID);
            stmt.execute();
            DbUtils.close(stmt);
            if (deliveryDays == null) {
                return;
            }
            // One prepared insert is reused for every day, so each loop pass must set all five
            // parameters again.
            stmt = con.prepareStatement(ADD_DELIVERYDAY);
            for (Iterator it = deliveryDays.iterator(); it.hasNext(); ) {
                DeliveryDay day = (DeliveryDay) it.next();
                stmt.setLong(1, plpcID);
                stmt.setLong(2, day.getID());
                stmt.setString(3, String.valueOf(day.getDeliveryType()));
                stmt.setLong(4, this.getSysUserID());
                stmt.setTimestamp(5, sysDate);
                stmt.execute();
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public int getNumberOfDependentRecords(ProductListPerCustomer plpc, int typeOfDependent) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "";
            // typeOfDependent must be 1, 2 or 3. Any other value leaves the SQL empty or a bare
            // suffix, and preparing it fails inside the catch.
            switch(typeOfDependent) {
                case 1:
                    sqlStatement = "select count(*) from WEARERINVENTORY, WEAREREMPLOYMENT, WEARER where "+"WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +"and WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +"and (WEARERINVENTORY.CIRCINVENTORY > 0 OR WEARERINVENTORY.DATEINACTIVE > ?) " +"and WEARER.CUSTOMER_ID = ? " +"and WEARERINVENTORY.PRODUCT_ID = ? " +"and WEARERINVENTORY.FINISHINGMETHOD_ID = ? ";
                    break;
                case 2:
                    sqlStatement = "select count(*) from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where "+"DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +"and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +"and DELIVERYVARIATIONS.PROCESSED = 'N' " +"and DEPARTMENT.CUSTOMER_ID = ? " +"and DELIVERYVARIATIONS.PRODUCT_ID = ? " +"and DELIVERYVARIATIONS.FINISHINGMETHOD_ID = ? ";
                    break;
                case 3:
                    sqlStatement = "select count(*) from PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT " +"where PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +"and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +"and DEPARTMENT.CUSTOMER_ID = ? " +"and PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = ? " +"and PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = ? ";
                    break;
            }
            // A PLPC on the special size matches dependents of every size, so the size filter and
            // its bind are added only for other sizes. The bind block below must use the same
            // condition, or the placeholder count will not match.
            if (plpc.getSizeDefinition().getID() != getSpecialSizeID()) {
                switch (typeOfDependent) {
                    case 1:
                        sqlStatement = sqlStatement + " and WEARERINVENTORY.SIZEDEFINITION_ID = ? ";
                        break;
                    case 2:
                        sqlStatement = sqlStatement + " and DELIVERYVARIATIONS.SIZEDEFINITION_ID = ? ";
                        break;
                    case 3:
                        sqlStatement = sqlStatement + " and PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = ? ";
                        break;
                }
            }
            Date currDate = Date.valueOf(LocalDate.now());
            if (!plpc.isActive(currDate)) {
                String sqlStatement1 = "";
                switch (typeOfDependent) {
                    case 1:
                        sqlStatement1 = " WEARERINVENTORY.SIZEDEFINITION_ID ";
                        break;
                    case 2:
                        sqlStatement1 = " DELIVERYVARIATIONS.SIZEDEFINITION_ID ";
                        break;
                    case 3:
                        sqlStatement1 = " PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID ";
                        break;
                }
                // Runs only when the PLPC is inactive today: a dependent is counted only if no
                // other PLPC with the same customer, product and finishing method covers its size.
                // The second lookup falls back to a PLPC on the special size; if the dependent row
                // itself has the special size, the CASE yields -1 at once, so it counts.
                sqlStatement = sqlStatement + " and (select coalesce( " + "(select min(PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?" + " and PRODUCT_ID = ? and SIZEDEFINITION_ID=" + sqlStatement1 + " and FINISHINGMETHOD_ID= ? and PRODUCTLISTPERCUSTOMER_ID != ? ), " + " (case " + sqlStatement1 + " when " + getSpecialSizeID() + " then -1 " + " else coalesce( " + "(select min(PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?" + " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PRODUCTLISTPERCUSTOMER_ID != ?" + " ) , -1) end ) ) from DUAL) = -1";
            }
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            // Only the wearer-inventory query (type 1) starts with a date placeholder, so the
            // later binds shift by one for that type.
            if (typeOfDependent == 1)
                stmt.setDate(bindNo++, Date.valueOf(LocalDate.now()));
            stmt.setLong(bindNo++, plpc.getCustomerID());
            stmt.setLong(bindNo++, plpc.getProduct().getID());
            stmt.setLong(bindNo++, plpc.getFinishingMethod().getID());
            if (plpc.getSizeDefinition().getID() != getSpecialSizeID()) {
                stmt.setLong(bindNo, plpc.getSizeDefinition().getID());
                bindNo++;
            }
            if (!plpc.isActive(currDate)) {
                // Bind order must follow the placeholder order of the appended subquery: four
                // values for the exact-size lookup, then five for the special-size fallback.
                stmt.setLong(bindNo++, plpc.getCustomerID());
                stmt.setLong(bindNo++, plpc.getProduct().getID());
                stmt.setLong(bindNo++, plpc.getFinishingMethod().getID());
                stmt.setLong(bindNo++, plpc.getID());
                stmt.setLong(bindNo++, plpc.getCustomerID());
                stmt.setLong(bindNo++, plpc.getProduct().getID());
                stmt.setLong(bindNo++, getSpecialSizeID());
                stmt.setLong(bindNo++, plpc.getFinishingMethod().getID());
                stmt.setLong(bindNo++, plpc.getID());
            }
            rs = stmt.executeQuery();
            // A count(*) query always returns one row. This branch is only a guard.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without rethrowing. The caller then sees zero
        // dependents.
        return 0;
    }

    public boolean isNANNumberUnique(ProductListPerCustomer plpc, long nanNumber) throws ServerArchipelException {
        boolean found = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Date today = Date.valueOf(LocalDate.now());
            Connection con = Transaction.getConnection();
            // Another PLPC counts as a clash only if it is active today and belongs to a different
            // customer or a different product. The same customer and product may reuse the NAN
            // number across sizes and finishing methods.
            String sqlStatement = "select 1  \n" +
                    "        from PRODUCTLISTPERCUSTOMER \n" +
                    "       where PRODUCTLISTPERCUSTOMER_ID != ?   \n" +
                    "         and (CUSTOMER_ID <>  ?  or PRODUCT_ID <> ?)\n" +
                    "         and NANNUMBER = ?                     \n" +
                    "         and DATEACTIVE <= ?  \n" +
                    "         and DATEINACTIVE > ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpc.getID());
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, nanNumber);
            stmt.setDate(index++, today );
            stmt.setDate(index++, today);
            rs = stmt.executeQuery();
            found = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // True when no clashing row was found. A failed query that the handler swallows also ends
        // up here as unique.
        return !found;
    }
    
    public void checkLifespan(ProductListPerCustomer plpc) throws ServerArchipelException {
        ArrayList addWhere = new ArrayList();
        addWhere.add("CUSTOMER_ID");
        addWhere.add("PRODUCT_ID");
        addWhere.add("SIZEDEFINITION_ID");
        addWhere.add("FINISHINGMETHOD_ID");
        ArrayList addWhereBind = new ArrayList();
        addWhereBind.add(Long.valueOf(plpc.getCustomerID()));
        addWhereBind.add(Long.valueOf(plpc.getProduct().getID()));
        addWhereBind.add(Long.valueOf(plpc.getSizeDefinition().getID()));
        addWhereBind.add(Long.valueOf(plpc.getFinishingMethod().getID()));
        // Overlap is checked only among PLPCs with the same customer, product, size and finishing
        // method. The two lists are paired by position, so column names and bind values must stay
        // in the same order.
        if (!super.checkLifeSpan(plpc.getID(), plpc.getDateActive(), plpc.getDateInactive(), addWhere, addWhereBind)) {
            throw new ServerArchipelException(getResourceBundle().getString("There_is_another") + "(SD = " + plpc.getDateActive() + ", ED = " + plpc.getDateInactive() + ")!", "");
        }
    }


    /**
     * Undoing a conversion reopens each source PLPC. Its end date becomes the start of the next
     * active PLPC for the same key from the conversion start date onwards, or the ABS max date if
     * there is none.
     */
    public void cancelProductConversion(ProductConversion pc) throws ServerArchipelException {
        this.genericStoreInfo(pc);
        List<ProductConversionLine> all = this.genericLoadAll(pc.getID(), ProductConversionLine.class);
        if (all != null && !all.isEmpty()) {
            for (ProductConversionLine pcl : all) {

                ProductListPerCustomer source = pcl.getSourcePLPC();

                this.loadInfo(source);

                Date nextPlpcDate = getStartDateForNextActivePlpc(source.getCustomer().getID(),
                                                                  source.getProduct().getID(),
                                                                  source.getSizeDefinition().getID(),
                                                                  source.getFinishingMethod().getID(),
                                                                  pc.getStartDate());
                source.setDateInactive(nextPlpcDate != null? nextPlpcDate : ABSDateUtils.getABSMaxDate());
                this.store(source);
         
            }
        }
    }

    /**
     * Order matters here: delivery days and conversion undo run before the dependent tables are
     * stored. The BM6 step runs last because it reads the stored PLPC lifespan. Failures in the
     * season and auto-soil block are handed to the exception handler and do not stop the steps
     * after it.
     */
    @Override
    protected void actionsAfterStorePO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        this.storeDeliveryDays(productListPerCustomer.getID(), productListPerCustomer.getDeliveryDays());
        
        if (productListPerCustomer.getAddFlagStartDate() != null) {
            if (productListPerCustomer.getProduct().getUniqueItemService() != null && productListPerCustomer.getProduct().getUniqueItemService().getType() == 1) {
                actionsOnUniqueItemServiceFlagForPLPC(productListPerCustomer);
            } else {
                actionsOnUniqueItemFlagForPLPC(productListPerCustomer);
            }
        }
        
        ProductConversion pc = productListPerCustomer.getProductConversion();
        // Status 2 triggers the conversion undo. The phase-out wearer inventory for this customer
        // and product is then deleted as well.
        if (pc != null && pc.getStatus() == 2) {
            this.cancelProductConversion(pc);
            
            pdPhaseOutWearerInventory.deleteAfterUndoConversion(productListPerCustomer.getCustomer().getID(),
                                                                productListPerCustomer.getProduct().getID());
        }
        
        this.genericStoreAll(productListPerCustomer.getID(), productListPerCustomer.getAllCustomerCostReportPrices());
        
        dialogFlexFieldPDHelper.storeFlexFields(productListPerCustomer, "ProductListPerCustomer");
        
        try {
            if (productListPerCustomer.getSeasonType() != null) {
                if (pdStandardDeliveryLine.checkWhetherSeasonTypeForStandardDeliveryLineChanged(productListPerCustomer.getID(),
                                                                                                productListPerCustomer.getSeasonType().getID())) {
                    long seasonID = pdSeason.getCurrentSeasonFromSeasonType(productListPerCustomer.getSeasonType().getID());                                                                
                    long standardDeliveryLineID = pdStandardDeliveryLine.getStandardDeliveryLinePerPLPCAndSeason(productListPerCustomer.getID());
                    if (standardDeliveryLineID != -1) {
                        // The current line is copied under ID -1 into the new current season,
                        // active from today. The old lines are inactivated before the copy is
                        // created.
                        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine(standardDeliveryLineID);
                        pdStandardDeliveryLine.loadInfo(standardDeliveryLine);
                        standardDeliveryLine.setID(-1);
                        standardDeliveryLine.setSeason(new Season(seasonID));
                        standardDeliveryLine.setDateActive(Date.valueOf(LocalDate.now()));
                        standardDeliveryLine.setDateInactive(ABSDateUtils.getABSMaxDate());
                        pdStandardDeliveryLine.inactivateStandardDeliveryLines(productListPerCustomer.getID());
                        pdStandardDeliveryLine.create(standardDeliveryLine);    
                    }
                }
            } else {
                pdStandardDeliveryLine.unlinkStandardDeliveryLineFromSeason(productListPerCustomer.getID());
            }
            pdAutoSoilQuantity.storeAutoSoilQuantities(productListPerCustomer.getID(), productListPerCustomer.getAutoSoilQuantityLines());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        PLPCBudgetProtection plpcBudgetProtection = productListPerCustomer.getPlpcBudgetProtection();
        if (plpcBudgetProtection != null) {
            // The budget protection row shares the PLPC's ID as its own key.
            plpcBudgetProtection.setID(productListPerCustomer.getID());
            handlePLPCBudgetProtection(plpcBudgetProtection);
        }
        // Charge percentages are saved only when at least one of them is positive. Setting both to
        // zero leaves any existing row unchanged.
        if (productListPerCustomer.getLossChargePercentage() > 0 || productListPerCustomer.getSrChargePercentage() > 0) {
            handlePLPCChargePercentage(productListPerCustomer);
        }

        if (hasGalaxie() || hasBulkPackingAssistant()) {
            createOrStorePLPCExtraInfo(productListPerCustomer);
        }

        if (hasCleanroomBatches()) {
            this.genericStoreAll(productListPerCustomer.getID(), productListPerCustomer.getCleanroomPackCategoriesPerPLPC());
        }
        
        actionAfterStorePLPCBM6(productListPerCustomer);
    }
    
    
    private void actionAfterStorePLPCBM6(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException{
        if(hasBillingMethod6()  && productListPerCustomer.getPlpcBM6() != null){
            // With BM6 data present but a billing method other than 6, the BM6 row is removed.
            // Recalculation runs only for method 6.
            if(productListPerCustomer.getBillingMethod() == 6){
               PLPCBM6 plpcBM6 = createOrStorePLPCBM6(productListPerCustomer);   
               if (plpcBM6 != null) {
                   pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(),
                                                            productListPerCustomer.getDateActive(),
                                                            productListPerCustomer.getDateInactive());
                   String messageBM6Recalculation = callRecalculation(plpcBM6);
                   // Delivery variations are recalculated unless the standard-delivery-quantity
                   // step reported an error.
                   if (!messageBM6Recalculation.equalsIgnoreCase(BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage())){
                      callRecalculationDeliveryVariations(plpcBM6, "storeWeeklyUsage");
                   }
                 
               }
            }else{
               pdPLPCbm6.remove( productListPerCustomer.getPlpcBM6().getID());
            }
            if (productListPerCustomer.getDummyGroup() == null || 
                (productListPerCustomer.getDummyGroup() != null && !productListPerCustomer.getDummyGroup().isSkipUpdateSRCMethod())) {
                setSRCMethodForBM6(productListPerCustomer);
            }
        }
    }

    private void handlePLPCChargePercentage(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {

        PLPCChargePercentage plpcChargePercentage = new PLPCChargePercentage(productListPerCustomer.getID());
        // If the existing row cannot be loaded, the exception is taken to mean that no row exists
        // yet, and one is created instead.
        try {
            this.genericLoadInfo(plpcChargePercentage, false);
            plpcChargePercentage.set(productListPerCustomer);
            genericStore(plpcChargePercentage);
        } catch (ServerArchipelException sae) {
            plpcChargePercentage.set(productListPerCustomer);
            genericCreate(plpcChargePercentage);
        }
    }

    private void handlePLPCBudgetProtection(PLPCBudgetProtection plpcBudgetProtection) throws ServerArchipelException {
        // Any flag other than I, U or X leaves the row untouched.
        if (plpcBudgetProtection.getDbFlag() == 'I') {
            genericCreate(plpcBudgetProtection);
        } else if (plpcBudgetProtection.getDbFlag() == 'U') {
            genericStore(plpcBudgetProtection);
        } else if (plpcBudgetProtection.getDbFlag() == 'X') {
            this.genericRemove(plpcBudgetProtection.getID(), PLPCBudgetProtection.class);
        }
    }
    
    public PLPCBM6 createOrStorePLPCBM6(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException{
        PLPCBM6 plpcBM6 = productListPerCustomer.getPlpcBM6();
        if(hasBillingMethod6() && plpcBM6 != null){
           // A null timestamp marks a BM6 row that has not been saved yet, so it gets created
           // under the PLPC's ID.
           if(plpcBM6.getTimestamp() != null){
               pdPLPCbm6.store(plpcBM6);
           }else{
              createPLPCBM6(productListPerCustomer);
           }
           // Cleared after saving, so a QMG message comes only from a recalculation that runs
           // after this.
           plpcBM6.setMessageQMG("");
        }
        return plpcBM6;
    }
    
    private void createPLPCBM6(ProductListPerCustomer productListPerCustomer)throws ServerArchipelException{
        productListPerCustomer.getPlpcBM6().setID(productListPerCustomer.getID());
        pdPLPCbm6.create(productListPerCustomer.getPlpcBM6());
    }
    
    
    /**
     * The result comes from the last step that ran, so the standard-delivery result overrides the
     * fixed-billing one. If no change flag is set, an empty string is returned.
     */
    public String callRecalculation(PLPCBM6 plpcBM6){
        String successRecalculation = "";
        if(plpcBM6.isChangedWeeklyUsage() || plpcBM6.isChangedPLPCFactor()){             
           successRecalculation = callBM6RecalculateFixedBillingQty(plpcBM6);
        }        
        if(plpcBM6.isChangedWeeklyUsage() || plpcBM6.isChangedPLPCFactor() || plpcBM6.isChangedNoOfDelDays()){
           callBM6RecalculateCircInv(plpcBM6);
            successRecalculation = callBM6RecalculateStdDeliveryQty(plpcBM6);
        }
        return  successRecalculation;    
    }
    
   public void callRecalculationDeliveryVariations(PLPCBM6 plpcBM6, String creaOrStoreWeelkyUsg){
       if(plpcBM6.isChangedWeeklyUsage()) { 
            callBM6CreateDeliveryVariation(plpcBM6, creaOrStoreWeelkyUsg);
        }
    } 
    
    private String callBM6RecalculateFixedBillingQty(PLPCBM6 plpcBM6) {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();
        try {
            stmt = conn.prepareCall("{call ? := PACK_BM6.RECALCULATEFIXEDBILLINGQTY(?,?,?)}");
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setLong(2, plpcBM6.getID());
            // 1 tells the procedure that the weekly usage changed; 2 is sent otherwise, which here
            // means only the factor changed.
            stmt.setInt(3, plpcBM6.isChangedWeeklyUsage() ? 1 : 2);
            stmt.setLong(4, this.getSysUserID());
            stmt.execute();
            if (stmt.getString(1) != null) {
                // Keeps the text before "Max". If the returned message lacks "Max", indexOf gives
                // -1 and substring throws a runtime exception, which this catch does not handle.
                plpcBM6.setMessageQMG(stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));
            }
            return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();
        } catch (SQLException ex) {
            // SQL errors are only logged; the caller gets an error code back instead of an
            // exception.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateFixedBillingQty for plpcId = " + plpcBM6.getID());
            return BM6RecalculationMessage.ERRBM6_RECALCFIXEDBILLINGQTY.returnedMessage();
        } finally {
            DbUtils.close(stmt);
        }
    }

}

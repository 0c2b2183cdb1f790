package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper  implements MethodObject {
            ABSResourceBundle resServer;
            
            private PlantProcess plantProcess;
            
            private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
            


        private ArrayList<CustomerWashPrice> findCustomerWashPrices(ProductListPerCustomer plpc, java.sql.Date date, int priority) throws ServerArchipelException {
            // Returns null, not an empty list, when COG is not enabled for this product line or
            // its billing method is 1, so callers must check for null.
            if (!plpc.isCOGEnabled(hasSsCogEnabled()) || plpc.getBillingMethod() == 1)
                return null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList<CustomerWashPrice> result = new ArrayList<CustomerWashPrice>();
            try {
                Connection con = Transaction.getConnection();
                String sqlStatement = "select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, " +
                     "SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHPRICE " +
                     "where PRODUCTLISTPERCUSTOMER_ID = ? " +
                     "and STARTDATE <= ? order by STARTDATE desc ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpc.getID());
                stmt.setDate(2, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(1));
                    crp.setPriceType(rs.getInt(2));
                    crp.setPrice(rs.getDouble(3));
                    crp.setStartDate(rs.getDate(4));
                    crp.setProductListPerCustomer(plpc);
                    crp.setSystemUserID(rs.getLong(5));
                    crp.setTimestamp(rs.getTimestamp(6));
                    
                    // Rows arrive newest start date first, so only the most recent price of each
                    // price type is kept; older rows of the same type are skipped.
                    if (!isWashPriceFound(crp, result)) {
                        crp.setPriority(priority);
                        result.add(crp);
                    }
                }
                return result;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                // A failure is passed to the exception handler and null is returned, so null means
                // either "not applicable" or "failed".
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }
  
        
        /**
         * Adds general price list wash prices to result (a new list is made when result is null)
         * and returns it; returns null when COG is not enabled or a query fails.
         */
        private ArrayList findGeneralWashPrices(PersistentObject priceDiscountList, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result) throws ServerArchipelException {
            if (!plpc.isCOGEnabled(hasSsCogEnabled()))
                return null;
            // Uses the plant of the injected plant process when one is set, otherwise the plant of
            // the session's current business unit.
            Plant plant = plantProcess == null ? 
                getSession().getCurrentBusinessUnit().getPlant() : 
                    plantProcess.getPlant();
            int bill3PriceType = 0;
            try {
                // If the setting cannot be read the failure is only logged and bill3PriceType
                // stays 0, which turns split-price lookup off.
                bill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue(plant, "BILL3PRICETYPE"); 
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            }
            // With split prices the query keeps only rows whose price type equals the bound value,
            // otherwise it keeps every type except it.
            boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1;
            
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            if (result == null)
                result = new ArrayList();
            try {
                String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                     "from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
                     "and FINISHINGMETHOD_ID = ? and STARTDATE <= ? and PRICETYPE " + (findSplitPrice ? "=": " != ")  +
                     " ? order by STARTDATE desc";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, plpc.getSizeDefinition().getID());
                stmt.setLong(4, plpc.getFinishingMethod().getID());
                stmt.setDate(5, date);
                // The bound price type 4 is the one selected or excluded by the operator chosen
                // above.
                stmt.setInt(6, 4);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    // A type already present in result, including one passed in by the caller, is
                    // never replaced, so prices added earlier take precedence.
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                // The statement is reused for three more lookups; parameters 6 and the SQL text
                // stay the same, only the size and finishing method change.
                rs.close();
                
                // Fall back to the wildcard size, the wildcard finishing method and both;
                // a price type found earlier is not replaced.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, getSpecialSizeStarID());
                stmt.setLong(4, plpc.getFinishingMethod().getID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                rs.close();
                
                
                // Third pass: exact size with the wildcard finishing method.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, plpc.getSizeDefinition().getID());
                stmt.setLong(4, getSpecialFinishingMethodID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result) ) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                rs.close();
                
                // Last pass: wildcard size and wildcard finishing method, so the most generic
                // price only fills types still missing.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, getSpecialSizeStarID());
                stmt.setLong(4, getSpecialFinishingMethodID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                return result;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }
        }
        
        /**
         * Two wash prices count as the same when their price types are equal; start date and id
         * are ignored. A null list holds nothing.
         */
        private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
            if (result == null)
                return false;
            Iterator it = result.iterator();
            while (it.hasNext()) {
                GenericWashPrice gwp1 = (GenericWashPrice)it.next();
                if (gwp1.getPriceType() == gwp.getPriceType()) {
                    return true;
                }
            }
            return false;
        }
        
        // A requested price type 4 is resolved to type 2 when priceCOG is true, otherwise to type 1.
        public GenericWashPrice findCustomerWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                java.sql.Date date, boolean searchPriorTo, boolean searchAny, boolean priceCOG, long plpcID) throws ServerArchipelException {
            
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // For example, priceType 4 with priceCOG true searches and reports type 2.
                if (priceType == 4) {
                    priceType = priceCOG ? 2 : 1;
                }
                Connection con = Transaction.getConnection();
                String sqlStatement = "select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, " +
                    "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP where PLPC.CUSTOMER_ID = ? " +
                     "and PLPC.PRODUCT_ID = ? " + 
                     "and PLPC.SIZEDEFINITION_ID = ? " + 
                    "and PLPC.FINISHINGMETHOD_ID = ? "+  
                    "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID and " +
                    (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
                    "CWP.PRICETYPE = ? ";
                // Without searchPriorTo the date is ignored and the newest price of any start
                // date, including future ones, comes first.
                if (searchPriorTo)
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                sqlStatement += "order by CWP.STARTDATE desc "; 
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                if (plpcID > -1) {
                    stmt.setLong(index++, plpcID);
                }
                stmt.setInt(index++, priceType);
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                
                rs = stmt.executeQuery();
                // Only the first row is used, which is the latest start date matching the
                // criteria.
                if (!rs.next()) {
                    rs.close();
                    // With searchAny the same query is rerun with the wildcard size before giving
                    // up; the finishing method stays exact.
                    if (searchAny)  {
                       // Parameters must be rebound in the same order, since the SQL text and its
                       // placeholder count are unchanged.
                       stmt.clearParameters();
                       index = 1;
                       stmt.setLong(index++, customerID);
                       stmt.setLong(index++, productID);
                       stmt.setLong(index++, getSpecialSizeStarID());
                       stmt.setLong(index++, finishingMethodID);
                       if (plpcID > -1) {
                           stmt.setLong(index++, plpcID);
                       }
                       stmt.setInt(index++, priceType);
                       if (searchPriorTo)
                            stmt.setDate(index++, date);
                       rs = stmt.executeQuery();
                       if (!rs.next()) {
                           return null;
                       }
                       
                    } else {
                        return null;
                    }
                }
                
                CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
                cwp.setPrice(rs.getDouble(2));
                cwp.setStartDate(rs.getDate(3));
                // The stored type is the resolved one, so a request for 4 yields a price of type 1
                // or 2.
                cwp.setPriceType(priceType);
                cwp.setSystemUserID(rs.getLong(4));
                cwp.setTimestamp(rs.getTimestamp(5));
                // Only the id of the product line is set on the returned price; its other fields
                // are not loaded.
                cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                
                return cwp;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }

        
        /**
         * Finds one general wash price of the given type, trying exact size and finishing method
         * first, then wildcard size, then wildcard finishing method, then both.
         */
        private GeneralWashPrice findGeneralWashPrice(int priceType, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID,
                java.sql.Date date) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 1 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 2 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 3 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 4 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ? ";
                // Column 6 holds the branch number 1 to 4, so sorting by it ranks the more
                // specific match first and, within it, the latest start date; only the first row
                // is read.
                sqlStatement += "order by 6 asc, 3 desc "; 
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                
                // Each of the four branches takes six parameters in the same order: list, product,
                // size, finishing method, price type, date.
                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, finishingMethodID);
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                    
                GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
                gwp.setPrice(rs.getDouble(2));
                gwp.setStartDate(rs.getDate(3));
                // The returned price carries the requested ids even when a wildcard row was
                // matched, and the requested price type.
                gwp.setProduct(new Product(productID));
                gwp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                gwp.setFinishingMethod(new FinishingMethod(finishingMethodID));
                gwp.setGeneralPriceList(priceList);
                gwp.setPriceType(priceType);
                gwp.setSystemUserID(rs.getLong(4));
                gwp.setTimestamp(rs.getTimestamp(5));
                
                return gwp;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }
        
              
        
        /** 
         *  CUSTOMER IMAGE CARE PRICE 
         * @param customerID 
         * @param productID 
         * @param sizeDefinitionID 
         * @param date Date of price evaluation 
         * @return Price of Image Care for given Customer,Product,Size Definition for the given date 
         * @throws obvatia.exceptions.ServerArchipelException 
         */
        public GenericPrice findImageCarePrice(long customerID, long productID, long sizeDefinitionID, java.sql.Date date) throws ServerArchipelException{
            
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
            try{
                Connection con = Transaction.getConnection();
                
                // Returns the customer's image care price with the latest start date on or before
                // date, or null when none exists or the query fails.
                String sqlStatement = "select  CP.PRICE \n" + 
                                      "from CUSTOMERIMAGECAREPRICE CP\n" + 
                                      "where CP.CUSTOMER_ID = ?\n" + 
                                      "AND CP.PRODUCT_ID = ?\n" + 
                                      "AND CP.SIZEDEFINITION_ID = ?\n" + 
                                      "AND CP.STARTDATE <= ? \n" + 
                                      "ORDER BY CP.STARTDATE DESC" ; 
                stmt = con.prepareStatement(sqlStatement);
                
                int index = 1;
                
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setDate(index++, date);
                
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                
                // The result is not a stored entity, so it gets id -1 and only its price is set.
                GenericPrice cp = new GenericPrice(-1L);
                
                cp.setPrice(rs.getDouble(1));
                
                return cp;
            }
            
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
            
        }
        
        
        
        /**
         * Looks up an insurance price from the general price lists assigned to the customer whose
         * list price type is 9.
         */
        private GenericPrice findGeneralInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException{
        
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
            try{
                Connection con = Transaction.getConnection();
                
                String sqlStatement = "SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID, GPL.USAGE \n" + 
                                      "    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" + 
                                      "    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
                                      "    WHERE GPL.PRICETYPE = ? \n" + 
                                      "    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
                                      "    AND PRLPC.CUSTOMER_ID = ? \n" + 
                                      "    AND GIP.PRODUCT_ID = ? \n" + 
                                      "    AND GIP.SIZEDEFINITION_ID = ? \n" + 
                                      "    AND GIP.FINISHINGMETHOD_ID = ? \n" + 
                                      "    AND GIP.STARTDATE <= ? \n" + 
                                      "    AND PRLPC.DATEINACTIVE >= ? \n" + 
                                      "    order by PRLPC.PRIORITY asc, GIP.STARTDATE desc ";
                
                stmt = con.prepareStatement(sqlStatement);
                
                int index = 1;
                
                // 9 is bound as the price list type filter for this lookup.
                stmt.setLong(index++, 9L);
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setDate(index++, date);
                // The same date is bound both as the upper limit for the start date and as the
                // lower limit for the inactive date.
                stmt.setDate(index, date);
                
                rs = stmt.executeQuery();
                
                int idx = 1;
               
                
                if (!rs.next()) {
                    return null;
                }
                
                GenericPrice cp = new GenericPrice(-1L);
                
                cp.setPrice(rs.getDouble(idx++));
                
                // The returned price holds a new price list object with only its id and usage set.
                cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                
                cp.getGeneralPriceList().setUsage(rs.getInt(idx));
                
                return cp;
                
            }          
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
        
        }
        
         /**
          * Looks up a budget protection price for one price component from the customer's price
          * lists, preferring the lowest priority value and then the latest start date.
          */
         private GenericPrice findGeneralBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, java.sql.Date date) throws ServerArchipelException{
            
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try{
                Connection con = Transaction.getConnection();

                String sqlStatement = " select GIP.PRICE, GIP.GENERALPRICELIST_ID, GIP.STARTDATE  \n" + 
                                      "  from GENERALBGPROTECTIONPRICE GIP \n" + 
                                      "  join PRICELISTPERCUSTOMER PRLPC \n" + 
                                      "    on PRLPC.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID \n" + 
                                      " where PRLPC.CUSTOMER_ID = ? \n" + 
                                      "   and GIP.PRODUCT_ID = ? \n" + 
                                      "   and GIP.SIZEDEFINITION_ID = ? \n" + 
                                      "   and GIP.PRICECOMPONENT = ? \n" + 
                                      "   and GIP.STARTDATE <= ? \n" + 
                                      "   and PRLPC.DATEINACTIVE > ? \n" + 
                                      " order by PRLPC.PRIORITY asc, GIP.STARTDATE desc";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;

                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                // The int price component is bound as a long.
                stmt.setLong(index++, priceComponent);
                stmt.setDate(index++, date);
                stmt.setDate(index, date);

                rs = stmt.executeQuery();


                if (!rs.next()) {
                    return null;
                }

                // The result is a budget protection price with id -1, carrying price, price list
                // id and start date only.
                GenericPrice cp = new GeneralBgProtectionPrice(-1L);

                cp.setPrice(rs.getDouble(1));

                cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));

                cp.setStartDate(rs.getDate(3));

                return cp;

            }          
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
        
        }

}

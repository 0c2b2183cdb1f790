package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericPriceMultiple;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
   ABSResourceBundle resServer;
   
   private PDCustomer pdCustomer = null;
   private PDProductSize pdProductSize = null;
   private PDSizeBillingGroup pdSizeBillingGroup = null;

   private boolean hasChargeSpecialSize = false;

   private boolean hasUnderUse = false;

   /**
    * The method is used to find the rent special size prices for the
    * ProductListPerCustomer object passed.In case that the object already has
    * a price with the same or a better priority, that price is kept.
    * 
    * @param priceLists
    *           ArrayList collection of PriceListPerCustomer.
    * @param plpc
    *           the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillRentSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC) throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) return;

      SelectionCriteria sc = new SelectionCriteria();
      // Only billing groups whose STANDARD column is "N" are used, so rent prices for the standard
      // group are never placed in slots 200 to 203.
      sc.addCondition("STANDARD", 1, "N", 9);
      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getCollection(sc);
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;

      PriceListPerCustomer priceListPerCustomer = null;
      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice o = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               if (plpc.getBillingMethod() == 1 &&
                     plpc.isChangesPerWeek()) {
                  double calculatedPrice = getCustomerChangesPerWeekRentPricesBySizeBillingGroup(
                        plpc.getID(), date, sizeBillingGroup.getID());
                  // A result of -1 means several changes per week prices matched and is stored as
                  // a GenericPriceMultiple; 0 means no price, and any other negative value also
                  // leaves no price.
                  if (calculatedPrice == -1)  o = new GenericPriceMultiple();
                  if (calculatedPrice == 0) o = null;
                  if (calculatedPrice > 0) {
                     o = new GenericPrice();
                     o.setPrice(calculatedPrice);
                  }
               } else {
                  o = findCustomerRentPriceBySizeBillingGroup(plpc, date, true, true, false, 
                        sizeBillingGroup.getID());
               }
            }
            // GENERAL PRICELIST
            else {
               if (plpc.getBillingMethod() == 1 &&
                     plpc.isChangesPerWeek()) {
                  o = calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(
                        plpc, date, priceListPerCustomer, sizeBillingGroup, o);
               } else { 
                  o = findGeneralRentPriceBySizeBillingGroup(
                        priceListPerCustomer.getGeneralPriceList(), plpc, 
                        date, true, false, sizeBillingGroup.getID());
               }
            }
            if (o != null) {
               o.setPriority(priceListPerCustomer.getPriority());
               // noSizeBillingGroup counts groups in list order and maps the first four to current
               // price slots 200 to 203; a fifth or later group is dropped. The same slot may be
               // written by several price lists, and the lower priority number wins.
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice = 
                     plpc.getCurrentPrice(200);
                  // A price already stored with an equal or lower priority number is kept, so on a
                  // tie the earlier price list wins.
                  if (currentPrice != null && 
                        currentPrice.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(200, o);
                  break;
               case 2:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(201);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(201, o);
                  break;
               case 3:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(202);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(202, o);
                  break;
               case 4:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(203);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(203, o);
                  break;
               default:
                  break;
               }
            }
            // In the rent loop the counter moves on for every group, even one that found no price,
            // so a group always keeps the same slot.
            noSizeBillingGroup ++;
         }
      }
   }   

   protected GenericPrice calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(
         ProductListPerCustomer plpc, Date date,
         PriceListPerCustomer priceListPerCustomer, SizeBillingGroup sizeBillingGroup,
         GenericPrice price) throws ServerArchipelException {
      ArrayList changesPerWeekPrices = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(
            priceListPerCustomer.getGeneralPriceList(), plpc, date, 
            priceListPerCustomer.getPriority(), -1, sizeBillingGroup.getID());
      // Several matching prices yield a GenericPriceMultiple, one yields that price, and none
      // returns the price passed in unchanged.
      if (changesPerWeekPrices.size() > 1)  price = new GenericPriceMultiple();
      if (changesPerWeekPrices.size() == 1) price = (GenericPrice) changesPerWeekPrices.get(0);
      return price;
   }

   /**
    * Method used to find the sales special size prices for the
    * ProductListPerCustomer object passed.In case that the object already has
    * a price with the same or a better priority, that price is kept.
    * 
    * @param priceLists
    *           ArrayList collection of PriceListPerCustomer.
    * @param plpc
    *           the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillSalesSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date)
         throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialSalesPrice(plpc.getCustomer().getID())) return;

      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getNonStandardSpecialSizeBillingGroupsForProduct(
               plpc.getProduct().getID());
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;      

      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice price = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               price = findCustomerReplacementSalesPriceBySizeBillingGroup(
                     plpc, date, false, false, true, sizeBillingGroup.getID());
            }
            // GENERAL PRICELIST
            else {
               price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                     priceListPerCustomer.getGeneralPriceList(), plpc, date, false,
                     sizeBillingGroup.getID());
            }
            if (price != null) {
               price.setPriority(priceListPerCustomer.getPriority());
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(204);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(204, price);
                  break;
               case 2:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(205);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(205, price);
                  break;               
               case 3:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(206);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(206, price);
                  break;
               case 4:
                  GenericPrice currentPrice4 = 
                     plpc.getCurrentPrice(207);
                  if (currentPrice4 != null && 
                        currentPrice4.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(207, price);
                  break;
               default:
                  break;
               }
               // Here the counter only moves on when a price was found, so the slot a group fills
               // depends on how many earlier groups had a price.
               noSizeBillingGroup ++;
            }
         }
      }
   }

   /**
    * The method is used to find the replacement special size prices for the ProductListPerCustomer 
    * object passed.In case that the object already has a price with the same or a better 
    * priority, that price is kept.
    * 
    * @param priceLists ArrayList collection of PriceListPerCustomer.
    * @param plpc the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillReplacementSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date)
         throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) return;      

      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getNonStandardSpecialSizeBillingGroupsForProduct(
               plpc.getProduct().getID());
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;      

      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice price = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               price = findCustomerReplacementSalesPriceBySizeBillingGroup(
                     plpc, date, true, false, true, sizeBillingGroup.getID());
            }
            // GENERAL PRICELIST
            else {
               price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                     priceListPerCustomer.getGeneralPriceList(), plpc, date, true,
                     sizeBillingGroup.getID());
            }
            if (price != null) {
               price.setPriority(priceListPerCustomer.getPriority());
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(208);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(208, price);
                  break;
               case 2:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(209);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(209, price);
                  break;               
               case 3:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(210);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(210, price);
                  break;
               case 4:
                  GenericPrice currentPrice4 = 
                     plpc.getCurrentPrice(211);
                  if (currentPrice4 != null && 
                        currentPrice4.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(211, price);
                  break;
               default:
                  break;
               }
               // As in the sales method, a group with no price does not use up a slot, so the
               // slots 208 to 211 are filled in order of the groups that had one.
               noSizeBillingGroup ++;
            }
         }
      }
   }

   public boolean shouldChargeSpecialSalesPrice(long customerID) {
      try {
         // A customer id of zero or below skips the customer lookup and counts as using surcharge
         // pricing, so the result then depends only on the special charge options.
         boolean customerUsesSurchargePricing = customerID <= 0 ||
            pdCustomer.getUseProdSizeSurchargePricing(customerID);
         return PriceTypeBySSChargeSpecialSize.isForSalesPrice(
               getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
         return false;
      }
   }

   public boolean shouldChargeSpecialReplacementPrice(long customerID) {
      try {
         boolean customerUsesSurchargePricing = customerID <= 0 ||
            pdCustomer.getUseProdSizeSurchargePricing(customerID);
         return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(
               getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
         return false;
      }
   }

   /**
    * Finds the customerRentPrice object for the ProductListPerCustomer passed,
    * with the type of rent of the ProductListPerCustomer object.
    * 
    * @param plpc
    *           ProductListPerCustomer object to find a CustomerRentPrice
    *           object for.
    * @param date
    *           when the price should be searched.
    * @param exactMatchPLPC true - if the ProductListPerCustomer_ID should be used in the search of the prices
    * @return CustomerRentPrice that matches the ProductListPerCustomer passed.
    * @throws ServerArchipelException 
    */
   private CustomerRentPrice findCustomerRentPrice(ProductListPerCustomer plpc,
         Date date, boolean exactMatchPLPC, boolean orderStartDateDesc,
         boolean exactMatchStartDate) throws ServerArchipelException {
      CustomerRentPrice customerRentPrice = null;
      
      // With special size charging on, the search goes from the product size's own billing group,
      // to the standard group, to prices without a group, keeping the caller's ordering and start
      // date options at each step.
      if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
         long sizeBillingGroupID = 
            pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), 
                  plpc.getSizeDefinition().getID());
         
         customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
         if (customerRentPrice != null) return customerRentPrice;

         long standardSizeBillingGroupID = 
            pdSizeBillingGroup.getStandardSizeBillingGroup() != null? 
                  pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
         // The standard group search is skipped when the product size already belongs to the
         // standard group, since it would repeat the query just run.
         if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
            if (customerRentPrice != null) return customerRentPrice;
         }
         
         return findCustomerRentPriceBySizeBillingGroup(plpc, date,
               exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, -1);
      } else {
         // Without special size charging, prices without a group are tried first and the standard
         // group second, always with newest start date first and a start date on or before the
         // date given.
         customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
               exactMatchPLPC, true, false, -1);
         if (customerRentPrice == null) {
            long standardSizeBillingGroupID = 
               pdSizeBillingGroup.getStandardSizeBillingGroup() != null? 
                     pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, true, false, standardSizeBillingGroupID);
         }
            
         return customerRentPrice;
      }
   }

   /**
    * Finds the customerRentPrice object for the ProductListPerCustomer passed,
    * with the type of rent of the ProductListPerCustomer object.
    * 
    * @param plpc
    *           ProductListPerCustomer object to find a CustomerRentPrice
    *           object for.
    * @param date
    *           date when to search the price for.
    * @param exactMatchPLPC if the ProductListPerCustomer_ID should be used in the matching of the prices.
    * @param sizeBillingGroupID the size billing group of the price, or -1 for prices without one.
    * @return CustomerRentPrice that matches the ProductListPerCustomer passed.
    * @throws ServerArchipelException 
    */
   public CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
         Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, 
         boolean exactMatchStartDate, long sizeBillingGroupID) 
      throws ServerArchipelException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CustomerRentPrice crp = null;
      int typeOfRent = plpc.getRentType(hasUnderUse());

      try {
         stmt = selectCustomerRentPriceBySizeBillingGroup(plpc, date, typeOfRent,
               orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
         rs = stmt.executeQuery();

         // Rows arrive ordered by part and then by start date, so the first row that passes the
         // PLPC filter is the one returned and later rows are ignored.
         while (rs.next()) {
            long plpcID = rs.getLong(6);
            // With exactMatchPLPC, rows for other PLPC records of the same customer, product and
            // size are skipped instead of being returned.
            if (exactMatchPLPC && plpcID != plpc.getID()) continue;
            crp = new CustomerRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            // A row from another PLPC gets a new object holding only that id, so the caller's plpc
            // is attached only when the ids are equal.
            if (plpcID != plpc.getID())
               crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
            else
               crp.setProductListPerCustomer(plpc);
            crp.setTypeOfRent((byte) typeOfRent);
            crp.setCoefficient(rs.getDouble(8));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            if (sizeBillingGroupID > 0) 
               crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
            return crp;
         }
         return null;
      } catch (Exception e) {
         // Any failure is handed to the exception handler and reported as "no price" by returning
         // null; the finally block still closes the result set and statement.
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   private PreparedStatement selectCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
         Date date, int typeOfRent, boolean orderStartDateDesc, 
         boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
      PreparedStatement stmt = null;
      Connection con = Transaction.getConnection();
      
      try {
         long specialFMID = getSpecialFinishingMethodID();
         
         long sizeDefinitionID = -1;
         if (plpc.getSizeDefinition() != null)
            sizeDefinitionID = plpc.getSizeDefinition().getID();
         else if(plpc.getDTOSizeDefinition() != null)
            sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
         
         long finishingMethodID = -1;
         if (plpc.getFinishingMethod() != null)
            finishingMethodID = plpc.getFinishingMethod().getID();
         else if(plpc.getDTOFinMethod() != null)
            finishingMethodID = plpc.getDTOFinMethod().getID();
               
         String sqlStatement = getSqlStatementCustomerRentPrice(1, 
               finishingMethodID, exactMatchStartDate, plpc.getID(), sizeBillingGroupID) +
            " UNION ALL \n" + getSqlStatementCustomerRentPrice(2, 
                  finishingMethodID, exactMatchStartDate, plpc.getID(), sizeBillingGroupID);
         if (specialFMID > 0) {
            sqlStatement += " UNION ALL \n" +
               getSqlStatementCustomerRentPrice(3, specialFMID, exactMatchStartDate, 
                     plpc.getID(), sizeBillingGroupID);
            sqlStatement += " UNION ALL \n" +
               getSqlStatementCustomerRentPrice(4, specialFMID, exactMatchStartDate,
                     plpc.getID(), sizeBillingGroupID);
         }
         // The leading space each part ends with a newline, so "order by" joins cleanly; sorting
         // by column 7 puts part 1 rows before part 2, 3 and 4, and only then by start date, so
         // the first row returned always comes from the most specific part that matched.
         sqlStatement +=  "order by 7 asc, 3 " + 
            (orderStartDateDesc? " desc " : " asc ");
                  
         stmt = con.prepareStatement(sqlStatement);

         long customerID = plpc.getCustomerID();
         long productID = plpc.getProduct() != null?
               plpc.getProduct().getID() : plpc.getDTOProduct().getID();

         // Parameters must be bound in the same order and with the same optional slots as the SQL
         // parts were built; each call returns the next free index so the following part continues
         // from it.
         int index = setCustomerRentPriceSqlStatementParams(stmt, 1, plpc.getID(), 
               customerID, productID, sizeDefinitionID, finishingMethodID, 
               typeOfRent, date, sizeBillingGroupID);
         // Part 2 differs from part 1 only in the size definition, which is replaced by
         // getSpecialSizeStarID(), so a price stored for that size definition is still found when
         // none exists for the exact size.
         index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
               customerID, productID, getSpecialSizeStarID(), finishingMethodID, 
               typeOfRent, date, sizeBillingGroupID);
         // Parts 3 and 4 are appended only when specialFMID > 0, and their parameters are bound
         // under the same condition; changing one test without the other leaves placeholders
         // unbound or too many bound.
         if (specialFMID > 0) {
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
                  customerID, productID, sizeDefinitionID, specialFMID, 
                  typeOfRent, date, sizeBillingGroupID);
            setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
                  customerID, productID, getSpecialSizeStarID(), specialFMID, 
                  typeOfRent, date, sizeBillingGroupID);
         }
         return stmt;
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      }
   }

   // index is selected as column 7 so that the parts of the union can be ordered by it
   private String getSqlStatementCustomerRentPrice(int index, long finishingMethodID, 
         boolean exactMatchStartDate, long plpcID, long sizeBillindGroupID) {
      // The literal index is selected as column 7 so the outer "order by 7" can rank the union
      // parts; column 6 is the PLPC id and column 8 the coefficient, positions that
      // findCustomerRentPriceBySizeBillingGroup reads by number.
      String sqlStatement = "select CRP.CUSTOMERRENTPRICE_ID, \n" +
            "       CRP.PRICE, \n" +
            "       CRP.STARTDATE, \n" +
            "       CRP.SYSTEMUSER_ID, \n" +
            "       CRP.TIMESTAMP, \n" +
            "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" +
            index + ", \n" +
            "       CRP.CONTRACTCOEFFICIENT \n" +
            "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC \n" +
            " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
            "   and PLPC.CUSTOMER_ID = ? \n" +
            "   and PLPC.PRODUCT_ID = ? \n" +
            "   and PLPC.SIZEDEFINITION_ID = ? \n" +
            (finishingMethodID > 0? 
                  "   and PLPC.FINISHINGMETHOD_ID = ? \n" : "") +
                  "   and CRP.TYPEOFRENT = ? \n" +
                  "   and CRP.STARTDATE " + 
                  (exactMatchStartDate? " = " : " <= ") + " ? \n";
      if (plpcID > 0) sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? \n";
      // A group id of zero or below selects rows with no size billing group, so -1 means "prices
      // without a group" and never matches a stored group id.
      if (sizeBillindGroupID > 0)
         sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n";
      else sqlStatement += " and CRP.SIZEBILLINGGROUP_ID is null \n";
      return sqlStatement;
   }

   private int setCustomerRentPriceSqlStatementParams(PreparedStatement stmt, 
         int index, long plpcID, long customerID, long productID, long sizeDefinitionID, 
         long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID)
      throws SQLException {
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      // Each optional binding here mirrors an optional "?" in getSqlStatementCustomerRentPrice:
      // finishing method only when > 0, PLPC id only when > 0, size billing group only when > 0.
      // For example, with finishingMethodID 0, plpcID 5 and group -1, the part takes five
      // parameters, not seven.
      if (finishingMethodID > 0) stmt.setLong(index++, finishingMethodID);
      stmt.setInt(index++, typeOfRent);
      stmt.setDate(index++, date);
      if (plpcID > 0) stmt.setLong(index++, plpcID);
      if (sizeBillingGroupID > 0) stmt.setLong(index++, sizeBillingGroupID);
      return index;
   }

}

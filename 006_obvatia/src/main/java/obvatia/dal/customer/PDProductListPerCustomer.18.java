package obvatia.dal.customer;
import obvatia.bl.customer.CustomerProductValidCombination;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {  
  
  private PDProduct pdProduct;
  
  private PDSizeDefinition pdSizeDefinition;
  
  private PDProductSize pdProductSize;
  
  public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID) throws ServerArchipelException{    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // With a null date every period matches and the first row returned is arbitrary. Otherwise
      // the range is half-open: active on DATEACTIVE, no longer active on DATEINACTIVE.
      String sqlStatement = " select PRODUCTLISTPERCUSTOMER_ID " +
                            " from PRODUCTLISTPERCUSTOMER  " +
                            " where CUSTOMER_ID = ? and  PRODUCT_ID = ? " + 
                                    ( date != null ? "and  DATEACTIVE <= ? and  DATEINACTIVE > ? " : ""); 
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, productID);
      if (date != null){
          // The same date is bound twice, once for each end of the range.
          stmt.setDate(index++, date);
          stmt.setDate(index++, date);
      }
      rs = stmt.executeQuery();    
      // Only the first matching row is used; with several overlapping periods the choice depends
      // on the database.
      if (!rs.next()) return null;
      return new ProductListPerCustomer(rs.getLong(1));
    }catch(SQLException sqle){
      ExceptionHandlerServer.handle(sqle);     
    }finally{
      DbUtils.close(rs, stmt);      
    } 
    return null;
  }
  
  /**
   * Looks for the most recently ended entry whose DATEINACTIVE is on or before the date for this
   * exact size and finishing method. If none exists, the same statement is run again with the
   * special size ID in place of the given size. Returns null when both lookups are empty.
   */
  public ProductListPerCustomer getOldProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
                            "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEINACTIVE <= ? order by DATEINACTIVE desc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      stmt.setLong(4, finishingMethodID);
      stmt.setDate(5, date);
      rs = stmt.executeQuery();    
      // The first result set is replaced without being closed, and the finally block only closes
      // the second.
      if (!rs.next()) {
        stmt.setLong(1, customerID);
        stmt.setLong(2, productID);
        stmt.setLong(3, getSpecialSizeID());
        stmt.setLong(4, finishingMethodID);
        stmt.setDate(5, date);
        rs = stmt.executeQuery();    
        if (!rs.next()) return null;
      }
      ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
      loadInfo(plpc);
      return plpc;
    } catch(SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);     
    } finally {
      DbUtils.close(rs, stmt);      
    } 
    return null;
  }
  
  /**
   * Returns size definitions for the customer's product list on the delivery date, ordered by
   * product size sequence. The size ID can repeat when star entries match several product sizes,
   * and no de-duplication happens here. A size that fails to load is logged and skipped, and the
   * rest of the list is still built. On SQLException the result is null, or the partly built list,
   * after the handler returns.
   */
  public ArrayList getProdContractSizeCollection(long customerID, long productID, boolean excludeConvertedPlpc, long fmID, Date deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
    ArrayList al = null;
    try {
      ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte)1, -1, -1, -1, deliveryDate, excludeConvertedPlpc, fmID);          
      al = new ArrayList(retIDs.size());
      // A caller can pass an already loaded map to skip a query; it is only read here.
      if (productSizesMap == null) productSizesMap = pdProductSize.getProductAllSizes(productID);
      ProductSize productSize = null;
      long ids = -1;
      for (int i = 0; i < retIDs.size(); i++) {
        try {
          ids = (Long)retIDs.get(i);
          // IDs of zero or less are skipped.
          if (ids > 0){
              SizeDefinition sizeDefinition = new SizeDefinition(ids);
              sizeDefinition.setCode(pdSizeDefinition.getSizeDefinitionCode(ids));
              sizeDefinition.setAllDescriptions(pdSizeDefinition.getAllDescriptions(ids));
              productSize = productSizesMap.get(ids);
              // A product size with ID -1 counts as not defined, the same as one missing from the
              // map.
              sizeDefinition.setProductSizeDefined(productSize != null && productSize.getID() != -1);
              sizeDefinition.setStandardLength(productSize != null && productSize.isStandardLength());
              al.add(sizeDefinition);
          }
        } catch (ServerArchipelException sae) {
          ExceptionHandlerServer.handleWithLogOnly(sae, "");
        } 
      }
    }catch(SQLException sqle){
      ExceptionHandlerServer.handle(sqle);
    }    
    return al;    
  }
  
  /**
   * Like getProdContractSizeCollection, but the sizes must also appear in an active price list of
   * the filter customer, and can be narrowed by finishing method. Sizes with no data are skipped
   * silently.
   */
  public ArrayList getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
    try {
      ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte)1, filterForPriceListPerCustomer_CustomerID, -1, filterForPriceListPerCustomer_FinMethodID, false);          
      ArrayList al = new ArrayList(retIDs.size());
      long ids = -1;
      for (int i = 0; i < retIDs.size(); i++) {
        try {
          ids = (Long)retIDs.get(i);
          if (ids > 0) {
            SizeDefinition sizeDefinition = new SizeDefinition(ids);
            genericLoad(sizeDefinition);
            al.add(sizeDefinition);
          }
        } catch (NoDataFoundException e) {
          //just continue with the next
        } 
      }
      return al;    
    }catch(SQLException sqle){
      ExceptionHandlerServer.handle(sqle);
      return new ArrayList();
    }    
  }   
  
  /**
   * Uses today as the reference date.
   */
  public ArrayList getProdContractFinMethCollection(long customerID, long productID) throws ServerArchipelException {
    return getProdContractFinMethCollection(customerID, productID, Date.valueOf(LocalDate.now()));
  }
  
  public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date date) throws ServerArchipelException{
    return getProdContractFinMethCollection(customerID, productID, date, false);
  }
  
  /**
   * Only active finishing methods are returned; each one is flagged with whether a size exists for
   * it on the product. Returns null if the query fails and the handler returns.
   */
  public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date date, boolean excludeConvertedPlpc) throws ServerArchipelException {
    ArrayList al = null;
    try {
      ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte)2, -1, -1, -1, date, excludeConvertedPlpc);          
      al = new ArrayList(retIDs.size());
      long ids = -1;
      for (int i = 0; i < retIDs.size(); i++) {
        try {
          ids = (Long)retIDs.get(i);
          if (ids > 0) {
            //if so load the finishing method and do all the proper things
            FinishingMethod finMeth = new FinishingMethod(ids);
            genericLoad(finMeth);
            if (finMeth.isActive()) {
              finMeth.setProductFinishingMethodDefined(pdProduct.existsFinMethodSize(productID, finMeth.getID()));
              al.add(finMeth);
            }
          }
        } catch (NoDataFoundException e) {
          //just continue with the next
        }  
      }    
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
      al = null;
    }
    return al;    
  }  
  
  public ArrayList getProdContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException {
    try {
      ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte)2, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID, -1, false);          
      ArrayList al = new ArrayList(retIDs.size());
      long ids = -1;
      for (int i = 0; i < retIDs.size(); i++) {
        try {
          ids = (Long)retIDs.get(i);
          if (ids > 0) {
            //if so load the finishing method and do all the proper things
            FinishingMethod finMeth = new FinishingMethod(ids);
            genericLoad(finMeth);
            if (finMeth.isActive()) 
              al.add(finMeth);
          }
        } catch (NoDataFoundException e) {
          //just continue with the next
        } 
      }    
      return al;    
    }catch(SQLException sqle){
      ExceptionHandlerServer.handle(sqle);  
      return new ArrayList();
    }    
  }  
  
  /**
   * Returns combinations whose end date is today or later. With all false they must also have
   * started already; with all true, future combinations are included too. Results come in order of
   * start date.
   */
  public ArrayList getProdContractValidCombinations(long customerID, long productID, boolean all) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      try {
        String sqlStatement = "SELECT DISTINCT PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE " +
                              "FROM PRODUCTLISTPERCUSTOMER, SIZEDEFINITION, FINISHINGMETHOD " +
                              "WHERE PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                              "AND PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
                              "AND PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " + 
                              "AND PRODUCTLISTPERCUSTOMER.PRODUCT_ID =  ? " +
                              "AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? " +
                              ( !all ? "AND PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " : "") +                            
                              "ORDER BY PRODUCTLISTPERCUSTOMER.DATEACTIVE ASC ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        stmt.setLong(2, productID);
        stmt.setDate(3, Date.valueOf(LocalDate.now()));
        if (!all) stmt.setDate(4, Date.valueOf(LocalDate.now()));
        rs = stmt.executeQuery();    
        // The fetch size is only a hint, so it is used only as the starting capacity.
        al = new ArrayList(rs.getFetchSize());
        while (rs.next()) {
          long sizeDefinitionID = rs.getLong(2);
          long finishingMethodID = rs.getLong(4);
          // A size or finishing method whose code is "*" is reported as -1.
          if ("*".equals(rs.getString(3))) {
            sizeDefinitionID = -1;
          }
          if ("*".equals(rs.getString(5))) {
            finishingMethodID = -1;
          }        
          CustomerProductValidCombination cpvc = new CustomerProductValidCombination(rs.getLong(1), sizeDefinitionID, finishingMethodID, rs.getDate(6), rs.getDate(7));
          // De-duplication depends on CustomerProductValidCombination.equals, and checking with
          // contains makes the loop quadratic.
          if (!al.contains(cpvc)) al.add(cpvc);
        }        
        return al;
      }catch(SQLException sqle){
        ExceptionHandlerServer.handle(sqle);
        return new ArrayList();
      }      
    }finally{
      DbUtils.close(rs, stmt);        
    }                  
  }
  
  private ArrayList getProdContractItemCollection(long customerID, long productID, byte type, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID, long filterForPriceListPerCustomerFinishingMethodID, boolean excludeConvertedPlpc) throws ServerArchipelException, SQLException {
    final Date today = Date.valueOf(LocalDate.now());
    return getProdContractItemCollection(customerID, productID, type, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID, filterForPriceListPerCustomerFinishingMethodID, today, excludeConvertedPlpc);
  }
  
  private ArrayList getProdContractItemCollection(long customerID, long productID, byte type, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID, long filterForPriceListPerCustomerFinishingMethodID, Date date, boolean excludeConvertedPlpc) throws ServerArchipelException, SQLException {
    return getProdContractItemCollection(customerID, productID, type, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID, filterForPriceListPerCustomerFinishingMethodID, date, excludeConvertedPlpc, -1);
  }
  
  /**
   * Builds one query for either item type and returns the raw first-column IDs in result order.
   * Type 1 returns size definition IDs ordered by the product size sequence; any other type
   * returns finishing method IDs with no ordering. Placeholders are bound in exactly the order
   * their SQL fragments are appended, so a new optional condition must be added at the same
   * position in both places.
   */
  private ArrayList getProdContractItemCollection(long customerID, long productID, byte type, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID, long filterForPriceListPerCustomerFinishingMethodID, Date date, boolean excludeConvertedPlpc, long fmID) throws ServerArchipelException,SQLException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList retID = null;
    try {
      long sizeStarID = pdSizeDefinition.getSizeStarID();
      
      String sqlStatement = "SELECT DISTINCT";
      if (type == 1) 
        sqlStatement = sqlStatement +
                       " a.SIZEDEFINITION_ID, b.SEQUENCENUMBER " +
                       "FROM PRODUCTLISTPERCUSTOMER a " + 
                       "left outer join PRODUCTSIZE b on (a.SIZEDEFINITION_ID = b.SIZEDEFINITION_ID or a.SIZEDEFINITION_ID = " + sizeStarID + ") " +
                       "WHERE a.PRODUCT_ID = b.PRODUCT_ID " +
                       "AND a.CUSTOMER_ID = ? " + 
                       "AND a.PRODUCT_ID =  ? AND " +
                       ( fmID > 0 ? "  a.finishingmethod_id = ? AND " : "" ) +
                       "? between a.DATEACTIVE AND a.DATEINACTIVE ";          
      else
        sqlStatement = sqlStatement +
                       " a.FINISHINGMETHOD_ID " +
                       "FROM PRODUCTLISTPERCUSTOMER a " + 
                       "WHERE a.CUSTOMER_ID = ? " + 
                       "AND a.PRODUCT_ID =  ? " +
                       "AND ? between a.DATEACTIVE AND a.DATEINACTIVE ";      
      
      // A filter value of -1 or lower turns the price list check off; 0 still turns it on.
      if (filterForPriceListPerCustomer_CustomerID > -1) {       
        // The wash and rent branches match on product, size and finishing method, while the sales
        // branch matches only on product and size and takes only the size filter. Each branch adds
        // its own placeholders, and the binding code further down repeats that asymmetry.
        sqlStatement += " and exists (select 1\n" +
                        "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" +                        
                        "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +     
                        "                    gp.generalpricelist_id = w.generalpricelist_id and\n" +        
                        "                    gp.active = 'Y' and \n" +
                        "                    ? < plc.dateinactive and\n" +
                        "                    plc.customer_id = ? and\n" +
                        "                    w.product_id = a.PRODUCT_ID and\n " +
                        "                     w.sizedefinition_id = a.sizedefinition_id and\n" +
                        "                    w.finishingmethod_id = a.finishingmethod_id " +
                        (filterForPriceListPerCustomer_SizeDefID > -1 ? " and w.sizedefinition_id = ? " : "") + 
                        (filterForPriceListPerCustomerFinishingMethodID > -1 ? " and w.finishingmethod_id = ? " : "") +
                        "             union all\n" + 
                        "             select 1\n" +                
                        "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" +                        
                        "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +     
                        "                    gp.generalpricelist_id = r.generalpricelist_id and\n" +        
                        "                    gp.active = 'Y' and \n" +                        
                        "                    ? < plc.dateinactive and\n" +
                        "                    plc.customer_id = ? and\n" +
                        "                    r.product_id = a.PRODUCT_ID and\n" +
		                    "\t\t                 r.sizedefinition_id = a.sizedefinition_id and\n" +
		                    "\t\t                 r.finishingmethod_id = a.finishingmethod_id \n" +		                     
                        (filterForPriceListPerCustomer_SizeDefID > -1 ? " and r.sizedefinition_id = ? " : "") + 
                        (filterForPriceListPerCustomerFinishingMethodID > -1 ? " and r.finishingmethod_id = ? " : "") + 
                        "             union all\n" +                 
                        "             select 1\n" +                
                        "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" +                        
                        "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +     
                        "                    gp.generalpricelist_id = s.generalpricelist_id and\n" +        
                        "                    gp.active = 'Y' and \n" +                        
                        "                    ? < plc.dateinactive and\n" +
                        "                    plc.customer_id = ? and\n" +
                        "                    s.product_id = a.PRODUCT_ID and \n " +
                        "                     s.sizedefinition_id = a.sizedefinition_id \n" +                        
                        (filterForPriceListPerCustomer_SizeDefID > -1 ? " and s.sizedefinition_id = ? " : "") + 
                        " ) ";
      }
      if(excludeConvertedPlpc){
          // Drops entries that are the source line of a conversion already started on the given
          // date, with status bound as 1.
          sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
                          "                 WHERE pc.productconversion_id = pcl.productconversion_id \n" +
                          "                       AND pcl.sourceplpc_id = a.productlistpercustomer_id \n" +
                          "                       AND pc.status = ? AND pc.startdate <= ?) ";
      }
      // Ordering by sequence number is added last because SEQUENCENUMBER only exists for type 1.
      if (type == 1) sqlStatement = sqlStatement + "ORDER BY b.SEQUENCENUMBER ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      // This condition is only in the type 1 SQL, so a positive fmID with any other type would
      // shift every later placeholder. The public callers only pass fmID with type 1.
      if (fmID > 0) stmt.setLong(idx++, fmID);
      stmt.setDate(idx++, date);
      // The three groups follow the wash, rent and sales subqueries; the third has no finishing
      // method parameter.
      if (filterForPriceListPerCustomer_CustomerID > -1) {
        stmt.setDate(idx++, date);
        stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);   
        if (filterForPriceListPerCustomer_SizeDefID > -1)
          stmt.setLong(idx++, filterForPriceListPerCustomer_SizeDefID);
        if (filterForPriceListPerCustomerFinishingMethodID > -1)
          stmt.setLong(idx++, filterForPriceListPerCustomerFinishingMethodID);
        stmt.setDate(idx++, date);
        stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);   
        if (filterForPriceListPerCustomer_SizeDefID > -1)
          stmt.setLong(idx++, filterForPriceListPerCustomer_SizeDefID);
        if (filterForPriceListPerCustomerFinishingMethodID > -1)
          stmt.setLong(idx++, filterForPriceListPerCustomerFinishingMethodID);
        stmt.setDate(idx++, date);
        stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);   
        if (filterForPriceListPerCustomer_SizeDefID > -1)
          stmt.setLong(idx++, filterForPriceListPerCustomer_SizeDefID);           
      }  
      if(excludeConvertedPlpc){
        stmt.setInt(idx++, 1);
        stmt.setDate(idx++, date);
      }
      rs = stmt.executeQuery();        
      // Built only after the query succeeds; an SQLException propagates to the caller rather than
      // returning null.
      retID = new ArrayList();
      long ids = -1;
      while (rs.next()) {
        ids = rs.getLong(1);
        retID.add(ids);
      }
    } finally {
      try {
        DbUtils.close(rs, stmt);                
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, "");          
      }
    }
    return retID;
  }
  
  /**
   * Returns the destination entry of a conversion started no later than today whose source is
   * plpcId, holding only its IDs. Returns null when there is none; if several match, the first row
   * wins.
   */
  public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException{
    PreparedStatement stmt = null;        
    ResultSet rs = null;    
    ProductListPerCustomer result = null;     
    try {            
      final Connection con = Transaction.getConnection();
      final String sqlStatement = "SELECT destplpc.productlistpercustomer_id, destplpc.product_id, destplpc.sizedefinition_id, destplpc.finishingmethod_id \n" +
                                  "FROM productconversionline pcl, productconversion pc, productlistpercustomer destplpc \n" +                                          
                                  "WHERE pc.productconversion_id = pcl.productconversion_id \n" +
                                  "      AND pcl.sourceplpc_id = ? \n" +
                                  "      AND pc.status = ? AND pc.startdate <= ? \n" +
                                  "      AND pcl.destinationplpc_id = destplpc.productlistpercustomer_id ";
      stmt = con.prepareStatement(sqlStatement);      
      int idx = 1;
      Date sysDate = Date.valueOf(LocalDate.now());
      stmt.setLong(idx++, plpcId);
      // Status 1 is the same value that getProdContractItemCollection uses to exclude converted
      // entries.
      stmt.setInt(idx++, 1);
      stmt.setDate(idx++, sysDate);
      rs = stmt.executeQuery();      
      if (rs.next()){
          idx = 1;
          result = new ProductListPerCustomer(rs.getLong(idx++));
          result.setProduct(new Product(rs.getLong(idx++)));
          result.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
          result.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
      }
    }catch(Exception ex){
      ExceptionHandlerServer.handle(ex);
    }finally{
      try{
        DbUtils.close(rs, stmt);
      }catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
      }
    }
    return result;
  }

}

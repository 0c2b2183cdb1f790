package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for a customer's product list (PRODUCTLISTPERCUSTOMER) and the per-day delivery rows
 * hanging off it. Every method takes its connection from Transaction and closes only the
 * statements and result sets it opens. Errors go to ExceptionHandlerServer, and the method then
 * returns an empty value instead of throwing.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{
  /**
   * Builds one Product per product code for the customer, limited to list rows active today
   * (DATEACTIVE and DATEINACTIVE both inclusive) and to merchandise type 2. The list is ordered by
   * code.
   */
  public List<Product> getPLPCForInitialUpload(long customerID, long plantLanguageID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    List<Product> resultArrayList = new ArrayList<Product>();
    String sqlStatement = null;
    
    try
    {
      //PRODUCTCODE, SIZECODE, CUSTOMDESCRIPTION, desc1, desc2, PRODUCT_ID 
      sqlStatement = "SELECT DISTINCT (COALESCE(P.LEGACYPRODUCTCODE, P.CODE, null)) PRODUCTCODE, S.CODE SIZECODE, PLPC.CUSTOMDESCRIPTION, " + 
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id") + " desc1, " +
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?") + " desc2, " +
                     "   P.PRODUCT_ID " + 
                     " FROM PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION S, CUSTOMER C " +
                     " WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID " +
                     " AND C.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                     " AND PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
                     " AND PLPC.CUSTOMER_ID = ? " +
                     " AND P.TYPEOFMERCHANDISE = ? " + 
                     " AND PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? " + 
                     " ORDER BY PRODUCTCODE, S.CODE "; 
      stmt = con.prepareStatement(sqlStatement);

      // Bind indexes follow placeholder order in the SQL text, not the order of the method
      // arguments.
      stmt.setLong(1, plantLanguageID);
      stmt.setLong(2, customerID);
      stmt.setInt(3, 2); 
      stmt.setDate(4, Date.valueOf(LocalDate.now()));
      stmt.setDate(5, Date.valueOf(LocalDate.now()));
      
      String pCode;
      // The empty-string start value makes the first row always count as a new product.
      String lastProduct = "";
      String sizeCode;
      boolean hasSizeStar = false;

      rs = stmt.executeQuery();
      rs.setFetchSize(100);
      
      while (rs.next()) 
      {
        Product p = new Product();
        pCode = rs.getString(1);
        p.setID(rs.getLong(6));
        p.setCode(rs.getString(1));
        
        //OK desc
        if (p.getDescription(getSession().getCurrentLanguage()) == null ||
            p.getDescription(getSession().getCurrentLanguage()).getDescription() == null ||
            "".equals(p.getDescription(getSession().getCurrentLanguage()).getDescription()))
        {
          String cDesc = rs.getString(4);
          if (cDesc != null && !"".equals(cDesc))
          {
            p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), cDesc));
          }
          else
          {
            p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(5)));
          }
        }
        //Customer custom description
        sizeCode = rs.getString(2);
        // A size code of "*" marks the list entry as special size, and only that row's custom
        // description becomes the long description.
        if ("*".equals(sizeCode)) //size = *
        {
          hasSizeStar = true;
          String customDesc = rs.getString(3);
          if (customDesc != null && !"".equals(customDesc))
          {            
            p.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), customDesc));
          }
        }
        else
        {
          // A non-star row that starts a new code clears any flag left over from the previous
          // product.
          if (!lastProduct.equals(pCode))
          {
            hasSizeStar = false;
          }
        }
        
        // Rows are sorted by code and then size, so the rows of one product sit next to each
        // other. Only the first row of each product is kept. A "*" row that is not the first row
        // of its product does not change what is returned, because line 114 has already reset the
        // flag for the product that was added.
        if (!"".equals(lastProduct) && lastProduct.equals(pCode))
          continue;
        else
          lastProduct = pCode;

          p.setSpecialSize(hasSizeStar);
        resultArrayList.add(p);
        // Reset after every added product, so the flag never carries over to the next code.
        hasSizeStar = false;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }
  
  /**
   * Returns the concrete sizes of one product on the customer's list, active today and of
   * merchandise type 2, sorted by size code. The "*" placeholder size is excluded through bind 6.
   * On error it returns an empty list, never null.
   */
  public ArrayList getPLPCSizesForInitialUpload(long customerID, long productID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    
    try
    {
      sqlStatement = "select distinct plpc.sizedefinition_id, s.code, plpc.customer_id " + // key for sorting; select on PLPC keeps the same restriction
                     "from productlistpercustomer plpc, sizedefinition s, PRODUCT P " + 
                     "where plpc.sizedefinition_id = s.sizedefinition_id " +
                     "and plpc.customer_id = ? " +
                     "and plpc.product_id = ? " +
                     " AND P.PRODUCT_ID = plpc.product_id " +
                     " AND P.TYPEOFMERCHANDISE = ? " + 
                     " AND PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? " + 
                     "AND s.code <> ? " +
                     "order by s.code ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);
      stmt.setLong(2, productID); 

      stmt.setInt(3, 2);
      stmt.setDate(4, Date.valueOf(LocalDate.now()));
      stmt.setDate(5, Date.valueOf(LocalDate.now()));
      stmt.setString(6, "*");

      rs = stmt.executeQuery();
      rs.setFetchSize(100);
      resultArrayList = new ArrayList(rs.getFetchSize());
      
      while (rs.next()) 
      {
        SizeDefinition s = new SizeDefinition(rs.getLong(1));
        s.setCode(rs.getString(2));
        resultArrayList.add(s);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Callers always get a list, even after a failure.
      resultArrayList = new ArrayList();
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return resultArrayList;
  }
  
  /**
   * Resolves a display text for one product/size of the customer. Only the first matching row of
   * each query is looked at.
   */
  public String getPLPCDescriptionForInitialUpload(long customerID, String productCode, String sizeCode) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    
    try
    {
      // Bind 1 again belongs to the desc2 subselect in the select list, here the session language.
      sqlStatement = "select plpc.customer_id, p.code, s.code, plpc.CUSTOMDESCRIPTION, " +
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id") + " desc1, " +
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?") + " desc2 " +
                           "from productlistpercustomer plpc, product p, sizedefinition s, customer c " +
                           "where plpc.customer_id = ? " + 
                           "and  " +
                           "plpc.product_id = p.product_id " +
                           "and p.code = ? " +
                           "AND P.TYPEOFMERCHANDISE = ? " + 
                           "and s.sizedefinition_id = plpc.sizedefinition_id " +
                           "and s.code = ? " +
                           "and c.customer_id = plpc.customer_id ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, customerID);
      stmt.setString(3, productCode);
      stmt.setInt(4, 2);
      // A missing size is looked up as the "*" row.
      if (sizeCode == null || "".equals(sizeCode))
      {
        stmt.setString(5, "*"); // *
      }
      else
      {
        stmt.setString(5, sizeCode); 
      }
      
      String hlp = ""; 
      rs = stmt.executeQuery();
      if (rs.next()) 
      {
        hlp = rs.getString(4);//custom PLPC desc
        // Order of preference: PLPC custom description, then desc1 (customer language), then desc2
        // (session language). The two fallbacks apply only when a real size code was passed. With
        // no size code, an empty custom description goes straight to the second query.
        if (hlp == null || "".equals(hlp))
        {          
          if (sizeCode != null && !"".equals(sizeCode))
          {
            hlp = rs.getString(5);
            if (hlp == null || "".equals(hlp))
            {
              hlp = rs.getString(6);//desc OK
              if (hlp != null && !"".equals(hlp))
              {
                return hlp;
              }
            }
            else
            {
              return hlp;
            }
          }
        }
        else
        {
          return hlp;
        }
      }
      // Closed here because rs and stmt are reassigned below, and the finally block closes only
      // the last pair.
      rs.close();
      DbUtils.close(stmt);
      //else choose CUSTOMCODE
      sqlStatement = "select plpc.customer_id, p.code, s.code, plpc.customcode, " +
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id") + " desc1, " +
                              getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?") + " desc2 " +
                           "from productlistpercustomer plpc, product p, sizedefinition s, customer c " +
                           "where plpc.customer_id = ? " + 
                           "and  " +
                           "plpc.product_id = p.product_id " +
                           "and p.code = ? " +
                           "AND P.TYPEOFMERCHANDISE = ? " + 
                           "and s.sizedefinition_id = plpc.sizedefinition_id " +
                           "and s.code = ? " +
                           "and c.customer_id = plpc.customer_id ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, customerID);
      stmt.setString(3, productCode);
      stmt.setInt(4, 2);
      stmt.setString(5, "*");
 
      rs = stmt.executeQuery();
      if (rs.next()) 
      {
        hlp = rs.getString(4);//custom PLPC code
        if (hlp == null || "".equals(hlp))
        {  
          hlp = rs.getString(5);
          if (hlp == null || "".equals(hlp))
          {  
            hlp = rs.getString(6);//desc OK
            if (hlp == null || "".equals(hlp))
            {  
              return "";
            }
            else
            {
              return hlp;
            }
          }
          else
          {
            return hlp;
          }
        }
        else
        {
          return hlp;
        }
      }
      //else nothing exists, return ""
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return "";
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return "";
  }
  
  //get only one
  public ProductListPerCustomer getPLPCWithoutOtherBillingDay(long customerID, long dayID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    ProductListPerCustomer plpc = null;
    String sqlStatement = null;
    
    try
    {
      sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, " +  
                              getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                           "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P  " +
                           "where PLPC.CUSTOMER_ID = ?  " + 
                           "  and PLPC.PRODUCT_ID = P.PRODUCT_ID  " +
                           "  and exists (select 1  " + 
                           "                from PRODUCTDELIVERYDAY PD  " +
                           "               where PD.DAY_ID = ?  " +
                           "                 and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
                           "                 and PD.DELIVERYTYPE = 'B')  " +
                           "  and not exists (select 1  " + 
                           "                    from PRODUCTDELIVERYDAY PD  " +
                           "                   where PD.DAY_ID != ?  " +
                           "                     and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
                           "                     and PD.DELIVERYTYPE = 'B')  " +
                           "  and PLPC.DATEINACTIVE >= ? ";
      stmt = con.prepareStatement(sqlStatement);

      // Index 1 is the session language. The placeholder for it sits in the description subselect
      // ahead of the FROM clause.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, customerID);
      // The same day is bound twice: once for the required 'B' row and once for the excluded rows
      // on other days.
      stmt.setLong(3, dayID);
      stmt.setLong(4, dayID);
      stmt.setDate(5, Date.valueOf(LocalDate.now()));

      rs = stmt.executeQuery();
      if (rs.next()) 
      {
        plpc = new ProductListPerCustomer(rs.getLong(1));
        plpc.setProduct(new Product(rs.getLong(2)));
        plpc.getProduct().setCode(rs.getString(3));
        plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Returns null both on error and when nothing matches.
      return null;
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return plpc;
  }
  
  //get all
  public ArrayList getPLPCWithoutOtherBillingDays(long customerID, long deliverySchemeID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;

    try
    {
      sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, " + 
                              getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                           " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
                           "where PLPC.CUSTOMER_ID = ? " + 
                           "and PLPC.PRODUCT_ID = P.PRODUCT_ID " +
                           "and exists (select 1 " + 
                           "from PRODUCTDELIVERYDAY PD, CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = PLPC.CUSTOMER_ID and CDS.DELIVERYSCHEME_ID = ? and " +
                           "PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                           "and PD.DAY_ID = CDS.DAY_ID " +
                           "and PD.DELIVERYTYPE = 'B') " +
                           "and not exists (select 1 from PRODUCTDELIVERYDAY PD, CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = PLPC.CUSTOMER_ID and CDS.DELIVERYSCHEME_ID != ? and " +
                           "PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                           "and PD.DAY_ID = CDS.DAY_ID " +
                           "and PD.DELIVERYTYPE = 'B') " +
                           "and PLPC.DATEINACTIVE >= ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, customerID);
      // The scheme id is bound twice, for the exists and the not exists subselects.
      stmt.setLong(3, deliverySchemeID);
      stmt.setLong(4, deliverySchemeID);
      stmt.setDate(5, Date.valueOf(LocalDate.now()));

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      ProductListPerCustomer plpc;
      while (rs.next()) 
      {
        plpc = new ProductListPerCustomer(rs.getLong(1));
        plpc.setProduct(new Product(rs.getLong(2)));
        plpc.getProduct().setCode(rs.getString(3));
        plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));

        resultArrayList.add(plpc);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      resultArrayList = new ArrayList();
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return resultArrayList;
  }
  
  //fills only ID, product ID, ImageCare and SrcMethod
  public ArrayList getActivePLPCForCustomer(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    
    try
    {
      sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.IMAGECARE, PLPC.SRCMETHOD " +
                           "from PRODUCTLISTPERCUSTOMER PLPC " +
                           "where PLPC.CUSTOMER_ID = ? " + 
                           "and PLPC.DATEINACTIVE >= ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);
      stmt.setDate(2, Date.valueOf(LocalDate.now()));

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      ProductListPerCustomer plpc;
      while (rs.next()) 
      {
        plpc = new ProductListPerCustomer(rs.getLong(1));
        plpc.setProduct(new Product(rs.getLong(2)));
        plpc.setImageCare(rs.getInt(3));
        plpc.setSrcMethod(rs.getInt(4));

        resultArrayList.add(plpc);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      resultArrayList = new ArrayList();
    } 
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

  public void copyDeliveryDay(long customerID, long fromDayID, long toDayID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    // One timestamp for all rows inserted by this call.
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try
    {
      String sqlStatement =  
                            "insert into PRODUCTDELIVERYDAY(PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP) " + 
                            "select PDD.PRODUCTLISTPERCUSTOMER_ID, ?, PDD.DELIVERYTYPE, ?, ? " +
                            "from PRODUCTDELIVERYDAY PDD, PRODUCTLISTPERCUSTOMER PLPC " +
                            "where PDD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                            "and PLPC.CUSTOMER_ID = ? " +
                            "and PDD.DAY_ID = ? " +
                            "and not exists (select 1 from PRODUCTDELIVERYDAY PDD1 where PDD1.PRODUCTLISTPERCUSTOMER_ID = PDD.PRODUCTLISTPERCUSTOMER_ID and PDD1.DAY_ID = ?)"
                            ;
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, toDayID);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, timestamp);
      stmt.setLong(4, customerID);
      stmt.setLong(5, fromDayID);
      stmt.setLong(6, toDayID);
      stmt.executeUpdate();
      // Closed before the variable is reused, because the finally block closes only the last
      // statement.
      stmt.close();
      //------------not B -> B where the source day is B
      sqlStatement =  "update PRODUCTDELIVERYDAY  " +
                      "set DELIVERYTYPE = 'B' " +
                      "where DAY_ID = ? " +
                      "and DELIVERYTYPE != 'B' " +
                      "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID " +
                      "and PLPC.CUSTOMER_ID = ?) " +
                      "and exists (select 1 from PRODUCTDELIVERYDAY PDD2 where PDD2.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID " +
                      "and PDD2.DAY_ID = ? " +
                      "and PDD2.DELIVERYTYPE = 'B') ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, toDayID);
      stmt.setLong(2, customerID);
      stmt.setLong(3, fromDayID);
      stmt.executeUpdate();
      stmt.close();
      //--------------P -> B where the source day is D
      sqlStatement = "update PRODUCTDELIVERYDAY  " + 
                     "set DELIVERYTYPE = 'B' " + 
                     "where DAY_ID = ? " + 
                     "and DELIVERYTYPE = 'P' " + 
                     "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID " + 
                     "and PLPC.CUSTOMER_ID = ?) " + 
                     "and exists (select 1 from PRODUCTDELIVERYDAY PDD2 where PDD2.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID " + 
                     "and PDD2.DAY_ID = ? " + 
                     "and PDD2.DELIVERYTYPE = 'D')  "; 
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, toDayID);
      stmt.setLong(2, customerID);
      stmt.setLong(3, fromDayID);
      stmt.executeUpdate();

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      } 
    }
  }
  
  public void deleteDeliveryDay(long customerID, long fromDayID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 

    try
    {
      String sqlStatement = "delete from PRODUCTDELIVERYDAY " + 
                            " where DAY_ID = ? " +
                            "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ?) ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, fromDayID);
      stmt.setLong(2, customerID);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      } 
    }
  }
}

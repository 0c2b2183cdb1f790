package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
{
    private PDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Find the sales employee, for a particular work order, and for a particular product (line). To be used for crediting.
     * @param p_woID
     * @param p_prodID
     * @param p_sizeID
     * @param p_fmID
     * @param p_RegGradeID
     * @param p_idx
     * @return The found Employee
     * @throws ServerArchipelException 
     */
    public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        long salesEmplID = -1;

        //
        // Go
        //
        try
        {
            //
            // Do we have a workorder ?
            // If we where called for an order/product line that didn't come from
            // a workorder, we won't have a workorder line to seek the salesemployee.
            // The same applies to productID and/or sizeID.
            //
            if ((p_prodID == -1) || (p_sizeID == -1) || (p_fmID == -1) || (p_RegGradeID == -1) || (p_woID == -1))
            {
                // No data for searching; quit...
                return null;
            }

            //
            // Seek the workorder line that relates to this transaction
            //
            sqlStatement = " select wol.salesemployee" + p_idx + "_id " +
                    "         from workorderline wol " +
                    "        where wol.workorder_id = ? " +
                    "        and wol.product_link_id  = ? " +
                    "        and wol.sizedefinition_link_id = ? " +
                    "        and wol.finishingmethod_id = ?" +
                    "        and wol.requestedgrade_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, p_woID);
            stmt.setLong(2, p_prodID);
            stmt.setLong(3, p_sizeID);
            stmt.setLong(4, p_fmID);
            stmt.setLong(5, p_RegGradeID);

            rs = stmt.executeQuery();
            if (!rs.next())
            {
                // We return null, to indicate that we could not find any.
                return null;
            }

            salesEmplID = rs.getLong(1);
            if (salesEmplID <= 0)
            {
                // We return null, to indicate that we could not find any.
                return null;
            }

            //
            // Now, we have found the employee's id. Let's go on and get more employee information !
            //
            try
            {
                Employee emp = new Employee(salesEmplID);
                genericLoad(emp);
                return emp;
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
                return null;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Resolves the sales employee for a customer/product by falling back through sources in a
     * fixed order; the first source that yields an id wins and its rank is stored on the returned
     * employee through setPDANumber. Levels: 1 rental quantity adjustment, 2 product list per
     * customer, 3 customer activity, 4 customer, 5 postal code with activity, 6 postal code. Level
     * 0 means nothing was found and null is returned. Pass -1 for any id that is unknown.
     */
    public Employee findSalesEmployee(long p_RentQtyAdjID, long p_custID, long p_prodID, long p_sizeID,long p_fmID, int p_idx) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        long salesEmplID = -1;
        long custID = p_custID;
        long prodID = p_prodID;
        long sizeID = p_sizeID;
        long fmID = p_fmID;
        int level = 0;
        long activityID = -1;
        Date today = Date.valueOf(LocalDate.now());
        //
        // Go
        //
        try
        {
            if (p_RentQtyAdjID != -1) // starten uit rentalQtyAdjustment
            {
                // The column name depends on p_idx: 1 selects salesemployee_id and any other value
                // selects salesemployee2_id. This differs from the later queries, which append
                // p_idx directly.
                sqlStatement = " select rq.productlistperdistribpoint_id, rq.salesemployee" + ((p_idx == 1) ? "" : "2") + "_id" +
                               " from rentalqtyadjustment rq" +
                               " where rq.rentalqtyadjustment_id = ?   ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, p_RentQtyAdjID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(2);
                    // A NULL employee column reads back as 0 from getLong, so wasNull is the only
                    // way to tell "set" from "empty". If it is empty, the customer, product, size
                    // and finishing method are taken from the adjustment's distribution point
                    // instead.
                    if (!rs.wasNull())
                    {
                        level = 1;
                    }
                    else // ophalen customer, product, ... dan verder gaan
                    {
                        long rqaPLPDID = rs.getLong(1);
                        
                        // The first cursor has to be closed before stmt and rs are reused.
                        // Otherwise the earlier statement would be left open.
                        obvatia.dal.DbUtils.close(rs, stmt);
                        
                        sqlStatement = " select d.customer_id, plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id from productlistperdistribpoint plpd, distributionpoint dp, department d" +
                                       " where plpd.productlistperdistribpoint_id = ? and " +
                                       " plpd.distributionpoint_id = dp.distributionpoint_id and " +
                                       " d.department_id = dp.department_id   ";
                        
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, rqaPLPDID);

                        rs = stmt.executeQuery();
                        // If no distribution point row matches, the caller's ids stay in effect
                        // and the later levels use them.
                        if (rs.next())
                        {
                            custID = rs.getLong(1);
                            prodID = rs.getLong(2);
                            sizeID = rs.getLong(3);
                            fmID = rs.getLong(4);
                        } 
                    }
                }
            }
            
            // The product list is only consulted when all four keys are known. It is looked up for
            // today's date.
            if (level==0 && custID!=-1 && prodID!=-1 && sizeID!=-1 && fmID!=-1)  //eerst op productlistpercustomer      
            {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(today, custID,prodID,sizeID, fmID);
                // This resets salesEmplID, so a failed level 1 lookup cannot leak a 0 into the
                // later checks.
                salesEmplID = -1;
                if (plpc!=null)
                {
                    if (p_idx==1 && plpc.getSalesPerson()!=null)
                    {
                        salesEmplID = plpc.getSalesPerson().getID();
                        level = 2;
                    }
                    else if (p_idx==2 && plpc.getSalesEmployee2()!=null)
                    {
                        salesEmplID = plpc.getSalesEmployee2().getID();
                        level = 2;
                    }
                }
            }
                      
            // The activity id is kept even when the employee column is NULL, because level 5 needs
            // it.
            if (level==0 && prodID != -1 && custID != -1)      // ophalen activiteiten voor een verkooper indien geen rentalqtyadjustment_id
            {                               
                obvatia.dal.DbUtils.close(rs, stmt);
                
                sqlStatement = " select  ca.salesemployee" + p_idx + "_id, ca.activity_id \n" +
                               " from productgroup pg , product p, customeractivities ca \n" +
                               " where p.productgroup_id = pg.productgroup_id and \n" +
                               " p.product_id = ? and ca.customer_id = ? and ca.activity_id = pg.activity_id ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, prodID);
                stmt.setLong(2, custID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // The activity is read before the employee column on purpose: wasNull applies
                    // to the last column read. Swapping these two reads would make the NULL check
                    // test the activity instead of the employee.
                    activityID = rs.getLong(2);
                    salesEmplID = rs.getLong(1);
                    
                    if (!rs.wasNull())
                    {
                        level = 3;
                    }
                    else
                    {
                        salesEmplID = -1; // set back to default
                    }
                }
            }
              
            // The IS NOT NULL filter means any row found carries a usable id, so no wasNull check
            // is needed here.
            if (level==0 && custID != -1) // ophalen vanuit customer
            {
                obvatia.dal.DbUtils.close(rs, stmt);
                
                sqlStatement = " SELECT C.SALESEMPLOYEE" + p_idx + "_id " +
                               " FROM CUSTOMER C" +
                               " WHERE C.CUSTOMER_ID = ? AND C.SALESEMPLOYEE" + p_idx + "_ID IS NOT NULL";
              
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);
              
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 4;
                }
            }
            
            // The postal code is taken from the debtor's invoice address, not the customer's own,
            // and is matched on both zipcode and country.
            if (level==0 && activityID != -1 && custID != -1) // is er zipcode met activiteit
            {                                
                obvatia.dal.DbUtils.close(rs, stmt);

                sqlStatement = " select pca.salesemployee" + p_idx + "_id " +
                               " from customer c, customer d, address a, postalcode pc, postalcodeactivities pca " + 
                               " where  " +
                               " c.customer_id = ? and c.debtor_id = d.customer_id and " +
                               " a.address_id = d.invoiceaddress_id  and " +
                               " pca.activity_id = ? and " +
                               " pc.postalcode_id = pca.postalcode_id and " + 
                               " pc.postalcode = a.zipcode and pc.country_id = d.country_id  and pca.salesemployee" + p_idx + "_id is not null ";  

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);
                stmt.setLong(2, activityID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 5;
                }
            }
            
            if (level==0 && custID != -1) // ophalen vanuit postalcode
            {
                obvatia.dal.DbUtils.close(rs, stmt);
              
                sqlStatement = " select pc.salesemployee" + p_idx + "_id " +
                               " from customer c , customer d, address a , postalcode pc \n" +  
                               " where c.customer_id = ? and c.debtor_id = d.customer_id and \n" +
                               " a.address_id = d.invoiceaddress_id  and \n" +
                               " pc.postalcode = a.zipcode and d.country_id = pc.country_id and  pc.salesemployee" + p_idx + "_id is not null";  
                                    
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, custID);

                rs = stmt.executeQuery();
                if (rs.next())
                {
                    salesEmplID = rs.getLong(1);
                    level = 6;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. Whatever level was reached before the failure is still used
            // below.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }

        // start: seek employee id...
        if (salesEmplID >= 0)
        {
            try
            {
                Employee emp = new Employee(salesEmplID);
                genericLoad(emp);
                emp.setPDANumber(level);
                return emp;
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
                return null;
            }
        }
        
        return null;
    }
    
    
    /**
     * Get the outstanding quantities for a canceled wol.
     * When a wol is canceled, the outstanding qty will be canceled too.
     * This leads to canceling the wearer budget as well.
     * If the QtyPicked > 0, the budget will still change. On the newly created wol of the substitute line.
     * The change will be +/- zero. 
     * But still the budget will be updated.
     * To do this, we need to find out how much is actually canceled.
     */
    public long getOutstandingQuantitiesForCancelWOL(long wolID) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;   
        long qtyOutstanding = 0;
        //
        // Go
        //
        try
        {
              // One row per pick list line linked to this work order line. The third column sums
              // the cancelled quantities over all origins of that pick list line, not only this
              // line's origin.
              sqlStatement = "         SELECT "
                           + "         PLL.QTYTOPICK "
                           + "         , PLL.QTYPICKED "
                           + "         , ( "
                           + "            SELECT SUM(PLO_SUM.QTYCANCELLED) "
                           + "            FROM PICKLISTLINEORIGIN PLO_SUM "
                           + "            WHERE PLO_SUM.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID "
                           + "          )"
                           + "          ,WOL.WORKORDERLINE_ID "
                           + "FROM PICKLISTLINE PLL"
                           + "          , PICKLISTLINEORIGIN PLO"
                           + "          , WORKORDERLINE WOL "
                           + " WHERE PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID "
                           + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                           + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID "
                           + " AND WOL.WORKORDERLINE_ID=? ";

            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wolID);
        
            rs = stmt.executeQuery();
            // Only the first row is used. Example: QTYTOPICK 10, QTYPICKED 3, cancelled 2 gives 5
            // outstanding. With no pick list the result is 0.
            if (rs.next()) 
            {
               // A NULL cancelled sum reads as 0, so lines that were never cancelled subtract
               // nothing.
               qtyOutstanding = rs.getLong(1) - rs.getLong(2) - rs.getLong(3); 
            }
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return qtyOutstanding;
        } 
        finally 
        {
            //
            // Clean up
            //
           obvatia.dal.DbUtils.close(rs, stmt);
      }
      return qtyOutstanding;
    }
    
    
    /**
     * Searching work order IDs, related to this purchase order.
     */
    public java.util.List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException
    {
      //
      // Init
      //
      java.sql.Connection con = Transaction.getConnection();
      java.sql.PreparedStatement stmt = null;
      java.sql.ResultSet rs = null;
      String sqlStatement = null;

      // Despite the name, this list holds work order ids, ordered by work order number.
      java.util.List<Long> wolIDs = new java.util.ArrayList<Long>();

      //
      // Go
      //
      try 
      {
         //
         // Search work orders
         //
         sqlStatement = "  select distinct pol.workorder_id, pol.workordernumber " +
                        "     from V_PURCHASEORDERLINE pol " +
                        "    where pol.purchaseorderheader_id = ? " +
                        "  order by pol.workordernumber ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, poID);

         rs = stmt.executeQuery();
         while (rs.next()) 
         {
            wolIDs.add(rs.getLong(1));
         }
      } 
      catch (Exception e) 
      {
         ExceptionHandlerServer.handle(e);
         return wolIDs;
      } 
      finally 
      {
         //
         // Clean up
         //
         obvatia.dal.DbUtils.close(rs, stmt);
      }
      return wolIDs;
    }

    
    /**
     * Searching work order IDs, for the picklist report.
     */
    public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        ArrayList wolIDs = new ArrayList();
        int idx;

        //
        // Go
        //
        try 
        {
           // Distinct work order ids of the given work order numbers, in picking order
           sqlStatement = "select distinct x.workorder_id, x.uniqueyn, x.pickingsequence, x.rowcode, x.locationcode, " +
				          "\t\t\t\t\t\tx.productcode,  x.sizedefinitioncode, x.routenumber, x.daycode,  x.wearernumber, x.workordernumber " +  
						  "  from (select v.workorder_id, " + 
						  "               v.uniqueyn, " + 
						  "               v.pickingsequence, " + 
						  "               v.rowcode, " + 
						  "               v.locationcode, " + 
						  "               v.productcode, " + 
						  "               v.sizedefinitioncode, " + 
						  "               v.routenumber, " + 
						  "               v.daycode, " + 
						  "               v.wearernumber, " + 
						  "               v.workordernumber " +  
						  "         from v_stockroompicklist_amm v, stockroom s " +
						  "         where v.stockroomcode = s.code " + 
						  "           and s.stockroom_id = ? " + 
						  "           and v.languagecode = ? " +  
						  "           and v.workordernumber in (" + getParams(worders.size()) + ") " +    
				          "           ) x " +
				          "  order by x.uniqueyn, " +
						  "           x.pickingsequence, " +
						  "           x.rowcode, " +
  						  "           x.locationcode, " +
  						  "           x.productcode, " +
  						  "           x.sizedefinitioncode desc, " +
  						  "           x.routenumber, " +
  						  "           x.daycode, " +
  						  "           x.wearernumber, " +
  						  "           x.workordernumber ";
              
           stmt = con.prepareStatement(sqlStatement);
           idx = 1;           
           
            // stockroom and language, then the parameters for the "in"
           stmt.setLong(idx++,stockRoomID); 
           stmt.setString(idx++, languageCode);
           WorkOrder workOrder;
           for (Iterator it = worders.iterator(); it.hasNext(); ) 
           {
                workOrder = (WorkOrder) it.next();
                stmt.setLong(idx++,workOrder.getWorkOrderNumber());
           }

           rs = stmt.executeQuery();
           Object obj = null;
           while (rs.next()) 
           {         
               obj = rs.getLong(1);
               // DISTINCT is applied to the whole sort key, so one work order shows up on many
               // rows. Keeping only its first appearance preserves its earliest picking position.
               // The contains check is linear, so the cost is quadratic in the row count.
               if (!wolIDs.contains(obj))
               {
                   wolIDs.add(obj);
               }
           }
        } 
        catch (Exception e) 
        {
           ExceptionHandlerServer.handle(e);
           return wolIDs;
        } 
        finally 
        {
           //
           // Clean up
           //
           obvatia.dal.DbUtils.close(rs, stmt);
        }
        return wolIDs;
    }

    
 
    @Override
    public ArrayList getCollection(obvatia.util.SelectionCriteria sc) throws ServerArchipelException
    {
        //
        // Init
        //
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList al = null;
        
        //
        // Go
        //
        try 
        {
            //
            // Compute language id
            //
            Language language = getSession().getCurrentLanguage();
            long languageID = language.getID();
            
            //
            // Check for productCode
            //
            String productCode = null;
            // A productCode condition adds the PRODUCT join. The where clause built from sc is
            // expected to refer to P.
            if (sc != null) 
            {
               SelectionCriteria.ConditionObject condObject = sc.getConditionForField("productCode");
               if (condObject != null) 
               {
                  productCode = (String) condObject.getValue();
               }
            }                        
            //
            // Prepare SQL statement
            //
            String sqlStatement = "select WORKORDERLINE_ID, WORKORDER_ID, A.PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID " +
                        "  , A.REASONCODE_ID, QUANTITYORDERED, COMPLETIONDATE, CODEUNIQUELY, INSTRUCTIONS, A.SYSTEMUSER_ID, A.TIMESTAMP, QUANTITYFILLED " +
                        "  , QUANTITYPENDINGORDER, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID " +
                        " , (select ET.CODE from EMBLEMTEMPLATE ET where ET.EMBLEMTEMPLATE_ID = A.EMBLEMTEMPLATE_ID)\t" +
                        ",\tPURCHASEREQUEST_ID, QUANTITYPICKED, EXPECTEDDATE, AUXILIARYSTATUS, QUANTITYSUBSTITUTE, SALESPRICE, QUANTITYTOBECREDITED, QUANTITYRETURNED " +
                        " , SLADELIVERYDATE, WEARERGARMENTSBUDGETVALUE, DISCOUNTPERCENTAGE, SALESITEM, STARTSERVICE, TOBEMOUNTED, QUANTITYFIRSTDELIVERY " +
                        " , QUANTITYMOUNTED, RENTALQTYADJUSTMENT_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID, MAXINVENTORYINCREASE " +
                        " , RC.CODE,  " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE") + ", A.INTERNALSHIPPINGDATE, A.PREWASH, A.AVAILABILITY, A.SALESWEARER_ID " +
                        " from WORKORDERLINE A " +
                        "   join REASONCODE RC on A.REASONCODE_ID = RC.REASONCODE_ID " +
                        (productCode != null ? " join PRODUCT P on P.PRODUCT_ID = A.PRODUCT_LINK_ID " : " ") + " " +
                        "  where 0=0 ";
             
            //
            // Parse sc
            //
            String sqlWhere = getSQLWhere(sc);
            // The "where 0=0" base lets each condition be appended uniformly with " and ".
            if (sqlWhere != null) 
            {
               sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            
            //
            // Prepare statement
            //
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            
            //
            // Bind variables
            //
            if (sqlWhere != null) 
            {
                doBindVariables(2, stmt, sc);
            }

            //
            // Execute query
            //
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint, not the row count.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) 
            {
                // Columns are read strictly in select order through i. Adding or removing a column
                // in the SQL means shifting every read after it.
                int i = 1;
                WorkOrderLine workorderline = new WorkOrderLine(rs.getLong(i++));
                workorderline.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                workorderline.setProduct(new Product(rs.getLong(i++)));
                genericLoadInfo(workorderline.getProduct());
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                genericLoadInfo(workorderline.getSizeDefinition());
                workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                genericLoadInfo(workorderline.getFinishingMethod());
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(i++)));
                genericLoadInfo(workorderline.getRequestedGrade());
                workorderline.setReasonCode(new ReasonCode(rs.getLong(i++)));
                workorderline.setQuantityOrdered(rs.getInt(i++));
                workorderline.setCompletionDate(rs.getDate(i++));
                workorderline.setCodeUniquely("Y".equals(rs.getString(i++)));
                workorderline.setInstructions(rs.getString(i++));
                workorderline.setSystemUserID(rs.getLong(i++));
                workorderline.setTimestamp(rs.getTimestamp(i++));
                workorderline.setQuantityFilled(rs.getInt(i++));
                workorderline.setQuantityPendingOrder(rs.getInt(i++));
                workorderline.setQuantityCancelled(rs.getInt(i++));
                long id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id));
                }
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setEmblemTemplate(new EmblemTemplate(id));
                    // The template code column is read in place with i and then skipped by the i++
                    // below. This keeps the index aligned whether or not a template is set.
                    workorderline.getEmblemTemplate().setCode(rs.getString(i));
                }
                i++;
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setPurchaseRequestID(new PurchaseRequest(id));
                }
                workorderline.setQuantityPicked(rs.getInt(i++));
                workorderline.setExpectedDate(rs.getDate(i++));
                workorderline.setAuxiliaryStatus(rs.getInt(i++));
                workorderline.setQuantitySubstitute(rs.getInt(i++));
                workorderline.setSalesPrice(rs.getDouble(i++));
                workorderline.setQuantityToBeCredited(rs.getInt(i++));
                workorderline.setQuantityReturned(rs.getInt(i++));
                workorderline.setSLADeliveryDate(rs.getDate(i++));
                workorderline.setWearerGarmentBudgetValue(rs.getInt(i++));
                workorderline.setDiscount(rs.getDouble(i++));
                workorderline.setSalesItem("Y".equals(rs.getString(i++)));
                workorderline.setStartService("Y".equals(rs.getString(i++)));
                workorderline.setToBeMounted("Y".equals(rs.getString(i++)));
                workorderline.setQtyFirstDelivery(rs.getInt(i++));
                workorderline.setQtyMounted(rs.getInt(i++));
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
                }

                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesEmployee1(new Employee(id));
                    genericLoadInfo(workorderline.getSalesEmployee1());
                }
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesEmployee2(new Employee(id));
                    genericLoadInfo(workorderline.getSalesEmployee2());
                }               
                workorderline.setReplaceOption(rs.getInt(i++));
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setOldWearerInventory(new WearerInventory(id));
                }
                workorderline.setMaxInventoryIncrease(rs.getInt(i++));
                workorderline.getReasonCode().setCode(rs.getString(i++));
                // The description is tagged with the current session language, matching the
                // language bound to the first parameter.
                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.setInternalShippingDate(rs.getDate(i++)); 
                workorderline.setPrewash(rs.getInt(i++)); 
                workorderline.setAvailability(rs.getInt(i++)); 
                id = rs.getLong(i++);
                if (!rs.wasNull()) 
                {
                    workorderline.setSalesWearer(new SalesWearer(id));
                    genericLoadInfo(workorderline.getSalesWearer());
                }               
                // There is one extra query per line here. Modifications are only set when at least
                // one exists.
                ArrayList<WorkOrderLineModification> allWolm = this.loadAllModifications(workorderline.getID());
                if (!allWolm.isEmpty())
                {
                    workorderline.setAllWorkOrderLineModification(allWolm);
                }
                al.add(workorderline);
            }
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        } 
        finally 
        {
            //
            // Clean up
            //
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return al;
   }
}

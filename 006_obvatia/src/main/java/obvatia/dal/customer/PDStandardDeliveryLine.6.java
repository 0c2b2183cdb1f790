package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.LifeSpanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
{

   private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
   private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
   private PDSeason pdSeason;
   private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
   private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
   private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   /**
    * Maps an invoice frequency code to a price invoice frequency: 40 stays 40, each listed code
    * gives 110, and any other code gives 10. For example, 121 gives 110 and 50 gives 10.
    */
   private int getPriceInvoiceFreqFromInvFreq(int invoiceFrequencyNumber) {
	   if (invoiceFrequencyNumber == 40) return 40;
	   else if (invoiceFrequencyNumber == 105 || invoiceFrequencyNumber == 110 || invoiceFrequencyNumber == 120 || invoiceFrequencyNumber == 130
			   || invoiceFrequencyNumber == 140 || invoiceFrequencyNumber == 160 || invoiceFrequencyNumber == 115 || invoiceFrequencyNumber == 111
			   || invoiceFrequencyNumber == 121 || invoiceFrequencyNumber == 131 || invoiceFrequencyNumber == 141 || invoiceFrequencyNumber == 161
			   || invoiceFrequencyNumber == 171 || invoiceFrequencyNumber == 170) return 110;
	   return 10;//default
   }
   /**
    * Loads the lines that share this line's product list per distribution point, standard delivery
    * and exact active and inactive dates, excluding the line itself, and adds each one to
    * stdDelLine as a related line. customerID is used only to load the delivery days of each
    * scheme.
    */
   private void loadRelatedLines(StandardDeliveryLine stdDelLine, long customerID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = null;
      int index;
      AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,"+
                                                                       "DAY_ID,"+
                                                                       "AMOUNT,"+
                                                                       "PREVIOUSAMOUNT,"+
                                                                       "SYSTEMUSER_ID,"+
                                                                       "TIMESTAMP) values (" +
                                                                       getParams(6)+")",
                                                                       "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
                                                                       "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                                                                       "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "+
                                                                       "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP "+
                                                                       "from STANDARDDELIVERYAMOUNT, DAY " +
                                                                       "where " +
                                                                       "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                                                                       "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                                                                       " order by DAY.DAYNUMBER ",
                                                                       getSession()
                                                                      );
      
      try
      {
         // The select column order must match the read order in the loop below. The sub-select
         // placeholder comes before the where-clause placeholders, so the language ID is bound
         // first.
         sqlStatement =  "select SDL.STANDARDDELIVERYLINE_ID"+
            ", SDL.LOCATION"+
            ", SDL.REMARKFORPACKINGINSTRUCTIONS"+
            ", SDL.SEASON_ID"+
            ", SEASON.CODE"+
            ", SDL.FIXEDRENTQUANTITY"+
            
            ", SDL.DELIVERYSCHEME_ID"+
            ", DS.CODE"+
            ", "+getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME")+
            ", DS.FREQUENCY"+
            
            ", SDL.SYSTEMUSER_ID"+
            ", SDL.TIMESTAMP"+
            ", SDL.RENEWAL"+
            ", SDL.RENEWALSTARTDATE"+
            ", SDL.RENEWALENDDATE"+
            ", SDL.RENEWALSTDDELIVERYLINE_ID"+
            " from STANDARDDELIVERYLINE SDL"+
            " left outer join SEASON"+
            " on SDL.SEASON_ID = SEASON.SEASON_ID"+
            
            " , DELIVERYSCHEME DS"+
            " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?"+
            " and SDL.STANDARDDELIVERY_ID = ?"+
            " and SDL.DATEACTIVE = ?"+
            " and SDL.DATEINACTIVE = ?"+
            " and SDL.STANDARDDELIVERYLINE_ID != ?"+
            " and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";

         stmt = con.prepareStatement(sqlStatement);
         index = 1;
         // the description sub-select binds the current language first
         stmt.setLong(index++, getSession().getCurrentLanguage().getID());
         stmt.setLong(index++, stdDelLine.getProductListPerDistrPoint().getID());
         stmt.setLong(index++, stdDelLine.getStandardDelivery().getID());
         // Related lines must have exactly the same dates, not just overlapping ones.
         stmt.setDate(index++, stdDelLine.getDateActive());
         stmt.setDate(index++, stdDelLine.getDateInactive());
         stmt.setLong(index, stdDelLine.getID());

         rs = stmt.executeQuery();
         while (rs.next())
         {
            index = 1;
            StandardDeliveryLine sdl=new StandardDeliveryLine(rs.getLong(index++));

            sdl.setLocation(rs.getString(index++));
            sdl.setRemarkForPackingInstructions(rs.getString(index++));

            // The season code column is always present in the row. When the season is null, its
            // column is skipped so that the later reads stay aligned.
            long seasonID = rs.getLong(index++);
            sdl.setSeason(rs.wasNull() ? null : new Season(seasonID));
            if (sdl.getSeason() != null)
            {
               sdl.getSeason().setCode(rs.getString(index++));
               sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
               // Related lines take the season type from the line being loaded, not from the
               // database.
               sdl.getSeason().setSeasonType(stdDelLine.getSeason().getSeasonType());
            }
            else
            {
               // Skips SEASON.CODE.
               index++;
            }
            sdl.setFixedRentQuantity(rs.getInt(index++));
            
            long delSchemeID = rs.getLong(index++);
            // A null scheme skips three columns: the code, the description and the frequency.
            if (rs.wasNull())
            {
               index += 3;
            }
            else
            {
               sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(delSchemeID));
               sdl.getDeliveryScheme().setCode(rs.getString(index++));
               sdl.getDeliveryScheme().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));
               sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
               sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));
            }
            sdl.setSystemUserID(rs.getLong(index++));
            sdl.setTimestamp(rs.getTimestamp(index++));
            // Only "Y" means renewal. Null or any other value gives false.
            sdl.setRenewal("Y".equals(rs.getString(index++)));
            sdl.setRenewalStartDate(rs.getDate(index++));
            sdl.setRenewalEndDate(rs.getDate(index++));
            sdl.setRenewalStandardDeliveryLineID(rs.getLong(index));

            // The shared keys and dates are copied from the source line because the query filtered
            // on them and does not select them.
            sdl.setProductListPerDistrPoint(stdDelLine.getProductListPerDistrPoint());
            sdl.setStandardDelivery(stdDelLine.getStandardDelivery());
            sdl.setDateActive(stdDelLine.getDateActive());
            sdl.setDateInactive(stdDelLine.getDateInactive());
            sdl.setProductListPerCustomerID(stdDelLine.getProductListPerCustomerID());
            
            // This helper is built with the same SQL as the one in updateAmountPerDay, so loading
            // and storing use the same table and day order.
            sdl.setAllAmounts(pdDeliverAmount.loadAll(con,sdl.getID()));
            sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(),TemporaryDeliveryStop.class));
            sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(),TemporaryRentStop.class));

            stdDelLine.addRelatedLine(sdl);
         }
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         DbUtils.close(rs,stmt);
      }
      
   }

   @Override
   protected void actionsAfterCreate(StandardDeliveryLine po) throws ServerArchipelException
   {
      // Runs the store actions first, so the amounts, details and stops exist before the
      // adjustment is created.
      actionsAfterStore(po);
      ProductListPerDistributionPoint plpd = po.getProductListPerDistrPoint();
      // An adjustment is created only when the distribution point is already persisted (ID > 0)
      // and holds exactly one adjustment. Zero or several adjustments create nothing.
      if (plpd != null && plpd.getID() > 0 && plpd.getAllFreeOfChargeAdjustments() != null
            && plpd.getAllFreeOfChargeAdjustments().size() == 1 ) 
      {
         try
         {
            FreeOfChargeAdjustment fca = (FreeOfChargeAdjustment)plpd.getAllFreeOfChargeAdjustments().get(0);//only one adjustment possible
            // Links the adjustment back to its distribution point before it is created.
            fca.setProductListPerDistributionPoint(plpd);
            pdFreeOfChargeAdjustment.create(fca);
            pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
         }
         catch (ServerArchipelException ex)
         {
            ExceptionHandlerServer.handle(ex, null, null, false, false);
         }
      }
   }
   @Override
   protected void actionsAfterStore(StandardDeliveryLine po) throws ServerArchipelException {
      StandardDeliveryLine sdl = po;
      // The order is: amounts per day, amount details, distribution-point percentages and rental
      // adjustments, then the temporary stops.
      updateAmountPerDay(sdl);

      try {
          pdStandardDeliveryAmntDetails.createAll(Transaction.getConnection(), sdl.getID(), sdl.getAllAmountsDetails());
      }
      catch (SQLException e)
      {
          ExceptionHandlerServer.handle(e);
      }
      // Percentages and rental adjustments are written only for a distribution point that already
      // has a database ID.
      if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getID() > 0) {
          try {
              pdProductListPerDistributionPoint.updatePLPDForBillingAndDeliveryPercentage(sdl.getProductListPerDistrPoint().getID(), sdl.getProductListPerDistrPoint().getBillingPercentage(), sdl.getProductListPerDistrPoint().getDeliveryPercentage());
              pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
          }
          catch (ServerArchipelException ex) {
              ExceptionHandlerServer.handle(ex, null, null, false, false);
          }
      }

      genericStoreAll(sdl.getID(), sdl.getTemporaryDeliveryStops());
      genericStoreAll(sdl.getID(), sdl.getTemporaryRentStops());
   }

   public void updateAmountPerDay(StandardDeliveryLine sdl) throws ServerArchipelException {
       // The helper gets a delete keyed by line ID together with the insert, so the stored amounts
       // per day follow the line's current list.
       AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,"+
               "DAY_ID,"+
               "AMOUNT,"+
               "PREVIOUSAMOUNT,"+
               "SYSTEMUSER_ID,"+
               "TIMESTAMP) values (" +
               getParams(6)+")",
               "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
               "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
               "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "+
               "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP "+
               "from STANDARDDELIVERYAMOUNT, DAY " +
               "where " +
               "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
               "and " +
               " STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
               " order by DAY.DAYNUMBER ",
               getSession()
       );
       try {
           pdDeliverAmount.storeAll(Transaction.getConnection(),sdl.getID(), sdl.getAllAmounts());
       }
       catch (SQLException sqle)
       {
           ExceptionHandlerServer.handle(sqle);
       }

   }

   /**
    * Throws LifeSpanException when another line with the same keys has a lifespan that conflicts
    * with this line's dates. The message shows the start and end dates.
    */
   public void checkLifespan(StandardDeliveryLine sdl) throws ServerArchipelException
   {
      // Column names and bind values are added in matching order and must stay paired. The scheme
      // and season take part only when they are set, so a line without them is checked only on
      // distribution point and standard delivery.
      ArrayList addWhere = new ArrayList();
      addWhere.add("PRODUCTLISTPERDISTRIBPOINT_ID");
      addWhere.add("STANDARDDELIVERY_ID");
      if (sdl.getDeliveryScheme() != null)
      {
         addWhere.add("DELIVERYSCHEME_ID");
      }
      if (sdl.getSeason() != null)
      {
         addWhere.add("SEASON_ID");
      }
      ArrayList addWhereBind = new ArrayList();
      addWhereBind.add(Long.valueOf(sdl.getProductListPerDistrPoint().getID()));
      addWhereBind.add(Long.valueOf(sdl.getStandardDelivery().getID()));
      if (sdl.getDeliveryScheme() != null)
      {
         addWhereBind.add(Long.valueOf(sdl.getDeliveryScheme().getID()));
      }
      if (sdl.getSeason() != null)
      {
         addWhereBind.add(Long.valueOf(sdl.getSeason().getID()));
      }
      if (!checkLifeSpan(sdl.getID(),sdl.getDateActive(),sdl.getDateInactive(),addWhere,addWhereBind))
      {
         throw new LifeSpanException(getResourceBundle().getString("There_is_another1")+
                                     "(SD = " +String.valueOf(sdl.getDateActive())+
                                     ", ED = " +String.valueOf(sdl.getDateInactive())+")!", "");
      }
   }

   /**
    * Returns false when the setting cannot be read; the error is only logged.
    */
   private boolean isFreeOfChargeInCplPerDate()
   {
      boolean freeOfChargeInCplPerDate = false;
      try
      {
         freeOfChargeInCplPerDate = (systemSettingsAndModulesMgr.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE"));
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex,"");
      }
      return freeOfChargeInCplPerDate;
   }

   /**
    * Returns false when the setting cannot be read, so the lifespan check then still runs.
    */
   private boolean allowDuplCPL()
   {
      boolean allowDuplCPL = false;
      try
      {
         allowDuplCPL = (systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDUPLICATECPL"));
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting ALLOWDUPLICATECPL System setting");
      }
      return allowDuplCPL;
   }

   @Override
   protected void actionsBeforeCreate(StandardDeliveryLine po) throws ServerArchipelException
   {
      StandardDeliveryLine sdh = po;
      // When duplicates are allowed, no lifespan check is made.
      if (!allowDuplCPL()) checkLifespan(sdh);
   }

   @Override
   protected void actionsBeforeStore(StandardDeliveryLine po) throws ServerArchipelException {
       // Create and store apply the same lifespan check.
       actionsBeforeCreate(po);
   }

   /**
    * Stores the amounts per day and the lines flagged as changed.
    * @param parentID
    * @throws ServerArchipelException
    */
   @Override
   public void storeAll(long parentID, List<StandardDeliveryLine> objectList) throws ServerArchipelException
   {
      // A null or empty list does nothing.
      if (objectList != null && objectList.isEmpty() == false)
      {
         // Norm stock and max order quantities are stored per distribution point, not per line.
         // Unlike the delivery amounts, the norm stock query has no order by.
         AmountPerDayPDHelper pdCountAmount = new AmountPerDayPDHelper("insert into NORMSTOCKAMOUNT( PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, " +
                                                               "AMOUNT, PREVIOUSAMOUNT, SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6)+") ",
                                                               "delete from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                                          "select NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT, NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP "+
                                          "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID = ? and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ",
                                          getSession());
         AmountPerDayPDHelper pdMaxOrderQty = new AmountPerDayPDHelper("insert into MAXORDERQUANTITY( PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, " +
                                                               "QUANTITY, PREVIOUSQUANTITY, SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6)+") ",
                                                               "delete from MAXORDERQUANTITY where PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                                          "select MAXORDERQUANTITY.DAY_ID, DAY.DAYNUMBER, MAXORDERQUANTITY.QUANTITY, MAXORDERQUANTITY.PREVIOUSQUANTITY, MAXORDERQUANTITY.SYSTEMUSER_ID, MAXORDERQUANTITY.TIMESTAMP "+
                                          "from MAXORDERQUANTITY, DAY where MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID = ? and MAXORDERQUANTITY.DAY_ID = DAY.DAY_ID ",
                                          getSession());
   
         for (StandardDeliveryLine sdh : objectList)
         {
            // Change flag bit 1 writes the distribution point's per-day amounts, max order
            // quantities and planned delivery quantity. Failures are passed to the handler, and
            // the loop then moves on to bit 2.
            if ((sdh.getChangeFlags() & 1) != 0)//amounts per day changed
            {
               try
               {
                  pdCountAmount.storeAll(Transaction.getConnection(),sdh.getProductListPerDistrPoint().getID(), sdh.getProductListPerDistrPoint().getAllAmounts());
                  pdMaxOrderQty.storeAll(Transaction.getConnection(),sdh.getProductListPerDistrPoint().getID(), sdh.getProductListPerDistrPoint().getAllMaxOrderQty(), true);
               }
               catch (Exception ex)
               {
                  ExceptionHandlerServer.handle(ex);
               }
               try
               {
                  updateColumn("PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", sdh.getProductListPerDistrPoint().getID(), Integer.valueOf(sdh.getProductListPerDistrPoint().getPlannedDelQtyCurrentYear()));
               }
               catch (Exception ex)
               {
                  ExceptionHandlerServer.handle(ex);
               }
            }
            // Bit 2 stores the line and its related lines.
            if ((sdh.getChangeFlags() & 2) != 0)//line changed, related lines follow
            {
               store(sdh);
               if (sdh.getAllRelatedLines() != null)
               {
                  for (Iterator it1 = sdh.getAllRelatedLines().iterator() ; it1.hasNext() ;)
                  {
                     StandardDeliveryLine sdl = (StandardDeliveryLine)it1.next();
                     // A related line that is also in objectList is skipped here and stored
                     // through its own entry. Otherwise it takes the parent's change flags before
                     // being stored.
                     if (objectList.contains(sdl) == false)
                     {
                        sdl.setChangeFlags(sdh.getChangeFlags());
                        store(sdl);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Returns true when a line for the given product list per customer ends today or later. rownum
    * < 2 stops after the first match.
    */
   public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sqlStatement = "select 1 from STANDARDDELIVERYLINE SDL "
                             + "where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DATEINACTIVE >= ? and rownum < 2";
         stmt = con.prepareStatement(sqlStatement);

         stmt.setLong(1, plpcID);
         // The comparison uses >=, so a line whose inactive date is today still counts as active.
         stmt.setDate(2, Date.valueOf(LocalDate.now()));

         rs = stmt.executeQuery();

         return rs.next();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         // After the handler, an error gives false.
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }
   @Override
   public void store(StandardDeliveryLine po) throws ServerArchipelException {
      // Every store passes today's date.
      this.storeStandardDeliveryLine(po, Date.valueOf(LocalDate.now()), false);
   }

}

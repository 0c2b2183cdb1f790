package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("rawtypes")
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDDeliveryScan pdDeliveryScan;

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Reads the delivery scans not yet on a packing note, with a null packingnote_id counting as
     * none, for one business unit, distribution point and delivery point. Returns either a count
     * marker or the packing note structure. On any exception the handler is called and an empty
     * list is returned.
     */
    public ArrayList getLinesFromDeliveryScans(long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID,
            long customerID, int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID,
            long invoiceBU_ID, boolean checkFirstDS, boolean calledFromTSPacking)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();
        long intBUID = internalBUID;

        try {
            String sqlStatement = "select /*+ index(d XSPDELIVERYSCAN) */ " +
              "d.product_link_id, " +
              "p.packingsequence, d.finishingmethod_id, d.sizedefinition_link_id, " +
              "P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
              "S.CODE, " + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", " +
              "F.CODE, " + getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) + ", " +
              "D.CHARGEWASHING, " +
              "(select u.customerowned from uniqueitem u where u.uniqueitem_id = d.uniqueitem_link_id), " +
              " d.outscannodelivery , " +
              "d.uniqueitem_link_id, " +
              "d.scantimestamp, " +
              "d.internalprocessingbu_id " +
          "from deliveryscan d, product p, sizedefinition s, finishingmethod f, productgroup pg " +
          "where d.product_link_id = p.product_id " +
          "and d.sizedefinition_link_id = s.sizedefinition_id " +
          "and d.finishingmethod_id = f.finishingmethod_id " +
          "and nvl(d.packingnote_id, 0) = 0 " +
          "and d.businessunit_id = ? " +
          "and d.distributionpoint_link_id = ? " +
          "and d.deliverypoint_link_id = ? " +
          (!calledFromTSPacking ? " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n" : " ") +
          " and pg.productgroup_id=p.productgroup_id ";
            // Each optional clause added here must bind its parameter in this same order below.
            // The binding order is date, plant department, internal BU, invoice BU, then
            // workstation.
            if (plantDepartmentID > 0) {
                sqlStatement = sqlStatement + "and d.plantdepartment_id = ? ";
            }
            if (internalBUID > 0 && !checkFirstDS) {
                sqlStatement = sqlStatement + " and (d.internalprocessingbu_id = ? or d.internalprocessingbu_id is null) ";
            }
            // With checkFirstDS, only one row is fetched, and it is used to find the internal
            // processing BU to filter on. This clause needs no bound parameter.
            if (internalBUID > 0 && checkFirstDS) {
                sqlStatement = sqlStatement + " and ROWNUM = 1 ";
            }
            if (invoiceBU_ID > 0) {
                sqlStatement = sqlStatement +
                        "    and exists\n" +
                        " (select 1           from CUSTOMERACTIVITIES ca          where ca.CUSTOMER_ID = d.customer_link_id            and ca.INVOICEBUSINESSUNIT_ID = ?            and (ca.PROCESSBUSINESSUNIT_ID = d.businessunit_id " + (hasInternalCalc() ? " AND ca.INTERNALPROCESSINGBU_ID = d.internalprocessingbu_id) " : ")") +
                        "           and ca.ACTIVITY_ID = pg.ACTIVITY_ID) ";
            }
            if (calledFromTSPacking) {
                sqlStatement = sqlStatement + " and d.scanstation = ? ";
            }
            if (!onlyCount) {
                sqlStatement = sqlStatement + "order by d.distributionpoint_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, businessUnitID);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryPointID);
            if (!calledFromTSPacking){
               stmt.setDate(i++, deliveryDate);
            }
            if (plantDepartmentID > 0) {
                stmt.setLong(i++, plantDepartmentID);
            }
            if (internalBUID > 0 && !checkFirstDS) {
                stmt.setLong(i++, internalBUID);
            }
            if (invoiceBU_ID > 0) {
                stmt.setLong(i++, invoiceBU_ID);
            }
            if (calledFromTSPacking) {
                stmt.setString(i++, getSession().getWorkstationCode());
            }

            rs = stmt.executeQuery();
            // Takes the internal processing BU from column 17 of the first row if it is not null,
            // then repeats the query with checkFirstDS false, so the second call filters by that
            // BU. If no row matches, the passed internalBUID is kept.
            if (checkFirstDS) {
                if (rs.next()) {
                    long idBU = rs.getLong(17);
                    if (!rs.wasNull()) {
                        intBUID = idBU;
                    }
                }
                return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, intBUID, invoiceBU_ID, false,calledFromTSPacking);
            }

            // In count mode, the result is an empty list when nothing matches, and otherwise a
            // list with the single value 1. This is an existence flag, not a real count.
            if (onlyCount) {
                if (!rs.next()) {
                    return new ArrayList();
                } else {
                    ArrayList<Long> al = new ArrayList<Long>();
                    al.add(1l);

                    return al;
                }
            } else {
                return getDeliveryScansFromRS(rs, businessUnitID, packingNoteID, customerID, weekNo, deliveryDate, intBUID);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return new ArrayList();
    }

    /**
     * Turns rows ordered by product, size and finishing method into one PackingNote followed by
     * one PackingNoteLine per group. Element 0 of the returned list is always the PackingNote
     * holding every DeliveryScan read; the lines follow it. A group is closed only when the next
     * row's key differs, so the rows must come sorted by that key.
     */
    private ArrayList getDeliveryScansFromRS(ResultSet rs, long businessUnitID, long packingNoteID, long customerID, int weekNo, Date deliveryDate, long internalBUID) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();
        long prevProductID = -1;
        long prevFM = -1;
        long prevSize = -1;
        long productID = -1;
        long finMeth = -1;
        long size = -1;
        int counter = 0;
        boolean loop = false;
        int packSeq = 0;
        boolean chargeWashing = false;
        boolean customerOwned = false;
        int counterWash = 0;
        int counterCog = 0;
        int counterWashCog = 0;

        int counterNoDelivery = 0;	   
        int counterNoDeliveryCOG = 0;	 
        int counterFreeCleanChange = 0;
        int counterChargeReturnFromCirc = 0;
        int counterChargeReturnFromCircCOG = 0;
        String prodCode = null;
        String prodDesc = null;
        String prodLongDesc = null;
        String sizeCode = null;
        String sizeDesc = null;
        String fmCode = null;
        String fmDesc = null;
        boolean addAll = true;
        boolean addCog = true;   
        int outScanNoDelivery = 0;
        boolean isFreeCleanChange = false;
        PackingNote pn = new PackingNote();
        DeliveryScan ds = null;
        al.add(pn);

        boolean hasOutscanNoDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);
        String customerCode = databaseSettingsCache.getCompanyShortName();
        boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(customerCode) || 
        		                CustomerCode.EUP.getCode().equalsIgnoreCase(customerCode) ||
        		                CustomerCode.URM.getCode().equalsIgnoreCase(customerCode);
        boolean hasDeliveryScans = false;
        while (rs.next()) {
          productID = rs.getLong(1);
          finMeth = rs.getLong(3);
          size = rs.getLong(4);

          ds = new DeliveryScan();
          ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(15)));
          ds.setScanTimeStamp(rs.getTimestamp(16));

          ds.setBusinessUnit(new BusinessUnit(businessUnitID));
          ds.setProductLink(new ProductLink(productID));
          ds.setSizeDefinitionLink(new SizeDefinitionLink(size));
          ds.setFinishingMethod(new FinishingMethod(finMeth));
          ds.setChargeWashing("Y".equals(rs.getString(12)));
          //this is done only if the internalProcessingBU is received as parameter
          if (internalBUID > 0) {
              ds.setInternalProcessingBU(new BusinessUnit(internalBUID));
          }
          pn.addDeliveryScans(ds);

          outScanNoDelivery = rs.getInt(14);

          if (prevProductID == -1 && prevFM == -1 && prevSize == -1) {
            prevProductID = productID;
            prevFM = finMeth;
            prevSize = size;

          }

          

          // A key change closes the previous group, so everything in this block uses the prev* ids
          // and the descriptive fields left over from the last row of that group. Those fields are
          // refreshed only after this block runs.
          if (prevProductID != productID ||
              prevFM != finMeth ||
              prevSize != size) {
            PackingNoteLine pnl = new PackingNoteLine();
            // These lookups run per closed group with the group's own key. The isFreeCleanChange
            // value left in place is the previous group's, and the row loop below reads it for the
            // next group's rows.
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
            addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(deliveryDate, customerID, prevProductID, prevSize, prevFM);
            isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(deliveryDate, customerID, prevProductID, prevSize, prevFM);
            if (!addCog) {
              counterWashCog = 0;
            }
            Product product = new Product(prevProductID);
            SizeDefinition sizeDef = new SizeDefinition(prevSize);
            FinishingMethod fm = new FinishingMethod(prevFM);
            product.setCode(prodCode);
            product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);
            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(prodLongDesc);
            dobj.setLanguage(getSession().getCurrentLanguage());
            product.addLongDescription(dobj);

            sizeDef.setCode(sizeCode);
            sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);

            fm.setCode(fmCode);
            fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

            pnl.setProduct(product);
            pnl.setSizeDefinition(sizeDef);
            pnl.setFinishingMethod(fm);
            
            pnl.setNoDeliveryAmount(hasOutscanNoDelivery || isCustomerEUT ? counterNoDelivery : 0);
            pnl.setNoDeliveryAmountCOG(isCustomerEUT ? counterNoDeliveryCOG : 0);            
            pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc: 0);
            pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG: 0);

            pnl.setDeliveredAmount(counter);
            // Washes without charge are split into a customer-owned part and the rest. For
            // example, 5 uncharged of which 2 customer-owned gives NoChargeFirstIssue 3 and
            // NoChargeFirstIssueCog 2. When addCog is false the customer-owned part was zeroed
            // above, so all 5 go to NoChargeFirstIssue.
            pnl.setNoChargeFirstIssue(counterWash - counterWashCog);
            pnl.setNoChargeFirstIssueCog(counterWashCog);
            if (!addAll) {
              // Charged washes in the group: delivered minus uncharged. For example, counter 10
              // and counterWash 4 gives 6.
              pnl.setNoChargeActiveSeason(counter - counterWash);
            }
            if (addCog) {
              pnl.setDeliveredCogQty(counterCog);
            }
            pnl.setPackingSequence(packSeq);
            pnl.setOrigin(2);
            pnl.setPackingNote(new PackingNote(packingNoteID));
            pnl.setDbFlag('I');
            pnl.setSystemUserID(getSysUserID());
            pnl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            if (pnl.getNoChargeActiveSeason() > 0) {
              // At this point ds is the scan of the current row, which already belongs to the next
              // group, not to the group being closed.
              ds.setChargeWashing(false);
            }
            pnl.setQtyFreeCleanChange(isFreeCleanChange? counterFreeCleanChange: 0);
            al.add(pnl);

            // Every per-group counter must be reset here. Any counter left out would carry its
            // total into the next group's line.
            counter = 0;
            counterWash = 0;
            counterWashCog = 0;
            counterCog = 0;
            counterNoDelivery = 0;
            counterChargeReturnFromCirc = 0;
            counterNoDeliveryCOG = 0;
            counterChargeReturnFromCircCOG = 0;
            counterFreeCleanChange = 0;
            if (prevProductID != productID) {
              prevProductID = productID;
            }
            if (prevFM != finMeth) {
              prevFM = finMeth;
            }
            if (prevSize != size) {
              prevSize = size;
            }
          }
          // Marks that at least one row was read. On an empty result set no line is built, and
          // only the empty PackingNote is returned.
          loop = true;
          packSeq = rs.getInt(2);
          prodCode = rs.getString(5);
          prodDesc = rs.getString(6);
          prodLongDesc = rs.getString(7);
          sizeCode = rs.getString(8);
          sizeDesc = rs.getString(9);
          fmCode = rs.getString(10);
          fmDesc = rs.getString(11);
          chargeWashing = "Y".equals(rs.getString(12));
          String s = rs.getString(13);
          if (!rs.wasNull()) {
            customerOwned = "Y".equals(s);
          } else {
            customerOwned = false;
          }

          // Codes 0 and 2 count as delivered. Every other code counts as not delivered. Code 8
          // additionally counts as a charged return from circulation.
          if(outScanNoDelivery == 0 ||outScanNoDelivery ==  2) {
        	counter++;
            if (!chargeWashing) {
              counterWash++;
            }
            if (customerOwned) {
              counterCog++;
            }
            if (!chargeWashing && customerOwned) {
              counterWashCog++;
            }
            if(isFreeCleanChange) {
            	 // One query per delivered row while free clean change applies. The row counts
            	 // toward the free quantity only if no matching earlier scan exists for the item
            	 // at this timestamp.
            	 hasDeliveryScans= pdDeliveryScan.existsDeliveryScanForFreeCleanChange(ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
            	if(!hasDeliveryScans) {
            		counterFreeCleanChange++;
            	}
            }
              
          } else if((outScanNoDelivery == 0 ||outScanNoDelivery ==  2)) {
        	counter++;
            if (!chargeWashing) {
              counterWash++;
            }
            if (customerOwned) {
              counterCog++;
            }
            if (!chargeWashing && customerOwned) {
              counterWashCog++;
            }
            if(isFreeCleanChange) {
            	 hasDeliveryScans= pdDeliveryScan.existsDeliveryScanForFreeCleanChange(ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
            	if(!hasDeliveryScans) {
            		counterFreeCleanChange++;
            	}
            } 
          } else { // outScanNoDelivery is neither 0 nor 2
        	// For the EUT, EUP and URM companies, customer-owned items are counted separately from
        	// other non-delivered items.
        	if (isCustomerEUT && customerOwned){
        		counterNoDeliveryCOG++;
        		if (outScanNoDelivery == 8) {
        			counterChargeReturnFromCircCOG++;
        		}
        	} else {
        		counterNoDelivery++;        		
        	}
        	if (outScanNoDelivery == 8) {
    			counterChargeReturnFromCirc++;
    		}
          }
         
        }
        // Closes the last group, which the loop never closes because no key change follows it.
        // Here the current-row variables equal the prev* values. Unlike the in-loop version,
        // NoDeliveryAmountCOG is also kept when only the OUTSCANNODELIVERY module is active.
        if (loop) {

          PackingNoteLine pnl = new PackingNoteLine();
          addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
          addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(deliveryDate, customerID, prevProductID, prevSize, prevFM);
          isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(deliveryDate, customerID, prevProductID, prevSize, prevFM);
          if (!addCog) {
            counterWashCog = 0;
          }
          Product product = new Product(productID);
          SizeDefinition sizeDef = new SizeDefinition(size);
          FinishingMethod fm = new FinishingMethod(finMeth);
          product.setCode(prodCode);
          product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);
          DescriptionObject dobj = new DescriptionObject();
          dobj.setDescription(prodLongDesc);
          dobj.setLanguage(getSession().getCurrentLanguage());
          product.addLongDescription(dobj);

          sizeDef.setCode(sizeCode);
          sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);

          fm.setCode(fmCode);
          fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

          pnl.setProduct(product);
          pnl.setSizeDefinition(sizeDef);
          pnl.setFinishingMethod(fm);
          
          pnl.setNoDeliveryAmount(hasOutscanNoDelivery || isCustomerEUT ? counterNoDelivery : 0);
          pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc: 0);
          pnl.setNoDeliveryAmountCOG(hasOutscanNoDelivery || isCustomerEUT ? counterNoDeliveryCOG : 0);  
          pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG: 0);

          pnl.setDeliveredAmount(counter);
          pnl.setNoChargeFirstIssue(counterWash - counterWashCog);
          pnl.setNoChargeFirstIssueCog(counterWashCog);
          if (!addAll) {
            pnl.setNoChargeActiveSeason(counter - counterWash);
          }
          if (addCog) {
            pnl.setDeliveredCogQty(counterCog);
          }
          pnl.setPackingSequence(packSeq);
          pnl.setOrigin(2);
          pnl.setPackingNote(new PackingNote(packingNoteID));
          pnl.setDbFlag('I');
          pnl.setSystemUserID(getSysUserID());
          pnl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
          if (pnl.getNoChargeActiveSeason() > 0) {
            ds.setChargeWashing(false);
          }
          pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);
          al.add(pnl);
        }
        return al;

    }

    /**
     * Classifies the unique items on the delivery scans behind a packing note line. Returns 0 when
     * there are none or on error, 1 when they are only pool items (poolitem = 1), 2 when they are
     * only non-pool items, and 3 when both kinds occur.
     */
    public int hasPackingNoteLineUniqueItems(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;
        try {
            String sqlStatement = "select u.poolitem, count(1) " +
                    " from deliveryscan d, packingnoteline pnl, packingnote pn, uniqueitem u " +
                    "where pnl.packingnoteline_id = ? " +
                    "and pn.packingnote_id = pnl.packingnote_id " +
                    "and d.packingnote_id = pn.packingnote_id " +
                    "and d.distributionpoint_link_id = pn.distributionpoint_id " +
                    "and d.deliverypoint_link_id = pn.deliverypoint_id " +
                    "and d.product_link_id = pnl.product_id " +
                    "and d.sizedefinition_link_id = pnl.sizedefinition_id " +
                    "and d.finishingmethod_id = pnl.finishingmethod_id " +
                    "and d.uniqueitem_link_id = u.uniqueitem_id " +
                    " group by u.poolitem " +
                    " order by u.poolitem ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            boolean bool = false;
            // There is one row per poolitem value, so at most the values 1 and a non-1 value
            // combine to give 3. The loop stops as soon as 3 is reached.
            while (rs.next()) {
                int pool = rs.getInt(1);
                bool = (pool == 1) ? true : false;
                if (bool && hasUI == 0) {
                    hasUI = 1;
                } else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                } else if (!bool && hasUI == 0) {
                    hasUI = 2;
                } else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasUI;
    }

    /**
     * Same classification as hasPackingNoteLineUniqueItems, but it matches general scans through
     * the delivery note number instead of delivery scans, and does not match on finishing method.
     */
    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;
        boolean isPoolUniqueItem;
        try {
            String sqlStatement = "select /*+ index(D XIE25SCAN)*/ u.poolitem, count(1)              " +
                    "  from scan d, packingnoteline pnl, packingnote pn, uniqueitem u    " +
                    " where pnl.packingnoteline_id = ?                                    " +
                    "   and pn.packingnote_id = pnl.packingnote_id                        " +
                    "   and d.deliverynotenumber = pn.notenumber                          " +
                    "   and d.product_link_id = pnl.product_id                            " +
                    "   and d.sizedefinition_link_id = pnl.sizedefinition_id              " +
                    "   and d.uniqueitem_link_id = u.uniqueitem_id                      " +
                    " group by u.poolitem                                              ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                isPoolUniqueItem = (rs.getInt(1) == 1) ? true : false;
                if (isPoolUniqueItem && hasUI == 0) {
                    hasUI = 1;
                } else if ((isPoolUniqueItem && hasUI == 2) || (!isPoolUniqueItem && hasUI == 1)) {
                    hasUI = 3;
                    break;
                } else if (!isPoolUniqueItem && hasUI == 0) {
                    hasUI = 2;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasUI;
    }

}

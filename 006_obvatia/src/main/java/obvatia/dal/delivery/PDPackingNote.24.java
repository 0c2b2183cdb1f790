package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscPnas;
import obvatia.bl.garment.VCreatePickListRscPnps;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Data access for packing notes.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
    
    /**
     * Load the packing note with its distribution point, delivery point, department and customer,
     * as needed for an error message.
     * @param pnID the packing note ID
     * @return the packing note, or null if it is not found
     * @throws ServerArchipelException 
     */
    public PackingNote loadInfoForErrorMessage(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement      stmt = null;
        ResultSet     rs   = null;
        PackingNote pn = null;
        try {
            // Inner joins: a packing note missing any of distribution point, department, customer
            // or delivery point gives no row, and null is returned.
            String sqlStatement = "SELECT PN.Packingnote_Id, PN.Notenumber, PN.Deliverydate \n"
                + "       , PN.Distributionpoint_Id, DP.Distributionpointnumber, dyp.deliverypoint_id, dyp.code \n"
                + "       , DP.Department_Id, D.Departmentnumber, D.Delnotetoemail \n"
                + "       , C.CUSTOMER_ID, C.Customernumber, C.Name \n"
                + "FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, DELIVERYPOINT DYP \n"
                + "WHERE pn.packingnote_id = ? \n"
                + "      AND PN.Distributionpoint_Id = DP.Distributionpoint_Id \n"
                + "      and DP.Department_Id = D.Department_Id \n"
                + "      and D.Customer_Id = C.Customer_Id \n"
                + "      and DYP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, pnID);
            // The packing note ID is the primary key, so at most one row is expected and only the
            // first is read.
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                idx = 1;
                pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                // Only "Y", in any case, counts as true; null or any other value gives false.
                pn.getDistributionPoint().getDepartment().setDelNoteToEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
            }
        } catch (Exception ex) {
            // Errors go to the server exception handler; if it returns, whatever was built so far
            // is returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }
    
    /**
     * True if the packing note has a line with a non-zero delivered amount or a container
     * with a non-zero gross weight, and its status is not PN status "30".
     *	PACKINGNOTELINE.INVOICEABLE is not checked.
     */
    public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement      stmt = null;
        ResultSet     rs   = null;
        try {
            String sqlStatement = " SELECT PN.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID, PNC.PACKINGNOTECONTAINER_ID "
                + " FROM PACKINGNOTE PN "
                + " left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
                + "        AND PNL.DELIVEREDAMOUNT != 0 "
                + " left outer join PACKINGNOTECONTAINER PNC on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                + "        AND PNC.GROSSWEIGHT != 0 "
                + " WHERE PN.PACKINGNOTE_ID = ? AND PN.STATUS_ID != ? "
                ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            // The status filter uses the ID of PN status "30" looked up through the cache for the
            // session locale.
            stmt.setLong(2, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            rs = stmt.executeQuery();
            
            // Left outer joins keep the packing note row even with no qualifying line or
            // container, so a missing row means the note does not exist or has status "30". Only
            // the first row is read; any non-null line or container ID on it is enough to return
            // true.
            if (rs.next()) {
                long pnlID = rs.getLong(2);
                // A null from the outer join reads as 0, so it is mapped to -1 to treat it as
                // absent.
                if (rs.wasNull()) {
                pnlID = -1; 
                }
     
                long pncID = rs.getLong(3);
                if (rs.wasNull()) {
                pncID = -1; 
                }   

                if (pnlID <= 0 && pncID <= 0 ) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    public void unlinkPNFromStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement      stmt = null;
        ResultSet     rs   = null;
        try {
            String sqlStatement = " UPDATE PACKINGNOTE "
                + "     SET ROUTECONTROL_ID = NULL, "
                + "         STOP_ID = NULL, "
                + "         SYSTEMUSER_ID = ?, "
                + "         TIMESTAMP = ? "
                + "  WHERE STOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, stopID);
            // Clears the route control and stop link on every packing note of this stop and stamps
            // the current user and time; zero matching rows is not treated as an error.
            rs = stmt.executeQuery();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }    
    public ArrayList getCollectionFromVCreatePickListRscPnas(long routeControlId) throws ServerArchipelException {
        Connection             con = Transaction.getConnection();
        PreparedStatement      stmt = null;
        ResultSet              rs = null;
        ArrayList              al = null;
        // Reassigned for every row before use; this initial value is never added to a list.
        QuantityDTO quantityDTO = new QuantityDTO(-1);
        try {
            String sqlString = " SELECT PRODUCT_ID, SIZEDEFINITION_ID, "
                + "   CODEUNIQUELY, PACKINGNOTELINE_ID, SUM( QUANTITY ), "
                + "   PRODUCT_CODE, SIZE_DEFINITION_CODE, NOTENUMBER "
                + " FROM V_CREATEPICKLIST_RSC_PNAS "
                + "  WHERE ROUTECONTROL_ID = ? "
                + " GROUP BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, "
                + " PACKINGNOTELINE_ID,NOTENUMBER "
                + " ORDER BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, "
                + " PACKINGNOTELINE_ID ";                
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlId);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as needed.
            al = new ArrayList(rs.getFetchSize());
            
            // The -1 start values never match a real ID, so the first row always opens a new item.
            long crtProductID = -1;
            long crtSizeDefinitionID = -1;            
            boolean crtUniquelyCoded = false; 
            long prevProductID = -1;
            long prevSizeDefinitionID = -1;
            boolean prevUniquelyCoded = false;            
            
            VCreatePickListRscPnas vcplRscPnas = null;
            // Rows arrive sorted by product, size definition and unique coding, so equal keys are
            // adjacent; the loop folds each run of adjacent rows into one item. Changing the ORDER
            // BY breaks this grouping.
            while(rs.next()) {
                crtProductID = rs.getLong(1);
                crtSizeDefinitionID = rs.getLong(2);
                crtUniquelyCoded = "Y".equals(rs.getString(3));
                
                // Only the first row of a group sets product code, size code and note number;
                // later rows only add a packing note line and its quantity. Example: two rows for
                // one product and size with quantities 3 and 5 give one item with quantity 8 and
                // two line entries.
                if (crtProductID == prevProductID && 
                        crtSizeDefinitionID == prevSizeDefinitionID && 
                        crtUniquelyCoded == prevUniquelyCoded) {
                    // same item as the previous row: add this packing note line to it
                    quantityDTO = new QuantityDTO(rs.getLong(4));
                    quantityDTO.setQuantity(rs.getInt(5));
                    vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);
                    vcplRscPnas.setQuantity(vcplRscPnas.getQuantity() + rs.getInt(5));
                } else {
                    
                    vcplRscPnas = new VCreatePickListRscPnas();
                    vcplRscPnas.setProduct(new Product(crtProductID));
                    vcplRscPnas.setSizeDefinition(new SizeDefinition(crtSizeDefinitionID));
                    vcplRscPnas.setCodeUniquely(crtUniquelyCoded);
                    
                    // A freshly built item may not have a line list yet, so one is created before
                    // the first line is added.
                    if (vcplRscPnas.getPackingNoteLineIDs() == null) {
                        vcplRscPnas.setPackingNoteLineIDs(new ArrayList());
                    }
                    
                    quantityDTO = new QuantityDTO(rs.getLong(4));
                    quantityDTO.setQuantity(rs.getInt(5));                    
                    vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);
                    
                    vcplRscPnas.setQuantity(rs.getInt(5));
                    
                    vcplRscPnas.getProduct().setCode(rs.getString(6));
                    vcplRscPnas.getSizeDefinition().setCode(rs.getString(7));
                    
                    // The packing note is a placeholder with ID -1; only its note number, taken
                    // from the group's first row, is set.
                    vcplRscPnas.setPackingNote(new PackingNote(-1));
                    vcplRscPnas.getPackingNote().setNoteNumber(rs.getLong(8));
                    
                    prevProductID = rs.getLong(1);
                    prevSizeDefinitionID = rs.getLong(2);
                    prevUniquelyCoded = "Y".equals(rs.getString(3));
                    
                    al.add(vcplRscPnas);
                }                               
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }  
    
    public ArrayList getCollectionFromVCreatePickListRscPnps(long routeControlId, long stockRoomId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;        
        long crtSrgID = -1;
        boolean crtUniquelyCoded = false; 
        
        long prevSrgID = -1;        
        boolean prevUniquelyCoded = false; 
        
        try {            
            String sqlString = " SELECT PRODUCT_ID, SIZEDEFINITION_ID, CODEUNIQUELY, "
                + " PACKINGNOTELINE_ID, SUM( QUANTITY ), NOTENUMBER, "
                + " PRODUCT_CODE, SIZE_DEFINITION_CODE "
                + "   ,(SELECT SRG.STOCKRESERVATIONPERGRADE_ID FROM STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
		+ "        WHERE SDI.STOCKROOM_ID = ? " // stockRoomId
		+ "        AND SDI.PRODUCT_ID = V_CREATEPICKLIST_RSC_PNPS.PRODUCT_ID "
		+ "        AND SDI.SIZEDEFINITION_ID = V_CREATEPICKLIST_RSC_PNPS.SIZEDEFINITION_ID "
		+ "        AND nvl(SDI.CUSTOMER_ID, 0) = 0 "
		+ "        AND SDI.CUSTOMEROWNED = 'N' "
		+ "        AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
		+ "        AND SRG.QUALITYGRADE_ID =  "
		+ "           ( SELECT T.QUALITYGRADE_ID "
		+ "               FROM QUALITYGRADE T "
		+ "              WHERE T.PRIORITY = (SELECT MIN(T1.PRIORITY) "                                          
                + "                                  FROM QUALITYGRADE T1 "
                + "                                  WHERE T1.NEWGARMENT  = 'Y' "
                + "                                AND T1.DEFECTITEM =  'N' "
                + "                                 ) "
		+ "          ) ) "                        
                + "  ,( SELECT T.CODE "
                + "       FROM QUALITYGRADE T  "
                + "    WHERE T.PRIORITY = ( SELECT MIN(T1.PRIORITY) "
		+ "                        FROM QUALITYGRADE T1 "
		+ "                        WHERE T1.NEWGARMENT  = 'Y' "
                + "                      AND T1.DEFECTITEM =  'N' "
		+ "                        ) "
                + "   ) "                
                + "  FROM V_CREATEPICKLIST_RSC_PNPS "
                + "  WHERE ROUTECONTROL_ID = ? "
                + " GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER "
                + "  ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER ";
            stmt = con.prepareStatement(sqlString);
            // Parameter 1 is the stock room in the subquery, which comes before the route control
            // filter in the SQL text.
            stmt.setLong(1, stockRoomId);
            stmt.setLong(2, routeControlId);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            
            VCreatePickListRscPnps vcplPnps = null;
            QuantityDTO quantityDTO = new QuantityDTO(-1);
            while(rs.next()) {
                crtUniquelyCoded = "Y".equals(rs.getString(3));
                crtSrgID = rs.getLong(9);
                
                if (crtSrgID == prevSrgID && 
                        crtUniquelyCoded == prevUniquelyCoded && 
                        !rs.wasNull()) {
                    quantityDTO = new QuantityDTO(rs.getLong(4));
                    quantityDTO.setQuantity(rs.getInt(5));
                    vcplPnps.getPackingNoteLineIDs().add(quantityDTO);
                    vcplPnps.setQuantity(vcplPnps.getQuantity() + rs.getInt(5));
                } else {
                
                    vcplPnps = new VCreatePickListRscPnps();
                    vcplPnps.setProduct(new Product(rs.getLong(1)));
                    vcplPnps.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                    vcplPnps.setCodeUniquely("Y".equals(rs.getString(3)));

                    if (vcplPnps.getPackingNoteLineIDs() == null) {
                        vcplPnps.setPackingNoteLineIDs(new ArrayList());
                    }

                    quantityDTO = new QuantityDTO(rs.getLong(4));
                    quantityDTO.setQuantity(rs.getInt(5));
                    vcplPnps.getPackingNoteLineIDs().add(quantityDTO);

                    vcplPnps.setQuantity(rs.getInt(5));

                    vcplPnps.setNoteNumber(rs.getLong(6));

                    vcplPnps.getProduct().setCode(rs.getString(7));
                    vcplPnps.getSizeDefinition().setCode(rs.getString(8));

                    // The stored key comes from this row, so the following row merges only if it
                    // has the same non-null reservation and coding flag.
                    prevSrgID = crtSrgID;
                    prevUniquelyCoded = crtUniquelyCoded;
                    
                    crtSrgID = rs.getLong(9);
                    if (rs.wasNull()) {
						vcplPnps.setStockReservationPerGrade(null);
					} else {
                                                vcplPnps.setStockReservationPerGrade(new StockReservationPerGrade(crtSrgID));
					}						
                    
                    // The quality grade is a placeholder with ID -1 and only a code.
                    vcplPnps.setQualityGrade(new QualityGrade(-1));
                    vcplPnps.getQualityGrade().setCode(rs.getString(10));
                
                al.add(vcplPnps);
                }                               
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }      
    
    
    public int updatePackingNoteForTruckLoadList(ArrayList packingNoteLineForUpdateIds) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;
        try {
        String sqlStatement = "UPDATE PACKINGNOTE "
            + "   SET PACKINGNOTE.PICKLISTPRINTED = 'Y', "
            + "       PACKINGNOTE.SYSTEMUSER_ID   = ?,"
            + "       PACKINGNOTE.TIMESTAMP       = ? "
            + "  WHERE PACKINGNOTE.PACKINGNOTE_ID IN "
            + "   (SELECT DISTINCT PN.PACKINGNOTE_ID "
            + "  FROM PACKINGNOTELINE PNL, PACKINGNOTE PN "
            + " WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
            + " AND "
            + prepareConditionsForOptimizedSqlIn("PNL.PACKINGNOTELINE_ID", packingNoteLineForUpdateIds)
            + " ) ";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            // Returns the number of packing notes marked as pick list printed, not the number of
            // lines.
            noOfRecs = stmt.executeUpdate();

        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return noOfRecs;
    }    
    
    public long getPackingNoteIDForinvoiceAndOrigin(long invoiceHeaderID, int packingNoteOrigin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement       stmt = null;
        ResultSet      rs   = null;
        long pnID = 0;
        
        try {
            // MIN returns one row even when nothing matches, with a null value; that case gives 0.
            String sqlStatement = "select MIN(pn.packingnote_id) "
                            + "from packingnote pn, packingnoteline pnl "
                            + "where pn.packingnote_id = pnl.packingnote_id "
                            + "      and pn.origin = ? "
                            + "      and pnl.invoiceheader_id = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Origin is bound first to follow the placeholder order in the SQL.
            stmt.setInt(idx++, packingNoteOrigin);
            stmt.setLong(idx++, invoiceHeaderID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                pnID = rs.getLong(1);
                if (rs.wasNull()) {
                pnID = 0;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }        
        return pnID;
    }
    
    
    /**
     * Get the Packing Notes that have lines on invoices that are to be deleted
     * @return The packing note IDs
     * @throws ServerArchipelException 
     */
    public ArrayList getPackingNotesForInvoices() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement       stmt = null;
        ResultSet      rs   = null;
        ArrayList packingNoteIDs = new ArrayList();
        
        try {            
            // DISTINCT because one packing note can have many lines on invoices that are to be
            // deleted.
            String sqlStatement = " SELECT DISTINCT L.PACKINGNOTE_ID "
                                + " FROM PACKINGNOTELINE L "
                                + " WHERE EXISTS (SELECT INVOICE_ID FROM INVOICESTOBEDELETED WHERE INVOICE_ID = L.INVOICEHEADER_ID) "
                                ;
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNoteIDs.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteIDs;
    }
    
    /**
     * Update status of a single packing note
     * @param packingNoteID the packing note ID
     * @throws ServerArchipelException 
     */
    private void updateInvoiceStatus(long packingNoteID) throws ServerArchipelException {
        // Wraps the single ID in a list so it goes through the same batched update.
        ArrayList packingNoteIDs = new ArrayList(1);
        packingNoteIDs.add(packingNoteID);
        updateInvoiceStatus(packingNoteIDs);
    }
    
    /**
     * Update status of multiple packing notes. This function calls <code>updateInvoiceStatusMax1000Rec()</code>
     * in batches of up to 1000 packing notes.
     * 
     * @param packingNoteIDs The packing note IDs for which the status must be updated
     * @throws ServerArchipelException 
     */
    public void updateInvoiceStatus(ArrayList packingNoteIDs) throws ServerArchipelException {
        updateInvoiceStatus(packingNoteIDs, null);
    }
    
    /**
     * Update status of multiple packing notes. This function calls <code>updateInvoiceStatusMax1000Rec()</code>
     * in batches of up to 1000 packing notes.
     * 
     * @param packingNoteIDs The packing note IDs for which the status must be updated
     * @param invoiceStop The invoice stop passed on to each batch update, may be null
     * @throws ServerArchipelException 
     */
    public void updateInvoiceStatus(ArrayList packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
        // update in batches of at most 1000 IDs
        ArrayList temp = new ArrayList();

        // Every 1000 IDs the collected batch is flushed before the current ID is added. Example:
        // 2500 IDs give batches of 1000, 1000 and 500; an empty list makes no call.
        for (int i = 0; i < packingNoteIDs.size(); i++) {
            if (i > 0 && (i % 1000) == 0) {
                updateInvoiceStatusMax1000Rec(temp, invoiceStop);
                temp.clear();
            }
            temp.add(packingNoteIDs.get(i));
        }

        // Flushes the last partial batch; when the size is an exact multiple of 1000 the final
        // full batch is flushed here as well.
        if (!temp.isEmpty()) {
            updateInvoiceStatusMax1000Rec(temp, invoiceStop);
        }
    }

}

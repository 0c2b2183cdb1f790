package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDAlternativeSizeDefinition;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Product conversions are used in case of product changes. 
 * Contains information about 
 * which product the new product replaces, and what sizes replace which size, 
 * and what the finishing method of the old product is that should be changed to.
 */
@Repository
public class PDProductConversion extends PersistenceDelegate<ProductConversion> {
    // sub-objects PD's
    private PDProductConvWrInventory     pdProductConvWrInventory;
    /**
     * Delegate for the CPL sub-lines. actionsAfterStorePO calls its removeAll before the CPLs are
     * stored again, and loadDetails calls loadAllForPCCPLGrid to fill the grid list.
     */
    private PDProductConversionCPL       pdProductConversionCPL;
    /**
     * Supplies the id returned by getSizeStarID. The size-conversion cascade compares it with the
     * source sizes of the stored lines, and getProductConversionForIssue writes it into its SQL as
     * the fallback source size.
     */
    private PDSizeDefinition             pdSizeDefinition;
    /**
     * Used only by getAllProductConversionForScannedUI, which asks it for the alternative sizes of
     * a destination size when the scanned size differs from the converted one.
     */
    private PDAlternativeSizeDefinition  pdAlternativeSizeDefinition;
    
    // SQL Statements
    public PDProductConversion() {
        // The five strings are built once per instance and kept in inherited fields. The column
        // order in LOAD, CREATE and STORE must match the index order used in loadInfo and
        // createOrStore, or values land in the wrong columns.
        CREATE  = getSQLInsert(); 
        STORE   = getSQLUpdate(); 
        REMOVE  = getSQLDelete(); 
        LOAD = getSQLSelectOneRecord(); 
        // The lock statement selects SYSTEMUSER_ID and TIMESTAMP with FOR UPDATE on one id, so it
        // holds a row lock until the surrounding transaction ends.
        LOCK_AND_GET_UPD_INFO  = getLockAndGetUpdateInfo();
    }
    
    /**
     * Runs after the header row has been inserted, so productConversion.getID() already holds the
     * id assigned in createOrStore. Each kind of sub-line is stored under that id.
     */
    @Override
    protected void actionsAfterCreatePO(ProductConversion obj) throws ServerArchipelException {
        // store sub objects
        ProductConversion productConversion = obj;
        // The order is sizes, finishing methods, wearer inventories, CPLs. Each call receives the
        // parent id together with the list held by the in-memory object.
        genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionSizes());
        genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionFMs());
        genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionWearerInventories());
        genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionCPLs());
    }
    
    /**
     * After an update, sub-lines are rewritten only when the status is not 2. For status 2 only
     * the header row changes, and the stored sizes, finishing methods, wearer inventories and CPLs
     * stay as they were.
     */
    @Override
    protected void actionsAfterStorePO(ProductConversion obj) throws ServerArchipelException {
        // store sub objects
        ProductConversion productConversion = obj;
        // Sizes and finishing methods go straight through genericStoreAll. Wearer inventories and
        // CPLs are first removed for this conversion id, so the lists held by the object replace
        // the stored set instead of being added to it.
        if (productConversion.getStatus() != 2) {
            genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionSizes());
            genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionFMs());
         
            // Removing before storing matters: if the order were swapped, the rows just written
            // would be deleted again.
            pdProductConvWrInventory.removeAll(productConversion.getID(), false);
            genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionWearerInventories());
            
            pdProductConversionCPL.removeAll(productConversion.getID(), false);
            genericStoreAll(productConversion.getID(), productConversion.getAllProductConversionCPLs());
        }
    }
    
    /**
     * Runs before the header and sub-lines are written, because both helpers read the lines as
     * currently stored to learn the old destinations. Once actionsAfterStorePO has stored the new
     * lines, the old values would no longer be there to compare.
     */
    @Override
    protected void actionsBeforeStorePO(ProductConversion obj) throws ServerArchipelException {
        // update all foreign keys referring to the old "destination size/finishing method" if they have 
        // the same value as the old, and replace them with the new "destination size/finishing method"
        
        ProductConversion productConversion = obj;
        // Only status 1 triggers the cascade into dependent tables. Any other status stores the
        // conversion without touching product lists, wearer inventories, distribution-point lists
        // or delivery variations.
        if (productConversion.getStatus() == 1) {
            actionsBeforeStoreForPCSizes(productConversion);
            actionsBeforeStoreForPCFinishingMethods(productConversion);
        }
    }

    /**
     * @param productConversion
     */
    private void actionsBeforeStoreForPCSizes(ProductConversion productConversion) throws ServerArchipelException {
        ProductConversionSize pcs = null;
        // Keyed by source size id. Because a HashMap keeps only the last value per key, a
        // duplicate source size in the new list leaves the destination of the later line.
        HashMap<Long, Long> mapProductConversionSizes = new HashMap<Long, Long>();
        Iterator it = null;
        
        List newPcs = productConversion.getAllProductConversionSizes();
        // A null list leaves the map empty. Every stored line must have its source size in the new
        // list, because the lookup in the loop unboxes the map value and a missing key raises a
        // NullPointerException there.
        if (newPcs != null) {
            // map containing: (source size def id, destination size def id)
            it = newPcs.iterator();
            while (it.hasNext()) {
                pcs = (ProductConversionSize) it.next();
                mapProductConversionSizes.put(pcs.getSourceSizeDefinition().getID(), 
                        pcs.getDestinationSizeDefinition().getID());
            }
        }
        
        // Stored lines are loaded by conversion id. When this returns null, nothing below runs and
        // no dependent row is touched.
        List existingPcs = genericLoadAll(productConversion.getID(), ProductConversionSize.class);
        if (existingPcs != null) {
            // check if sizeStar is a source size for a line
            long sizeStarId = pdSizeDefinition.getSizeStarID();
            // The loop ends at the first stored line whose source size equals the size-star id, so
            // hasSizeStar only records whether such a line exists.
            boolean hasSizeStar = false;
            it = existingPcs.iterator();
            while(!hasSizeStar && it.hasNext()) {
                pcs = (ProductConversionSize) it.next();
                hasSizeStar = (pcs.getSourceSizeDefinition().getID() == sizeStarId);
            }
            
            // correct the plpc's and wrinventories - only the affected records - the ones where the size 
            // has changed
            
            // 1) update the destination plpc size
            // 2) update wearer inventory (when product conversion applies on wearer inventory level) or 
            //    phase out cpl's (when product conversion applies on phase out cpl level)
            //    2.1) for each wearer inventory involved in the conversion we must check if there is 
            //         already a setup between this wearer inventory and a phase out wi created for the 
            //         new "destination size/finishing method". If the setup exists we shouldn't update 
            //         this wearer inventory's size
            //    2.2) for each phase out cpl involved in the conversion we must also update the 
            //         deliveryvariations
            //    in case of product conversion applied on phase out cpl level the filter is made based on 
            //    initial old destination size/finishing method (the one that should be replaced)
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            PreparedStatement stmt2 = null;
            PreparedStatement stmt3 = null;
            ResultSet rs = null;
            
            try {
                // Bind order: new destination size, user, timestamp, conversion id, source size,
                // old destination size. The sub-select picks the destination plpc of the
                // conversion line whose source plpc has the source size and whose destination plpc
                // still has the old size, so an already-updated plpc is not matched twice.
                String sqlStatement = 
                    "UPDATE productlistpercustomer plpc " +
                    "SET plpc.sizedefinition_id = ?, plpc.systemuser_id = ?, plpc.timestamp = ? \n" +
                    "WHERE plpc.productlistpercustomer_id = (SELECT pcl.destinationplpc_id \n" +
                    "                                        FROM productconversionline pcl, productlistpercustomer splpc, productlistpercustomer dplpc \n" +
                    "                                        WHERE pcl.productconversion_id = ? " +
                    "                                              AND pcl.sourceplpc_id = splpc.productlistpercustomer_id \n" +
                    "                                              AND splpc.sizedefinition_id = ? \n" +
                    "                                              AND pcl.destinationplpc_id = dplpc.productlistpercustomer_id \n" +
                    "                                              AND dplpc.sizedefinition_id = ?) ";
                stmt = con.prepareStatement(sqlStatement);
                
                // Category 0 updates wearer inventory rows linked through phaseoutwearerinventory
                // to this size line. Any other category prepares two statements, one for
                // distribution-point lists and one for delivery variations.
                if (productConversion.getProductCategory() == 0) {
                    sqlStatement = 
                        "UPDATE wearerinventory wi \n" + 
                        "SET wi.sizedefinition_id = ?, wi.systemuser_id = ?, wi.timestamp = ?\n" + 
                        "WHERE wi.wearerinventory_id IN (SELECT pow.phaseinwearerinventory_id " +
                        "FROM phaseoutwearerinventory pow " +
                        "WHERE pow.productconversionsize_id = ?) \n";
                    
                    // check if sizeStar is a source size for a line, and if it is, we must make sure we 
                    // do not update the size of those wi's which were product converted to a different size
                    if (hasSizeStar) {
                        // With a size-star source line present, phase-in items whose phase-out
                        // item has its own productconvwrinventory row are excluded, so their
                        // individually chosen size is kept.
                        sqlStatement +=
                            "      AND NOT EXISTS (SELECT 1 FROM productconvwrinventory pcw, phaseoutwearerinventory pow \n" + 
                            "                      WHERE pcw.wearerinventory_id = pow.phaseoutwearerinventory_id \n" + 
                            "                            AND pow.phaseinwearerinventory_id = wi.wearerinventory_id) ";
                    }
                    
                    stmt2 = con.prepareStatement(sqlStatement);
                } else {
                    // Distribution-point rows are filtered by the old destination size and by the
                    // phase-in lists of this conversion's phase-out CPLs. A list already holding a
                    // different size is left unchanged.
                    sqlStatement = 
                        "UPDATE productlistperdistribpoint pldp\n" + 
                        "   SET pldp.sizedefinition_id = ?,\n" + 
                        "       pldp.systemuser_id     = ?,\n" + 
                        "       pldp.timestamp         = ?\n" + 
                        " WHERE pldp.sizedefinition_id = ?\n" + 
                        "   AND pldp.productlistperdistribpoint_id IN\n" + 
                        "       (SELECT pocpl.phaseinpldp_id\n" + 
                        "          FROM phaseoutcpl pocpl, productconversioncpl pccpl\n" + 
                        "         WHERE pocpl.phaseoutpldp_id = pccpl.productlistperdistribpoint_id\n" + 
                        "           AND pccpl.productconversion_id = ?)";
                    stmt2 = con.prepareStatement(sqlStatement);
                    
                    // Only delivery variations with processed = 'N' that belong to this
                    // conversion's CPLs and still carry the old size are moved to the new size.
                    sqlStatement = 
                        "UPDATE deliveryvariations dv\n" + 
                        "   SET dv.sizedefinition_id = ?,\n" + 
                        "       dv.systemuser_id     = ?,\n" + 
                        "       dv.timestamp         = ?\n" + 
                        " WHERE dv.sizedefinition_id = ?\n" + 
                        "   AND dv.processed = 'N'\n" + 
                        "   AND dv.productconversioncpl_id IN\n" + 
                        "       (SELECT pccpl.productconversioncpl_id\n" + 
                        "          FROM productconversioncpl pccpl\n" +
                        "         WHERE pccpl.productconversion_id = ?)";
                    stmt3 = con.prepareStatement(sqlStatement);
                }
                
                // The stored lines drive the loop, so a size line that exists only in the new list
                // triggers no cascade here.
                it = existingPcs.iterator();
                while(it.hasNext()) {
                    pcs = (ProductConversionSize) it.next();
                    
                    long oldDestinationSizeId = pcs.getDestinationSizeDefinition().getID();
                    // The destination id is taken from the map built from the new list. Example:
                    // stored 12→30 and map {12→31} give old 30 and new 31.
                    long newDestinationSizeId = mapProductConversionSizes.get(pcs.getSourceSizeDefinition().getID()).longValue();
                    
                    // Equal ids mean the destination did not change, and none of the three
                    // statements runs for this line.
                    if (oldDestinationSizeId != newDestinationSizeId) {
                        // update plpc
                        try {
                            int idx = 1;
                            stmt.clearParameters();
                            // clearParameters runs before each rebinding, so values from the
                            // previous line cannot remain in a slot this line leaves unset.
                            stmt.setLong(idx++, newDestinationSizeId);
                            stmt.setLong(idx++, getSysUserID());
                            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                            stmt.setLong(idx++, pcs.getProductConversion().getID());
                            stmt.setLong(idx++, pcs.getSourceSizeDefinition().getID());
                            stmt.setLong(idx++, pcs.getDestinationSizeDefinition().getID());
                            // The row count is not checked, so a line that matches no plpc simply
                            // changes nothing.
                            stmt.executeUpdate();
                        } catch (SQLException e) {
                            // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                            if (e.getErrorCode() != -1 &&
                                e.getErrorCode() != 1) {
                                DbUtils.close(stmt);
                                if (stmt2 != null) stmt2.close();
                                if (stmt3 != null) stmt3.close();
                                throw e;
                            }
                        }
                        
                        // update wearer inventory/phase out cpl
                        try {
                            int idx = 1;
                            stmt2.clearParameters();
                            stmt2.setLong(idx++, newDestinationSizeId);
                            stmt2.setLong(idx++, getSysUserID());
                            stmt2.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                            // Category 0 binds the size line id as the fourth parameter. The other
                            // category binds the old size and the conversion id, matching the two
                            // placeholders of the distribution-point statement.
                            if (productConversion.getProductCategory() == 0) {
                                stmt2.setLong(idx++, pcs.getID());
                            } else {
                                stmt2.setLong(idx++, oldDestinationSizeId);
                                stmt2.setLong(idx++, pcs.getProductConversion().getID());
                            }
                            stmt2.executeUpdate();
                        } catch (SQLException e) {
                            // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                            if (e.getErrorCode() != -1 &&
                                e.getErrorCode() != 1) {
                                DbUtils.close(stmt);
                                if (stmt2 != null) stmt2.close();
                                if (stmt3 != null) stmt3.close();
                                throw e;
                            }
                        }
                        
                        // update deliveryvariations
                        if (productConversion.getProductCategory() != 0) {
                            // stmt3 is prepared only for a category other than 0, and this guard
                            // uses the same test, so stmt3 is never used while null.
                            try {
                                int idx = 1;
                                stmt3.clearParameters();
                                stmt3.setLong(idx++, newDestinationSizeId);
                                stmt3.setLong(idx++, getSysUserID());
                                stmt3.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                                stmt3.setLong(idx++, oldDestinationSizeId);
                                stmt3.setLong(idx++, pcs.getProductConversion().getID());
                                stmt3.executeUpdate();
                            } catch (SQLException e) {
                                // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                                if (e.getErrorCode() != -1 &&
                                    e.getErrorCode() != 1) {
                                    DbUtils.close(stmt);
                                    if (stmt2 != null) stmt2.close();
                                    if (stmt3 != null) stmt3.close();
                                    throw e;
                                }
                            }
                        }
                    }
                } // while it.hasNext()
            } catch(Exception e) {
                // Any other exception, including a prepare failure or an SQLException rethrown
                // from an inner block, ends the loop and goes to ExceptionHandlerServer.handle.
                // Lines after the failing one are then not processed.
                ExceptionHandlerServer.handle(e);
            } finally {
                // The result set is always null here and is closed only for symmetry with the
                // other methods. The statements may already have been closed by an inner catch
                // before being closed again here.
                try { DbUtils.close(rs, stmt); if (stmt2 != null) stmt2.close(); if (stmt3 != null) stmt3.close(); }
                catch(Exception e) { ExceptionHandlerServer.handle(e); }
            }
        }
    }

    /**
     * @param productConversion
     */
    private void actionsBeforeStoreForPCFinishingMethods(ProductConversion productConversion) throws ServerArchipelException {
        // Same cascade as for sizes, keyed by finishing method. Each stored line is matched to the
        // new line with the same source finishing method, and dependent rows still holding the old
        // destination finishing method are moved to the new one. Example: stored 5→8, new 5→9;
        // plpc, wearer inventory or distribution-point rows and unprocessed delivery variations
        // with 8 are set to 9.
        ProductConversionFM pcfm = null;
        HashMap<Long, Long> mapProductConversionFMs = new HashMap<Long, Long>();
        Iterator it = null;
        
        List newPcFM = productConversion.getAllProductConversionFMs();
        if (newPcFM != null) {
            // map containing: (source finishing method id, destination finishing method id)
            it = newPcFM.iterator();
            while (it.hasNext()) {
                pcfm = (ProductConversionFM) it.next();                
                mapProductConversionFMs.put(pcfm.getSourceFM().getID(), pcfm.getDestinationFM().getID());
            }
        }
        
        // As in the size case, every stored source finishing method must appear in the new list,
        // or the unboxing in the loop fails with a NullPointerException.
        List existingPcFM = genericLoadAll(productConversion.getID(), ProductConversionFM.class);
        if (existingPcFM != null) {
            // correct the plpc's and wrinventories - only the affected records - the ones where the 
            // finishing method has changed
            // 
            // 1) update the destination plpc finishing method
            // 2) update wearer inventory (when product conversion applies on wearer inventory level) or 
            //    phase out cpl's (when product conversion applies on phase out cpl level)
            // the affected records will be updated based on their finishing method
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            PreparedStatement stmt2 = null;
            PreparedStatement stmt3 = null;
            ResultSet rs = null;
            
            try {
                // Bind order: new finishing method, user, timestamp, conversion id, source
                // finishing method, old destination finishing method. It works like the size
                // statement, with finishingmethod_id in place of sizedefinition_id.
                String sqlStatement = 
                    "UPDATE productlistpercustomer plpc\n" +
                    "   SET plpc.finishingmethod_id = ?,\n" +
                    "       plpc.systemuser_id = ?,\n" +
                    "       plpc.timestamp = ? \n" +
                    "WHERE plpc.productlistpercustomer_id = (SELECT pcl.destinationplpc_id \n" +
                    "                                          FROM productconversionline pcl,\n" + 
                    "                                               productlistpercustomer splpc,\n" +
                    "                                               productlistpercustomer dplpc \n" +
                    "                                         WHERE pcl.productconversion_id = ? " +
                    "                                           AND pcl.sourceplpc_id = splpc.productlistpercustomer_id \n" +
                    "                                           AND splpc.finishingmethod_id = ? \n" +
                    "                                           AND pcl.destinationplpc_id = dplpc.productlistpercustomer_id \n" +
                    "                                           AND dplpc.finishingmethod_id = ?) ";
                stmt = con.prepareStatement(sqlStatement);
                
                // Unlike the size variant, this filters wearer inventories by their current
                // finishing method and reaches them through every size line of the conversion.
                // Only items still having the old finishing method change.
                if (productConversion.getProductCategory() == 0) {
                    sqlStatement = 
                        "UPDATE wearerinventory wi \n" + 
                        "   SET wi.finishingmethod_id = ?,\n" +
                        "       wi.systemuser_id = ?,\n" +
                        "       wi.timestamp = ?\n" +
                        "WHERE wi.finishingmethod_id = ?\n" +
                        "  AND wi.wearerinventory_id IN\n" +
                        "     (SELECT pow.phaseinwearerinventory_id\n" +
                        "        FROM phaseoutwearerinventory pow,\n" +
                        "             productconversionsize pcs\n" +
                        "       WHERE pow.productconversionsize_id = pcs.productconversionsize_id\n" +
                        "         AND pcs.productconversion_id = ?)";
                    stmt2 = con.prepareStatement(sqlStatement);
                } else {
                    // Distribution-point rows of this conversion's phase-in CPL lists that still
                    // carry the old finishing method are updated.
                    sqlStatement = 
                        "UPDATE productlistperdistribpoint pldp\n" + 
                        "   SET pldp.finishingmethod_id = ?,\n" + 
                        "       pldp.systemuser_id     = ?,\n" + 
                        "       pldp.timestamp         = ?\n" + 
                        " WHERE pldp.finishingmethod_id = ?\n" + 
                        "   AND pldp.productlistperdistribpoint_id IN\n" + 
                        "       (SELECT pocpl.phaseinpldp_id\n" + 
                        "          FROM phaseoutcpl pocpl, productconversioncpl pccpl\n" + 
                        "         WHERE pocpl.phaseoutpldp_id = pccpl.productlistperdistribpoint_id\n" + 
                        "           AND pccpl.productconversion_id = ?)";
                    stmt2 = con.prepareStatement(sqlStatement);
                    // Delivery variations are touched only while processed = 'N' and only for this
                    // conversion's CPLs.
                    sqlStatement =
                    "UPDATE deliveryvariations dv\n" + 
                    "   SET dv.finishingmethod_id = ?,\n" + 
                    "       dv.systemuser_id     = ?,\n" + 
                    "       dv.timestamp         = ?\n" + 
                    " WHERE dv.finishingmethod_id = ?\n" + 
                    "   AND dv.processed = 'N'\n" + 
                    "   AND dv.productconversioncpl_id IN\n" + 
                    "       (SELECT pccpl.productconversioncpl_id\n" + 
                    "          FROM productconversioncpl pccpl\n" + 
                    "         WHERE pccpl.productconversion_id = ?)";
                    stmt3 = con.prepareStatement(sqlStatement);
                }
                
                // The loop is driven by the stored finishing-method lines. A line whose
                // destination did not change issues no update.
                it = existingPcFM.iterator();
                while(it.hasNext()) {
                    pcfm = (ProductConversionFM) it.next();
                    
                    long oldDestinationFMId = pcfm.getDestinationFM().getID();
                    long newDestinationFMId = mapProductConversionFMs.get(pcfm.getSourceFM().getID()).longValue();
                    
                    if (oldDestinationFMId != newDestinationFMId) {
                        // update plpc
                        try {
                            int idx = 1;
                            stmt.clearParameters();
                            stmt.setLong(idx++, newDestinationFMId);
                            stmt.setLong(idx++, getSysUserID());
                            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                            stmt.setLong(idx++, pcfm.getProductConversion().getID());
                            stmt.setLong(idx++, pcfm.getSourceFM().getID());
                            stmt.setLong(idx++, pcfm.getDestinationFM().getID());
                            stmt.executeUpdate();
                        } catch(SQLException e) {
                            // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                            if (e.getErrorCode() != -1 &&
                                e.getErrorCode() != 1) {
                                DbUtils.close(stmt);
                                if (stmt2 != null) stmt2.close();
                                if (stmt3 != null) stmt3.close();
                                throw e;
                            }
                        }
                        
                        // update wearer inventory/phaseout cpl
                        try {
                            int idx = 1;
                            stmt2.clearParameters();
                            stmt2.setLong(idx++, newDestinationFMId);
                            stmt2.setLong(idx++, getSysUserID());
                            stmt2.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                            // Both category branches take the same parameter list here: the old
                            // finishing method followed by the conversion id.
                            stmt2.setLong(idx++, oldDestinationFMId);
                            stmt2.setLong(idx++, pcfm.getProductConversion().getID());
                            stmt2.executeUpdate();
                        } catch(SQLException e) {
                            // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                            if (e.getErrorCode() != -1 &&
                                e.getErrorCode() != 1) {
                                DbUtils.close(stmt);
                                if (stmt2 != null) stmt2.close();
                                if (stmt3 != null) stmt3.close();
                                throw e;
                            }
                        }
                        
                        // update deliveryvariations
                        if (productConversion.getProductCategory() != 0) {
                            try {
                                int idx = 1;
                                stmt3.clearParameters();
                                stmt3.setLong(idx++, newDestinationFMId);
                                stmt3.setLong(idx++, getSysUserID());
                                stmt3.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                                stmt3.setLong(idx++, oldDestinationFMId);
                                stmt3.setLong(idx++, pcfm.getProductConversion().getID());
                                stmt3.executeUpdate();
                            } catch(SQLException e) {
                                // error codes -1 and 1 are ignored; any other error closes the statements and is rethrown
                                if (e.getErrorCode() != -1 &&
                                    e.getErrorCode() != 1) {
                                    DbUtils.close(stmt);
                                    if (stmt2 != null) stmt2.close();
                                    if (stmt3 != null) stmt3.close();
                                    throw e;
                                }
                            }
                        }
                    }
                } // end while it.hasNext()
            } catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try { DbUtils.close(rs, stmt); if (stmt2 != null) stmt2.close(); if (stmt3 != null) stmt3.close(); }
                catch(Exception e) { ExceptionHandlerServer.handle(e); }
            }
        }
    }
    
    /**
     * Lists conversions with source and destination product codes and descriptions, and the code
     * and description of both size types, for the session language. The language id fills the four
     * description sub-selects, and the criteria clause is appended after them.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            // Joins each conversion to both products and to both size types, so a conversion whose
            // product has no size type row is not returned.
            String sqlStatement =
                "  select pc.productconversion_id,        " +
                "         pc.sourceproduct_id,        " +
                "         pc.startdate,        " +
                "         pc.status,        " +
                "         pc.systemuser_id,        " +
                "         pc.timestamp,        " +
                "         pc.customer_link_id,        " +
                "         pc.customerselection,        " +
                "         pc.destinationproduct_id,        " +
                "         p1.code, " + 
                PersistenceDelegate.getCFsDescriptionSubSelect("p1.product_id", "product", "?") + "," +
                "         p2.code, " + 
                PersistenceDelegate.getCFsDescriptionSubSelect("p2.product_id", "product", "?") + ", " +
                "\t\t\t\t\ts1.sizetype_id," + 
                "         s1.code, " + 
                PersistenceDelegate.getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") + "," +
                "         s2.sizetype_id," +
                "         s2.code, " +  
                PersistenceDelegate.getCFsDescriptionSubSelect("s2.sizetype_id", "sizetype", "?") + 
                "        , pc.destinationemblemtemplate_id " +
                "         , pc.productcategory " +
                "    from productconversion pc, product p1, product p2, sizetype s1, sizetype s2 " +
                "   where p1.product_id = pc.sourceproduct_id " +
                "     and p2.product_id = pc.destinationproduct_id " +
                "     and s1.sizetype_id = p1.sizetype_id " +
                "     and s2.sizetype_id = p2.sizetype_id ";
            
            // A null clause adds nothing, and the bind step for criteria is then skipped.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)  { 
                sqlStatement = sqlStatement.concat(" AND " +sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The four language binds fill the placeholders of the four getCFsDescriptionSubSelect
            // calls in select-list order. The criteria values therefore start at index 5.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            
            if (sqlWhere != null)  doBindVariables(idx, stmt, sc); 
            
            rs = stmt.executeQuery();
            
            long emblemTemplateId = -1;
            
            // The driver's fetch size is used only as the initial capacity, and the list grows as
            // rows arrive.
            al = new ArrayList(rs.getFetchSize()); 
            while (rs.next()) {
                int index = 1;
                // Columns are read strictly in select order, 21 in all. Adding a column in the SQL
                // requires the same position shift here.
                ProductConversion productconversion = new ProductConversion(rs.getLong(index++));
                productconversion.setSourceProduct(new Product(rs.getLong(index++)));
                productconversion.setStartDate(rs.getDate(index++));
                productconversion.setStatus(rs.getInt(index++));
                productconversion.setSystemUserID(rs.getLong(index++));
                productconversion.setTimestamp(rs.getTimestamp(index++));
                productconversion.setCustomer(new Customer(rs.getLong(index++)));
                productconversion.setCustomerSelection(rs.getInt(index++));
                productconversion.setDestinationProduct(new Product(rs.getLong(index++)));
                productconversion.getSourceProduct().setCode(rs.getString(index++));
                productconversion.getSourceProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(index++)));
                productconversion.getDestinationProduct().setCode(rs.getString(index++));
                productconversion.getDestinationProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(index++)));
                
                // source and destination size types
                SizeType st = new SizeType(rs.getLong(index++));
                st.setCode(rs.getString(index++));
                st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                productconversion.getSourceProduct().setSizeType(st);
                
                st = new SizeType(rs.getLong(index++));
                st.setCode(rs.getString(index++));
                st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                productconversion.getDestinationProduct().setSizeType(st);
                
                // emblem template
                emblemTemplateId = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull decides. Without a template id the
                // field stays unset on the freshly built object.
                if (!rs.wasNull()) productconversion.setDestinationEmblemTemplate(new EmblemTemplate(emblemTemplateId));
                
                productconversion.setProductCategory(rs.getInt(index++));
                
                al.add(productconversion);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            try { DbUtils.close(rs, stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
        }
        return al;
    }
    
    /**
     * Loads the destination product and start date into the given product conversions (keyed by id).
     * @param allProdConv Map
     * @return   ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList loadInfoForAllProdConversions(HashMap allProdConv) throws ServerArchipelException{
        // Fills the conversions passed in the map in place: destination product id and code, start
        // date, and fresh empty size and finishing-method lists. The ids are taken from the map's
        // values and bound into an IN list sized to the map.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement =
                "  select pc.productconversion_id, " +
                "\t\t\t\t\tprod_dest.product_id, " +
                "\t\t\t\t\tprod_dest.code, " +
                "\t\t\t\t\tpc.startdate " +
                "    from productconversion pc, product prod_dest" +
                "   where prod_dest.product_id = pc.destinationproduct_id " +
                "     and pc.productconversion_id in ("+getParams(allProdConv.size())+")"; 
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The placeholders are filled in the iteration order of the map's values. Order does
            // not matter for an IN list, but the count must equal allProdConv.size().
            for (Iterator it = allProdConv.values().iterator(); it.hasNext();) {
                ProductConversion pc = (ProductConversion)it.next();
                stmt.setLong(idx++, pc.getID());
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize()); 
            while (rs.next()) {
                int index = 1;
                // The key is looked up as a Long, since rs.getLong is boxed, so the map must be
                // keyed by Long ids. A key of another type finds nothing, and the next line then
                // throws.
                ProductConversion pc = (ProductConversion)allProdConv.get(rs.getLong(index++));

                pc.setDestinationProduct(new Product(rs.getLong(index++)));
                pc.getDestinationProduct().setCode(rs.getString(index++));
                pc.setStartDate(rs.getDate(index++));

                // Replacing the lists with empty ones discards any size or finishing-method lines
                // the objects held before this call.
                pc.setAllProductConversionSizes(new ArrayList());
                pc.setAllProductConversionFMs(new ArrayList());
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            try { DbUtils.close(rs, stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty (String property){
        // Maps the criteria property names STATUS, CUSTOMERLINK and CUSTOMERSELECTION to qualified
        // PC columns. The comparison is case-sensitive, so "status" throws an
        // IllegalArgumentException, and a null property fails on equals.
        if(property.equals("STATUS"))
            return "PC.STATUS";
        if(property.equals("CUSTOMERLINK"))
            return "PC.CUSTOMER_LINK_ID";
        if(property.equals("CUSTOMERSELECTION"))
            return "PC.CUSTOMERSELECTION";
        else
            throw new IllegalArgumentException("Wrong property : "+ property);
    }    

    /*
     * load object info in the given statement 
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ProductConversion po) throws Exception{
        // Fills an existing object from the LOAD statement. Column 1 is the conversion id, which
        // the object already has.
        ProductConversion productconversion = po;
        ResultSet rs = null;
        
        try{
            int index = 1;
            // After binding the id at index 1, the variable index holds 2, so reading starts at
            // column 2 (SOURCEPRODUCT_ID) and skips the id column.
            stmt.setLong(index++, productconversion.getID());
            rs = stmt.executeQuery();
            // A missing row raises an SQLException with vendor code 1403 instead of leaving the
            // object partly filled.
            if (!rs.next()) throw new SQLException("","",1403);
            
            productconversion.setSourceProduct(new Product(rs.getLong(index++)));
            productconversion.setStartDate(rs.getDate(index++));
            productconversion.setStatus(rs.getInt(index++));
            productconversion.setSystemUserID(rs.getLong(index++));
            productconversion.setTimestamp(rs.getTimestamp(index++));
            productconversion.setCustomer(new Customer(rs.getLong(index++)));
            productconversion.setCustomerSelection(rs.getInt(index++));
            productconversion.setDestinationProduct(new Product(rs.getLong(index++)));
            
            long emblemTemplateId = rs.getLong(index++);
            // A null template is set explicitly, so reloading an object whose row no longer has a
            // template clears the stale value.
            if (!rs.wasNull()) productconversion.setDestinationEmblemTemplate(new EmblemTemplate(emblemTemplateId));
            else productconversion.setDestinationEmblemTemplate(null);
            
            productconversion.setProductCategory(rs.getInt(index++));
            
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(ProductConversion po) throws ServerArchipelException{
        // Loads the four kinds of sub-lines for the conversion id. It then completes the
        // referenced source product, destination product and emblem template through
        // genericLoadInfo when they are present.
        ProductConversion productConversion = po;
        
        productConversion.setAllProductConversionSizes(genericLoadAll(productConversion.getID(), ProductConversionSize.class));
        productConversion.setAllProductConversionFMs(genericLoadAll(productConversion.getID(), ProductConversionFM.class));
        productConversion.setAllProductConversionWearerInventories(pdProductConvWrInventory.loadAllIncludingWearerDetails(productConversion));
        productConversion.setAllProductConversionCPLs(pdProductConversionCPL.loadAllForPCCPLGrid(productConversion));
        
        // The product and template checks matter because loadInfo sets the template to null when
        // the column is null.
        if (productConversion.getSourceProduct() != null) {
            genericLoadInfo(productConversion.getSourceProduct());
        }
        if (productConversion.getDestinationProduct() != null) {
            genericLoadInfo(productConversion.getDestinationProduct());
        }
        if (productConversion.getDestinationEmblemTemplate() != null) {
            genericLoadInfo(productConversion.getDestinationEmblemTemplate());
        }
    }
    
    /**
     * designed only for create or store operations
     * if the flag "createOperation" is set on false, no create operation will be performed
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        // Shared by create and store, which differ only in the leading id placeholder, the
        // trailing WHERE id and the row-count check. On create the returned value is the new id;
        // on store it is 0.
        long id = 0;
        int index = 1;
        ProductConversion productconversion = (ProductConversion)po;
        
        if(createOperation){
            try {
                // A failure to draw the next id is wrapped in an SQLException with the localized
                // message, and the id stays unset.
                id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
            }
            productconversion.setID(id);
            // The new id goes to placeholder 1 and index moves to 2. Example: create binds indexes
            // 1 to 11 in insert column order, while store binds 1 to 10 for the SET list and 11
            // for the WHERE.
            stmt.setLong      (1, productconversion.getID());
            index++;
        }
        
        // The source product, customer and destination product must be set, since their ids are
        // read without a null check.
        stmt.setLong      (index++, productconversion.getSourceProduct().getID());
        stmt.setDate      (index++, productconversion.getStartDate());
        stmt.setInt       (index++, productconversion.getStatus());
        stmt.setLong      (index++, sysUserID);
        // The timestamp is the current server time rather than the value the object holds.
        stmt.setTimestamp (index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong      (index++, productconversion.getCustomer().getID());
        stmt.setInt       (index++, productconversion.getCustomerSelection());
        stmt.setLong      (index++, productconversion.getDestinationProduct().getID());
        // A missing emblem template is written as NUMERIC NULL, so the column count stays the same
        // in both statements.
        if (productconversion.getDestinationEmblemTemplate() != null) stmt.setLong(index++, productconversion.getDestinationEmblemTemplate().getID());
        else stmt.setNull(index++, Types.NUMERIC);
        stmt.setInt(index++, productconversion.getProductCategory());
        
        // The id for the WHERE clause comes from po.getID(), which matches the object being
        // stored.
        if(!createOperation) stmt.setLong(index++, po.getID());
            
        int rows = stmt.executeUpdate();
        
        // An update that touches no row raises an SQLException with vendor code 1403; a create
        // does not check the count.
        if(!createOperation && rows == 0)
           throw new SQLException("","",1403);
       
        return id;
    }
    
    /**
     * Deletes every conversion with status 0, for all customers. Failures are only logged through
     * handleWithLogOnly, so the caller gets no error.
     */
    public void deleteNewConversions() throws ServerArchipelException{
       
      Connection conn = Transaction.getConnection();
      PreparedStatement stmt = null;
      
      try{
          String queryStr = " delete "+
                "   from productconversion pc "+
                "  where pc.status = ? ";
         stmt = conn.prepareStatement(queryStr);
         stmt.setLong(1, 0L);
         stmt.executeUpdate();
         stmt.close();
      }catch(Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
      }finally{
        try { DbUtils.close(stmt); } catch(Exception e){ ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName()); }
      }  
    } 
    
    /**
     * Delegates with createOperation = true, so a new id is drawn and assigned to the object.
     */
    @Override
    public long create(PreparedStatement stmt, ProductConversion po, long sysUserID) throws Exception{
        return createOrStore(stmt, po, sysUserID, true);
    }
    
    /**
     * Delegates with createOperation = false; the id drawn for create is not touched.
     */
    @Override
    public void store(PreparedStatement stmt, ProductConversion po, long sysUserID) throws Exception{
        createOrStore(stmt, po, sysUserID, false);
    }
    
    // SQL Statements
    private static String getSQLSelectAll() {
        // Selects the header columns joined to the source product for its code. PRODUCTCATEGORY is
        // not among the columns.
        return
            " select PC.PRODUCTCONVERSION_ID," + 
            " PC.SOURCEPRODUCT_ID," + 
            " PC.STARTDATE," + 
            " PC.STATUS," + 
            " PC.SYSTEMUSER_ID," + 
            " PC.TIMESTAMP, " + 
            " PC.CUSTOMER_LINK_ID," + 
            " PC.CUSTOMERSELECTION," + 
            " PC.DESTINATIONPRODUCT_ID" +
            ", PC.DESTINATIONEMBLEMTEMPLATE_ID " +
            " , SPROD.CODE " + 
            " from PRODUCTCONVERSION PC, PRODUCT SPROD " +
            " where PC.SOURCEPRODUCT_ID = SPROD.PRODUCT_ID ";
    }
    
    // the column order is the one read by loadInfo
    private static String getSQLSelectOneRecord() {
        // Eleven columns, matching the eleven reads in loadInfo, with the id as the only
        // placeholder.
        return
            " select PRODUCTCONVERSION_ID," + 
            " SOURCEPRODUCT_ID," + 
            " STARTDATE," + 
            " STATUS," + 
            " SYSTEMUSER_ID," + 
            " TIMESTAMP, " + 
            " CUSTOMER_LINK_ID," + 
            " CUSTOMERSELECTION," + 
            " DESTINATIONPRODUCT_ID" + 
            ", DESTINATIONEMBLEMTEMPLATE_ID " +
            ", PRODUCTCATEGORY " +
            " from PRODUCTCONVERSION " +
            " where PRODUCTCONVERSION_ID = ? ";
    }
    
    private static String getSQLInsert() {
        // getParams(11) must produce as many placeholders as the eleven listed columns.
        // createOrStore binds them in this order on create.
        return
            " insert into PRODUCTCONVERSION  (PRODUCTCONVERSION_ID," +
            " SOURCEPRODUCT_ID," +
            " STARTDATE," +
            " STATUS," +
            " SYSTEMUSER_ID," +
            " TIMESTAMP, " +
            " CUSTOMER_LINK_ID," +
            " CUSTOMERSELECTION," +
            " DESTINATIONPRODUCT_ID" +
            ", DESTINATIONEMBLEMTEMPLATE_ID " +
            ", PRODUCTCATEGORY) " +
            " values ( " + getParams(11) + " )";
    }
    
    private static String getSQLUpdate() {
        // Ten SET placeholders followed by the id in the WHERE, which is the layout createOrStore
        // expects when createOperation is false.
        return
            " update PRODUCTCONVERSION  set  SOURCEPRODUCT_ID = ?," + 
            " STARTDATE = ?," + 
            " STATUS = ?," + 
            " SYSTEMUSER_ID = ?," + 
            " TIMESTAMP = ?, " + 
            " CUSTOMER_LINK_ID = ?," + 
            " CUSTOMERSELECTION = ?," + 
            " DESTINATIONPRODUCT_ID = ?" +
            ", DESTINATIONEMBLEMTEMPLATE_ID = ? " +
            ", PRODUCTCATEGORY = ? " +
            " where PRODUCTCONVERSION_ID = ? ";
    }
    
    private static String getSQLDelete() {
        // Removes only the header row by id; sub-line tables are not named in this statement.
        return
            " delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? ";
    }
    
    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row while reading the user and timestamp.
        return
            " select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? for update ";
    }
    
    
    private static String getWriteCustomersProductConversionWizardSQL() {
        // Eleven placeholders in the order bound by writeCustomersProductConversionWizard: id,
        // customer, filter, processed flag, job run, source product, source size, destination
        // product, destination size, user, timestamp.
        return
            "insert into CUSTOMERPRODUCTCONVERSION " +
            " (CUSTOMERPRODUCTCONVERSION_ID, " + 
            "  CUSTOMER_ID, " + 
            "  FILTERON, " +
            "  PROCESSED, " + 
            "  JOBRUN_ID, " + 
            "  SOURCEPRODUCT_ID, " + 
            "  SOURCESIZE_ID, " + 
            "  DESTINATIONPRODUCT_ID, " + 
            "  DESTINATIONSIZE_ID, " +
            "  SYSTEMUSER_ID, " +
            "  timestamp)" +
            "values (" + getParams(11) +")";
    }
    
    
    /**
     * Method that returns all prices for the given parameters:
     * @param int priceType: 1 - washprice, 2 - rentprice, 3 - replacementprice, 4 - salesprice
     * @param long plpcId: id of product list per customer needed for priceType = {1, 2} 
     * @param long customerId: id of customer needed for priceType = {3, 4}
     * @param long productId: id of product needed for priceType = {3, 4}
     * @param long sizeId: id of size definition for product needed for priceType = {3, 4}
     * 
     * @return ArrayList (list of GenericPrices called CustomerWashPrice, CustomerRentPrice, CustomerReplacementPrice, CustomerSalesPrice)
     */
    public ArrayList getAllPrices(int priceType, long plpcId, long customerId, long productId, long sizeId) throws ServerArchipelException {
        // Returns the price rows for one price type as new GenericPrice objects. Types 1 and 2 are
        // keyed by plpc id, and types 3 and 4 by customer, product and size. Any other type runs
        // no query and returns an empty list.
        ArrayList result = new ArrayList();
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "";
            GenericPrice gp = null;
            int idx = 1;
            
            // Each case prepares its own statement, reads every matching row and stops at break,
            // so only one statement exists per call.
            switch (priceType) {
                case 1: // wash price
                    sqlStatement = 
                        "SELECT timestamp, systemuser_id, price, startdate, pricetype " +
                        "FROM customerwashprice " +
                        "WHERE productlistpercustomer_id = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, plpcId);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        idx = 1;
                        // Rows are built with id -1 and marked with DB flag 'I'. The table's own
                        // key is not selected, so the objects carry no link to their source rows.
                        gp = new CustomerWashPrice(-1);
                        gp.setTimestamp(rs.getTimestamp(idx++));
                        gp.setSystemUserID(rs.getLong(idx++));
                        gp.setPrice(rs.getDouble(idx++));
                        gp.setStartDate(rs.getDate(idx++));
                        ((CustomerWashPrice) gp).setPriceType(rs.getInt(idx++));
                        gp.setDbFlag('I');
                        
                        result.add(gp);
                    }
                    break;
                case 2: // rent price
                    sqlStatement = 
                        "SELECT timestamp, systemuser_id, price, startdate, changesperweek, typeofrent, invoicefrequencynumber " +
                        "FROM CUSTOMERRENTPRICE " +
                        "WHERE PRODUCTLISTPERCUSTOMER_ID = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, plpcId);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        idx = 1;
                        gp = new CustomerRentPrice(-1);
                        gp.setTimestamp(rs.getTimestamp(idx++));
                        gp.setSystemUserID(rs.getLong(idx++));
                        gp.setPrice(rs.getDouble(idx++));
                        gp.setStartDate(rs.getDate(idx++));
                        ((CustomerRentPrice) gp).setChangesPerWeek(rs.getInt(idx++));   
                        ((CustomerRentPrice) gp).setTypeOfRent(rs.getInt(idx++));   
                        ((CustomerRentPrice) gp).setInvoiceFrequencyNumber(rs.getInt(idx++));
                        gp.setDbFlag('I');
                        
                        result.add(gp);
                    }
                    break;
                case 3: // replacement price
                    sqlStatement = 
                        "SELECT startdate, price, systemuser_id, timestamp " +
                        "FROM CUSTOMERREPLACEMENTPRICE " +
                        "WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, customerId);
                    stmt.setLong(idx++, productId);
                    stmt.setLong(idx++, sizeId);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        idx = 1;
                        // Replacement prices select startdate first, so this case reads the
                        // columns in a different order than the others.
                        gp = new CustomerReplacementPrice(-1);
                        gp.setStartDate(rs.getDate(idx++));
                        gp.setPrice(rs.getDouble(idx++));
                        gp.setSystemUserID(rs.getLong(idx++));
                        gp.setTimestamp(rs.getTimestamp(idx++));
                        ((CustomerReplacementPrice) gp).setCustomerID(customerId);
                        gp.setDbFlag('I');
                        
                        result.add(gp);
                    }
                    break;
                case 4: // sales price
                    sqlStatement = 
                        "SELECT timestamp, systemuser_id, price, startdate " +
                        "FROM CUSTOMERSALESPRICE " +
                        "WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, customerId);
                    stmt.setLong(idx++, productId);
                    stmt.setLong(idx++, sizeId);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        idx = 1;
                        gp = new CustomerSalesPrice(-1);
                        gp.setTimestamp(rs.getTimestamp(idx++));
                        gp.setSystemUserID(rs.getLong(idx++));
                        gp.setPrice(rs.getDouble(idx++));
                        gp.setStartDate(rs.getDate(idx++));
                        ((CustomerSalesPrice) gp).setCustomerID(customerId);
                        gp.setDbFlag('I');
                        
                        result.add(gp);
                    }
                    break;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing here releases the single statement of whichever case ran.
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Method that checks in one table if a customer has a specific size and product for a price.
     * @param String tableToCheck: table in which we should check
     * @param long customerId: customer Id
     * @param long productId: product Id
     * @param long sizeId: size def Id
     * @param boolean checkToExist: if this is true then return the table name when exists a record in the specified table
     *                              if this is false then return the table name when there is no record in the specified table 
     * @return return: the table name in which records are found
     */
    public String checkCustomerPriceForProductSize
    (String tableToCheck, long customerId, long productId, long sizeId, boolean checkToExist) throws ServerArchipelException {
        // Wraps the single table name in a one-element array and returns what the array version
        // returns.
        String[] tablesToCheck = new String[1];
        tablesToCheck[0] = tableToCheck;
        
        return checkCustomerPriceForProductSize(tablesToCheck, customerId, productId, sizeId,checkToExist);
    }
    
    /**
     * Method that checks in one or more tables if a customer has a specific size and product for a price.
     * @param String[] tablesToCheck: array of tables in which we should check
     * @param long customerId: customer Id
     * @param long productId: product Id
     * @param long sizeId: size def Id
     * @param boolean checkToExist: if this is true then return the first table name found with a record in the specified table
     *                              if this is false then return the first table name found without a record in the specified table 
     * @return return: the table name in which a record is not found if checkToExist is false; table name that has a record found
     *                 if checkToExists is true
     */
    public String checkCustomerPriceForProductSize
    (String[] tablesToCheck, long customerId, long productId, long sizeId,boolean checkToExist) throws ServerArchipelException {
        // A null or empty array returns null without opening a statement.
        if (tablesToCheck == null || tablesToCheck.length == 0) return null;
        
        String result = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            for (int i = 0; i < tablesToCheck.length; i++) {
                // The table name is inserted into the SQL text, so each entry must name a table
                // that has a <name>_ID column and CUSTOMER_ID, PRODUCT_ID and SIZEDEFINITION_ID
                // columns.
                String sqlStatement = 
                    "SELECT " + tablesToCheck[i] + "_ID FROM " + tablesToCheck[i] 
                    + " WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerId);
                stmt.setLong(2, productId);
                stmt.setLong(3, sizeId);
                rs = stmt.executeQuery();
                
                // The && short-circuits, so rs.next() is called only in the branch that applies.
                // Example: tables {A, B} with checkToExist false, where A has a row and B has
                // none, returns "B".
                if (!checkToExist && !rs.next()) {
                    return tablesToCheck[i];
                }
                if (checkToExist && rs.next()) {
                    return tablesToCheck[i];
                }
                
                // The statement of a table that produced no answer is closed before the next one
                // is prepared. The finally block closes the last one, including after an early
                // return.
                DbUtils.close(rs, stmt);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Null means no table met the condition, or an error was handled.
        return result;
    }
    
    /**
     * Method that checks in one table if a customer has a specific product list per customer for a price.
     * @param String tableToCheck: table in which we should check
     * @param long plpcId: product list per customer Id
     * @param boolean checkToExist: if this is true then return the table name when exists a record in the specified table
     *                              if this is false then return the table name when there is no record in the specified table 
     * @return return: the table name in which records are found
     */
    public String checkCustomerPriceForPlpc(String tableToCheck, long plpcId, boolean checkToExist) throws ServerArchipelException {
        // Single-table form of the plpc check.
        String[] tablesToCheck = new String[1];
        tablesToCheck[0] = tableToCheck;
        
        return checkCustomerPriceForPlpc(tablesToCheck, plpcId, checkToExist);
    }
    
    /**
     * Method that checks in one or more tables if a customer has a specific product list per customer for a price.
     * @param String[] tablesToCheck: array of tables in which we should check
     * @param long plpcId: product list per customer Id
     * @param boolean checkToExist: if this is true then return the first table name found with a record in the specified table
     *                              if this is false then return the first table name found without a record in the specified table 
     * @return return: the table name in which a record is not found if checkToExist is false; table name that has a record found
     *                 if checkToExists is true
     */
    public String checkCustomerPriceForPlpc(String[] tablesToCheck, long plpcId, boolean checkToExist) throws ServerArchipelException {
        // A null or empty array returns null without touching the database.
        if (tablesToCheck == null || tablesToCheck.length == 0) return null;
        
        String result = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            for (int i = 0; i < tablesToCheck.length; i++) {
                // The table name is written into the SQL, so each entry must have a
                // PRODUCTLISTPERCUSTOMER_ID column.
                String sqlStatement = 
                    "SELECT PRODUCTLISTPERCUSTOMER_ID FROM " + tablesToCheck[i] + 
                    " WHERE PRODUCTLISTPERCUSTOMER_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcId);
                rs = stmt.executeQuery();
                
                // Same rule as the customer version: when checkToExist is false the first table
                // with no row is returned, and when it is true the first table with a row.
                if (!checkToExist && !rs.next()) {
                    return tablesToCheck[i];
                }
                if (checkToExist && rs.next()) {
                    return tablesToCheck[i];
                }
                
                DbUtils.close(rs, stmt);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Updates the records of the old phase out product conversion so that their destination values 
     * (plpc, size, finishing method, wearer inventory, cpl, product and emblem template) are taken over 
     * from the new product conversion, where the new one continues the chain.
     * @param oldPhaseOutProductConversionId the id of the old product conversion
     * @param newPhaseOutProductConversionId the id of the new product conversion, that was saved in the DB
     */
    public void updatePhaseOutProductConversion(long oldPhaseOutProductConversionId, long newPhaseOutProductConversionId) throws ServerArchipelException {
        // Chains two conversions. Wherever the old conversion's destination equals a source of the
        // new one, the old conversion takes over the new one's destination. Each statement touches
        // only rows with such a match, because of its EXISTS clause. The seven updates run on the
        // same connection without a commit here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = "";
            int rowsUpdated = 0;
            int idx = 1;
            
            // productconversionline - take the destination plpc from the new conversion's lines
            sqlStatement =
                "UPDATE productconversionline pcl2 \n" +
                "SET pcl2.destinationplpc_id = (SELECT distinct pcl.destinationplpc_id \n" +
                "                               FROM productconversionline pcl \n" +
                "                               WHERE pcl.productconversion_id = ? \n" +
                "                                     AND pcl.sourceplpc_id = pcl2.destinationplpc_id) \n" +
                "WHERE pcl2.productconversion_id = ? and exists \n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(SELECT pcl.destinationplpc_id \n" +
                "                               FROM productconversionline pcl \n" +
                "                               WHERE pcl.productconversion_id = ? \n" +
                "                                     AND pcl.sourceplpc_id = pcl2.destinationplpc_id) \n";                                   
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Bind order: new id for the value sub-select, old id for the target rows, new id
            // again for EXISTS.
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // productconversionsize - take the destination size from the new product conversion
            sqlStatement = 
                "UPDATE productconversionsize pcs2 \n" +
                "SET pcs2.destinationsizedefinition_id = (SELECT pcs.destinationsizedefinition_id \n" +
                "                                         FROM productconversionsize pcs \n" +
                "                                         WHERE pcs.productconversion_id = ? \n" +
                "                                               AND pcs.sourcesizedefinition_id = pcs2.destinationsizedefinition_id) \n" +
                "WHERE pcs2.productconversion_id = ? \n" +
                " and exists \n " +
                "(SELECT pcs.destinationsizedefinition_id \n" +
                "                                         FROM productconversionsize pcs \n" +
                "                                         WHERE pcs.productconversion_id = ? \n" +
                "                                               AND pcs.sourcesizedefinition_id = pcs2.destinationsizedefinition_id)";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // productconversionfm - take the destination fm from the new product conversion
            sqlStatement = 
                "UPDATE productconversionFM pcfm2 \n" +
                "SET pcfm2.destinationfinmethod_id = (SELECT pcfm.destinationfinmethod_id \n" +
                "                                         FROM productconversionFM pcfm \n" +
                "                                         WHERE pcfm.productconversion_id = ? \n" +
                "                                               AND pcfm.sourcefinmethod_id = pcfm2.destinationfinmethod_id) \n" +
                "WHERE pcfm2.productconversion_id = ? \n" +
                " and exists \n " +
                "(SELECT pcfm.destinationfinmethod_id \n" +
                "                                         FROM productconversionFM pcfm \n" +
                "                                         WHERE pcfm.productconversion_id = ? \n" +
                "                                               AND pcfm.sourcefinmethod_id = pcfm2.destinationfinmethod_id)";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // productconvwrinventory - take the sizedef and emblemtemp of the end wearerinventory
            //                          from the new product conversion's records
            sqlStatement = 
                "UPDATE productconvwrinventory pcwi2 \n" +
                "SET pcwi2.destinationwisizedefinition_id = (SELECT pcwi.destinationwisizedefinition_id \n" +
                "                                            FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                "                                            WHERE pcwi.productconversion_id = ? \n" +
                "                                                  AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                "                                                  AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) \n" +
                "    , pcwi2.destinationwiemblemtemplate_id = (SELECT pcwi.destinationwiemblemtemplate_id \n" +
                "                                              FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                "                                              WHERE pcwi.productconversion_id = ? \n" +
                "                                                    AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                "                                                    AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) \n" +
                "WHERE pcwi2.productconversion_id = ? \n" +
                "      AND EXISTS (SELECT pcwi.destinationwisizedefinition_id \n" +
                "                  FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                "                  WHERE pcwi.productconversion_id = ?\n" +
                "                        AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                "                        AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) ";
            // Must run before the phaseoutwearerinventory update below, because its sub-selects
            // follow the old link. Example: old item 1 is phased out into 2, the new conversion's
            // record for item 2 has size 40 and template 7, so the old record for 1 takes size 40
            // and template 7.
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            
            // phaseoutwearerinventory - link the phase out records of the old conversion to the phase in 
            //                           items of the next step in the chain
            sqlStatement = 
                "UPDATE phaseoutwearerinventory po2 \n" +
                "SET po2.phaseinwearerinventory_id = (SELECT po.phaseinwearerinventory_id \n" +
                "                                     FROM phaseoutwearerinventory po \n" +
                "                                     WHERE po.phaseoutwearerinventory_id = po2.phaseinwearerinventory_id) \n" +
                "WHERE po2.phaseoutwearerinventory_id IN (SELECT pcwi2.wearerinventory_id \n" +
                "                                         FROM productconvwrinventory pcwi2 \n" +
                "                                         WHERE pcwi2.productconversion_id = ?) \n" +
                "      AND EXISTS (SELECT po.phaseinwearerinventory_id FROM phaseoutwearerinventory po \n" +
                "                  WHERE po.phaseoutwearerinventory_id = po2.phaseinwearerinventory_id) ";
            // Relinks phase-out rows of the old conversion's items. Example: 1→2 and 2→3 turn into
            // 1→3. After this, the link 1→2 used by the previous statement no longer exists, which
            // is why that one runs first.
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // productconversioncpl - take the rental quantity and remark from the new product conversion's records
            sqlStatement = 
                "UPDATE productconversioncpl pccpl2 \n" +
                "SET pccpl2.newrentalquantity = (SELECT pccpl.newrentalquantity \n" +
                "                                  FROM productconversioncpl pccpl, phaseoutcpl po \n" +
                "                                 WHERE pccpl.productconversion_id = ? \n" +
                "                                   AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
                "                                   AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) \n" +
                "   , pccpl2.remark = (SELECT pccpl.remark \n" +
                "                        FROM productconversioncpl pccpl, phaseoutcpl po \n" +
                "                       WHERE pccpl.productconversion_id = ? \n" +
                "                         AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
                "                         AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) \n" +
                "WHERE pccpl2.productconversion_id = ? \n" +
                "      AND EXISTS (SELECT 1 \n" +
                "                    FROM productconversioncpl pccpl, phaseoutcpl po \n" +
                "                   WHERE pccpl.productconversion_id = ?\n" +
                "                     AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
                "                     AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) ";
            // Like the wearer-inventory case, this runs before the phaseoutcpl relink, since it
            // follows the old phase-out link to find the new conversion's CPL and copy its rental
            // quantity and remark.
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // phaseoutcpl - link the phase out cpl's of the old conversion to the phase in 
            //               cpl's of the next step in the chain
            sqlStatement = 
                "UPDATE phaseoutcpl po2 \n" +
                "SET po2.phaseinpldp_id = (SELECT po.phaseinpldp_id \n" +
                "                            FROM phaseoutcpl po \n" +
                "                           WHERE po.phaseoutpldp_id = po2.phaseinpldp_id) \n" +
                "WHERE po2.phaseoutpldp_id IN (SELECT pccpl2.productlistperdistribpoint_id \n" +
                "                               FROM productconversioncpl pccpl2 \n" +
                "                              WHERE pccpl2.productconversion_id = ?) \n" +
                "      AND EXISTS (SELECT po.phaseinpldp_id FROM phaseoutcpl po \n" +
                "                  WHERE po.phaseoutpldp_id = po2.phaseinpldp_id) ";
            // Old phase-out CPL links that point to a list which is itself phased out are moved
            // one step further, as with wearer inventories.
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
            
            // product conversion - take the destination product and emblem template from the new product conversion
            sqlStatement =
                "UPDATE productconversion pc2 \n" +
                "SET pc2.destinationproduct_id = (SELECT pc.destinationproduct_id FROM productconversion pc WHERE pc.productconversion_id = ?) \n" +
                "    , pc2.destinationemblemtemplate_id = (SELECT pc.destinationemblemtemplate_id FROM productconversion pc WHERE pc.productconversion_id = ?) \n" +
                "WHERE pc2.productconversion_id = ? ";
            // The old header takes over the destination product and emblem template of the new
            // one. A null template in the new row is copied as null.
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, newPhaseOutProductConversionId);
            stmt.setLong(idx++, oldPhaseOutProductConversionId);
            rowsUpdated = stmt.executeUpdate();
            DbUtils.close(stmt);
        } catch(Exception e) {
            // An error in any step stops the remaining steps. Steps already executed are not
            // undone here.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
    * Returns the id of the customer's product conversion whose destination product is the given product,
    * or -1 if there is no such record.
    * @param long customerId
    * @param long sourceProductId
    * @returns long
    * @throws ServerArchipelException
    */
    public long getPhaseOutProductConversion(long customerId, long sourceProductId) throws ServerArchipelException {
        // Starts at -1, so a missing row and a handled error both yield -1.
        long ret = -1;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Matches destinationproduct_id against the given product, so it finds the conversion
            // that leads into that product.
            String sqlStatement =
                "SELECT pc2.productconversion_id " +
                "FROM productconversion pc2 " +
                "WHERE pc2.customer_link_id = ? AND pc2.destinationproduct_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, sourceProductId);
            
            rs = stmt.executeQuery();
            // With no ORDER BY, the id taken is from whichever row the database returns first.
            if (rs.next()) {
                ret = rs.getLong(1);
            }
        } catch (Exception e) {
            ret = -1;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
                        
        return ret;
    }
    
    /**
     * 
     * Get a list of product conversions for the given criteria
     * @param long customerId
     * @param long sourceProductId
     * @param long destinationProductId
     * @return List<ProductConversion>
     * @throws ServerArchipelException
     */
    public List<ProductConversion> getProductConversion (long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException {
        // Builds the WHERE from the customer plus whichever product ids are above 0. Example:
        // source 5 and destination 0 filter on customer and source only. Each hit is fully loaded
        // through load.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductConversion> result=new ArrayList<ProductConversion>();    
        try {
            String sqlStatement = 
                "select PC.PRODUCTCONVERSION_ID " +
                "from PRODUCTCONVERSION PC " +
                "where PC.CUSTOMER_LINK_ID = ?" + (sourceProductId>0?" and pc.SOURCEPRODUCT_ID = ?":"")+(destinationProductId>0?" and pc.DESTINATIONPRODUCT_ID = ?":"");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            if(sourceProductId>0) stmt.setLong(idx++, sourceProductId);
            if(destinationProductId>0) stmt.setLong(idx++, destinationProductId);
            rs = stmt.executeQuery();
            while(rs.next()){
               ProductConversion pc=new ProductConversion(rs.getLong(1));
               load(pc);
               result.add(pc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On a handled error the conversions loaded so far are returned.
            return result;
        } finally {
            try { DbUtils.close(rs, stmt); } catch(Exception sqle) { ExceptionHandlerServer.handle(sqle); }
        }
        return result;
    }
    
    /**
     * 
     * Get product conversions for given criteria.
     * @param customerId
     * @param sourceProductId
     * @param destinationProductId
     * @param sourceSizeDefId
     * @param destinationSizeDefId
     * @param wearerInvId
     * @return
     * @throws ServerArchipelException
     */
    public List<ProductConversion> getProductConversion (long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductConversion> result=new ArrayList<ProductConversion>();    
        try {
            // Finds status 1 conversions for a customer and product pair that link the given
            // wearer inventory, with the source size, to a phase-in item of the destination
            // product with the destination size.
            String sqlStatement = 
                "select distinct pc.productconversion_id\n" + 
                "  from PRODUCTCONVERSION       PC,\n" + 
                "       sizedefinition          s,\n" + 
                "       wearerinventory         wi,\n" + 
                "       PhaseOutWearerInventory pco,\n" + 
                "       wearerinventory         wphasein\n" + 
                " where PC.CUSTOMER_LINK_ID = ? and\n" + 
                "  pc.SOURCEPRODUCT_ID = ? and\n" + 
                "  pc.DESTINATIONPRODUCT_ID = ? and\n" + 
                "  pc.sourceproduct_id = wi.product_id and\n" + 
                "  pc.destinationproduct_id = wphasein.product_id and\n" + 
                "  pco.phaseinwearerinventory_id=wphasein.wearerinventory_id and\n" + 
                "  pco.phaseoutwearerinventory_id=wi.wearerinventory_id and \n" + 
                "  pc.status = ? and\n" + 
                "  wi.sizedefinition_id = ? and\n" + 
                "  wphasein.sizedefinition_id = ? and\n" + 
                "  wi.wearerinventory_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, sourceProductId);
            stmt.setLong(idx++, destinationProductId);
            // The status is fixed to 1 here; the caller cannot choose it.
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, sourceSizeDefId);
            stmt.setLong(idx++, destinationSizeDefId);
            stmt.setLong(idx++, wearerInvId);
            rs = stmt.executeQuery();
            while(rs.next()){
               ProductConversion pc=new ProductConversion(rs.getLong(1));
               load(pc);
               result.add(pc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            try { DbUtils.close(rs, stmt); } catch(Exception sqle) { ExceptionHandlerServer.handle(sqle); }
        }
        return result;
    }
    
    /**
     * This method tells if exists at least one product conversion for the provided criteria
     * @param customerId
     * @param sourceProductId
     * @param destinationProductId
     * @return
     * @throws ServerArchipelException
     */
    public boolean existsProductConversion(long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException{
        // True when the three-argument lookup returns at least one conversion. A product id of 0
        // or less drops that filter in the lookup.
        try{
            return !getProductConversion(customerId,sourceProductId,destinationProductId).isEmpty();
        }catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }    
    }
    
    /**
     * This method tells if exists at least one product conversion for the provided criteria
     * @param customerId
     * @param sourceProductId
     * @param destinationProductId
     * @param sourceSizeDefId
     * @param destinationSizeDefId
     * @param wearerInvId
     * @return
     * @throws ServerArchipelException
     */
    public boolean existsProductConversion(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException{
        // True when the six-argument lookup returns at least one status 1 conversion.
        try{
            return !getProductConversion(customerId,sourceProductId,destinationProductId,sourceSizeDefId,destinationSizeDefId,wearerInvId).isEmpty();
        }catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }    
    }
    
    /**
     * Gets the where query to check if a product conversion exists for wearer inventory. It uses the plpc as starting point, through plpc and pcl,
     * a product conversion is selected to be checked. 
     * @param param alias that replaces the wearer inventory alias WI
     * @param withProduct if the PRODUCT table is joined on the destination product
     * @return
     */
    public static String getSqlProdConvForWearerInventoryCustomer(String param, boolean withProduct)
    {
        // The fragment has two placeholders: the customer id, then a second size id that a plpc
        // may carry instead of the item's own size. The destination product join is added only
        // when withProduct is true.
        String ret = " FROM PRODUCTLISTPERCUSTOMER PLPC, "
                + " PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC"
                + (withProduct ? ", PRODUCT P " : "") + " WHERE PLPC.CUSTOMER_ID = ? "
                + " AND PLPC.PRODUCT_ID = WI.PRODUCT_ID AND (case when PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID then 1\n"
                + " \t\t\t\twhen PLPC.SIZEDEFINITION_ID = ? then 1\n \t\t\t\telse 0 end) = 1"
                + "AND PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
                + "AND PCL.SOURCEPLPC_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID AND " + "PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID "
                + (withProduct ? "AND PC.DESTINATIONPRODUCT_ID = P.PRODUCT_ID " : "");
        
        // Every "WI." in the fragment is replaced, so the caller's alias must be the table alias
        // used in its own FROM. Example: param "X" turns WI.PRODUCT_ID into X.PRODUCT_ID.
        return ret.replace("WI.", param + ".");
    }

    /**
     * Tells if exists a product conversion line declared for this wearer inventory.
     *
     * @param param
     * @param destination if the wearer inventory is already the destination product conversion
     * @return
     */
    public static String getSqlProdConvForWearerInventory(String param, boolean destination)
    {
        // The fragment contains one placeholder for the alternative size id, followed by the param
        // text appended as the wearer inventory id. Passing "?" adds a second placeholder.
        // destination chooses whether the plpc must be the destination or the source of the
        // conversion line.
        return "FROM WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, PRODUCTLISTPERCUSTOMER PLPC, PRODUCTCONVERSIONLINE PCL, "
                + "PRODUCTCONVERSION PC, PRODUCT P WHERE WE.WEARER_ID = W.WEARER_ID AND " +
                         " WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND " +
                         "PLPC.CUSTOMER_ID = W.CUSTOMER_ID AND PLPC.PRODUCT_ID = WI.PRODUCT_ID AND " +
                         "(PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID " +
                                                    "OR PLPC.SIZEDEFINITION_ID = ?) AND " +
                         " PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID AND " + (destination ? "PCL.DESTINATIONPLPC_ID" : "PCL.SOURCEPLPC_ID") +
                                                                                   " = PLPC.PRODUCTLISTPERCUSTOMER_ID AND " +
                         "PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID AND PC.DESTINATIONPRODUCT_ID = P.PRODUCT_ID AND WI.WEARERINVENTORY_ID = " + param + " ";
    }

    /**
     * Gets the product conversion by wearer inventory.
     * @param wearerInventoryID
     * @param sizestarID
     * @return The product conversion data, or null if there is no conversion
     * @throws ServerArchipelException
     */
    public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizestarID) throws ServerArchipelException {
        // Looks the inventory item up as a source of the conversion line.
        return getProductConversionForWearerInventory(wearerInventoryID, sizestarID, false);
    }
    
    /**
     * Gets the product conversion by wearer inventory.
     * @param wearerInventoryID
     * @param destination if the wearer inventory is already the destination product conversion
     * @param sizestarID
     * @return The product conversion data, or null if there is no conversion
     * @throws ServerArchipelException
     */
    public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizestarID, boolean destination) throws ServerArchipelException {    
        // Returns only the id, destination product id and code, and start date, not a fully loaded
        // conversion.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion productConversion = null;
        String sqlStatement = null;
        try {
            // With "?" as param, the size-star id binds to placeholder 1 and the wearer inventory
            // id to placeholder 2.
            sqlStatement = "SELECT PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, P.CODE, PC.STARTDATE " + getSqlProdConvForWearerInventory("?", destination);

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sizestarID);
            stmt.setLong(2, wearerInventoryID);

            rs = stmt.executeQuery();
            
            // Only the first matching row is used; further conversions for the same item are
            // ignored.
            if (rs.next()) {
                int index = 1;
                productConversion = new ProductConversion(rs.getLong(index++));
                productConversion.setDestinationProduct(new Product(rs.getLong(index++)));
                productConversion.getDestinationProduct().setCode(rs.getString(index++));
                productConversion.setStartDate(rs.getDate(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return productConversion;
    }

    /**
     * Gets the number of product conversions (status other than 2) that use the given plpc as source or destination.
     * @param plpc
     * @return
     * @throws ServerArchipelException
     */
    public int getNumberOfDependentRecords(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        // Counts conversion lines that use the plpc on either side and belong to a conversion
        // whose status is not 2. Returns 0 when there is no row or when an error is handled.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                "  select count(1) " +
                "    from productconversionline pcl, productconversion pc" +
                "   where (pcl.sourceplpc_id = ? or pcl.destinationplpc_id = ?) " +
                "     and pc.productconversion_id = pcl.productconversion_id " +
                "     and pc.status <> ? ";
            
            
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            
            stmt.setLong(bindNo++, plpc.getID());
            stmt.setLong(bindNo++, plpc.getID());
            // The same plpc id fills both the source and destination placeholders, and status 2 is
            // the excluded value.
            stmt.setInt(bindNo++, 2);
            
            rs = stmt.executeQuery();
            
            if(rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }   
    }
    
    /**
     * Checks if there is a product conversion to be done on activation for a moved wearer.
     * @param customerID
     * @param wearerEmploymentID
     * @return
     * @throws ServerArchipelException
     */
    public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID) throws ServerArchipelException 
    {
        // True when the customer has at least one status 1 conversion whose source product appears
        // in the inventory of the given employment. The start date is not checked.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;
        
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                "  select  count(*) " +
                "    from productconversion pc " +
                "   where   pc.customer_link_id = ? " +
                "    and exists (" +
                "        select 1 " +
                "          from wearerinventory wi, weareremployment we " +
                "         where wi.weareremployment_id = we.weareremployment_id " +
                "           and we.weareremployment_id = ? " +
                "           and wi.product_id = pc.sourceproduct_id " +
                "        ) " +
                "    and pc.status = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            
            stmt.setLong(bindNo++, customerID);
            stmt.setLong(bindNo++, wearerEmploymentID);
            stmt.setInt(bindNo++, 1);
            
            rs = stmt.executeQuery();
            
            // rs.next() runs first, so an empty result cannot reach getInt.
            ret =  ((rs.next()) && (rs.getInt(1) > 0));
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return ret;
    }
    
    /**
     * Gets a product conversion for the customer and product.
     * Outside add mode a conversion that already started (type 1) is searched first;
     * if none is found, one that starts in the future (type 2) is returned.
     * @param customerID
     * @param productID
     * @param addMode
     * @param distributionPointId
     * @param ignoreProductConversionStartDate 
     * @return
     * @throws ServerArchipelException
     */
    public DTOProductConversion getProductConversionDTOByCheckingType
    (long customerID, long productID, boolean addMode, long distributionPointId, boolean ignoreProductConversionStartDate)
            throws ServerArchipelException {
        
        // In add mode the started lookup is skipped entirely. The future lookup always passes
        // false for ignoring the start date, so a conversion starting today or earlier is not
        // returned by it.
        DTOProductConversion dtopc = null;
        // first check if this customer has a past product conversion
        if (!addMode) {
            // Only this first lookup honours ignoreProductConversionStartDate; when it is true, a
            // type 1 conversion is found regardless of its date.
            dtopc = getProductConversionDTO(customerID, productID, addMode, 1, distributionPointId, ignoreProductConversionStartDate);
            if (dtopc != null) {
                return dtopc;
            }
        }
        
        // no past product conversion: look for a future one
        dtopc = getProductConversionDTO(customerID, productID, addMode, 2, distributionPointId, false);
        
        return dtopc;
    }
    
    /**
     * Gets a product conversion defined for the required type
     * @param customerID
     * @param productID
     * @param addMode
     * @param type
     * @param distributionPointId
     * @return
     * @throws ServerArchipelException
     */
    public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, int type, long distributionPointId) throws ServerArchipelException {
        // Keeps the start-date filter by passing false.
        return getProductConversionDTO(customerID, productID, addMode, type, distributionPointId, false);
    }
    
    /**
     * Gets a product conversion defined for the required type
     * @param customerID
     * @param productID
     * @param addMode
     * @param type
     * @param distributionPointId
     * @param ignoreProductConversionStartDate 
     * @return
     * @throws ServerArchipelException
     */
    public DTOProductConversion getProductConversionDTO
    (long customerID, long productID, boolean addMode, int type, long distributionPointId, boolean ignoreProductConversionStartDate)
            throws ServerArchipelException {
        // Finds the first status 1 conversion of the customer for the product. Outside add mode
        // with a type other than 1, the product is matched as destination and the date must lie
        // after today. Otherwise it is matched as source, and type 1 outside add mode requires a
        // start on or before today. Example: type 2, not add mode, product 9 finds a conversion
        // into 9 starting tomorrow and reports its source product.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOProductConversion dtopc = null;
        
        long languageID = getSession().getCurrentLanguage().getID();
        
        try {
            Connection con = Transaction.getConnection();
            
            String startDateCondition = " pc.startdate > ? ";
            // The date comparison flips only for type 1 outside add mode. Add mode always looks
            // for a start after today.
            if (!addMode && (type == 1)) {
                startDateCondition = " pc.startdate <= ? ";
            }
            
            // The two description sub-selects come first in the SQL text, so the language id binds
            // to placeholders 1 and 2 before the product and customer.
            String sqlStatement =
                "  select  prod_source.code, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("prod_source.product_id", "product") + " prod_source_Desc " + 
                ", prod_destination.code , " + 
                PersistenceDelegate.getCFsDescriptionSubSelect("prod_destination.product_id", "product") + " prod_destination_Desc " + 
                ", pc.startdate " +
                ", pc.destinationemblemtemplate_id, et.code, et.description " +
                ", pc.productconversion_ID, prod_destination.product_id " +
                "    from productconversion pc left outer join emblemtemplate et on et.emblemtemplate_id=pc.destinationemblemtemplate_id " +
                " , product prod_source, product prod_destination " +
                "   where " + ((type != 1) && !addMode ? " pc.destinationproduct_id = ? " : " pc.SOURCEPRODUCT_ID = ? ") +
                    "   and pc.customer_link_id = ? " + (!ignoreProductConversionStartDate ? "and " + startDateCondition : "") +
                    "   and pc.status = ? " +
                    " and pc.SOURCEPRODUCT_ID = prod_source.product_id " +
                    " and pc.destinationproduct_id = prod_destination.product_id " +
                (distributionPointId > 0
                 ? " and exists (select 1\n" +
                   "               from productconversioncpl pccpl, productlistperdistribpoint pldp\n" +
                   "              where pccpl.productconversion_id = pc.productconversion_id\n" +
                   "                and pccpl.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id\n" +
                   "                and pldp.distributionpoint_id = ?)" : "");

            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            // The order must follow the SQL: language twice, product, customer, today's date only
            // when the date filter is on, status 1, and the distribution point only when it is
            // above 0.
            stmt.setLong(bindNo++, languageID);
            stmt.setLong(bindNo++, languageID);
            stmt.setLong(bindNo++, productID);
            stmt.setLong(bindNo++, customerID);
            if (!ignoreProductConversionStartDate) {
                stmt.setDate(bindNo++, java.sql.Date.valueOf(LocalDate.now()));
            }
            stmt.setInt(bindNo++, 1);
            if (distributionPointId > 0) {
                stmt.setLong(bindNo++, distributionPointId);
            }
            
            rs = stmt.executeQuery();
            
            // Only the first row is used; with no ORDER BY, which conversion wins among several is
            // up to the database.
            if (rs.next()) {
                dtopc = new DTOProductConversion(-1);
                dtopc.setType(type);
                
                // add mode or type 1: take the destination product
                // otherwise: take the source product
                if (addMode) {
                    // Add mode and type 1 both report the destination product's code and
                    // description. The remaining case reports the source, since there the product
                    // passed in was matched as destination.
                    dtopc.setCode(rs.getString(3));
                    dtopc.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(4));
                } else if ((type == 1)){
                    dtopc.setCode(rs.getString(3));
                    dtopc.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(4));
                } else {
                    dtopc.setCode(rs.getString(1));
                    dtopc.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(2));
                }
                
                dtopc.setStartDate(rs.getDate(5));
                // With no emblem template the left join yields NULL and getLong returns 0, so the
                // DTO then carries template id 0 and null code and description.
                dtopc.setEmblemTemplateID(rs.getLong(6));
                dtopc.setEmblemTemplateCode(rs.getString(7));
                dtopc.setEmblemTemplateDescription(rs.getString(8));
                dtopc.setID(rs.getLong(9));
                dtopc.setProductID(rs.getLong(10));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return dtopc;
    }

    /**
     * Gets the first product conversion for that product and customer, with a start date before the workorder requestdate.
     * @param customerID
     * @param productID
     * @param workorderID
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversion getProductConversionWO(long customerID, long productID, long workorderID) throws ServerArchipelException
    {
        // Looks for a status 1 conversion of the customer and source product that starts on or
        // before the work order's request date.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        
        // A negative work order id returns null without querying.
        if (workorderID < 0 ) {
            return null;
        }
        
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                " SELECT PC.productconversion_ID, PC.DestinationProduct_ID,  PC.DestinationEmblemTemplate_ID, pc.startDate " +
                "    from productconversion pc, workorder wo " +
                "   where  PC.SOURCEPRODUCT_ID = ? " +
                "    and pc.customer_link_id = ? " +
                "     and wo.workorder_id = ? " +
                "    and pc.status = ? " +
                " and pc.startdate <= wo.requestdate "; 
                
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            
            stmt.setLong(bindNo++, productID);
            stmt.setLong(bindNo++, customerID);
            stmt.setLong(bindNo++, workorderID);
            stmt.setInt(bindNo++, 1);
            
            rs = stmt.executeQuery();
            
            // Only the first returned row is read; the template stays unset when its column is
            // NULL.
            if(rs.next()) {
                pc = new ProductConversion(rs.getLong(1));
                pc.setDestinationProduct(new Product(rs.getLong(2)));
                
                long idEmblemTemplate = rs.getLong(3);
                if (!rs.wasNull()) {
                    pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
                }
                
                pc.setStartDate(rs.getDate(4));
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return pc;
    }
    
    /**
     * Get the product conversion of the customer for the given product
     * @param customerID
     * @param productID
     * @param checkDate
     *            0 (no date check)
     *            1 (check date greater)
     *            2 (check date lower)
     * @param checkSource if the provided product is source or destination
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversion getProductConversionForMoveWearer(long customerID, long productID, int checkDate, boolean checkSource) 
            throws ServerArchipelException {
        // Finds a status 1 conversion for a product as seen from a given customer. The
        // conversion's customer link is matched according to its customerselection: 0 against the
        // customer's own id, 1 against its debtor_id, 2 against its masteraccount_id.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        
        // checkDate 1 keeps start dates after today, 2 keeps those on or before today, and 0 adds
        // no condition. The date is bound only when checkDate is above 0.
        String startDateCondition = "  ";
        if (checkDate == 1) {
            startDateCondition = " and pc.startdate > ? ";
        } else if (checkDate == 2) {
            startDateCondition = " and pc.startdate <= ? ";
        }
        
        try {
            Connection con = Transaction.getConnection();
            // checkSource picks whether the product is matched as the conversion's source or its
            // destination.
            String sqlStatement =
                 "SELECT pc.productconversion_id, " +
                 "      pc.sourceproduct_id, pc.destinationproduct_id, " +
                 "      (select code from product where product_id = pc.destinationproduct_id) destinationproduct_code, " + 
                 "      pc.destinationemblemtemplate_id, " +
                 "      pc.startdate " +
                 " FROM productconversion pc " + 
                 " JOIN customer c ON " +
                 "           ((pc.customerselection = 0 AND pc.customer_link_id = c.customer_id) " +
                 "              OR (pc.customerselection = 1 AND pc.customer_link_id = c.debtor_id) " +
                 "              OR (pc.customerselection = 2 AND pc.customer_link_id = c.masteraccount_id)) " +
                 "WHERE " + (checkSource ? "pc.sourceproduct_id" : "pc.destinationproduct_id") +" = ? " +
                 "  AND c.customer_id = ? " +
                 "  AND pc.status = ?" + startDateCondition;
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;

            stmt.setLong(bindNo++, productID);
            stmt.setLong(bindNo++, customerID);
            stmt.setInt(bindNo++, 1);
            if (checkDate > 0) {
                stmt.setDate(bindNo++, java.sql.Date.valueOf(LocalDate.now()));
            }

            rs = stmt.executeQuery();

            // Columns are read by running index. The start date uses idx without incrementing
            // because it is the last column.
            if (rs.next()) {
                int idx = 1;
                pc = new ProductConversion(rs.getLong(idx++));
                pc.setSourceProduct(new Product(rs.getLong(idx++)));
                pc.setDestinationProduct(new Product(rs.getLong(idx++)));
                pc.getDestinationProduct().setCode(rs.getString(idx++));

                long idEmblemTemplate = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
                }

                pc.setStartDate(rs.getDate(idx));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return pc;
        
    }

    /**
     * Gets the product conversion for issue description.
     * @param customerID
     * @param sourceProductID
     * @param wearerInventoryID    
     * @param sourceSizeDefinitionID
     * @param checkDate
     *            0 (no date check)
     *            1 (check date greater)
     *            2 (check date lower)
     * @param checkSource
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource) 
            throws ServerArchipelException {
        // Resolves a wearer inventory item's source product and size to the conversion target. It
        // returns the destination product, size, finishing method and, when one exists, the id of
        // the phase-in inventory item, packed into a ProductConversionSize whose ID holds that
        // phase-in item id.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        ProductConversionSize pcs = null;
        
        String startDateCondition = "  ";
        long languageID = getSession().getCurrentLanguage().getID();
        // The size-star id is written into the SQL as a number literal, so it takes no
        // placeholder.
        long sizeStarID = pdSizeDefinition.getSizeStarID();

        if (checkDate == 1) {
            startDateCondition = " and pc.startdate > ? ";
        } else if (checkDate == 2) {
            startDateCondition = " and pc.startdate <= ? ";
        }
        
        try {
            Connection con = Transaction.getConnection();
            
            // The destination size is the first non-null of: the size of the item registered for
            // this conversion in ProductConvWrInventory, the size line for the given source size,
            // and the size line whose source is the size star. Example: no registered item and no
            // line for size 17, but a star line →40, gives 40.
            String sqlStatement =
                 " SELECT PC.productconversion_ID, PC.DestinationProduct_ID,  PC.DestinationEmblemTemplate_ID, pc.startDate, " +
                 "        coalesce(wri.destsize, " +
                 "                  (select pcs.destinationsizedefinition_id " +
                 "                     from productconversionsize pcs " +
                 "                    where pcs.productconversion_id = pc.productconversion_id " +
                 "                    and ( pcs.sourcesizedefinition_id = ? ) ), " +
                 "                (select pcs.destinationsizedefinition_id " +
                 "                   from productconversionsize pcs " +
                 "                 where pcs.productconversion_id = pc.productconversion_id " +
                 "                    and ( pcs.sourcesizedefinition_id = " + sizeStarID + " ) ))," +
                 "  destprod.code, " + 
                 PersistenceDelegate.getCFsDescriptionSubSelect("destprod.product_id", "product") + " destprod_Desc " + 
                 " , " +
                 " coalesce(wri.code,\n" + 
                 "          (select sddest.code\n" + 
                 "             from productconversionsize pcs, sizedefinition sddest\n" + 
                 "            where pcs.productconversion_id = pc.productconversion_id\n" + 
                 "            and sddest.sizedefinition_id = pcs.destinationsizedefinition_id\n" + 
                 "                    and ( pcs.sourcesizedefinition_id = ? ) )," +
                 "           (select sddest.code\n" + 
                 "             from productconversionsize pcs, sizedefinition sddest\n" + 
                 "            where pcs.productconversion_id = pc.productconversion_id\n" + 
                 "            and sddest.sizedefinition_id = pcs.destinationsizedefinition_id\n" + 
                 "                    and (pcs.sourcesizedefinition_id = " + sizeStarID + " ) ) ),  " +
                 PersistenceDelegate.getCFsDescriptionSubSelect("destsize ", "sizedefinition") + " sizedefinition_Desc , " + 
                 "(select wiphasein.wearerinventory_id\n" + 
                 "    from wearerinventory wiphasein, wearerinventory wi" + 
                 "    where wi.wearerinventory_id = ? " + 
                 "     and wiphasein.product_id = PC.DestinationProduct_ID " + 
                 "     and wiphasein.sizedefinition_id =" + 
                 "          coalesce(wri.destsize, " +
                 "                  (select pcs.destinationsizedefinition_id " +
                 "                     from productconversionsize pcs " +
                 "                    where pcs.productconversion_id = pc.productconversion_id " +
                 "                    and ( pcs.sourcesizedefinition_id = ? ) ), " +
                 "                (select pcs.destinationsizedefinition_id " +
                 "                   from productconversionsize pcs " +
                 "                 where pcs.productconversion_id = pc.productconversion_id " +
                 "                    and ( pcs.sourcesizedefinition_id = " + sizeStarID + "  ) ))" +
                 "      and NVL(wiphasein.WEAREREMPLOYMENT_ID, 0) =" + 
                 "          NVL(wi.weareremployment_id, 0))" +
                 "   from productconversion pc  " +
                 " left outer join (select wi.sizedefinition_id destsize, " +
                 "                          wi.wearerinventory_id, " +
                 "                          wriin.productconversion_id, " +
                 "\t\t\t\t\t\t\t\t\t\t\t\t sd.code " +
                 "                     from ProductConvWrInventory wriin, wearerinventory wi " +
                 ", sizedefinition sd" +
                 "                    where wriin.wearerinventory_id = wi.wearerinventory_id " +   
                 "                   and sd.sizedefinition_id=wi.sizedefinition_id ) wri " +
                 "    on wri.productconversion_id = pc.productconversion_id " +
                 "   and wri.wearerinventory_id = ? " +
                 ", product destprod  " +
                 "  where  pc.SOURCEPRODUCT_ID = ? " +
                 "    and pc.customer_link_id = ? " +
                 "  and pc.DestinationProduct_ID = destprod.product_id " +
                 "    and pc.status = ? " + startDateCondition;
            
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            
            // Ten placeholders precede the optional date, in SQL order: source size, language,
            // source size, language, wearer inventory, source size, wearer inventory, source
            // product, customer, status 1.
            stmt.setLong(bindNo++, sourceSizeDefinitionID);
            stmt.setLong(bindNo++, languageID);
            stmt.setLong(bindNo++, sourceSizeDefinitionID);
            stmt.setLong(bindNo++, languageID);
            stmt.setLong(bindNo++, wearerInventoryID);
            stmt.setLong(bindNo++, sourceSizeDefinitionID);
            stmt.setLong(bindNo++, wearerInventoryID);
            stmt.setLong(bindNo++, sourceProductID);
            
            stmt.setLong(bindNo++, customerID);
            stmt.setInt(bindNo++, 1);
            if (checkDate > 0) {
                stmt.setDate(bindNo++, java.sql.Date.valueOf(LocalDate.now()));
            }
            
            rs = stmt.executeQuery();
            
            // Only the first conversion found is turned into a result; otherwise the method
            // returns null.
            if (rs.next()) {
                pc = new ProductConversion(rs.getLong(1));
                pc.setDestinationProduct(new Product(rs.getLong(2)));
                
                long idEmblemTemplate = rs.getLong(3);
                if (!rs.wasNull()) {
                    pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
                }
                
                pc.setStartDate(rs.getDate(4));
                
                // The ProductConversionSize here is a carrier for the result, not a stored size
                // line.
                pcs = new ProductConversionSize();
                pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(5)));
                pc.getDestinationProduct().setCode(rs.getString(6));
                pc.getDestinationProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(7));

                // size code and description may be null
                pcs.getDestinationSizeDefinition().setCode((rs.getString(8) != null) ? rs.getString(8) : "");
                pcs.getDestinationSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(9));
                
                // Without a phase-in item of the destination product and size in the same
                // employment, the sub-select yields NULL and the ID stays unset.
                long idWIPhaseIn = rs.getLong(10);
                if (!rs.wasNull()) {
                    pcs.setID(idWIPhaseIn);
                }
                
                // destination finishing method: taken from the wearer's inventory item with the destination product and size
                SelectionCriteria sc = new SelectionCriteria();
                // The finishing method comes from an inventory item in the same employment as the
                // given item that has the destination product and size; the two criteria restrict
                // it to that product and size.
                String sqlDestFM = " select wi.finishingmethod_id from wearerinventory wi where  wi.weareremployment_id = "+
                                   "( select a.weareremployment_id from wearerinventory a where a.wearerinventory_id = " + wearerInventoryID +" ) ";
                sc.addCondition("wi.product_id", 1, Long.valueOf(pc.getDestinationProduct().getID()), 9);
                sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(pcs.getDestinationSizeDefinition().getID()), 9);
                // If the query finds nothing usable, the method passes -1 as the fallback to
                // ABSNumberUtils.toInt, and that value is what gets stored.
                int fmID = ABSNumberUtils.toInt(selectOneColumnGeneric(sqlDestFM,sc), -1);
                pcs.setDestinationFinishingMethodID(fmID);
                
                pcs.setProductConversion(pc);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return pcs;
    }
    
    
    /**
     * Gets the product conversion for issue substitute description
     * @param workorderlineId
     * @param checkDate
     *            0 (no date check)
     *            1 (check date greater)
     *            2 (check date lower)     
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversionSize getProductConversionForIssueSubstitute(long workorderlineId, int checkDate) 
        throws ServerArchipelException {
    
        // Follows a work order line to its phased-out inventory item and that item's phase-in item
        // under a status 1 conversion. It returns the phase-in item's size, finishing method and
        // id rather than values from the conversion's size lines.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        ProductConversionSize pcs = null; 
        
        String startDateCondition = "  ";
        long languageID = getSession().getCurrentLanguage().getID();

        if (checkDate == 1) {
            startDateCondition = " and pc.startdate > ? ";
        } else if (checkDate == 2) {
            startDateCondition = " and pc.startdate <= ? ";
        }
    
        try {
            Connection con = Transaction.getConnection();
            
            // The line must have a requested grade that exists in qualitygrade, because of the
            // inner join; otherwise nothing is returned.
            String sqlStatement =
                "select   PC.productconversion_ID, \n" +
                "                            PC.DestinationProduct_ID, \n" + 
                "                            PC.DestinationEmblemTemplate_ID, \n" + 
                "                            pc.startDate, \n" +
                "                            destsize.sizedefinition_id, \n" +
                "                           (select destprod.code from product destprod where destprod.product_id=wphasein.product_id) destprodcode,\n" +
                "                            ( select pd.description from product_desc pd where pd.product_id=wphasein.product_id and pd.language_id= ? )  proddesc, \n" + 
                "                            destsize.code, \n" + 
                "                            " + PersistenceDelegate.getCFsDescriptionSubSelect("destsize.sizedefinition_id", "sizedefinition", "?") + " sdddesc, \n" +
                "                             wphasein.wearerinventory_id, \n" +
                "                            wphasein.finishingmethod_id \n" + 
                "from  workorder wo, workorderline wol, wearerinventory wi, wearerinventory wphasein,\n" +
                "     PhaseOutWearerInventory pco, productconversion pc,\n" +
                "     sizedefinition destsize, qualitygrade qq " + 
                "          where wo.workorder_id=wol.workorder_id\n" +
                "      and wo.weareremployment_link_id= wi.weareremployment_id\n" +
                "      and wi.wearerinventory_id=pco.phaseoutwearerinventory_id\n" +
                "      and pco.phaseinwearerinventory_id=wphasein.wearerinventory_id\n" +
                "      and wo.weareremployment_link_id=wphasein.weareremployment_id\n" +
                "      and wphasein.product_id=pc.destinationproduct_id\n" +
                "      and wphasein.sizedefinition_id=destsize.sizedefinition_id\n" +
                "      and pc.sourceproduct_id=wol.product_link_id\n" +
                "      and wi.product_id = pc.sourceproduct_id\n" +
                "      and wi.sizedefinition_id=wol.sizedefinition_link_id\n" +
                "      and wi.product_id=wol.product_link_id\n" +
                "      and wo.customer_link_id=pc.customer_link_id\n" +
                "      and pc.status= ?\n" +
                "      and wol.requestedgrade_id=qq.qualitygrade_id\n" +
                "      and wol.workorderline_id = ? "+startDateCondition;

            stmt = con.prepareStatement(sqlStatement);
            
            // Bind order: the product description language, the size description language, status
            // 1, the work order line, then the date only when checkDate is above 0.
            int bindNo = 1;
            stmt.setLong(bindNo++, languageID);
            stmt.setLong(bindNo++, languageID);
            stmt.setInt(bindNo++, 1); 
            stmt.setLong(bindNo++, workorderlineId); 

            if (checkDate > 0) {
                stmt.setDate    (bindNo++, java.sql.Date.valueOf(LocalDate.now()));
            }
            
            rs = stmt.executeQuery();

            if(rs.next()) {
                pc = new ProductConversion(rs.getLong(1));
                pc.setDestinationProduct(new Product(rs.getLong(2)));
                
                long idEmblemTemplate = rs.getLong(3);
                if (!rs.wasNull()) {
                    pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
                }
                
                pc.setStartDate(rs.getDate(4));
                
                pcs = new ProductConversionSize();
                pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(5)));
                pc.getDestinationProduct().setCode(rs.getString(6));
                pc.getDestinationProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(7));
                
                // size code and description may be null
                pcs.getDestinationSizeDefinition().setCode((rs.getString(8) != null) ? rs.getString(8) : "");
                pcs.getDestinationSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(9));
                
                // The phase-in item id is stored as the carrier's ID, as in
                // getProductConversionForIssue.
                long idWIPhaseIn = rs.getLong(10);
                if (!rs.wasNull()) {
                    pcs.setID(idWIPhaseIn);
                } 
                
                // Unlike the issue variant, the finishing method is read straight from the
                // phase-in item in the same row.
                pcs.setDestinationFinishingMethodID(rs.getLong(11));
                pcs.setProductConversion(pc);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return pcs;
    }
    
    /**
     * Get the product conversion for linen
     * @param workorderlineId
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversionSize getProductConversionForLinen(long workorderlineId) 
    throws ServerArchipelException {
    
        // Resolves a work order line through phased-out distribution-point lists at the work
        // order's distribution point. The destination size is that of the phase-in list of the
        // conversion's destination product.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        ProductConversionSize pcs = null; 
    
        try {
            Connection con = Transaction.getConnection();
            
            // Both the phased-out and the phase-in lists must belong to the work order's
            // distribution point.
            String sqlStatement =
                "select pc.productconversion_id,\n"+
                "\t\t\t\tpc.destinationproduct_id,\n"+
                "       pldpphasein.sizedefinition_id\n"+
                "  from workorder               wo,\n"+
                "       workorderline           wol,\n"+
                "       productlistperdistribpoint pldp,\n"+
                "       productlistperdistribpoint pldpphasein,\n"+
                "       PhaseOutCPL             pco,\n"+
                "       productconversion       pc\n"+
                " where wo.workorder_id = wol.workorder_id\n"+
                "   and pc.sourceproduct_id = wol.product_link_id\n"+
                "   and pldp.product_id = pc.sourceproduct_id\n"+
                "   and pldp.product_id = wol.product_link_id\n"+
                "   and pldp.sizedefinition_id = wol.sizedefinition_link_id\n"+
                "   and pco.phaseoutpldp_id = pldp.productlistperdistribpoint_id\n"+
                "   and pco.phaseinpldp_id = pldpphasein.productlistperdistribpoint_id\n"+
                "   and wo.distributionpoint_link_id = pldp.distributionpoint_id\n"+
                "   and wo.distributionpoint_link_id = pldpphasein.distributionpoint_id\n"+
                "   and pldpphasein.product_id = pc.destinationproduct_id\n"+
                "   and wo.customer_link_id = pc.customer_link_id\n"+
                "   and pc.status = ?\n"+
                "   and wol.workorderline_id = ?\n";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, workorderlineId); 
            
            rs = stmt.executeQuery();
            
            // Only the conversion id, destination product and destination size are set; the start
            // date and template are left empty.
            if(rs.next()) {
                idx = 1;
                
                pc = new ProductConversion(rs.getLong(idx++));
                pc.setDestinationProduct(new Product(rs.getLong(idx++)));
                pcs = new ProductConversionSize();
                pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pcs.setProductConversion(pc);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return pcs;
    }
    
    /**
     * Get the product conversion for garment
     * @param workorderlineId
     * @return
     * @throws ServerArchipelException
     */
    public ProductConversionSize getProductConversionForGarment(long workorderlineId) 
    throws ServerArchipelException {
    
        // Resolves a work order line through the conversion's size lines: the line's size must be
        // a source size of a status 1 conversion for the line's product and the work order's
        // customer.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null;
        ProductConversionSize pcs = null; 
    
        try {
            Connection con = Transaction.getConnection();
            
            // No start-date check is applied, so a status 1 conversion starting in the future also
            // matches.
            String sqlStatement =
                "select pc.productconversion_id,\n"+
                "\t\t\t\t pc.destinationproduct_id,\n"+
                "       pcs.destinationsizedefinition_id\n"+
                "  from workorder               wo,\n"+
                "       workorderline           wol,\n"+
                "       productconversionsize   pcs,\n"+
                "       productconversion       pc\n"+
                " where wo.workorder_id = wol.workorder_id\n"+
                "   and pc.sourceproduct_id = wol.product_link_id\n"+
                "   and pcs.productconversion_id = pc.productconversion_id\n"+
                "   and pcs.sourcesizedefinition_id = wol.sizedefinition_link_id\n"+
                "   and wo.customer_link_id = pc.customer_link_id\n"+
                "   and pc.status = ?\n"+
                "   and wol.workorderline_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, workorderlineId); 
            
            rs = stmt.executeQuery();
            
            if(rs.next()) {
                idx = 1;
                
                pc = new ProductConversion(rs.getLong(idx++));
                pc.setDestinationProduct(new Product(rs.getLong(idx++)));
                pcs = new ProductConversionSize();
                pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pcs.setProductConversion(pc);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return pcs;
    }

    /**
     * Gets the destination product id, destination size id and finishing method for the given source product and size. 
     * @param sourceProductID
     * @param sizeDefID
     * @param finMethodID
     * @param prodConvID
     * @return the non-null values among destination product id, size id and finishing method, in this order, or an empty list
     * @throws ServerArchipelException
     */
    public List<Long> getPhaseOutDestinationProdSizeFM (long sourceProductID, long sizeDefID, long finMethodID,  long prodConvID) throws ServerArchipelException  {
        // Returns the destination product, size and finishing method that a specific conversion
        // gives for one source product, size and finishing method.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductConversion pc = null; 
        List<Long> result= new ArrayList<Long>();
        try {
            Connection con = Transaction.getConnection();
            
            // Left joins keep the conversion row when it has no size line for the source size or
            // no finishing-method line for the source method; the missing value comes back NULL.
            String sqlStatement =
                    "SELECT PC.DESTINATIONPRODUCT_ID,\n" + 
                    "       PCS.DESTINATIONSIZEDEFINITION_ID,\n" + 
                    "       PCFM.DESTINATIONFINMETHOD_ID\n" + 
                    "  FROM PRODUCTCONVERSION     PC \n" + 
                    "       left outer join PRODUCTCONVERSIONSIZE PCS on PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PCS.SOURCESIZEDEFINITION_ID = ? \n" +
                    "       left outer join PRODUCTCONVERSIONFM   PCFM on PCFM.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PCFM.SOURCEFINMETHOD_ID = ? \n" +
                    " WHERE PC.SOURCEPRODUCT_ID = ?\n" + 
                    "   AND PC.PRODUCTCONVERSION_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            stmt.setLong(bindNo++, sizeDefID);
            stmt.setLong(bindNo++, finMethodID);
            stmt.setLong(bindNo++, sourceProductID);
            stmt.setLong(bindNo++, prodConvID);
            rs = stmt.executeQuery();
            
            // Only non-null values are added, so the list shrinks instead of holding placeholders.
            // Example: no size line but a method line gives [product, method], with the method at
            // index 1.
            if (rs.next()) {
                long destinationProdID = rs.getLong(1);
                if (!rs.wasNull()){
                    result.add(destinationProdID);
                }
                long  destinationSizeID = rs.getLong(2);
                if(!rs.wasNull()){
                    result.add(destinationSizeID);
                }
                long  destinationFinMethodID = rs.getLong(3);
                if(!rs.wasNull()){
                    result.add(destinationFinMethodID);
                }
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
            
        return result;  
    }
    
    /**
     * Get hash of source product and its all size conversion based on product conversion 
     * and size conversion destination
     * 
     * @param custID
     * @param destProdID
     * @param destSizeID
     * @param wiID
     * @return HashMap<ProductSizeDTO, ArrayList<SizeDefinition>>
     * @throws ServerArchipelException
     */
    public HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> getAllProductConversionForScannedUI 
    (long custID, long destProdID, long destSizeID, long wiID)
            throws ServerArchipelException {
    
        // Maps each source product and size that a status 1 conversion of the customer phased out
        // into the destination product, for the given inventory item, to a list of candidate
        // destination sizes.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> result = new HashMap<ProductSizeDTO, ArrayList<SizeDefinition>>();
        ArrayList<SizeDefinition> sdResult = new ArrayList<SizeDefinition>();
        
        try {
            // The source size is that of the phased-out item and the destination size that of its
            // phase-in item, read through PhaseOutWearerInventory.
            String sqlStatement = "SELECT DISTINCT pc.productconversion_id,\n" + 
            "                pc.sourceproduct_id,\n" + 
            "                wi.sizedefinition_id source_size,\n" + 
            "                wphasein.sizedefinition_id dest_size,\n" + 
            "                s.code dest_size_code\n" + 
            "  FROM PRODUCTCONVERSION       PC,\n" + 
            "       sizedefinition          s,\n" + 
            "       wearerinventory         wi,\n" + 
            "       PhaseOutWearerInventory pco,\n" + 
            "       wearerinventory         wphasein\n" + 
            " WHERE PC.CUSTOMER_LINK_ID = ?\n" + 
            "   and pc.DESTINATIONPRODUCT_ID = ?\n" + 
            "   and pc.sourceproduct_id = wi.product_id\n" + 
            "   and pc.destinationproduct_id = wphasein.product_id\n" + 
            "   and pco.phaseinwearerinventory_id = wphasein.wearerinventory_id\n" + 
            "   and pco.phaseoutwearerinventory_id = wi.wearerinventory_id\n" + 
            "   and pc.status = ?\n" + 
            "   and wphasein.sizedefinition_id = s.sizedefinition_id\n" + 
            "   and wi.wearerinventory_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, custID);
            stmt.setLong(idx++, destProdID);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, wiID);
            rs = stmt.executeQuery();            
            
            while(rs.next()) { 
                
                long sourceProdId = rs.getLong(2);
                long sourceSizeId = rs.getLong(3);
                
                ProductSizeDTO sourceProdSize = new ProductSizeDTO();
                sourceProdSize.setProduct_id(sourceProdId);
                sourceProdSize.setSize_id(sourceSizeId);
                
                SizeDefinition realDestSize = new SizeDefinition(rs.getLong(4));
                realDestSize.setCode(rs.getString(5));
                // When the phase-in size is the scanned one, only that size is added.
                if(realDestSize.getID() == destSizeID){
                    sdResult.add(realDestSize);
                }else{
                    // A different phase-in size adds a SizeDefinition with id -1 first, then the
                    // alternative sizes of the phase-in size for the destination product, then the
                    // phase-in size itself. Example: scanned 40, phase-in 42 with alternative 41
                    // gives [-1, 41, 42].
                    sdResult.add(new SizeDefinition(-1L));
                    ArrayList<SizeDefinition> destAlternativeSizes = pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize
                        (realDestSize.getID(), destProdID);
                    sdResult.addAll(destAlternativeSizes.stream().collect(Collectors.toList()));
                    
                    sdResult.add(realDestSize);
                }
                result.put(sourceProdSize, sdResult);         
            }    
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * load old phase out product conversion for StandardInventory list
     * @param custID
     * @param stds
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList<ProductConversion> getOldPhaseOutProductForStandardInventorys 
    (long custID, List<? extends StandardInventory> stds)
            throws ServerArchipelException {
    
        // Lists status 1 conversions of the customer whose source is one of the given standard
        // inventory products and which started on or before today, with source and destination
        // codes and descriptions in the session language.
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        ArrayList<ProductConversion> result = new ArrayList<ProductConversion>();
        
        try {
           Connection con = Transaction.getConnection();
           // The IN list gets one placeholder per standard inventory entry, bound in list order.
           String sqlStatement = "select pc.startdate, " +
                                  "       pc.sourceproduct_id, " +
                                  "      (select p.code from product p where p.product_id = pc.sourceproduct_id) ," +
                                  PersistenceDelegate.getCFsDescriptionSubSelect("pc.sourceproduct_id", "product", "?") + ", " +
                                  " pc.destinationproduct_id, " +
                                  "(select p.code from product p where p.product_id = pc.destinationproduct_id) ," +
                                  PersistenceDelegate.getCFsDescriptionSubSelect("pc.destinationproduct_id", "product", "?") +
                                  " from productconversion pc " +
                                  "where pc.customer_link_id = ? " +
                                  "and pc.sourceproduct_id in ("+ getParams(stds.size()) + ")and pc.status = ? and pc.startdate <= ? ";
                                  
            stmt = con.prepareStatement(sqlStatement);
            int bindNo = 1;
            // The two language binds fill the description sub-selects before the customer id,
            // following their order in the SQL text.
            stmt.setLong(bindNo++, getSession().getCurrentLanguage().getID());
            stmt.setLong(bindNo++, getSession().getCurrentLanguage().getID());
            stmt.setLong(bindNo++, custID);
            for (StandardInventory std : stds) {
                stmt.setLong(bindNo++, std.getProduct().getID());
            }
            stmt.setLong(bindNo++, 1L);
            stmt.setDate    (bindNo++, java.sql.Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();            
            
            while(rs.next()){
                int index = 1;
                
                // The objects are built without an id, so they carry only products and the start
                // date.
                Date startDate = rs.getDate(index++);
                
                ProductConversion p = new ProductConversion();
                p.setSourceProduct(new Product(rs.getLong(index++)));
                p.getSourceProduct().setCode(rs.getString(index++));
                p.getSourceProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(index++)));
                
                p.setDestinationProduct(new Product(rs.getInt(index++)));
                p.getDestinationProduct().setCode(rs.getString(index++));
                p.getDestinationProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(index++)));
                
                p.setStartDate(startDate);
                
                result.add(p);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * write customers product conversion wizard step2 into db
     * 
     * @param customerIDsList
     * @param filterOn
     * @param jobRunID
     * @param sourceProductID
     * @param destProductID
     * @param sourceSizeID
     * @param destSizeID
     * @return int
     * @throws ServerArchipelException
     */
    public int writeCustomersProductConversionWizard(List<Long> customerIDsList, int filterOn
            , long jobRunID, long sourceProductID, long destProductID, long sourceSizeID, long destSizeID)
            throws ServerArchipelException {
        
        // Inserts one CUSTOMERPRODUCTCONVERSION row per customer id, all under the same job run,
        // and returns how many rows were inserted. An empty list returns 0 without opening a
        // statement.
        int rowsUpdated = 0;
        if (customerIDsList.isEmpty()) {
            return rowsUpdated;
        }
        
        String sqlInsert = getWriteCustomersProductConversionWizardSQL();
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
    
        try {
            stmt = con.prepareStatement(sqlInsert);
            
            Iterator<Long> it = customerIDsList.iterator();
            while (it.hasNext()) {
                
                // Each row draws its own id before binding, so an insert that fails still consumes
                // an id.
                long id = getTableNextID(con, "CUSTOMERPRODUCTCONVERSION");
                Long customerID = it.next();
                
                int index = 1;
                stmt.setLong(index++, id);
                stmt.setLong(index++, customerID);
                stmt.setInt(index++, filterOn);
                stmt.setString(index++, "N"); // processed = no
                stmt.setLong(index++, jobRunID); // same jobrun id for all records 
                
                stmt.setLong(index++, sourceProductID);
                // A size of -1 is stored as NUMERIC NULL, for the source and the destination
                // alike.
                if (sourceSizeID == -1) {
                    stmt.setNull(index++, Types.NUMERIC);
                } else {
                    stmt.setLong(index++, sourceSizeID);
                }
                stmt.setLong(index++, destProductID);
                if (destSizeID == -1) {
                    stmt.setNull(index++, Types.NUMERIC);
                } else {
                    stmt.setLong(index++, destSizeID);
                }
                
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
                
                // Each insert has its own try, so a failure with code 1 is only logged and the
                // loop goes on to the next customer. Only successful inserts add to the count.
                try {
                    rowsUpdated += stmt.executeUpdate();
                } catch (SQLException ex) {
                    if (ex.getErrorCode() == 1) { // unique constraint violated: only logged
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    } else {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try { DbUtils.close(stmt); } catch(Exception ex) { ExceptionHandlerServer.handle(ex); }
        }
        
        return rowsUpdated;
    }

    /**
     * Gets a new job run id.
     * @return
     * @throws ServerArchipelException
     */
    public long getNextJobRunID() throws ServerArchipelException
    {
        // Returns one more than the highest job run id. On an empty table MAX yields NULL, getLong
        // returns 0, and the result is 1; with a highest id of 41 it returns 42.
        long nextJobRunID = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{        
            Connection connection = Transaction.getConnection();
            String sqlStatement = "select max(JOBRUN_ID) from CUSTOMERPRODUCTCONVERSION";
            
            stmt = connection.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // The value is only computed, not reserved; the next insert with it is what
                // records it.
                nextJobRunID = rs.getLong(1) + 1;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return nextJobRunID;
    }
    
    /**
     * Creates an entry in CHECKPRODUCTCONVERSIONRUN table for the current workstation and user.
     * @throws ServerArchipelException
     */
    public void createCheckProductConversionRun() throws ServerArchipelException
    {
        // Records the session's workstation and the current user with the current time. A failed
        // insert is passed to the exception handler.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try {
            String sqlStatement = 
                    "insert into CHECKPRODUCTCONVERSIONRUN\n" +
                    "  (WORKSTATION_ID, SYSTEMUSER_ID, timestamp)\n" +
                    "values\n" +
                    "  (?, ?, ?)\n";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            // The workstation and user written here are the same pair that
            // deleteCheckProductConversionRun later deletes by.
            stmt.setLong(idx++, getSession().getWorkstationID());
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            
            stmt.execute();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }   
    }
       
    /**
     * Gets (from the database table CHECKPRODUCTCONVERSIONRUN) the user and workstation that are running the job. 
     * It creates a record, if none exists and returns null in this case.
     * @return
     * @throws ServerArchipelException
     */
    public DTOCodeDesc getOrCreateCheckProductConversionRunRecord() throws ServerArchipelException
    {
        // Reads the first run row joined to its user and workstation. If one exists, returns its
        // workstation code and username; if none exists, inserts a row for the current session and
        // returns null.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            Connection connection = Transaction.getConnection();
            String sqlStatement =
                "select WS.CODE, SU.USERNAME\n" +
                "  from CHECKPRODUCTCONVERSIONRUN CPCR\n" +
                "  join SYSTEMUSER SU\n" +
                "    on SU.SYSTEMUSER_ID = CPCR.SYSTEMUSER_ID\n" +
                "  join WORKSTATION WS\n" +
                "    on WS.WORKSTATION_ID = CPCR.WORKSTATION_ID\n";
            
            stmt = connection.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            
            // Any existing row counts, whatever workstation or user it belongs to; the joins drop
            // rows whose user or workstation no longer exists.
            if (rs.next()) {
                return new DTOCodeDesc(-1, rs.getString(1), rs.getString(2));
            } else {    // create a record
                // The row is created in the same transaction that just found none, and the method
                // then falls through to return null.
                createCheckProductConversionRun();
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return null;
    }
    
    /**
     * Deletes the entry of the current workstation and user from the CHECKPRODUCTCONVERSIONRUN table.
     * @throws ServerArchipelException
     */
    public void deleteCheckProductConversionRun() throws ServerArchipelException
    {
        // Deletes only the row of the current workstation and user; rows of other sessions remain.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try {
            String sqlStatement =
                "delete from CHECKPRODUCTCONVERSIONRUN CPCR\n" +
                " where CPCR.WORKSTATION_ID = ?\n" +
                "   and CPCR.SYSTEMUSER_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            // The second bind uses idx without incrementing because it is the last placeholder.
            stmt.setLong(idx++, getSession().getWorkstationID());
            stmt.setLong(idx, getSysUserID());
            
            stmt.execute();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }   
    }
}

package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder>{

    private PDNonUniqueItem pdNonUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public List<WorkOrderLine> getAmountsCollection( long wearerEmplID )  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> wolList = null;
        
        try{
            String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED," +
                                  "C.QUANTITYFILLED,C.QUANTITYCANCELLED," +
                                  "B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,C.SIZEDEFINITION_LINK_ID, C.FINISHINGMETHOD_ID," +
                                  "A.workordernumber,S.STATUS_ID,S.CODE  FROM WORKORDER A," +
                                  "REASONCODE B,WORKORDERLINE C,STATUS S WHERE A.WEAREREMPLOYMENT_LINK_ID = ? " +
                                  "AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? " +
                                  "AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID " +
                                  "AND B.REASONCODE_ID = C.REASONCODE_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerEmplID );
            // status codes excluded from the result
            stmt.setString( 2, "40" );
            stmt.setString( 3, "30" );
            rs = stmt.executeQuery();    
            
            wolList = new ArrayList<WorkOrderLine>();
            while (rs.next()) {
                long id = rs.getLong(1);
                WorkOrderLine line = new WorkOrderLine(id);

                line.setReasonCode(new ReasonCode(rs.getLong(2)));
                line.setQuantityOrdered(rs.getInt(3));
                line.setQuantityFilled(rs.getInt(4));
                line.setQuantityCancelled(rs.getInt(5));
                line.getReasonCode().setInventoryTrigger(rs.getInt(6));
                line.setProduct(new Product(rs.getLong(7)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
                line.setFinishingMethod ( new FinishingMethod( rs.getLong(9) ) );
                line.setWorkOrder(new WorkOrder(-1L));  
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
                line.getWorkOrder().setStatus(new Status(rs.getLong(11)));  
                line.getWorkOrder().getStatus().setCode(rs.getString(12));
                wolList.add(line);
            }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        
        return wolList;
    }
    
    
    public long countWorkOrdersOnWearer( long wearerID )  throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B "
                                + "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerID );

            rs = stmt.executeQuery();
            if ( !rs.next() )
               return 0L;

            return rs.getLong(1);
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return 0L; 
    }
    

    public boolean existWorkOrdersOnWearer( long wearerID )  throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement = "SELECT 1 FROM WORKORDER A,WEAREREMPLOYMENT B "
                                + "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? AND ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerID );

            rs = stmt.executeQuery();
            if ( !rs.next() )
            {
               return false;
            }
            return true;
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return false;
    }
    
    
    
    public boolean shouldResetExportedFlagOnChangeOfStatus(long workOrderID, long newStatusId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean changeExportedFlag = false;
        
        boolean hasWmuSales = systemSettingsAndModulesMgr.hasModule(ABSModules.WMUWEBSALES);
        
        try{
            if ( hasWmuSales ) {
                int websalesnote = 0;
                long wStatusId = -1;
                int wOrigin = -1;
                boolean wExported = false;
                
                String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
                
                stmt = con.prepareStatement(sql);
                stmt.setLong( 1, workOrderID );
                rs = stmt.executeQuery();
                if ( rs.next() ) {
                    websalesnote = rs.getInt(1);
                    wStatusId = rs.getLong(2);
                    wOrigin = rs.getInt(3);
                    wExported = "Y".equalsIgnoreCase( rs.getString(4) );
                }
                stmt.close();
                
                if ( 
                        wOrigin == 6 
                        && wStatusId != newStatusId 
                        && (websalesnote == 1 || websalesnote == 2) 
                        && wExported ) 
                {
                    changeExportedFlag = true;
                }
            }
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }

        return changeExportedFlag;
    }


    public void updateItemFlagsForReplacement(long replacementWorkOrderID) throws ServerArchipelException{
        pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1,replacementWorkOrderID,-1,false,
        														1 ,Date.valueOf(LocalDate.now()), false, true );
    }
    
    
    public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            long statusWoCompleted = appServerCache.getStatusID("WO","30",getSession().getLocale());
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusWoCompleted );
            String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?, " + " TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? " +  
            						( changeExportedFlag ? ", EXPORTED = 'N' " : " " ) + " WHERE WORKORDER_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong( 1, statusWoCompleted );
            stmt.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
            stmt.setLong( 3, getSession().getSysUserProfile().getID() );
            stmt.setDate( 4, Date.valueOf(LocalDate.now()) );
            stmt.setLong( 5, workOrderID );
            stmt.execute();
            stmt.close();
            sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ? and quantitycancelled > 0";
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong( 1, workOrderID );
            rs = stmt.executeQuery();
            while (rs.next()){
                long workorderlineID = rs.getLong(1);
                int qty = rs.getInt(2);
                disconnectCancelReplacementWorkOrder(workOrderID, workorderlineID, qty);
            }
            stmt.close(); 
            updateItemFlagsForReplacement(workOrderID);
            updateItemFlagsForSubstitute(workOrderID);
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
    }
    

    public void updateWorkOrderPrinted(long workOrderID) throws ServerArchipelException {
    
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try{
            String sqlStatement = "update WORKORDER WO set WO.WORKORDERPRINTED = ?, "
                + "WO.LASTPRINTED_DATE = ?, WO.LASTPRINTEDSYSTEMUSER_ID = ?, WO.SYSTEMUSER_ID = ?, "
                + "WO.TIMESTAMP = ? where WO.WORKORDER_ID = ? ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setString( index++, "Y" );
            stmt.setDate( index++, Date.valueOf( LocalDate.now() ) );
            stmt.setLong( index++, getSysUserID() );
            stmt.setLong( index++, getSysUserID() );
            stmt.setTimestamp( index++, Timestamp.valueOf(LocalDateTime.now()) );
            stmt.setLong( index, workOrderID );
            stmt.executeUpdate();
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (stmt);
        }
    }
        
    protected void updateItemFlagsForSubstitute(long workOrderID) throws ServerArchipelException{
        pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(workOrderID,-1,-1);
        pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(workOrderID,-1,-1);
    }
    
    public Status getWorkOrderStatus(long workOrderID) throws ServerArchipelException {    
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String sqlStatement = " SELECT STATUS_ID  from WORKORDER "
                + "WHERE WORKORDER_ID = ? " ;
    
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong ( 1, workOrderID );  
            rs = stmt.executeQuery();

            Status status = null;
            if (rs.next()) { 
                status = new Status (rs.getLong(1));
                genericLoadInfo(status);
            }
            return status;
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return null;
    }
    
    /**
     * Check whether there is an outstanding work order for the same wearer, product,
     * product size definition and product finishing method.
     */
    public boolean existsOutstandingWorkOrders(long wearerEmploymentID,long productID,long sizeDefinitionID,long finishingMethodID)   throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement = "select COUNT(*) from WORKORDERLINE WL, WORKORDER W, STATUS S " +
                                  "where WL.WORKORDER_ID = W.WORKORDER_ID and W.WEAREREMPLOYMENT_LINK_ID = ? and WL.PRODUCT_LINK_ID = ? " +
                                  "and WL.SIZEDEFINITION_LINK_ID = ? and WL.FINISHINGMETHOD_ID = ? and W.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'WO' and S.CODE <> 05";
                                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerEmploymentID);
            stmt.setLong( 2, productID);
            stmt.setLong( 3, sizeDefinitionID);
            stmt.setLong( 4, finishingMethodID);
            
            rs = stmt.executeQuery();                           
            if (rs.next()) {
                return(rs.getInt(1) != 0);                
            }            
            else{
                throw (new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")));
            }
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return false;
    }

}

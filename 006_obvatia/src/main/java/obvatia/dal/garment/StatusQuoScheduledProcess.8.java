package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, because checkInvoicedBU and the DAO field are
 * held per instance.
 */
@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
    
    private PDSQItemInCirculation pdSQItemInCirculation;

    /**
     * When true, the previous status quo must also share the invoice business unit, and an extra
     * placeholder is added to the lookup query.
     */
    private boolean checkInvoicedBU=true;




    /**
     * Writes the variation columns of every sqitemincirculation row for the given header, measured
     * against the most recent earlier status quo of the same process business unit and type. With
     * no earlier status quo, every current quantity counts as a variation from zero. Rows in the
     * earlier status quo that have no match in the current one are carried over as new rows that
     * show their drop to zero.
     */
    private void updateVariationSQItemsInCirculation(StatusQuoHeader sqHeader) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null,
            stmtUpd = null;
        ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQItemInCirculation sqItem=new SQItemInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID=0;
        try {
        	stmtUpd= conn.prepareStatement("update sqitemincirculation "+
                    "\tset variationmaxinv = ?,  "+
                    "\t\t\tvariationtotalcircinv  = ?,   "+
                    "\t\t\tvariationchangesperweek  = ?,   "+
                    "\t\t\tvariationmaxfreeinv  = ?,  "+
                    "\t\t\tvariationrentedperpiece  = ?,   "+
                    "\t\t\tvariationrentedother  = ?,   "+
                    "\t\t\tvariationfreeissuedcircinv  = ?,  "+
                    "\t\t\tvariationcogcircinv  = ?, "+
                    "\t\t\tvariationfreeseasoncircinv  = ?, "+
                    "\t\t\tvariationbeyondlifetimecirc  = ?, "+
                    "\t\t\tvariationqtycustomerrentstop  = ?,   "+
                    "\t\t\tvariationqtyrentstop  = ?, "+
                    "\t\t\tvariationqtyrentemblem  = ?, "+
                    "\t\t\tvariationqtyreplacement  = ?, "+
                    "\t\t\tvariationqtyassigned  = ?, "+
                    "\t\t\tvariationrenteddepositstock  = ?, "+
                    "\t\t\tvariationqtysubstitute  = ?, "+
                    "     variationrentedperpiecepool  = ?, "+
                    "     variationqtyrentedreturnrent  = ?, "+
                    "     variationqtyrentedminrent  = ?, "+
                    "     systemuser_id = ?, timestamp = ?"+
                    " \twhere sqitemincirculation_id = ?");
        		
        	// Picks the candidate previous headers newest first by statusquodate. Only the first
        	// row is used, so the latest header is the baseline. The current header is excluded so
        	// it is never compared with itself.
        	stmt= conn.prepareStatement("select x.statusquoheader_id from statusquoheader x"+
                   " \twhere x.statusquoheader_id != ? and "+
                   "\t\t\t\tx.processbusinessunit_id = ? and  "+
                   (checkInvoicedBU ? "\tx.invoicebusinessunit_id = ? and  " : "")+
                   "\t\t\t\tx.statusquotype = ? "+
                   "\torder by x.statusquodate desc");
            stmt.setLong(1,sqHeader.getID());
            stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
            // The invoice business unit placeholder exists only when checkInvoicedBU is set, so
            // the parameter index is counted rather than fixed. The setters must stay in the same
            // order as the placeholders in the SQL above.
            int idx=3;
            if(checkInvoicedBU)
                stmt.setLong(idx++,sqHeader.getInvoiceBusinessUnit().getID());
            stmt.setInt(idx++,sqHeader.getStatusQuoType());
            rs = stmt.executeQuery();
            oldSQHeaderFound=false;
            try {
                // With no rows, the thrown ExhaustedResultSetException is swallowed by the empty
                // catch below. oldSQHeaderFound then stays false and control goes to the "no
                // previous status quo" branch.
                if(rs.next()){
                    oldSQHeaderID=rs.getLong(1);
                    oldSQHeaderFound=true;
                } else
                	throw new ExhaustedResultSetException("No Old SQHeader Found");
            	
            }catch (ExhaustedResultSetException e) {
            }catch (Exception erse) {
                // Any other error here is passed to the handler. It also leaves oldSQHeaderFound
                // false unless the ID was already read.
                ExceptionHandlerServer.handle(erse);            
            }
            // Three passes run against the previous header. First, items present in both status
            // quos get their differences. Second, items present only in the previous one are
            // inserted as negative variations. Third, the rows from the current-items query are
            // written with the same column mapping.
            if(oldSQHeaderFound) {
                stmtCurrAndPrev= prepareVariationSQCurrentAndPrevious(conn);
                stmtPrev = prepareVariationSQPrevious(conn);
                stmtCurr = prepareVariationSQCurrent(conn);
                stmtCurrAndPrev.setLong(1,sqHeader.getID());
                stmtCurrAndPrev.setLong(2,oldSQHeaderID);
                rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
                try {
                    while(rsCurrAndPrev.next()){
                        // Result column 1 is the item ID, which binds to placeholder 23. Columns 2
                        // to 21 are the twenty differences, in the same order as the SET list, so
                        // column n binds to placeholder n-1. For example, a current maxinv of 12
                        // against a previous 10 stores variationmaxinv = 2.
                        stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
                        stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
                        stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
                        stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
                        stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
                        stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
                        stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));
                        stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));
                        stmtUpd.setLong(9,rsCurrAndPrev.getLong(10));
                        stmtUpd.setLong(10,rsCurrAndPrev.getLong(11));
                        stmtUpd.setLong(11,rsCurrAndPrev.getLong(12));
                        stmtUpd.setLong(12,rsCurrAndPrev.getLong(13));
                        stmtUpd.setLong(13,rsCurrAndPrev.getLong(14));
                        stmtUpd.setLong(14,rsCurrAndPrev.getLong(15));
                        stmtUpd.setLong(15,rsCurrAndPrev.getLong(16));
                        stmtUpd.setLong(16,rsCurrAndPrev.getLong(17));
                        stmtUpd.setLong(17,rsCurrAndPrev.getLong(18));
                        stmtUpd.setLong(18,rsCurrAndPrev.getLong(19));
                        stmtUpd.setLong(19,rsCurrAndPrev.getLong(20));
                        stmtUpd.setLong(20,rsCurrAndPrev.getLong(21));
                        // Placeholders 21 and 22 record who changed the row and when. Each row
                        // gets its own timestamp.
                        stmtUpd.setLong(21,getSysUserID());
                        stmtUpd.setTimestamp(22,Timestamp.valueOf(LocalDateTime.now()));                        
                        stmtUpd.setLong(23,rsCurrAndPrev.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }
                
                stmtPrev.setLong(1,oldSQHeaderID);
                stmtPrev.setLong(2,sqHeader.getID());
                rsPrev = stmtPrev.executeQuery();
                try {
                    while(rsPrev.next()){
                        // The single sqItem object is reloaded by ID on every iteration. Each row
                        // therefore starts from the stored values of the previous status quo item.
                        sqItem.setID(rsPrev.getLong(1));
                        pdSQItemInCirculation.loadInfo(sqItem);
                        // Attaching the current header makes createInfo insert the copy into the
                        // current status quo rather than the previous one.
                        sqItem.setStatusQuoHeader(sqHeader);                    
                        // Encodes year and week as year*100+week, so week 7 occupies the last two
                        // digits as "07". This assumes the week is below 100.
                        sqItem.setYearWeek(sqHeader.getYear()*100+sqHeader.getWeek());
                        // A vanished item reports minus its old quantity as the variation, and its
                        // quantity becomes zero. For example, a previous maxinv of 5 gives
                        // variationmaxinv = -5 and maxinv = 0. The same pattern repeats for every
                        // quantity below.
                        sqItem.setVariationMaxInv(-sqItem.getMaxInv());
                        sqItem.setMaxInv(0);
                        sqItem.setVariationTotalCircInv(-sqItem.getTotalCircInv());
                        sqItem.setTotalCircInv(0);
                        sqItem.setVariationChangesPerWeek(-sqItem.getChangesPerWeek());
                        sqItem.setChangesPerWeek(0);
                        sqItem.setVariationMaxFreeInv(-sqItem.getMaxFreeInv());
                        sqItem.setMaxFreeInv(0);
                        sqItem.setVariationRentedPerPiece(-sqItem.getQtyRentedPerPiece());
                        sqItem.setQtyRentedPerPiece(0);
                        sqItem.setVariationRentedOther(-sqItem.getQtyRentedOther());
                        sqItem.setQtyRentedOther(0);
                        sqItem.setVariationFreeIssuedCircInv(-sqItem.getFreeIssuedCircInv());
                        sqItem.setFreeIssuedCircInv(0);
                        sqItem.setVariationCogCircInv(-sqItem.getCogCircInv());
                        sqItem.setCogCircInv(0);
                        sqItem.setVariationFreeSeasonCircInv(-sqItem.getFreeSeasonCircInv());
                        sqItem.setFreeSeasonCircInv(0);
                        sqItem.setVariationBeyondLifeTimeCirc(-sqItem.getBeyondLifeTimeCirc());
                        sqItem.setBeyondLifeTimeCirc(0);
                        sqItem.setVariationQtyCustomerRentStop(-sqItem.getQtyCustomerRentStop());
                        sqItem.setQtyCustomerRentStop(0);
                        sqItem.setVariationQtyRentStop(-sqItem.getQtyRentStop());
                        sqItem.setQtyRentStop(0);
                        sqItem.setVariationQtyRentEmblem(-sqItem.getQtyRentEmblem());
                        sqItem.setQtyRentEmblem(0);
                        sqItem.setVariationQtyReplacement(-sqItem.getQtyReplacement());
                        sqItem.setQtyReplacement(0);
                        sqItem.setVariationQtyAssigned(-sqItem.getQtyAssigned());
                        sqItem.setQtyAssigned(0);
                        sqItem.setVariationRentedDepositStock(-sqItem.getQtyRentedDepositStock());
                        sqItem.setQtyRentedDepositStock(0);
                        sqItem.setVariationQtySubstitute(-sqItem.getQtySubstitute());
                        sqItem.setQtySubstitute(0);
                        sqItem.setVariationRentedPerPiecePool(-sqItem.getQtyRentedPerPiecePool());
                        sqItem.setQtyRentedPerPiecePool(0);                        
                        sqItem.setVariationQtyRentedReturnRent(-sqItem.getQtyRentedReturnRent());
                        sqItem.setQtyRentedReturnRent(0);
                        sqItem.setVariationQtyRentedMinRent(-sqItem.getQtyRentedMinRent());
                        sqItem.setQtyRentedMinRent(0);                        
                        pdSQItemInCirculation.createInfo(sqItem);
                    }
                }catch (ExhaustedResultSetException e) {
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }

                stmtCurr.setLong(1,sqHeader.getID());
                stmtCurr.setLong(2,oldSQHeaderID);
                rsCurr = stmtCurr.executeQuery();
                try {
                    while(rsCurr.next()){
                        stmtUpd.setLong(1,rsCurr.getLong(2));
                        stmtUpd.setLong(2,rsCurr.getLong(3));
                        stmtUpd.setLong(3,rsCurr.getLong(4));
                        stmtUpd.setLong(4,rsCurr.getLong(5));
                        stmtUpd.setLong(5,rsCurr.getLong(6));
                        stmtUpd.setLong(6,rsCurr.getLong(7));
                        stmtUpd.setLong(7,rsCurr.getLong(8));
                        stmtUpd.setLong(8,rsCurr.getLong(9));
                        stmtUpd.setLong(9,rsCurr.getLong(10));
                        stmtUpd.setLong(10,rsCurr.getLong(11));
                        stmtUpd.setLong(11,rsCurr.getLong(12));
                        stmtUpd.setLong(12,rsCurr.getLong(13));
                        stmtUpd.setLong(13,rsCurr.getLong(14));
                        stmtUpd.setLong(14,rsCurr.getLong(15));
                        stmtUpd.setLong(15,rsCurr.getLong(16));
                        stmtUpd.setLong(16,rsCurr.getLong(17));
                        stmtUpd.setLong(17,rsCurr.getLong(18));
                        stmtUpd.setLong(18,rsCurr.getLong(19));
                        stmtUpd.setLong(19,rsCurr.getLong(20));
                        stmtUpd.setLong(20,rsCurr.getLong(21));
                        stmtUpd.setLong(21,getSysUserID());
                        stmtUpd.setTimestamp(22,Timestamp.valueOf(LocalDateTime.now()));                        
                        stmtUpd.setLong(23,rsCurr.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }
            }else {
                stmtCurr = conn.prepareStatement("select sqitemincirculation_id from sqitemincirculation where statusquoheader_id = ?");
                stmtCurr.setLong(1,sqHeader.getID());
                rsCurr = stmtCurr.executeQuery();
                try {
                    while(rsCurr.next()){
                        sqItem.setID(rsCurr.getLong(1));
                        pdSQItemInCirculation.loadInfo(sqItem);
                        // Without a baseline, each variation equals the full current quantity, as
                        // if every previous value were zero. storeInfo updates the existing row
                        // instead of inserting a new one.
                        sqItem.setVariationMaxInv(sqItem.getMaxInv());
                        sqItem.setVariationTotalCircInv(sqItem.getTotalCircInv());
                        sqItem.setVariationChangesPerWeek(sqItem.getChangesPerWeek());
                        sqItem.setVariationMaxFreeInv(sqItem.getMaxFreeInv());
                        sqItem.setVariationRentedPerPiece(sqItem.getQtyRentedPerPiece());
                        sqItem.setVariationRentedOther(sqItem.getQtyRentedOther());
                        sqItem.setVariationFreeIssuedCircInv(sqItem.getFreeIssuedCircInv());
                        sqItem.setVariationCogCircInv(sqItem.getCogCircInv());
                        sqItem.setVariationFreeSeasonCircInv(sqItem.getFreeSeasonCircInv());
                        sqItem.setVariationBeyondLifeTimeCirc(sqItem.getBeyondLifeTimeCirc());
                        sqItem.setVariationQtyCustomerRentStop(sqItem.getQtyCustomerRentStop());
                        sqItem.setVariationQtyRentStop(sqItem.getQtyRentStop());
                        sqItem.setVariationQtyRentEmblem(sqItem.getQtyRentEmblem());
                        sqItem.setVariationQtyReplacement(sqItem.getQtyReplacement());
                        sqItem.setVariationQtyAssigned(sqItem.getQtyAssigned());
                        sqItem.setVariationRentedDepositStock(sqItem.getQtyRentedDepositStock());
                        sqItem.setVariationQtySubstitute(sqItem.getQtySubstitute());
                        sqItem.setVariationRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool());
                        sqItem.setVariationQtyRentedReturnRent(sqItem.getQtyRentedReturnRent());
                        sqItem.setVariationQtyRentedMinRent(sqItem.getQtyRentedMinRent());
                        pdSQItemInCirculation.storeInfo(sqItem);
                    }
                }catch (ExhaustedResultSetException e) {
                }catch (Exception erse) {
                    ExceptionHandlerServer.handle(erse);            
                }

            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);            
        } finally {
        	// Result sets and statements are released here on every path. Any error raised while
        	// closing is ignored.
        	try {
                DbUtils.close(rs);
                if(rsCurrAndPrev != null) rsCurrAndPrev.close();
                if(rsPrev != null) rsPrev.close();
                if(rsCurr != null) rsCurr.close();
        		DbUtils.close(stmt);
                if(stmtUpd != null) stmtUpd.close();
                if(stmtCurrAndPrev != null) stmtCurrAndPrev.close();
                if(stmtPrev != null) stmtPrev.close();
                if(stmtCurr != null) stmtCurr.close();
    		} catch (Exception e2) { ; }	
        }
    }

    /**Prepares Statement to get changes from the previous status quo
     * 
     * @param conn
     */
    private PreparedStatement prepareVariationSQCurrentAndPrevious(Connection conn) throws Exception {
        PreparedStatement stmt = null;
        // Pairs each current item (a) with the previous item (b) that has the same distribution
        // point, wearer employment, product, size and finishing method. Each selected value is
        // current minus previous, in the order used by the update statement. nvl maps a null
        // wearer employment to 0, so two nulls match each other. Items that exist on only one side
        // are not returned here.
        stmt = conn.prepareStatement("select a.sqitemincirculation_id, "+
                    "\t\t\t\ta.maxinv - b.maxinv, a.totalcircinv - b.totalcircinv, "+
                    "\t\t\t\ta.changesperweek - b.changesperweek, a.maxfreeinv - b.maxfreeinv, "+
                    "\t\t\t\ta.qtyrentedperpiece - b.qtyrentedperpiece, a.qtyrentedother - b.qtyrentedother, "+
                    "\t\t\t\ta.freeissuedcircinv - b.freeissuedcircinv, a.cogcircinv - b.cogcircinv, "+
                    "\t\t\t\ta.freeseasoncircinv - b.freeseasoncircinv, a.beyondlifetimecirc - b.beyondlifetimecirc, "+
                    "       a.qtycustomerrentstop - b.qtycustomerrentstop, a.qtyrentstop - b.qtyrentstop, "+
                    "       a.qtyrentemblem - b.qtyrentemblem, a.qtyreplacement - b.qtyreplacement, "+
                    "       a.qtyassigned - b.qtyassigned, a.qtyrenteddepositstock - b.qtyrenteddepositstock, "+
                    "       a.qtysubstitute - b.qtysubstitute, a.qtyrentedperpiecepool - b.qtyrentedperpiecepool, a.qtyrentedreturnrent - b.qtyrentedreturnrent, "+
                    "       a.qtyrentedminrent - b.qtyrentedminrent "+
                    " \tfrom sqitemincirculation a, sqitemincirculation b "+
                    "\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and "+
                    "\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and "+
                    "\t\t\t\tnvl(a.weareremployment_link_id, 0) = nvl(b.weareremployment_link_id, 0) and "+
                    "\t\t\t\ta.product_link_id = b.product_link_id and "+
                    "\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and "+
                    "\t\t\t\ta.finishingmethod_id = b.finishingmethod_id");
        return stmt;
    }

    /**Prepares Statement to get entries from the previous status quo that does
     * not exist in the current status quo
     * 
     * @param conn
     */
    private PreparedStatement prepareVariationSQPrevious(Connection conn) throws Exception {
        PreparedStatement stmt = null;
        // Parameter 1 is the previous header and parameter 2 is the current one. Only previous
        // items with at least one non-zero quantity are returned, because an all-zero item would
        // produce an all-zero negative row. The correlated count keeps only items that have no
        // current row with the same five-column key, using the same nvl rule as the join query.
        // The index hint affects only the execution plan, not the result.
        stmt = conn.prepareStatement("select /*+ index(oldsq, XAK1SQITEMINCIRCULATION) */ oldsq.sqitemincirculation_id "+
                "\tfrom sqitemincirculation oldsq "+
                "\twhere oldsq.statusquoheader_id = ? and  "+
                "\t\t\t\t( oldsq.maxinv != 0 or oldsq.totalcircinv != 0 or oldsq.changesperweek != 0 or "+
                "\t\t\t\t  oldsq.maxfreeinv != 0 or oldsq.qtyrentedperpiece != 0 or oldsq.qtyrentedother != 0 or "+
                "\t\t\t\t  oldsq.freeissuedcircinv != 0 or oldsq.cogcircinv != 0 or  "+
                "\t\t\t\t  oldsq.freeseasoncircinv != 0 or oldsq.beyondlifetimecirc != 0 or "+
                "         oldsq.qtycustomerrentstop != 0 or oldsq.qtyrentstop != 0 or oldsq.qtyrentemblem != 0 or "+
                "         oldsq.qtyreplacement != 0 or oldsq.qtyassigned != 0 or qtyrenteddepositstock != 0 or "+
                "         oldsq.qtysubstitute != 0 or oldsq.qtyrentedperpiecepool != 0 or oldsq.qtyrentedreturnrent != 0 or oldsq.qtyrentedminrent != 0) and "+
                "\t\t\t\t0 = (select count(newsq.sqitemincirculation_id) from sqitemincirculation newsq  "+
                "\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.product_link_id = oldsq.product_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.finishingmethod_id = oldsq.finishingmethod_id)");
        return stmt;
    }





    
}

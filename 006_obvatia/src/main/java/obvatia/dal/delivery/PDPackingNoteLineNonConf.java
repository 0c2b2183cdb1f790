/*
 * Persists PackingNoteLineNonConf records, each a quantity of one packing note line rejected for
 * one reject reason, in the PACKINGNOTELINENONCONF table. Each row is keyed by the pair of packing
 * note line ID and reject reason ID. The constructor hands the insert, update and delete SQL to
 * PDPOChild and fills the LOAD and lock statements. The create, store and remove overrides only
 * bind parameters into statements they are given, and they throw SQLException to their caller. The
 * load and lock methods take their connection from Transaction and route SQL errors to
 * ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineNonConf extends PDPOChild<PackingNoteLineNonConf> {
	/**
	 * LOCK_AND_GET_UPD_INFO must be set here, because lockAndGetUpdateInfo throws its "not
	 * specified" exception when it is null.
	 */
	public PDPackingNoteLineNonConf() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		
		LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@Override
	public ArrayList<PackingNoteLineNonConf> loadAll(long packingNoteLineID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmtLoadAll = null;
    	ResultSet rs = null;
    	ArrayList<PackingNoteLineNonConf> packingNoteLineNonConfList = new ArrayList<>();
    	
    	try {
    		stmtLoadAll = con.prepareStatement(getSQLSelectAll());
    		stmtLoadAll.setLong(1, packingNoteLineID);
    		rs = stmtLoadAll.executeQuery();
    		
    		while(rs.next()) {
    			int index = 1;
    			// The entity's ID is the packing note line ID, and the reject reason is only a
    			// RejectReason holding its ID; its other fields are not loaded here.
    			PackingNoteLineNonConf packingNoteLineNonConf = new PackingNoteLineNonConf(rs.getLong(index++));
    			packingNoteLineNonConf.setRejectReason(new RejectReason(rs.getLong(index++)));
    			packingNoteLineNonConf.setQuantity(rs.getInt(index++));
    			packingNoteLineNonConf.setSystemUserID(rs.getLong(index++));
    			packingNoteLineNonConf.setTimestamp(rs.getTimestamp(index));
    			
    			packingNoteLineNonConfList.add(packingNoteLineNonConf);
    		}
    		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection stays open because it
			// comes from the Transaction.
			DbUtils.close(rs, stmtLoadAll);
		}
    	return packingNoteLineNonConfList;
    }
	
	/**
	 * Works like loadAll but orders rows by the reject reason's sequence number. Because it
	 * selects * over a join, it reads the first five columns by position and relies on the
	 * packingnotelinenonconf columns coming first, in the same order getSQLSelectAll lists them.
	 */
	public ArrayList<PackingNoteLineNonConf> loadAllByRejectReasonPriority(long packingNoteLineID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmtLoadAll = null;
    	ResultSet rs = null;
    	ArrayList<PackingNoteLineNonConf> packingNoteLineNonConfList = new ArrayList<>();
    	
    	try {
    		String sqlStatement = "select * from packingnotelinenonconf pnlnc\r\n"
    							+ "join rejectreason rr\r\n"  
    							+ "on pnlnc.rejectreason_id = rr.rejectreason_id\r\n"
    							+ "where pnlnc.packingnoteline_id = ?\r\n"
    							+ "order by rr.sequencenumber ";
    		stmtLoadAll = con.prepareStatement(sqlStatement);
    		stmtLoadAll.setLong(1, packingNoteLineID);
    		rs = stmtLoadAll.executeQuery();
    		
    		while(rs.next()) {
    			int index = 1;
    			PackingNoteLineNonConf packingNoteLineNonConf = new PackingNoteLineNonConf(rs.getLong(index++));
    			packingNoteLineNonConf.setRejectReason(new RejectReason(rs.getLong(index++)));
    			packingNoteLineNonConf.setQuantity(rs.getInt(index++));
    			packingNoteLineNonConf.setSystemUserID(rs.getLong(index++));
    			packingNoteLineNonConf.setTimestamp(rs.getTimestamp(index));
    			
    			packingNoteLineNonConfList.add(packingNoteLineNonConf);
    		}
    		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
    	return packingNoteLineNonConfList;
    }

	@Override
	public void load(PackingNoteLineNonConf packingNoteLineNonConf) throws ServerArchipelException {
		int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, packingNoteLineNonConf.getID());
            stmt.setLong(index, packingNoteLineNonConf.getRejectReason().getID());
            
            rs=stmt.executeQuery();
            // A missing row is turned into an SQLException with vendor code 1403, so it reaches
            // the same handler as driver errors.
            if (!rs.next()) throw new SQLException("", "", 1403);

            index = 1;
            packingNoteLineNonConf.setQuantity(rs.getInt(index++));
            packingNoteLineNonConf.setSystemUserID(rs.getLong(index++));
            packingNoteLineNonConf.setTimestamp(rs.getTimestamp(index));

        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * Binds one statement for either an insert or an update. On create the positions are parent ID
	 * 1, reject reason 2, quantity 3, user 4 and timestamp 5, matching the insert column list. On
	 * update they are quantity 1, user 2 and timestamp 3, then ++index gives 4 and 5 for the two
	 * WHERE keys.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PackingNoteLineNonConf packingNoteLineNonConf,
			long sysUserID, boolean createOperation) throws SQLException {
		int index = 1;
		if(createOperation) {
			// On create the entity's ID is overwritten with the parent ID, since the packing note
			// line ID is half of this row's key.
			packingNoteLineNonConf.setID(parentID);
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, packingNoteLineNonConf.getRejectReason().getID());
		}
		
		stmt.setInt(index++, packingNoteLineNonConf.getQuantity());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server's current local time, never a value taken from the
		// entity. Index is not incremented here, and the update branch's ++index relies on that.
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        
        if (!createOperation) {
        	stmt.setLong(++index, packingNoteLineNonConf.getID());
        	stmt.setLong(++index, packingNoteLineNonConf.getRejectReason().getID());
        }
        
        int rows = stmt.executeUpdate();
        // A zero-row update means the key pair no longer exists; inserts are not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // Returns the entity's packing note line ID, not a generated key.
        return packingNoteLineNonConf.getPackingNoteLineID();
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PackingNoteLineNonConf packingNoteLineNonConf, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, parentID, packingNoteLineNonConf, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, PackingNoteLineNonConf packingNoteLineNonConf, long sysUserID)
			throws SQLException {
		createOrStore(stmt, parentID, packingNoteLineNonConf, sysUserID, false);
	}
	
	@Override
	protected void remove(PreparedStatement stmt, long parentID, PackingNoteLineNonConf packingNoteLineNonConf)
			throws SQLException {
		// Binds the same two-column key as the update; fewer than one deleted row raises the 1403
		// SQLException.
		stmt.setLong(1, packingNoteLineNonConf.getID());
		stmt.setLong(2, packingNoteLineNonConf.getRejectReason().getID());
		
		int result = stmt.executeUpdate();
		
		if(result < 1) throw new SQLException("", "", 1403);
	}

	@Override
	public POUpdateInfo lockAndGetUpdateInfo(PackingNoteLineNonConf packingNoteLineNonConf, String waitForLock)
			throws ServerArchipelException {
		if (LOCK_AND_GET_UPD_INFO == null)
            throw new
                ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " +
                                        getClass().getName(), "");

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = Transaction.getConnection();
            if (waitForLock != null && !"".equals(waitForLock))
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            else
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            stmt.setLong(1, packingNoteLineNonConf.getID());
            stmt.setLong(2, packingNoteLineNonConf.getRejectReason().getID());

            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Reached only when ExceptionHandlerServer.handle returns without throwing.
        return null;
	}

	@Override
	public long getParentID(PersistentObject po) {
		// A null object gives -1 as the parent ID.
		return po != null ? ((PackingNoteLineNonConf) po).getPackingNoteLineID() : -1L;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		return po.toString();
	}
	
	private static String getSQLSelectAll() {
		return "select PACKINGNOTELINE_ID,\n"
				+ "       REJECTREASON_ID,\n"
				+ "       QUANTITY,\n"
				+ "       SYSTEMUSER_ID,\n"
				+ "       TIMESTAMP\n"
				+ "  from PACKINGNOTELINENONCONF\n"
				+ " where PACKINGNOTELINE_ID = ?\n";
	}
	
	private static String getSQLSelectOneRecord() {
		return "select QUANTITY, SYSTEMUSER_ID, TIMESTAMP\n"
				+ "  from PACKINGNOTELINENONCONF\n"
				+ " where PACKINGNOTELINE_ID = ?\n"
				+ "   and REJECTREASON_ID = ?\n";
	}
	
	/**
	 * getParams is given 5, one per listed column, and createOrStore's create binding follows this
	 * column order.
	 */
	private static String getSQLInsert() {
		return String.format(
				 "insert into PACKINGNOTELINENONCONF\n"
				+ "  (PACKINGNOTELINE_ID, REJECTREASON_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)\n"
				+ "values (%s)\n", getParams(5));
	}
	
	/**
	 * Parameters run quantity, user, timestamp and then the two keys, which is why createOrStore
	 * binds the keys last on update.
	 */
	private static String getSQLUpdate() {
		return "update PACKINGNOTELINENONCONF\n"
				+ "   set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n"
				+ " where PACKINGNOTELINE_ID = ?\n"
				+ "   and REJECTREASON_ID = ?\n";
	}
	
	private static String getSQLDelete() {
		return "delete\n"
				+ "  from PACKINGNOTELINENONCONF\n"
				+ " where PACKINGNOTELINE_ID = ?\n"
				+ "   and REJECTREASON_ID = ?\n";
	}
	
	/**
	 * Uses the same key pair as the other statements; the selected row stays locked until the
	 * current transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP\n"
				+ "  from PACKINGNOTELINENONCONF\n"
				+ " where PACKINGNOTELINE_ID = ?\n"
				+ "   and REJECTREASON_ID = ?\n"
				+ "   for update\n";
	}
}

package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

	// Wearers whose install date equals the original invoice date get the date of their
	// first later settled invoice with a positive extended line as new install date.
	public void updateWearerInstallDateForCreditedWearerEmployments(InvoiceHeader originalInvoiceHeader, List<Long> wearerEmploymentIDs) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(wearerEmploymentIDs)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
			sqlStatement = "update WEARER W " +
            "             set INSTALLDATE = (" +
            "                     select min(IH.INVOICEDATE) " +
            "                       from INVOICELINE IL " +
            "                       join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
            "                       join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
            "                       join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " +
            "                       join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
            "                      where ILT.TYPE in (1,2) " +
            "                       and IL.EXTEND = 'Y' " +
            "                       and (case when IL.ADJUSTMENTREASON_ID is not null " +
            "                                 then IL.ADJUSTEDAMOUNT " +
            "                                 else IL.AMOUNT" +
            "                             end) > 0  " +
            "                       and WE.WEARER_ID = W.WEARER_ID " +
            "                       and IH.STATUS_ID = ? " +
            "                       and IH.INVOICEDATE > ?), " +
            "                 SYSTEMUSER_ID = ?, " + 
            "                 TIMESTAMP = ? " +
            "           where W.WEARER_ID in  " +
            "                  (select WE.WEARER_ID " +
            "                     from WEAREREMPLOYMENT WE " + 
            "                    where " + prepareConditionsForSqlInSplitted("WE.WEAREREMPLOYMENT_ID", wearerEmploymentIDs, wearerEmploymentIDs.size()) + " " +
            "                 ) " +
            "             and W.INSTALLDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, settledStatusID);
			stmt.setDate(idx++, originalInvoiceHeader.getInvoiceDate());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(idx++, originalInvoiceHeader.getInvoiceDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsWearerForCustomer(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = "select 1" +
			"\r\n  from WEARER W" +
			"\r\n where W.CUSTOMER_ID = ?" +
			"\r\n   and W.WEARERNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerNumber);
			rs = stmt.executeQuery();

			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmailAddress) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		WearerCredentialsDTO wearerCredentials = new WearerCredentialsDTO();
		try {
			sqlStatement = "select W.WEARER_ID, W.EMAILADDRESS, W.PASSWORD \n " + 
			" from WEARER W \n where W.EMAILADDRESS = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wearerEmailAddress);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wearerCredentials.setId(rs.getLong(idx++));
				wearerCredentials.setUsername(rs.getString(idx++));
				wearerCredentials.setPassword(ABSCripto.decryptPassword(rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wearerCredentials;
	}

	public boolean allWearersInactivated(long customerID ) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
        boolean result = false;
	    
	    try {
	        String sqlStatement =   "select count(1) " +  
	                                " from WEARER " +  
	                                " where WEARER.CUSTOMER_ID = ? and WEARER.DATEINACTIVE > ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customerID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));
	        rs = stmt.executeQuery();
	        rs.next();
	        int nbActiveWearers = rs.getInt(1);
	        result = (nbActiveWearers == 0);
	    } 
	    catch (Exception e) {
            ExceptionHandlerServer.handle(e);	        
	    } 
	    finally {
	        DbUtils.close(rs, stmt);
	    }
	    
	    return result;
	}
}

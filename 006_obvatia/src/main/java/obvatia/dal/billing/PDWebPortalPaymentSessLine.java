/*
 * Reads and writes payment-session lines in WEBPORTALPAYMENTSESSLINE, where each row ties a web
 * portal payment session to an AR transaction with an amount, a discount, a user ID and a
 * timestamp. The constructor gives the insert, update and delete SQL to the PDPOChild base and
 * sets the select-by-ID and row-lock statements. create and store both go through createOrStore,
 * which binds parameters in the column order of those SQL strings. load fills one line by ID.
 * loadAllForProcessPayments joins lines with their session and open AR transactions to build lines
 * that also carry invoice, session and currency data.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.WebPortalPaymentSessLine;
import obvatia.bl.billing.WebPortalPaymentSession;
import obvatia.bl.customer.Currency;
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

//-------------------------------------------------------------------------------------------------

//-------------------------------------------------------------------------------------------------
@Repository
public class PDWebPortalPaymentSessLine extends PDPOChild<WebPortalPaymentSessLine>  {
	
	public PDWebPortalPaymentSessLine() {
		
		// The SQL builders are static because Java allows no instance method calls before
		// super(...) returns.
		super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
      
	}
	//-------------------------------------------------------------------------------------------------

    @Override
    public ArrayList<WebPortalPaymentSessLine> loadAll(long parentID) throws ServerArchipelException {
        // Ignores parentID and always returns a new empty list; in this class, lines are read in
        // bulk only by loadAllForProcessPayments.
        return new ArrayList<>();
    }

	//-------------------------------------------------------------------------------------------------
	public ArrayList<WebPortalPaymentSessLine> loadAllForProcessPayments(long parentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		String loadAll;
        ArrayList<WebPortalPaymentSessLine> al = null;
		try {
			loadAll = getSQLSelectAllForProcessPayments();
			stmtLoadAll = con.prepareStatement(loadAll);

			// The two parameters follow the query's order: ART.ISOPEN_YN first, then
			// WPS.TRANSACTIONLOOKUPKEY. So parentID is matched against the session's lookup key,
			// not its ID.
			int  index = 1;
			stmtLoadAll.setString(index++, "Y");//IsOpen_YN=Yes
			stmtLoadAll.setLong(index, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();

			while (rs.next()) {index = 1;
				WebPortalPaymentSessLine webportalpaymentsessline =
                    new WebPortalPaymentSessLine(rs.getLong(index++));
				// Each row gets its own new session object, even when several rows share one
				// session, so session fields are copied onto every line.
				webportalpaymentsessline.setWebPortalPaymentSession(new WebPortalPaymentSession(rs.getLong(index++)));
				webportalpaymentsessline.setArTransation(new ARTransaction(rs.getLong(index++)));
				webportalpaymentsessline.setAmount(rs.getDouble(index++));
				webportalpaymentsessline.setPaymentDiscountAmount(rs.getDouble(index++));
				webportalpaymentsessline.setSystemUserID(rs.getLong(index++));
				webportalpaymentsessline.setTimestamp(rs.getTimestamp(index++));
				webportalpaymentsessline.getArTransation().setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                // The open difference is worked out in SQL as PAYTHISAMOUNT minus PAIDAMOUNT, with
                // a null paid amount treated as 0. For example, 100 and null gives 100, and 100
                // and 40 gives 60.
                webportalpaymentsessline.getArTransation().setAmountOpenDifference(rs.getDouble(index++));
                   webportalpaymentsessline.getWebPortalPaymentSession().setOpenCreditAmount(rs.getDouble(index++));
                   webportalpaymentsessline.getWebPortalPaymentSession().setReference(rs.getString(index++));
                   webportalpaymentsessline.getWebPortalPaymentSession().setPaymentSurcharge(rs.getDouble(index++));
                   webportalpaymentsessline.getWebPortalPaymentSession().setAmount(rs.getDouble(index++));
                    webportalpaymentsessline.getWebPortalPaymentSession().setProcessOpenCredits(rs.getByte(index++));
                // The lookup key comes from parentID rather than from a column, because the query
                // already filtered on it.
                webportalpaymentsessline.getWebPortalPaymentSession().setTransactionLookupKey(parentID);
                   webportalpaymentsessline.getArTransation().setInvoiceNumber(rs.getLong(index++));
                // the query only returns open transactions
                webportalpaymentsessline.getArTransation().setIsOpen_YN(true);
				Currency currency=new Currency();
				// Column 16 is the last one, so index is not advanced. The code is null when the
				// currency subselect finds no row.
				currency.setCode(rs.getString(index));
				webportalpaymentsessline.getArTransation().setCurrency(currency);

				al.add(webportalpaymentsessline);
			}
		} catch (SQLException e) {
			// If the failure happens before the list is created and handle returns normally, the
			// method returns null.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection from
			// Transaction.getConnection stays open.
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

    //-------------------------------------------------------------------------------------------------
    @Override
    public void load(WebPortalPaymentSessLine webportalpaymentsessline) throws ServerArchipelException {
        ResultSet rs = null;
        int index = 1;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index, webportalpaymentsessline.getID());
            rs = stmt.executeQuery();

            // Reading starts at column 2 because column 1 is the line ID already held by the
            // object.
            if (rs.next()) {index = 2;
                webportalpaymentsessline.setWebPortalPaymentSession(new WebPortalPaymentSession(rs.getLong(index++)));
                webportalpaymentsessline.setArTransation(new ARTransaction(rs.getLong(index++)));
                // The AR transaction's details are loaded through genericLoadInfo before the
                // remaining columns of this row are read.
                genericLoadInfo(webportalpaymentsessline.getArTransation());
                webportalpaymentsessline.setAmount(rs.getDouble(index++));
                webportalpaymentsessline.setPaymentDiscountAmount(rs.getDouble(index++));
                webportalpaymentsessline.setSystemUserID(rs.getLong(index++));
                webportalpaymentsessline.setTimestamp(rs.getTimestamp(index));
            }
            else
                throw new SQLException("", "", 1403);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    //-------------------------------------------------------------------------------------------------
    public long createOrStore(PreparedStatement stmt, long parentID, WebPortalPaymentSessLine webportalpaymentsessline, long sysUserID, boolean createOperation) throws SQLException {

        // id stays 0 on updates, so store's call gets 0 back.
        long id = 0;
        int index = 1, rows;

        // The insert lists the ID first and the update puts it last in its where clause. So the ID
        // is bound at parameter 1 on create and at parameter 7 on store.
        if (createOperation) {
            try {
                // Any failure to get the next ID is rethrown as an SQLException with a
                // resource-bundle message, which aborts the insert before anything is bound.
                id = getTableNextID("WEBPORTALPAYMENTSESSLINE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            webportalpaymentsessline.setID(id);
            stmt.setLong(index++, webportalpaymentsessline.getID());
        }

        // The session column is filled from parentID, not from the line's own session object.
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, webportalpaymentsessline.getArTransation().getID());
        stmt.setDouble(index++, webportalpaymentsessline.getAmount());
        stmt.setDouble(index++, webportalpaymentsessline.getPaymentDiscountAmount());
        // The stored user and timestamp always come from sysUserID and the current local time. The
        // object's own user and timestamp fields are not changed.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation)
            stmt.setLong(index++, webportalpaymentsessline.getID());

        rows = stmt.executeUpdate();

        // Only updates check the row count: zero rows means the record no longer exists.
        if (!createOperation && rows==0)
       		throw new SQLException("", "", 1403);

        return id;
    }

    //-------------------------------------------------------------------------------------------------
    @Override
    public long create(PreparedStatement stmt, long parentID, WebPortalPaymentSessLine webportalpaymentsessline, long sysUserID) throws SQLException {
	 	return createOrStore(stmt, parentID, webportalpaymentsessline, sysUserID, true);
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    public void store(PreparedStatement stmt, long parentID, WebPortalPaymentSessLine webportalpaymentsessline, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, webportalpaymentsessline, sysUserID, false);
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    public long getParentID(PersistentObject po) {
    WebPortalPaymentSessLine webportalpaymentsessionline = (WebPortalPaymentSessLine)po;
    // A line with no session attached throws a NullPointerException here.
    return webportalpaymentsessionline.getWebPortalPaymentSession().getID();
  }
	//-------------------------------------------------------------------------------------------------
  	@Override
  	public String getErrorMessage(PersistentObject po) {
  	  WebPortalPaymentSessLine webportalpaymentsessionline = (WebPortalPaymentSessLine)po;
	  return webportalpaymentsessionline.toString();
    }
	//-------------------------------------------------------------------------------------------------

	private static String getSQLSelectOneRecord() {
		// The column order here matches the index reads in load.
		return   " select WEBPORTALPAYMENTSESSLINE_ID, WEBPORTALPAYMENTSESSION_ID, ARTRANSACTION_ID, AMOUNT, PAYMENTDISCOUNTAMOUNT, SYSTEMUSER_ID, TIMESTAMP "
						+" from WEBPORTALPAYMENTSESSLINE "
						+" where WEBPORTALPAYMENTSESSLINE_ID = ? "
						;
	}

	private static String getSQLInsert() {
		// getParams(7) supplies the value list for the seven listed columns, in the order
		// createOrStore binds them on create.
		return   " insert into WEBPORTALPAYMENTSESSLINE "
						+" (WEBPORTALPAYMENTSESSLINE_ID, WEBPORTALPAYMENTSESSION_ID, ARTRANSACTION_ID, AMOUNT, PAYMENTDISCOUNTAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) "
						+" values ( "+ getParams(7) + " )";
	}

	private static String getSQLUpdate() {
		return   " update WEBPORTALPAYMENTSESSLINE "
						+" set  WEBPORTALPAYMENTSESSION_ID = ?, ARTRANSACTION_ID = ?, AMOUNT = ?, PAYMENTDISCOUNTAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+" where WEBPORTALPAYMENTSESSLINE_ID = ? "
						;
	}

	private static String getSQLDelete() {
		return   " delete from WEBPORTALPAYMENTSESSLINE where WEBPORTALPAYMENTSESSLINE_ID = ? "
						+"";
	}

	private static String getLockAndGetUpdateInfo() {
		// for update locks the selected row until the current database transaction ends.
		return   " select SYSTEMUSER_ID, TIMESTAMP"
						+" from WEBPORTALPAYMENTSESSLINE"
						+" where WEBPORTALPAYMENTSESSLINE_ID = ?"
		+	" for update ";
	}
	private static  String getSQLSelectAllForProcessPayments()  {
		// Joins lines, sessions and AR transactions through where-clause equalities, with scalar
		// subselects for the open invoice amount and the currency code. Rows come back in AR
		// transaction date order.
		return   " select WPSL.WEBPORTALPAYMENTSESSLINE_ID,\n"
				+ "       WPSL.WEBPORTALPAYMENTSESSION_ID,\n"
				+ "       WPSL.ARTRANSACTION_ID,\n"
				+ "       WPSL.AMOUNT,\n"
				+ "\t\t\t\tWPSL.PAYMENTDISCOUNTAMOUNT,\n"
				+ "       WPSL.SYSTEMUSER_ID,\n"
				+ "       WPSL.TIMESTAMP,\n"
				+ "       ART.INVOICEHEADER_ID,\n"
				+ "       (select IH.PAYTHISAMOUNT - nvl(IH.PAIDAMOUNT, 0)\n"
				+ "          from INVOICEHEADER IH\n"
				+ "         where IH.INVOICEHEADER_ID = ART.INVOICEHEADER_ID),\n"
				+ "\t\t\t\tWPS.OPENCREDITAMOUNT, WPS.REFERENCE, WPS.PAYMENTSURCHARGE, WPS.AMOUNT, WPS.PROCESSOPENCREDITS,\n"
				+ "\t\t\t\tART.INVOICENUMBER,\n"
				+ "       (select C.CODE from CURRENCY C where C.CURRENCY_ID = ART.CURRENCY_ID)"
				+ "   from WEBPORTALPAYMENTSESSLINE WPSL,\n"
				+ "       WEBPORTALPAYMENTSESSION  WPS,\n"
				+ "       ARTRANSACTION            ART\n"
				+ " where WPSL.WEBPORTALPAYMENTSESSION_ID = WPS.WEBPORTALPAYMENTSESSION_ID\n"
				+ "   and WPSL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID\n"
				+ "\t\tand ART.ISOPEN_YN = ?\n"
				+ "   and WPS.TRANSACTIONLOOKUPKEY = ?\n"
				+ " order by ART.ARTRANSACTIONDATE ";
	}

}

package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCurrencyExchangeRate implements IPersistenceDelegateBasic {


	/**
	 * The exchange rate from one currency to another valid on the given date: the rate with the
	 * latest start date not after it. Returns [rate (Double), start date (java.sql.Date)], or an
	 * empty list when no rate is defined. A currency against itself has rate 1 from that date.
	 */
	public ArrayList getExchangeRateForCurrenciesAndDate(long fromCurrencyID, long toCurrencyID, Date date) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// The same currency needs no table row. The start date returned is then the requested date
		// itself.
		if (fromCurrencyID == toCurrencyID) {
			result.add(Double.valueOf(1));
			result.add(date);
			return result;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Newest start date first, so the first row is the rate in force. With rates starting
			// on d1 and d2 (d1 < d2) and a date between them, only d1's row passes STARTDATE <= ?,
			// so d1's rate is returned.
			stmt = con.prepareStatement("select EXCHANGERATE, STARTDATE from CURRENCYEXCHANGERATE "
					+ " where FROMCURRENCY_ID = ? and TOCURRENCY_ID = ? and STARTDATE <= ? "
					+ " order by STARTDATE desc ");
			stmt.setLong(1, fromCurrencyID);
			stmt.setLong(2, toCurrencyID);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result.add(Double.valueOf(rs.getDouble(1)));
				result.add(rs.getDate(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}

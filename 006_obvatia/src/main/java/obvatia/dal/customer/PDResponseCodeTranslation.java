/*
 * Reads one text column of the RESPONSECODETRANSLATION row for a numeric response code.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDResponseCodeTranslation implements IPersistenceDelegateBasic {


	/**
	 * A column name cannot be bound as a parameter, so fieldName is put into the SQL text and is
	 * first checked against this list. Any other name raises IllegalArgumentException.
	 */
	private static final List<String> FIELDS = Arrays.asList("DESCRIPTION", "REMARK");

	/**
	 * One text column (DESCRIPTION or REMARK) of the translation of a payment gateway response
	 * code; null when the code is not translated.
	 */
	public String getFieldByCode(String fieldName, int responseCode) throws ServerArchipelException {
		if (!FIELDS.contains(fieldName)) {
			throw new IllegalArgumentException(fieldName);
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + fieldName + " from RESPONSECODETRANSLATION where RESPONSECODE = ? ");
			stmt.setInt(1, responseCode);
			rs = stmt.executeQuery();
			// Only the first matching row is read, and with none the method returns null.
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}

package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Settings of the data warehouse export that come from the database session: NLS parameters
 * and date formats.
 */
@Repository
public class PDDwhSettings implements IPersistenceDelegateBasic {

	/**
	 * The values of the NLS parameter in the database session.
	 */
	public ArrayList<String> getNlsValue(String nlsParameter) throws ServerArchipelException {
		// One value per matching row. An unknown parameter gives an empty list, which is copied
		// into an ArrayList because the signature returns one.
		return new ArrayList<>(SqlRunner.list("select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = ?", rs -> rs.getString(1), nlsParameter));
	}

	/**
	 * The current date in the given database date format.
	 */
	public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException {
		// The format is bound as a parameter, so it must be a database date format such as
		// 'YYYYMMDD'. The date comes from the database clock.
		return SqlRunner.first("select TO_CHAR(SYSDATE, ?) from DUAL", rs -> rs.getString(1), dateFormat);
	}
}

package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Repository;

/**
 * The parameters email texts may contain, which are replaced by their values when a mail is
 * made.
 */
@Repository
public class PDEmailSettingReplParam implements IPersistenceDelegateBasic {

	/**
	 * The parameters by number.
	 */
	public Map<Integer, String> getReplaceableParameters() throws ServerArchipelException {
		// A TreeMap keeps the parameters in ascending number order. If a number occurs twice, the
		// name of the last row read wins.
		Map<Integer, String> parameters = new TreeMap<>();
		// The returned list is not used, because the row mapper fills the map itself.
		SqlRunner.list("select PARAMNUMBER, PARAMNAME from EMAILSETTINGREPLPARAM", rs -> parameters.put(rs.getInt(1), rs.getString(2)));
		return parameters;
	}
}

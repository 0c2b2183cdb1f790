package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Which tables a data warehouse setting exports: per row the table (as code) and whether it is
 * exported (as description, Y or N).
 */
@Repository
public class PDDwhSettingsPerTable implements IPersistenceDelegateBasic {

	public List<DTOCode> loadAll(long dwhSettingsID) throws ServerArchipelException {
		// Ordered by table name so the list keeps a stable order. EXPORT is passed through as
		// stored, Y or N.
		return SqlRunner.list("select DWH_SETTINGSPERTABLE_ID, TABLENAME, EXPORT from DWH_SETTINGSPERTABLE where DWHSETTINGS_ID = ? order by TABLENAME",
				rs -> new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)), dwhSettingsID);
	}

	/**
	 * Stores the export flag of the changed rows (their parent does not change).
	 */
	public void storeAll(long parentID, List<DTOCode> changedSettings) throws ServerArchipelException {
		// One update per changed row, and only the flag and the timestamp change. The update count
		// is not checked, so an ID without a row changes nothing. An empty list writes nothing.
		for (DTOCode setting : changedSettings) {
			SqlRunner.update("update DWH_SETTINGSPERTABLE set EXPORT = ?, TIMESTAMP = ? where DWH_SETTINGSPERTABLE_ID = ?", setting.getDescription(),
					Timestamp.valueOf(LocalDateTime.now()), setting.getID());
		}
	}
}

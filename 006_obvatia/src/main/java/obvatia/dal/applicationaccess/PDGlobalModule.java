package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The modules licensed for the whole company (GLOBALMODULE), kept for the database side.
 */
@Repository
public class PDGlobalModule implements IPersistenceDelegateBasic {

	/**
	 * The company gets exactly the given modules.
	 */
	public void refreshGlobalModules(String companyShortName, List<String> globalModules) throws ServerArchipelException {
		// Delete first and then insert, so modules missing from the list disappear. An empty list
		// leaves the company with no modules.
		SqlRunner.update("delete from GLOBALMODULE where COMPANYSHORTNAME = ?", companyShortName);
		// All rows of one refresh share the same timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (String module : globalModules) {
			SqlRunner.update("insert into GLOBALMODULE (COMPANYSHORTNAME, MODULECODE, TIMESTAMP) values (?, ?, ?)", companyShortName, module, now);
		}
	}
}

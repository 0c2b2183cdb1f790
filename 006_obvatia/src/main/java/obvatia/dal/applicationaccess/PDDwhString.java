package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The translations of the texts the data warehouse export writes (DWH_STRING_DESC): per row the
 * language code (as code) and the text (as description).
 */
@Repository
public class PDDwhString implements IPersistenceDelegateBasic {

	public void storeAllStringDesc(List<DTOCode> changedDataTranslations) throws ServerArchipelException {
		// Only the text and the timestamp change; the language of the row stays. An empty list
		// writes nothing, and the update count is not checked.
		for (DTOCode translation : changedDataTranslations) {
			SqlRunner.update("update DWH_STRING_DESC set DESCRIPTION = ?, TIMESTAMP = ? where DWH_STRING_DESC_ID = ?", translation.getDescription(),
					Timestamp.valueOf(LocalDateTime.now()), translation.getID());
		}
	}
}

package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServerMessage;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The texts of the application server messages (APPLICATIONSERVERMESSAGE) per kind and language.
 */
@Repository
public class PDApplicationServerMessage implements IPersistenceDelegateBasic {

	/**
	 * The text of the kind in the language, null when there is none.
	 */
	public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID)
			throws ServerArchipelException {
		// The kind is matched by its enum constant name, so renaming a constant of
		// ApplicationServerMessage.Type stops its stored rows from being found.
		return SqlRunner.first("select MESSAGE from APPLICATIONSERVERMESSAGE where MESSAGETYPE = ? and LANGUAGE_ID = ?",
				rs -> rs.getString(1), messageType.name(), languageID);
	}
}

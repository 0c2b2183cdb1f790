package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Language;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Keeps the languages and dialog descriptions that come with the licence in the database. It
 * does not check licences: that stays with the licence utilities, which accept none.
 */
@Service
public class LicenseService extends GenericService {

	private PDLicenseLanguage pdLicenseLanguage;

	/**
	 * The licence languages of the dialogs file that the database lacks are added.
	 */
	public void synchroniseLicenseLanguagesWithDialogsFile(List<Language> licenseLanguages) throws ServerArchipelException {
		for (Language language : licenseLanguages) {
			// A language already in the database is left unchanged.
			if (!pdLicenseLanguage.existsLicenseLanguage(language)) {
				pdLicenseLanguage.create(language);
			}
		}
		// Refreshed after the inserts, so the cache holds the languages just created.
		pdLicenseLanguage.refreshLicenseLanguageCache();
	}

	/**
	 * Every licence language becomes a language customers and users can have.
	 */
	public void synchroniseLicenseLanguagesWithCustomerLanguages() throws ServerArchipelException {
		for (Language language : pdLicenseLanguage.getCollection(null)) {
			// The check is by code only, so an existing customer language keeps its own
			// description.
			if (!SqlRunner.exists("select 1 from LANGUAGES where CODE = ?", language.getCode())) {
				// New languages are marked for translation and for the system user. Their ID comes
				// from SEQ_LANGUAGES.
				SqlRunner.update("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP) "
						+ "values (?, ?, ?, 'Y', 'Y', ?, ?)", pdLicenseLanguage.getSequenceNextVal("SEQ_LANGUAGES"), language.getCode(), language.getDescription(),
						getSession().getSysUserProfile().getID(), Timestamp.valueOf(LocalDateTime.now()));
			}
		}
	}

	/**
	 * The dialogs get the descriptions of the licence, per licence language.
	 */
	public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
		Map<String, Long> languageIDs = pdLicenseLanguage.getLicenseLanguagesIDs();
		// All rows written by this call carry the same timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (Dialogs dialog : dialogs) {
			long dialogID = SqlRunner.firstLong("select DIALOG_ID from DIALOGS where CODE = ?", -1, dialog.getCode());
			// A dialog code not found in DIALOGS gives -1, and such a dialog is skipped, as is one
			// without descriptions.
			if (dialogID <= 0 || dialog.getAllDescriptions() == null) {
				continue;
			}
			for (DescriptionObject description : dialog.getAllDescriptions()) {
				// Descriptions without a language, or in a language that is not a licence
				// language, are skipped.
				Long languageID = description.getLanguage() == null ? null : languageIDs.get(description.getLanguage().getCode());
				if (languageID == null) {
					continue;
				}
				// The delete before the insert replaces the description, keeping one row per
				// dialog and licence language however often this runs.
				SqlRunner.update("delete from DIALOGS_DESC where DIALOG_ID = ? and LICENSE_LANGUAGE_ID = ?", dialogID, languageID);
				SqlRunner.update("insert into DIALOGS_DESC (DIALOG_ID, LICENSE_LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
						dialogID, languageID, description.getDescription(), getSession().getSysUserProfile().getID(), now);
			}
		}
	}
}

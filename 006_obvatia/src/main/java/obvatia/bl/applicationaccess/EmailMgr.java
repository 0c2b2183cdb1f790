/*
 * A Spring service facade for email features. It sends test mails, checks and fetches email
 * settings per plant and document type, sends lists of files, emails proofs of delivery and lists
 * replaceable parameters and sending applications. Each method forwards its arguments to one
 * collaborator and returns that collaborator's result; the class keeps no state of its own. The
 * class-level @AbsTransactional annotation applies to every method, and emailProofOfDelivery
 * overrides it with its own settings.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDEmailSettingReplParam;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;


@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class EmailMgr extends GenericManager implements IEmailMgr {
	
	private PDEmailSetting pdEmailSetting;
	
	private PDEmailSettingReplParam pdEmailSettingReplParam;
	
	private TestEmailService testEmailService;

    public void sendTestMail(CallbackObject pl, Plant plant, String toEmail, int attachmentSize)
			throws ServerArchipelException {
    	testEmailService.sendTestMail(pl, plant, toEmail, attachmentSize);
	}

	public boolean existEmailSettingForDocType(long plantID, int docType)
			throws ServerArchipelException {

		return pdEmailSetting.existEmailSettingForDocType(plantID, docType);
	}

	public void sendEmail(Plant plant, List<String> listFilesToSend, int docType)
			throws ServerArchipelException {
		applicationAccessService.sendEmail(plant, listFilesToSend, docType);
	}

	public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType)
			throws ServerArchipelException {
		return applicationAccessService.getEmailSettingsForPlantAndDocType(plantID, docType);
	}

	/**
	 * Annotated to commit and to use REQUIRES_NEW propagation rather than the class-level default.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void emailProofOfDelivery(CallbackObject callbackObj,
			long[] packingNoteIds, String dialogCode)
			throws ServerArchipelException {
		// The ProcessEmailPOD bean is fetched from Main on each call rather than held in a field;
		// the call passes the callback, the packing note IDs and the dialog code through
		// unchanged.
		Main.getBean(ProcessEmailPOD.class)
				.runOnUserRequest(callbackObj, packingNoteIds, dialogCode);
	}

	public Map<Integer, String> getReplaceableParameters()
			throws ServerArchipelException {
		return pdEmailSettingReplParam.getReplaceableParameters();
	}

	public List<Integer> getSendingApplicationForComboBox(int docType)
			throws ServerArchipelException {
		return pdEmailSetting.getSendingApplicationForComboBox(docType);
	}
	
}

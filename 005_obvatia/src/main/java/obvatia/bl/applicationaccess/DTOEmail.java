package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.mail.MailSender;

public class DTOEmail implements Serializable {

	private MailSender mailSender;
	private String smtpServerName;
	private String mailUserName;
	private boolean emailViaSecureSMTPs;

	public MailSender getMailSender() {
		return mailSender;
	}

	public String getSmtpServerName() {
		return smtpServerName;
	}

	public String getMailUserName() {
		return mailUserName;
	}

	public boolean isEmailViaSecureSMTPs() {
		return emailViaSecureSMTPs;
	}
}

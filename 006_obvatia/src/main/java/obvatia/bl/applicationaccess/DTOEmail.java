/*
 * A plain serializable holder of mail settings and the MailSender to use. Each getter and setter
 * stores or returns the value with no checks, so unset fields keep Java's defaults: null strings
 * and sender, port 0 and secure SMTPs off.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.mail.MailSender;

public class DTOEmail implements Serializable {

	private String smtpServerName;
	private String mailUserName;
	private String mailUserPass;
	private int mailPort;
	private boolean emailViaSecureSMTPs;
	/**
	 * Serializing a DTOEmail also serializes this MailSender, so the sender must itself be
	 * Serializable unless the field is null.
	 */
	private MailSender mailSender;

	public String getSmtpServerName() {
		return smtpServerName;
	}

	public void setSmtpServerName(String smtpServerName) {
		this.smtpServerName = smtpServerName;
	}

	public String getMailUserName() {
		return mailUserName;
	}

	public void setMailUserName(String mailUserName) {
		this.mailUserName = mailUserName;
	}

	public String getMailUserPass() {
		return mailUserPass;
	}

	public void setMailUserPass(String mailUserPass) {
		this.mailUserPass = mailUserPass;
	}

	public int getMailPort() {
		return mailPort;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public boolean isEmailViaSecureSMTPs() {
		return emailViaSecureSMTPs;
	}

	public void setEmailViaSecureSMTPs(boolean emailViaSecureSMTPs) {
		this.emailViaSecureSMTPs = emailViaSecureSMTPs;
	}

	public MailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(MailSender mailSender) {
		this.mailSender = mailSender;
	}
}

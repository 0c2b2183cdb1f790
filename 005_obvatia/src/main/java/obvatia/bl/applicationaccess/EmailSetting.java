/*
 * Persistent e-mail template per business unit and plant: sender and recipient accounts, subject,
 * body, cc and bcc, an int delay, and int codes for document type and sending application. Besides
 * its accessors it fills placeholders into the text. getBodyForPassword returns a new string and
 * leaves body untouched, while replaceParametersInEmailSubjectAndBody overwrites subject and body
 * in place, so once it has run the placeholders are gone from this object. Both work with
 * String.replace, which replaces every occurrence.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.delivery.PackingNote;

public class EmailSetting extends PersistentObject {

	private BusinessUnit businessUnit;
	private String fromAccount;
	private String subject;
	private String body;
	private String toCC;
	private String toBCC;
	/**
	 * Bare int; no unit is fixed in this class.
	 */
	private int delay;
	private int documentType;
	private String toAccount;
	private int sendingApplication;
	private Plant plant;

	public EmailSetting() {
		this(-1);
	}

	public EmailSetting(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getToCC() {
		return toCC;
	}

	public void setToCC(String toCC) {
		this.toCC = toCC;
	}

	public String getToBCC() {
		return toBCC;
	}

	public void setToBCC(String toBCC) {
		this.toBCC = toBCC;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

	public int getSendingApplication() {
		return sendingApplication;
	}

	public void setSendingApplication(int sendingApplication) {
		this.sendingApplication = sendingApplication;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	/** Placeholder in a body that is replaced by the user's new password. */
	public static final String PARAM_PASSWORD = "<PASSWORD>";
	/** Placeholders filled from the packing note and overuse history of an overuse e-mail. */
	public static final String PARAM_NOTENUMBER = "<NOTENUMBER>";
	public static final String PARAM_DELIVERYDATE = "<DELIVERYDATE>";
	public static final String PARAM_OVERUSEQTY = "<OVERUSEQTY>";

	/**
	 * The body with the password placeholder replaced by the given password; a body without the
	 * placeholder gets the password appended on a line of its own.
	 */
	public String getBodyForPassword(String password) {
		// A null body is treated as empty, so the contains check cannot throw.
		String text = body == null ? "" : body;
		if (text.contains(PARAM_PASSWORD)) {
			// Every placeholder is replaced, and a null password becomes the empty string. For
			// example, body "Your password: <PASSWORD>" with password "abc" gives "Your password:
			// abc".
			return text.replace(PARAM_PASSWORD, password == null ? "" : password);
		}
		// With no placeholder the password goes after a platform line separator, or stands alone
		// when the body is empty. Body "Hello" with "abc" gives "Hello", a line separator, then
		// "abc". A null body with "abc" gives just "abc", and a null password adds nothing after
		// the separator.
		return text + (text.isEmpty() ? "" : System.lineSeparator()) + (password == null ? "" : password);
	}

	/**
	 * Fills the packing note number, delivery date and overused quantity into subject and body.
	 */
	public void replaceParametersInEmailSubjectAndBody(OveruseHistory overuseHistory, PackingNote packingNote) {
		// Both fields are reassigned, so a second call finds no placeholders left and changes
		// nothing. Any other code holding this same object sees the filled-in text.
		subject = replaceParameters(subject, overuseHistory, packingNote);
		body = replaceParameters(body, overuseHistory, packingNote);
	}

	private static String replaceParameters(String text, OveruseHistory overuseHistory, PackingNote packingNote) {
		// Null text stays null, so a missing subject or body is not turned into an empty string.
		if (text == null) {
			return null;
		}
		String result = text;
		// With no packing note, its two placeholders stay in the text as written; in the same way,
		// the quantity placeholder stays when overuseHistory is null.
		if (packingNote != null) {
			result = result.replace(PARAM_NOTENUMBER, String.valueOf(packingNote.getNoteNumber()));
			// A new SimpleDateFormat is built on each call. The date is written as a four-digit
			// year, two-digit month and two-digit day joined by hyphens, and a null delivery date
			// replaces the placeholder with an empty string.
			result = result.replace(PARAM_DELIVERYDATE, packingNote.getDeliveryDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(packingNote.getDeliveryDate()));
		}
		if (overuseHistory != null) {
			result = result.replace(PARAM_OVERUSEQTY, String.valueOf(overuseHistory.getOveruseQty()));
		}
		return result;
	}
}

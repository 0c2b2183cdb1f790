package obvatia.bl.applicationaccess;

/**
 * Messages the application server shows to users (APPLICATIONSERVERMESSAGE), one text per kind
 * and language.
 */
public class ApplicationServerMessage {

	/**
	 * The kind of a message; stored by name.
	 */
	public enum Type {
	}
}

package obvatia.exceptions;

/**
 * Thrown when a settlement cannot go on because the data shown to the user is out of date.
 */
public class SettlementNeedRefreshPageException extends ServerArchipelException {

	/**
	 * One text serves as both the user message and the original message.
	 */
	public SettlementNeedRefreshPageException(String message) {
		super(message);
	}
}

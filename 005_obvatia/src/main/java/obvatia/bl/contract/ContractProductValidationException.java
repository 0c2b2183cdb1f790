/*
 * Checked exception whose only state is the message passed to Exception.
 */
package obvatia.bl.contract;

public class ContractProductValidationException extends Exception {

	public ContractProductValidationException(String message) {
		super(message);
	}
}

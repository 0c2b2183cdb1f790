package obvatia.bl.contract;

import obvatia.exceptions.ServerArchipelException;

/**
 * Copies one contract component to one contract customer with the given add process.
 */
@FunctionalInterface
public interface AddContractComponentToCustomerConsumer<P, C, CC> {

	/**
	 * Unlike the java.util.function consumers, it may throw ServerArchipelException.
	 */
	void accept(P process, C component, CC contractCustomer) throws ServerArchipelException;
}

package obvatia.dal;

import org.springframework.stereotype.Component;

/**
 * Gives the beans the server's transaction manager.
 */
@Component
public class TransactionHelper {

	/**
	 * The manager built first; null until one has been built.
	 */
	public TransactionManager getTransMgrInstance() {
		return TransactionManager.getInstance();
	}
}

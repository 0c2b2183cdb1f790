package obvatia.diagnostics;

import java.io.Serializable;

/**
 * What a diagnostics session of the application server records: the transactions of one system
 * user.
 */
public class ApplicationServerDiagnosticsConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Whose transactions are recorded.
	 */
	public static class TransactionDebugParameters implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Set once by the constructor. It is Serializable, so it travels with the configuration
		 * whenever that is serialized.
		 */
		private final String sysUser;

		public TransactionDebugParameters(String sysUser) {
			this.sysUser = sysUser;
		}

		/**
		 * @return the name of the system user
		 */
		public String getSysUser() {
			return sysUser;
		}
	}

	/**
	 * Final and set only by the constructor. Nothing here checks it, so it is null if the caller
	 * passes null.
	 */
	private final TransactionDebugParameters transactionDebugParameters;

	public ApplicationServerDiagnosticsConfiguration(TransactionDebugParameters transactionDebugParameters) {
		this.transactionDebugParameters = transactionDebugParameters;
	}

	public TransactionDebugParameters getTransactionDebugParameters() {
		return transactionDebugParameters;
	}
}

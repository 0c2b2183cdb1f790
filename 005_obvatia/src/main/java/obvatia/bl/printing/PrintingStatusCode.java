package obvatia.bl.printing;

/**
 * Reasons a print request of the printing API fails. The name travels as the message of the
 * exception raised, so the caller can switch on it again with valueOf.
 */
public enum PrintingStatusCode {
	/**
	 * valueOf matches names exactly, so renaming any constant breaks parsing of the message.
	 */
	FAILEDCLUSTER,
	FAILEDREPORTSRV,
	INVALICDNNR,
	INVALIDBUCODE,
	INVALIDCNNR,
	INVALIPNNR,
	INVALIWONR,
	NOLANGUAGE
}

package obvatia.bl.webservices.util;

/**
 * Helpers of the mobile web services.
 */
public final class HelperService {

	private HelperService() {
	}

	/**
	 * The error code to answer a mobile app with: the code of the first WebServicesException in
	 * the cause chain, otherwise the general error code (and the failure is logged).
	 */
	public static String parseException(Exception e) {
		// Delegates to the business layer's helper, so both answer with the same codes.
		return obvatia.bl.HelperService.parseException(e);
	}
}

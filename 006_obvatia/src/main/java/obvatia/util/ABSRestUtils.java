package obvatia.util;

/**
 * REST utilities.
 */
public final class ABSRestUtils {

	private ABSRestUtils() {
	}

	/**
	 * The application a REST call was made for, from the first part of its path: "/gateway/..."
	 * gives "API Gateway", "/client/..." "Client", "/mobile/..." "Mobile"; any other path its
	 * first part, an empty path an empty text.
	 */
	public static String getApplicationFromURI(String uri) {
		if (uri == null) {
			return "";
		}
		// Only one leading slash is removed. "/" and "" both give an empty first part.
		String path = uri.startsWith("/") ? uri.substring(1) : uri;
		int end = path.indexOf('/');
		String first = end < 0 ? path : path.substring(0, end);
		// The first part is matched in any case, but other first parts are returned as written.
		switch (first.toLowerCase()) {
		case "gateway":
			return "API Gateway";
		case "client":
			return "Client";
		case "mobile":
			return "Mobile";
		default:
			return first;
		}
	}
}

package obvatia.util;

import java.awt.Color;

/**
 * Colors of the server window.
 */
public final class ABSStyleProperties {

	/**
	 * The green of a running server.
	 */
	public static final Color NEW_GREEN_COLOR = new Color(0, 153, 51);

	/**
	 * The class holds only constants; no instances are made.
	 */
	private ABSStyleProperties() {
	}
}

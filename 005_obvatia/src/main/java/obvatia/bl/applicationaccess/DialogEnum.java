package obvatia.bl.applicationaccess;

/**
 * Dialogs referred to by code from the web apps.
 */
public enum DialogEnum {
	/**
	 * Callers use getCode, not the constant name, and the two differ in form.
	 */
	WEB_ROUTE_CHECK_IN("WEBROUTECHECKIN");

	private final String code;

	DialogEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

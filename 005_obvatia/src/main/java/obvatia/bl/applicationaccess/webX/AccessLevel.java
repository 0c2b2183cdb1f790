package obvatia.bl.applicationaccess.webX;

/**
 * Access a web user has to a dialog.
 */
public enum AccessLevel {
	/**
	 * Declaration order fixes ordinal(); append new levels rather than inserting them.
	 */
	FULL,
	READ_ONLY
}

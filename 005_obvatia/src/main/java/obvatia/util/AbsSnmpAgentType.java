/*
 * Lists the kinds of SNMP agent, each tied to a fully qualified class name, a numeric type code
 * and a display description, all fixed when the constants are built and read back only through
 * getters.
 */
package obvatia.util;

public enum AbsSnmpAgentType {
	/**
	 * Type codes are unique but not consecutive, so ordinal() cannot replace getType():
	 * GENERIC_WEB_SERVICE has ordinal 3 but code 5, and the last constant has ordinal 11 but code
	 * 16.
	 */
	SERVER("obvatia.server.snmp.SnmpUtilsApplicationServer", 1, "ABSSolute Application Server"),
	REPORTSERVER("obvatia.server.snmp.SnmpUtilsReportServer", 2, "ABSSolute Report Server"),
	WEBAPP("obvatia.webapp.snmp.SnmpUtilsAbsWebPortal", 3, "ABSSolute AbsWebPortal"),
	GENERIC_WEB_SERVICE("obvatia.webapp.snmp.SnmpUtilsGenericWebService", 5, "ABSSolute Generic Web Service"),
	UHFMONITOR("obvatia.webapp.snmp.SnmpUtilsUhfMonitor", 8, "ABSSolute Uhf Monitor"),
	WEBCLIENTX("obvatia.webapp.snmp.SnmpUtilsWebClientX", 9, "ABSSolute Web Client X"),
	ABSRESTSERVICES("obvatia.webapp.snmp.SnmpUtilsAbsRestServices", 10, "ABSSolute Rest Services"),
	ABSMOBILERESTSERVICES("obvatia.webapp.snmp.SnmpUtilsAbsMobileRestServices", 11, "ABSSolute Mobile Rest Services"),
	ABSMOBILEFIREBASESERVICES("obvatia.webapp.snmp.SnmpUtilsAbsMobileFirebaseServices", 12, "ABSSolute Mobile Firebase Services"),
	WEBCLIENTROUTERETURNS("obvatia.webapp.snmp.SnmpUtilsWebClientRouteReturns", 13, "Web Client Route Returns"),
	WEBCLIENTREPLACESMARTBARCODE("obvatia.webapp.snmp.SnmpUtilsWebClientReplaceSmartBarcode", 15, "Web Client Replace Smart Barcode"),
	WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS("obvatia.webapp.snmp.SnmpUtilsWebClientCleanroomPackingInstructions", 16, "Web Client Cleanroom Packing Instructions");
	
	/**
	 * Holds the class name only as text; nothing in this enum loads it or checks that it exists.
	 */
	private final String clazz;
	private final int type; 
	private final String description;
	
	private AbsSnmpAgentType(String clazz, int type, String description) {
		this.clazz = clazz;
		this.type = type;
		this.description = description;
	}

	public String getClazz() {
		return clazz;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}

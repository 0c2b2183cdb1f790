package obvatia.util;

/**
 * A web application that reports its health to the SNMP agent.
 */
public interface IAbsSnmpEnabledServlet {

	/**
	 * The state of the application as the SNMP agent reports it.
	 */
	int getState();

	int getSelfTestStatus();

	String getWebServerName();

	AbsSnmpAgentType getType();
}

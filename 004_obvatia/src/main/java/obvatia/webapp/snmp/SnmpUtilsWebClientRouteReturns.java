/*
 * Reports one web application's state, memory, self-test and CPU figures to the shared SNMP agent.
 * The constructor ties the instance to the WEBCLIENTROUTERETURNS agent type and the web app path
 * through the base class. setAppInfo, an override of the base method, copies every argument into a
 * new DTO and passes it to the agent.
 */
package obvatia.webapp.snmp;

import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.agent.SNMPValuesDTO;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

public class SnmpUtilsWebClientRouteReturns extends AbstractSnmpUtilsWeb {

    public SnmpUtilsWebClientRouteReturns(IAbsSnmpEnabledServlet absRestServicesServlet, String wepAppPath)
            throws SingletonException {
        // The agent type passed here must match the agent setter used in setAppInfo, so both refer
        // to the same application.
        super(absRestServicesServlet, AbsSnmpAgentType.WEBCLIENTROUTERETURNS, wepAppPath);
    }

    @Override
    protected void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus, int maxHeapMemory,
             int maxPermGenMemory, int permGenMemory, int cpuUsage) {
        SNMPValuesDTO snmpValuesDTO = new SNMPValuesDTO();
        snmpValuesDTO.setSendTrap(sendTrap);
        snmpValuesDTO.setState(state);
        snmpValuesDTO.setName(name);
        snmpValuesDTO.setMemoryInUse(memoryInUse);
        snmpValuesDTO.setSelfTestStatus(selfTestStatus);
        snmpValuesDTO.setMaxHeapMemory(maxHeapMemory);
        snmpValuesDTO.setMaxPermGenMemory(maxPermGenMemory);
        snmpValuesDTO.setPermGenMemory(permGenMemory);
        snmpValuesDTO.setCpuUsage(cpuUsage);
        // The DTO goes to the agent's slot for this application only, replacing nothing for the
        // others.
        snmpAgent.setWebClientRouteReturnsInfo(snmpValuesDTO);
    }
}

/*
 * The reporter for the UHF monitor. On each timer run the base class gathers the values, and this
 * class packs them into an SNMPValuesDTO for the agent's UHF monitor entry.
 */
package obvatia.webapp.snmp;

import obvatia.snmp.AbstractSnmpUtilsWeb;
import obvatia.snmp.agent.SNMPValuesDTO;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

/**
 * Reports the health of the UHF monitor web application to the SNMP agent under its own agent type.
 */
public class SnmpUtilsUhfMonitor extends AbstractSnmpUtilsWeb {

    public SnmpUtilsUhfMonitor(IAbsSnmpEnabledServlet absRestServicesServlet, String wepAppPath)
            throws SingletonException {
        // Throws SingletonException while another UHFMONITOR reporter is still registered, that
        // is, not yet cancelled.
        super(absRestServicesServlet, AbsSnmpAgentType.UHFMONITOR, wepAppPath);
    }

    @Override
    protected void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus, int maxHeapMemory,
             int maxPermGenMemory, int permGenMemory, int cpuUsage) {
        // Each run builds a new DTO, so values from one report never carry into the next.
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
        // The agent logs this report as a warning when sendTrap is set, and at debug level
        // otherwise.
        snmpAgent.setUhfMonitorInfo(snmpValuesDTO);
    }
}

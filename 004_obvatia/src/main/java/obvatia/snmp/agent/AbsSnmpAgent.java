package obvatia.snmp.agent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SNMP agent of this JVM, which the web client applications report to: a report that asks
 * for a trap is raised as a warning in the log, the others are logged at debug level.
 */
public final class AbsSnmpAgent {

    private static final Logger log = LogManager.getLogger();

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final AbsSnmpAgent INSTANCE = new AbsSnmpAgent();

    private AbsSnmpAgent() {
    }

    public static AbsSnmpAgent getInstance() {
        return INSTANCE;
    }

    public void setWebClientReplaceSmartBarcodeInfo(SNMPValuesDTO values) {
        report(values);
    }

    public void setWebClientRouteReturnsInfo(SNMPValuesDTO values) {
        report(values);
    }

    public void setUhfMonitorInfo(SNMPValuesDTO values) {
        report(values);
    }

    /**
     * All three setters share this path; only the name inside the values tells the applications
     * apart in the log.
     */
    private static void report(SNMPValuesDTO values) {
        if (values.isSendTrap()) {
            log.warn("SNMP trap: " + values);
        } else {
            log.debug("SNMP values: " + values);
        }
    }
}

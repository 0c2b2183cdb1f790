package obvatia.snmp;

import obvatia.snmp.agent.AbsSnmpAgent;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.SingletonException;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports the health of a web application to the SNMP agent each time the timer runs it: the
 * servlet's state and self-test status, the memory in use and the CPU load of the JVM. A trap is
 * asked for when the state or the self-test status changed since the previous report.
 * Only one instance per agent type may run at a time; cancelling it frees the type again.
 */
public abstract class AbstractSnmpUtilsWeb extends TimerTask {

    private static final Logger log = LogManager.getLogger();

    private static final int MB = 1024 * 1024;

    /**
     * Agent types that have a live instance. Constructors and cancel change it while holding its
     * own lock, because EnumSet is not thread-safe.
     */
    private static final Set<AbsSnmpAgentType> RUNNING = EnumSet.noneOf(AbsSnmpAgentType.class);

    protected final AbsSnmpAgent snmpAgent = AbsSnmpAgent.getInstance();

    private final IAbsSnmpEnabledServlet servlet;

    private final AbsSnmpAgentType agentType;

    /**
     * Null until the first run, so the first report never asks for a trap.
     */
    private Integer lastState;

    private Integer lastSelfTestStatus;

    protected AbstractSnmpUtilsWeb(IAbsSnmpEnabledServlet servlet, AbsSnmpAgentType agentType, String webAppPath)
            throws SingletonException {
        // The type is claimed before any field is set, so a second instance for the same type
        // fails at once with SingletonException. The type stays claimed until cancel.
        synchronized (RUNNING) {
            if (!RUNNING.add(agentType)) {
                throw new SingletonException();
            }
        }
        this.servlet = servlet;
        this.agentType = agentType;
        log.info("SNMP reporting started for " + agentType.getDescription() + " at " + webAppPath);
    }

    protected abstract void setAppInfo(boolean sendTrap, int state, String name, int memoryInUse, int selfTestStatus,
            int maxHeapMemory, int maxPermGenMemory, int permGenMemory, int cpuUsage);

    @Override
    public void run() {
        try {
            int state = servlet.getState();
            int selfTestStatus = servlet.getSelfTestStatus();
            // Compared before the last values are overwritten. The Integer fields unbox against
            // the int, so the values are compared, not references.
            boolean sendTrap = lastState != null && (lastState != state || lastSelfTestStatus != selfTestStatus);
            lastState = state;
            lastSelfTestStatus = selfTestStatus;

            Runtime runtime = Runtime.getRuntime();
            // Heap in use, in whole MB, truncated: 268435456 - 100000000 bytes gives 168435456 /
            // 1048576 = 160 MB.
            int memoryInUse = (int) ((runtime.totalMemory() - runtime.freeMemory()) / MB);
            int maxHeapMemory = (int) (runtime.maxMemory() / MB);
            int permGenMemory = 0;
            int maxPermGenMemory = 0;
            // Metaspace is found by its pool name. On a JVM without such a pool, both values stay
            // 0.
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                if ("Metaspace".equals(pool.getName())) {
                    MemoryUsage usage = pool.getUsage();
                    permGenMemory = (int) (usage.getUsed() / MB);
                    // getMax() is negative when the pool has no limit; that is passed on as -1
                    // instead of being divided.
                    maxPermGenMemory = usage.getMax() < 0 ? -1 : (int) (usage.getMax() / MB);
                }
            }

            setAppInfo(sendTrap, state, servlet.getWebServerName(), memoryInUse, selfTestStatus, maxHeapMemory,
                    maxPermGenMemory, permGenMemory, getCpuUsage());
        } catch (RuntimeException e) {
            log.error("SNMP report of " + agentType + " failed", e);
        }
    }

    @Override
    public boolean cancel() {
        // The type is freed before cancelling, so a new instance for it can be built straight
        // away.
        synchronized (RUNNING) {
            RUNNING.remove(agentType);
        }
        return super.cancel();
    }

    /**
     * CPU load of this JVM in percent, or -1 when the platform does not tell.
     */
    private static int getCpuUsage() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
            // getProcessCpuLoad() is 0.0 to 1.0, or negative when there is no reading: 0.237
            // becomes 24.
            return load < 0 ? -1 : (int) Math.round(load * 100);
        }
        return -1;
    }
}

/*
 * A mutable carrier for one health report. A web reporter fills it through the setters, the agent
 * reads sendTrap to choose the log level, and toString builds the logged text.
 */
package obvatia.snmp.agent;

/**
 * One report of an application to the SNMP agent.
 */
public class SNMPValuesDTO {

    /**
     * True when the servlet state or self-test status changed since the reporter's previous run.
     */
    private boolean sendTrap;
    private int state;
    private String name;
    /**
     * The memory values are whole megabytes (bytes divided by 1024 * 1024). The perm gen pair
     * carries the Metaspace pool, with -1 as the maximum when that pool reports none.
     */
    private int memoryInUse;
    private int selfTestStatus;
    private int maxHeapMemory;
    private int maxPermGenMemory;
    private int permGenMemory;
    /**
     * Percent of process CPU load, or -1 when the platform gives no value.
     */
    private int cpuUsage;

    public boolean isSendTrap() {
        return sendTrap;
    }

    public void setSendTrap(boolean sendTrap) {
        this.sendTrap = sendTrap;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMemoryInUse() {
        return memoryInUse;
    }

    public void setMemoryInUse(int memoryInUse) {
        this.memoryInUse = memoryInUse;
    }

    public int getSelfTestStatus() {
        return selfTestStatus;
    }

    public void setSelfTestStatus(int selfTestStatus) {
        this.selfTestStatus = selfTestStatus;
    }

    public int getMaxHeapMemory() {
        return maxHeapMemory;
    }

    public void setMaxHeapMemory(int maxHeapMemory) {
        this.maxHeapMemory = maxHeapMemory;
    }

    public int getMaxPermGenMemory() {
        return maxPermGenMemory;
    }

    public void setMaxPermGenMemory(int maxPermGenMemory) {
        this.maxPermGenMemory = maxPermGenMemory;
    }

    public int getPermGenMemory() {
        return permGenMemory;
    }

    public void setPermGenMemory(int permGenMemory) {
        this.permGenMemory = permGenMemory;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    @Override
    public String toString() {
        // Example: name "web1", state 1, self test 0, 120 of 512 MB, metaspace 80 of -1, cpu 5
        // gives "web1: state 1, self test 0, memory 120/512 MB, metaspace 80/-1 MB, cpu 5%". A
        // null name prints as "null".
        return name + ": state " + state + ", self test " + selfTestStatus + ", memory " + memoryInUse + "/" + maxHeapMemory
                + " MB, metaspace " + permGenMemory + "/" + maxPermGenMemory + " MB, cpu " + cpuUsage + "%";
    }
}

/*
 * Serializable settings record that ties a PLC program text to a workstation, a customer link and
 * a distribution point link. It does not extend PersistentObject, so it carries its own id. It
 * refers to the other records only by long IDs, and these read 0 until set.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class WorkstationPLCConfig implements Serializable {
    private long iD;
    private long workstationID;
    private long customerLinkID;
    private long distributionPointLinkID;
    /**
     * Null until setPlcProgram is called; no format or length is checked.
     */
    private String plcProgram;

    public long getID() {
        return iD;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    public long getCustomerLinkID() {
        return customerLinkID;
    }

    public void setCustomerLinkID(long customerLinkID) {
        this.customerLinkID = customerLinkID;
    }

    public long getDistributionPointLinkID() {
        return distributionPointLinkID;
    }

    public void setDistributionPointLinkID(long distributionPointLinkID) {
        this.distributionPointLinkID = distributionPointLinkID;
    }

    public String getPlcProgram() {
        return plcProgram;
    }

    public void setPlcProgram(String plcProgram) {
        this.plcProgram = plcProgram;
    }
}

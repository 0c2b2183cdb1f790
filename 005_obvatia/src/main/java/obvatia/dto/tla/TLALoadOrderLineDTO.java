/*
 * Holds one customer line of the truck loading view, keyed by customer id and stop number, with a
 * prebuilt container list string and two incompleteness flags. TLATruckLoadingInfoDTO carries
 * lists of these. Getters cover the fields other code reads back, and Jackson serializes all
 * fields through field visibility.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLALoadOrderLineDTO implements Serializable {

    private long customerID;
    private String customerNumberAndName;
    private boolean noteLoadingIncomplete;
    private long stopNumber;
    /**
     * The containers arrive as one String, not a collection, so whoever calls the setter must join
     * several containers into it first.
     */
    private String containersList;
    private boolean packingIncomplete;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setCustomerNumberAndName(String customerNumberAndName) {
        this.customerNumberAndName = customerNumberAndName;
    }

    public boolean isNoteLoadingIncomplete() {
        return noteLoadingIncomplete;
    }

    public void setNoteLoadingIncomplete(boolean noteLoadingIncomplete) {
        this.noteLoadingIncomplete = noteLoadingIncomplete;
    }

    public long getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(long stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getContainersList() {
        return containersList;
    }

    public void setContainersList(String containersList) {
        this.containersList = containersList;
    }

    public void setPackingIncomplete(boolean packingIncomplete) {
        this.packingIncomplete = packingIncomplete;
    }
}

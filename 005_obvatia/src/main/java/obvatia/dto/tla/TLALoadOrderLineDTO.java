package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLALoadOrderLineDTO implements Serializable {

    private long customerID;
    private String customerNumberAndName;
    private boolean noteLoadingIncomplete;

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
}

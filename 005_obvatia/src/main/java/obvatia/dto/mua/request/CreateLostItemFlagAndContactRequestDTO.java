/*
 * Request body for flagging a lost item and recording a contact phone number. Jackson fills the
 * private fields straight from JSON through field visibility, so the four ID fields need no
 * setters. Only the phone number, product description and remarks can also be changed in code
 * after parsing.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CreateLostItemFlagAndContactRequestDTO implements Serializable {

    /**
     * automaticFlagID is an int while the other IDs are long. If the JSON leaves any of them out,
     * it stays at 0.
     */
    private int automaticFlagID;
    private long wearerID;
    private long productID;
    private long customerID;
    private String phoneNumber;
    private String productDesc;
    private String remarks;

    public int getAutomaticFlagID() {
        return automaticFlagID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public long getProductID() {
        return productID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}

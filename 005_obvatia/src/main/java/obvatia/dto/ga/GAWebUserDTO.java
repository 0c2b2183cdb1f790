/*
 * Holds one web user's account data: id, username, password fields, active and read-only flags,
 * three access flags, plant and laundry codes, customer service contacts, credential and PDA
 * settings, id code lengths, a customer count and a module flag. Every field has only a setter, so
 * the data is read out through the Jackson field access.
 */
package obvatia.dto.ga;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * Field visibility ANY exposes every private field when serialized, password and
 * pdaSettingsPassword included, since no field here is marked to be skipped.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GAWebUserDTO implements Serializable {

    private long webUserID;
    private String username;
    private String password;
    /**
     * Stored as a separate string next to password; this class neither applies it to the password
     * nor checks it.
     */
    private String passwordEncryption;
    private boolean active;
    private boolean readOnly;
    /**
     * The three access flags are independent booleans; any mix of them, including all false, can
     * be set.
     */
    private boolean accessNonGarments;
    private boolean accessGarments;
    private boolean accessSalesItems;
    private long plantID;
    private String plantCode;
    private String laundryCode;
    private String customerServicePhone;
    private String customerServiceEmail;
    private boolean allowRememberCredentials;
    private String pdaSettingsPassword;
    /**
     * A single string; this class does not parse or check its format.
     */
    private String idCodeLengths;
    /**
     * An int count stored as given, with no link to any list of customers here.
     */
    private int noOfCustomers;

    private boolean tempAssignPoolGarmentsModule;
    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordEncryption(String passwordEncryption) {
        this.passwordEncryption = passwordEncryption;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setAccessNonGarments(boolean accessNonGarments) {
        this.accessNonGarments = accessNonGarments;
    }

    public void setAccessGarments(boolean accessGarments) {
        this.accessGarments = accessGarments;
    }

    public void setAccessSalesItems(boolean accessSalesItems) {
        this.accessSalesItems = accessSalesItems;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public void setLaundryCode(String laundryCode) {
        this.laundryCode = laundryCode;
    }

    public void setCustomerServicePhone(String customerServicePhone) {
        this.customerServicePhone = customerServicePhone;
    }

    public void setCustomerServiceEmail(String customerServiceEmail) {
        this.customerServiceEmail = customerServiceEmail;
    }

    public void setAllowRememberCredentials(boolean allowRememberCredentials) {
        this.allowRememberCredentials = allowRememberCredentials;
    }

    public void setPdaSettingsPassword(String pdaSettingsPassword) {
        this.pdaSettingsPassword = pdaSettingsPassword;
    }

    public void setIdCodeLengths(String idCodeLengths) {
        this.idCodeLengths = idCodeLengths;
    }

    public void setNoOfCustomers(int noOfCustomers) {
        this.noOfCustomers = noOfCustomers;
    }

    public void setTempAssignPoolGarmentsModule(boolean tempAssignPoolGarmentsModule) {
        this.tempAssignPoolGarmentsModule = tempAssignPoolGarmentsModule;
    }
}

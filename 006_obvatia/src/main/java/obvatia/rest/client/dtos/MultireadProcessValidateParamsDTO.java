/*
 * Gathers the parameters for a multi-read call: a dialog code, an int operation type, a pickup
 * date, the list of scan events, a sub-batch number and the ID of a UHF reader configuration.
 * Every field is stored as given.
 */
package obvatia.rest.client.dtos;

import java.sql.Date;
import java.util.List;

public class MultireadProcessValidateParamsDTO {

    private String dialogCode;
    private int operationType;
    /**
     * A java.sql.Date is mutable and is stored by reference, so changing the passed Date
     * afterwards changes what getPickupDate returns.
     */
    private Date pickupDate;
    /**
     * Each MultiReadScanEventDTO carries an ID code and a container-tag flag. The list is neither
     * copied nor checked for null, emptiness or duplicate codes.
     */
    private List<MultiReadScanEventDTO> scanEvents;
    private int subBatchNumber;
    private long uhfReaderConfigurationID;

    public String getDialogCode() {
        return dialogCode;
    }

    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Date getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(Date pickupDate) {
        this.pickupDate = pickupDate;
    }

    public List<MultiReadScanEventDTO> getScanEvents() {
        return scanEvents;
    }

    public void setScanEvents(List<MultiReadScanEventDTO> scanEvents) {
        this.scanEvents = scanEvents;
    }

    public int getSubBatchNumber() {
        return subBatchNumber;
    }

    public void setSubBatchNumber(int subBatchNumber) {
        this.subBatchNumber = subBatchNumber;
    }

    public long getUhfReaderConfigurationID() {
        return uhfReaderConfigurationID;
    }

    public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
        this.uhfReaderConfigurationID = uhfReaderConfigurationID;
    }
}

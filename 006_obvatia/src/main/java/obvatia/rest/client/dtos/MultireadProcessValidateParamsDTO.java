package obvatia.rest.client.dtos;

public class MultireadProcessValidateParamsDTO {

    private String dialogCode;
    private int operationType;
    private Object pickupDate;
    private String scanEvents;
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

    public Object getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(Object pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getScanEvents() {
        return scanEvents;
    }

    public void setScanEvents(String scanEvents) {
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

/*
 * Holds one container row with its packing note data for truck load management. It covers
 * container ID and type, tare weight and weight, fill rate, customer and department, packing note
 * ID and number, a product list, and a status code with its description. It is a plain bean, and
 * no value is computed from another.
 */
package obvatia.rest.client.dtos.truckload;

public class TruckLoadManagerPNContainer {

    private String containerPrimaryID;
    /**
     * tareWeight and weight are stored side by side; nothing here subtracts one from the other, so
     * any net figure must be worked out by the reader.
     */
    private double tareWeight;
    private double weight;
    private String containerType;
    private String customerName;
    private String departmentDescription;
    private long departmentNumber;
    /**
     * An int with no range check here, so any value is kept as given.
     */
    private int fillRate;
    /**
     * packingNoteID and packingNoteNumber are separate longs, and neither is derived from the
     * other, so both must be set.
     */
    private long packingNoteID;
    private long packingNoteNumber;
    /**
     * A single String, not a list, so any separation between products lives inside the text.
     */
    private String productList;
    /**
     * statusCode and statusDescription are set independently; nothing keeps the description
     * matching the code.
     */
    private String statusCode;
    private String statusDescription;

    public String getContainerPrimaryID() {
        return containerPrimaryID;
    }

    public void setContainerPrimaryID(String containerPrimaryID) {
        this.containerPrimaryID = containerPrimaryID;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public int getFillRate() {
        return fillRate;
    }

    public void setFillRate(int fillRate) {
        this.fillRate = fillRate;
    }

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public long getPackingNoteNumber() {
        return packingNoteNumber;
    }

    public void setPackingNoteNumber(long packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }

    public String getProductList() {
        return productList;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }
}

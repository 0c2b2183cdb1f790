/*
 * Holds one unlinked packing note with the container it concerns. It covers container ID and type,
 * customer, department, fill rate, product list, weight, and a days-late count. It only stores
 * values.
 */
package obvatia.rest.client.dtos.truckload;

public class UnlinkedNote {

    private String containerPrimaryID;
    private String containerType;
    private String customerName;
    /**
     * A plain int; nothing here computes it from a date, and zero or negative values are kept as
     * given.
     */
    private int daysLate;
    private String departmentDescription;
    private int fillRate;
    /**
     * packingNoteID and packingNoteNumber are two separate longs, as in
     * TruckLoadManagerPNContainer, and both read 0 until set.
     */
    private long packingNoteID;
    private long packingNoteNumber;
    private String productList;
    /**
     * A single weight with no tare field beside it, unlike TruckLoadManagerPNContainer.
     */
    private double weight;

    public String getContainerPrimaryID() {
        return containerPrimaryID;
    }

    public void setContainerPrimaryID(String containerPrimaryID) {
        this.containerPrimaryID = containerPrimaryID;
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

    public int getDaysLate() {
        return daysLate;
    }

    public void setDaysLate(int daysLate) {
        this.daysLate = daysLate;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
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

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}

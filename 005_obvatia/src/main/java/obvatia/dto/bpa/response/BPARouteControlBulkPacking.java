/*
 * One row of a bulk-packing line, listed by BPABulkPackingLineReponseDTO. It holds the product,
 * size and color to pack, the customer and location, the bundle size, the quantity to pack and the
 * quantity packed, along with the row's ID, stop ID, stop number and type. A row can be filled
 * field by field through setters or in one call through the eleven-argument constructor. Jackson
 * reads the private fields directly because field visibility is ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPARouteControlBulkPacking implements Serializable {

    private long id;
    private long stopID;
    private int stopNumber;
    private int type;
    private String productCode;
    private String productDesc;
    private String sizeDesc;
    private String color;
    private String customerName;
    private String location;
    private int bundleSize;
    private int quantityToBePacked;
    /**
     * This count is a boxed Integer, unlike the other counts, so a row can carry no packed
     * quantity at all instead of 0. getQuantityPacked returns that null as is, and unboxing it to
     * int would throw a NullPointerException.
     */
    private Integer quantityPacked;

    public void setId(long id) {
        this.id = id;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

    public void setQuantityToBePacked(int quantityToBePacked) {
        this.quantityToBePacked = quantityToBePacked;
    }

    public void setQuantityPacked(Integer quantityPacked) {
        this.quantityPacked = quantityPacked;
    }

    /**
     * Jackson and setter-based callers use this constructor. Every numeric field starts at 0, and
     * every reference field starts at null.
     */
    public BPARouteControlBulkPacking() {
    }

    /**
     * Sets every field except stopID and stopNumber, which stay 0 until setStopID and
     * setStopNumber are called. For example, a row built here with no further setters carries
     * stopID 0 and stopNumber 0.
     */
    public BPARouteControlBulkPacking(long id, int type, String productCode, String productDesc, String sizeDesc, String color,
            String customerName, String location, int bundleSize, int quantityToBePacked, Integer quantityPacked) {
        this.id = id;
        this.type = type;
        this.productCode = productCode;
        this.productDesc = productDesc;
        this.sizeDesc = sizeDesc;
        this.color = color;
        this.customerName = customerName;
        this.location = location;
        this.bundleSize = bundleSize;
        this.quantityToBePacked = quantityToBePacked;
        this.quantityPacked = quantityPacked;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getSizeDesc() {
        return sizeDesc;
    }

    public String getColor() {
        return color;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getLocation() {
        return location;
    }

    public int getBundleSize() {
        return bundleSize;
    }

    public int getQuantityToBePacked() {
        return quantityToBePacked;
    }

    public Integer getQuantityPacked() {
        return quantityPacked;
    }
}

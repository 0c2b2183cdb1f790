/*
 * Describes one garment sales line: product code and description, size, quantity, price, discount
 * and amount, plus the wearer, department, invoice header, year and week it belongs to. It
 * implements IGarmentChargesAppxRptStralfors, so it can be passed wherever that interface is
 * expected. Apart from plain accessors it offers one comparison, equalsProductDepartmentWearer,
 * which matches lines on product code, department number and wearer number only.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;

import java.util.Objects;

public class VGarmentSalesHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

    /**
     * Stored as given; nothing here ties it to quantity, salesPrice or discountPercentage, so the
     * values can disagree if they are set separately.
     */
    private double amount;
    private double discountPercentage;
    private String productCode;
    private String productDesc;
    private int quantity;
    private double salesPrice;
    private String sizeCode;
    private String wearerName;
    private long wearerNumber;
    /**
     * The invoice header is kept as a reference; the comparison method below ignores it.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * Year and week are separate ints with no range check.
     */
    private int year;
    private int week;
    private long departmentNumber;
    private String departmentDesc;

    public VGarmentSalesHistory() {
        this(-1);
    }

    public VGarmentSalesHistory(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getDepartmentDesc() {
        return departmentDesc;
    }

    public void setDepartmentDesc(String departmentDesc) {
        this.departmentDesc = departmentDesc;
    }

    /**
     * True when the other line is for the same product, department and wearer.
     */
    public boolean equalsProductDepartmentWearer(VGarmentSalesHistory other) {
        // productCode is compared with Objects.equals, so two null codes count as equal while a
        // null against a non-null does not; department and wearer numbers are compared with ==.
        // Size, quantity, invoice, year and week are ignored, so lines for sizes M and L of code
        // "A1" in department 3 for wearer 42 match each other. A null argument returns false.
        return other != null && Objects.equals(productCode, other.productCode) && departmentNumber == other.departmentNumber
                && wearerNumber == other.wearerNumber;
    }
}

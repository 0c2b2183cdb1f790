/*
 * Records one garment sale as a PersistentObject bean of thirty fields. These hold the money
 * figures, the sale date both as a timestamp and as separate day, week and year numbers, and
 * references to the customer, product, work order, delivery and item the sale concerns. Two
 * business units are kept, one for invoicing and one for processing. Every accessor only stores or
 * returns its field, so no figure is computed or checked here, and whatever fills a record decides
 * how the fields agree.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

import java.sql.Timestamp;

public class GarmentSalesHistory extends PersistentObject {

    /**
     * Amount is not derived from salesPrice, quantity and discountPercentage here; for example,
     * salesPrice 10.0, quantity 3 and discountPercentage 20 leave amount at 0.0 until setAmount is
     * called.
     */
    private double amount;
    private Customer customer;
    /**
     * The customerRelated flag starts false and is stored beside the customer reference; setting
     * one does not change the other.
     */
    private boolean customerRelated;
    /**
     * Day, week and year are set apart from salesdate and nothing here keeps them in step, so a
     * record holds whatever each setter was last given.
     */
    private int day;
    private Department department;
    /**
     * The percentage fields are plain doubles with no range check, so values below 0 or above 100
     * are stored as given.
     */
    private double discountPercentage;
    private DistributionPoint distributionPoint;
    /**
     * The invoicing and processing business units are separate references and may point to the
     * same BusinessUnit or to different ones.
     */
    private BusinessUnit invoiceBusinessUnit;
    private BusinessUnit processBusinessUnit;
    private Product product;
    private QualityGrade qualityGrade;
    /**
     * Quantity is an int with no sign check, so a negative count is stored as given.
     */
    private int quantity;
    private ReasonCode reasonCode;
    private double resValPercentage;
    private double salesPrice;
    /**
     * Stays null until set, unlike day, week and year, which start at 0.
     */
    private Timestamp salesdate;
    private SizeDefinition sizeDefinition;
    /**
     * Holds an int code with no set of allowed values defined here; a new record starts at 0.
     */
    private int status;
    private StockRoom stockRoom;
    private WearerEmployment wearerEmployment;
    private int week;
    private WorkOrderLine workOrderLine;
    private WorkOrderLineEmblem workOrderLineEmblem;
    private int year;
    private Currency currency;
    /**
     * The packingNoteLine and workOrderLine fields are independent references, so either may be
     * null while the other is set.
     */
    private PackingNoteLine packingNoteLine;
    /**
     * Kept as a String beside the uniqueItem reference; the two have separate setters and nothing
     * checks that they name the same item.
     */
    private String primaryID;
    private SalesWearer salesWearer;
    private UniqueItem uniqueItem;
    /**
     * Held as a raw long id instead of an object reference, so it reads 0 until setInvoiceHeaderID
     * is called.
     */
    private long invoiceHeaderID;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
    public GarmentSalesHistory() {
        this(-1);
    }

    public GarmentSalesHistory(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(boolean customerRelated) {
        this.customerRelated = customerRelated;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public double getResValPercentage() {
        return resValPercentage;
    }

    public void setResValPercentage(double resValPercentage) {
        this.resValPercentage = resValPercentage;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Timestamp getSalesdate() {
        return salesdate;
    }

    public void setSalesdate(Timestamp salesdate) {
        this.salesdate = salesdate;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public WorkOrderLine getWorkOrderLine() {
        return workOrderLine;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }

    public WorkOrderLineEmblem getWorkOrderLineEmblem() {
        return workOrderLineEmblem;
    }

    public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem) {
        this.workOrderLineEmblem = workOrderLineEmblem;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public SalesWearer getSalesWearer() {
        return salesWearer;
    }

    public void setSalesWearer(SalesWearer salesWearer) {
        this.salesWearer = salesWearer;
    }

    public UniqueItem getUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(UniqueItem uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }
}

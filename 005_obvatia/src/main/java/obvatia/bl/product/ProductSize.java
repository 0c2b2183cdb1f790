package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.POCodeDescription;
import obvatia.bl.webservice.WebServiceTransaction;

public class ProductSize extends SizeDefinition implements IPOChild {

    /**
     * Starts as 'X'; only setDbFlag changes it.
     */
    private char dbFlag = 'X';
    private boolean active;
    /**
     * Null until setMySizeBillingGroup is called; no method here fills it from the product.
     */
    private SizeBillingGroup mySizeBillingGroup;
    private long packingAmount;
    /**
     * Set only by setProduct and not checked against any other field.
     */
    private Product product;
    /**
     * A short, limited to -32768 through 32767.
     */
    private short sequenceNumber;
    private POCodeDescription sizeGroupingCode;
    /**
     * specialSize and specialSizeDefined are separate flags; setting one leaves the other
     * unchanged.
     */
    private boolean specialSize;
    /**
     * squareMeters and theoreticalWeight are stored as given with no unit conversion, and either
     * can be zero or negative.
     */
    private double squareMeters;
    private double theoreticalWeight;
    private WebServiceTransaction webServiceTransaction;
    private boolean specialSizeDefined;

    /**
     * Passes -1 as the id to the long constructor; all flags start false and all references null,
     * apart from dbFlag.
     */
    public ProductSize() {
        this(-1);
    }

    public ProductSize(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SizeBillingGroup getMySizeBillingGroup() {
        return mySizeBillingGroup;
    }

    public void setMySizeBillingGroup(SizeBillingGroup mySizeBillingGroup) {
        this.mySizeBillingGroup = mySizeBillingGroup;
    }

    public long getPackingAmount() {
        return packingAmount;
    }

    public void setPackingAmount(long packingAmount) {
        this.packingAmount = packingAmount;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public POCodeDescription getSizeGroupingCode() {
        return sizeGroupingCode;
    }

    public void setSizeGroupingCode(POCodeDescription sizeGroupingCode) {
        this.sizeGroupingCode = sizeGroupingCode;
    }

    public boolean isSpecialSize() {
        return specialSize;
    }

    public void setSpecialSize(boolean specialSize) {
        this.specialSize = specialSize;
    }

    public double getSquareMeters() {
        return squareMeters;
    }

    public void setSquareMeters(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    public double getTheoreticalWeight() {
        return theoreticalWeight;
    }

    public void setTheoreticalWeight(double theoreticalWeight) {
        this.theoreticalWeight = theoreticalWeight;
    }

    public WebServiceTransaction getWebServiceTransaction() {
        return webServiceTransaction;
    }

    public void setWebServiceTransaction(WebServiceTransaction webServiceTransaction) {
        this.webServiceTransaction = webServiceTransaction;
    }

    public boolean isSpecialSizeDefined() {
        return specialSizeDefined;
    }

    public void setSpecialSizeDefined(boolean specialSizeDefined) {
        this.specialSizeDefined = specialSizeDefined;
    }
}

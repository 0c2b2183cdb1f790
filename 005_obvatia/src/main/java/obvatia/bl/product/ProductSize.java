package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.POCodeDescription;
import obvatia.bl.PersistentObjectDesc;

public class ProductSize extends PersistentObjectDesc implements IPOChild {

    private char dbFlag = 'X';
    private boolean active;
    private String code;
    private char dbFlag;
    private String legacySizeCode;
    private SizeBillingGroup mySizeBillingGroup;
    private int packingAmount;
    private Product product;
    private short sequenceNumber;
    private POCodeDescription sizeGroupingCode;
    private boolean specialSize;
    private double squareMeters;
    private boolean standardLength;
    private double theoreticalWeight;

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

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getLegacySizeCode() {
        return legacySizeCode;
    }

    public void setLegacySizeCode(String legacySizeCode) {
        this.legacySizeCode = legacySizeCode;
    }

    public SizeBillingGroup getMySizeBillingGroup() {
        return mySizeBillingGroup;
    }

    public int getPackingAmount() {
        return packingAmount;
    }

    public void setPackingAmount(int packingAmount) {
        this.packingAmount = packingAmount;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public POCodeDescription getSizeGroupingCode() {
        return sizeGroupingCode;
    }

    public boolean isSpecialSize() {
        return specialSize;
    }

    public double getSquareMeters() {
        return squareMeters;
    }

    public void setSquareMeters(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    public boolean isStandardLength() {
        return standardLength;
    }

    public void setTheoreticalWeight(double theoreticalWeight) {
        this.theoreticalWeight = theoreticalWeight;
    }
}

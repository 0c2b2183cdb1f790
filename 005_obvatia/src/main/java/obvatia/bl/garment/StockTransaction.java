/*
 * Records one stock movement: the reservation line it concerns, an optional from and to location,
 * its date and timestamp, type, reason, quantity, and optional document and valuation data.
 * Besides the plain accessors, two constructors build a transaction from raw ids: the shorter one
 * wraps each id in a new object constructed from that id, and the longer one runs it and then adds
 * the document fields, valuation method, calculation price and unique item link. No method checks
 * that quantity is positive or that the from and to locations differ.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;

import java.sql.Date;
import java.sql.Timestamp;

public class StockTransaction extends PersistentObject {

    /**
     * A Boolean object rather than a primitive, so it has three states; it stays null until
     * setDelayed is called, and unboxing a null value into a boolean throws NullPointerException.
     */
    private Boolean delayed;
    private StockRoomLocation fromStockRoomLocation;
    private String remark;
    private CustomerLink returnCustomerLink;
    private StockReservationPerGrade stockReservationPerGrade;
    private Date transactionDate;
    private TransactionType transactionType;
    private long quantity;
    /**
     * Two reason code fields exist: getReasoncode and setReasoncode use this one, getReasonCode
     * and setReasonCode use reasonCode below; the id-based constructors fill only reasonCode,
     * leaving this field null.
     */
    private ReasonCode reasoncode;
    private Timestamp transactionTimestamp;
    private boolean uniqueStock;
    private ReasonCode reasonCode;
    /**
     * unique and uniqueStock are separate flags; the constructors set unique only, and its getter
     * is named getUnique rather than isUnique.
     */
    private boolean unique;
    private StockRoomLocation toStockRoomLocation;
    /**
     * documentType and stockValuationMethod are bare ints with no meaning defined in this class;
     * both are 0 until set.
     */
    private int documentType;
    private long documentNumber;
    private String documentNumberPrefix;
    private int stockValuationMethod;
    private double calculationPrice;
    private UniqueItemLink uniqueItemLink;

    /**
     * Delegates with -1 as the id; all references stay null and all numbers 0.
     */
    public StockTransaction() {
        this(-1);
    }

    public StockTransaction(long id) {
        super(id);
    }

    public Boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(Boolean delayed) {
        this.delayed = delayed;
    }

    public StockRoomLocation getFromStockRoomLocation() {
        return fromStockRoomLocation;
    }

    public void setFromStockRoomLocation(StockRoomLocation fromStockRoomLocation) {
        this.fromStockRoomLocation = fromStockRoomLocation;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public CustomerLink getReturnCustomerLink() {
        return returnCustomerLink;
    }

    public void setReturnCustomerLink(CustomerLink returnCustomerLink) {
        this.returnCustomerLink = returnCustomerLink;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasoncode() {
        return reasoncode;
    }

    public void setReasoncode(ReasonCode reasoncode) {
        this.reasoncode = reasoncode;
    }

    public Timestamp getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public void setTransactionTimestamp(Timestamp transactionTimestamp) {
        this.transactionTimestamp = transactionTimestamp;
    }

    public boolean isUniqueStock() {
        return uniqueStock;
    }

    public void setUniqueStock(boolean uniqueStock) {
        this.uniqueStock = uniqueStock;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public boolean getUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public StockRoomLocation getToStockRoomLocation() {
        return toStockRoomLocation;
    }

    public void setToStockRoomLocation(StockRoomLocation toStockRoomLocation) {
        this.toStockRoomLocation = toStockRoomLocation;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(long documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentNumberPrefix() {
        return documentNumberPrefix;
    }

    public void setDocumentNumberPrefix(String documentNumberPrefix) {
        this.documentNumberPrefix = documentNumberPrefix;
    }

    public int getStockValuationMethod() {
        return stockValuationMethod;
    }

    public void setStockValuationMethod(int stockValuationMethod) {
        this.stockValuationMethod = stockValuationMethod;
    }

    public double getCalculationPrice() {
        return calculationPrice;
    }

    public void setCalculationPrice(double calculationPrice) {
        this.calculationPrice = calculationPrice;
    }

    public UniqueItemLink getUniqueItemLink() {
        return uniqueItemLink;
    }

    public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
        this.uniqueItemLink = uniqueItemLink;
    }

    public StockTransaction(long stockReservationPerGradeID, Date transactionDate, long reasonCodeID, long transactionTypeID,
            boolean unique, Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, long quantity) {
        // Runs the id constructor first so PersistentObject receives -1 before any field is
        // filled.
        this(-1);
        // Wrapped without any check, so an id of 0 or -1 still yields an object built from that
        // id; only the location ids below are guarded.
        this.stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
        this.transactionDate = transactionDate;
        this.reasonCode = new ReasonCode(reasonCodeID);
        this.transactionType = new TransactionType(transactionTypeID);
        this.unique = unique;
        this.transactionTimestamp = transactionTimestamp;
        // A location id above zero becomes a new StockRoomLocation with that id, while 0 or a
        // negative id gives null; from 0 and to 57 leave fromStockRoomLocation null and
        // toStockRoomLocation holding id 57.
        this.fromStockRoomLocation = fromStockRoomLocationID > 0 ? new StockRoomLocation(fromStockRoomLocationID) : null;
        this.toStockRoomLocation = toStockRoomLocationID > 0 ? new StockRoomLocation(toStockRoomLocationID) : null;
        this.quantity = quantity;
    }

    public StockTransaction(long stockReservationPerGradeID, Date transactionDate, long reasonCodeID, long transactionTypeID,
            boolean unique, Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID,
            int documentType, long documentNumber, String documentNumberPrefix, int stockValuationMethod, double calculationPrice,
            UniqueItemLink uniqueItemLink, long quantity) {
        // Reuses the shorter constructor for the shared fields, so the id wrapping and the
        // location null rule apply unchanged; only the extra fields are set afterwards.
        this(stockReservationPerGradeID, transactionDate, reasonCodeID, transactionTypeID, unique, transactionTimestamp,
                fromStockRoomLocationID, toStockRoomLocationID, quantity);
        this.documentType = documentType;
        this.documentNumber = documentNumber;
        this.documentNumberPrefix = documentNumberPrefix;
        this.stockValuationMethod = stockValuationMethod;
        this.calculationPrice = calculationPrice;
        // Stores the caller's UniqueItemLink reference as passed; it may be null.
        this.uniqueItemLink = uniqueItemLink;
    }
}

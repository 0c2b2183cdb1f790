/*
 * Persistent log row that ties a batch and an invoice line to a document number, product code,
 * status, error details, and the figures extended price, tax amount, combined rate and tax area.
 * Construction runs fillDefaultValues, which covers only part of the fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class VertexTransactionLog extends PersistentObject {
    private int batchType;
    private String documentNumber;
    private String errorText;
    private String rootException;
    /**
     * status and batchType are bare ints with no range check here.
     */
    private int status;
    private long batchID;
    private long invoiceLineID;
    private String productCode;
    /**
     * The amounts are doubles, so sums of them carry binary rounding; for example, 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double extendedPrice;
    private double taxAmount;
    private double combinedRate;
    private String taxAreaID;

    public VertexTransactionLog() {
        this(-1);
    }

    public VertexTransactionLog(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getBatchType() {
        return batchType;
    }

    public void setBatchType(int batchType) {
        this.batchType = batchType;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getRootException() {
        return rootException;
    }

    public void setRootException(String rootException) {
        this.rootException = rootException;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTaxAreaID() {
        return taxAreaID;
    }

    public void setTaxAreaID(String taxAreaID) {
        this.taxAreaID = taxAreaID;
    }

    /**
     * Sets the batch type, the status and the four text fields. batchID, invoiceLineID,
     * productCode and the three amounts are not touched, so on a new row productCode is null while
     * the other strings are empty, and on a reset row those six keep their earlier values.
     */
    public void fillDefaultValues() {
        batchType = 0;
        documentNumber = "";
        errorText = "";
        rootException = "";
        status = 0;
        taxAreaID = "";
    }

    public long getBatchID() {
        return batchID;
    }

    public void setBatchID(long batchID) {
        this.batchID = batchID;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public double getExtendedPrice() {
        return extendedPrice;
    }

    public void setExtendedPrice(double extendedPrice) {
        this.extendedPrice = extendedPrice;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getCombinedRate() {
        return combinedRate;
    }

    public void setCombinedRate(double combinedRate) {
        this.combinedRate = combinedRate;
    }
}

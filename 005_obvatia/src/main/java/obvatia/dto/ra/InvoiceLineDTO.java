/*
 * One invoice line: item code and description, size and finishing method codes, the wearer's name,
 * locker and number, quantities delivered, invoiced, prebilled and adjusted, price and percentage
 * values, minimum and maximum rules, special charge codes, tax figures and line type. It has only
 * setters, so it is filled in code, can be attached to an InvoiceDTO through setInvoiceLineList,
 * and is written out by Jackson from its private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InvoiceLineDTO implements Serializable {

    /**
     * The JSON key is original_id exactly, the same name InvoiceDTO uses for its header ID.
     */
    private long original_id;
    private String code;
    private String description;
    private String sizeCode;
    private String finMethodCode;
    private String wearerLocker;
    private String wearerName;
    private int billingMethod;
    private String frequencyCode;
    /**
     * Quantity fields mix int (delQty, invQty, prebilledQty, adjQty, adjDelQty, minFreq), long
     * (qtyToPick, pickUpQty) and double (minQty). Each serializes as its own number type, so
     * minQty appears with a fraction, for example 2.0.
     */
    private int delQty;
    private int invQty;
    private int prebilledQty;
    private int adjQty;
    private int adjDelQty;
    private double adjAmt;
    private double price;
    private double percentage;
    private double overAmt;
    /**
     * transactionDate is a raw long like InvoiceDTO's invoiceDate, so JSON carries a plain number.
     */
    private long transactionDate;
    private long adjReason_id;
    /**
     * The setter setIsFixedAmountSpecialCharge and this field map to the same JSON name,
     * isFixedAmountSpecialCharge, so input and output agree.
     */
    private boolean isFixedAmountSpecialCharge;
    /**
     * These five numbered codes sit beside the specialChargeCodes array, and nothing here keeps
     * them in step. Setting one leaves the other unchanged, and both go out in the JSON.
     */
    private String specialChargeCode1;
    private String specialChargeCode2;
    private String specialChargeCode3;
    private String specialChargeCode4;
    private String specialChargeCode5;
    private double minQty;
    private int minFreq;
    private double minPerc;
    private int ser;
    private long qtyToPick;
    private long pickUpQty;
    private boolean suppressStateTax;
    private int srcMethod;
    private double srcPercentage;
    private String lossSpecialCharge;
    /**
     * extWearerInventoryID defaults to 0 like the other long IDs, and 0 is also what goes out when
     * it is never set.
     */
    private long extWearerInventoryID;
    /**
     * lineType and lineTypeDesc are set separately, so nothing in this class keeps the description
     * matching the numeric type.
     */
    private int lineType;
    private int typeOfMerchandise;
    private int lineNumber;
    private long wearerNumber;
    private int taxType;
    private double prebilledAmt;
    /**
     * extend and subjectToMin go out as false unless set. minAmount and maxAmount go out as 0.0,
     * so an unset bound cannot be told from a bound of zero.
     */
    private boolean extend;
    private boolean subjectToMin;
    private double minAmount;
    private double maxAmount;
    /**
     * The array is stored by reference, so edits to the caller's array after setSpecialChargeCodes
     * show up here. It serializes as null when never set.
     */
    private String[] specialChargeCodes;
    /**
     * totalTax and taxPercentage are stored as given, and this class computes no tax from price,
     * quantity or percentage.
     */
    private double totalTax;
    private double taxPercentage;
    private int lossWeeksToGo;
    private String lineTypeDesc;

    public void setOriginal_id(long original_id) {
        this.original_id = original_id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public void setFrequencyCode(String frequencyCode) {
        this.frequencyCode = frequencyCode;
    }

    public void setDelQty(int delQty) {
        this.delQty = delQty;
    }

    public void setInvQty(int invQty) {
        this.invQty = invQty;
    }

    public void setPrebilledQty(int prebilledQty) {
        this.prebilledQty = prebilledQty;
    }

    public void setAdjQty(int adjQty) {
        this.adjQty = adjQty;
    }

    public void setAdjDelQty(int adjDelQty) {
        this.adjDelQty = adjDelQty;
    }

    public void setAdjAmt(double adjAmt) {
        this.adjAmt = adjAmt;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public void setOverAmt(double overAmt) {
        this.overAmt = overAmt;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setAdjReason_id(long adjReason_id) {
        this.adjReason_id = adjReason_id;
    }

    public void setIsFixedAmountSpecialCharge(boolean isFixedAmountSpecialCharge) {
        this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
    }

    public void setSpecialChargeCode1(String specialChargeCode1) {
        this.specialChargeCode1 = specialChargeCode1;
    }

    public void setSpecialChargeCode2(String specialChargeCode2) {
        this.specialChargeCode2 = specialChargeCode2;
    }

    public void setSpecialChargeCode3(String specialChargeCode3) {
        this.specialChargeCode3 = specialChargeCode3;
    }

    public void setSpecialChargeCode4(String specialChargeCode4) {
        this.specialChargeCode4 = specialChargeCode4;
    }

    public void setSpecialChargeCode5(String specialChargeCode5) {
        this.specialChargeCode5 = specialChargeCode5;
    }

    public void setMinQty(double minQty) {
        this.minQty = minQty;
    }

    public void setMinFreq(int minFreq) {
        this.minFreq = minFreq;
    }

    public void setMinPerc(double minPerc) {
        this.minPerc = minPerc;
    }

    public void setSer(int ser) {
        this.ser = ser;
    }

    public void setQtyToPick(long qtyToPick) {
        this.qtyToPick = qtyToPick;
    }

    public void setPickUpQty(long pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public void setSuppressStateTax(boolean suppressStateTax) {
        this.suppressStateTax = suppressStateTax;
    }

    public void setSrcMethod(int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public void setSrcPercentage(double srcPercentage) {
        this.srcPercentage = srcPercentage;
    }

    public void setLossSpecialCharge(String lossSpecialCharge) {
        this.lossSpecialCharge = lossSpecialCharge;
    }

    public void setExtWearerInventoryID(long extWearerInventoryID) {
        this.extWearerInventoryID = extWearerInventoryID;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public void setPrebilledAmt(double prebilledAmt) {
        this.prebilledAmt = prebilledAmt;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public void setSubjectToMin(boolean subjectToMin) {
        this.subjectToMin = subjectToMin;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setSpecialChargeCodes(String[] specialChargeCodes) {
        this.specialChargeCodes = specialChargeCodes;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    /**
     * lossWeeksToGo has no range check, so any int, including a negative one, is stored and sent
     * as given.
     */
    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    public void setLineTypeDesc(String lineTypeDesc) {
        this.lineTypeDesc = lineTypeDesc;
    }
}

/*
 * Models one line of an invoice as a persistent object that also implements IPOChild. Besides
 * quantity, price, amount and discount, it carries adjustment values and references to the header,
 * cost center, contract purchase order and line, business unit, tax group and turnover group. It
 * also links to the line it credits and holds many child lists, such as adjustments, activities,
 * additions, currency amounts, special charges and taxes. Both constructors end in
 * fillDefaultValues, and fillDefaultValuesMinInvoiceAmount builds on it. All other methods read or
 * write one field, except setAllCostCenterInvoiceLines, which may copy its argument.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvoiceLine extends PersistentObject implements IPOChild {
    /**
     * The adjustment values are kept apart from amount, billedQty and price. Nothing in this class
     * folds them into the line totals, so callers combine them as needed.
     */
    private double adjustmentAmount;
    private double adjustmentBilledQty;
    private double adjustmentPDAAmount;
    private double adjustmentPrice;
    private ReasonCode adjustmentReason;
    /**
     * Child collections are stored by reference, not copied, except the one handled by
     * setAllCostCenterInvoiceLines. Each getter hands out the live list, and every list is null,
     * not empty, after fillDefaultValues.
     */
    private List<InvoiceLineAdjust> allAdjustments;
    /**
     * A raw ArrayList with no element type, so the compiler cannot check what is put in it, and
     * readers must cast each element.
     */
    private ArrayList allCostCenterInvoiceLines;
    private List<CostCenterReport> allCostCenterReportLines;
    /**
     * Also a raw ArrayList, but its setter takes an ArrayList directly and stores it without the
     * conversion done for allCostCenterInvoiceLines.
     */
    private ArrayList allCostReportExtraInfoLines;
    private List<InvoiceLineActivity> allInvoiceLineActivities;
    private List<InvoiceLineAddition> allInvoiceLineAdditions;
    /**
     * allInvoiceLineCurrency and allInvoiceLineVariousCurrency are two distinct lists with
     * separate setters. This class neither merges them nor keeps them in step.
     */
    private List<InvoiceLineCurrency> allInvoiceLineCurrency;
    private List<InvoiceLineVariousCurrency> allInvoiceLineVariousCurrency;
    private List<SpecialCharge> allSpecialCharges;
    private double amount;
    /**
     * Maps a String key to a Double amount; the key format is not defined in this class. A missing
     * key makes Map.get return null, which throws a NullPointerException if auto-unboxed into a
     * double.
     */
    private Map<String,Double> amountPerCustomerTurnoverGroupAndBU;
    /**
     * billedQty is a double, so fractional quantities are accepted, and no check rejects
     * negatives.
     */
    private double billedQty;
    private String budgetCode;
    private String code;
    /**
     * Stored as given; no method here multiplies price or amount by this coefficient.
     */
    private double contractCoefficient;
    private ContractPurchaseOrder contractPO;
    private ContractPurchaseOrderLine contractPOLine;
    private CostCenter costCenter;
    /**
     * Points to another InvoiceLine. The link runs one way only, since the credited line has no
     * field pointing back to the line that credits it.
     */
    private InvoiceLine creditedInvoiceLine;
    private Date deliveryDate;
    private String description;
    /**
     * Stored as given, with no range check, and nothing here applies it to amount or price.
     */
    private double discountPercentage;
    private boolean extend;
    private boolean generated;
    /**
     * Separate from subjectToMinimum; neither flag is derived from the other here, and both are
     * false after either reset method.
     */
    private boolean includeInMinimumInvoiceAmountCalculation;
    private String inventoryCategoryCode;
    /**
     * The category is kept both as a code and as an id. The two setters are independent, so
     * nothing keeps the values consistent.
     */
    private long inventoryCategoryID;
    /**
     * Back-reference to the owning header; a line built through either constructor has it null
     * until setInvoiceHeader is called.
     */
    private InvoiceHeader invoiceHeader;
    private InvoiceLineExtraInfo invoiceLineExtraInfo;
    /**
     * The subtype id and invoicelineSubTypeDescription are separate fields, and no method here
     * keeps them in step.
     */
    private long invoiceLineSubType;
    private List<InvoiceLineTax> invoiceLineTaxes;
    private InvoiceLineType invoiceLineType;
    private String invoicelineSubTypeDescription;
    private int lineNumber;
    /**
     * The three loss fields (cancel timestamp, cancelling user id, weeks to go) are stored
     * independently; the timestamp starts null and the two numbers start at 0.
     */
    private Timestamp lossRechargeCancelTimestamp;
    private long lossRechargeCancelUserID;
    private int lossWeeksToGo;
    /**
     * Held next to amount; no method here copies amount into it or compares the two.
     */
    private double originalAmount;
    private String pnReference;
    private double price;
    private BusinessUnit processingBusinessUnit;
    private String remark;
    private double repairPricePerMinute;
    private boolean selected;
    /**
     * service, taxType and typeOfMerchandise are bare int codes, with no named constants or range
     * checks in this class.
     */
    private int service;
    private boolean subjectToMinimum;
    /**
     * taxGroup is an object reference while taxType is a bare int, and the two are set
     * independently.
     */
    private TaxGroup taxGroup;
    private int taxType;
    /**
     * Stored and returned as given, and it is 0 after fillDefaultValues; no other method in this
     * class reads it.
     */
    private long temporarDummyID;
    private double totalTaxInvoiceLineExtraInfo;
    private TurnoverGroup turnoverGroup;
    private int typeOfMerchandise;
    private char dbFlag;

    public InvoiceLine() {
        this(-1);
    }

    /**
     * fillDefaultValues runs after super(id), so every field declared in this class starts from
     * the values set there.
     */
    public InvoiceLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(double adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public double getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(double adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public double getAdjustmentPDAAmount() {
        return adjustmentPDAAmount;
    }

    public void setAdjustmentPDAAmount(double adjustmentPDAAmount) {
        this.adjustmentPDAAmount = adjustmentPDAAmount;
    }

    public double getAdjustmentPrice() {
        return adjustmentPrice;
    }

    public void setAdjustmentPrice(double adjustmentPrice) {
        this.adjustmentPrice = adjustmentPrice;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    public List<InvoiceLineAdjust> getAllAdjustments() {
        return allAdjustments;
    }

    public void setAllAdjustments(List<InvoiceLineAdjust> allAdjustments) {
        this.allAdjustments = allAdjustments;
    }

    /**
     * Returns the stored list itself, so adding or removing elements through the result changes
     * this line's list. It is null after fillDefaultValues.
     */
    public ArrayList getAllCostCenterInvoiceLines() {
        return allCostCenterInvoiceLines;
    }

    public void setAllCostCenterInvoiceLines(List allCostCenterInvoiceLines) {
        // A null argument stays null, and an ArrayList is stored as the same instance, shared with
        // the caller. Any other List, such as one from Arrays.asList, is copied into a new
        // ArrayList, so later changes to the caller's list are not seen. The copy is shallow, so
        // the elements themselves are still shared.
        this.allCostCenterInvoiceLines = allCostCenterInvoiceLines == null || allCostCenterInvoiceLines instanceof ArrayList
                ? (ArrayList) allCostCenterInvoiceLines : new ArrayList(allCostCenterInvoiceLines);
    }

    public List<CostCenterReport> getAllCostCenterReportLines() {
        return allCostCenterReportLines;
    }

    public void setAllCostCenterReportLines(List<CostCenterReport> allCostCenterReportLines) {
        this.allCostCenterReportLines = allCostCenterReportLines;
    }

    public ArrayList getAllCostReportExtraInfoLines() {
        return allCostReportExtraInfoLines;
    }

    /**
     * Only an ArrayList is accepted here, so a caller holding another List type must wrap it
     * first.
     */
    public void setAllCostReportExtraInfoLines(ArrayList allCostReportExtraInfoLines) {
        this.allCostReportExtraInfoLines = allCostReportExtraInfoLines;
    }

    public List<InvoiceLineActivity> getAllInvoiceLineActivities() {
        return allInvoiceLineActivities;
    }

    public void setAllInvoiceLineActivities(List<InvoiceLineActivity> allInvoiceLineActivities) {
        this.allInvoiceLineActivities = allInvoiceLineActivities;
    }

    public List<InvoiceLineAddition> getAllInvoiceLineAdditions() {
        return allInvoiceLineAdditions;
    }

    public void setAllInvoiceLineAdditions(List<InvoiceLineAddition> allInvoiceLineAdditions) {
        this.allInvoiceLineAdditions = allInvoiceLineAdditions;
    }

    public List<InvoiceLineCurrency> getAllInvoiceLineCurrency() {
        return allInvoiceLineCurrency;
    }

    public void setAllInvoiceLineCurrency(List<InvoiceLineCurrency> allInvoiceLineCurrency) {
        this.allInvoiceLineCurrency = allInvoiceLineCurrency;
    }

    public List<InvoiceLineVariousCurrency> getAllInvoiceLineVariousCurrency() {
        return allInvoiceLineVariousCurrency;
    }

    public void setAllInvoiceLineVariousCurrency(List<InvoiceLineVariousCurrency> allInvoiceLineVariousCurrency) {
        this.allInvoiceLineVariousCurrency = allInvoiceLineVariousCurrency;
    }

    public List<SpecialCharge> getAllSpecialCharges() {
        return allSpecialCharges;
    }

    public void setAllSpecialCharges(List<SpecialCharge> allSpecialCharges) {
        this.allSpecialCharges = allSpecialCharges;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        // Stored as given with no rounding. Unlike InvoiceHeaderCurrency.roundEUAmounts, no method
        // of this class rounds amounts to cents.
        this.amount = amount;
    }

    public Map<String,Double> getAmountPerCustomerTurnoverGroupAndBU() {
        return amountPerCustomerTurnoverGroupAndBU;
    }

    public void setAmountPerCustomerTurnoverGroupAndBU(Map<String,Double> amountPerCustomerTurnoverGroupAndBU) {
        this.amountPerCustomerTurnoverGroupAndBU = amountPerCustomerTurnoverGroupAndBU;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public void setBudgetCode(String budgetCode) {
        this.budgetCode = budgetCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getContractCoefficient() {
        return contractCoefficient;
    }

    public void setContractCoefficient(double contractCoefficient) {
        this.contractCoefficient = contractCoefficient;
    }

    public ContractPurchaseOrder getContractPO() {
        return contractPO;
    }

    public void setContractPO(ContractPurchaseOrder contractPO) {
        this.contractPO = contractPO;
    }

    public ContractPurchaseOrderLine getContractPOLine() {
        return contractPOLine;
    }

    public void setContractPOLine(ContractPurchaseOrderLine contractPOLine) {
        this.contractPOLine = contractPOLine;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceLine getCreditedInvoiceLine() {
        return creditedInvoiceLine;
    }

    public void setCreditedInvoiceLine(InvoiceLine creditedInvoiceLine) {
        this.creditedInvoiceLine = creditedInvoiceLine;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isIncludeInMinimumInvoiceAmountCalculation() {
        return includeInMinimumInvoiceAmountCalculation;
    }

    public void setIncludeInMinimumInvoiceAmountCalculation(boolean includeInMinimumInvoiceAmountCalculation) {
        this.includeInMinimumInvoiceAmountCalculation = includeInMinimumInvoiceAmountCalculation;
    }

    public String getInventoryCategoryCode() {
        return inventoryCategoryCode;
    }

    public void setInventoryCategoryCode(String inventoryCategoryCode) {
        this.inventoryCategoryCode = inventoryCategoryCode;
    }

    public long getInventoryCategoryID() {
        return inventoryCategoryID;
    }

    public void setInventoryCategoryID(long inventoryCategoryID) {
        this.inventoryCategoryID = inventoryCategoryID;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLineExtraInfo getInvoiceLineExtraInfo() {
        return invoiceLineExtraInfo;
    }

    public void setInvoiceLineExtraInfo(InvoiceLineExtraInfo invoiceLineExtraInfo) {
        this.invoiceLineExtraInfo = invoiceLineExtraInfo;
    }

    public long getInvoiceLineSubType() {
        return invoiceLineSubType;
    }

    public void setInvoiceLineSubType(long invoiceLineSubType) {
        this.invoiceLineSubType = invoiceLineSubType;
    }

    public List<InvoiceLineTax> getInvoiceLineTaxes() {
        return invoiceLineTaxes;
    }

    public void setInvoiceLineTaxes(List<InvoiceLineTax> invoiceLineTaxes) {
        this.invoiceLineTaxes = invoiceLineTaxes;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public String getInvoicelineSubTypeDescription() {
        return invoicelineSubTypeDescription;
    }

    public void setInvoicelineSubTypeDescription(String invoicelineSubTypeDescription) {
        this.invoicelineSubTypeDescription = invoicelineSubTypeDescription;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Timestamp getLossRechargeCancelTimestamp() {
        return lossRechargeCancelTimestamp;
    }

    public void setLossRechargeCancelTimestamp(Timestamp lossRechargeCancelTimestamp) {
        this.lossRechargeCancelTimestamp = lossRechargeCancelTimestamp;
    }

    public long getLossRechargeCancelUserID() {
        return lossRechargeCancelUserID;
    }

    public void setLossRechargeCancelUserID(long lossRechargeCancelUserID) {
        this.lossRechargeCancelUserID = lossRechargeCancelUserID;
    }

    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getPnReference() {
        return pnReference;
    }

    public void setPnReference(String pnReference) {
        this.pnReference = pnReference;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getRepairPricePerMinute() {
        return repairPricePerMinute;
    }

    public void setRepairPricePerMinute(double repairPricePerMinute) {
        this.repairPricePerMinute = repairPricePerMinute;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public boolean isSubjectToMinimum() {
        return subjectToMinimum;
    }

    public void setSubjectToMinimum(boolean subjectToMinimum) {
        this.subjectToMinimum = subjectToMinimum;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public long getTemporarDummyID() {
        return temporarDummyID;
    }

    public void setTemporarDummyID(long temporarDummyID) {
        this.temporarDummyID = temporarDummyID;
    }

    public double getTotalTaxInvoiceLineExtraInfo() {
        return totalTaxInvoiceLineExtraInfo;
    }

    public void setTotalTaxInvoiceLineExtraInfo(double totalTaxInvoiceLineExtraInfo) {
        this.totalTaxInvoiceLineExtraInfo = totalTaxInvoiceLineExtraInfo;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Resets every field of this class: numbers to 0, booleans to false, strings to empty strings,
     * and object references, including all child lists and the map, to null. Callers therefore
     * null-check a list before iterating it, or create one before adding to it.
     */
    public void fillDefaultValues() {
        adjustmentAmount = 0;
        adjustmentBilledQty = 0;
        adjustmentPDAAmount = 0;
        adjustmentPrice = 0;
        adjustmentReason = null;
        allAdjustments = null;
        allCostCenterInvoiceLines = null;
        allCostCenterReportLines = null;
        allCostReportExtraInfoLines = null;
        allInvoiceLineActivities = null;
        allInvoiceLineAdditions = null;
        allInvoiceLineCurrency = null;
        allInvoiceLineVariousCurrency = null;
        allSpecialCharges = null;
        amount = 0;
        amountPerCustomerTurnoverGroupAndBU = null;
        billedQty = 0;
        budgetCode = "";
        code = "";
        contractCoefficient = 0;
        contractPO = null;
        contractPOLine = null;
        costCenter = null;
        creditedInvoiceLine = null;
        deliveryDate = null;
        description = "";
        discountPercentage = 0;
        extend = false;
        generated = false;
        includeInMinimumInvoiceAmountCalculation = false;
        inventoryCategoryCode = "";
        inventoryCategoryID = 0;
        invoiceHeader = null;
        invoiceLineExtraInfo = null;
        invoiceLineSubType = 0;
        invoiceLineTaxes = null;
        invoiceLineType = null;
        invoicelineSubTypeDescription = "";
        lineNumber = 0;
        lossRechargeCancelTimestamp = null;
        lossRechargeCancelUserID = 0;
        lossWeeksToGo = 0;
        originalAmount = 0;
        pnReference = "";
        price = 0;
        processingBusinessUnit = null;
        remark = "";
        repairPricePerMinute = 0;
        selected = false;
        service = 0;
        subjectToMinimum = false;
        taxGroup = null;
        taxType = 0;
        temporarDummyID = 0;
        totalTaxInvoiceLineExtraInfo = 0;
        turnoverGroup = null;
        typeOfMerchandise = 0;
        dbFlag = 'I';
    }

    /**
     * Resets the line to the defaults of a minimum invoice amount line: one billed unit, extended,
     * and not itself counted towards the minimum.
     */
    public void fillDefaultValuesMinInvoiceAmount() {
        // This call must come first. It clears every field, including invoiceHeader and all lists,
        // and sets dbFlag to 'I', so the assignments below are the only values that differ from a
        // plain reset. Swapping the order would wipe them.
        fillDefaultValues();
        billedQty = 1;
        extend = true;
        subjectToMinimum = false;
    }

    /**
     * Identifies the lines of an earlier invoice whose adjustments are billed again.
     */
    public static class RebillInvoiceLineEntities implements Serializable {
        /**
         * Fixes the class's serialization version id instead of letting Java compute one from the
         * class structure. A stream whose id does not match fails on reading with
         * InvalidClassException.
         */
        private static final long serialVersionUID = 1L;
    }
}

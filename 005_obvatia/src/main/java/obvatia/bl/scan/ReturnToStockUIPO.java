/*
 * Carries the data of a return to stock for one UniqueItem: its size, the ProductListPerCustomer
 * entry, quality grade, reason code, norm lifetime, a calculated and an entered percentage, an
 * action, an int transaction type, a replacement work order id and a list of scan flags. Setters
 * store their argument as given, and getters return the same objects. The no-argument constructor
 * passes -1 as the id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.ResidualValueAmtPerc;

import java.util.ArrayList;
import java.util.List;

public class ReturnToStockUIPO extends PersistentObject {

	private int action;
	private double calculatedPercentage;
	private ResidualValueAmtPerc enteredPercentage;
	private int normLifeTime;
	private ProductListPerCustomer PLPC;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	/**
	 * replacementWorkOrderID is a raw long id that reads 0 until setReplacementWorkOrderID runs.
	 */
	private long replacementWorkOrderID;
	/**
	 * Unlike the other references, scanFlags starts as an empty list and is never null. It is a
	 * raw List with no setter, so callers add to the list that getScanFlags returns.
	 * ScanFlagVO.extractVO can read elements that are ScanFlagVO or ScanFlag and gives null for
	 * anything else.
	 */
	private List scanFlags = new ArrayList<>();
	private SizeDefinition size;
	/**
	 * transactionType is kept as an int here, whereas Scan keeps a TransactionType object.
	 */
	private int transactionType;
	private UniqueItem uniqueItem;
	private boolean createWearerGarmBudgetTrans;

	public ReturnToStockUIPO() {
		this(-1);
	}

	public ReturnToStockUIPO(long id) {
		super(id);
	}

	public int getAction() {
		return action;
	}

	public double getCalculatedPercentage() {
		return calculatedPercentage;
	}

	public void setCalculatedPercentage(double calculatedPercentage) {
		this.calculatedPercentage = calculatedPercentage;
	}

	public ResidualValueAmtPerc getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(ResidualValueAmtPerc enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	public int getNormLifeTime() {
		return normLifeTime;
	}

	public void setNormLifeTime(int normLifeTime) {
		this.normLifeTime = normLifeTime;
	}

	public ProductListPerCustomer getPLPC() {
		return PLPC;
	}

	public void setPLPC(ProductListPerCustomer PLPC) {
		this.PLPC = PLPC;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public long getReplacementWorkOrderID() {
		return replacementWorkOrderID;
	}

	public List getScanFlags() {
		return scanFlags;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public boolean isCreateWearerGarmBudgetTrans() {
		return createWearerGarmBudgetTrans;
	}

	public void setCreateWearerGarmBudgetTrans(boolean createWearerGarmBudgetTrans) {
		this.createWearerGarmBudgetTrans = createWearerGarmBudgetTrans;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public void setAction(int action) {
		this.action = action;
	}
}

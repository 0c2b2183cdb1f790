/*
 * Carries the data of a return to stock for a product and size with a quantity: customer,
 * stockroom and its locations, quality grade, reason code, norm lifetime, and both a calculated
 * and an entered percentage. The getters hand back the stored objects themselves, so lists such as
 * nonUniqueItems and stockroomLocations are shared with whoever set them. Setters assign their
 * argument without any check, and the no-argument constructor passes -1 as the id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dto.ResidualValueAmtPerc;

import java.util.ArrayList;
import java.util.List;

public class ReturnToStockNonUIPO extends PersistentObject {

	private int action;
	/**
	 * calculatedPercentage is a plain double, while enteredPercentage is a ResidualValueAmtPerc
	 * object. The two are stored separately, and nothing here compares one with the other or
	 * derives one from the other.
	 */
	private double calculatedPercentage;
	private long customerID;
	private long defaultBUID;
	private long dipID;
	private List<EmblemTemplateLine> emblems;
	private ResidualValueAmtPerc enteredPercentage;
	/**
	 * Both lists are typed as ArrayList rather than List, so their setters take only ArrayList
	 * instances. Their getters return that same list, so adding to it through a getter changes
	 * this object's state, and each list is null until set.
	 */
	private ArrayList<NonUniqueItem> nonUniqueItems;
	private int normLifeTime;
	private long productID;
	private QualityGrade qualityGrade;
	private int quantity;
	private ReasonCode reasonCode;
	/**
	 * productID, sizeID, stockroomID, customerID, defaultBUID and dipID are raw long ids that read
	 * 0 until their setters run.
	 */
	private long sizeID;
	private long stockroomID;
	private ArrayList<StockRoomLocation> stockroomLocations;
	/**
	 * createWearerGarmBudgetTrans and customerRelated both start false and change only through
	 * their setters.
	 */
	private boolean createWearerGarmBudgetTrans;
	private boolean customerRelated;
	/**
	 * Two fields differ only in the case of their first letter. setWEmplID writes the lowercase
	 * wEmplID, and getwEmplID reads that same field.
	 */
	private long WEmplID;
	private long wEmplID;

	public ReturnToStockNonUIPO() {
		this(-1);
	}

	public ReturnToStockNonUIPO(long id) {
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

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDefaultBUID() {
		return defaultBUID;
	}

	public void setDefaultBUID(long defaultBUID) {
		this.defaultBUID = defaultBUID;
	}

	public long getDipID() {
		return dipID;
	}

	public void setDipID(long dipID) {
		this.dipID = dipID;
	}

	public List<EmblemTemplateLine> getEmblems() {
		return emblems;
	}

	public ResidualValueAmtPerc getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(ResidualValueAmtPerc enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	public ArrayList<NonUniqueItem> getNonUniqueItems() {
		return nonUniqueItems;
	}

	public void setNonUniqueItems(ArrayList<NonUniqueItem> nonUniqueItems) {
		this.nonUniqueItems = nonUniqueItems;
	}

	public int getNormLifeTime() {
		return normLifeTime;
	}

	public void setNormLifeTime(int normLifeTime) {
		this.normLifeTime = normLifeTime;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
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

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getStockroomID() {
		return stockroomID;
	}

	public void setStockroomID(long stockroomID) {
		this.stockroomID = stockroomID;
	}

	public ArrayList<StockRoomLocation> getStockroomLocations() {
		return stockroomLocations;
	}

	public void setStockroomLocations(ArrayList<StockRoomLocation> stockroomLocations) {
		this.stockroomLocations = stockroomLocations;
	}

	public boolean isCreateWearerGarmBudgetTrans() {
		return createWearerGarmBudgetTrans;
	}

	public void setCreateWearerGarmBudgetTrans(boolean createWearerGarmBudgetTrans) {
		this.createWearerGarmBudgetTrans = createWearerGarmBudgetTrans;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public void setWEmplID(long WEmplID) {
		this.wEmplID = WEmplID;
	}

	public long getwEmplID() {
		return wEmplID;
	}
}

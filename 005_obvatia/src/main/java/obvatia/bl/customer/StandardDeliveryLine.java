package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.AmountPerDay;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;

public class StandardDeliveryLine extends PersistentObject {

	public StandardDeliveryLine() {
		this(-1);
	}

	public StandardDeliveryLine(long id) {
		super(id);
	}

	private Season season;
	private Date dateActive;
	private ArrayList<AmountPerDay> allAmounts;
	private Date dateInactive;
	private StandardDelivery standardDelivery;
	private CustomerDeliverySchemePerWeek deliveryScheme;
	private ProductListPerDistributionPoint productListPerDistrPoint;
	private List allRelatedLines;
	private long productListPerCustomerID;
	private String location;
	private String remarkForPackingInstructions;
	private int fixedRentQuantity;
	private int qtyFreeOfCharge;
	private int freeQtyFrequency;
	private boolean averageBasedStandard;
	private boolean renewal;
	private Date renewalStartDate;
	private Date renewalEndDate;
	private long renewalStandardDeliveryLineID;
	private int invFreqNo;
	private boolean renewalDone;
	private int sdlDetailsQty;
	private boolean recalculateStdDeliveryQty;
	private boolean recalculateMinStockQty;
	private Integer minStockQty;
	private Integer maxStockQty;
	private ProductListPerCustomer productListPerCustomer;
	private WEBUser webUser;
	private int qtyFirstDelivery;
	private ArrayList temporaryDeliveryStops;
	private ArrayList temporaryRentStops;
	private ArrayList<StandardDeliveryAmntDetails> allAmountsDetails;
	private String phaseInProductCode;
	private Date prodConversionStartDate;
	private String phaseOutProductCode;
	private int changeFlags;
	private int dateActiveWeek;
	private ArrayList allDeliveryWeeksPerYear;
	private boolean showRent;

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public ArrayList<AmountPerDay> getAllAmounts() {
		return allAmounts;
	}

	public void setAllAmounts(ArrayList<AmountPerDay> allAmounts) {
		this.allAmounts = allAmounts;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public StandardDelivery getStandardDelivery() {
		return standardDelivery;
	}

	public void setStandardDelivery(StandardDelivery standardDelivery) {
		this.standardDelivery = standardDelivery;
	}

	public CustomerDeliverySchemePerWeek getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(CustomerDeliverySchemePerWeek deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public ProductListPerDistributionPoint getProductListPerDistrPoint() {
		return productListPerDistrPoint;
	}

	public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint) {
		this.productListPerDistrPoint = productListPerDistrPoint;
	}

	public List getAllRelatedLines() {
		return allRelatedLines;
	}

	public void setAllRelatedLines(List allRelatedLines) {
		this.allRelatedLines = allRelatedLines;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public int getFixedRentQuantity() {
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(int fixedRentQuantity) {
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public int getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public boolean isAverageBasedStandard() {
		return averageBasedStandard;
	}

	public void setAverageBasedStandard(boolean averageBasedStandard) {
		this.averageBasedStandard = averageBasedStandard;
	}

	public boolean isRenewal() {
		return renewal;
	}

	public void setRenewal(boolean renewal) {
		this.renewal = renewal;
	}

	public Date getRenewalStartDate() {
		return renewalStartDate;
	}

	public void setRenewalStartDate(Date renewalStartDate) {
		this.renewalStartDate = renewalStartDate;
	}

	public Date getRenewalEndDate() {
		return renewalEndDate;
	}

	public void setRenewalEndDate(Date renewalEndDate) {
		this.renewalEndDate = renewalEndDate;
	}

	public long getRenewalStandardDeliveryLineID() {
		return renewalStandardDeliveryLineID;
	}

	public void setRenewalStandardDeliveryLineID(long renewalStandardDeliveryLineID) {
		this.renewalStandardDeliveryLineID = renewalStandardDeliveryLineID;
	}

	public void setInvFreqNo(int invFreqNo) {
		this.invFreqNo = invFreqNo;
	}

	public void setRenewalDone(boolean renewalDone) {
		this.renewalDone = renewalDone;
	}

	public void setSdlDetailsQty(int sdlDetailsQty) {
		this.sdlDetailsQty = sdlDetailsQty;
	}

	public boolean isRecalculateStdDeliveryQty() {
		return recalculateStdDeliveryQty;
	}

	public void setRecalculateStdDeliveryQty(boolean recalculateStdDeliveryQty) {
		this.recalculateStdDeliveryQty = recalculateStdDeliveryQty;
	}

	public boolean isRecalculateMinStockQty() {
		return recalculateMinStockQty;
	}

	public void setRecalculateMinStockQty(boolean recalculateMinStockQty) {
		this.recalculateMinStockQty = recalculateMinStockQty;
	}

	public Integer getMinStockQty() {
		return minStockQty;
	}

	public void setMinStockQty(Integer minStockQty) {
		this.minStockQty = minStockQty;
	}

	public Integer getMaxStockQty() {
		return maxStockQty;
	}

	public void setMaxStockQty(Integer maxStockQty) {
		this.maxStockQty = maxStockQty;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setQtyFirstDelivery(int qtyFirstDelivery) {
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public ArrayList getTemporaryDeliveryStops() {
		return temporaryDeliveryStops;
	}

	public void setTemporaryDeliveryStops(ArrayList temporaryDeliveryStops) {
		this.temporaryDeliveryStops = temporaryDeliveryStops;
	}

	public ArrayList getTemporaryRentStops() {
		return temporaryRentStops;
	}

	public void setTemporaryRentStops(ArrayList temporaryRentStops) {
		this.temporaryRentStops = temporaryRentStops;
	}

	public ArrayList<StandardDeliveryAmntDetails> getAllAmountsDetails() {
		return allAmountsDetails;
	}

	public void setAllAmountsDetails(ArrayList<StandardDeliveryAmntDetails> allAmountsDetails) {
		this.allAmountsDetails = allAmountsDetails;
	}

	public void setPhaseInProductCode(String phaseInProductCode) {
		this.phaseInProductCode = phaseInProductCode;
	}

	public void setProdConversionStartDate(Date prodConversionStartDate) {
		this.prodConversionStartDate = prodConversionStartDate;
	}

	public void setPhaseOutProductCode(String phaseOutProductCode) {
		this.phaseOutProductCode = phaseOutProductCode;
	}

	public int getChangeFlags() {
		return changeFlags;
	}

	public void setChangeFlags(int changeFlags) {
		this.changeFlags = changeFlags;
	}

	public int getDateActiveWeek() {
		return dateActiveWeek;
	}

	public ArrayList getAllDeliveryWeeksPerYear() {
		return allDeliveryWeeksPerYear;
	}

	public void setAllDeliveryWeeksPerYear(ArrayList allDeliveryWeeksPerYear) {
		this.allDeliveryWeeksPerYear = allDeliveryWeeksPerYear;
	}

	public void setShowRent(boolean showRent) {
		this.showRent = showRent;
	}
}

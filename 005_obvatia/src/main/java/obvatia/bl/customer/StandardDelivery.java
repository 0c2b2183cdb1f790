/*
 * Holds the settings of one standard delivery: the distribution point it serves, the transport
 * article and how many of them, the plant department and weighing category. It also holds a set of
 * packing, correction and recalculation options. StandardDeliveryLine objects point to it, and
 * equalsOnUniqueIndex there compares it by id. The class holds values only; no method derives one
 * field from another.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;

public class StandardDelivery extends PersistentObject {

	public StandardDelivery() {
		this(-1);
	}

	public StandardDelivery(long id) {
		super(id);
	}

	/**
	 * Held by reference and null until set; a null standard delivery counts as id -1 when lines
	 * are compared on their unique index.
	 */
	private TransportArticle transportArticle;
	private DistributionPoint distributionPoint;
	private PlantDepartment plantDepartment;
	/**
	 * Sequence number and number of transport articles are bytes, limited to -128..127. A caller
	 * converting from int must cast, and larger values wrap.
	 */
	private byte sequenceNumber;
	private boolean generatingZeroLines;
	private byte numberOfTransportArticles;
	private Date lastPackingDate;
	/**
	 * The two correction flags are independent, so both, either or neither may be set; both start
	 * false.
	 */
	private boolean correctShortages;
	private boolean correctOverDeliveries;
	private String truckLoadPosition;
	/**
	 * A plain int with no range enforced here.
	 */
	private int linenReduction;
	private WeighingCategory weighingCategory;
	private boolean deliverSterile;
	private boolean cleanReturn;
	/**
	 * The day and number fields are plain ints with no range check, and they stay 0 until set.
	 */
	private int maxDaysBeforeToGenPackN;
	private int combinedTransportationNr;
	/**
	 * An int rather than a boolean, so it can carry more than two states; this class gives no
	 * meaning to its values.
	 */
	private int allowRecalcPlannedData;
	/**
	 * These two recalculation flags also exist on StandardDeliveryLine as separate fields; setting
	 * them here changes no line.
	 */
	private boolean recalculateMinStockQty;
	private boolean recalculateStdDeliveryQty;
	/**
	 * A plain int with no range check, 0 until set.
	 */
	private int consumptionDays;

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isGeneratingZeroLines() {
		return generatingZeroLines;
	}

	public void setGeneratingZeroLines(boolean generatingZeroLines) {
		this.generatingZeroLines = generatingZeroLines;
	}

	public byte getNumberOfTransportArticles() {
		return numberOfTransportArticles;
	}

	public void setNumberOfTransportArticles(byte numberOfTransportArticles) {
		this.numberOfTransportArticles = numberOfTransportArticles;
	}

	public void setLastPackingDate(Date lastPackingDate) {
		this.lastPackingDate = lastPackingDate;
	}

	public boolean isCorrectShortages() {
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages) {
		this.correctShortages = correctShortages;
	}

	public boolean isCorrectOverDeliveries() {
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public void setTruckLoadPosition(String truckLoadPosition) {
		this.truckLoadPosition = truckLoadPosition;
	}

	public int getLinenReduction() {
		return linenReduction;
	}

	public void setLinenReduction(int linenReduction) {
		this.linenReduction = linenReduction;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public void setDeliverSterile(boolean deliverSterile) {
		this.deliverSterile = deliverSterile;
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public int getMaxDaysBeforeToGenPackN() {
		return maxDaysBeforeToGenPackN;
	}

	public void setMaxDaysBeforeToGenPackN(int maxDaysBeforeToGenPackN) {
		this.maxDaysBeforeToGenPackN = maxDaysBeforeToGenPackN;
	}

	public int getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData) {
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public void setRecalculateMinStockQty(boolean recalculateMinStockQty) {
		this.recalculateMinStockQty = recalculateMinStockQty;
	}

	public void setRecalculateStdDeliveryQty(boolean recalculateStdDeliveryQty) {
		this.recalculateStdDeliveryQty = recalculateStdDeliveryQty;
	}

	public void setConsumptionDays(int consumptionDays) {
		this.consumptionDays = consumptionDays;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public Date getLastPackingDate() {
		return lastPackingDate;
	}

	public String getTruckLoadPosition() {
		return truckLoadPosition;
	}

	public boolean isDeliverSterile() {
		return deliverSterile;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public int getAllowRecalcPlannedData() {
		return allowRecalcPlannedData;
	}

	public boolean isRecalculateMinStockQty() {
		return recalculateMinStockQty;
	}

	public boolean isRecalculateStdDeliveryQty() {
		return recalculateStdDeliveryQty;
	}

	public int getConsumptionDays() {
		return consumptionDays;
	}
}

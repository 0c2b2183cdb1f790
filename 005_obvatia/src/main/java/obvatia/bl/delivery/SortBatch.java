/*
 * Records one concrete sort batch: its date, number and plant, its garment counts, and the times
 * it was closed, exported and outscanned. Color, day, description, plant, the two flags and the
 * batch number repeat the fields of SortBatchDefinition, and a SortBatchDefinition is also kept by
 * reference. The class has no logic beyond reading and writing fields, so any consistency between
 * its values is up to the code that fills it.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;

import java.sql.Date;
import java.sql.Timestamp;

public class SortBatch extends PersistentObject {

	private Date batchDate;
	/**
	 * This is a long, while SortBatchDefinition.batchNumber is an int. Copying from a definition
	 * widens without loss, but copying back needs a cast that drops the high bits of any value
	 * above Integer.MAX_VALUE.
	 */
	private long batchNumber;
	/**
	 * numberOfGarments, the inscan and no-inscan counts and numberOfGarmentsTotal are four
	 * separate longs that no setter sums or checks. With 40 inscan and 5 without inscan, the total
	 * stays at whatever was last set, which is 0 on a new object.
	 */
	private long numberOfGarmentsInscan;
	private boolean byPasssorting;
	/**
	 * closingTime, exportTime and outscanTime stay null until set, so code that reads them must
	 * allow for null.
	 */
	private Timestamp closingTime;
	private Color color;
	private Day day;
	private String description;
	private Timestamp exportTime;
	private long numberOfGarments;
	private long numberOfGarmentsNoInscan;
	private long numberOfGarmentsTotal;
	private Timestamp outscanTime;
	private Plant plant;
	private boolean sharedBufferRail;
	private SortBatchDefinition sortBatchDefinition;
	/**
	 * A plain int with no constants or range check in this class.
	 */
	private int status;

	public SortBatch() {
		this(-1);
	}

	public SortBatch(long id) {
		super(id);
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public long getNumberOfGarmentsInscan() {
		return numberOfGarmentsInscan;
	}

	public void setNumberOfGarmentsInscan(long numberOfGarmentsInscan) {
		this.numberOfGarmentsInscan = numberOfGarmentsInscan;
	}

	public void setByPasssorting(boolean byPasssorting) {
		this.byPasssorting = byPasssorting;
	}

	public void setClosingTime(Timestamp closingTime) {
		this.closingTime = closingTime;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExportTime(Timestamp exportTime) {
		this.exportTime = exportTime;
	}

	public void setNumberOfGarments(long numberOfGarments) {
		this.numberOfGarments = numberOfGarments;
	}

	public void setNumberOfGarmentsNoInscan(long numberOfGarmentsNoInscan) {
		this.numberOfGarmentsNoInscan = numberOfGarmentsNoInscan;
	}

	public void setNumberOfGarmentsTotal(long numberOfGarmentsTotal) {
		this.numberOfGarmentsTotal = numberOfGarmentsTotal;
	}

	public void setOutscanTime(Timestamp outscanTime) {
		this.outscanTime = outscanTime;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setSharedBufferRail(boolean sharedBufferRail) {
		this.sharedBufferRail = sharedBufferRail;
	}

	public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition) {
		this.sortBatchDefinition = sortBatchDefinition;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isByPasssorting() {
		return byPasssorting;
	}

	public Timestamp getClosingTime() {
		return closingTime;
	}

	public Color getColor() {
		return color;
	}

	public Day getDay() {
		return day;
	}

	public String getDescription() {
		return description;
	}

	public Timestamp getExportTime() {
		return exportTime;
	}

	public long getNumberOfGarments() {
		return numberOfGarments;
	}

	public long getNumberOfGarmentsNoInscan() {
		return numberOfGarmentsNoInscan;
	}

	public long getNumberOfGarmentsTotal() {
		return numberOfGarmentsTotal;
	}

	public Timestamp getOutscanTime() {
		return outscanTime;
	}

	public Plant getPlant() {
		return plant;
	}

	public boolean isSharedBufferRail() {
		return sharedBufferRail;
	}

	public SortBatchDefinition getSortBatchDefinition() {
		return sortBatchDefinition;
	}

	public int getStatus() {
		return status;
	}
}

/*
 * Summarises the web order lines of one WebOrder that fall on one distribution point. It keeps the
 * point's id, number and description, the department number and description, the delivery day
 * description, the line count, and whether a packing note has been generated. Only the point id
 * and the web order have getters; the other fields have setters only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WebOrder;

public class WebOrderLinesPerDistribPoint extends PersistentObject {

	/**
	 * Database id of the point, kept apart from distributionPointNumber below; both are plain
	 * longs that read as 0 until set.
	 */
	private long distributionPointID;
	private WebOrder webOrder;
	private String deliveryDayDescription;
	private String departmentDescription;
	private long departmentNumber;
	private String distributionPointDescription;
	private long distributionPointNumber;
	/**
	 * Stays false until setPackingNoteGenerated(true) is called; nothing here derives it from the
	 * line count.
	 */
	private boolean packingNoteGenerated;
	/**
	 * Stored as given, not counted from a list, so the caller must pass the real number of lines.
	 */
	private int webOrderLinesCount;

	public WebOrderLinesPerDistribPoint() {
		this(-1);
	}

	public WebOrderLinesPerDistribPoint(long id) {
		super(id);
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public WebOrder getWebOrder() {
		return webOrder;
	}

	public void setWebOrder(WebOrder webOrder) {
		this.webOrder = webOrder;
	}

	public void setDeliveryDayDescription(String deliveryDayDescription) {
		this.deliveryDayDescription = deliveryDayDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setPackingNoteGenerated(boolean packingNoteGenerated) {
		this.packingNoteGenerated = packingNoteGenerated;
	}

	public void setWebOrderLinesCount(int webOrderLinesCount) {
		this.webOrderLinesCount = webOrderLinesCount;
	}
}

/*
 * Persistent master data for one distribution point: its number and legacy number, description,
 * active flag, links to department, delivery point and cost center, remarks for packing notes,
 * delivery notes and transport labels with their end dates, label and transport settings, and a
 * DistribPointBgProtection record. Apart from plain accessors it does three things: remarkInForce
 * decides whether a packing or delivery note remark still applies on a given date,
 * makeDistributionPointLink copies the identifying fields into a DistributionPointLink, and
 * compareDistributionPointAndDeliveryPoint looks for a list entry with the same ID and delivery
 * point.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.util.List;

public class DistributionPoint extends PersistentObject implements IPOChild {

	public DistributionPoint() {
		this(-1);
	}

	public DistributionPoint(long id) {
		super(id);
	}

	/**
	 * Each note remark pairs with its own end date, packing with packRemarkEndDate and delivery
	 * with deliverRemarkEndDate; through the date-based getters a null remark reads as an empty
	 * string.
	 */
	private String remarkOnPackingNote;
	private boolean active;
	/**
	 * Numeric point number; the legacy number in legacyDistributionPointNumber is a String and no
	 * code here derives one from the other.
	 */
	private long distributionPointNumber;
	private String description;
	private String remarkOnDeliveryNote;
	/**
	 * A null end date means the matching remark never expires in getRemarkOnPackingNote(Date) and
	 * getRemarkOnDeliveryNote(Date).
	 */
	private Date packRemarkEndDate;
	private Date deliverRemarkEndDate;
	private Department department;
	private DeliveryPoint deliveryPoint;
	private CostCenter costCenter;
	private String legacyDistributionPointNumber;
	private String proofOfVisitBarcode;
	private String driverInstruction;
	private String labelColor;
	private String internalRemarkForTranspLabel;
	/**
	 * The internal and external transport label remarks each have their own end date field,
	 * separate from the note remark end dates.
	 */
	private Date transLabInternalRemarkEndDate;
	private String externalRemarkForTranspLabel;
	private Date transLabExternalRemarkEndDate;
	private int noOfTransportLabels;
	private long standardDeliveryID;
	private int combinedTransportationNr;
	private long internalCustomerNo;
	private boolean directLoad;
	private boolean printUBSticker;
	private DistribPointBgProtection distribPointBgProtection;
	private char dbFlag;
	private long number;
	private String name;

	public String getRemarkOnPackingNote() {
		return remarkOnPackingNote;
	}

	public void setRemarkOnPackingNote(String remarkOnPackingNote) {
		this.remarkOnPackingNote = remarkOnPackingNote;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemarkOnDeliveryNote() {
		return remarkOnDeliveryNote;
	}

	public void setRemarkOnDeliveryNote(String remarkOnDeliveryNote) {
		this.remarkOnDeliveryNote = remarkOnDeliveryNote;
	}

	public Date getPackRemarkEndDate() {
		return packRemarkEndDate;
	}

	public void setPackRemarkEndDate(Date packRemarkEndDate) {
		this.packRemarkEndDate = packRemarkEndDate;
	}

	public Date getDeliverRemarkEndDate() {
		return deliverRemarkEndDate;
	}

	public void setDeliverRemarkEndDate(Date deliverRemarkEndDate) {
		this.deliverRemarkEndDate = deliverRemarkEndDate;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public String getLegacyDistributionPointNumber() {
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber) {
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public String getProofOfVisitBarcode() {
		return proofOfVisitBarcode;
	}

	public void setProofOfVisitBarcode(String proofOfVisitBarcode) {
		this.proofOfVisitBarcode = proofOfVisitBarcode;
	}

	public String getDriverInstruction() {
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction) {
		this.driverInstruction = driverInstruction;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(String labelColor) {
		this.labelColor = labelColor;
	}

	public String getInternalRemarkForTranspLabel() {
		return internalRemarkForTranspLabel;
	}

	public void setInternalRemarkForTranspLabel(String internalRemarkForTranspLabel) {
		this.internalRemarkForTranspLabel = internalRemarkForTranspLabel;
	}

	public Date getTransLabInternalRemarkEndDate() {
		return transLabInternalRemarkEndDate;
	}

	public void setTransLabInternalRemarkEndDate(Date transLabInternalRemarkEndDate) {
		this.transLabInternalRemarkEndDate = transLabInternalRemarkEndDate;
	}

	public String getExternalRemarkForTranspLabel() {
		return externalRemarkForTranspLabel;
	}

	public void setExternalRemarkForTranspLabel(String externalRemarkForTranspLabel) {
		this.externalRemarkForTranspLabel = externalRemarkForTranspLabel;
	}

	public Date getTransLabExternalRemarkEndDate() {
		return transLabExternalRemarkEndDate;
	}

	public void setTransLabExternalRemarkEndDate(Date transLabExternalRemarkEndDate) {
		this.transLabExternalRemarkEndDate = transLabExternalRemarkEndDate;
	}

	public int getNoOfTransportLabels() {
		return noOfTransportLabels;
	}

	public void setNoOfTransportLabels(int noOfTransportLabels) {
		this.noOfTransportLabels = noOfTransportLabels;
	}

	public void setStandardDeliveryID(long standardDeliveryID) {
		this.standardDeliveryID = standardDeliveryID;
	}

	public int getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public long getInternalCustomerNo() {
		return internalCustomerNo;
	}

	public void setInternalCustomerNo(long internalCustomerNo) {
		this.internalCustomerNo = internalCustomerNo;
	}

	public boolean isDirectLoad() {
		return directLoad;
	}

	public void setDirectLoad(boolean directLoad) {
		this.directLoad = directLoad;
	}

	public boolean isPrintUBSticker() {
		return printUBSticker;
	}

	public void setPrintUBSticker(boolean printUBSticker) {
		this.printUBSticker = printUBSticker;
	}

	public DistribPointBgProtection getDistribPointBgProtection() {
		return distribPointBgProtection;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * The setter name spells the type as DistributionPoint while the field and getter use
	 * DistribPoint; all three refer to the same distribPointBgProtection field.
	 */
	public void setDistributionPointBgProtection(DistribPointBgProtection distributionPointBgProtection) {
		this.distribPointBgProtection = distributionPointBgProtection;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the delivery note remark while it is in force on the date (up to its end date), else
	 *         an empty text
	 */
	public String getRemarkOnDeliveryNote(Date date) {
		return remarkInForce(remarkOnDeliveryNote, deliverRemarkEndDate, date);
	}

	/**
	 * @return the packing note remark while it is in force on the date (up to its end date), else an
	 *         empty text
	 */
	public String getRemarkOnPackingNote(Date date) {
		return remarkInForce(remarkOnPackingNote, packRemarkEndDate, date);
	}

	/**
	 * Returns the remark unless it is null or the query date falls strictly after the end date.
	 * Date.after is strict, so a query on the end date itself still returns the remark, and only a
	 * later moment gives the empty string. The comparison uses the full millisecond value each
	 * Date holds.
	 */
	private static String remarkInForce(String remark, Date endDate, Date date) {
		// A null end date or a null query date skips the expiry test, so the remark comes back as
		// stored.
		if (remark == null || (endDate != null && date != null && date.after(endDate))) {
			return "";
		}
		return remark;
	}

	/**
	 * @return a link to this distribution point carrying its number, description and delivery point
	 */
	public DistributionPointLink makeDistributionPointLink() {
		// The link reuses this point's ID, so it identifies the same record. Only the number,
		// description and delivery point are copied, while the link's department link, legacy
		// number and distributionPoint field are not set here.
		DistributionPointLink link = new DistributionPointLink(getID());
		link.setDistributionPointNumber(distributionPointNumber);
		link.setDescription(description);
		// Passes the DeliveryPoint object itself, so the link and this point share one instance.
		link.setDeliveryPoint(deliveryPoint);
		return link;
	}

	/**
	 * @return true when the list holds a distribution point with the same ID and the same delivery
	 *         point as this one
	 */
	public boolean compareDistributionPointAndDeliveryPoint(List<DistributionPoint> distributionPoints) {
		// A null list means no match rather than an exception.
		if (distributionPoints == null) {
			return false;
		}
		// A missing delivery point is compared as ID -1. Example: this point has ID 7 and delivery
		// point 3. An entry with ID 7 and delivery point 3 gives true, and ID 7 with delivery
		// point 4 or with none gives false. If this point also has no delivery point, an entry
		// with ID 7 and none gives true.
		long deliveryPointID = deliveryPoint == null ? -1 : deliveryPoint.getID();
		for (DistributionPoint dp : distributionPoints) {
			// Null entries are skipped, and the first entry that matches on both ID and delivery
			// point ends the scan with true.
			if (dp != null && dp.getID() == getID()
					&& (dp.getDeliveryPoint() == null ? -1 : dp.getDeliveryPoint().getID()) == deliveryPointID) {
				return true;
			}
		}
		return false;
	}
}

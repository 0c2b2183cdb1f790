/*
 * Persistent record of a production customer for a business unit. It holds a direct-load flag, a
 * UB sticker flag, the distribution point, an internal customer number, and the creating user's ID
 * and timestamp. The field type means the distribution point is always held as a
 * DistributionPointInfoDTO, so both setter overloads end in the same field and
 * getDistributionPoint returns the DTO.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DistributionPointInfoDTO;
import java.sql.Timestamp;

public class ProductionCustomer extends PersistentObject {

	private boolean directLoad;
	private boolean printUBSticker;
	private DistributionPointInfoDTO distributionPoint;
	private BusinessUnit businessUnit;
	/**
	 * A plain user ID, not a user object.
	 */
	private long creationUserID;

	private long internalCustomerNumber;
	private java.sql.Timestamp creationTimestamp;
	public ProductionCustomer() {
		this(-1);
	}

	public ProductionCustomer(long id) {
		super(id);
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

	public void setDistributionPoint(DistributionPointInfoDTO distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	/**
	 * Keeps only the point's ID: a point with ID 42 is stored as a new DTO built from 42. A null
	 * point clears the field instead of throwing.
	 */
	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint == null ? null : new DistributionPointInfoDTO(distributionPoint.getID());
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public long getInternalCustomerNumber() {
		return internalCustomerNumber;
	}

	public void setInternalCustomerNumber(long internalCustomerNumber) {
		this.internalCustomerNumber = internalCustomerNumber;
	}

	public void setCreationTimestamp(java.sql.Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public DistributionPointInfoDTO getDistributionPoint() {
		return distributionPoint;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public java.sql.Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}
}

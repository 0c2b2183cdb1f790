/*
 * Holds one delivery compliancy row under a PersistentObject id: a contract product with its
 * distribution point, product, size, fm, delivery scheme and season, each given as an id plus code
 * and description, and two parallel sets of system user, timestamp and start and end dates, one
 * for the sdl values and one for the contract product. Setters store values unchanged; the sdl id
 * is the only field read back here.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class DTODeliveryCompliancyStatus extends PersistentObject {

	/**
	 * Passes -1 as the id; the long fields below start at 0 and the object fields at null.
	 */
	public DTODeliveryCompliancyStatus() {
		this(-1);
	}

	public DTODeliveryCompliancyStatus(long id) {
		super(id);
	}

	/**
	 * Each id is a primitive long, so an id never set reads 0 and cannot be told apart from a real
	 * 0.
	 */
	private long contractProductID;
	private long distributionPointID;
	private String distributionPointDesc;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeID;
	private String sizeCode;
	private String sizeDescription;
	private long fmID;
	private String fmCode;
	private String fmDescription;
	/**
	 * The delivery scheme is given as id, code, description and an int frequency, all set
	 * separately with no check that they match.
	 */
	private long deliverySchemeID;
	private String deliverySchemeCode;
	private String deliverySchemeDesc;
	private int deliverySchemeFrequency;
	private long seasonID;
	private String seasonCode;
	private long seasonTypeID;
	private String seasonTypeCode;
	private String seasonTypeDesc;
	/**
	 * The sdl values form one set: an id, a system user as a long, a Timestamp and a start and end
	 * Date.
	 */
	private long sdlID;
	private long sdlSystemUser;
	private Timestamp sdlTimestamp;
	private Date sdlStartDate;
	private Date sdlEndDate;
	/**
	 * The contract product values repeat the same shape as the sdl set; Timestamp carries a
	 * nanosecond field that java.sql.Date lacks.
	 */
	private long contractProductSystemUser;
	private Timestamp contractProductTimestamp;
	private Date contractProductStartDate;
	private Date contractProductEndDate;
	/**
	 * billingMethod is an int code and productListPerCustomerId a long id, both stored as given
	 * with no range check.
	 */
	private int billingMethod;
	private long productListPerCustomerId;
	/**
	 * Starts false, the reverse of DTOProductCompliancyStatus, whose compliant flag starts true; a
	 * row that never gets setCompliant(true) reads as not compliant.
	 */
	private boolean compliant;

	public void setContractProductID(long contractProductID) {
		this.contractProductID = contractProductID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public void setDistributionPointDesc(String distributionPointDesc) {
		this.distributionPointDesc = distributionPointDesc;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public void setFmDescription(String fmDescription) {
		this.fmDescription = fmDescription;
	}

	public void setDeliverySchemeID(long deliverySchemeID) {
		this.deliverySchemeID = deliverySchemeID;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode) {
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc) {
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public void setDeliverySchemeFrequency(int deliverySchemeFrequency) {
		this.deliverySchemeFrequency = deliverySchemeFrequency;
	}

	public void setSeasonID(long seasonID) {
		this.seasonID = seasonID;
	}

	public void setSeasonCode(String seasonCode) {
		this.seasonCode = seasonCode;
	}

	public void setSeasonTypeID(long seasonTypeID) {
		this.seasonTypeID = seasonTypeID;
	}

	public void setSeasonTypeCode(String seasonTypeCode) {
		this.seasonTypeCode = seasonTypeCode;
	}

	public void setSeasonTypeDesc(String seasonTypeDesc) {
		this.seasonTypeDesc = seasonTypeDesc;
	}

	/**
	 * The only getter here; it returns the sdl id exactly as set, or 0 if setSdlID never ran.
	 */
	public long getSdlID() {
		return sdlID;
	}

	public void setSdlID(long sdlID) {
		this.sdlID = sdlID;
	}

	public void setSdlSystemUser(long sdlSystemUser) {
		this.sdlSystemUser = sdlSystemUser;
	}

	public void setSdlTimestamp(Timestamp sdlTimestamp) {
		this.sdlTimestamp = sdlTimestamp;
	}

	public void setSdlStartDate(Date sdlStartDate) {
		this.sdlStartDate = sdlStartDate;
	}

	public void setSdlEndDate(Date sdlEndDate) {
		this.sdlEndDate = sdlEndDate;
	}

	public void setContractProductSystemUser(long contractProductSystemUser) {
		this.contractProductSystemUser = contractProductSystemUser;
	}

	public void setContractProductTimestamp(Timestamp contractProductTimestamp) {
		this.contractProductTimestamp = contractProductTimestamp;
	}

	public void setContractProductStartDate(Date contractProductStartDate) {
		this.contractProductStartDate = contractProductStartDate;
	}

	public void setContractProductEndDate(Date contractProductEndDate) {
		this.contractProductEndDate = contractProductEndDate;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public void setProductListPerCustomerId(long productListPerCustomerId) {
		this.productListPerCustomerId = productListPerCustomerId;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}
}

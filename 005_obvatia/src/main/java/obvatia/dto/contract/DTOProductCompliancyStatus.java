/*
 * Collects the compliance result for one contract product: a compliant flag, a text of
 * non-compliant attributes and a list of DTOProductAttributeCompliancyStatus entries, each pairing
 * a plpc value with a contract value, plus product, size and fm ids and codes and two sets of
 * dates. It starts compliant, with an empty text and an empty list; the list is filled through the
 * reference getAttributes returns, since no setter replaces it.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;
import java.sql.Timestamp;

public class DTOProductCompliancyStatus extends PersistentObject {

	public DTOProductCompliancyStatus() {
		this(-1);
	}

	public DTOProductCompliancyStatus(long id) {
		super(id);
	}

	/**
	 * Starts as an empty string, so the getter gives non-null until setNonCompliantAttributes is
	 * passed null.
	 */
	private String nonCompliantAttributes = "";
	private long contractProductID;
	/**
	 * Starts true and stays true unless setCompliant(false) runs.
	 */
	private boolean compliant = true;
	/**
	 * Created once per instance; with no setter, entries can only be added through getAttributes.
	 */
	private List<DTOProductAttributeCompliancyStatus> attributes = new ArrayList<>();
	private long productID;
	private long sizeID;
	private long fmID;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String fmCode;
	private String fmDescription;
	/**
	 * The plpc dates, system user and timestamp mirror the contract product dates further down, so
	 * both sides' start and end dates sit in one object.
	 */
	private Date plpcStartDate;
	private Date plpcEndDate;
	private long plpcSystemUser;
	private Timestamp plpcTimestamp;
	private Date contractProductStartDate;
	private Date contractProductEndDate;
	private int contractProductBillingMethod;

	public String getNonCompliantAttributes() {
		return nonCompliantAttributes;
	}

	public void setNonCompliantAttributes(String nonCompliantAttributes) {
		this.nonCompliantAttributes = nonCompliantAttributes;
	}

	public long getContractProductID() {
		return contractProductID;
	}

	public void setContractProductID(long contractProductID) {
		this.contractProductID = contractProductID;
	}

	public boolean isCompliant() {
		return compliant;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}

	/**
	 * Returns the live list, not a copy, so add or clear on the result changes this object.
	 */
	public List<DTOProductAttributeCompliancyStatus> getAttributes() {
		return attributes;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public void setFmDescription(String fmDescription) {
		this.fmDescription = fmDescription;
	}

	public void setPlpcStartDate(Date plpcStartDate) {
		this.plpcStartDate = plpcStartDate;
	}

	public void setPlpcEndDate(Date plpcEndDate) {
		this.plpcEndDate = plpcEndDate;
	}

	public void setPlpcSystemUser(long plpcSystemUser) {
		this.plpcSystemUser = plpcSystemUser;
	}

	public void setPlpcTimestamp(Timestamp plpcTimestamp) {
		this.plpcTimestamp = plpcTimestamp;
	}

	public void setContractProductStartDate(Date contractProductStartDate) {
		this.contractProductStartDate = contractProductStartDate;
	}

	public void setContractProductEndDate(Date contractProductEndDate) {
		this.contractProductEndDate = contractProductEndDate;
	}

	public void setContractProductBillingMethod(int contractProductBillingMethod) {
		this.contractProductBillingMethod = contractProductBillingMethod;
	}
}

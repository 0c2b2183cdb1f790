package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.util.Date;

public class DistributionPointType {

	private boolean setActive;
	private boolean setProofOfVisitBarcode;
	private boolean setDistributionPointNumber;
	private String description;
	private String costCenterCode;
	private String costCenterDescription;
	private String deliveryPointCode;
	private boolean active;
	private String remarkOnPackingNote;
	private String remarkOnDeliveryNote;
	private Date packRemarkEndDate;
	private Date deliverRemarkEndDate;

	public boolean isSetActive() {
		return setActive;
	}

	public boolean isSetProofOfVisitBarcode() {
		return setProofOfVisitBarcode;
	}

	public boolean isSetDistributionPointNumber() {
		return setDistributionPointNumber;
	}

	public String getDescription() {
		return description;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public String getCostCenterDescription() {
		return costCenterDescription;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public boolean isActive() {
		return active;
	}

	public String getRemarkOnPackingNote() {
		return remarkOnPackingNote;
	}

	public String getRemarkOnDeliveryNote() {
		return remarkOnDeliveryNote;
	}

	public Date getPackRemarkEndDate() {
		return packRemarkEndDate;
	}

	public Date getDeliverRemarkEndDate() {
		return deliverRemarkEndDate;
	}
}

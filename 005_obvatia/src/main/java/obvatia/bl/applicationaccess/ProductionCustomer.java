package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DistributionPointInfoDTO;

public class ProductionCustomer implements Serializable {

	private boolean directLoad;
	private boolean printUBSticker;
	private DistributionPointInfoDTO distributionPoint;
	private BusinessUnit businessUnit;
	private long creationUserID;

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

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}
}

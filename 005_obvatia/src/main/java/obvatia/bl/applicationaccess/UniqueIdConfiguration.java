package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.text.Format;
import obvatia.bl.plant.BusinessUnit;

public class UniqueIdConfiguration implements Serializable {

	private Format format;
	private BusinessUnit businessUnit;

	public Format getFormat() {
		return format;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}
}

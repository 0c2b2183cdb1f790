package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SystemSettingMin implements Serializable {

	private boolean usedAsDefault;

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}
}

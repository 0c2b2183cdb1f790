package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WebMenuDialogInvFrequency extends PersistentObject implements IPOChild {

	private char dbFlag;

	public WebMenuDialogInvFrequency() {
		this(-1);
	}

	public WebMenuDialogInvFrequency(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}

package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DialogUseLogValue extends PersistentObject {

	private Date openTimestamp;

	public DialogUseLogValue() {
		this(-1);
	}

	public DialogUseLogValue(long id) {
		super(id);
	}

	public Date getOpenTimestamp() {
		return openTimestamp;
	}
}

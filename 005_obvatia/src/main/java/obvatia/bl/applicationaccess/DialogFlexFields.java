package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.bl.garment.Characteristic;

public class DialogFlexFields implements Serializable {

	private long entityID;
	private Characteristic characteristic;
	private Dialogs dialog;
	private FlexObject flexObject;

	public long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public void setFlexObject(FlexObject flexObject) {
		this.flexObject = flexObject;
	}
}

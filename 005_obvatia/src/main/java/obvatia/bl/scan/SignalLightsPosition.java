package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SignalLightsPosition extends PersistentObject {

	private short position;

	public SignalLightsPosition() {
		this(-1);
	}

	public SignalLightsPosition(long id) {
		super(id);
	}

	public void setPosition(short position) {
		this.position = position;
	}
}

/*
 * Holds a signal lights position number with lists of event numbers and flags. The lists grow
 * through addEvents and addFlags.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

import java.util.ArrayList;
import java.util.List;

public class SignalLightsPosition extends PersistentObject {

	private short position;
	/**
	 * Both lists start empty rather than null. Each add call appends one element, and duplicates
	 * are kept.
	 */
	private List<Integer> events = new ArrayList<>();
	private List<Flag> flags = new ArrayList<>();

	public SignalLightsPosition() {
		this(-1);
	}

	public SignalLightsPosition(long id) {
		super(id);
	}

	public void setPosition(short position) {
		this.position = position;
	}

	public void addEvents(int event) {
		events.add(event);
	}

	public void addFlags(Flag flag) {
		flags.add(flag);
	}
}

package obvatia.loadbalancer;

import java.sql.Timestamp;

/**
 * When a monitored plant process was last seen running, and whether it is to be killed when it is
 * not seen again.
 */
public class LoadBalancerTimestampObject {

	/**
	 * Both fields are final; a newer sighting needs a new object.
	 */
	private final Timestamp timestamp;
	private final boolean shouldKill;

	public LoadBalancerTimestampObject(Timestamp timestamp, boolean shouldKill) {
		this.timestamp = timestamp;
		this.shouldKill = shouldKill;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public boolean isShouldKill() {
		return shouldKill;
	}
}

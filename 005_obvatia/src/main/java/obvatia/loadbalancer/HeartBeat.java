/*
 * Serializable carrier of one ApplicationServerStatus; the no-argument constructor leaves it null
 * until setStatus, and the status object is held by reference, not copied.
 */
package obvatia.loadbalancer;

import java.io.Serializable;

public class HeartBeat implements IHeartBeat, Serializable {

	private static final long serialVersionUID = 1L;

	private ApplicationServerStatus status;

	public HeartBeat() {
	}

	public HeartBeat(ApplicationServerStatus status) {
		this.status = status;
	}

	@Override
	public ApplicationServerStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(ApplicationServerStatus status) {
		this.status = status;
	}
}

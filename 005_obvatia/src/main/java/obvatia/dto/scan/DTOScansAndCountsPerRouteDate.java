package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOScansAndCountsPerRouteDate extends PersistentObject {

	private long scansOut;
	private long countsIn;
	private long countsOut;
	private UNKNOWN scansIn;

	public DTOScansAndCountsPerRouteDate() {
		this(-1);
	}

	public DTOScansAndCountsPerRouteDate(long id) {
		super(id);
	}

	public long getScansOut() {
		return scansOut;
	}

	public void setScansOut(long scansOut) {
		this.scansOut = scansOut;
	}

	public void setCountsIn(long countsIn) {
		this.countsIn = countsIn;
	}

	public void setCountsOut(long countsOut) {
		this.countsOut = countsOut;
	}

	public void setScansIn(UNKNOWN scansIn) {
		this.scansIn = scansIn;
	}
}

/*
 * Read-only pair of origin code and status code for a packing note; the class has no setters, so
 * both values come only from the three-argument constructor.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteVO extends PersistentObject {

	private int origin;
	private String statusCode;

	public PackingNoteVO() {
		this(-1);
	}

	public PackingNoteVO(long id) {
		super(id);
	}

	public PackingNoteVO(long id, int origin, String statusCode) {
		this(id);
		this.origin = origin;
		this.statusCode = statusCode;
	}

	public int getOrigin() {
		return origin;
	}

	public String getStatusCode() {
		return statusCode;
	}
}

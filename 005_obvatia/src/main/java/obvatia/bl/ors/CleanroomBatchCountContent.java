/*
 * A persistent record with no fields of its own, only the two id constructors.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class CleanroomBatchCountContent extends PersistentObject {

	public CleanroomBatchCountContent() {
		this(-1);
	}

	public CleanroomBatchCountContent(long id) {
		super(id);
	}
}

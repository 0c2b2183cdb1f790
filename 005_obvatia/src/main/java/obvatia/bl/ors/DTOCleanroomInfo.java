/*
 * A read-only cleanroom summary: batch id and number, delivery date, distribution point id and a
 * scan-per-batch switch. It holds ids rather than object references and has getters only.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOCleanroomInfo extends PersistentObject {

	private long batchID;
	private long batchNumber;
	private Date deliveryDate;
	private long distribPointID;
	private boolean scanPerBatch;

	public DTOCleanroomInfo() {
		this(-1);
	}

	public DTOCleanroomInfo(long id) {
		super(id);
	}

	public long getBatchID() {
		return batchID;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public long getDistribPointID() {
		return distribPointID;
	}

	public boolean isScanPerBatch() {
		return scanPerBatch;
	}
}

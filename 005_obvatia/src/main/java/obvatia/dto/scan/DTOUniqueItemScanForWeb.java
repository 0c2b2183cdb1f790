/*
 * Carries one scan record: a delivery date, a delivery note number, a transaction type id and
 * description, and the scan time. Each value is set through a setter after construction.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.time.LocalDateTime;

public class DTOUniqueItemScanForWeb extends PersistentObject {

	/**
	 * Written out in full as java.time.LocalDate because only java.sql.Date and LocalDateTime are
	 * imported. Like scanTimestamp, it carries no time zone.
	 */
	private java.time.LocalDate deliveryDate;
	private long deliveryNoteNumber;
	private String transactionTypeDescription;
	private long transactionTypeId;
	private LocalDateTime scanTimestamp;

	public DTOUniqueItemScanForWeb() {
		this(-1);
	}

	public DTOUniqueItemScanForWeb(long id) {
		super(id);
	}

	public void setDeliveryDate(java.time.LocalDate deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryNoteNumber(long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public void setTransactionTypeDescription(String transactionTypeDescription) {
		this.transactionTypeDescription = transactionTypeDescription;
	}

	public void setTransactionTypeId(long transactionTypeId) {
		this.transactionTypeId = transactionTypeId;
	}

	public void setScanTimestamp(LocalDateTime scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}
}

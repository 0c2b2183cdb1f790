/*
 * Serializable record of one scan of a residential item: its own id, the scan time, the station,
 * the transaction type, a stay text and the client delivery note number.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Timestamp;

public class DTOResidentialItemScan implements Serializable {
	/**
	 * Keeps its own id field instead of extending PersistentObject, so it has no -1 default and
	 * the id starts at 0.
	 */
	private long id;
	/**
	 * A Timestamp, so the scan keeps the time of day as well as the date.
	 */
	private Timestamp scanTimestamp;
	private String scanStation;
	private String transactionType;
	private String stay;
	/**
	 * The delivery note is referenced by number only, not as an object.
	 */
	private long clientDeliveryNoteNumber;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getStay() {
		return stay;
	}

	public void setStay(String stay) {
		this.stay = stay;
	}

	public long getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}

	public void setClientDeliveryNoteNumber(long clientDeliveryNoteNumber) {
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}
}

/*
 * Logs one run of a PlantProcess as a persistent record: when it started and ended, its status,
 * and the host and port it ran on.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class PlantProcessHistory extends PersistentObject {

	/**
	 * The start is a java.util.Date and the end a java.sql.Timestamp. Timestamp extends Date, so
	 * both can be handled as Date when working out a duration.
	 */
	private Date startTimestamp;
	private PlantProcess plantProcess;
	private int status;
	private String host;
	private int port;
	private Timestamp endTimestamp;

	public PlantProcessHistory() {
		this(-1);
	}

	public PlantProcessHistory(long id) {
		super(id);
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public int getStatus() {
		return status;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
}

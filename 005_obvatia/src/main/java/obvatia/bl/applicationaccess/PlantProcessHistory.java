package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class PlantProcessHistory extends PersistentObject {

	private Date startTimestamp;
	private PlantProcess plantProcess;
	private int status;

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

}

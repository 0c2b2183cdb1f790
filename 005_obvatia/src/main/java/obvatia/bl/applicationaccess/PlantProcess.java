/*
 * Describes one scheduled process for a plant as a persistent record. It holds which process,
 * plant, cluster and application servers it concerns, a status, a frequency code, a start time and
 * next scheduled date, the last run, and optional scheduled, pre- and post-scripts.
 * getMillisecondsScheduledProcessFrequency turns the frequency code into a timer period, and
 * smallInfo folds the key identifiers into one log line. Both methods only read fields, so the
 * setters must run first for their results to mean anything. The class also implements
 * IPlantProcess, so other code can handle it through that interface.
 */
package obvatia.bl.applicationaccess;

import java.sql.Time;
import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import java.sql.Timestamp;

public class PlantProcess extends PersistentObject implements IPlantProcess {

	private AbsLogProcessJob absLogProcessJob;
	private int status;
	private Plant plant;
	private Timestamp lastRun;
	/**
	 * Two ApplicationServer references are kept apart: processedByAppSrv and applicationServer
	 * have separate setters, and nothing here keeps them equal.
	 */
	private ApplicationServer processedByAppSrv;
	private boolean active;
	private AppServerCluster appServerCluster;
	private Timestamp scheduledDateTime;
	private Timestamp modificationTimestamp;
	/**
	 * Read by getMillisecondsScheduledProcessFrequency. Any value outside 10 to 15, including the
	 * unset default 0, maps to the daily period.
	 */
	private int frequency;
	private ApplicationServer applicationServer;
	private Time startTime;
	private DatabaseScript scheduledScript;
	private DatabaseScript preScript;
	private DatabaseScript postScript;
	private String remark;

	private Process process;
	public PlantProcess() {
		this(-1);
	}

	public PlantProcess(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public ApplicationServer getProcessedByAppSrv() {
		return processedByAppSrv;
	}

	public void setProcessedByAppSrv(ApplicationServer processedByAppSrv) {
		this.processedByAppSrv = processedByAppSrv;
	}

	/**
	 * The timer period: codes 10-15 repeat every 1, 5, 10, 15, 30 or 60 minutes; every other code
	 * comes round daily and runs only on its scheduled date.
	 */
	public long getMillisecondsScheduledProcessFrequency() {
		// Example: frequency 13 gives 15 minutes, so 15 * 60 * 1000 = 900000 ms. Frequency 0 gives
		// 1440 minutes, or 86400000 ms.
		int minutes = switch (frequency) {
		case 10 -> 1;
		case 11 -> 5;
		case 12 -> 10;
		case 13 -> 15;
		case 14 -> 30;
		case 15 -> 60;
		default -> 24 * 60;
		};
		// The 1000L makes the last multiplication long. minutes * 60 is at most 86400, well within
		// int range, so nothing overflows.
		return minutes * 60 * 1000L;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	public Timestamp getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Timestamp scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public Timestamp getModificationTimestamp() {
		return modificationTimestamp;
	}

	public void setModificationTimestamp(Timestamp modificationTimestamp) {
		this.modificationTimestamp = modificationTimestamp;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public DatabaseScript getScheduledScript() {
		return scheduledScript;
	}

	public void setScheduledScript(DatabaseScript scheduledScript) {
		this.scheduledScript = scheduledScript;
	}

	public DatabaseScript getPreScript() {
		return preScript;
	}

	public void setPreScript(DatabaseScript preScript) {
		this.preScript = preScript;
	}

	public DatabaseScript getPostScript() {
		return postScript;
	}

	public void setPostScript(DatabaseScript postScript) {
		this.postScript = postScript;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * A one-line description for logs: ID, process, plant, status and next scheduled run.
	 */
	public String smallInfo() {
		// A null process or plant prints as "null" instead of throwing. scheduledDateTime is
		// concatenated directly and also prints "null" when unset, e.g.
		// "ID=7,process=3,plant=null,status=1,scheduled=null".
		return "ID=" + getID() + ",process=" + (process == null ? "null" : String.valueOf(process.getID()))
				+ ",plant=" + (plant == null ? "null" : String.valueOf(plant.getID())) + ",status=" + status
				+ ",scheduled=" + scheduledDateTime;
	}
}

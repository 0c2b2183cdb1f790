/*
 * Persistent pairing of a Process with an ApplicationServer that also implements IPlantProcess.
 * The constructor that takes a PlantProcess reuses that object's ID as its own and takes over its
 * Process reference, so the two objects share one ID.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IPlantProcess;

public class FailOverProcess extends PersistentObject implements IPlantProcess {

	private ApplicationServer applicationServer;

	private Process process;
	public FailOverProcess() {
		this(-1);
	}

	public FailOverProcess(long id) {
		super(id);
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public FailOverProcess(PlantProcess process, ApplicationServer applicationServer) {
		// process must not be null, because its getID is called at once.
		this(process.getID());
		this.process = process.getProcess();
		this.applicationServer = applicationServer;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}

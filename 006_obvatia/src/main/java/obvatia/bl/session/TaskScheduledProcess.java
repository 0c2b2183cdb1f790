package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.ILoadBalancerSlave;

/**
 * One run of a scheduled plant process, started by its timer (ServerLoadBalancer): the process
 * runs in a session for its plant. A failure is logged, so the timer keeps its schedule.
 */
public class TaskScheduledProcess implements Runnable {

	private final PlantProcess plantProcess;
	private final ILoadBalancerSlave loadBalancer;

	public TaskScheduledProcess(PlantProcess plantProcess, ILoadBalancerSlave loadBalancer) {
		this.plantProcess = plantProcess;
		this.loadBalancer = loadBalancer;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	@Override
	public void run() {
		// The manager is fetched from the context on each run.
		ServerSessionMgr serverSessionMgr = Main.getBean(ServerSessionMgr.class);
		try {
			new TaskScheduledProcessExecution().doRun(serverSessionMgr.createDummySession(plantProcess.getPlant()), plantProcess, loadBalancer, true);
		} catch (Exception e) {
			// Only Exception is caught; errors are logged under the process ID and the run ends.
			ExceptionHandlerServer.handleWithLogOnly(e, "Scheduled plant process " + plantProcess.getID());
		}
	}
}

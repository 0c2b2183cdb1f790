/*
 * Uses the shared JobServer to check that its load balancer is the master and that a plant process
 * of its cluster runs both by timer and by hand. The process's pre-script adds one to its own
 * DESCRIPTION, which starts at "0", so the final "2" proves exactly one timer run and one hand
 * run.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import obvatia.JobServer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.loadbalancer.IMasterAppServer;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Plant processes run by the server: this server put in a cluster becomes its master, and a
 * process running a database script is run by its timer and by hand.
 */
class PlantProcessJobTest {

	@Test
	void processRunsByTimerAndByHand() throws Exception {
		JobServer server = JobServer.get();
		AppServerCluster cluster = server.cluster();
		ServerLoadBalancer loadBalancer = server.bean(ServerLoadBalancer.class);
		assertInstanceOf(IMasterAppServer.class, loadBalancer.getLoadBalancer());

		Process process = new Process();
		process.setDescription("Counting script");
		process.setLogFileName("ppjt");
		server.inServerSession(mgr -> mgr.genericCreate(process));
		DatabaseScript script = new DatabaseScript();
		script.setCode("PPJT");
		script.setDescription("0");
		script.setScript(new StringBuilder("update DATABASESCRIPT set DESCRIPTION = DESCRIPTION + 1 where CODE = 'PPJT'"));
		script.setActive(true);
		server.inServerSession(mgr -> mgr.genericCreate(script));
		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setProcess(process);
		plantProcess.setPlant(server.plant);
		plantProcess.setAppServerCluster(cluster);
		plantProcess.setActive(true);
		plantProcess.setFrequency(15);
		plantProcess.setStartTime(Time.valueOf("00:00:00"));
		// Three seconds ahead so that the timer starts the run within the 8-second sleep below.
		plantProcess.setScheduledDateTime(Timestamp.valueOf(LocalDateTime.now().plusSeconds(3)));
		plantProcess.setPreScript(script);
		plantProcess.setModificationTimestamp(new Timestamp(System.currentTimeMillis()));
		server.inServerSession(mgr -> mgr.addPlantProcess(plantProcess));
		Thread.sleep(8000);
		server.inServerSession(mgr -> {
			// Starts the same process again at once; the lambda returns null only because
			// inServerSession expects a result.
			mgr.startNowProcess(plantProcess, "by hand", "", server.user.getID(), false);
			return null;
		});
		// Gives the hand run time to finish its script before the description is read back.
		Thread.sleep(5000);

		assertEquals("2", server.inServerSession(mgr -> mgr.genericLoad(script.getID(), DatabaseScript.class)).getDescription());
	}
}

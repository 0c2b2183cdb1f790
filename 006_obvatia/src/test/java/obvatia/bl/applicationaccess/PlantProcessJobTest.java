package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import obvatia.JobServer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.loadbalancer.IMasterAppServer;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Plant processes run by the server: this server put in a cluster becomes its master, and a
 * process running a database script is run by its timer and by hand.
 */
public class PlantProcessJobTest {

	/** This server's cluster; the server is put in a cluster of its own (and becomes its master) when it has none. */
	static AppServerCluster cluster() throws Exception {
		JobServer server = JobServer.get();
		ServerLoadBalancer loadBalancer = server.bean(ServerLoadBalancer.class);
		if (loadBalancer.getAppServerClusterID() <= 0) {
			AppServerCluster cluster = new AppServerCluster();
			cluster.setCode("PPJT");
			server.inServerSession(mgr -> mgr.genericCreate(cluster));
			AppServerClusterContent content = new AppServerClusterContent(server.bean(AppServerConfig.class).getApplicationServer().getID());
			content.setAppServerCluster(cluster);
			server.inServerSession(mgr -> mgr.genericCreate(content));
			loadBalancer.reStartLoadBalancerService(false);
		}
		return new AppServerCluster(loadBalancer.getAppServerClusterID());
	}

	/**
	 * Adds plant process `process` of the plant in this server's cluster and starts it as the desktop's 'run now' does;
	 * returns when it has ended.
	 */
	public static PlantProcess runNow(Plant plant, int process) throws Exception {
		JobServer server = JobServer.get();
		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setProcess(new Process(process));
		plantProcess.setPlant(plant);
		plantProcess.setAppServerCluster(cluster());
		plantProcess.setFrequency(15);
		plantProcess.setStartTime(Time.valueOf("00:00:00"));
		plantProcess.setScheduledDateTime(Timestamp.valueOf(LocalDateTime.now().plusDays(1)));
		plantProcess.setModificationTimestamp(new Timestamp(System.currentTimeMillis()));
		server.inServerSession(mgr -> {
			mgr.addPlantProcess(plantProcess);
			mgr.startNowProcess(plantProcess, "by hand", "", server.user.getID(), false);
			return null;
		});
		String thread = "PlantProcess-" + plantProcess.getID() + "-";
		for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith(thread)); i++) {
			Thread.sleep(100);
		}
		return plantProcess;
	}

	@Test
	void processRunsByTimerAndByHand() throws Exception {
		JobServer server = JobServer.get();
		AppServerCluster cluster = cluster();
		assertInstanceOf(IMasterAppServer.class, server.bean(ServerLoadBalancer.class).getLoadBalancer());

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
		plantProcess.setScheduledDateTime(Timestamp.valueOf(LocalDateTime.now().plusSeconds(3)));
		plantProcess.setPreScript(script);
		plantProcess.setModificationTimestamp(new Timestamp(System.currentTimeMillis()));
		server.inServerSession(mgr -> mgr.addPlantProcess(plantProcess));
		Thread.sleep(8000);
		server.inServerSession(mgr -> {
			mgr.startNowProcess(plantProcess, "by hand", "", server.user.getID(), false);
			return null;
		});
		Thread.sleep(5000);

		assertEquals("2", server.inServerSession(mgr -> mgr.genericLoad(script.getID(), DatabaseScript.class)).getDescription());
	}
}

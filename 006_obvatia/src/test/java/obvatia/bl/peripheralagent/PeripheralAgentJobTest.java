package obvatia.bl.peripheralagent;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.ScanData;

import org.junit.jupiter.api.Test;

/**
 * Peripheral agents on the started server: the workstations an agent serves, as the desktop's
 * peripheral agent screen asks the scan manager over RMI.
 */
class PeripheralAgentJobTest {

	@Test
	void agentKnowsTheWorkstationsItServes() throws Exception {
		JobServer server = JobServer.get();
		// Each workstation points to the agent before it is created.
		PeripheralAgent agent = server.inServerSession(mgr -> {
			PeripheralAgent created = new PeripheralAgent();
			created.setPlant(server.plant);
			created.setCode("PA1");
			created.setHostName("localhost");
			created.setPortNumber(4711);
			mgr.genericCreate(created);
			for (String code : new String[] { "PAWS1", "PAWS2" }) {
				Workstation workstation = ScanData.workstation(server, code);
				workstation.setPeripheralAgent(created);
				mgr.genericCreate(workstation);
			}
			return created;
		});

		// The workstations are asked through the client's scan manager, and their order is not
		// fixed.
		assertThat(server.client().getScanMgr(null).getWorkstationsInUseByPeripheralAgent(agent.getID()))
				.extracting(LinkedWorkstationDTO::getCode).containsExactlyInAnyOrder("PAWS1", "PAWS2");
	}
}

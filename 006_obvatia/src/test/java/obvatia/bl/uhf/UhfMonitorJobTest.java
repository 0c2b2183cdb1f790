package obvatia.bl.uhf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.ScanData;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The UHF monitor's questions to the started server: its user, the plants it shows, the plant's
 * production process buffers and the hours of its graphs.
 */
class UhfMonitorJobTest {

	@Test
	void monitorShowsThePlantsBuffersAndScanningWorkstations() throws Exception {
		JobServer server = JobServer.get();
		long transactionTypeID = 19;
		ProductionProcessBuffer buffer = new ProductionProcessBuffer();
		buffer.setCode("UHFBUF1");
		Workstation first = workstation(server, "UHFWS1", buffer, transactionTypeID);
		// This workstation has no buffer, so filtering by it below finds none.
		Workstation second = workstation(server, "UHFWS2", null, transactionTypeID);
		// the group of the job tests' user sees the business unit of its workstation
		BusinessUnitPerUserGroup unit = new BusinessUnitPerUserGroup();
		unit.setBusinessUnit(server.businessUnit);
		unit.setUserGroupID(server.user.getUserGroup().getID());
		// The buffer is created before the workstation that refers to it.
		server.inServerSession(mgr -> {
			mgr.genericCreate(unit);
			mgr.genericCreate(buffer);
			mgr.genericCreate(first);
			mgr.genericCreate(second);
			return null;
		});

		IUhfMonitorMgr monitor = server.client().getUhfMonitorMgr(null);
		assertFalse(monitor.isSysUserAdmin(JobServer.USER));
		assertEquals("EN", monitor.getSystemUserLanguage(JobServer.USER).getCode());
		// Only P1 shows, the plant of the business unit the user's group was given above.
		assertEquals(List.of("P1"), monitor.findAllPlantsForUhfMonitorDisplay().stream().map(Plant::getCode).toList());
		IUhfMgr uhf = server.client().getUhfMgrWihtoutSession(null);
		assertEquals(List.of("UHFBUF1"), uhf.findProductionProcessBuffersPerPlant(server.plant.getID(),
				new FilterOptionsMonitorSelectionDTO(-1, -1, -1, -1)).values().stream().map(ProductionProcessBuffer::getCode).toList());
		// Restricted to UHFWS2, which has no buffer, the result is empty.
		assertTrue(uhf.findProductionProcessBuffersPerPlant(server.plant.getID(), new FilterOptionsMonitorSelectionDTO(-1, -1, second.getID(), -1)).isEmpty());
		// the graph values of the reader view are counted by SQL of CONNECT BY form, which H2 lacks:
		// here only a transaction type without workstations is asked for
		assertTrue(uhf.getWorkstationsForTransactionTypes(server.plant.getID(), 4711).isEmpty());
		assertEquals(0, uhf.getNumberOfHoursForGraphDisplay(server.plant.getID()));
	}

	private static Workstation workstation(JobServer server, String code, ProductionProcessBuffer buffer, long transactionTypeID) {
		Workstation workstation = ScanData.workstation(server, code);
		workstation.setShowAtUHFMonitor(true);
		workstation.setUnattendedScanTransactType(new TransactionType(transactionTypeID));
		workstation.setProductionProcessBuffer(buffer);
		return workstation;
	}
}

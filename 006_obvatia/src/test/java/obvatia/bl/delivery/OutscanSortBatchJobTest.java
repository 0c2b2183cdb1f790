/*
 * Tests batch job handling of the scan manager against the shared job server. The first test
 * licenses the batch job module for the plant, logs the shared client in at a new sorting
 * workstation, gives the customer a Tuesday delivery scheme and out-scans two pool items through a
 * sort batch, checking that one content is made. Its finally block restores the client's login and
 * the earlier license, because the later tests use the same client and server. The other two tests
 * write plant-level batch jobs directly through PDBatchJob and check that they can still be found
 * as free jobs.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DistributionPointInfoDTO;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.ScanData;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.scan.PDBatchJob;
import obvatia.license.LicInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;
import obvatia.util.ABSDateUtils;

import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pool items scanned out from an out-scan sort batch over RMI, as the sort batch dialog at a
 * workstation of a sorting department does it: the batch job started there gets a content for the
 * customer's department, planned on the customer's next delivery day, made with the first item and
 * kept with the second.
 */
class OutscanSortBatchJobTest {

	@Test
	void outscansMakeTheBatchJobContentOfTheDepartment() throws Throwable {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		String code = "OSB" + data.number;
		PlantDepartment sorting = new PlantDepartment();
		// The department code is the data number modulo 100, so number 4237 gives code "37".
		sorting.setCode(String.valueOf(data.number % 100));
		sorting.setDescription("Sorting");
		sorting.setPlant(server.plant);
		Workstation workstation = ScanData.workstation(server, code);
		workstation.setPlantDepartment(sorting);
		// Two items are made so that the second out-scan has a content made by the first to join.
		List<UniqueItem> items = new ScanData(code, 2).items;
		server.inServerTransaction(mgr -> {
			mgr.genericCreate(sorting);
			return mgr.genericCreate(workstation);
		});
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		// The license in force is saved here so the finally block can put it back.
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo withModule = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.BATCHJOB.name(), "Y", List.of())));
		withModule.setID(server.plant.getID());
		LicInfo batchJobs = new LicInfo();
		batchJobs.getPlants().add(withModule);
		// Stored under the latest key, the new license has only the test plant, with the BATCHJOB
		// module set to "Y".
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), batchJobs);
		// the desktop client of the job tests works at the sorting workstation for this test
		ProxyAppServer client = server.client();
		// The workstation must already be stored (just above), since the login names it by its
		// code.
		client.logout();
		client.login(JobServer.USER, JobServer.PASSWORD, false, code, 4100, false, false);
		CustomerJobTest.days(server);
		int tuesday = 2;
		server.inServerSession(mgr -> {
			DeliveryScheme weekly = new DeliveryScheme(0, code, 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
			scheme.setCustomerID(data.customer.getID());
			scheme.setActive(true);
			scheme.setDay(new Day(tuesday));
			mgr.genericCreate(scheme);
			Customer customer = mgr.genericLoad(data.customer.getID(), Customer.class);
			DeliveryDay delivered = new DeliveryDay(tuesday);
			delivered.setDeliveryType('D');
			// The customer's garment delivery days are replaced by a single Tuesday of type 'D',
			// which the planned date check below relies on.
			customer.setGarmentDeliveryDays(new ArrayList<>(List.of(delivered)));
			mgr.genericUpdate(customer);
			return null;
		});
		try {
			// The batch job is created before any out-scan so that the contents made by the scans
			// belong to it.
			BatchJob batchJob = (BatchJob) scanMgr(client, "createNewBatchJob", sorting);
			for (UniqueItem item : items) {
				scanMgr(client, "getUniqueItemInfoForScan", item.getPrimaryID(), 11);
				DistributionPointInfoDTO point = new DistributionPointInfoDTO();
				point.setCustomerID(data.customer.getID());
				point.setDistributionPointID(data.points.get(0).getID());
				PoolOutScanInfoForOutscanSortBatch info = new PoolOutScanInfoForOutscanSortBatch();
				info.setUniqueItemID(item.getID());
				info.setDepartmentID(data.department.getID());
				info.setDistributionPointInfo(point);
				info.setFinishingMethodID(data.finishing.getID());
				info.setDeliveryDate(ABSDateUtils.fromLocalDateToLong(LocalDate.now()));
				// The empty list is passed as a fresh ArrayList for each item.
				scanMgr(client, "processOutScanFromOutscanSortBatch", info, new ArrayList<>());
			}

			List<?> contents = (List<?>) scanMgr(client, "getAllBatchJobContentsForDepartment", data.department.getID());
			// A single content for two items shows that the second scan joined the content the
			// first one made.
			assertThat(contents).hasSize(1);
			BatchJobContent content = (BatchJobContent) contents.get(0);
			assertThat(content.getBatchJob().getID()).isEqualTo(batchJob.getID());
			assertThat(content.getStatus()).isEqualTo(2);
			// planned on the customer's next delivery day, as the department had no content yet
			LocalDate planned = content.getPlannedDeliveryDate().toLocalDate();
			assertThat(planned.getDayOfWeek()).isEqualTo(DayOfWeek.TUESDAY);
			// The next Tuesday always falls within today plus seven days; for example, from a
			// Wednesday it is six days away.
			assertThat(planned).isBetween(LocalDate.now(), LocalDate.now().plusDays(7));
		} finally {
			// The login is restored even when an assertion fails, so later tests again work at the
			// job server's own workstation.
			client.logout();
			client.login(JobServer.USER, JobServer.PASSWORD, false, server.workstation.getCode(), 4100, false, false);
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
	}

	@Test
	void plantLevelBatchJobStaysOnPlantLevelWhenStored() throws Throwable {
		JobServer server = JobServer.get();
		// The department ID is never stored as a row; it only keys the lookup below.
		long plantDepartmentID = 787201;
		BatchJob found = server.inServerTransaction(mgr -> {
			PDBatchJob batchJobs = mgr.getBean(PDBatchJob.class);
			// The job is stored once more after loading, so the test covers the update path and
			// not only the insert.
			BatchJob loaded = new BatchJob(batchJobs.create(batchJob(server.plant.getID(), plantDepartmentID)));
			batchJobs.load(loaded);
			batchJobs.store(loaded);
			return batchJobs.getFirstFreeBatchJob(plantDepartmentID, -1L);
		});
		assertThat(found).isNotNull();
		// A null workstation shows that storing did not tie the plant-level job to a workstation.
		assertThat(found.getWorkstation()).isNull();
	}

	@Test
	void batchJobCleanUpInAUserSessionKeepsTheJobsOfThePlantOfAScheduledProcess() throws Throwable {
		JobServer server = JobServer.get();
		long processPlantID = 787202;
		PDBatchJob batchJobs = server.bean(PDBatchJob.class);
		server.inServerTransaction(mgr -> batchJobs.create(batchJob(processPlantID, 787203)));
		// Setting the bean's plant ID to the process plant makes the cleanup run as if in that
		// plant's scheduled process.
		batchJobs.setPlantID(processPlantID);
		try {
			server.inServerTransaction(mgr -> {
				batchJobs.cleanUpNotUsedAndNotClosedBatchJobs();
				return null;
			});
		} finally {
			// The plant ID is reset in finally because the PDBatchJob bean is shared with other
			// tests.
			batchJobs.setPlantID(0);
		}
		// Finding the job after cleanup shows that the cleanup kept the process plant's unused
		// job.
		BatchJob kept = server.inServerTransaction(mgr -> batchJobs.getFirstFreeBatchJob(787203, -1L));
		assertThat(kept).isNotNull();
	}

	/** A new batch job of the plant and plant department on plant level (no workstation), without content. */
	private static BatchJob batchJob(long plantID, long plantDepartmentID) {
		BatchJob bj = new BatchJob();
		bj.setPlant(new Plant(plantID));
		bj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
		bj.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		bj.setStatus(1);
		return bj;
	}

	/** Calls a method of the server's scan manager that its client interface does not declare, over the RMI bridge in the client's session. */
	private static Object scanMgr(ProxyAppServer client, String name, Object... args) throws Throwable {
		// Methods are matched by name and argument count. When the first argument is a String, the
		// first parameter must also be String, which picks between overloads of the same length.
		// Otherwise the first match from getMethods() is taken.
		Method method = Arrays.stream(ScanMgr.class.getMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length
				&& (args.length == 0 || !(args[0] instanceof String) || m.getParameterTypes()[0] == String.class)).findFirst().orElseThrow();
		// The call carries the client's session UUID, so it runs in the session logged in at the
		// sorting workstation.
		return client.invoke(new RemoteInvocation(ScanMgr.class, method, args, client.getLocalSessionUUID(), null)).recreate();
	}
}

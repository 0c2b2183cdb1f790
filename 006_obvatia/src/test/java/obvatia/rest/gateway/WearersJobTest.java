package obvatia.rest.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentJobData;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.ScanData;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.SmartBarcodeWearer;
import obvatia.bl.session.RestAppServerCache;
import obvatia.bl.session.ServerScheduledActions;
import obvatia.dal.billing.BillingSql;
import obvatia.license.LicInfo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Two wearers of a garment customer added, read back and changed over REST /gateway/wearers while the
 * plant is licensed for the REST wearer module, one without a name refused; an inventory of the first
 * wearer added, increased and closed by a decrease to 0; the REST session's business unit read from the refreshed server cache.
 */
class WearersJobTest {

	record Reply(int status, JsonNode body) {
	}

	/** A call of the gateway with the token of the job tests' user and its session header; the status and body. */
	static Reply call(JobServer server, String method, String path, String json) throws Exception {
		String session = "{\"sysUserProfileID\":" + server.user.getID() + ",\"workstationID\":" + server.workstation.getID() + ",\"businessUnitID\":"
				+ server.businessUnit.getID() + "}";
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort + path))
				.header("Authorization", "Bearer " + server.restToken()).header("Content-Type", "application/json").header("X-Abs-Session", session)
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
		Reply reply = new Reply(response.statusCode(), response.body().isEmpty() ? null : new ObjectMapper().readTree(response.body()));
		assertThat(reply.status()).as(response.body()).isLessThan(500);
		return reply;
	}

	/** Licenses the job tests' plant for the REST wearer module (ServerMgr.addLicense); the licence it had. */
	static LicInfo withWearerModule(JobServer server) throws Exception {
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.REST_WEARER.name(), "Y", List.of())));
		plant.setID(server.plant.getID());
		LicInfo withModule = new LicInfo();
		withModule.getPlants().add(plant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), withModule);
		return licensed;
	}

	@Test
	void wearersAreAddedReadAndChanged() throws Exception {
		JobServer server = JobServer.get();
		// the server cache, refreshed as its timer does, holds the business units with their plants
		server.bean(ServerScheduledActions.class).refreshServerCacheFromDatabase();
		RestAppServerCache cache = server.bean(RestAppServerCache.class);
		assertThat(cache.isBusinessUnitMapNullOrEmpty()).isFalse();
		assertThat(cache.getBusinessUnit(server.businessUnit.getID()).getPlant().getCode()).isEqualTo(server.plant.getCode());
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P9660", 2),
				CustomerJobTest.customer(mgr, server, 9660, 1)));
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = withWearerModule(server);
		String wearer = "{\"customerNumber\":9660,\"dateActive\":20240101,\"wearerEmployments\":[{\"departmentNumber\":1,\"distributionPointNumber\":1,"
				+ "\"deliveryPoint\":\"DP9660\"}],\"wearerNumber\":";
		Reply refused;
		try {
			for (int i = 1; i <= 2; i++) {
				assertThat(call(server, "POST", "/gateway/wearers", wearer + i + ",\"fullName\":\"Wearer " + i + "\"}").body().get("errorCode").asText())
						.isEqualTo("OK");
			}
			call(server, "PATCH", "/gateway/wearers", "{\"customerNumber\":9660,\"wearerNumber\":2,\"fullName\":\"Wearer 2 changed\"}");
			refused = call(server, "POST", "/gateway/wearers", wearer + "3}");
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
		assertThat(call(server, "GET", "/gateway/wearers?customerNumber=9660", null).body().findValuesAsText("fullName"))
				.containsExactlyInAnyOrder("Wearer 1", "Wearer 2 changed");
		assertThat(call(server, "GET", "/gateway/wearers/wearerEmployments?customerNumber=9660&wearerNumber=1", null).body().findValuesAsText("deliveryPoint"))
				.containsExactly("DP9660");
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("WRR060");

		String inventory = "{\"customerNumber\":9660,\"wearerNumber\":1,\"sequenceNumber\":1,\"productCode\":\"P9660\",\"sizeCode\":\"SP9660\",";
		call(server, "POST", "/gateway/wearers/wearerInventories", inventory + "\"finishingMethodCode\":\"FP9660\",\"maxInventory\":3,\"dateActive\":20240101}");
		call(server, "PATCH", "/gateway/wearers/wearerInventories/increase", inventory + "\"maxInventory\":5}");
		assertThat(call(server, "GET", "/gateway/wearers/wearerInventories?customerNumber=9660&wearerNumber=1", null).body().findValuesAsText("maxInventory"))
				.containsExactly("5");
		// a decrease to 0 closes the line: its maximum 0, ended on the date given
		assertThat(call(server, "PATCH", "/gateway/wearers/wearerInventories/decrease", inventory + "\"maxInventory\":0,\"dateInactive\":20981231}").body()
				.get("errorCode").asText()).isEqualTo("OK");
		JsonNode closed = call(server, "GET", "/gateway/wearers/wearerInventories?customerNumber=9660&wearerNumber=1", null).body();
		assertThat(closed.findValuesAsText("maxInventory")).containsExactly("0");
		assertThat(closed.findValuesAsText("dateInactive")).containsExactly("20981231");
	}

	/**
	 * A wearer with two garments in circulation (new smart barcodes of its inventory line, as the scan web app makes them)
	 * quit over REST /gateway/wearers/quit while a flag is linked to the automatic flag of a quit wearer (8): both garments
	 * get that flag from the quit date.
	 */
	@Test
	void quitWearersGarmentsGetTheQuitFlag() throws Throwable {
		JobServer server = JobServer.get();
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(new ScanData("WQT", 0), 9661, 785);
		long[] garments = { wearer.garment(1).getID(), wearer.garment(2).getID() };
		long flagID = server.inServerTransaction(mgr -> {
			Flag flag = new Flag();
			flag.setCode("WQTQUIT");
			mgr.genericCreate(flag);
			AutomaticFlag automatic = new AutomaticFlag(8);
			automatic.setFlag(flag);
			server.bean(ScanMgr.class).updateAutomaticFlag(automatic);
			return flag.getID();
		});
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = withWearerModule(server);
		try {
			assertThat(call(server, "PATCH", "/gateway/wearers/quit", "{\"customerNumber\":9661,\"wearerNumber\":1,\"dateInactive\":20240630,"
					+ "\"cancelWorkOrders\":false,\"releaseLocker\":false}").body().get("errorCode").asText()).isEqualTo("OK");
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
		List<String> flagged = server.inServerTransaction(mgr -> BillingSql.list("select UNIQUEITEM_ID, STARTDATE from UNIQUEITEMFLAG where FLAG_ID = ?",
				rs -> rs.getLong(1) + " " + rs.getDate(2), flagID));
		assertThat(flagged).containsExactlyInAnyOrder(garments[0] + " 2024-06-30", garments[1] + " 2024-06-30");
	}

	/** A wearer added with an end date has no flag; a change of its end date over REST /gateway/wearers/endDate is answered OK. */
	@Test
	void endDateChangeOfAWearerWithoutFlagIsAnswered() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> CustomerJobTest.customer(mgr, server, 9662, 1));
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = withWearerModule(server);
		try {
			assertThat(call(server, "POST", "/gateway/wearers", "{\"customerNumber\":9662,\"wearerNumber\":1,\"fullName\":\"Wearer\",\"dateActive\":20240101,"
					+ "\"dateInactive\":20980630,\"wearerEmployments\":[{\"departmentNumber\":1,\"distributionPointNumber\":1,\"deliveryPoint\":\"DP9662\"}]}")
					.body().get("errorCode").asText()).isEqualTo("OK");
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
		assertThat(call(server, "PATCH", "/gateway/wearers/endDate", "{\"customerNumber\":9662,\"wearerNumber\":1,\"endDateChange\":20981231}")
				.body().get("errorCode").asText()).isEqualTo("OK");
	}

	/**
	 * An inventory line holding two free of charge garments over its free maximum of 0, decreased over REST
	 * /gateway/wearers/wearerInventories/decrease while DEFAULTFLAGRETURNITEMS is 2 (flag at once) and a flag is linked
	 * to the automatic flag of a decreased maximum (7): both non-unique garments of the line get that flag.
	 */
	@Test
	void decreaseFlagsTheFreeOfChargeExcess() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		long[] ids = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9663, 1);
			ProductListPerCustomer line = ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P9663", 2), customer);
			Wearer wearer = GarmentJobData.wearer(mgr, customer, "Wearer",
					new long[] { line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID() });
			WearerInventory inventory = mgr.genericLoad(wearer.getWearerEmployments().get(0).getWearerInventories().get(0).getID(), WearerInventory.class);
			inventory.setFreeOfChargeQty(2);
			mgr.genericUpdate(inventory);
			for (int i = 1; i <= 2; i++) {
				NonUniqueItem garment = new NonUniqueItem();
				garment.setWearerInventory(inventory);
				garment.setIssueDate(Date.valueOf("2024-01-0" + i));
				garment.setSequenceNumber(i);
				mgr.genericCreate(garment);
			}
			Flag flag = new Flag();
			flag.setCode("WDF9663");
			mgr.genericCreate(flag);
			AutomaticFlag decreaseMax = new AutomaticFlag(7);
			decreaseMax.setFlag(flag);
			server.bean(ScanMgr.class).updateAutomaticFlag(decreaseMax);
			SystemSetting setting = new SystemSetting();
			setting.setName("DEFAULTFLAGRETURNITEMS");
			setting.setValue("2");
			setting.setPlant(server.plant);
			return new long[] { wearer.getWearerNumber(), inventory.getID(), flag.getID(), mgr.genericCreate(setting) };
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		try {
			assertThat(call(server, "PATCH", "/gateway/wearers/wearerInventories/decrease", "{\"customerNumber\":9663,\"wearerNumber\":" + ids[0]
					+ ",\"sequenceNumber\":1,\"productCode\":\"P9663\",\"sizeCode\":\"SP9663\",\"maxInventory\":3}").body().get("errorCode").asText()).isEqualTo("OK");
		} finally {
			server.inServerSession(mgr -> {
				mgr.genericDelete(ids[3], SystemSetting.class);
				return null;
			});
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
		assertThat(server.<Long>inServerTransaction(mgr -> BillingSql.longValue("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and FLAG_ID = ?",
				ids[1], ids[2]))).isEqualTo(2L);
	}
}

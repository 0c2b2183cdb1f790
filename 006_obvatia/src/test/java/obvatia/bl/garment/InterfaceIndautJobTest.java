package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Process;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.license.LicInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The Indaut export (plant process 77, as the process runner runs it in a session of the plant) of a plant of its own: the
 * customers of the plant, one with a mail address and one without, are written to MAL_REL.csv in the plant's export folder.
 */
class InterfaceIndautJobTest {

	@Test
	void customersOfThePlantAreExported() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("indaut");
		Plant plant = new Plant();
		plant.setCode("PIX");
		plant.setName("Indaut plant");
		plant.setActive(true);
		plant.setTimezone("UTC");
		plant.setLanguage(server.user.getLanguage());
		BusinessUnit unit = new BusinessUnit();
		unit.setCode("BUIX");
		unit.setDescription("Indaut unit");
		unit.setPlant(plant);
		server.inServerSession(mgr -> {
			mgr.genericCreate(plant);
			mgr.genericCreate(unit);
			SystemSetting setting = new SystemSetting();
			setting.setName("EXPDIRINDAUT");
			setting.setValue(folder.toString());
			setting.setPlant(plant);
			mgr.genericCreate(setting);
			for (int i = 0; i < 2; i++) {
				Customer customer = mgr.genericLoad(CustomerJobTest.customer(mgr, server, 9731 + i, 3).getID(), Customer.class);
				customer.setDefaultBU(unit);
				if (i == 0) {
					Address mail = new Address();
					mail.setStreet("Mail street 1");
					mgr.genericCreate(mail);
					customer.setMailAddress(mail);
				}
				mgr.genericUpdate(customer);
			}
			return null;
		});
		LicInfo licInfo = new LicInfo();
		for (Plant licensed : List.of(server.plant, plant)) {
			PlantInfo info = new PlantInfo(licensed.getCode(), licensed.getName(), List.of());
			info.setID(licensed.getID());
			licInfo.getPlants().add(info);
		}
		server.bean(ServerMgr.class).addLicense(new DTOLicenseInfoEvent(-1, 0), licInfo);
		new TaskSystemSetting(List.of(server.plant, plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();

		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setPlant(plant);
		plantProcess.setProcess(new Process(77));
		server.inServerSession(mgr -> {
			Session session = server.bean(ServerSessionMgr.class).createDummySession(plant);
			session.setBusinessUnit(unit);
			session.updateCurrentLanguage(plant.getLanguage());
			ServerSessionMgr.startNestedSession(session);
			Transaction transaction = TransactionManager.getInstance().getTransaction(0, "InterfaceIndautJobTest", "export");
			ServerSessionMgr.pushTransaction(transaction);
			try {
				InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
				interfaceIndaut.initialize(plantProcess);
				interfaceIndaut.exportIndaut(plant.getLanguage());
			} finally {
				ServerSessionMgr.popTransaction();
				TransactionManager.getInstance().releaseTransaction(transaction);
				ServerSessionMgr.endNestedSession();
			}
			return null;
		});

		List<String> lines = Files.readAllLines(folder.resolve("MAL_REL.csv"));
		assertThat(lines).hasSize(3);
		assertThat(lines.get(1)).startsWith("9731;").contains(";Mail street 1;", ";City 9731;");
		assertThat(lines.get(2)).startsWith("9732;").contains(";City 9732;");
	}
}

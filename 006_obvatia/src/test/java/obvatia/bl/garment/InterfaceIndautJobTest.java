package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Process;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.plant.BusinessUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
		BusinessUnit unit = GarmentJobData.plant("PIX", "EXPDIRINDAUT", folder.toString());
		server.inServerSession(mgr -> {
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

		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setPlant(unit.getPlant());
		plantProcess.setProcess(new Process(77));
		GarmentJobData.inPlant(unit, mgr -> {
			InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
			interfaceIndaut.initialize(plantProcess);
			interfaceIndaut.exportIndaut(unit.getPlant().getLanguage());
			return null;
		});

		List<String> lines = Files.readAllLines(folder.resolve("MAL_REL.csv"));
		assertThat(lines).hasSize(3);
		assertThat(lines.get(1)).startsWith("9731;").contains(";Mail street 1;", ";City 9731;");
		assertThat(lines.get(2)).startsWith("9732;").contains(";City 9732;");
	}
}

package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.plant.BusinessUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Indaut export (plant process 77, started by the process runner) of a plant of its own: the
 * customers of the plant, one with a mail address and one without, are written to MAL_REL.csv in the plant's export folder, beside the
 * other files of the export down to the last (MAL_A42.csv, unique items).
 */
class InterfaceIndautJobTest {

	@Test
	void customersOfThePlantAreExported() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("indaut");
		BusinessUnit unit = GarmentJobData.plant("PIX", "EXPDIRINDAUT", folder.toString());
		server.inServerSession(mgr -> {
			// Two customers, 9731 and 9732, are both moved to the plant; only the first (i == 0)
			// gets a mail address.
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

		// The export runs for the plant of the new unit, so it writes into the temporary folder
		// set as that unit's export directory.
		server.runProcess(unit.getPlant(), 77);

		List<String> lines = Files.readAllLines(folder.resolve("MAL_REL.csv"));
		// Three lines: the first is left unchecked, then one line per customer in number order.
		// The mail street appears only on 9731's line.
		assertThat(lines).hasSize(3);
		assertThat(lines.get(1)).startsWith("9731;").contains(";Mail street 1;", ";City 9731;");
		assertThat(lines.get(2)).startsWith("9732;").contains(";City 9732;");
		assertThat(folder.resolve("MAL_A42.csv")).exists();
	}
}

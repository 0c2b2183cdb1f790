/*
 * Runs end to end on the shared JobServer, with fresh customer, product, size and point data from
 * DeliveryJobData for each test. One test creates an unrelated loan directly and checks that the
 * client's delivery manager lists it for its customer. The other builds the whole chain behind a
 * loan in one server transaction: the DEFAULTSOILPRODUCTS setting, the customer's activity, a
 * loaned product, an invoice, and an invoiced packing note line of 5. It then writes a one-row
 * soil count file, runs the system setting task and plant process 18, and reads the loan back to
 * check how many returns were booked.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.util.ABSFolders;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * A customer's unrelated loans, entered by hand and listed through the client as the loan screen does
 * (getAllUnrelatedLoans), and counted back in an imported soil count.
 */
class UnrelatedLoanJobTest {

	@Test
	void aLoanWithoutPackingNoteLineIsListed() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		UnrelatedLoan loan = new UnrelatedLoan();
		loan.setCustomer(data.customer);
		loan.setProduct(data.products.get(0));
		loan.setSizeDefinition(data.size);
		loan.setStartDate(Date.valueOf("2026-01-05"));
		loan.setDeliveredQty(3);
		// Creating the loan in a server session gives it the ID the listing is compared against.
		server.inServerSession(mgr -> mgr.genericCreate(loan));

		List<?> loans = server.client().getDeliveryMgr(null).getAllUnrelatedLoans(data.customer.getID(), true, 0, null);

		assertThat(loans).extracting(listed -> ((UnrelatedLoan) listed).getID()).containsExactly(loan.getID());
	}

	/**
	 * A loan of 5 delivered on an invoiced packing note line, 2 of them billed for loss, is counted back with 5 in an imported
	 * soil count (plant process 18): only the 3 still open are booked as returned.
	 */
	@Test
	void soilCountBooksNoMoreReturnsThanTheLoanHasOpenAfterBilledLoss() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// Invoice, packing note, loan start and the count row all use this one date.
		Date today = Date.valueOf(LocalDate.now());
		Product template = data.products.get(0);
		Product loaned = new Product();
		UnrelatedLoan loan = new UnrelatedLoan();
		server.inServerTransaction(mgr -> {
			// The server is shared, so the setting is created only if no earlier run left one.
			if (mgr.genericGetAll(null, SystemSetting.class).stream().noneMatch(setting -> "DEFAULTSOILPRODUCTS".equals(setting.getName()))) {
				SystemSetting setting = new SystemSetting();
				setting.setName("DEFAULTSOILPRODUCTS");
				setting.setValue("2");
				setting.setPlant(server.plant);
				mgr.genericCreate(setting);
			}
			// Links the customer to the weighing category's activity, with the server's business
			// unit for both processing and invoicing. The product group is then given the same
			// activity.
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(data.customer);
			activities.setActivity(data.category.getActivity());
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			mgr.genericCreate(activities);
			ProductGroup group = mgr.genericLoad(template.getProductGroup().getID(), ProductGroup.class);
			group.setActivity(data.category.getActivity());
			mgr.genericUpdate(group);
			// The code carries data.number, as the import file name does, and the count row names
			// the product by this code.
			loaned.setCode("P" + data.number + "-L");
			loaned.setDescription("Loaned");
			loaned.addDescription(new DescriptionObject('I', server.plant.getLanguage(), "Loaned"));
			loaned.setAllLongDescriptions(new ArrayList<>(List.of(new DescriptionObject('I', server.plant.getLanguage(), "Loaned"))));
			loaned.setActive(true);
			loaned.setFabric(template.getFabric());
			loaned.setColor(template.getColor());
			loaned.setSizeType(template.getSizeType());
			loaned.setWashingProcess(template.getWashingProcess());
			loaned.setRegistrationUnit(template.getRegistrationUnit());
			loaned.setProductGroup(template.getProductGroup());
			loaned.setWeighingCategory(data.category);
			loaned.setTheoreticalWeight(0.5);
			ProductSize productSize = new ProductSize(data.size.getID());
			productSize.setActive(true);
			productSize.setSequenceNumber((short) 1);
			productSize.setTheoreticalWeight(0.5);
			// Size and finishing method rows get the 'I' flag, the same flag given to the new
			// descriptions, so they go in with the product.
			productSize.setDbFlag('I');
			loaned.setAllProductSizes(new ArrayList<>(List.of(productSize)));
			ProductFinishingMethod finishing = new ProductFinishingMethod(data.finishing.getID());
			finishing.setDbFlag('I');
			loaned.setAllProductFinishingMethods(new ArrayList<>(List.of(finishing)));
			mgr.genericCreate(loaned);
			InvoiceHeader invoice = new InvoiceHeader();
			invoice.setCustomer(data.customer);
			invoice.setCurrency(data.customer.getCurrency());
			invoice.setDocumentType(1);
			invoice.setInvoiceDate(today);
			invoice.setInvoiceBusinessUnit(server.businessUnit);
			// Invoice status IN/2 and packing note status PN/50 are looked up by type and code
			// through the helper at the end of the class.
			invoice.setStatus(status(mgr, "IN", "2"));
			mgr.genericCreate(invoice);
			PackingNote note = new PackingNote();
			note.setDistributionPoint(data.points.get(0));
			note.setDeliveryPoint(data.points.get(0).getDeliveryPoint());
			note.setDeliveryDate(today);
			note.setStatus(status(mgr, "PN", "50"));
			note.setProcessBU(server.businessUnit);
			note.setInvoiceBU(server.businessUnit);
			note.setPlantDepartment(server.plantDepartment);
			note.setTransportArticle(data.standards.get(0).getTransportArticle());
			mgr.genericCreate(note);
			PackingNoteLine line = new PackingNoteLine();
			line.setPackingNote(note);
			line.setProduct(loaned);
			line.setSizeDefinition(data.size);
			line.setFinishingMethod(data.finishing);
			line.setDeliveredAmount(5);
			// Linking the line to the invoice makes this an invoiced packing note line, which is
			// the case under test.
			line.setInvoiceHeader(invoice);
			mgr.genericCreate(line);
			loan.setCustomer(data.customer);
			loan.setProduct(loaned);
			loan.setSizeDefinition(data.size);
			loan.setStartDate(today);
			loan.setDeliveredQty(5);
			loan.setBilledForLossQty(2);
			// The loan points at the line by ID: 5 delivered, 2 of them billed for loss.
			loan.setPackingNoteLineID(line.getID());
			return mgr.genericCreate(loan);
		});
		// The system setting task runs once for the plant before the import, with a fresh map and
		// a latch of one.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		// The file goes into import/soilcount under the log folder, where process 18 reads soil
		// counts.
		File folder = new File(ABSFolders.getInstance().getLogFolder(), "import" + File.separator + "soilcount");
		folder.mkdirs();
		File file = new File(folder, "loan" + data.number + ".csv");
		// Semicolon fields: customer number, distribution point ID, date, product code, size code
		// and counted quantity 5.
		Files.writeString(file.toPath(), data.customer.getNumber() + ";" + data.points.get(0).getID() + ";" + today + ";" + loaned.getCode() + ";"
				+ data.size.getCode() + ";5\n");
		server.runProcess(server.plant, 18);
		// The import leaves the file as a .done copy, which is deleted here.
		new File(file.getPath() + ".done").delete();

		UnrelatedLoan booked = server.client().getDeliveryMgr(null).genericLoad(loan.getID(), UnrelatedLoan.class);
		// 5 are counted, but only 5 delivered − 2 billed for loss = 3 are still open, so 3 are
		// booked as returned.
		assertThat(booked.getReturnedQty()).isEqualTo(3);
	}

	/**
	 * Returns the first Status with the given type and code. get() throws NoSuchElementException
	 * if there is none.
	 */
	private static Status status(GenericManager mgr, String type, String code) throws Exception {
		return mgr.genericGetAll(null, Status.class).stream().filter(s -> type.equals(s.getStatusType()) && code.equals(s.getCode())).findFirst().get();
	}
}

/*
 * Each test builds its master data inside one BillingJobData.committed callback, so the data is
 * committed before JobServer.runProcess starts plant process 75 and reads it. The results are then
 * read through the client's billing manager. The codes and numbers of each run (suffixes 76 to 78,
 * 79 and 86, frequency numbers 111 to 113, 119 and 120) are distinct, so records left by earlier
 * runs do not share them. The static lineTypes flag is the only state the tests share: whichever
 * test runs first creates the plant's invoice line types 1, 2 and 17, and later tests skip them.
 * The repair test swaps in a license with an extra module around the run and restores the earlier
 * license in a finally block.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.license.LicInfo;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The invoice job (plant process 75, started by the process runner) makes the periodical invoices of a scheduled invoice
 * job for the customers whose activities its business unit invoices in the job's frequency (here each customer's rent of a
 * linen product in billing method 1, made from its standard delivery line by InvoiceLineRentSdl: the line's fixed rent
 * quantity on each week end of March 2026 at the rent price of the customer's price list) and, unless the schedule is a
 * simulation run (type 0), finalizes them (numbered); a revenue run (type 2) removes them again once counted. The invoices
 * are read back by customer with their rent line, the schedule's status, count and total once the run is done.
 */
class InvoiceJobTest {

	/**
	 * Set to true by the first test that runs, after it has created the plant invoice line types
	 * 1, 2 and 17, so later tests in the same run create each of these types for the plant only
	 * once.
	 */
	private static boolean lineTypes;

	/** Week ends (Sundays) of March 2026. */
	private static final int WEEK_ENDS = 5;
	/**
	 * Fixed rent quantity per customer index: customer 0 rents 3 pieces and customer 1 rents 4.
	 */
	private static final int[] RENT_QUANTITY = { 3, 4 };
	/**
	 * Rent price of each customer's price list, by the same index as RENT_QUANTITY.
	 */
	private static final double[] PRICE = { 2.5, 1.5 };
	/**
	 * Expected rent amount per customer: 5 week ends × 3 × 2.5 = 37.5 and 5 × 4 × 1.5 = 30.0,
	 * which makes a schedule total of 67.5.
	 */
	private static final double[] RENT = { WEEK_ENDS * 3 * 2.5, WEEK_ENDS * 4 * 1.5 };

	/**
	 * Runs type 1 (final) first, then 0 (simulation), then 2 (revenue), and each run builds its
	 * own complete data set.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 1, 0, 2 })
	void invoiceJobMakesThePeriodicalInvoiceOfEachCustomer(int typeRun) throws Exception {
		JobServer server = JobServer.get();
		// Suffix of all codes in this run: typeRun 1 gives "77", 0 gives "76" and 2 gives "78", so
		// customer numbers become 7701/7702, 7601/7602 and 7801/7802.
		String n = "7" + (6 + typeRun);
		// The returned array holds the two customer IDs at indexes 0 and 1 and the schedule ID at
		// index 2, despite the variable's name.
		long[] customers = BillingJobData.committed(mgr -> {
			// Status rows of types IN, PN, WN and WO with the listed codes, which the billing run
			// looks up by type and code.
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30");
			BillingJobData.statuses(mgr, "WN", "20", "30");
			BillingJobData.statuses(mgr, "WO", "30");
			// Invoice number sequence of the business unit, running from 1 to 999999999; only a
			// finalized invoice draws a number from it, which is checked at the assertion on
			// getInvoiceNumber.
			server.bean(PDBusinessUnit.class).createSequence("SEQ_INVOICE", server.businessUnit.getCode(), 1, 999999999);
			Currency euro = BillingJobData.currency(mgr, "E" + n);
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			// The country is only created when the plant has none, so after the first test it
			// keeps that country and that test's currency as its default.
			if (plant.getCountry() == null) {
				Country country = new Country();
				country.setCode("C76");
				country.setDescription("Country 76");
				country.setDefaultCurrency(euro);
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			// Empty array once lineTypes is set, so the loop body runs only in the first test of
			// the run.
			for (int type : lineTypes ? new int[0] : new int[] { 1, 2, 17 }) {
				PlantInvoiceLineType lineType = new PlantInvoiceLineType();
				lineType.setPlant(server.plant);
				lineType.setInvoiceLineType(new InvoiceLineType(type));
				lineType.setSequenceNumber(type);
				mgr.genericCreate(lineType);
			}
			lineTypes = true;
			InvoiceFrequency monthly = new InvoiceFrequency();
			// 111 + typeRun gives 112, 111 and 113, one frequency per run; the customers, their
			// activities and the job all point to it.
			monthly.setInvoiceFrequencyNumber(111 + typeRun);
			monthly.setDescription("Monthly " + n);
			mgr.genericCreate(monthly);
			PlantInvoiceFrequency plantFrequency = new PlantInvoiceFrequency();
			plantFrequency.setPlant(server.plant);
			plantFrequency.setInvoiceFrequency(monthly);
			plantFrequency.setDocumentType(1);
			mgr.genericCreate(plantFrequency);
			Activity activity = new Activity();
			activity.setCode("A" + n);
			activity.setDescription("Activity " + n);
			activity.setActive(true);
			mgr.genericCreate(activity);
			// The linen product's group is tied to this run's activity, which links the product to
			// the CustomerActivities rows created below for each customer.
			ProductListPerCustomer linen = ProductListPerCustomerJobTest.line(mgr, "P" + n);
			linen.getProduct().getProductGroup().setActivity(activity);
			mgr.genericUpdate(linen.getProduct().getProductGroup());
			TransportArticle article = new TransportArticle();
			article.setCode("T" + n);
			mgr.genericCreate(article);
			// Two slots for the customers and the third for the schedule, filled after the loop.
			long[] ids = new long[3];
			for (int i = 0; i < 2; i++) {
				// Customer number from the suffix, e.g. typeRun 0 gives 7601 for i = 0 and 7602
				// for i = 1.
				Customer customer = BillingJobData.billedCustomer(mgr, Integer.parseInt(n + "01") + i, euro);
				customer.setInvoiceFrequency(monthly);
				customer.setLanguage(server.user.getLanguage());
				mgr.genericUpdate(customer);
				// Each customer gets its own rent price list with PRICE[i], so the same product is
				// priced 2.5 for the first customer and 1.5 for the second.
				ProductListPerCustomerJobTest.link(mgr, customer, ProductListPerCustomerJobTest.rentPriceList(mgr, "R" + n + i, linen, PRICE[i]), 1);
				ProductGroupPerCustomer group = new ProductGroupPerCustomer();
				group.setCustomer(customer);
				group.setProductGroup(linen.getProduct().getProductGroup());
				group.setActive(true);
				mgr.genericCreate(group);
				// The customer's own product list line; its ID goes on the standard delivery line
				// so the rent is tied to this customer's line.
				ProductListPerCustomer line = ProductListPerCustomerJobTest.lineOf(mgr, linen, customer);
				DistributionPoint point = BillingJobData.distributionPoint(mgr, customer);
				ProductListPerDistributionPoint pointLine = new ProductListPerDistributionPoint();
				pointLine.setDistributionPoint(point);
				pointLine.setProduct(linen.getProduct());
				pointLine.setSizeDefinition(linen.getSizeDefinition());
				pointLine.setFinishingMethod(linen.getFinishingMethod());
				mgr.genericCreate(pointLine);
				StandardDelivery standard = new StandardDelivery();
				standard.setDistributionPoint(point);
				standard.setSequenceNumber((byte) 1);
				standard.setPlantDepartment(server.plantDepartment);
				standard.setTransportArticle(article);
				mgr.genericCreate(standard);
				StandardDeliveryLine rent = new StandardDeliveryLine();
				rent.setStandardDelivery(standard);
				rent.setProductListPerDistrPoint(pointLine);
				rent.setProductListPerCustomerID(line.getID());
				// With 5 week ends this gives billed quantities of 15 for customer 0 and 20 for
				// customer 1.
				rent.setFixedRentQuantity(RENT_QUANTITY[i]);
				// The active window starts before and ends after March 2026, so the line counts on
				// every week end of the period.
				rent.setDateActive(Date.valueOf("2026-01-01"));
				rent.setDateInactive(Date.valueOf("2099-12-31"));
				mgr.genericCreate(rent);
				CustomerActivities customerActivity = new CustomerActivities();
				customerActivity.setCustomer(customer);
				customerActivity.setActivity(activity);
				customerActivity.setInvoiceBusinessUnit(server.businessUnit);
				customerActivity.setProcessBusinessUnit(server.businessUnit);
				customerActivity.setInvoiceFrequency(monthly);
				// Cut-off at the end of February, the day before the schedule's from date, so
				// March is the next period to invoice for this activity.
				customerActivity.setCutOffDate(Date.valueOf("2026-02-28"));
				mgr.genericCreate(customerActivity);
				ids[i] = customer.getID();
			}
			InvoiceJob job = new InvoiceJob();
			job.setCode("IJ" + n);
			job.setDescription("Invoice job " + n);
			job.setActive(true);
			job.setInvoiceFrequency(monthly);
			mgr.genericCreate(job);
			InvoiceJobBusinessUnit jobBusinessUnit = new InvoiceJobBusinessUnit();
			jobBusinessUnit.setInvoiceJob(job);
			jobBusinessUnit.setBusinessUnit(server.businessUnit);
			mgr.genericCreate(jobBusinessUnit);
			InvoiceJobSchedule schedule = new InvoiceJobSchedule();
			schedule.setInvoiceJob(job);
			// Status 1 before the run; the expected status afterwards depends on the run type.
			schedule.setStatus(1);
			schedule.setTypeRun(typeRun);
			schedule.setProcessingDate(Date.valueOf(LocalDate.now()));
			// The period, invoice date and cut-off are fixed to March 2026, so the expected
			// quantities do not depend on the date the test runs.
			schedule.setFromDate(Date.valueOf("2026-03-01"));
			schedule.setToDate(Date.valueOf("2026-03-31"));
			schedule.setInvoiceDate(Date.valueOf("2026-03-31"));
			schedule.setCutOffDate(Date.valueOf("2026-03-31"));
			mgr.genericCreate(schedule);
			ids[2] = schedule.getID();
			return ids;
		});
		// Runs only after committed has returned, so the process sees all the data created above.
		server.runProcess(server.plant, 75);

		InvoiceJobSchedule done = server.client().getBillingMgr(null).genericLoad(customers[2], InvoiceJobSchedule.class);
		// Expected status indexed by typeRun: a simulation run (0) ends at 5, a final run (1) at 4
		// and a revenue run (2) at 3.
		assertThat(done.getStatus()).isEqualTo(new int[] { 5, 4, 3 }[typeRun]);
		// The count is 2 in every run type, including the revenue run that removes its invoices
		// afterwards.
		assertThat(done.getInvoiceCreated()).isEqualTo(2);
		// Total of both rents, 37.5 + 30.0 = 67.5.
		assertThat(done.getTotalValueExclVAT()).isCloseTo(RENT[0] + RENT[1], offset(1e-9));
		for (int i = 0; i < 2; i++) {
			SelectionCriteria invoicesOfCustomer = new SelectionCriteria();
			invoicesOfCustomer.addCondition("billToCustomer", 1, customers[i], 9);
			List<InvoiceHeader> invoices = server.client().getBillingMgr(null).genericGetAll(invoicesOfCustomer, InvoiceHeader.class);
			// A revenue run leaves no invoice behind, so the per-invoice checks only apply to
			// types 0 and 1.
			assertThat(invoices).hasSize(typeRun == 2 ? 0 : 1);
			if (typeRun != 2) {
				// Only the final run numbers its invoices from the sequence; a simulation run
				// leaves the number at 0 or below.
				assertThat(invoices.get(0).getInvoiceNumber() > 0).isEqualTo(typeRun == 1);
				// Pre-billed amount equals the single rent: 37.5 for customer 0 and 30.0 for
				// customer 1.
				assertThat(invoices.get(0).getPreBilledAmount()).isCloseTo(RENT[i], offset(1e-9));
				SelectionCriteria ofInvoice = new SelectionCriteria();
				ofInvoice.addEqualCondition("invoiceHeader", invoices.get(0).getID());
				List<InvoiceLine> lines = server.client().getBillingMgr(null).genericGetAll(ofInvoice, InvoiceLine.class);
				// Copies the loop index into an effectively final local so that the lambda below
				// can read it.
				int customer = i;
				assertThat(lines).singleElement().satisfies(line -> {
					// The single line is of line type 1, the rent line made from the standard
					// delivery line.
					assertThat(line.getInvoiceLineType().getID()).isEqualTo(1);
					// Week ends × fixed quantity: 5 × 3 = 15 and 5 × 4 = 20.
					assertThat(line.getBilledQty()).isCloseTo(WEEK_ENDS * RENT_QUANTITY[customer], offset(1e-9));
					assertThat(line.getPrice()).isCloseTo(PRICE[customer], offset(1e-9));
					assertThat(line.getAmount()).isCloseTo(RENT[customer], offset(1e-9));
				});
			}
		}
	}

	/**
	 * A rent line priced 0 is left off the invoice (zero amount lines are not kept) and the customer's other rent line is
	 * invoiced; the zero line does not stop the customer's invoice.
	 */
	@Test
	void rentLinePricedZeroIsLeftOffTheInvoice() throws Exception {
		JobServer server = JobServer.get();
		// Index 0 holds the customer ID and index 1 holds the schedule ID.
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30");
			BillingJobData.statuses(mgr, "WN", "20", "30");
			BillingJobData.statuses(mgr, "WO", "30");
			server.bean(PDBusinessUnit.class).createSequence("SEQ_INVOICE", server.businessUnit.getCode(), 1, 999999999);
			Currency euro = BillingJobData.currency(mgr, "E79");
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			if (plant.getCountry() == null) {
				Country country = new Country();
				country.setCode("C79");
				country.setDescription("Country 79");
				country.setDefaultCurrency(euro);
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			for (int type : lineTypes ? new int[0] : new int[] { 1, 2, 17 }) {
				PlantInvoiceLineType lineType = new PlantInvoiceLineType();
				lineType.setPlant(server.plant);
				lineType.setInvoiceLineType(new InvoiceLineType(type));
				lineType.setSequenceNumber(type);
				mgr.genericCreate(lineType);
			}
			lineTypes = true;
			InvoiceFrequency monthly = new InvoiceFrequency();
			// Frequency 119 is separate from the 111 to 113 used by the parameterized test, so
			// that test's job does not share it.
			monthly.setInvoiceFrequencyNumber(119);
			monthly.setDescription("Monthly 79");
			mgr.genericCreate(monthly);
			PlantInvoiceFrequency plantFrequency = new PlantInvoiceFrequency();
			plantFrequency.setPlant(server.plant);
			plantFrequency.setInvoiceFrequency(monthly);
			plantFrequency.setDocumentType(1);
			mgr.genericCreate(plantFrequency);
			Activity activity = new Activity();
			activity.setCode("A79");
			activity.setDescription("Activity 79");
			activity.setActive(true);
			mgr.genericCreate(activity);
			TransportArticle article = new TransportArticle();
			article.setCode("T79");
			mgr.genericCreate(article);
			// A single customer with two rent lines, both on the same standard delivery.
			Customer customer = BillingJobData.billedCustomer(mgr, 7901, euro);
			customer.setInvoiceFrequency(monthly);
			customer.setLanguage(server.user.getLanguage());
			mgr.genericUpdate(customer);
			DistributionPoint point = BillingJobData.distributionPoint(mgr, customer);
			StandardDelivery standard = new StandardDelivery();
			standard.setDistributionPoint(point);
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(server.plantDepartment);
			standard.setTransportArticle(article);
			mgr.genericCreate(standard);
			// Two separate products, P790 and P791, each in its own price list and linked with
			// priority 1 + i.
			for (int i = 0; i < 2; i++) {
				ProductListPerCustomer linen = ProductListPerCustomerJobTest.line(mgr, "P79" + i);
				linen.getProduct().getProductGroup().setActivity(activity);
				mgr.genericUpdate(linen.getProduct().getProductGroup());
				// The price is PRICE[0] × (1 − i): 2.5 for the first product and 0 for the second.
				ProductListPerCustomerJobTest.link(mgr, customer, ProductListPerCustomerJobTest.rentPriceList(mgr, "R79" + i, linen, PRICE[0] * (1 - i)), 1 + i);
				ProductGroupPerCustomer group = new ProductGroupPerCustomer();
				group.setCustomer(customer);
				group.setProductGroup(linen.getProduct().getProductGroup());
				group.setActive(true);
				mgr.genericCreate(group);
				ProductListPerCustomer line = ProductListPerCustomerJobTest.lineOf(mgr, linen, customer);
				ProductListPerDistributionPoint pointLine = new ProductListPerDistributionPoint();
				pointLine.setDistributionPoint(point);
				pointLine.setProduct(linen.getProduct());
				pointLine.setSizeDefinition(linen.getSizeDefinition());
				pointLine.setFinishingMethod(linen.getFinishingMethod());
				mgr.genericCreate(pointLine);
				StandardDeliveryLine rent = new StandardDeliveryLine();
				rent.setStandardDelivery(standard);
				rent.setProductListPerDistrPoint(pointLine);
				rent.setProductListPerCustomerID(line.getID());
				// Both lines rent 3 pieces, so each is billed 15 units: 15 × 2.5 = 37.5 for the
				// first and 15 × 0 = 0 for the second.
				rent.setFixedRentQuantity(RENT_QUANTITY[0]);
				rent.setDateActive(Date.valueOf("2026-01-01"));
				rent.setDateInactive(Date.valueOf("2099-12-31"));
				mgr.genericCreate(rent);
			}
			CustomerActivities customerActivity = new CustomerActivities();
			customerActivity.setCustomer(customer);
			customerActivity.setActivity(activity);
			customerActivity.setInvoiceBusinessUnit(server.businessUnit);
			customerActivity.setProcessBusinessUnit(server.businessUnit);
			customerActivity.setInvoiceFrequency(monthly);
			customerActivity.setCutOffDate(Date.valueOf("2026-02-28"));
			mgr.genericCreate(customerActivity);
			InvoiceJob job = new InvoiceJob();
			job.setCode("IJ79");
			job.setDescription("Invoice job 79");
			job.setActive(true);
			job.setInvoiceFrequency(monthly);
			mgr.genericCreate(job);
			InvoiceJobBusinessUnit jobBusinessUnit = new InvoiceJobBusinessUnit();
			jobBusinessUnit.setInvoiceJob(job);
			jobBusinessUnit.setBusinessUnit(server.businessUnit);
			mgr.genericCreate(jobBusinessUnit);
			InvoiceJobSchedule schedule = new InvoiceJobSchedule();
			schedule.setInvoiceJob(job);
			schedule.setStatus(1);
			// A final run, so the invoice is numbered and kept for the checks below.
			schedule.setTypeRun(1);
			schedule.setProcessingDate(Date.valueOf(LocalDate.now()));
			schedule.setFromDate(Date.valueOf("2026-03-01"));
			schedule.setToDate(Date.valueOf("2026-03-31"));
			schedule.setInvoiceDate(Date.valueOf("2026-03-31"));
			schedule.setCutOffDate(Date.valueOf("2026-03-31"));
			mgr.genericCreate(schedule);
			return new long[] { customer.getID(), schedule.getID() };
		});
		server.runProcess(server.plant, 75);

		InvoiceJobSchedule done = server.client().getBillingMgr(null).genericLoad(ids[1], InvoiceJobSchedule.class);
		// The zero-priced line does not stop the customer from being invoiced: one invoice is
		// made.
		assertThat(done.getInvoiceCreated()).isEqualTo(1);
		SelectionCriteria invoicesOfCustomer = new SelectionCriteria();
		invoicesOfCustomer.addCondition("billToCustomer", 1, ids[0], 9);
		List<InvoiceHeader> invoices = server.client().getBillingMgr(null).genericGetAll(invoicesOfCustomer, InvoiceHeader.class);
		// Only the priced line counts: 37.5.
		assertThat(invoices).singleElement().satisfies(invoice -> assertThat(invoice.getPreBilledAmount()).isCloseTo(RENT[0], offset(1e-9)));
		SelectionCriteria ofInvoice = new SelectionCriteria();
		ofInvoice.addEqualCondition("invoiceHeader", invoices.get(0).getID());
		List<InvoiceLine> lines = server.client().getBillingMgr(null).genericGetAll(ofInvoice, InvoiceLine.class);
		// One line remains; the zero-amount line of the second product is not stored.
		assertThat(lines).singleElement().satisfies(line -> assertThat(line.getAmount()).isCloseTo(RENT[0], offset(1e-9)));
	}

	/**
	 * With variable services (module VARIABLESERVICES) and repair lines (line type 6), a repair of the customer's linen in the
	 * period that is not charged (its status set to 3 by the run) goes to a not charged line of the invoice; the repair record
	 * has no distribution point and so no cost center, the line gets none, and the customer is still invoiced with its rent.
	 */
	@Test
	void notChargedRepairWithoutCostCenterIsInvoicedAsNotChargedLine() throws Exception {
		JobServer server = JobServer.get();
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30");
			BillingJobData.statuses(mgr, "WN", "20", "30");
			BillingJobData.statuses(mgr, "WO", "30");
			server.bean(PDBusinessUnit.class).createSequence("SEQ_INVOICE", server.businessUnit.getCode(), 1, 999999999);
			Currency euro = BillingJobData.currency(mgr, "E86");
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			if (plant.getCountry() == null) {
				Country country = new Country();
				country.setCode("C86");
				country.setDescription("Country 86");
				country.setDefaultCurrency(euro);
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			// Type 6 (repair lines) is created here on every run of this test; types 1, 2 and 17
			// are added only if no test has created them yet.
			for (int type : lineTypes ? new int[] { 6 } : new int[] { 1, 2, 17, 6 }) {
				PlantInvoiceLineType lineType = new PlantInvoiceLineType();
				lineType.setPlant(server.plant);
				lineType.setInvoiceLineType(new InvoiceLineType(type));
				lineType.setSequenceNumber(type);
				mgr.genericCreate(lineType);
			}
			lineTypes = true;
			InvoiceFrequency monthly = new InvoiceFrequency();
			// Frequency 120, separate from those of the other tests.
			monthly.setInvoiceFrequencyNumber(120);
			monthly.setDescription("Monthly 86");
			mgr.genericCreate(monthly);
			PlantInvoiceFrequency plantFrequency = new PlantInvoiceFrequency();
			plantFrequency.setPlant(server.plant);
			plantFrequency.setInvoiceFrequency(monthly);
			plantFrequency.setDocumentType(1);
			mgr.genericCreate(plantFrequency);
			Activity activity = new Activity();
			activity.setCode("A86");
			activity.setDescription("Activity 86");
			activity.setActive(true);
			mgr.genericCreate(activity);
			ProductListPerCustomer linen = ProductListPerCustomerJobTest.line(mgr, "P86");
			linen.getProduct().getProductGroup().setActivity(activity);
			mgr.genericUpdate(linen.getProduct().getProductGroup());
			TransportArticle article = new TransportArticle();
			article.setCode("T86");
			mgr.genericCreate(article);
			Customer customer = BillingJobData.billedCustomer(mgr, 8601, euro);
			customer.setInvoiceFrequency(monthly);
			customer.setLanguage(server.user.getLanguage());
			mgr.genericUpdate(customer);
			ProductListPerCustomerJobTest.link(mgr, customer, ProductListPerCustomerJobTest.rentPriceList(mgr, "R86", linen, PRICE[0]), 1);
			ProductGroupPerCustomer group = new ProductGroupPerCustomer();
			group.setCustomer(customer);
			group.setProductGroup(linen.getProduct().getProductGroup());
			group.setActive(true);
			mgr.genericCreate(group);
			ProductListPerCustomer line = ProductListPerCustomerJobTest.lineOf(mgr, linen, customer);
			DistributionPoint point = BillingJobData.distributionPoint(mgr, customer);
			ProductListPerDistributionPoint pointLine = new ProductListPerDistributionPoint();
			pointLine.setDistributionPoint(point);
			pointLine.setProduct(linen.getProduct());
			pointLine.setSizeDefinition(linen.getSizeDefinition());
			pointLine.setFinishingMethod(linen.getFinishingMethod());
			mgr.genericCreate(pointLine);
			StandardDelivery standard = new StandardDelivery();
			standard.setDistributionPoint(point);
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(server.plantDepartment);
			standard.setTransportArticle(article);
			mgr.genericCreate(standard);
			StandardDeliveryLine rent = new StandardDeliveryLine();
			rent.setStandardDelivery(standard);
			rent.setProductListPerDistrPoint(pointLine);
			rent.setProductListPerCustomerID(line.getID());
			rent.setFixedRentQuantity(RENT_QUANTITY[0]);
			rent.setDateActive(Date.valueOf("2026-01-01"));
			rent.setDateInactive(Date.valueOf("2099-12-31"));
			mgr.genericCreate(rent);
			// Repair type of category 2.
			RepairType repairType = new RepairType();
			repairType.setCode("RT86");
			repairType.setCategory(2);
			mgr.genericCreate(repairType);
			// Repair of 2 pieces of the customer's product on 10 March, inside the schedule's
			// period; no distribution point is set on it.
			RepairHistory repair = new RepairHistory();
			repair.setCustomer(customer);
			repair.setBusinessUnit(server.businessUnit);
			repair.setRepairType(repairType);
			repair.setProduct(linen.getProduct());
			repair.setQuantity(2);
			repair.setRepairDate(Timestamp.valueOf("2026-03-10 10:00:00"));
			mgr.genericCreate(repair);
			CustomerActivities customerActivity = new CustomerActivities();
			customerActivity.setCustomer(customer);
			customerActivity.setActivity(activity);
			customerActivity.setInvoiceBusinessUnit(server.businessUnit);
			customerActivity.setProcessBusinessUnit(server.businessUnit);
			customerActivity.setInvoiceFrequency(monthly);
			customerActivity.setCutOffDate(Date.valueOf("2026-02-28"));
			mgr.genericCreate(customerActivity);
			InvoiceJob job = new InvoiceJob();
			job.setCode("IJ86");
			job.setDescription("Invoice job 86");
			job.setActive(true);
			job.setInvoiceFrequency(monthly);
			mgr.genericCreate(job);
			InvoiceJobBusinessUnit jobBusinessUnit = new InvoiceJobBusinessUnit();
			jobBusinessUnit.setInvoiceJob(job);
			jobBusinessUnit.setBusinessUnit(server.businessUnit);
			mgr.genericCreate(jobBusinessUnit);
			InvoiceJobSchedule schedule = new InvoiceJobSchedule();
			schedule.setInvoiceJob(job);
			schedule.setStatus(1);
			schedule.setTypeRun(1);
			schedule.setProcessingDate(Date.valueOf(LocalDate.now()));
			schedule.setFromDate(Date.valueOf("2026-03-01"));
			schedule.setToDate(Date.valueOf("2026-03-31"));
			schedule.setInvoiceDate(Date.valueOf("2026-03-31"));
			schedule.setCutOffDate(Date.valueOf("2026-03-31"));
			mgr.genericCreate(schedule);
			return new long[] { customer.getID(), schedule.getID() };
		});
		// Keeps the current license so that it can be put back after the run.
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		// A plant info for this plant with module VARIABLESERVICES set to "Y", tied to the
		// server's plant by its ID below.
		PlantInfo variableServicesPlant = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.VARIABLESERVICES.name(), "Y", List.of())));
		variableServicesPlant.setID(server.plant.getID());
		LicInfo withVariableServices = new LicInfo();
		withVariableServices.getPlants().add(variableServicesPlant);
		// Replaces the license under the latest key with one that only carries the
		// VARIABLESERVICES plant.
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), withVariableServices);
		try {
			server.runProcess(server.plant, 75);
		} finally {
			// Restores the earlier license even when the process throws, so later tests run with
			// the original modules.
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		InvoiceJobSchedule done = server.client().getBillingMgr(null).genericLoad(ids[1], InvoiceJobSchedule.class);
		// The repair without a cost center does not stop the customer's invoice.
		assertThat(done.getInvoiceCreated()).isEqualTo(1);
		SelectionCriteria invoicesOfCustomer = new SelectionCriteria();
		invoicesOfCustomer.addCondition("billToCustomer", 1, ids[0], 9);
		List<InvoiceHeader> invoices = server.client().getBillingMgr(null).genericGetAll(invoicesOfCustomer, InvoiceHeader.class);
		// The pre-billed amount is only the rent, 15 × 2.5 = 37.5, so the not charged repair line
		// adds nothing to it.
		assertThat(invoices).singleElement().satisfies(invoice -> assertThat(invoice.getPreBilledAmount()).isCloseTo(RENT[0], offset(1e-9)));
	}
}

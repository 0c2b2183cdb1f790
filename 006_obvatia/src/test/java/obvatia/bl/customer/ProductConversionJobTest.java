package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Two customers' product lines to be converted from one product to another, size and finishing method
 * mapped, by the product conversion procedures. Their invoicing business unit does not carry out the
 * new product's activity (business unit activities, which no manager writes), so no customer is
 * converted: the run is rolled back, the customers keep their lines and the conversion stays pending.
 */
class ProductConversionJobTest {

	private static final Date START = Date.valueOf("2024-07-01");

	@Test
	void customersWithoutTheActivityInTheirInvoicingUnitAreNotConverted() throws Exception {
		JobServer server = JobServer.get();
		// The customers below need their delivery day to exist.
		CustomerJobTest.days(server);
		List<ProductConversion> conversions = server.inServerTransaction(mgr -> {
			ProductListPerCustomer source = ProductListPerCustomerJobTest.line(mgr, "P9700");
			ProductListPerCustomer destination = ProductListPerCustomerJobTest.line(mgr, "P9701");
			List<ProductConversion> made = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				// Both customers are delivered on day 1, and their numbers 9700 and 9701 keep them
				// apart from other job tests.
				Customer customer = CustomerJobTest.customer(mgr, server, 9700 + i, 1);
				ProductListPerCustomerJobTest.lineOf(mgr, source, customer);
				ProductConversionSize size = new ProductConversionSize();
				// Flagged for insert, so the size and finishing mappings are saved together with
				// the conversion.
				size.setDbFlag('I');
				size.setSourceSizeDefinition(source.getSizeDefinition());
				size.setDestinationSizeDefinition(destination.getSizeDefinition());
				ProductConversionFM finishing = new ProductConversionFM();
				finishing.setDbFlag('I');
				finishing.setSourceFM(source.getFinishingMethod());
				finishing.setDestinationFM(destination.getFinishingMethod());
				ProductConversion conversion = new ProductConversion();
				conversion.setCustomer(customer);
				conversion.setSourceProduct(source.getProduct());
				conversion.setDestinationProduct(destination.getProduct());
				conversion.setStartDate(START);
				conversion.setAllProductConversionSizes(new ArrayList<>(List.of(size)));
				conversion.setAllProductConversionFMs(new ArrayList<>(List.of(finishing)));
				mgr.genericCreate(conversion);
				made.add(conversion);
			}
			return made;
		});
		ProductConversionProcedures procedures = server.bean(ProductConversionProcedures.class);
		PDProductListPerCustomer productLists = server.bean(PDProductListPerCustomer.class);
		for (ProductConversion conversion : conversions) {
			long customerID = conversion.getCustomer().getID();
			// Each customer is converted in its own transaction, so one customer's rollback cannot
			// touch the other.
			server.inServerTransaction(mgr -> {
				procedures.convertProductsForCustomer(null, "ProductConversion", false, 0, customerID);
				return null;
			});
			// The day after the start date, so a converted line would already show by then.
			List<?> lines = server.inServerTransaction(mgr -> productLists.getCollection(new SelectionCriteria(), customerID, true, false, false, false,
					Date.valueOf("2024-07-02")));
			// Only the source product's line remains.
			assertThat(lines).extracting(line -> ((ProductListPerCustomer) line).getProduct().getID()).containsExactly(conversion.getSourceProduct().getID());
			// Status 0 means the conversion is still pending.
			assertThat(server.client().getCustomerMgr(null).genericLoad(conversion.getID(), ProductConversion.class).getStatus()).isZero();
		}
	}
}

package obvatia.rest.gateway;

import static obvatia.bl.customer.CustomerJobTest.rest;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.Transaction;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * Delivery variations of two customers' product, added, changed, listed and removed over REST
 * /gateway/deliveryVariations as the API gateway calls it.
 */
class DeliveryVariationsJobTest {

	/**
	 * deliveryDate is the epoch milliseconds of local midnight in the JVM's default zone, since
	 * Timestamp.valueOf reads "2024-06-03 00:00:00" as local time. Product, size and finishing
	 * codes are always P9500, SP9500 and FP9500, and other tests swap them with replace.
	 */
	private static String variation(long customerNumber, String day, String reference) {
		return "{\"customerNumber\":" + customerNumber + ",\"departmentNumber\":1,\"consumptionPointNumber\":1,\"productCode\":\"P9500\","
				+ "\"sizeCode\":\"SP9500\",\"finishingMethodCode\":\"FP9500\",\"deliveryDate\":" + Timestamp.valueOf(day + " 00:00:00").getTime()
				+ ",\"fixedDelivery\":true,\"updateRentQuantity\":false,\"quantity\":4,\"reference\":\"" + reference + "\"}";
	}

	@Test
	void deliveryVariationsAreAddedChangedListedAndRemoved() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P9500");
			for (int i = 0; i < 2; i++) {
				Customer customer = CustomerJobTest.customer(mgr, server, 9500 + i, 1);
				ProductListPerCustomerJobTest.lineOf(mgr, template, customer);
			}
			return null;
		});
		for (int i = 0; i < 2; i++) {
			// i = 0 and 1 give the dates 2024-06-03 and 2024-06-04, the references R0 and R1, and
			// the customers 9500 and 9501.
			assertThat(rest(server, "POST", "/gateway/deliveryVariations", variation(9500 + i, "2024-06-0" + (3 + i), "R" + i))
					.get("errorCode").asText()).isEqualTo("OK");
		}
		// The PATCH names the same customer, product and date as R1's variation and sends only a
		// new reference.
		rest(server, "PATCH", "/gateway/deliveryVariations", variation(9501, "2024-06-04", "R1 changed"));

		JsonNode first = rest(server, "GET", "/gateway/deliveryVariations?customerNumber=9500&departmentNumber=1", null);
		assertThat(first.findValuesAsText("reference")).containsExactly("R0");
		// The listing for customer 9500 holds only its own single variation, not the one of 9501.
		assertThat(first.findValuesAsText("deliveryDate")).hasSize(1);
		JsonNode second = rest(server, "GET", "/gateway/deliveryVariations/9501", null);
		assertThat(second.findValuesAsText("reference")).containsExactly("R1 changed");

		// The removal sends the whole variation as a JSON body, matched by its customer, product
		// and date.
		rest(server, "DELETE", "/gateway/deliveryVariations", variation(9500, "2024-06-03", "R0"));
		// no variation left: the answer is one entry with only the code OK
		assertThat(rest(server, "GET", "/gateway/deliveryVariations/9500", null).findValuesAsText("productCode")).containsExactly("null");
	}

	/** A processed variation and an open one of the same key and date: the removal over REST removes the open one, the processed one stays. */
	@Test
	void removalTakesTheOpenVariationBesideAProcessedOne() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P9520"), CustomerJobTest.customer(mgr, server, 9520, 1)));
		for (String day : new String[] { "2024-06-03", "2024-06-04" }) {
			// replace changes every "P9500" in the body, so "SP9500" and "FP9500" become "SP9520"
			// and "FP9520" too, matching the line made for P9520.
			rest(server, "POST", "/gateway/deliveryVariations", variation(9520, day, "R").replace("P9500", "P9520"));
		}
		String ofProduct = " where PRODUCT_ID = (select PRODUCT_ID from PRODUCT where CODE = 'P9520')";
		// the first one is processed, the second one moved to its date
		sql("update DELIVERYVARIATIONS set PROCESSED = case when DELIVERYDATE = DATE '2024-06-03' then 'Y' else 'N' end, DELIVERYDATE = DATE '2024-06-03'" + ofProduct, server);

		rest(server, "DELETE", "/gateway/deliveryVariations", variation(9520, "2024-06-03", "R").replace("P9500", "P9520"));

		// sql joins the rows' values with no separator, so a remaining open row would give "YN" or
		// "NY" instead of "Y".
		assertThat(sql("select PROCESSED from DELIVERYVARIATIONS" + ofProduct, server)).isEqualTo("Y");
	}

	/** A variation that also updates the rent quantity, for the linen product with a linen adjustment reason, is added. */
	@Test
	void variationUpdatingTheRentQuantityIsAdded() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			// The linen flag lets this code be sent as the adjustment reason of a rent quantity
			// update.
			ReasonCode reason = new ReasonCode();
			reason.setCode("L9530");
			reason.setLinenReason(true);
			mgr.genericCreate(reason);
			return ProductListPerCustomerJobTest.lineOf(mgr, ProductListPerCustomerJobTest.line(mgr, "P9530"), CustomerJobTest.customer(mgr, server, 9530, 1));
		});
		// The reason code is only added together with updateRentQuantity true, right after that
		// field in the body.
		String variation = variation(9530, "2024-06-03", "R").replace("P9500", "P9530")
				.replace("\"updateRentQuantity\":false", "\"updateRentQuantity\":true,\"adjustmentReasonCode\":\"L9530\"");

		assertThat(rest(server, "POST", "/gateway/deliveryVariations", variation).get("errorCode").asText()).isEqualTo("OK");
	}

	/** Runs the statement on the server's database; answers the values of the first column of a query, joined. */
	private static String sql(String statement, JobServer server) throws Exception {
		// execute answers false for an update count, which gives null. A query's first-column
		// values are concatenated, and an empty result gives "".
		return server.inServerTransaction(mgr -> {
			try (PreparedStatement prepared = Transaction.getConnection().prepareStatement(statement)) {
				if (!prepared.execute()) {
					return null;
				}
				StringBuilder values = new StringBuilder();
				try (ResultSet result = prepared.getResultSet()) {
					while (result.next()) {
						values.append(result.getString(1));
					}
				}
				return values.toString();
			}
		});
	}
}

/*
 * Tests the product endpoints over HTTP. The master data that a product body refers to by code is
 * created first: color, fabric, group, size type, tax group with its country, registration unit,
 * washing process, size, finishing method, and a weighing category of an activity, plus supplier
 * 9650. Two products are posted, each patched in a different field and read back. A body without
 * description and weighing category must be refused with PRD038. A later patch must keep a
 * fulfillment group it does not send, and a merchandise type 3 product with pack type 1 takes
 * another type 3 product as its content.
 */
package obvatia.rest.gateway;

import static obvatia.bl.product.ProductJobTest.made;
import static obvatia.rest.gateway.WearersJobTest.call;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;

import org.junit.jupiter.api.Test;

/**
 * Two products added, read back and changed (one description in place) over REST /gateway/products; one without weighing category refused;
 * a fulfillment group kept by a change that does not send it; a product of merchandise type 3 added as content of a pack of that type.
 */
class ProductsJobTest {

	@Test
	void productsAreAddedReadAndChanged() throws Exception {
		JobServer server = JobServer.get();
		made(new Color(), "GWPC");
		made(new Fabric(), "GWPF");
		ProductGroup group = new ProductGroup();
		group.setActive(true);
		made(group, "GWPG");
		// The group has to be readable and active over REST before products name it.
		assertThat(call(server, "GET", "/gateway/products/productGroups/GWPG", null).body().get("active").asBoolean()).isTrue();
		made(new SizeType(), "GWPS");
		TaxGroup tax = new TaxGroup();
		tax.setCode("GWPT");
		tax.setActive(true);
		tax.setCountry(new Country());
		tax.getCountry().setCode("GWPN");
		// The country is created before the tax group that points to it; the concatenated result
		// of the two creates is not used.
		server.inServerSession(mgr -> mgr.genericCreate(tax.getCountry()) + mgr.genericCreate(tax));
		made(new RegistrationUnit(), "GWPU");
		made(new WashingProcess(), "GWPW");
		made(new SizeDefinition(), "GWPM");
		FinishingMethod method = new FinishingMethod();
		method.setActive(true);
		made(method, "GWPX");
		// made returns the entity it stored, and the weighing category is linked to that activity.
		Activity activity = made(new Activity(), "GWPA");
		WeighingCategory category = new WeighingCategory();
		category.setActive(true);
		category.setActivity(activity);
		made(category, "GWPK");
		Supplier supplier = new Supplier();
		supplier.setSupplierNumber(9650);
		supplier.setName("GWP supplier");
		server.inServerSession(mgr -> mgr.genericCreate(supplier));
		// The prefix ends inside an open code string "GWP, so each call appends a digit and closes
		// the code itself; 1 gives GWP1.
		String product = "{\"typeOfMerchandize\":1,\"colorCode\":\"GWPC\",\"fabricCode\":\"GWPF\",\"productGroupCode\":\"GWPG\",\"registrationUnitCode\":\"GWPU\","
				+ "\"washingProcessCode\":\"GWPW\",\"supplierNumber\":9650,\"volumeUnits\":1,\"putUpType\":1,\"autoReplacement\":5,\"sizeTypeCode\":\"GWPS\","
				+ "\"taxGroupCode\":\"GWPT\",\"productSizeType\":[{\"code\":\"GWPM\"}],\"productFinMethodType\":[{\"code\":\"GWPX\"}],\"code\":\"GWP";
		for (int i = 1; i <= 2; i++) {
			assertThat(call(server, "POST", "/gateway/products", product + i + "\",\"description\":\"Product " + i + "\",\"weighingCategoryCode\":\"GWPK\"}")
					.body().get("errorCode").asText()).isEqualTo("OK");
		}
		// Each PATCH sends the code and a single field: maxWashes for GWP2, the description for
		// GWP1.
		call(server, "PATCH", "/gateway/products", "{\"code\":\"GWP2\",\"maxWashes\":50}");
		call(server, "PATCH", "/gateway/products", "{\"code\":\"GWP1\",\"description\":\"Product 1 changed\"}");
		assertThat(call(server, "GET", "/gateway/products/GWP1", null).body().get("description").asText()).isEqualTo("Product 1 changed");
		assertThat(call(server, "GET", "/gateway/products/GWP2", null).body().get("maxWashes").asInt()).isEqualTo(50);
		// Each code must appear once in the full list, so the patches must not have added copies.
		assertThat(call(server, "GET", "/gateway/products", null).body().findValuesAsText("code")).containsOnlyOnce("GWP1", "GWP2");

		// product + "3\"}" closes the code with no description or weighing category, and this must
		// be answered 400, not a server error.
		WearersJobTest.Reply refused = call(server, "POST", "/gateway/products", product + "3\"}");
		assertThat(refused.status()).isEqualTo(400);
		assertThat(refused.body().get("errorCode").asText()).isEqualTo("PRD038");

		// Tail that completes a valid product body: a description and weighing category GWPK.
		String valid = "\",\"description\":\"Product\",\"weighingCategoryCode\":\"GWPK\"";
		call(server, "POST", "/gateway/products", product + "4" + valid + ",\"fulfillmentGroup\":3}");
		// This PATCH leaves out fulfillmentGroup, so reading back 3 shows the earlier value is
		// kept.
		call(server, "PATCH", "/gateway/products", "{\"code\":\"GWP4\",\"maxWashes\":40}");
		assertThat(call(server, "GET", "/gateway/products/GWP4", null).body().get("fulfillmentGroup").asInt()).isEqualTo(3);

		// Only the merchandise type changes to 3; GWP5 also gets pack type 1 and GWP6 stays a
		// plain product.
		String typeThree = product.replace("\"typeOfMerchandize\":1", "\"typeOfMerchandize\":3");
		call(server, "POST", "/gateway/products", typeThree + "5" + valid + ",\"packType\":1}");
		call(server, "POST", "/gateway/products", typeThree + "6" + valid + "}");
		// The content is named by the size GWPM and finishing method GWPX that every product body
		// gave.
		assertThat(call(server, "POST", "/gateway/products/packContents", "{\"productCode\":\"GWP5\",\"contentsProductCode\":\"GWP6\",\"contentsSizeCode\":\"GWPM\","
				+ "\"contentsFinMethodCode\":\"GWPX\",\"quantity\":1}").body().get("errorCode").asText()).isEqualTo("OK");
	}
}

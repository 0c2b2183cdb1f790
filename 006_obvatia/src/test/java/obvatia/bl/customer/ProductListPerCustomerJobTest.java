/*
 * Builds products, product list lines and general rent price lists in the server, links the lists
 * to customers with priorities, and checks the price each customer's line gets; it also links and
 * unlinks lists over the REST gateway. line makes a product with one size and one finishing method
 * and returns an unsaved line as a template. lineOf saves a copy of that template for a customer,
 * rentPriceList saves a list with one rent price for the template's product, and link ties a
 * customer to a list. Every line, price and link runs from START to END, so any test date between
 * them finds it active.
 */
package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Product lists of customers priced by the general rent price lists linked to them: the first customer
 * takes its own list's price, the second one, linked to two lists, the price of the list with the
 * higher priority.
 */
public class ProductListPerCustomerJobTest {

	/**
	 * The validity window shared by all lines, prices and links made here.
	 */
	public static final Date START = Date.valueOf("2024-01-01");
	public static final Date END = Date.valueOf("2099-12-31");

	/** A linen product with one size and finishing method; returns the product list line template. */
	public static ProductListPerCustomer line(ApplicationAccessMgr mgr, String code) throws Exception {
		// Uses type of merchandise 1.
		return line(mgr, code, 1);
	}

	/** As above, of the type of merchandise (2: garments). */
	public static ProductListPerCustomer line(ApplicationAccessMgr mgr, String code, int typeOfMerchandise) throws Exception {
		// Each call makes a new product group, product and reference rows, all coded from the
		// given code.
		ProductGroup group = new ProductGroup();
		group.setCode("G" + code);
		group.setActive(true);
		mgr.genericCreate(group);
		Product product = new Product();
		product.setProductGroup(group);
		product.setCode(code);
		product.setDescription("Product " + code);
		product.setActive(true);
		Fabric fabric = new Fabric();
		fabric.setCode(code);
		product.setFabric(fabric);
		Color color = new Color();
		color.setCode(code);
		product.setColor(color);
		SizeType sizeType = new SizeType();
		sizeType.setCode(code);
		product.setSizeType(sizeType);
		WashingProcess washingProcess = new WashingProcess();
		washingProcess.setCode(code);
		product.setWashingProcess(washingProcess);
		RegistrationUnit unit = new RegistrationUnit();
		unit.setCode(code);
		product.setRegistrationUnit(unit);
		// The reference rows are saved after being set on the product but before the product
		// itself, so the product is created pointing at stored rows.
		for (Object reference : List.of(fabric, color, sizeType, washingProcess, unit)) {
			mgr.genericCreate((obvatia.bl.PersistentObject) reference);
		}
		SizeDefinition size = new SizeDefinition();
		size.setCode("S" + code);
		mgr.genericCreate(size);
		FinishingMethod finishing = new FinishingMethod();
		finishing.setCode("F" + code);
		finishing.setActive(true);
		mgr.genericCreate(finishing);
		// The single size and finishing method are flagged 'I' in the product's lists, so they are
		// written together with the product.
		ProductSize productSize = new ProductSize(size.getID());
		productSize.setDbFlag('I');
		productSize.setActive(true);
		productSize.setProduct(product);
		product.setAllProductSizes(new ArrayList<>(List.of(productSize)));
		ProductFinishingMethod productFinishing = new ProductFinishingMethod(finishing.getID());
		productFinishing.setDbFlag('I');
		productFinishing.setProduct(product);
		product.setAllProductFinishingMethods(new ArrayList<>(List.of(productFinishing)));
		product.setTypeOfMerchandise(typeOfMerchandise);
		mgr.genericCreate(product);
		// The returned line is neither saved nor tied to a customer; callers set the customer and
		// save it, or copy it with lineOf.
		ProductListPerCustomer line = new ProductListPerCustomer();
		line.setProduct(product);
		line.setSizeDefinition(size);
		line.setFinishingMethod(finishing);
		line.setDateActive(START);
		line.setDateInactive(END);
		line.setBillingMethod(1);
		return line;
	}

	/** A product list line of the customer, made from the template. */
	public static ProductListPerCustomer lineOf(ApplicationAccessMgr mgr, ProductListPerCustomer template, Customer customer) throws Exception {
		// Copies product, size, finishing method and billing method from the template, but sets
		// the dates to START and END instead of copying them.
		ProductListPerCustomer line = new ProductListPerCustomer();
		line.setProduct(template.getProduct());
		line.setSizeDefinition(template.getSizeDefinition());
		line.setFinishingMethod(template.getFinishingMethod());
		line.setDateActive(START);
		line.setDateInactive(END);
		line.setBillingMethod(template.getBillingMethod());
		line.setCustomerID(customer.getID());
		mgr.genericCreate(line);
		return line;
	}

	/** A general rent price list holding the price of the line's product. */
	public static GeneralPriceList rentPriceList(ApplicationAccessMgr mgr, String code, ProductListPerCustomer line, double price) throws Exception {
		GeneralRentPrice rentPrice = new GeneralRentPrice();
		rentPrice.setProduct(line.getProduct());
		rentPrice.setSizeDefinition(line.getSizeDefinition());
		rentPrice.setFinishingMethod(line.getFinishingMethod());
		rentPrice.setTypeOfRent(1);
		rentPrice.setPrice(price);
		rentPrice.setStartDate(START);
		// Flagged 'I' in the list's price lines, the rent price is written together with the list;
		// price type 2 matches what link sets and what findPrice is asked for.
		rentPrice.setDbFlag('I');
		GeneralPriceList list = new GeneralPriceList();
		list.setCode(code);
		list.setPriceType(2);
		list.setActive(true);
		list.setPriceLines(new ArrayList<>(List.of(rentPrice)));
		mgr.genericCreate(list);
		return list;
	}

	/**
	 * Links the customer to the list for price type 2 from START to END; the pricing test below
	 * shows that priority 1 is chosen over 2.
	 */
	public static void link(ApplicationAccessMgr mgr, Customer customer, GeneralPriceList list, int priority) throws Exception {
		PriceListPerCustomer link = new PriceListPerCustomer();
		link.setCustomer(customer);
		link.setGeneralPriceList(list);
		link.setPriceType((short) 2);
		link.setPriority(priority);
		link.setDateActive(START);
		link.setDateInactive(END);
		mgr.genericCreate(link);
	}

	@Test
	void productListsArePricedByTheirCustomersPriceLists() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		List<ProductListPerCustomer> lines = server.inServerSession(mgr -> {
			// The template's product is shared by both customers' lines and both price lists.
			ProductListPerCustomer template = line(mgr, "P9300");
			Customer first = CustomerJobTest.customer(mgr, server, 9300, 1);
			Customer second = CustomerJobTest.customer(mgr, server, 9301, 2);
			GeneralPriceList cheap = rentPriceList(mgr, "W9300", template, 1.25);
			GeneralPriceList dear = rentPriceList(mgr, "W9301", template, 2.5);
			// The first customer has only cheap, at priority 1. The second has cheap at 2 and dear
			// at 1, so its expected 2.5 shows the list at priority 1 is chosen.
			link(mgr, first, cheap, 1);
			link(mgr, second, cheap, 2);
			link(mgr, second, dear, 1);
			return List.of(lineOf(mgr, template, first), lineOf(mgr, template, second));
		});
		PDProductListPerCustomer productLists = server.bean(PDProductListPerCustomer.class);
		Date day = Date.valueOf("2024-06-03");
		List<Double> found = server.inServerTransaction(mgr -> {
			PricesPDHelper prices = server.bean(PricesPDHelper.class);
			List<Double> result = new ArrayList<>();
			for (ProductListPerCustomer line : lines) {
				// Read for the single day; each customer must have exactly its own line.
				List<?> read = productLists.getCollection(new SelectionCriteria(), line.getCustomerID(), true, false, false, false, day);
				assertThat(read).extracting(row -> ((ProductListPerCustomer) row).getID()).containsExactly(line.getID());
				// Asks for price type 2, the type the lists and links were made with.
				result.add(prices.findPrice(2, line, day, false).getPrice());
			}
			return result;
		});
		assertThat(found).containsExactly(1.25, 2.5);
	}

	@Test
	void priceListsAreLinkedToCustomersListedAndUnlinkedOverRest() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			rentPriceList(mgr, "W9310", line(mgr, "P9310"), 1.5);
			CustomerJobTest.customer(mgr, server, 9310, 1);
			return CustomerJobTest.customer(mgr, server, 9311, 2);
		});
		// Both customers are linked to W9310 through the gateway, with dates sent as yyyymmdd
		// numbers.
		for (int number : new int[] { 9310, 9311 }) {
			CustomerJobTest.rest(server, "POST", "/gateway/priceListsPerCustomer", "{\"customerNumber\":" + number
					+ ",\"priceListCode\":\"W9310\",\"priceType\":2,\"priority\":1,\"dateActive\":20240101,\"dateInactive\":20991231}");
		}
		// Unlinks only customer 9311, selected by number, price type and list code.
		CustomerJobTest.rest(server, "DELETE", "/gateway/priceListsPerCustomer?customerNumber=9311&priceType=2&priceListCode=W9310", null);
		// 9310 keeps its link, while 9311 has none left.
		assertThat(CustomerJobTest.rest(server, "GET", "/gateway/priceListsPerCustomer?customerNumber=9310&priceType=2", null)
				.findValuesAsText("priceListCode")).containsExactly("W9310");
		assertThat(CustomerJobTest.rest(server, "GET", "/gateway/priceListsPerCustomer?customerNumber=9311&priceType=2", null)
				.findValuesAsText("priceListCode")).isEmpty();
	}

	@Test
	void priceListLinkedWithoutInactiveDateRunsOpenEnded() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			rentPriceList(mgr, "W9312", line(mgr, "P9312"), 1.5);
			return CustomerJobTest.customer(mgr, server, 9312, 1);
		});
		// The body has no dateInactive.
		CustomerJobTest.rest(server, "POST", "/gateway/priceListsPerCustomer",
				"{\"customerNumber\":9312,\"priceListCode\":\"W9312\",\"priceType\":2,\"priority\":1,\"dateActive\":20240101}");
		// The stored link must run to the same far date as END.
		assertThat(CustomerJobTest.rest(server, "GET", "/gateway/priceListsPerCustomer?customerNumber=9312&priceType=2", null)
				.findValuesAsText("dateInactive")).containsExactly("20991231");
	}
}

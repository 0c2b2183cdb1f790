/*
 * Tests product maintenance through the client's IProductMgr on the shared JobServer. The cases
 * cover adding, updating and reading products; plant settings applied to a whole group; the search
 * field table with its filters; the count of customers hit by a weighing category tax change; link
 * descriptions; and size type validation. The static helper made creates the reference objects
 * each test needs. Codes start with PJT plus a per-test letter, and assertions filter results on
 * that prefix because the server also holds other data.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.garment.GarmentJobData;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Product maintenance as the desktop client does it, on the shared job server: products added, updated and listed. */
public class ProductJobTest {

	/**
	 * Sets the code by reflection, because the type bound only gives access to setDescription, and
	 * saves the object in a server session. getMethod throws NoSuchMethodException for a class
	 * without a public setCode(String). The same object comes back, with its ID.
	 */
	public static <T extends PersistentObjectDesc> T made(T reference, String code) throws Exception {
		reference.getClass().getMethod("setCode", String.class).invoke(reference, code);
		reference.setDescription(code);
		JobServer.get().inServerSession(mgr -> mgr.genericCreate(reference));
		return reference;
	}

	@Test
	void productsAreAddedUpdatedAndReadBack() throws Exception {
		IProductMgr mgr = JobServer.get().client().getProductMgr(null);
		Language language = JobServer.get().user.getLanguage();
		Fabric fabric = made(new Fabric(), "PJTF");
		Color color = made(new Color(), "PJTC");
		SizeType sizeType = made(new SizeType(), "PJTS");
		WashingProcess washing = made(new WashingProcess(), "PJTW");
		RegistrationUnit unit = made(new RegistrationUnit(), "PJTU");
		ProductGroup group = made(new ProductGroup(), "PJTG");
		Supplier supplier = new Supplier();
		supplier.setName("PJT supplier");
		JobServer.get().inServerSession(m -> m.genericCreate(supplier));
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Product product = new Product();
			product.setCode("PJT" + i);
			product.setAllDescriptions(List.of(new DescriptionObject('I', language, "Product job " + i)));
			product.setAllLongDescriptions(new ArrayList<>(List.of(new DescriptionObject('I', language, "Long " + i))));
			product.setActive(true);
			product.setFabric(fabric);
			product.setColor(color);
			product.setSizeType(sizeType);
			product.setWashingProcess(washing);
			product.setRegistrationUnit(unit);
			product.setProductGroup(group);
			product.setSupplier(supplier);
			// addProduct returns the new product's ID, which the later reads use.
			ids[i] = mgr.addProduct(product);
		}
		Product second = (Product) mgr.getProduct(ids[1]);
		// The changed description and the long description are flagged 'U', so updateProduct
		// writes them back.
		second.getDescription(language).setDescription("Renamed");
		second.getDescription(language).setDbFlag('U');
		second.getAllLongDescriptions().get(0).setDbFlag('U');
		mgr.updateProduct(second);

		assertEquals("PJT0", ((Product) mgr.getProduct(ids[0])).getCode());
		// The renamed description is read back through getProductComplete.
		assertEquals("Renamed", ((Product) mgr.getProductComplete(ids[1], false)).getStringDescription(language));
		assertEquals(List.of("PJT0", "PJT1"), mgr.genericGetAll(null, Product.class).stream().map(Product::getCode).filter(c -> c.startsWith("PJT")).sorted().toList());
	}

	@Test
	void groupUpdateGivesEachNewPlantRowItsOwnProductDefaults() throws Exception {
		JobServer server = JobServer.get();
		IProductMgr mgr = server.client().getProductMgr(null);
		Language language = server.user.getLanguage();
		ProductGroup group = made(new ProductGroup(), "PJTH");
		Fabric fabric = made(new Fabric(), "PJTHF");
		Color color = made(new Color(), "PJTHC");
		SizeType sizeType = made(new SizeType(), "PJTHS");
		RegistrationUnit unit = made(new RegistrationUnit(), "PJTHU");
		WashingProcess washing = made(new WashingProcess(), "PJTHW");
		Supplier supplier = new Supplier();
		supplier.setName("PJTH supplier");
		server.inServerSession(m -> m.genericCreate(supplier));
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Product product = new Product();
			product.setCode("PJTH" + i);
			product.setAllDescriptions(List.of(new DescriptionObject('I', language, "Group product " + i)));
			product.setActive(true);
			product.setProductGroup(group);
			product.setFabric(fabric);
			product.setColor(color);
			product.setSizeType(sizeType);
			product.setRegistrationUnit(unit);
			product.setWashingProcess(washing);
			product.setSupplier(supplier);
			// The products get packing sequences 3 and 7, so each row shows whose default it took.
			product.setPackingSequence(3 + 4 * i);
			ids[i] = mgr.addProduct(product);
		}
		PlantProductSettings settings = new PlantProductSettings();
		settings.setPutUpType(-1);
		// Applies the settings to every product of the group at the server's plant. Neither
		// product has plant settings yet, so rows are created.
		mgr.updatePlantProduct(settings, group.getID(), server.plant.getID(), true, false);

		// each product without plant settings gets its own packing sequence, not the first product's
		assertEquals(List.of(3, 7), server.inServerTransaction(m -> List.of(
				m.getBean(PDPlantProductSettings.class).getUnique(server.plant.getID(), ids[0]).getPackingSequence(),
				m.getBean(PDPlantProductSettings.class).getUnique(server.plant.getID(), ids[1]).getPackingSequence())));
	}

	@Test
	void searchAlsoOverNotExistingProductsSortsByCode() throws Exception {
		Product product = new Product();
		product.setCode("PJTQ0");
		product.setAllDescriptions(List.of(new DescriptionObject('I', JobServer.get().user.getLanguage(), "Search product")));
		product.setActive(true);
		product.setProductGroup(made(new ProductGroup(), "PJTQG"));
		product.setFabric(made(new Fabric(), "PJTQF"));
		product.setColor(made(new Color(), "PJTQC"));
		product.setSizeType(made(new SizeType(), "PJTQS"));
		product.setWashingProcess(made(new WashingProcess(), "PJTQW"));
		product.setRegistrationUnit(made(new RegistrationUnit(), "PJTQU"));
		IProductMgr mgr = JobServer.get().client().getProductMgr(null);
		mgr.addProduct(product);
		SelectionCriteria sc = new SelectionCriteria();
		// Rows 1 to 100000 with columns 0 and 2 visible, enough to reach the product just added.
		sc.setBeginRow(1);
		sc.setEndRow(100000);
		sc.getVisibleColumns().add(0);
		sc.getVisibleColumns().add(2);
		// Called with null merchandise types and true as the last argument, where the next test
		// passes an empty list and false.
		List<?> found = mgr.getAllProductsForSearchFieldTable(sc, -1, -1, -1, -1, -1, 3, null, null, true);
		assertEquals(List.of("PJTQ0"), found.stream().map(p -> ((Product) p).getCode()).filter(c -> c.startsWith("PJTQ")).toList());
	}

	@Test
	void searchWithAnEmptyListOfMerchandiseTypesAppliesNoTypeFilter() throws Exception {
		Product product = new Product();
		product.setCode("PJTE0");
		product.setAllDescriptions(List.of(new DescriptionObject('I', JobServer.get().user.getLanguage(), "Search product")));
		product.setActive(true);
		product.setProductGroup(made(new ProductGroup(), "PJTEG"));
		product.setFabric(made(new Fabric(), "PJTEF"));
		product.setColor(made(new Color(), "PJTEC"));
		product.setSizeType(made(new SizeType(), "PJTES"));
		product.setWashingProcess(made(new WashingProcess(), "PJTEW"));
		product.setRegistrationUnit(made(new RegistrationUnit(), "PJTEU"));
		IProductMgr mgr = JobServer.get().client().getProductMgr(null);
		mgr.addProduct(product);
		SelectionCriteria sc = new SelectionCriteria();
		sc.setBeginRow(1);
		sc.setEndRow(100000);
		sc.getVisibleColumns().add(0);
		sc.getVisibleColumns().add(2);
		// An empty merchandise type list, unlike null, must still return the product, so it adds
		// no type condition.
		List<?> found = mgr.getAllProductsForSearchFieldTable(sc, -1, -1, -1, -1, -1, 3, new ArrayList<>(), null, false);
		assertEquals(List.of("PJTE0"), found.stream().map(p -> ((Product) p).getCode()).filter(c -> c.startsWith("PJTE")).toList());
	}

	@Test
	void searchForProductsOfOpenWorkOrdersOfAProcessingStockroom() throws Exception {
		JobServer server = JobServer.get();
		server.inServerSession(mgr -> {
			// Work order statuses 10, 20 and 25 are created before any work order uses status
			// WO/10.
			BillingJobData.statuses(mgr, "WO", "10", "20", "25");
			return null;
		});
		long room = server.inServerTransaction(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 9741, 2);
			StockRoom stockRoom = new StockRoom();
			stockRoom.setCode("PJTR");
			stockRoom.setName("Product search work orders");
			stockRoom.setManagedByBU(server.businessUnit);
			mgr.genericCreate(stockRoom);
			QualityGrade grade = new QualityGrade();
			grade.setCode("PJTRN");
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			ReasonCode reason = new ReasonCode();
			reason.setCode("PJTR");
			mgr.genericCreate(reason);
			// productSize returns the product, size and finishing method IDs in that order. PJTR1
			// is created but never ordered.
			long[] productSize = GarmentJobData.productSize(mgr, "PJTR0");
			GarmentJobData.productSize(mgr, "PJTR1");
			WorkOrderLine line = new WorkOrderLine();
			line.setProduct(new Product(productSize[0]));
			line.setSizeDefinition(new SizeDefinition(productSize[1]));
			line.setFinishingMethod(new FinishingMethod(productSize[2]));
			line.setRequestedGrade(grade);
			line.setReasonCode(reason);
			line.setQuantityOrdered(2);
			WorkOrder order = new WorkOrder();
			order.setCustomer(customer);
			order.setStatus(new Status(server.bean(AppServerCache.class).getStatusID("WO", "10", null)));
			order.setBusinessUnit(server.businessUnit);
			order.setProcessingStockRoom(stockRoom);
			order.setReasonCode(reason);
			order.setAllWorkOrderLines(new ArrayList<>(List.of(line)));
			mgr.genericCreate(order);
			return stockRoom.getID();
		});
		SelectionCriteria sc = new SelectionCriteria();
		sc.setBeginRow(1);
		sc.setEndRow(100000);
		sc.getVisibleColumns().add(0);
		sc.getVisibleColumns().add(2);
		// Limits the search to products on work orders whose processing stock room is the one just
		// created.
		sc.addCondition("filterForProductsLinkedToWorkOrder", 1, Boolean.TRUE, 9);
		sc.addCondition("filterForWorkOrderProcessingStockroom", 1, Long.valueOf(room), 9);
		List<?> found = server.client().getProductMgr(null).getAllProductsForSearchFieldTable(sc, -1, -1, -1, -1, -1, 3, null, null, false);
		// the product ordered on the open work order of the stock room, not the other one
		assertEquals(List.of("PJTR0"), found.stream().map(p -> ((Product) p).getCode()).filter(c -> c.startsWith("PJTR")).toList());
	}

	@Test
	void weighingCategoryTaxChangeCountsTheCustomers() throws Exception {
		JobServer server = JobServer.get();
		WeighingCategory category = new WeighingCategory();
		category.setActive(true);
		category.setActivity(made(new Activity(), "PJTKA"));
		made(category, "PJTK");
		server.inServerTransaction(mgr -> {
			// two customers with the category and no tax of their own for it, each with a turnover group of tax 1
			for (long customer = 1; customer <= 2; customer++) {
				try (PreparedStatement statement = Transaction.getConnection().prepareStatement(
						"insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE, TAXGROUP_ID) values (SEQ_TURNOVERGROUP.nextval, ?, 1)")) {
					statement.setString(1, "PJTK" + customer);
					statement.executeUpdate();
				}
				try (PreparedStatement statement = Transaction.getConnection().prepareStatement(
						"insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID) values (SEQ_WEIGHINGCATEGPERCUSTOMER.nextval, ?, ?)")) {
					statement.setLong(1, 974100 + customer);
					statement.setLong(2, category.getID());
					statement.executeUpdate();
				}
				try (PreparedStatement statement = Transaction.getConnection().prepareStatement(
						"insert into CUSTOMERWEIGHINGCATEGTOGDEF (TURNOVERGROUP_ID, WEIGHINGCATEGPERCUSTOMER_ID) select (select TURNOVERGROUP_ID from TURNOVERGROUP where CODE = ?),"
								+ " WEIGHINGCATEGPERCUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ?")) {
					statement.setString(1, "PJTK" + customer);
					statement.setLong(2, 974100 + customer);
					statement.setLong(3, category.getID());
					statement.executeUpdate();
				}
			}
			return null;
		});
		// Both customers set up above are expected in the count.
		assertEquals(2, server.client().getDeliveryMgr(null).getNoOfCustGDefTaxChangedForWeighingCategory(category.getID(), 2));
	}

	@Test
	void productLinkDescriptionIsStored() throws Exception {
		Language language = JobServer.get().user.getLanguage();
		// The ID is given up front (974301) and the object is loaded back by it. The size
		// definition link test uses the same number on its own type.
		ProductLink link = new ProductLink(974301);
		link.setCode("PJTL");
		link.setAllDescriptions(List.of(new DescriptionObject('I', language, "Product link")));
		JobServer.get().inServerSession(mgr -> mgr.genericCreate(link));
		assertEquals("Product link", JobServer.get().inServerSession(mgr -> mgr.genericLoad(974301, ProductLink.class)).getStringDescription(language));
	}

	@Test
	void sizeDefinitionLinkDescriptionIsStored() throws Exception {
		Language language = JobServer.get().user.getLanguage();
		SizeDefinitionLink link = new SizeDefinitionLink(974301);
		link.setCode("PJTL");
		link.setAllDescriptions(List.of(new DescriptionObject('I', language, "Size link")));
		JobServer.get().inServerSession(mgr -> mgr.genericCreate(link));
		assertEquals("Size link", JobServer.get().inServerSession(mgr -> mgr.genericLoad(974301, SizeDefinitionLink.class)).getStringDescription(language));
	}

	@Test
	void sizeTypeNeedsSizes() throws Exception {
		SizeType sizeType = new SizeType();
		sizeType.setCode("PJTN");
		// A size type with no sizes is refused with a ServerArchipelException.
		assertThrows(ServerArchipelException.class, () -> JobServer.get().client().getProductMgr(null).addSizeType(sizeType));
	}
}

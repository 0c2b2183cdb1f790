/*
 * Requests are written as JSON text and bound by a Jackson mapper directly onto the fields of the
 * generated header and request classes. They are then handed to the service beans inside a server
 * transaction. Customers and the product's reference data are created beforehand in a server
 * session. The product list and delivery point tests put a licence in place that gives the plant
 * the needed web service module, and they restore the saved licence in a finally block. Results
 * are checked by counting tags in the XML text the services return, and by reading the stored rows
 * back through the customer manager or the delivery point data access.
 */
package obvatia.bl.webservice;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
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
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.blweb.InterfaceBOSDepartmentDeliveryDistribution;
import obvatia.bl.webservice.blweb.InterfaceBOSProductListPerCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.license.LicInfo;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointRequest;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentRequest;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductListPerCustomerType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The customer web services on the started server, in the server's session, with their header and request
 * read from the message: the department service adds two departments to a customer, answers a second issue
 * of the same message from the web service log and retrieves the customer's departments; the product list
 * service, licensed for the plant, retrieves two product lines of a customer.
 */
class WebServiceInterfacesJobTest {

	/**
	 * Field visibility ANY binds JSON keys to field names, whatever accessors the generated
	 * classes have; the keys must therefore match the fields exactly, such as messageID.
	 */
	private static final ObjectMapper MESSAGE = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	/**
	 * The departments argument is placed as it is inside a JSON array, so it must be one or more
	 * comma-separated department objects. The values are not escaped, so none may contain a quote.
	 */
	private static String processDepartment(String transaction, String messageID, String departments) throws Exception {
		ABSServiceHeader header = MESSAGE.readValue("{\"transactionType\":{\"description\":\"" + transaction + "\"},\"messageID\":\"" + messageID
				+ "\",\"function\":\"Department\",\"application\":\"WSJT\"}", ABSServiceHeader.class);
		DepartmentRequest request = MESSAGE.readValue("{\"department\":[" + departments + "]}", DepartmentRequest.class);
		// The service's answer string is returned unchanged, for the callers to compare or to
		// count tags in.
		return JobServer.get().inServerTransaction(mgr -> JobServer.get().bean(InterfaceBOSDepartmentDeliveryDistribution.class).processDepartment(request, header));
	}

	/**
	 * The customer is only built here and not stored; each caller creates it in its own session.
	 * It is active from 2020-01-01 to 2099-12-31.
	 */
	private static Customer customer(int number) throws Exception {
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		customer.setDateActive(Date.valueOf("2020-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		customer.setDefaultBU(JobServer.get().businessUnit);
		return customer;
	}

	@Test
	void departmentsAddedAndRetrieved() throws Exception {
		JobServer server = JobServer.get();
		server.inServerSession(mgr -> mgr.genericCreate(customer(8801)));
		String departments = "{\"customerNumber\":8801,\"departmentNumber\":1,\"description\":\"Kitchen\",\"costCenterCode\":\"1\"},"
				+ "{\"customerNumber\":8801,\"departmentNumber\":2,\"description\":\"Laundry\",\"costCenterCode\":\"2\"}";

		String added = processDepartment("New", "WSJT-1", departments);
		// Splitting on a tag that occurs twice gives three pieces, one DepartmentID for each of
		// the two departments added.
		assertThat(added.split("<DepartmentID>")).hasSize(3);
		// The repeat uses the same message ID WSJT-1 and must return the earlier answer string
		// character for character.
		assertThat(processDepartment("New", "WSJT-1", departments)).isEqualTo(added);
		assertThat(processDepartment("Retrieve", "WSJT-2", "{\"customerNumber\":8801}")).contains("<Description>Kitchen</Description>",
				"<Description>Laundry</Description>");
		SelectionCriteria ofCustomer = new SelectionCriteria();
		// The condition is on the customernumber column, with the value passed as the long 8801.
		ofCustomer.addCondition("customernumber", 1, 8801L, 9);
		// The departments are read through the customer manager and not the service, so the check
		// covers what was stored.
		List<Department> stored = server.client().getCustomerMgr(null).genericGetAll(ofCustomer, Department.class);
		assertThat(stored).extracting(Department::getDescription).containsExactlyInAnyOrder("Kitchen", "Laundry");
	}

	@Test
	void productListsRetrieved() throws Exception {
		JobServer server = JobServer.get();
		Customer customer = customer(8802);
		server.inServerSession(mgr -> {
			mgr.genericCreate(customer);
			FinishingMethod finishing = new FinishingMethod();
			finishing.setCode("WSJTF");
			finishing.setActive(true);
			mgr.genericCreate(finishing);
			Product product = new Product();
			product.setCode("WSJTP");
			product.setDescription("Web service product");
			product.setActive(true);
			// The size list must be mutable because the loop below appends one ProductSize per
			// size definition.
			product.setAllProductSizes(new ArrayList<>());
			Fabric fabric = new Fabric();
			Color color = new Color();
			SizeType sizeType = new SizeType();
			WashingProcess washing = new WashingProcess();
			RegistrationUnit unit = new RegistrationUnit();
			ProductGroup group = new ProductGroup();
			// The six reference types are handled alike through reflection: setCode is looked up
			// on each runtime class, and getMethod throws NoSuchMethodException if a class lacks
			// it. Each is created before the product, so it is stored when the product refers to
			// it.
			for (PersistentObject reference : List.of(fabric, color, sizeType, washing, unit, group)) {
				reference.getClass().getMethod("setCode", String.class).invoke(reference, "WSJT");
				mgr.genericCreate(reference);
			}
			product.setFabric(fabric);
			product.setColor(color);
			product.setSizeType(sizeType);
			product.setWashingProcess(washing);
			product.setRegistrationUnit(unit);
			product.setProductGroup(group);
			List<SizeDefinition> sizes = new ArrayList<>();
			// Each size definition is created before its ProductSize is built, because that
			// constructor takes the definition's ID, which exists only after genericCreate.
			for (String code : List.of("WSJTS", "WSJTM")) {
				SizeDefinition size = new SizeDefinition();
				size.setCode(code);
				mgr.genericCreate(size);
				sizes.add(size);
				ProductSize productSize = new ProductSize(size.getID());
				productSize.setActive(true);
				productSize.setDbFlag('I');
				product.getAllProductSizes().add(productSize);
			}
			// The finishing method was stored earlier in this session, so its ID is available
			// here.
			ProductFinishingMethod productFinishing = new ProductFinishingMethod(finishing.getID());
			productFinishing.setDbFlag('I');
			product.setAllProductFinishingMethods(new ArrayList<>(List.of(productFinishing)));
			mgr.genericCreate(product);
			// One customer line is stored for each size, which gives the two lines the request
			// below asks for.
			for (SizeDefinition size : sizes) {
				ProductListPerCustomer line = new ProductListPerCustomer();
				line.setProduct(product);
				line.setSizeDefinition(size);
				line.setFinishingMethod(finishing);
				// The active date matches the dateActive of 2024-01-01 in the request lines.
				line.setDateActive(Date.valueOf("2024-01-01"));
				line.setDateInactive(Date.valueOf("2099-12-31"));
				line.setBillingMethod(1);
				// The customer was created at the start of this session, so its ID is set.
				line.setCustomerID(customer.getID());
				mgr.genericCreate(line);
			}
			return null;
		});
		ABSServiceHeader header = MESSAGE.readValue("{\"transactionType\":{\"description\":\"Retrieve\"},\"messageID\":\"WSJT-3\",\"function\":\"ProductListPerCustomer\"}",
				ABSServiceHeader.class);
		// The placeholder takes the size definition code; the two formatted copies request WSJTS
		// and WSJTM.
		String line = "{\"customerNumber\":8802,\"productCode\":\"WSJTP\",\"sizeDefinitionCode\":\"%s\",\"finishingMethodCode\":\"WSJTF\","
				+ "\"dateActive\":{\"year\":2024,\"month\":1,\"day\":1}}";
		// The TypeReference keeps the element type, so the array is bound to
		// ProductListPerCustomerType objects.
		List<ProductListPerCustomerType> lines = MESSAGE.readValue("[" + String.format(line, "WSJTS") + "," + String.format(line, "WSJTM") + "]",
				new TypeReference<List<ProductListPerCustomerType>>() {});
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.WS_PLPC.name(), "Y", List.of())));
		plant.setID(server.plant.getID());
		LicInfo webService = new LicInfo();
		webService.getPlants().add(plant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), webService);
		String retrieved;
		try {
			retrieved = server.inServerTransaction(mgr -> server.bean(InterfaceBOSProductListPerCustomer.class)
					.processProductListPerCustomer(ServerSessionMgr.getCurrentSession(), lines, header));
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}
		// Three pieces mean two returned lines, one for each size.
		assertThat(retrieved.split("<ProductListPerCustomer><ID>")).hasSize(3);
		// Both lines must carry customer number 8802, directly followed by a product code.
		assertThat(retrieved.split("<CustomerNumber>8802</CustomerNumber><ProductCode>")).hasSize(3);
	}

	/** An update of a delivery point that sends no delivery address keeps the address the point has. */
	@Test
	void deliveryPointUpdatedWithoutAddressKeepsItsAddress() throws Exception {
		JobServer server = JobServer.get();
		// The session returns the point's ID and its address's ID, which the final assertions
		// compare against.
		long[] ids = server.inServerSession(mgr -> {
			Customer customer = CustomerJobTest.customer(mgr, server, 8803, 3);
			Address address = new Address();
			address.setCity("Back street");
			mgr.genericCreate(address);
			DeliveryPoint point = new DeliveryPoint();
			point.setCode("DPB");
			point.setDescription("Back door");
			point.setActive(true);
			point.setCustomer(customer);
			point.setDeliveryAddress(address);
			// genericCreate returns the new point's ID; the address already has its ID from its
			// own creation above.
			return new long[] { mgr.genericCreate(point), address.getID() };
		});
		ABSServiceHeader header = MESSAGE.readValue("{\"transactionType\":{\"description\":\"Update\"},\"messageID\":\"WSJT-4\",\"function\":\"DeliveryPoint\",\"application\":\"WSJT\"}",
				ABSServiceHeader.class);
		// The request changes only the description and carries no address fields at all.
		DeliveryPointRequest request = MESSAGE.readValue("{\"deliveryPoint\":[{\"customerNumber\":8803,\"deliveryPointCode\":\"DPB\",\"description\":\"Side door\"}]}",
				DeliveryPointRequest.class);
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.WS_DEPARTMENT.name(), "Y", List.of())));
		plant.setID(server.plant.getID());
		LicInfo webService = new LicInfo();
		webService.getPlants().add(plant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), webService);
		try {
			server.inServerTransaction(mgr -> server.bean(InterfaceBOSDepartmentDeliveryDistribution.class).processDeliveryPoint(request, header));
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
			// the service reloads the session's business unit, which is the server's shared one
			server.businessUnit.setPlant(server.plant);
		}
		// The point is loaded fresh by its ID in its own transaction, so the checks see stored
		// values and not objects held in memory.
		DeliveryPoint stored = new DeliveryPoint(ids[0]);
		server.inServerTransaction(mgr -> {
			server.bean(PDDeliveryPoint.class).load(stored);
			return null;
		});
		assertThat(stored.getDescription()).isEqualTo("Side door");
		// The address ID is still the one created above, so the update did not replace or clear
		// the address.
		assertThat(stored.getDeliveryAddress().getID()).isEqualTo(ids[1]);
	}
}

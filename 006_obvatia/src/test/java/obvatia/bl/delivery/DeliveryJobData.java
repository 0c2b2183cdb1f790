package obvatia.bl.delivery;

import obvatia.JobServer;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The data of a delivery job test, made through the managers in the server: a customer (unique
 * number) with one department and two distribution points, each with a standard delivery and the
 * two products of the customer's product list (one size, one finishing method) on its product list.
 */
final class DeliveryJobData {

	private static final AtomicLong NUMBERS = new AtomicLong(System.currentTimeMillis() % 100000 * 100);

	final long number = NUMBERS.incrementAndGet();
	final Customer customer = new Customer();
	final Department department = new Department();
	final List<DistributionPoint> points = new ArrayList<>();
	final List<Product> products = new ArrayList<>();
	final SizeDefinition size = new SizeDefinition();
	final FinishingMethod finishing = new FinishingMethod();

	static DeliveryJobData make(JobServer server) throws Exception {
		statuses(server, "PN", "10", "20", "25", "30", "40", "60");
		DeliveryJobData data = new DeliveryJobData();
		server.inServerSession(mgr -> data.create(server, mgr));
		return data;
	}

	/** Makes the statuses of the type that are missing and reloads the server's status cache. */
	static synchronized void statuses(JobServer server, String type, String... codes) throws Exception {
		server.inServerSession(mgr -> {
			List<String> present = new ArrayList<>();
			for (Status status : mgr.genericGetAll(null, Status.class)) {
				present.add(status.getStatusType() + "/" + status.getCode());
			}
			for (String code : codes) {
				if (!present.contains(type + "/" + code)) {
					Status status = new Status();
					status.setStatusType(type);
					status.setCode(code);
					status.setFactoryDescription(type + " " + code);
					mgr.genericCreate(status);
				}
			}
			return null;
		});
		server.bean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
	}

	private DeliveryJobData create(JobServer server, GenericManager mgr) throws Exception {
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		customer.setLanguage(server.plant.getLanguage());
		customer.setDefaultBU(server.businessUnit);
		mgr.genericCreate(customer);
		CostCenter costCenter = new CostCenter();
		costCenter.setCode("CC" + number);
		costCenter.setCustomer(customer);
		mgr.genericCreate(costCenter);
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCode("DP" + number);
		deliveryPoint.setActive(true);
		deliveryPoint.setCustomer(customer);
		mgr.genericCreate(deliveryPoint);
		department.setNumber(1);
		department.setDescription("Department " + number);
		department.setActive(true);
		department.setCostCenter(costCenter);
		department.setCustomer(customer);
		mgr.genericCreate(department);
		createProducts(mgr);
		for (int i = 1; i <= 2; i++) {
			DistributionPoint point = new DistributionPoint();
			point.setDistributionPointNumber(i);
			point.setDescription("Point " + i);
			point.setActive(true);
			point.setDepartment(department);
			point.setDeliveryPoint(deliveryPoint);
			point.setCostCenter(costCenter);
			mgr.genericCreate(point);
			points.add(point);
			StandardDelivery standard = new StandardDelivery();
			standard.setDistributionPoint(point);
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(server.plantDepartment);
			mgr.genericCreate(standard);
			for (Product product : products) {
				ProductListPerDistributionPoint line = new ProductListPerDistributionPoint();
				line.setDistributionPoint(point);
				line.setProduct(product);
				line.setSizeDefinition(size);
				line.setFinishingMethod(finishing);
				mgr.genericCreate(line);
			}
		}
		return this;
	}

	private void createProducts(GenericManager mgr) throws Exception {
		Fabric fabric = new Fabric();
		fabric.setCode("F" + number);
		mgr.genericCreate(fabric);
		Color color = new Color();
		color.setCode("C" + number);
		mgr.genericCreate(color);
		SizeType sizeType = new SizeType();
		sizeType.setCode("T" + number);
		mgr.genericCreate(sizeType);
		WashingProcess washing = new WashingProcess();
		washing.setCode("W" + number);
		mgr.genericCreate(washing);
		RegistrationUnit unit = new RegistrationUnit();
		unit.setCode("U" + number);
		mgr.genericCreate(unit);
		ProductGroup group = new ProductGroup();
		group.setCode("G" + number);
		group.setActive(true);
		mgr.genericCreate(group);
		size.setCode("S" + number);
		mgr.genericCreate(size);
		finishing.setCode("M" + number);
		finishing.setActive(true);
		mgr.genericCreate(finishing);
		for (int i = 1; i <= 2; i++) {
			Product product = new Product();
			product.setCode("P" + number + "-" + i);
			product.setDescription("Product " + i);
			product.setActive(true);
			product.setFabric(fabric);
			product.setColor(color);
			product.setSizeType(sizeType);
			product.setWashingProcess(washing);
			product.setRegistrationUnit(unit);
			product.setProductGroup(group);
			ProductSize productSize = new ProductSize(size.getID());
			productSize.setActive(true);
			productSize.setSequenceNumber((short) 1);
			productSize.setDbFlag('I');
			product.setAllProductSizes(new ArrayList<>(List.of(productSize)));
			mgr.genericCreate(product);
			products.add(product);
			ProductListPerCustomer listed = new ProductListPerCustomer();
			listed.setCustomerID(customer.getID());
			listed.setProduct(product);
			listed.setSizeDefinition(size);
			listed.setFinishingMethod(finishing);
			listed.setDateActive(Date.valueOf("2020-01-01"));
			listed.setDateInactive(Date.valueOf("2099-12-31"));
			mgr.genericCreate(listed);
		}
	}
}

package obvatia.bl.garment;

import static obvatia.bl.product.ProductJobTest.made;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.util.ABSDateUtils;

import java.sql.Date;

import java.util.ArrayList;
import java.util.List;

/** Data of the garment job tests, made through the managers in the server's session. */
final class GarmentJobData {

	private GarmentJobData() {
	}

	/** A product with the code, a size and a finishing method of it; the product's, the size's and the finishing method's ID. */
	static long[] productSize(ApplicationAccessMgr mgr, String code) throws Exception {
		Product product = new Product();
		product.setCode(code);
		product.setActive(true);
		product.setAllDescriptions(List.of(new DescriptionObject('I', JobServer.get().user.getLanguage(), code)));
		product.setAllLongDescriptions(new ArrayList<>());
		product.setFabric(made(new Fabric(), code + "F"));
		product.setColor(made(new Color(), code + "C"));
		product.setSizeType(made(new SizeType(), code + "S"));
		product.setWashingProcess(made(new WashingProcess(), code + "W"));
		product.setRegistrationUnit(made(new RegistrationUnit(), code + "U"));
		product.setProductGroup(made(new ProductGroup(), code + "G"));
		SizeDefinition size = new SizeDefinition();
		size.setCode(code + "M");
		size.setDescription(code + "M");
		return new long[] { mgr.genericCreate(product), mgr.genericCreate(size), made(new FinishingMethod(), code + "X").getID() };
	}

	/** A wearer of the customer employed at its first consumption point, with an inventory of three of each product size. */
	static Wearer wearer(ApplicationAccessMgr mgr, Customer customer, String name, long[]... productSizes) throws Exception {
		Wearer wearer = new Wearer();
		wearer.setCustomer(customer);
		wearer.setWearerNumber(JobServer.get().bean(GarmentService.class).getDefaultNewWearerNumber(customer.getID(), true));
		wearer.setFullName(name);
		wearer.setSearchName(name);
		wearer.setSex('M');
		wearer.setDateActive(Date.valueOf("2024-01-01"));
		wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
		WearerEmployment employment = new WearerEmployment();
		employment.setWearer(wearer);
		employment.setSequenceNumber((short) 1);
		employment.setDistributionPoint((DistributionPoint) JobServer.get().bean(PDDistributionPoint.class)
				.getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0));
		employment.setWearerInventories(new ArrayList<>());
		for (long[] productSize : productSizes) {
			WearerInventory inventory = new WearerInventory();
			inventory.setProduct(new Product(productSize[0]));
			inventory.setSizeDefinition(new SizeDefinition(productSize[1]));
			inventory.setFinishingMethod(new FinishingMethod(productSize[2]));
			inventory.setMaxInventory(3);
			inventory.setDateActive(wearer.getDateActive());
			inventory.setDbFlag('I');
			employment.getWearerInventories().add(inventory);
		}
		employment.setDbFlag('I');
		wearer.setWearerEmployments(new ArrayList<>(List.of(employment)));
		mgr.genericCreate(wearer);
		return wearer;
	}
}

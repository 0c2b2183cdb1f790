/*
 * Static helpers for the garment job tests. productSize builds a product with a size and a
 * finishing method and returns their IDs, and wearer turns such ID triples into a wearer's
 * inventory. plant creates a separately licensed plant with settings, and inPlant runs a call as
 * that plant's business unit in its own transaction. The helpers taking an ApplicationAccessMgr
 * run inside the caller's session or transaction, while plant and inPlant open server sessions
 * themselves, and inPlant expects a unit that plant returned.
 */
package obvatia.bl.garment;

import static obvatia.bl.product.ProductJobTest.made;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.license.LicInfo;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** Data of the garment job tests, made through the managers in the server's session. */
public final class GarmentJobData {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private GarmentJobData() {
	}

	/** A product with the code, a size and a finishing method of it; the product's, the size's and the finishing method's ID. */
	public static long[] productSize(ApplicationAccessMgr mgr, String code) throws Exception {
		Product product = new Product();
		product.setCode(code);
		product.setActive(true);
		// The one description uses type 'I' and the job user's language, with the code itself as
		// text; long descriptions start as an empty, mutable list.
		product.setAllDescriptions(List.of(new DescriptionObject('I', JobServer.get().user.getLanguage(), code)));
		product.setAllLongDescriptions(new ArrayList<>());
		// Each referenced master record gets a code made from the product code plus a one-letter
		// suffix, so products made with distinct codes get distinct records.
		product.setFabric(made(new Fabric(), code + "F"));
		product.setColor(made(new Color(), code + "C"));
		product.setSizeType(made(new SizeType(), code + "S"));
		product.setWashingProcess(made(new WashingProcess(), code + "W"));
		product.setRegistrationUnit(made(new RegistrationUnit(), code + "U"));
		product.setProductGroup(made(new ProductGroup(), code + "G"));
		// The size definition is created on its own and not attached to the product; only the
		// returned IDs tie the three together.
		SizeDefinition size = new SizeDefinition();
		size.setCode(code + "M");
		size.setDescription(code + "M");
		// The array order (product, size, finishing method) is the order in which wearer and the
		// callers read [0], [1] and [2].
		return new long[] { mgr.genericCreate(product), mgr.genericCreate(size), made(new FinishingMethod(), code + "X").getID() };
	}

	/** A wearer of the customer employed at its first consumption point, with an inventory of three of each product size. */
	public static Wearer wearer(ApplicationAccessMgr mgr, Customer customer, String name, long[]... productSizes) throws Exception {
		Wearer wearer = new Wearer();
		wearer.setCustomer(customer);
		// The wearer number is the default new one GarmentService gives for this customer.
		wearer.setWearerNumber(JobServer.get().bean(GarmentService.class).getDefaultNewWearerNumber(customer.getID(), true));
		wearer.setFullName(name);
		wearer.setSearchName(name);
		wearer.setSex('M');
		// The wearer is active from a fixed date up to the maximum date, and each inventory line
		// starts on the same day.
		wearer.setDateActive(Date.valueOf("2024-01-01"));
		wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
		WearerEmployment employment = new WearerEmployment();
		employment.setWearer(wearer);
		employment.setSequenceNumber((short) 1);
		// The employment uses the first distribution point returned for the customer with
		// department -1; a customer without one makes get(0) throw.
		employment.setDistributionPoint((DistributionPoint) JobServer.get().bean(PDDistributionPoint.class)
				.getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0));
		employment.setWearerInventories(new ArrayList<>());
		// One inventory line is made per triple, each with a maximum of 3; with no triples the
		// employment gets an empty inventory.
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
		// The wearer is created with its employment and inventories in the caller's session, and
		// the same object is returned.
		mgr.genericCreate(wearer);
		return wearer;
	}

	/**
	 * A plant of its own with a business unit and the system settings (name, value, ...), licensed beside the job tests'
	 * plant (ServerMgr.addLicense) and with its settings loaded; its business unit.
	 */
	public static BusinessUnit plant(String code, String... settings) throws Exception {
		JobServer server = JobServer.get();
		Plant plant = new Plant();
		plant.setCode(code);
		plant.setName(code);
		plant.setActive(true);
		plant.setTimezone("UTC");
		plant.setLanguage(server.user.getLanguage());
		BusinessUnit unit = new BusinessUnit();
		unit.setCode("BU" + code);
		unit.setDescription(code);
		unit.setPlant(plant);
		// The plant is created before its business unit and its settings, which refer to it, all
		// in one server session.
		server.inServerSession(mgr -> {
			mgr.genericCreate(plant);
			mgr.genericCreate(unit);
			// settings is read as name, value pairs, so ("EXPDIRINDAUT", folder) makes one
			// setting; an odd count makes settings[i + 1] throw at the last name.
			for (int i = 0; i < settings.length; i += 2) {
				SystemSetting setting = new SystemSetting();
				setting.setName(settings[i]);
				setting.setValue(settings[i + 1]);
				setting.setPlant(plant);
				mgr.genericCreate(setting);
			}
			return null;
		});
		LicInfo licInfo = new LicInfo();
		// The new license lists both the job tests' plant and the new one, without modules, so the
		// job plant stays licensed beside it.
		for (Plant licensed : List.of(server.plant, plant)) {
			PlantInfo info = new PlantInfo(licensed.getCode(), licensed.getName(), List.of());
			info.setID(licensed.getID());
			licInfo.getPlants().add(info);
		}
		server.bean(ServerMgr.class).addLicense(new DTOLicenseInfoEvent(-1, 0), licInfo);
		// TaskSystemSetting is run directly on this thread for both plants, so the new settings
		// are loaded before plant returns.
		new TaskSystemSetting(List.of(server.plant, plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		return unit;
	}

	/** Runs the call in a session of the business unit's plant inside a transaction, committed when it returns, as the process runner runs a plant process. */
	static <R> R inPlant(BusinessUnit unit, ServerSessionMgr.ServerSessionCall<R> call) throws Exception {
		JobServer server = JobServer.get();
		return server.inServerSession(mgr -> {
			// A dummy session of the unit's plant, carrying the unit as business unit, is started
			// nested inside the server session so that the call runs as that plant.
			Session session = server.bean(ServerSessionMgr.class).createDummySession(unit.getPlant());
			session.setBusinessUnit(unit);
			ServerSessionMgr.startNestedSession(session);
			Transaction transaction = TransactionManager.getInstance().getTransaction(0, "GarmentJobData", "inPlant");
			// The transaction is pushed before the call and committed only when the call returns
			// normally; on an exception nothing is committed.
			ServerSessionMgr.pushTransaction(transaction);
			try {
				R result = call.call(mgr);
				Transaction.commit();
				return result;
			} finally {
				// Cleanup runs in reverse order of setup: pop the transaction, release it, then
				// end the nested session, even when the call or the commit fails.
				ServerSessionMgr.popTransaction();
				TransactionManager.getInstance().releaseTransaction(transaction);
				ServerSessionMgr.endNestedSession();
			}
		});
	}
}

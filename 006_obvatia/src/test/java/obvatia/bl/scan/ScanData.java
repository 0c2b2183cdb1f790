package obvatia.bl.scan;

import obvatia.JobServer;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.proxy.ProxyAppServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.proxy.RemoteInvocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.ClassUtils;

/**
 * Data of the scan job tests, made through the managers of the started server: the unique item
 * statuses and stays (when no test made them yet), a product with its washing process, fabric,
 * colour, size type, registration unit, group and one size, and unique pool items of it in
 * circulation (made by the unique item service, as for items delivered as a service).
 */
public final class ScanData {

	final JobServer server;
	final String prefix;
	Product product;
	SizeDefinition size;
	ReasonCode issued;
	public final List<UniqueItem> items = new ArrayList<>();

	public ScanData(String prefix, int itemCount) throws Exception {
		this.server = JobServer.get();
		this.prefix = prefix;
		// Master data comes first, since the product and the items rely on its statuses and stays.
		masterData();
		server.inServerSession(mgr -> {
			Product p = new Product();
			p.setCode(prefix + "P");
			p.setActive(true);
			// Each row gets the prefix plus its own suffix, so two instances with the same prefix
			// would make duplicate codes.
			p.setFabric(new Fabric(mgr.genericCreate(coded(new Fabric(), "F"))));
			p.setColor(new Color(mgr.genericCreate(coded(new Color(), "C"))));
			p.setSizeType(new SizeType(mgr.genericCreate(coded(new SizeType(), "T"))));
			p.setWashingProcess(new WashingProcess(mgr.genericCreate(coded(new WashingProcess(), "W"))));
			p.setRegistrationUnit(new RegistrationUnit(mgr.genericCreate(coded(new RegistrationUnit(), "R"))));
			p.setProductGroup(new ProductGroup(mgr.genericCreate(coded(new ProductGroup(), "G"))));
			size = coded(new SizeDefinition(), "S");
			mgr.genericCreate(size);
			ProductSize productSize = new ProductSize(size.getID());
			productSize.setActive(true);
			productSize.setDbFlag('I');
			p.setAllProductSizes(new ArrayList<>(List.of(productSize)));
			mgr.genericCreate(p);
			product = p;
			issued = coded(new ReasonCode(), "RC");
			mgr.genericCreate(issued);
			return null;
		});
		// The items are made in one transaction, as fixedInfo and create require.
		server.inServerTransaction(mgr -> {
			for (int i = 1; i <= itemCount; i++) {
				// Primary IDs are the prefix, "ID" and 1 to itemCount, e.g. SCNID1 and SCNID2; an
				// itemCount of 0 makes none.
				items.add(create(prefix + "ID" + i, fixedInfo(prefix + "ID" + i)));
			}
			return null;
		});
	}

	private DTOUniqueItemServiceCreateHelper helper(String primaryID) {
		DTOUniqueItemServiceCreateHelper helper = new DTOUniqueItemServiceCreateHelper();
		helper.setPrimaryIdCode(primaryID);
		helper.setBusinessUnit(server.businessUnit);
		helper.setProduct(product);
		helper.setSizeDefinition(size);
		return helper;
	}

	/** The fixed info of a new item of the product, issued for the reason code (in a server transaction). */
	UniqueItemFixedInfo fixedInfo(String primaryID) throws Exception {
		UniqueItemFixedInfo fixedInfo = server.bean(UniqueItemService.class).buildUniqueItemFixedInfo(helper(primaryID));
		fixedInfo.setReasonCode(issued);
		return fixedInfo;
	}

	/** A unique pool item of the product in circulation, made by the unique item service (in a server transaction). */
	UniqueItem create(String primaryID, UniqueItemFixedInfo fixedInfo) throws Exception {
		return server.bean(UniqueItemService.class).createUniqueItem(helper(primaryID), fixedInfo);
	}

	/** The unique item statuses and the stays of the scans, made once for all tests. */
	private void masterData() throws Exception {
		AppServerCache cache = server.bean(AppServerCache.class);
		server.inServerSession(mgr -> {
			// Each entry is a type and a code split at the space. A status is made only when the
			// cache cannot find it, so every new ScanData can run this again.
			for (String typeAndCode : new String[] { "UI 10", "UI 20", "UI 30", "UI 35", "UI 40", "PN 20", "WO 30", "WO 40" }) {
				String[] key = typeAndCode.split(" ");
				if (!known(() -> cache.getStatusID(key[0], key[1], Locale.getDefault()))) {
					Status status = new Status(-1, key[0], key[1]);
					status.setFactoryDescription(typeAndCode);
					mgr.genericCreate(status);
				}
			}
			// Stay types 0 to 2, each with numbers 10, 20, 25, 30 and 38: fifteen stays in all,
			// each made only when missing.
			for (int type = 0; type <= 2; type++) {
				for (int nr : new int[] { 10, 20, 25, 30, 38 }) {
					// A final copy of the loop variable, as the lambda can only capture an
					// effectively final one.
					final int stayType = type;
					if (!known(() -> cache.getStayID(stayType, nr, Locale.getDefault()))) {
						Stay stay = new Stay();
						stay.setStayType((short) type);
						stay.setStayNr(nr);
						stay.setCode(type + "-" + nr);
						mgr.genericCreate(stay);
					}
				}
			}
			return null;
		});
		// The lists are rebuilt after the session that made the missing rows.
		server.bean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
		server.bean(ApplicationAccessMgr.class).createOrUpdateStaysList();
		settings("COUNTWASHESAT", "I");
	}

	/** Gives the plant's system settings (name, value, ...) that it does not have yet, and reloads them. */
	void settings(String... nameValues) throws Exception {
		SystemSettingsAndModulesMgr settings = server.bean(SystemSettingsAndModulesMgr.class);
		server.inServerSession(mgr -> {
			// Names and values alternate, so arguments come in pairs; an odd count throws only
			// when its last name is missing, at nameValues[i + 1].
			for (int i = 0; i < nameValues.length; i += 2) {
				// An existing setting keeps its value; this never overwrites it.
				if (settings.getSettingValue(server.plant, nameValues[i]) == null) {
					SystemSetting setting = new SystemSetting();
					setting.setName(nameValues[i]);
					setting.setValue(nameValues[i + 1]);
					setting.setPlant(server.plant);
					mgr.genericCreate(setting);
				}
			}
			return null;
		});
		// Runs on this thread with a fresh map and a latch of one, so the reload is done when
		// settings returns.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
	}

	/**
	 * Like a LongSupplier, but the lookup may throw checked exceptions.
	 */
	private interface Lookup {
		long id() throws Exception;
	}

	/**
	 * A lookup that throws or gives an ID of zero or less counts as missing.
	 */
	private static boolean known(Lookup lookup) {
		try {
			return lookup.id() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	long statusID(String code) throws Exception {
		return server.bean(AppServerCache.class).getStatusID("UI", code, Locale.getDefault());
	}

	long stayID(int stayType, int nr) throws Exception {
		return server.bean(AppServerCache.class).getStayID(stayType, nr, Locale.getDefault());
	}

	/**
	 * Calls a method of the server's scan manager that its client interface does not declare, over
	 * the RMI bridge in the session of the job tests' client, as the desktop client calls it.
	 */
	Object scanMgr(String name, Object... args) throws Throwable {
		// The first public method of that name whose parameters accept the argument classes, with
		// autoboxing. A null argument fits any non-primitive parameter, and getMethods has no
		// fixed order, so overloads must be told apart by argument types. With no fit, orElseThrow
		// throws.
		Method method = Arrays.stream(ScanMgr.class.getMethods()).filter(m -> m.getName().equals(name)
				&& ClassUtils.isAssignable(ClassUtils.toClass(args), m.getParameterTypes(), true)).findFirst().orElseThrow();
		ProxyAppServer client = server.client();
		// The session UUID of the job tests' client makes the call run in that logged-in session.
		return client.invoke(new RemoteInvocation(ScanMgr.class, method, args, client.getLocalSessionUUID(), null)).recreate();
	}

	private <T extends PersistentObject> T coded(T po, String suffix) throws Exception {
		// Throws NoSuchMethodException for a type without setCode(String).
		po.getClass().getMethod("setCode", String.class).invoke(po, prefix + suffix);
		return po;
	}

	/** A new workstation of the job tests' plant and business unit. */
	public static Workstation workstation(JobServer server, String code) {
		Workstation workstation = new Workstation();
		workstation.setCode(code);
		workstation.setDescription(code);
		workstation.setBusinessUnit(server.businessUnit);
		workstation.setPlant(server.plant);
		workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
		// The enum's first constant, whichever it is.
		workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
		return workstation;
	}
}

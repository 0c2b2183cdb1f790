/*
 * Gives the business-unit transfer procedures one shared base: protected data-access delegates,
 * the current session's language and business unit, plant-level settings and module checks through
 * settingsAndModulesMgr, and log files under the configured log folder. The base class itself
 * reads none of the delegate fields. It only forwards to the session from GenericManager and to
 * settingsAndModulesMgr, so subclasses decide which delegates a transfer touches and in what
 * order.
 */
package obvatia.bl.customer;

import java.io.File;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerInterface;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerInventoryCredit;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;

/**
 * Base of the transfer procedures (customers and routes moved to another business unit): the
 * delegates they work with, settings and modules, and their log files.
 */
public abstract class AbstractTransferProcedures extends GenericManager {

	/**
	 * Backs hasModule and both setting readers; it must be set before any of them is called, or
	 * they fail with a NullPointerException.
	 */
	protected SystemSettingsAndModulesMgr settingsAndModulesMgr;

	/**
	 * Delegates for the subclasses' transfer steps; nothing in this class uses them.
	 */
	protected PDARTransaction pdARTransaction;
	protected PDBusinessUnit pdBusinessUnit;
	protected PDCustomer pdCustomer;
	protected PDCustomerActivities pdCustomerActivities;
	protected PDCustomerInterface pdCustomerInterface;
	protected PDDeliveryScan pdDeliveryScan;
	protected PDDepartment pdDepartment;
	protected PDGDTransaction pdGDTransaction;
	protected PDInvoiceFrequency pdInvoiceFrequency;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDPackingNote pdPackingNote;
	protected PDPlant pdPlant;
	protected PDPlantDepartment pdPlantDepartment;
	protected PDPrintQueue pdPrintQueue;
	protected PDProduct pdProduct;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDResidentialRent pdResidentialRent;
	protected PDRoute pdRoute;
	protected PDRouteControl pdRouteControl;
	protected PDRouteStop pdRouteStop;
	protected PDSizeDefinition pdSizeDefinition;
	protected PDSoilTicket pdSoilTicket;
	protected PDStandardDelivery pdStandardDelivery;
	protected PDStop pdStop;
	protected PDStraightEvenReturn pdStraightEvenReturn;
	protected PDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected PDUniqueItem pdUniqueItem;
	protected PDWearerInventory pdWearerInventory;
	protected PDWearerInventoryCredit pdWearerInventoryCredit;
	protected PDWeighingTicket pdWeighingTicket;
	protected PDWorkOrder pdWorkOrder;

	protected Language getCurrentLanguage() {
		// Read from the session on each call, so the result follows whichever session is current
		// at that moment.
		return getSession().getCurrentLanguage();
	}

	protected BusinessUnit getCurrentBusinessUnit() {
		return getSession().getCurrentBusinessUnit();
	}

	protected boolean hasModule(ABSModules module) {
		// Module checks are not tied to a plant, unlike the setting readers below.
		return settingsAndModulesMgr.hasModule(module);
	}

	protected int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		// Settings are looked up per plant; a ServerArchipelException from the manager reaches the
		// caller unchanged.
		return settingsAndModulesMgr.getIntSettingValue(plant, settingName);
	}

	protected boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		return settingsAndModulesMgr.getBooleanSettingValue(plant, settingName);
	}

	/**
	 * New log file "name_mask.log" in the folder below the log folder; the folder is created, the
	 * file is not.
	 */
	protected synchronized File createLogFile(String fileName, String directoryName) {
		// The configured log folder may be empty, which changes how the path is built below.
		String logFolder = ABSFolders.getInstance().getLogFolder();
		// With an empty log folder, directoryName is used as it stands, relative to the working
		// directory; otherwise it becomes a subfolder, e.g. "logs" and "Transfer" give
		// "logs/Transfer" where the separator is '/'.
		String folder = logFolder.length() > 0 ? logFolder + File.separatorChar + directoryName : directoryName;
		HelperTools.makeFolder(folder);
		// Only a File object is returned; the caller opens it for writing, and the mask from
		// ABSFileUtils is what keeps the names of separate runs apart.
		return new File(folder, fileName + "_" + ABSFileUtils.getUniqueMaskForLogFile() + ".log");
	}
}

package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDImage;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;

/**
 * Export of the garment dispenser transactions (GDTRANSACTION) of the customers using dispensers of
 * the interface types typeMin..typeMax: the new transactions (status GD 10) of a dispenser
 * configuration of a customer are written for the dispensers in the export folder of the plant
 * setting GDEXPORTPATH (or kept for the message broker), then marked exported (status GD 20).
 */
public abstract class GDExporter {

	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected AppServerCache appServerCache;
	protected PDGDTransaction pdGDTransaction;
	protected PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	protected PDGarmentDispenser pdGarmentDispenser;
	protected PDImage pdImage;
	protected PDProductSize pdProductSize;
	protected PDRaggedItem pdRaggedItem;
	protected PDUniqueItem pdUniqueItem;
	protected PDWearerFunction pdWearerFunction;

	protected ABSResourceBundle res;
	/** The interface types exported. */
	protected int typeMin;
	protected int typeMax;
	/** The folder the files are written to. */
	protected String path;
	/** The charset of the files (the plant setting GDEXPORTCHARSET, ASCII when not set). */
	protected Charset asciiCharset;
	protected Status statusExported;
	/** Whether the transactions are collected for the message broker instead of written to files. */
	protected boolean calledFromMsgBroker;
	/** Whether the secondary ID of the item is exported too; a line whose item is not found is then left out. */
	protected boolean exportSecondary;
	/** The export file being written (not used when called from the message broker). */
	protected BufferedWriter file;
	/**
	 * This list is filled only when the exporter is called from the message broker; otherwise the
	 * lines go to the file writer.
	 */
	protected final List<GarmentDispenserTransaction> transactionsForMsgBroker = new ArrayList<>();

	@PostConstruct
	public void postConstruct() throws ServerArchipelException {
		// This needs a current server session when the bean is created. Its locale is used for the
		// texts and for the exported status.
		res = ABSResourceBundle.getBundle("GarmentDispenser_Res", ServerSessionMgr.getCurrentSession().getLocale());
		path = systemSettingsAndModulesMgr.getStringSettingValue("GDEXPORTPATH");
		String charset = systemSettingsAndModulesMgr.getStringSettingValue("GDEXPORTCHARSET");
		// An unset or blank setting falls back to US-ASCII. An unknown charset name makes
		// Charset.forName throw, so the exporter cannot be created.
		asciiCharset = Charset.forName(charset == null || charset.isBlank() ? "US-ASCII" : charset);
		exportSecondary = systemSettingsAndModulesMgr.getBooleanSettingValue("GDEXPORTSECONDARYID");
		// The exported status (GD 20) is resolved once per exporter and reused for every
		// transaction.
		statusExported = new Status(appServerCache.getStatusID("GD", "20", ServerSessionMgr.getCurrentSession().getLocale()));
	}

	/** Exports the transactions of every customer of the plant with a dispenser configuration of the interface types. */
	public void export(PlantProcess plantprocess, ScheduledProcessLogFile log) throws Exception {
		// Only customers of this plant with a dispenser configuration of this exporter's interface
		// types are visited, one after the other.
		List<Customer> customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), typeMin, typeMax);
		for (Customer customer : customers) {
			log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + customer.getSearchName());
			exportCustomer(customer, plantprocess, log);
		}
	}

	/** Exports the customer's transactions of the exporter's interface types. */
	public abstract void exportCustomer(Customer customer, PlantProcess plantprocess, ScheduledProcessLogFile log) throws Exception;

	/** The name of the interface type for the log. */
	public abstract String getMsgForInterfaceType(int type);

	/**
	 * The new transactions of the customer (in a business unit of the plant) for the dispenser
	 * configuration: without dispenser or for a dispenser of the configuration, oldest first.
	 */
	protected List<GDTransaction> getCollectionForExport(long plantID, long customerID, int interfaceI, int sequenceNumber) throws ServerArchipelException {
		// GD 10 is the status of transactions not yet exported.
		long statusNew = appServerCache.getStatusID("GD", "10", ServerSessionMgr.getCurrentSession().getLocale());
		// A transaction must be new, have no export date, and belong to a business unit of the
		// plant. A transaction without dispenser code matches every configuration of its customer.
		// Ordering by creation date and then ID keeps the order fixed when creation dates are
		// equal.
		List<Long> ids = BillingSql.list("select T.GDTRANSACTION_ID from GDTRANSACTION T join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = T.BUSINESSUNIT_ID"
				+ " where BU.PLANT_ID = ? and T.CUSTOMER_ID = ? and T.STATUS_ID = ? and T.EXPORTDATE is null and (T.GARMENTDISPENSERCODE is null or T.GARMENTDISPENSERCODE in"
				+ " (select GD.CODE from GARMENTDISPENSER GD where GD.CUSTOMER_ID = T.CUSTOMER_ID and GD.INTERFACE = ? and GD.SEQUENCENUMBER = ?))"
				+ " order by T.CREATIONDATE, T.GDTRANSACTION_ID", rs -> rs.getLong(1), plantID, customerID, statusNew, interfaceI, sequenceNumber);
		List<GDTransaction> transactions = new ArrayList<>();
		for (long id : ids) {
			GDTransaction gdt = new GDTransaction(id);
			// Each transaction is loaded on its own, so a long list costs one load per ID.
			pdGDTransaction.load(gdt);
			transactions.add(gdt);
		}
		return transactions;
	}
}

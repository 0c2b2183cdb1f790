/*
 * Exports plant master data and garment records as semicolon-separated CSV files into a configured
 * folder, and imports comma-separated scan files from another configured folder, turning each
 * valid line into an outscan, checkpoint scan or cancelled-scan call on ScanProcedures. initialize
 * must run first, because it sets the plant, the static resource bundle, the output charset, the
 * global-ID flag and the hour interval that both directions read. exportIndaut writes seven files
 * in a fixed order through export, each with a header row and one CRLF-terminated row per record.
 * importIndaut walks the matching files in name order and validates each line in its own
 * transaction through processTransactionsImportFile and processLine. It copies each line to an OK
 * or Error subfolder and moves each source file by its error count. Import progress such as the
 * current workstation, the business unit and the cached ID configurations lives in instance fields
 * shared across lines and files.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDStay;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.garment.DTOInterfaceIndaut;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller a fresh instance, which matters because import progress
 * (workstation, business unit, change flags, loaded ID configurations) is kept in instance fields
 * rather than passed between methods.
 */
@Service
@Scope("prototype")
public class InterfaceIndaut implements MethodObject {
	
	/**
	 * Date-only columns of the export rows use this pattern: eight digits, year then month then
	 * day, with no separators.
	 */
	private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd";

	/**
	 * Set by initialize; export queries filter on its ID, settings are read per plant, and
	 * verifyBuCode compares a business unit's plant against it.
	 */
	private Plant plant;
	/**
	 * Kept to reach the process job log for progress reporting, to initialize ScanProcedures, and
	 * to receive the final import status.
	 */
	private PlantProcess plantProcess;

	/**
	 * Static, so the static helpers showMessage and getLineFromUniqueItem's callers can use it; it
	 * is only assigned in initialize, so any logging before initialize has run finds it null.
	 */
	private static ABSResourceBundle res;

	/**
	 * Every written line ends with this, in the export files, in the OK and Error copies of import
	 * lines, and in the process log.
	 */
	public static final String CRLF = "\r\n";
	private static final String SPACE = " ";
	private static final String SEMICOLON = ";";

	/**
	 * Encoding for the export files and for the OK and Error copies of import lines; chosen from
	 * the EXPORTCHARSET plant setting in initialize.
	 */
	private Charset asciiCharset;

	/**
	 * exportIndaut loops from 1 up to EXPORT_UNIQUEITEM, so these codes must stay consecutive from
	 * 1, with EXPORT_UNIQUEITEM the highest.
	 */
	public static final int EXPORT_CUSTOMERS = 1;
	public static final int EXPORT_DEPARTMENT = 2;
	public static final int EXPORT_WEARERS = 3;
	public static final int EXPORT_PRODUCTGROUPS = 4;
	public static final int EXPORT_PRODUCTS = 5;
	public static final int EXPORT_PRODUCTLISTPERCUSTOMER = 6;
	public static final int EXPORT_UNIQUEITEM = 7;

	/**
	 * Action codes read from the first column of an import line; a line with any other number is
	 * rejected before processLine runs.
	 */
	public static final int ACTION_OUTSCAN = 1;
	public static final int ACTION_CHECKPOINTSCAN = 2;
	public static final int ACTION_CANCELLEDSCAN = 3;

	/**
	 * An import file is picked up only if its lower-cased name starts with this mask and ends with
	 * the extension below; the second underscore-separated token of the name is taken as the
	 * business unit code.
	 */
	public static final String IMPORT_FILENAME_MASK = "IndautScan";
	public static final String IMPORT_FILENAME_MASK_EXTENSION = ".txt";

	
	/**
	 * Used for every lookup of an ID by code: system user, workstation, business unit, unique item
	 * and the special size definition.
	 */
	private HelperService helperService;

	/**
	 * Taken from ServerSessionMgr when the instance is built; import later stores the workstation
	 * and business unit on it, and both directions pass it to endProcess.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	/**
	 * Data access objects; the pd* fields up to pdUniqueIdConfiguration feed the export queries
	 * and the ID configuration cache for import.
	 */
	private PDCustomer pdCustomer;
	private PDWearerEmployment pdWearerEmployment;
	private PDDepartment pdDepartment;
	private PDProductGroup pdProductGroup;
	private PDProductListPerCustomer pdProductListsPerCustomer;
	private PDProduct pdProduct;
	private PDWearer pdWearer;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	
	/**
	 * Data access objects used while importing, to load item details, business unit and plant,
	 * workstation, stay, route, and to ask about recent scans.
	 */
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDBusinessUnit pdBusinessUnit;
	private PDPlant pdPlant;
	private PDWorkstation pdWorkstation;
	private PDStay pdStay;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDUniqueItemProcessor pdUniqueItemProcessor;

	/**
	 * Minimum number of hours between the last outscan and a new outscan of the same item; 0
	 * switches that check off.
	 */
	private int hourInterval;

	/**
	 * When true, unique items are looked up by primary ID alone; when false, by primary ID and the
	 * business unit taken from the file name.
	 */
	boolean isOverAllUniqueGarmentID;
	
	

	// variables for check of import
	private String workstation = null;
	/**
	 * Set when a line's workstation differs from the one last used in the file; it makes
	 * processLine validate the workstation and put it on the session.
	 */
	private boolean workstationchanged = false;
	/**
	 * Distinct primary ID lengths loaded once per import run; an ID whose length matches none of
	 * them is rejected.
	 */
	private ArrayList lengthsID = null;
	/**
	 * ID range configurations loaded once per import run; an ID must fall strictly inside one of
	 * them.
	 */
	private ArrayList codeConfigurations = null;
	/**
	 * Set when a file's business unit code differs from the previous file's; it triggers
	 * verifyBuCode in importIndaut and a reload of bu in processLine.
	 */
	private boolean buChanged = false; // if bu changed when read a line
	/**
	 * Stay ID fetched once per import run with arguments 1 and 20; a cancelled scan is accepted
	 * only for an item in this stay. It stays -1 if the lookup fails.
	 */
	private long customStayID = -1;
	/**
	 * Loaded in processLine when the business unit changes, then passed to every outscan until the
	 * next change.
	 */
	private BusinessUnit bu = null;

	
	/**
	 * Caches and settings manager, used for the stay lookup, the global-ID flag and plant
	 * settings.
	 */
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Passed to each CallbackThreadServer that relays progress messages.
	 */
	private CallbackManager callbackManager;

	/**
	 * Initialiseer interface Indaut
	 */
	public void initialize(PlantProcess pl) throws ServerArchipelException {
		// Must run before any export or import, because res, asciiCharset,
		// isOverAllUniqueGarmentID and hourInterval are all read later without further checks.
		plant = pl.getPlant();
		plantProcess = pl;

		res = ABSResourceBundle.getBundle("InterfaceIndaut_Res");

		// haal de karakterset op
		int chset = 0;
		// If the EXPORTCHARSET lookup fails, the error is only logged and 0 is passed on to
		// getCharsetForSystemSetting.
		try {
			chset = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
			chset = 0;
		}

		isOverAllUniqueGarmentID = false;
		// If the settings cache cannot answer, import falls back to business-unit-scoped ID
		// lookups.
		try {
			isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
		} catch (Exception e) {
			isOverAllUniqueGarmentID = false;
		}

		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		// Charset.forName throws for a name it does not know, which makes initialize fail instead
		// of writing files in an unexpected encoding.
		asciiCharset = Charset.forName(charsetName);

		// time interval for allowed difference in hour between the 2
		// outscan dates
		hourInterval = 0;
		// A missing OUTSCANALLOWHOURINTERVAL setting leaves the interval at 0, which disables the
		// outscan spacing check in processLine.
		try {
			hourInterval = systemSettingsAndModulesMgr.getIntSettingValue(plant, "OUTSCANALLOWHOURINTERVAL");
		} catch (Exception e) {
			hourInterval = 0;
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting")
					+ " OUTSCANALLOWHOURINTERVAL");
		}
	}

	// **************************************************** EXPORT ****************************************************//
	/*
	 * Selekteer alle data en maak de export files
	 */
	public void exportIndaut(final Language plantProcessLanguage) throws ServerArchipelException {
		// Stays null if the log file cannot be created; showMessage and closeLog accept a null
		// writer, so the export then runs without a file log.
		FileWriter logProcessing = null;
		// The callback name includes this instance's hash code so that concurrent runs get
		// different callback channels; the thread starts before the try, so it runs even if setup
		// below fails.
		final CallbackObject callbackObj = new CallbackObject("Interface Indaut" + this.hashCode());
		final CallbackThreadServer callbackThreadserver = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), 
				callbackObj, false, callbackManager);
		callbackThreadserver.start();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			// Progress and error messages go through this proxy both to the callback and to the
			// plant process job log.
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					"InterfaceIndaut", true);

			proxyPL.startProcess();

			try {
				// The log file name is built by createLogFile from the base name ExportIndaut plus
				// the current date and time.
				logProcessing = new FileEncodingWriter(createLogFile("ExportIndaut"));
			} catch (FileNotFoundException fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}

			String dirPath = "";
			// get directory path

			// if services has no directory information, show error message
			try {
				dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "EXPDIRINDAUT");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIRINDAUT");
				dirPath = null;
			}
			// A missing or blank EXPDIRINDAUT setting stops the export before any file is touched;
			// the exception is caught below and rethrown as ServerArchipelException.
			if (dirPath == null || (dirPath != null && "".equals(dirPath.trim()))) {
				proxyPL.setErrorMessage(res.getString("msgNoExpDirectory"));
				throw new Exception(res.getString("msgNoExpDirectory"));
			} else {
				// Appends the platform separator when it is missing, so "/data/exp" becomes
				// "/data/exp/".
				if (!dirPath.substring(dirPath.length() - 1, dirPath.length()).equals(File.separator)) {
					dirPath = dirPath + File.separator;
				}
			}

			// controle: directory moet ook bestaan
			File dir = new File(dirPath);
			// The folder must already exist and be a directory; export never creates it.
			if ((!dir.exists()) || (!dir.isDirectory())) {
				proxyPL.setErrorMessage(res.getString("logDirInvalid"));
				throw new Exception(res.getString("logDirInvalid"));
			}

			// verifieer folder
			try {
				ABSFileUtils.checkFolderExists(dirPath);
			} catch (FileNotFoundException fnfe) {
				proxyPL.setErrorMessage(res.getString("msgDirectoryInvalid"));
				throw new Exception(res.getString("msgDirectoryInvalid"), fnfe);
			}

			// Runs types 1 to 7 in order: customers, departments, wearers, product groups,
			// products, product lists per customer and unique items. Each call opens, fills and
			// closes its own file, and failures inside export are passed to
			// ExceptionHandlerServer.handle.
			int i = 1;
			while (i <= EXPORT_UNIQUEITEM) {
				export(proxyPL, logProcessing, dirPath, plantProcessLanguage, i);
				i++;
			}

		} catch (Exception ex) {
			// Records the failure in the log and closes it before wrapping, so the cause reaches
			// the log file even though the caller only sees the ServerArchipelException.
			showMessage(logProcessing, ex.getMessage());
			closeLog(logProcessing);
			throw new ServerArchipelException(ex.getMessage(), ex);
		} finally { // ALWAYS execute, whatever the result
			// Runs on success and on failure, so the progress process is always ended; closing an
			// already closed FileWriter has no effect.
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
				if (proxyPL != null) {
					proxyPL.endProcess(session);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
	}

	/**
	 * Maps the export type to its file name, creates or truncates that file in dirPath, lets the
	 * matching exporter fill it, and afterwards deletes the file if it ended up empty.
	 */
	private void export(final ProxyCallbackProgressListenerWithLogger proxyPL, final FileWriter log,
			final String dirPath, final Language plantProcessLanguage, int type) throws ServerArchipelException {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		// files een bepaalde naam geven
		String printFileName = "";
		File directory = null;
		File file = null;

		String hlp = "";
		try {
			// Only the codes 1 to 7 are expected; any other code leaves hlp empty and the file
			// name ".csv", and no exporter runs.
			switch (type) {
			case EXPORT_CUSTOMERS:
				hlp = "MAL_REL";
				break;
			case EXPORT_DEPARTMENT:
				hlp = "MAL_AFD";
				break;
			case EXPORT_PRODUCTGROUPS:
				hlp = "MAL_ARG";
				break;
			case EXPORT_PRODUCTS:
				hlp = "MAL_ART";
				break;
			case EXPORT_PRODUCTLISTPERCUSTOMER:
				hlp = "MAL_ARR";
				break;
			case EXPORT_UNIQUEITEM:
				hlp = "MAL_A42";
				break;
			case EXPORT_WEARERS:
				hlp = "MAL_A43";
				break;
			}
			printFileName = hlp + ".csv";

			directory = new File(dirPath);
			file = new File(directory, printFileName);

			// create file if missing
			try {
				// Creates the file when missing; an IOException here is reported as the file being
				// locked and rethrown into the catch below.
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (IOException ioe) {
				proxyPL.setMessage(res.getString("file") + " " + printFileName + " "
						+ res.getString("msgLocked"));
				showMessage(log, res.getString("file") + " " + printFileName + " "
						+ res.getString("msgLocked"));
				closeLog(log);
				throw ioe;
			}
			// check if file is writeable
			if (!file.canWrite()) {
				proxyPL.setMessage(res.getString("file") + " " + printFileName + " "
						+ res.getString("msgRights"));
				throw new Exception(res.getString("file") + " " + printFileName + " "
						+ res.getString("msgRights"));
			}

			// append is false, so each run replaces the previous content of the file.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);

			// Dispatches to the writer for the type; the customer, department, wearer and unique
			// item exports are scoped to the plant, and products use the language passed to
			// exportIndaut.
			switch (type) {
			case EXPORT_CUSTOMERS:
				exportCustomers(proxyPL, plant, osw, log);
				break;
			case EXPORT_DEPARTMENT:
				exportDepartments(proxyPL, plant, osw, log);
				break;
			case EXPORT_WEARERS:
				exportWearers(proxyPL, plant, osw, log);
				break;
			case EXPORT_PRODUCTGROUPS:
				exportProductGroups(proxyPL, osw, log);
				break;
			case EXPORT_PRODUCTS:
				exportProducts(proxyPL, osw, plantProcessLanguage, log);
				break;
			case EXPORT_PRODUCTLISTPERCUSTOMER:
				exportProductListPerCustomer(proxyPL, osw, log);
				break;
			case EXPORT_UNIQUEITEM:
				exportUniqueItems(proxyPL, plant, osw, log);
				break;
			}
		} catch (Exception ex) {
			proxyPL.setMessage(ex.getMessage());
			showMessage(log, ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		} finally { // ALWAYS execute, whatever the result
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
				// The writer is closed first, so the length is final; every exporter writes a
				// header row first, so the file is only empty when that header write failed.
				if (file != null) {
					if (file.length() < 1) {
						file.delete();
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Writes MAL_REL rows: the header row, then one row of 38 columns per customer of the plant,
	 * matched to the header by position. Columns that have no source in this code get a single
	 * space.
	 */
	private void exportCustomers(final ProxyCallbackProgressListenerWithLogger proxyPL, final Plant plant,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {
		// **Customers**
		proxyPL.setMessage(res.getString("logExpCustomers"));
		showMessage(log, res.getString("logExpCustomers"));
		// Only for the progress message; the rows themselves use the yyyyMMdd pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		int count = 0;

		try {
			String line = "CLIENTNR;SHORT_NAME;NAME;PT_ADRESS;PT_PCODE;PT_CITY;AF_ADRES;AF_PCODE;AF_CITY;FA_ADRES;FA_PCODE;FA_CITY;TELEPHONE;TELEFAX;DEBITNR;RSOCODE;PRICE_TABLE;COLLECTIVE_INVOICE;REMARK;STATUS;PRICE_TABLE_YN;DATE_ACTIVE;WEEK_ACTIVE;YEAR_ACTIVE;EXTRA_NAME;SERVTEAM_NO;DISM_NO;SALES_AREA;QUALITY_CLASS;DATE_INACTIVE;REASON_INACT;INVOICE_NAME;CONCERN_CODE;COST_PLACE;CL_CODE;CL_SEC_CUSTNR;CHECK_CLASS;FIN_METHOD";
			writeAndFlushInOSW(osw, line);
			// A null or empty list writes only the header row, so the file is kept with no data
			// rows.
			ArrayList customers = pdCustomer.getCustomersForExportToIndaut(plant.getID());
			if (customers != null) {
				if (!customers.isEmpty()) {
					Customer cust = null;
					String msg = "";
					Iterator it = customers.iterator();
					while (it.hasNext()) {
						count++;
						cust = (Customer) it.next();
						line = "";
						msg = "";

						// getValue turns a null value, or a value that String.valueOf rendered as
						// the text null, into a single space, so the column count never changes.
						line += getValue(String.valueOf(cust.getNumber())) + SEMICOLON;
						line += getValue(cust.getSearchName()) + SEMICOLON;
						line += getValue(cust.getName()) + SEMICOLON;
						line += getValue(cust.getMailAddress().getStreet()) + SEMICOLON;
						line += getValue(cust.getMailAddress().getZipCode()) + SEMICOLON;
						line += getValue(cust.getMailAddress().getCity()) + SEMICOLON;
						line += getValue(cust.getVisitAddress().getStreet()) + SEMICOLON;
						line += getValue(cust.getVisitAddress().getZipCode()) + SEMICOLON;
						line += getValue(cust.getVisitAddress().getCity()) + SEMICOLON;
						line += getValue(cust.getInvoiceAddress().getStreet()) + SEMICOLON;
						line += getValue(cust.getInvoiceAddress().getZipCode()) + SEMICOLON;
						line += getValue(cust.getInvoiceAddress().getCity()) + SEMICOLON;
						line += getValue(cust.getPhoneNo()) + SEMICOLON;
						line += getValue(cust.getFaxNo()) + SEMICOLON;
						line += getValue(String.valueOf(cust.getDebtor().getNumber())) + SEMICOLON;
						line += getValue(cust.getMarketSegment().getCode()) + SEMICOLON;
						line += SPACE + SEMICOLON;
						// Y when the debtor has consolidated invoicing, otherwise N.
						line += getValue(cust.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() ? "Y"
								: "N") + SEMICOLON;
						line += getValue(cust.getRemark()) + SEMICOLON;
						// Active customers are written as A, all others as O.
						line += (cust.isActive() ? "A" : "O") + SEMICOLON;
						line += "N" + SEMICOLON;
						// formatDate returns a space for a null date; the week and year columns
						// that follow come straight from ABSDateUtils without getValue.
						line += formatDate(cust.getDateActive(),
								DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN)) + SEMICOLON;
						line += ABSDateUtils.getWeekNumber(cust.getDateActive()) + SEMICOLON;
						line += ABSDateUtils.getYearNumber(cust.getDateActive()) + SEMICOLON;
						line += getValue(cust.getExtraname1()) + SEMICOLON;
						line += getValue(cust.getServiceTeam().getCode()) + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += getValue(cust.getSalesArea().getCode()) + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += formatDate(cust.getDateInactive(),
								DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN)) + SEMICOLON;
						line += getValue(cust.getVatNumber()) + SEMICOLON;
						line += getValue(cust.getLegalName()) + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += getValue(cust.getLegacyCustomerNumber()) + SEMICOLON;
						line += SPACE + SEMICOLON;
						// The last column has no trailing semicolon.
						line += SPACE;
						writeAndFlushInOSW(osw, line);
					}
				}
			}
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_REL.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_REL.csv" + " "
					+ res.getString("msgLocked"), ace);
		}
		// count is the number of data rows written, not counting the header.
		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Appends CRLF and flushes after every line, so if the export fails midway, every earlier line
	 * is already on disk.
	 */
	private void writeAndFlushInOSW(OutputStreamWriter osw, String line) throws IOException {
		osw.write(line + CRLF);
		osw.flush();
	}

	/**
	 * Writes MAL_AFD rows: the header row, then 8 columns per department of the plant; the last
	 * three columns are always a space.
	 */
	private void exportDepartments(final ProxyCallbackProgressListenerWithLogger proxyPL, final Plant plant,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {
		// **Departments**
		proxyPL.setMessage(res.getString("logExpDepartment"));
		showMessage(log, res.getString("logExpDepartment"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		int count = 0;

		try {
			String line = "AFD_CLIENTNR;AFD_DEPNR;AFD_DESCRIPTION;AFD_OCCUPANCY;AFD_STDPACKING;AFD_PATDAYSBUDGET;AFD_WEEKBUDGET;AFD_KGWEEKBUDGET";
			writeAndFlushInOSW(osw, line);
			ArrayList departments = pdDepartment.getDepartmentsForExportToIndaut(plant.getID());
			if (departments != null) {
				if (!departments.isEmpty()) {
					Department dep = null;
					String msg = "";
					Iterator it = departments.iterator();
					while (it.hasNext()) {
						count++;
						dep = (Department) it.next();
						line = "";
						msg = "";

						// These values are written without getValue, so a null is not replaced by
						// a space.
						line += String.valueOf(dep.getCustomer().getNumber()) + SEMICOLON;
						line += String.valueOf(dep.getNumber()) + SEMICOLON;
						line += dep.getDescription() + SEMICOLON;
						line += dep.getOccupancy() + SEMICOLON;
						// Y when the department uses a standard pack amount, otherwise N.
						line += (dep.isStandardPackAmount() ? "Y" : "N") + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE;

						writeAndFlushInOSW(osw, line);
					}
				}
			}
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_AFD.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_AFD.csv" + " "
					+ res.getString("msgLocked"), ace);
		}
		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Writes MAL_ARG rows: the product group code, the legacy product group code, and a blank
	 * third column.
	 */
	private void exportProductGroups(final ProxyCallbackProgressListenerWithLogger proxyPL,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {
		// **ProductGroups**
		proxyPL.setMessage(res.getString("logExpProductGroups"));
		showMessage(log, res.getString("logExpProductGroups"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		int count = 0;

		try {
			String line = "ARG_ARTGROUPNR;ARG_DESCRIPTION;ARG_TAXCODE";
			writeAndFlushInOSW(osw, line);
			// Descriptions are taken in the session's current language, not in the plant process
			// language used for products.
			ArrayList productGroups = pdProductGroup.getProductGroupsForExportToIndaut(session
					.getCurrentLanguage().getID());
			if (productGroups != null) {
				if (!productGroups.isEmpty()) {
					ProductGroup pg = null;
					String msg = "";
					Iterator it = productGroups.iterator();
					while (it.hasNext()) {
						count++;
						pg = (ProductGroup) it.next();
						line = "";
						msg = "";

						line += pg.getCode() + SEMICOLON;
						line += pg.getLegacyProductGroupCode() + SEMICOLON;
						line += SPACE;
						writeAndFlushInOSW(osw, line);
					}
				}
			}
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_ARG.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_ARG.csv" + " "
					+ res.getString("msgLocked"), ace);
		}
		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Writes MAL_ARR rows: customer number, product code, three blank columns, and the finishing
	 * method code as the last column.
	 */
	private void exportProductListPerCustomer(final ProxyCallbackProgressListenerWithLogger proxyPL,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {
		// **ProductListsPerCustomer**
		proxyPL.setMessage(res.getString("logExpProductsList"));
		showMessage(log, res.getString("logExpProductsList"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		int count = 0;

		try {
			String line = "CLIENTNR;ARTNR;PRICE;RENT_OWN_POOL;WEIGHT;FIN_METHOD";
			writeAndFlushInOSW(osw, line);
			// Filtered by the plant ID held in the field.
			ArrayList productLists = pdProductListsPerCustomer.getProductListsForExportToIndaut(plant
					.getID());
			if (productLists != null) {
				if (!productLists.isEmpty()) {
					ProductListPerCustomer plpc = null;
					String msg = "";
					Iterator it = productLists.iterator();
					while (it.hasNext()) {
						count++;
						plpc = (ProductListPerCustomer) it.next();
						line = "";
						msg = "";

						line += String.valueOf(plpc.getCustomer().getNumber()) + SEMICOLON;
						line += plpc.getProduct().getCode() + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += plpc.getFinishingMethod().getCode();

						writeAndFlushInOSW(osw, line);
					}
				}
			}
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_ARR.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_ARR.csv" + " "
					+ res.getString("msgLocked"), ace);
		}
		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Writes MAL_ART rows of 8 columns per product: code, short description, product group code,
	 * packing sequence, Y/N for occupancy related, registration unit code, a blank column, and the
	 * theoretical weight.
	 */
	private void exportProducts(final ProxyCallbackProgressListenerWithLogger proxyPL,
			final OutputStreamWriter osw, final Language plantProcessLanguage, final FileWriter log)
			throws ServerArchipelException, IOException {
		// **Products**
		proxyPL.setMessage(res.getString("logExpProducts"));
		showMessage(log, res.getString("logExpProducts"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		int count = 0;

		try {
			String line = "ARTNR;DESCRIPTION;ART_CLASS_NR;PACK_ORDER;OCCUP_RELATED;PACK_UNIT;SPECIAL_PRICE;WEIGHT";
			writeAndFlushInOSW(osw, line);
			// Uses the language passed in from exportIndaut.
			ArrayList products = pdProduct.getProductsForExportToIndaut(plantProcessLanguage.getID());
			if (products != null) {
				if (!products.isEmpty()) {
					Product pr = null;
					String msg = "";
					Iterator it = products.iterator();
					while (it.hasNext()) {
						count++;
						pr = (Product) it.next();
						line = "";
						msg = "";

						line += pr.getCode() + SEMICOLON;
						line += pr.getShortDescription() + SEMICOLON;
						line += pr.getProductGroup().getCode() + SEMICOLON;
						line += String.valueOf(pr.getPackingSequence()) + SEMICOLON;
						line += (pr.isOccupancyRelated() ? "Y" : "N") + SEMICOLON;
						line += pr.getRegistrationUnit().getCode() + SEMICOLON;
						line += SPACE + SEMICOLON;
						line += String.valueOf(pr.getTheoreticalWeight());
						writeAndFlushInOSW(osw, line);
					}
				}
			}
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_ART.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_ART.csv" + " "
					+ res.getString("msgLocked"), ace);
		}
		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Writes MAL_A42: the header row here, then rows that the data layer writes straight into osw;
	 * it returns the number of rows written.
	 */
	private void exportUniqueItems(final ProxyCallbackProgressListenerWithLogger proxyPL, final Plant plant,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {

		// **UniqueItems**
		proxyPL.setMessage(res.getString("logExpUniqueItems"));
		showMessage(log, res.getString("logExpUniqueItems"));
		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		final String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		long count = 0;

		// ID of the size definition whose code is "*", passed to the query; if there is none, -1
		// is passed.
		long specialSizeId = -1L;
		try {
			specialSizeId = helperService.getFirstID("sizedefinition", "sizedefinition_id", "code", "*");
		} catch (ExhaustedResultSetException er) {
			specialSizeId = -1L;
		}

		try {
			// 54 header columns; getLineFromUniqueItem produces the same count for an item with at
			// most five scans.
			String line = "BARCODE;RELNR;DRAGERSNR;VERHUURNR;SETVOLGNR;JAARNR;MAANDNR;WEEKNR;EERST_INZET;LAATST_INZET;KLEDINGCODE;MAATKODE;AANPASKODE;EIGENDOMWAS;UITROULDAT;BEWASINZET;WEKENOUDINZET;SEINKODE;WASPROCESNR;REPARATIES;VORIG_REPA;BEWASSINGEN;OVERWAS;REPARATIEDAT;KWALITEITBEOR;VERBLIJFPL;STATUS;INSCANDAT;SCANDAT;SCANTIJD;UIT_DATUM_1;UIT_DATUM_2;UIT_DATUM_3;UIT_DATUM_4;UIT_DATUM_5;UIT_TIJD_1;UIT_TIJD_2;UIT_TIJD_3;UIT_TIJD_4;UIT_TIJD_5;EINDEKONTRAKT;KASTNR;VAKNR;AANSCHAFDATUM;NOGREPAREREN;GEBRUIKSWEKEN;RES_KLEDING;BUITENGEBRUIK;MUTATIEDAT;KLANTGEBONDEN;BALIESCANDAT;SCHOON_RETOUR;SORT_ADRES;DEPNR";
			writeAndFlushInOSW(osw, line);
			count = pdUniqueItem.getUniqueItemsForExportToIndaut(plant.getID(), specialSizeId, osw);
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_A42.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_A42.csv" + " "
					+ res.getString("msgLocked"), ace);
		}

		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Builds one MAL_A42 row for a non-pool garment. If reading any part of the item throws, the
	 * row keeps what was appended so far followed by the text "error in writing line ", and the
	 * exception does not reach the caller.
	 */
	public static final String getLineFromUniqueItem(UniqueItemNonPool ui) {
		StringBuilder line = new StringBuilder("");

		try {

			// barcode
			line.append(getValue(ui.getPrimaryID()) + SEMICOLON);
			// residual value
			line.append(getValue(String.valueOf(ui.getResidualValue())) + SEMICOLON);
			// wearernumber
			line.append(getValue(String.valueOf(ui.getWearerEmployment().getWearer()
					.getWearerNumber()))
					+ SEMICOLON);
			line.append(SPACE + SEMICOLON);
			line.append(SPACE + SEMICOLON);
			// year of purchase
			line.append(getValue(String.valueOf(ABSDateUtils.getYearNumber(ui
					.getUniqueItemFixedInfo().getPurchaseDate())))
					+ SEMICOLON);
			// month of purchase
			line.append(getValue(String.valueOf(ABSDateUtils.getMonthNumber(ui
					.getUniqueItemFixedInfo().getPurchaseDate())))
					+ SEMICOLON);
			// week of purchase
			line.append(getValue(String.valueOf(ABSDateUtils.getWeekNumber(ui
					.getUniqueItemFixedInfo().getPurchaseDate())))
					+ SEMICOLON);
			// first issue date
			line.append(formatDate(ui.getUniqueItemFixedInfo().getFirstIssueDate(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON);
			// last issue date
			line.append(formatDate(ui.getUniqueItemFixedInfo().getLastIssueDate(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN)) + SEMICOLON);
			// garment code
			line.append(getValue(ui.getProduct().getCode()) + SEMICOLON);
			// size
			line.append(getValue(ui.getSizeDefinition().getCode()) + SEMICOLON);
			// adjustment code
			line.append(getValue(String.valueOf(ui.getBatchNumber())) + SEMICOLON);
			// ours
			line.append(getValue((ui.isCustomerOwned() ? "N" : "Y")) + SEMICOLON);
			// last outscan on stock
			if (ui.getStatus().getCode().equals("20")) {
				// For status code "20" this column is left blank; for other statuses it carries
				// the last on-stock date.
				line.append(SPACE + SEMICOLON);
			} else {
				line.append(formatDate(ui.getUniqueItemFixedInfo().getLastOnStockDate(),
						DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN)) + SEMICOLON);
			}
			// washes this issue
			line.append(getValue(String.valueOf(ui.getWashesThisIssue()))
					+ SEMICOLON);
			// how many weeks the gar has been out
			if (ui.getStatus().getCode().equals("20")) {
				// For status code "20", the number of weeks from the last issue date to today; for
				// other statuses a fixed 0.
				line.append(getValue(String.valueOf(ABSDateUtils.getNoWeeksInBetween(
						Date.valueOf(LocalDate.now()), ui.getUniqueItemFixedInfo()
								.getLastIssueDate())))
						+ SEMICOLON);
			} else {
				line.append(String.valueOf(0) + SEMICOLON);
			}

			// deposit stock location
			line.append(getValue(ui.getDepositStockLocation()) + SEMICOLON);
			// For status code "20", the secondary ID and the repairs this issue; otherwise the
			// washing process code of the product and a fixed 0.
			if (ui.getStatus().getCode().equals("20")) {
				line.append(getValue(ui.getSecondaryID()) + SEMICOLON);
				line.append(getValue(String.valueOf(ui.getRepairsThisIssue()))
						+ SEMICOLON);
			} else {
				line.append(getValue(ui.getProduct().getWashingProcess().getCode())
						+ SEMICOLON);
				line.append(String.valueOf(0) + SEMICOLON);
			}

			line.append(ui.getRepairsTotal() + SEMICOLON); // reparaties
			line.append(ui.getWashesTotal() + SEMICOLON); // washes
			line.append(ui.getRewashTotal() + SEMICOLON); // overwash

			// The repair date column is always blank.
			line.append(SPACE+ SEMICOLON); // reparatiedatum
			line.append(getValue(ui.getUniqueItemFixedInfo().getQualityGrade()
					.getCode())
					+ SEMICOLON); // kwaliteit

			// location
			String aux = "";
			// Stay numbers 10 and 30 to 36 each map to a fixed letter; any other number from 20 to
			// 29 maps to U, and everything else to L. For example, 25 gives U and 40 gives L.
			switch (ui.getStay().getStayNr()) {
			case 10:
				aux = "M";
				break;
			case 30:
				aux = "W";
				break;
			case 31:
				aux = "O";
				break;
			case 32:
				aux = "R";
				break;
			case 33:
				aux = "C";
				break;
			case 34:
				aux = "S";
				break;
			case 35:
				aux = "P";
				break;
			case 36:
				aux = "V";
				break;
			default:
				aux = ui.getStay().getStayNr() <= 29 && ui.getStay().getStayNr() >= 20 ? "U"
						: "L";
				break;
			}
			line.append(aux + SEMICOLON);

			aux = "";
			// Status codes 20, 10 and 30 map to I, V and T; any other code maps to Z.
			if (ui.getStatus().getCode().equals("20")) {
				aux = "I";
			} else if (ui.getStatus().getCode().equals("10")) {
				aux = "V";
			} else if (ui.getStatus().getCode().equals("30")) {
				aux = "T";
			}

			else {
				aux = "Z";
			}
			line.append(aux + SEMICOLON);
			line.append(formatDate(ui.getLastInScanDate(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON);

			// The emblems list is treated as the item's scans; a null list becomes empty, so the
			// scan columns below are padded with blanks.
			ArrayList scans = ui.getAllEmblems();
			if (scans == null) {
				scans = new ArrayList();
			}
			Scan sc = null;
			Iterator scansit = scans.iterator();
			// Only the first scan is compared with the item's own last scan date.
			if (scansit.hasNext()) {
				sc = (Scan) scansit.next();
			}
			String lastScandate = formatDate( ui.getLastScanDate(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN));
			// Uses the first scan's date when the item has no last scan date, or when
			// compareTimestamps puts the item's date before that scan; otherwise it keeps the
			// item's date.
			if (sc != null) {
				if (ui.getLastScanDate() == null
						|| ABSDateUtils.compareTimestamps(
								new Timestamp(ui.getLastScanDate().getTime()),
								sc.getScanTimestamp(), false) < 0) {
					lastScandate = formatDate(sc.getScanTimestamp(), DateTimeFormatter
							.ofPattern(DATE_TIME_FORMATTER_PATTERN));
				}
			}
			// Appends the last scan date and then a blank column, so two columns are written here.
			line.append(lastScandate + "; "+SEMICOLON);

			// scandate
			int i = 0;

			// One date column per scan; with fewer than five scans the remaining columns are
			// padded with a space each, to keep the five date columns.
			scansit = scans.iterator();
			while (scansit.hasNext()) {
				sc = (Scan) scansit.next();
				line.append(formatDate(sc.getScanTimestamp(), DateTimeFormatter
						.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON);
				i++;
			}
			while (i < 5) {
				line.append(SPACE + SEMICOLON);
				i++;
			}

			// scantime
			Iterator scansit2 = scans.iterator();
			i = 0;
			while (scansit2.hasNext()) {
				sc = (Scan) scansit2.next();
				// The scan is formatted as 14 digits (yyyyMMddHHmmss) and characters 8 to 13 are
				// kept, so a value ending in 134507 gives the time 134507.
				line.append(formatDate(sc.getScanTimestamp(), DateTimeFormatter
						.ofPattern("yyyyMMddHHmmss")).substring(8, 14) + SEMICOLON);
				i++;
			}
			// Pads the time columns to five in the same way as the date columns.
			while (i < 5) {
				line.append(SPACE + SEMICOLON);
				i++;
			}

			line.append(formatDate(ui.getUniqueItemFixedInfo().getEndDateFullRent(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON); // contract
																		// enddate
			line.append(getValue(ui.getWearerEmployment().getLocker().getBank())
					+ SEMICOLON); // bank
			line.append(getValue(ui.getWearerEmployment().getLocker()
					.getLocker())
					+ SEMICOLON); // locker
			line.append(formatDate(ui.getUniqueItemFixedInfo().getPurchaseDate(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON); // purchase
																		// date
			line.append("N"+SEMICOLON); // to repair
			// Unlike the earlier weeks column, this one is computed for every status.
			line.append(getValue(String.valueOf(ABSDateUtils.getNoWeeksInBetween(
					Date.valueOf(LocalDate.now()), ui.getUniqueItemFixedInfo()
							.getLastIssueDate())))
					+ SEMICOLON); // uses weeks
			line.append(SPACE + SEMICOLON); // reserve clothing
			line.append(SPACE + SEMICOLON); // out of order
			line.append(formatDate(ui.getTimestamp(), DateTimeFormatter
					.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON);
			line.append(getValue(ui.getUniqueItemFixedInfo().getRemark())
					+ SEMICOLON); // customer bound
			line.append(SPACE + SEMICOLON); // balie scan
			line.append(SPACE + SEMICOLON); // schoon retour
			line.append(SPACE + SEMICOLON); // sort address
			// The last column has no trailing semicolon.
			line.append(getValue(String.valueOf(ui.getUniqueItemFixedInfo().getWearerInventoryCreditID())));

		} catch (Exception e) {
			line.append("error in writing line ");
		}
		return line.toString();
	}

	private void exportWearers(final ProxyCallbackProgressListenerWithLogger proxyPL, final Plant plant,
			final OutputStreamWriter osw, final FileWriter log) throws ServerArchipelException, IOException {
		// **Wearers**
		proxyPL.setMessage(res.getString("logExpWearers"));
		showMessage(log, res.getString("logExpWearers"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		proxyPL.setMessage(res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logExportDateTime") + hlp);
		long count = 0;

		try {
			String line = "RELNR;WEARERNR;SHORTNAME;NAME;GENDER;DEPNR;ADMINNR;LOCKER;COMPARTMENT;CHANGES;SIZE1;SIZE2;SIZE3;ADJUSTMENT;FUNCTIONCODE;INVENTORY;SORTSTATION;STARTDATE;ENDDATE;SIGNAL;CONTRACTTYPE;LABEL;LABELPLACE;ADJUSTMENTCODE;QUALITYCLASS;BODYFITTING;HEADFITTING;SHOEFITTING;RESERVE";
			writeAndFlushInOSW(osw, line);
			count = pdWearer.getWearersForExportToIndaut(plant.getID(), osw);
		} catch (IOException ace) {
			proxyPL.setErrorMessage(res.getString("file") + " " + "MAL_A43.csv" + " "
					+ res.getString("msgLocked"));
			throw new IOException(res.getString("file") + " " + "MAL_A43.csv" + " "
					+ res.getString("msgLocked"), ace);
		}

		proxyPL.setMessage(res.getString("Exported") + " " + count);
		showMessage(log, res.getString("Exported") + " " + count);
		showMessage(log, "");
	}

	/**
	 * Builds one MAL_A43 row of 29 columns for a wearer, matching the header in exportWearers.
	 * Department, locker, function and dispenser all come from the first employment, so the wearer
	 * must have at least one; an empty list makes get(0) throw, and this method does not catch it.
	 */
	public static final String getLineFromWearer(final Wearer wr) {
		String line = "";
		line += getValue(String.valueOf(wr.getCustomer().getNumber())) + SEMICOLON;
		line += getValue(String.valueOf(wr.getWearerNumber())) + SEMICOLON;
		line += getValue(wr.getSearchName()) + SEMICOLON;
		line += getValue(wr.getFullName()) + SEMICOLON;
		line += getValue(String.valueOf(wr.getSex())) + SEMICOLON;
		// Only the first employment in the list is exported, even when there are several.
		WearerEmployment we = wr.getWearerEmployments().get(0);
		line += getValue(String.valueOf(we.getDistributionPoint().getDepartment()
				.getNumber())) + SEMICOLON;
		line += getValue(wr.getCustomerEmployeeNumber()) + SEMICOLON;
		line += getValue(we.getLocker().getBank()) + SEMICOLON;
		line += getValue(we.getLocker().getLocker()) + SEMICOLON;
		// These columns (changes, three sizes, adjustment) are written as blanks.
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;

		line += SPACE + SEMICOLON;

		line += getValue(we.getWearerFunction().getCode()) + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += getValue(we.getGarmentDispenser().getCode()) + SEMICOLON;
		line += formatDate(wr.getDateActive(), DateTimeFormatter
				.ofPattern(DATE_TIME_FORMATTER_PATTERN))	+ SEMICOLON;
		line += formatDate(wr.getDateInactive(), DateTimeFormatter
				.ofPattern(DATE_TIME_FORMATTER_PATTERN)) + SEMICOLON;
		line += getValue(wr.getFlag().getCode()) + SEMICOLON;
		// The last nine columns, contract type through reserve, are always blank.
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE + SEMICOLON;
		line += SPACE;

		return line;
	}

	// **************************************************** IMPORT
	// ****************************************************//

	/*
	 * Import van de Indaut scan files
	 */
	public void importIndaut() throws ServerArchipelException{
		// The counters collect totals across all files; the OK and Error folder names are fixed
		// subfolders of the import folder.
		FileWriter logProcessing = null;
		int totFilesOk = 0;
		int totFilesError = 0;
		int totalLinesOk = 0;
		int totalLinesErrors = 0;
		String folderImportedOk = "OK";
		String folderImportedError = "Error";
		String logLine;
		File dirOk = null;
		File dirErr = null;
		File dest = null;
		ArrayList result = null;
		long buId = -1;
		String buCode = "";
		String buCodeAux = "";
		// Collects the names of files moved to the Error folder, for the summary written to the
		// central log at the end.
		StringBuffer lastProcessedFile = new StringBuffer();
		
		// Same callback and progress setup as the export; the thread starts before the try.
		final CallbackObject callbackObj = new CallbackObject("Interface Indaut" + this.hashCode());
		final CallbackThreadServer callbackThreadserver = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), 
				callbackObj, false, callbackManager);
		callbackThreadserver.start();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		
		
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					"InterfaceIndaut", true);

			proxyPL.startProcess();

	        // One ScanProcedures instance, initialized with this plant process, is shared by every
	        // line of every file.
	        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
	        scanProcedures.initialize(plantProcess);

			try {
				// A log file that cannot be created is tolerated; messages then only go to the
				// progress listener.
				logProcessing = new FileEncodingWriter(createLogFile("ImportIndaut"));
			} catch (Exception fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}

			String dirPath = "";
			// get directory path
			// if services has no directory information, show error message
			try {
				 dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "IMPDIRINDAUT");
			} catch (Exception ex) {
				proxyPL.setErrorMessage(res.getString("msgErrSystemSetting") + " IMPDIRINDAUT");
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " IMPDIRINDAUT");
				dirPath =  null;
			}

			// A missing or blank IMPDIRINDAUT setting aborts the import through the catch at the
			// end of the method.
			if (dirPath == null || (dirPath != null && "".equals(dirPath.trim()))) {
				proxyPL.setErrorMessage(res.getString("msgNoExpDirectory"));
				throw new Exception(res.getString("msgNoExpDirectory"));
			}
			// check if folder exists
			try {
				ABSFileUtils.checkFolderExists(dirPath);
			} catch (FileNotFoundException fnfe) {
				proxyPL.setErrorMessage(res.getString("msgImpDirectoryInvalid"));
				throw new Exception(res.getString("msgImpDirectoryInvalid"), fnfe);
			}

			// create OK subfolder
			String dirPathOk = dirPath + File.separator + folderImportedOk;
			// The return statements below still run the finally block, so the progress process is
			// ended even when a subfolder cannot be created.
			HelperTools.makeFolder(dirPathOk);
			// check if succes-folder exists
			try {
				ABSFileUtils.checkFolderExists(dirPathOk);
			} catch (FileNotFoundException fnfe) {
				proxyPL.setErrorMessage(res.getString("msgErrCreatingSubdirDone"));
				showMessage(logProcessing, res.getString("msgErrCreatingSubdirDone"));
				closeLog(logProcessing);
				return;
			}

			// create ERROR subfolder
			String dirPathError = dirPath + File.separator + folderImportedError;
			HelperTools.makeFolder(dirPathError);

			// check if error-folder exists
			try {
				ABSFileUtils.checkFolderExists(dirPathError);
			} catch (FileNotFoundException fnfe) {
				proxyPL.setErrorMessage(res.getString("msgErrCreatingSubdirError"));
				showMessage(logProcessing, res.getString("msgErrCreatingSubdirError"));
				closeLog(logProcessing);
				return;
			}

			dirOk = new File(dirPathOk);
			dirErr = new File(dirPathError);

			File folderWithExports = new File(dirPath);
			// Accepts only plain files whose lower-cased name starts with the mask and ends with
			// .txt, so renamed .ABS files and the OK and Error subfolders are skipped.
			File files[] = folderWithExports.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					return pathname.isFile()
							&& ((IMPORT_FILENAME_MASK == null) || (IMPORT_FILENAME_MASK != null
									&& fileName.startsWith(IMPORT_FILENAME_MASK.toLowerCase()) && fileName
									.endsWith(IMPORT_FILENAME_MASK_EXTENSION.toLowerCase())));
				}
			});

			// File ordering compares path names, so the files are processed in name order.
			Arrays.sort(files);

			// With no matching files, the run stops with a message and leaves the plant process
			// status unchanged.
			if (files == null || files.length <= 0) {
				proxyPL.setErrorMessage(res.getString("msgNoFilesToImport"));
				showMessage(logProcessing, res.getString("msgNoFilesToImport"));
				closeLog(logProcessing);
				return;
			}

			showMessage(logProcessing, " ");
			// write header information
			showMessage(logProcessing, res.getString("logImportNameStarted"));
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String hlp = sdf.format(ABSCalendar.getInstance().getTime());
			showMessage(logProcessing, res.getString("logImportDateTime") + " " + hlp);
			showMessage(logProcessing, res.getString("logImpDirectory") + " " + dirPath);
			showMessage(logProcessing, "OverAllUniqueGarmentID = " + isOverAllUniqueGarmentID);
			showMessage(logProcessing, "");

			// create dummy session
			try {
				// Every import runs as the system user named INDAUT; if that user is missing, the
				// whole run aborts.
				long systemUserID = helperService.getFirstID("systemuser", "systemuser_id", "upper(username)",
						"INDAUT");
				ServerSessionMgr.getCurrentSession().setSysUserProfile(
						createDummySysUserProfile(systemUserID));
			} catch (ExhaustedResultSetException re) {
				proxyPL.setErrorMessage(res.getString("msgSysUser"));
				throw new Exception(res.getString("msgSysUser"), re);
			}

			// start processing all import files
			codeConfigurations = pdUniqueIdConfiguration.getCollection(null);
			lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);

			try {
				// If the stay lookup fails, customStayID keeps its previous value, -1 unless set
				// earlier.
				customStayID = appServerCache.getStayID(1, 20, session.getLocale());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			for (int k = 0; k < files.length; k++) {
				showMessage(logProcessing, res.getString("msgProcessingFile") + " " + files[k].getName());

				// The second underscore-separated token of the name is the business unit code, so
				// a name like mask_B01_1.txt gives B01. A name with one token throws, which ends
				// the whole run and leaves the later files untouched.
				StringTokenizer tocken = new StringTokenizer(files[k].getName(), "_", false);
				if (tocken.hasMoreTokens()) {
					tocken.nextToken();
					buCodeAux = tocken.hasMoreTokens() ? tocken.nextToken() : null;
				}
				if (buCodeAux == null) {
					proxyPL.setErrorMessage(res.getString("fileFormatWrong"));
					throw new Exception(res.getString("fileFormatWrong"));
				}

				// buCode starts empty, so the first file always counts as a business unit change.
				if (!buCode.equals(buCodeAux)) {
					buChanged = true;
					buCode = buCodeAux;
				}

				// check if file is writable
				if (!files[k].canWrite()) {
					proxyPL.setErrorMessage(res.getString("file") + " " + files[k].getName() + " "
							+ res.getString("msgLocked"));
					throw new Exception(res.getString("file") + " " + files[k].getName() + " "
							+ res.getString("msgLocked"));
				}

				// The business unit is only checked again when the code changes; a failure throws
				// and ends the run.
				if (buChanged) {
					buId = verifyBuCode(proxyPL, buCode);
				}

				// process this file
				// rename original file
				String path = files[k].getPath();
				int dot = path.lastIndexOf('.');
				String name = dot > path.lastIndexOf(File.separator) ? path.substring(0, dot) : "";
				String ext = dot > path.lastIndexOf(File.separator) ? path.substring(dot + 1) : "";
				File newF = new File(name + ".ABS");

				if (!"".equals(name) && !"".equals(ext)) {
					files[k].renameTo(newF);
				}
				try {

					showMessage(logProcessing, "");

					// header of the per-line result table
					logLine = ABSStringUtils.rightPad(res.getString("action"), 7, ' ');
					logLine += ABSStringUtils.rightPad(res.getString("idcode"), 20, ' ');
					logLine += ABSStringUtils.rightPad(res.getString("date"), 22, ' ');
					logLine += ABSStringUtils.rightPad(res.getString("workstation"), 12, ' ');
					logLine += ABSStringUtils.rightPad(res.getString("status"), 70, ' ');
					showMessage(logProcessing, logLine);
					showMessage(logProcessing,
							"--------------------------------------------------------------------");

					// The result holds the OK and error line counts at index 0 and 1.
					result = processImportFile(proxyPL, logProcessing, newF, dirOk, dirErr, buId, scanProcedures);
					if (result != null) {
						if (result.size() == 2) {
							if (result.get(0) != null && result.get(1) != null) {
								totalLinesOk += ((Integer) result.get(0)).intValue();
								totalLinesErrors += ((Integer) result.get(1)).intValue();
							}
						}
					}

					// move file to the success-folder when 0 errors,
					// to the error-folder when one or more errors
					if (result != null && result.size() == 2 && ((Integer) result.get(1)).intValue() == 0) {
						// move file
						dest = new File(dirOk, files[k].getName());
						files[k].renameTo(dest);
						totFilesOk++;
						newF.delete();
					} else {
						lastProcessedFile.append(files[k].getName() + "; ");
						dest = new File(dirErr, files[k].getName());
						files[k].renameTo(dest);
						totFilesError++;
						newF.delete();
					}
				} catch (Exception ex) {
					showMessage(logProcessing, ex.getMessage());
					dest = new File(dirErr, files[k].getName());
					files[k].renameTo(dest);
					totFilesError++;
				}

				// newline
				showMessage(logProcessing, " ");
			}

			proxyPL.setMessage(res.getString("msgImportedLinesOk") + " " + totalLinesOk);
			proxyPL.setMessage(res.getString("msgImportedLinesError") + " " + totalLinesErrors);

			showMessage(logProcessing, res.getString("msgImportedLinesOk") + " " + totalLinesOk);
			showMessage(logProcessing, res.getString("msgImportedLinesError") + " " + totalLinesErrors);
			// Status 2 when some lines succeeded and no file failed, 6 when some lines succeeded
			// but some file failed, otherwise 3. For example, 10 good lines and one failed file
			// give 6.
			if (totalLinesOk > 0 && totFilesError == 0) {
				plantProcess.setStatus(2);
			} else if (totalLinesOk > 0 && totFilesError > 0) {
				plantProcess.setStatus(6);
			} else {
				plantProcess.setStatus(3);
			}
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			showMessage(logProcessing, ex.getMessage());
			closeLog(logProcessing);
			totFilesError++;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
				if (proxyPL != null) {
					proxyPL.endProcess(session);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			// Runs after the log is closed, so this summary only goes to the central log.
			if (totFilesError > 0) {
				ExceptionHandlerServer.addToLog("More than zero line with errors " + lastProcessedFile.toString());
			}
		}
	}

	/**
	 * Builds the profile that the import runs under: default values, the given user ID, the name
	 * INDAUT, and the single-task and server-session flags copied from the current session's
	 * profile.
	 */
	private SysUserProfile createDummySysUserProfile(long systemUserID) {
		SysUserProfile sysUserProfile = new SysUserProfile();
		sysUserProfile.fillDefaultValues();
		sysUserProfile.setSingleTaskSysUser(ServerSessionMgr.getCurrentSession().getSysUserProfile()
				.isSingleTaskSysUser());
		sysUserProfile.setID(systemUserID);
		sysUserProfile.setName("INDAUT");
		sysUserProfile.setServerSession(ServerSessionMgr.getCurrentSession().getSysUserProfile()
				.isServerSession());
		return sysUserProfile;
	}

	/**
	 * Reads the renamed file line by line and hands each line to processTransactionsImportFile;
	 * the DTO carries the per-file state and counts between lines. The method returns the OK and
	 * error line counts.
	 */
	private ArrayList processImportFile(ProxyCallbackProgressListenerWithLogger proxyPL, FileWriter log,
			File importFile, File dirOk, File dirErr, long buId, ScanProcedures scanProcedures) throws ServerArchipelException {

		ArrayList<Integer> result = new ArrayList<Integer>();
		// A fresh DTO per file resets the line counter, the last workstation, the counts and the
		// lazily opened OK and Error writers.
		DTOInterfaceIndaut dtointerface = new DTOInterfaceIndaut();
		dtointerface.fillDefaultValues();
		
		// Import lines are comma-separated, while the export files use semicolons.
		final String IMP_SEPARATOR = ",";
		

		BufferedReader bufferedReader = null;
		String line = "";
		try {
			bufferedReader = new BufferedReader(new FileReader((importFile.getAbsolutePath())));

			while ((line = bufferedReader.readLine()) != null) {
				try {
					// Called through runThroughProxy(this) rather than directly, so the
					// REQUIRES_NEW annotation can give each line its own transaction. A
					// TransactionShouldNotBeCommittedException leaves that line uncommitted while
					// reading continues with the next line.
					runThroughProxy(this).processTransactionsImportFile(proxyPL, log, importFile, dirOk, dirErr, buId,  scanProcedures, dtointerface, IMP_SEPARATOR, line );
				}
				catch (TransactionShouldNotBeCommittedException ex){
					// nothing to do, transaction not committed
				}
			}

		} catch (Exception ex) {
			// A read failure stops the file, but the counts gathered so far are still returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException ioe) {
				ExceptionHandlerServer.handleWithLogOnly(ioe, "");
			}
			// The OK and Error writers are opened only when the first line of their kind appears,
			// so either may still be null.
			try {
				if (dtointerface.getOswOk() != null) {
					dtointerface.getOswOk().close();
				}
				if (dtointerface.getFosOk() != null) {
					dtointerface.getFosOk().close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			try {
				if (dtointerface.getOswError() != null) {
					dtointerface.getOswError().close();
				}
				if (dtointerface.getFosError() != null) {
					dtointerface.getFosError().close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		result.add(0, Integer.valueOf(dtointerface.getLinesOk()));
		result.add(1, Integer.valueOf(dtointerface.getLinesError()));

		return result;
	}
	
	
	/**
	 * Validates and applies one import line of the form
	 * action,primaryID,yyyyMMdd,HHmmss,workstation. The line is then appended to the OK or Error
	 * copy for this file and counted in the DTO.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit=true)
	public void processTransactionsImportFile(ProxyCallbackProgressListenerWithLogger proxyPL, FileWriter log,
			File importFile, File dirOk, File dirErr, long buId, ScanProcedures scanProcedures, DTOInterfaceIndaut dtointerface, final String IMP_SEPARATOR, String line )throws ServerArchipelException, IOException{
		
		boolean lineOk = true;
		String errMsg = ""; // msg for specific line
		String hlp;

		// The counter advances for every line, valid or not, so error messages give 1-based line
		// numbers in the file.
		dtointerface.setCrtLine(dtointerface.getCrtLine() + 1);
		
		int col = 0;
		
			// StringTokenizer skips empty tokens, so two commas in a row do not make an empty
			// column; the later values shift left and the line may then fall under five columns.
			StringTokenizer st = new StringTokenizer(line, IMP_SEPARATOR, false);

			while (st.hasMoreTokens()) {
				// a new cell
				hlp = st.nextToken();
				col++;

				switch (col) {
				case 1: // action
					// A non-numeric action leaves errMsg set, which rejects the line at the column
					// check below.
					errMsg=setActionDtoInterface(dtointerface,line, hlp, errMsg);
					break;

				case 2: // primaryID
					dtointerface.setIdCode(hlp);
					break;
					
				case 3: // scandate
					dtointerface.setScanDateStr(hlp);
					
					break;
					
				case 4: // scantime
					
					dtointerface.setScanTimeStr(hlp);

					break;
					
				case 5: // workstation
					// Stored in the shared field, which processLine and the error row read.
					workstation = hlp;
					break;
				}
			}

			// Columns after the fifth are ignored; fewer than five reject the line.
			if (col >= 5) {
				// an unparsable action keeps the line from being processed
				lineOk = "".equals(errMsg);
			} else {
				lineOk = false;
				errMsg = res.getString("msgLineNotOk") + " " + line;
				proxyPL.setErrorMessage(errMsg);
			}

			
			if (lineOk){
				// The date must have exactly 8 characters. SimpleDateFormat is lenient by default,
				// so day 31 in a 30-day month rolls into the next month, and the month read from
				// characters 5 and 6 no longer matches the parsed month.
				if (dtointerface.getScanDateStr().length() == 8) {

					try {
						// get month and compare with scandate
						int month = Integer.parseInt(dtointerface.getScanDateStr().substring(4, 6));
						Calendar cal = ABSCalendar.getInstance();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

						Date scanDate = new Date((dateFormat.parse(dtointerface.getScanDateStr())).getTime());
						cal.setTime(scanDate);
						// Calendar month 0 is January, hence the +1.
						int currentMonth = cal.get(2) + 1;
						if (currentMonth != month) {
							throw new ParseException("", 1);
						}
					} catch (ParseException | NumberFormatException ne) {
						lineOk = false;
						errMsg = res.getString("scanDateFormatWrong") + " " + line;
						proxyPL.setErrorMessage(errMsg);
					}

				} else {
					lineOk = false;
					errMsg = res.getString("scanDateFormatWrong") + " " + line;
					proxyPL.setErrorMessage(errMsg);
				}
			}

			if (lineOk) {
				// The time must be 6 digits with minutes and seconds below 60. It is then joined
				// to the date as 14 characters, so a time of 134507 becomes the date followed by
				// 134507, and that string is parsed into both the timestamp and the scan time.
				if (dtointerface.getScanTimeStr().length() == 6) {
					try {
						int hour = Integer.parseInt(dtointerface.getScanTimeStr().substring(0, 2));
						int min = Integer.parseInt(dtointerface.getScanTimeStr().substring(2, 4));
						int sec = Integer.parseInt(dtointerface.getScanTimeStr().substring(4, 6));
						if (hour > 24 || min >= 60 || sec >= 60) {
							throw new ParseException("", 1);
						}
						dtointerface.setScanTimeStr(dtointerface.getScanDateStr() + dtointerface.getScanTimeStr());
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						dtointerface.setTimestamp(new Timestamp((dateFormat.parse( dtointerface.getScanTimeStr())).getTime()));
						dtointerface.setScanTime(new Timestamp((dateFormat.parse( dtointerface.getScanTimeStr())).getTime()));

					} catch (ParseException | NumberFormatException ne) {
						lineOk = false;
						errMsg = res.getString("scanTimeFormatWrong") + " " + line;
						proxyPL.setErrorMessage(errMsg);
					}
				} else {
					lineOk = false;
					errMsg = res.getString("scanTimeFormatWrong") + " " + line;
					proxyPL.setErrorMessage(errMsg);
				}
			}
			if (lineOk) {
				// Only the three action codes are accepted.
				if (dtointerface.getAction() != ACTION_CANCELLEDSCAN && dtointerface.getAction() != ACTION_CHECKPOINTSCAN
						&& dtointerface.getAction() != ACTION_OUTSCAN) {
					lineOk = false;
					errMsg = res.getString("actionFormatWrong") + " " + line;
					proxyPL.setErrorMessage(errMsg);
				}
			}

			if (lineOk) {
				// The primary ID may have at most 24 characters and may contain neither a dot nor
				// a backslash.
				if ((dtointerface.getIdCode().length() > 24) || (dtointerface.getIdCode().contains(".")) || (dtointerface.getIdCode().contains("\\"))) {
					lineOk = false;
					errMsg = res.getString("idCodeFormatWrong") + " " + line;
					proxyPL.setErrorMessage(errMsg);
				}
			}

			if (lineOk) {
				// The workstation code may have at most 6 characters.
				if (workstation.length() > 6) {
					lineOk = false;
					errMsg = res.getString("workstationFormatWrong") + " " + line;
					proxyPL.setErrorMessage(errMsg);
				}
			}

			if (lineOk) {
				// The DTO is new for each file, so the first valid line of each file always counts
				// as a workstation change.
				if (workstation != null && !workstation.equals(dtointerface.getLastWorkstationUsed())) {
					workstationchanged = true;
					dtointerface.setLastWorkstationUsed(workstation);
				}
			}

			if (lineOk) {

				// processLine returns an empty string on success and a message otherwise.
				errMsg = processLine(proxyPL, dtointerface.getAction(), dtointerface.getIdCode(),dtointerface.getScanTime(), workstation, buId, scanProcedures);
				lineOk = errMsg == null || "".equals(errMsg);
			}

			// write result of analysed line to output-file
			if (lineOk) {

				// createNewFile makes sure the file exists, so the stream always opens in append
				// mode and adds to any earlier copy with the same name.
				if (dtointerface.getOswOk() == null) {
					File fileOk = new File(dirOk, importFile.getName());
					fileOk.createNewFile();
					dtointerface.setFosOk(new FileOutputStream (fileOk.getAbsolutePath(), fileOk.exists()));
					dtointerface.setOswOk( new OutputStreamWriter(dtointerface.getFosOk(), asciiCharset));
				}

				dtointerface.getOswOk().write(line + CRLF);
				dtointerface.getOswOk().flush();
				dtointerface.setLinesOk(dtointerface.getLinesOk() + 1);

			} else {
				// The error message is prefixed with the line number before it is logged.
				errMsg = res.getString("msgLine") + " " + dtointerface.getCrtLine() + " : " + errMsg;

				if (dtointerface.getOswError() == null) {
					File fileErr = new File(dirErr, importFile.getName());
					fileErr.createNewFile();
					dtointerface.setFosError(new FileOutputStream (fileErr.getAbsolutePath(), fileErr.exists()));
					dtointerface.setOswError(new OutputStreamWriter(dtointerface.getFosError(), asciiCharset));
				}
				dtointerface.getOswError().write(line + CRLF);
				dtointerface.getOswError().flush();
				dtointerface.setLinesError(dtointerface.getLinesError() + 1);
				// show sequence number and allocated error
				String logLine = ABSStringUtils.rightPad(String.valueOf(dtointerface.getAction()).trim(), 7, ' ');
				logLine += ABSStringUtils.rightPad(dtointerface.getIdCode(), 20, ' ');
				logLine += ABSStringUtils.rightPad(String.valueOf(dtointerface.getScanTime()), 22, ' ');
				logLine += ABSStringUtils.rightPad(workstation, 12, ' ');
				logLine += ABSStringUtils.rightPad(res.getString("Error") + ": " + errMsg, 70, ' ');

				proxyPL.setErrorMessage(logLine);
				
				showMessage(log, logLine);
			}
	}

	/**
	 * Parses the action into the DTO and returns errMsg unchanged on success. On a non-numeric
	 * value it returns the action format message, and the DTO keeps whatever action it held
	 * before.
	 */
	public String setActionDtoInterface(DTOInterfaceIndaut dtointerface,String line, String hlp, String errMsg){
		
		try {
			dtointerface.setAction(Integer.parseInt(hlp));
		} catch (NumberFormatException ne) {
			errMsg = res.getString("actionFormatWrong") + " " + line;
		}
		return errMsg;
	}
	
	/**
	 * Importlijn analyseren en verwerken
	 * 
	 * @return tekst met fout van de lijn, leeg indien ok
	 */
	private String processLine(ProxyCallbackProgressListenerWithLogger proxyPL, final int action, final String idCode,
			Timestamp scanTime, String workstation, long buId, ScanProcedures scanProcedures)
			throws ServerArchipelException {
		// An empty result means success; each check below runs only while lineOk holds, so the
		// first failure's message is the one returned.
		String result = "";
		boolean lineOk = true;
		long id = -1;
		UniqueItem ui = null;
		try {

			// controle werkpost
			if (lineOk && workstationchanged) {
				try {
					helperService.getFirstID("workstation", "workstation_id", "code", workstation);
				} catch (ExhaustedResultSetException er) {
					result = res.getString("msgWorkStation") + " " + workstation + " "
							+ res.getString("msqUnknokn") + ".";
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// zoek wid afhankelijk van plant
			if (lineOk && workstationchanged) {
				try {
					long wid = helperService.getIDByCode("workstation", "workstation_id",
							2, new String[] {
									"code", "plant_id" }, new Object[] {
									new String(workstation), Long.valueOf(plant.getID()) }, true);
					Workstation ws = new Workstation(wid);
					pdWorkstation.loadInfo(ws);
					this.workstation = ws.getCode();
					session.setWorkstation(ws);
				} catch (ExhaustedResultSetException er) {
					result = res.getString("msgWorkStation") + " " + workstation + " "
							+ res.getString("msgBuDoesNotBelong") + ".";
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// controle formaat primaryID
			if (lineOk) {
				boolean existsCodeConfiguretion = false;
				if (lengthsID != null && !lengthsID.isEmpty()) {
					Iterator it = lengthsID.iterator();
					while (it.hasNext() && !existsCodeConfiguretion) {
						int lengthID = ((Integer) it.next()).intValue();
						if (lengthID == idCode.length()) {
							existsCodeConfiguretion = true;
						}
					}
				}

				if (!existsCodeConfiguretion) {
					result = res.getString("msgIDCode");
					lineOk = false;
				}
			}

			// verifieer de volledige range
			if (lineOk) {
				boolean existsCodeConfiguretion = false;
				if (codeConfigurations != null && !codeConfigurations.isEmpty()) {
					Iterator cit = codeConfigurations.iterator();
					while (cit.hasNext() && !existsCodeConfiguretion) {
						UniqueIdConfiguration codeConfiguration = (UniqueIdConfiguration) cit.next();
						if (ABSStringUtils.compareStrings(codeConfiguration.getMaximumRange(), idCode) > 0
								&& ABSStringUtils.compareStrings(codeConfiguration.getMinimumRange(), idCode) < 0) {
							existsCodeConfiguretion = true;
						}
					}
				}

				if (!existsCodeConfiguretion) {
					result = res.getString("msgIDCode");
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// get id en controle bestaan unique-item
			if (lineOk) {
				try {

					// Scoped to the file's business unit unless IDs are unique across all units.
					// When the scoped lookup fails, a second lookup by ID alone tells "belongs to
					// another unit" apart from "does not exist".
					if (!isOverAllUniqueGarmentID) {

						try {

							id = helperService.getIDByCode("uniqueitem", "uniqueitem_id", 2,
									new String[] { "primaryid", "businessunit_id" },
									new Object[] { new String(idCode), Long.valueOf(buId) }, true);
						} catch (ServerArchipelException e) {

							long otherBUID = pdUniqueItem.getUniqueItemBUByIDCode(idCode);
							if (otherBUID > 0) { // bestaat wel maar
													// behoort tot andere
													// bu
								BusinessUnit otherBU = new BusinessUnit(otherBUID);
								pdBusinessUnit.loadInfo(otherBU);
								result = res.getString("msgId") + " " + idCode + " "
										+ res.getString("msgBelongsTo") + " " + res.getString("msgBu")
										+ " " + otherBU.getCode() + " " + otherBU.getDescription();
							} else {
								result = res.getString("msgId") + " " + idCode + " "
										+ res.getString("msgExistance");
							}
							proxyPL.setErrorMessage(result);
							lineOk = false;
						}

					} else {
						id = helperService.getIDByCode("uniqueitem", "uniqueitem_id", 1,
								new String[] { "primaryid" },
								new Object[] { new String(idCode) }, true);
					}

				} catch (ExhaustedResultSetException er) {
					result = res.getString("msgId") + " " + idCode + " " + res.getString("msgExistance");
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// controle bestaan in pool
			if (lineOk) {
				try {

					// The item must also exist in uniqueitemnonpool; it is then loaded with its
					// fixed info, which the timing and stay checks below need.
					id = helperService.getFirstID("uniqueitemnonpool", "uniqueitem_id", "uniqueitem_id",
							Long.valueOf(id));

					ui = pdUniqueItem
							.getUniqueItemByIDCodeCheckForORBU(buId,
									idCode, true, isOverAllUniqueGarmentID,
									true, false, -1, true, plantProcess.getPlant());
					UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getID());
					pdUniqueItemFixedInfo.loadInfo(uif);
					ui.setUniqueItemFixedInfo(uif);
				} catch (ExhaustedResultSetException re) {
					result = res.getString("msgPool");
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// get routing
			if (lineOk) {

				// A route that cannot be loaded is set to null, and the line still continues.
				UniqueItemRoute uir = new UniqueItemRoute(ui.getID());

				try {
					pdUniqueItemRoute.loadInfo(uir, false);
					ui.setUniqueItemRoute(uir);

				} catch (Exception e2) {
					ui.setUniqueItemRoute(null);
				}
			}

			// controle status gelijk aan uit-scan of uit-sorteren
			if (lineOk) {
				// Only items with status code "20" or "30" can be scanned by this import.
				String stausCode = ui.getStatus().getCode();
				if (!stausCode.equals("20") && !stausCode.equals("30")) {
					result = res.getString("msgStatus") + " " + stausCode;
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			// ingeladen en laatste scandatum van item
			Timestamp lastScanTimestamp = null;
			Timestamp lastOutScanTimestamp = null;

			if (lineOk) {
				lastScanTimestamp = ui.getLastScanDate();
				lastOutScanTimestamp = ui.getLastOutScanDate();

				// The time checks are skipped when the processor reports recent scans after the
				// outscan.
				boolean hasRecentScans = pdUniqueItemProcessor.hasRecentScansAfterOutscan(id);

				if (!hasRecentScans) // check only if there are no recent
										// scans
				{
					if (lastScanTimestamp != null) {
						// A scan that is not strictly later than the item's last scan is rejected,
						// including one at exactly the same time.
						if (ABSDateUtils.compareTimestamps(lastScanTimestamp, scanTime, true) >= 0) {
							result = res.getString("msgScan") + " " + scanTime + ". "
									+ res.getString("msgScanIDCode") + " " + lastOutScanTimestamp;
							proxyPL.setErrorMessage(result);
							lineOk = false;
						}

						// an outscan is refused within the configured hour interval
						// after the last outscan
						pdStay.loadInfo(ui.getStay());
						if (lineOk) {
							if (action == ACTION_OUTSCAN) {
								// The spacing check applies to an outscan when the stay has type 1
								// and a number other than 30, or type 2 or 5 and a number other
								// than 10. With hourInterval 4, a last outscan at 08:00 and a new
								// one at 10:30 are fewer than 4 hours apart, so the line is
								// rejected.
								if (ui.getStay().getStayNr() != 30 && ui.getStay().getStayType() == 1
										|| ui.getStay().getStayNr() != 10 && ui.getStay().getStayType() == 2
										|| ui.getStay().getStayNr() != 10 && ui.getStay().getStayType() == 5) {
									if (lastOutScanTimestamp != null) {
										if (hourInterval != 0 && ABSServerUtils.getNoHoursInBetween(
												new Date (lastOutScanTimestamp.getTime()),
												new Date(scanTime.getTime())) < hourInterval) {

											result = res.getString("msgOutscanHoure")
													+ " "
													+ res.getString("msgOutscanTime")
													+ lastOutScanTimestamp
													+ " / "
													+ res.getString("msgScan1")
													+ " "
													+ scanTime;
											proxyPL.setErrorMessage(result);
											lineOk = false;
										}
									}
								}
							}
						}
					}
				}
			}

			// controle gevonden item is een pool garment
			if (lineOk) {
				// A pool flag of 1 rejects the item, with the same message as a missing non-pool
				// record.
				if (ui.getPoolItem() == 1) {
					result = res.getString("msgPool");
					proxyPL.setErrorMessage(result);
					lineOk = false;
				}
			}

			if (lineOk) {
				// A cancelled scan is accepted only when the item's stay is the one looked up with
				// 1 and 20 at the start of the run.
				if (action == ACTION_CANCELLEDSCAN) {
					if (ui.getStay().getID() != customStayID) {
						result = res.getString("msgCancelScan");
						proxyPL.setErrorMessage(result);
						lineOk = false;
					}
				}
			}

			if (lineOk) {
				// haal klant & dept. info op
				if (((UniqueItemNonPool) ui).getWearerEmployment() != null) {
					pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
							.getWearerEmployment());
				}

				// The business unit is reloaded with its plant and put on the session only when
				// the code changed; otherwise the bu from an earlier line is reused.
				if (buChanged) {
					bu = new BusinessUnit(buId);
					pdBusinessUnit.loadInfo(bu);

					pdPlant.loadInfo(bu.getPlant());
					session.setBusinessUnit(bu);
				}

				// An outscan first calculates the outgoing route and then records the scan for bu
				// at the file's scan time. A checkpoint scan is recorded directly. A cancelled
				// scan undoes the outscan sort batch by ID code.
				switch (action) {

				case ACTION_OUTSCAN:
					// bereken uitgaande route
					scanProcedures.calculateOutgoingRoute(ui);

					scanProcedures.processOutScan(ui, null, true, true, bu, scanTime, -1, true, 0, null, true, 2);

					break;
				case ACTION_CHECKPOINTSCAN:
					scanProcedures.processCheckPointScan(ui, null, true, -1, scanTime);
					break;
				case ACTION_CANCELLEDSCAN:
					scanProcedures.undoOutscanSortBatch(idCode, scanTime,isOverAllUniqueGarmentID);
				}
			}
		} catch (Exception e) {

			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

			result = e.getMessage();
			proxyPL.setErrorMessage(result);
		}
		return result;
	}

	/**
	 * @param buCode
	 *            code van de bu
	 * @return id van de bu
	 */
	private long verifyBuCode(final ProxyCallbackProgressListenerWithLogger proxyPL, final String buCode)
			throws Exception {
		// Looks up the business unit ID and its plant ID by code. A missing code, or a unit that
		// belongs to another plant, throws with a message, which ends the import run in
		// importIndaut.
		long buId = -1;
		long plantIdofBu = -1;
		String result = null;
		try {
			buId = helperService.getFirstID("businessunit", "businessunit_id",  "code",
					buCode);
			plantIdofBu = helperService.getFirstID("businessunit", "plant_id","code",
					buCode);
		} catch (ExhaustedResultSetException erse) {
			result = res.getString("msgBu") + " " + buCode + " " + res.getString("msgExistance");
			proxyPL.setErrorMessage(result);
			throw new Exception(result, erse);
		}
		if (plantIdofBu != plant.getID()) {
			result = res.getString("msgBu") + " " + buCode + " " + res.getString("msgBuDoesNotBelong");
			proxyPL.setErrorMessage(result);
			throw new Exception(result);
		}
		return buId;
	}

	/**
	 * Create Log File
	 * 
	 * @param fileName
	 * @return File
	 */
	protected File createLogFile(String fileName) {
		// The name is the base name plus an underscore, the current time in the pattern
		// yyyyMMdd_HHhmm, and .txt, placed in the processes subfolder of the log folder, which is
		// created if needed.
		Calendar cal = ABSCalendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());

		fileName += "_" + logMask + ".txt";

		String folder = ABSFolders.getInstance().getLogFolder() + "processes";

		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Write message to file
	 * 
	 * @param fw
	 * @param message
	 */
	protected static void showMessage(FileWriter fw, String message) {
		// Accepts a null writer and only logs write failures, so logging never interrupts an
		// import or export; it reads the static res, so initialize must have run.
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Add message to log file
	 * 
	 * @param fw
	 * @param message
	 * @throws IOException
	 */
	protected static void addToLog(FileWriter fw, String message) throws IOException {
		// Flushes after every message, so the log is up to date even if the process stops
		// abruptly.
		fw.write(message + CRLF);
		fw.flush();
	}

	/**
	 * Close file
	 * 
	 * @param fw
	 */
	private void closeLog(FileWriter fw) {
		// Accepts a null writer; a close failure is only logged.
		try {
			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
		}
	}

	/*
	 * Returnt " " indien waarde null of "null" is
	 */
	private static String getValue(String value) {
		// Returns a single space for null and for the text null, so a value that String.valueOf
		// rendered from a null reference still gives an empty-looking column.
		if (value == null || "null".equals(value)) {
			value = SPACE;
		}
		return value;
	}

	/*
	 * Returnt " " indien datum null is
	 */
	private static String formatDate(Date date, DateTimeFormatter dateTimeFormatter) {
		// Returns a single space for a null date, so the column stays present; otherwise the date
		// is formatted through its LocalDate.
		if (date == null) {
			return SPACE;
		}
		return dateTimeFormatter.format(date.toLocalDate());
	}
	
	/**
	 * Same as the Date version; with the yyyyMMdd pattern only the date part of the timestamp is
	 * written, while patterns with hours keep the time.
	 */
	private static String formatDate(Timestamp date, DateTimeFormatter dateTimeFormatter) {
		if (date == null) {
			return SPACE;
		}
		return dateTimeFormatter.format(date.toLocalDateTime());
	}
}

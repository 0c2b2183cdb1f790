/*
 * Builds fixed-width bundle tag text files from delivery data and hands each finished file to the
 * print engine. Flatware tags come from packing note lines and garment tags from individual
 * garments; each path loads its records, sorts them with its comparator, then compares each record
 * with the next to find group and customer breaks. At each break the code writes one or more tags.
 * Tag headers are built from instance state that the breaks keep updating: the current address and
 * driving day, the per-customer tag counters, and the line count of the open tag. postConstruct
 * must run before either entry point, because it sets the file names, the output charset, the
 * message bundle and the print batch path. Each output file is written under one name, closed,
 * then renamed by replacing ".~~~" with ".TXT" before printing.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDay;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <p>
 * A class which has as the main goal to print the bundle tags for an
 * existing departure schedule in a text file.
 * </p>
 */

@Service
@Scope("prototype")
public class PrintBundleTagsToTextFile implements MethodObject {
	/** Session starts here */
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * Message bundle for progress and error texts. postConstruct selects it from the session
	 * language and the JVM default country.
	 */
	ABSResourceBundle res;
	
	/**
	 * Every output line ends with carriage return plus line feed, whatever platform the server
	 * runs on.
	 */
	public static final String CRLF = "\r\n";
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	/**
	 * proxyPL reports the flatware run and proxyPL1 the garment run. Either stays null when the
	 * caller passes no callback, so every use is guarded by a null check.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL, proxyPL1;
	/**
	 * printFileName names the flatware file and printFileName1 the garment file. After a run that
	 * gets as far as the rename, the field holds the ".TXT" form of the name.
	 */
	private String printFileName, printFileName1;
	/**
	 * Encoding used by both output writers, derived from the EXPORTCHARSET plant setting.
	 */
	private Charset asciiCharset;

	/** Variables definition starts here */
	private File directory = null; // set file directory
	/**
	 * fos/osw write the flatware file and fos1/osw1 the garment file. Each pair is closed at the
	 * end of the try block and closed again in finally.
	 */
	private FileOutputStream fos;
	private FileOutputStream fos1;
	private OutputStreamWriter osw; // enables the writing of the file
	private OutputStreamWriter osw1; // enables the writing of the file
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDAddress pdAddress;
	private PDDay pdDay;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private UniqueItemProcessor uniqueItemProcessor;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Running tag counter shown at the right end of each tag's counter row. It is incremented once
	 * for every tag header emitted by printGarmentLine or printPackingNoteLine.
	 */
	private int bundles_per_Route = 0;
	/**
	 * Visit address of the customer whose tags are being written. Both entry points set it at each
	 * customer break, and the header builders read it for the street, city, state and zip fields.
	 */
	private Address delAddress = null;
	/**
	 * Weekday of the group being written. Its code description is printed in the headers, and its
	 * ID is the day key that getCustomerDeliverySchemeMinFreq uses for the scheme lookup.
	 */
	private Day drivingDay = null;
	/**
	 * Printed as the "of" part of "n/total" in each tag's counter row. It is recomputed at every
	 * customer break from the full sorted list.
	 */
	private int totalBundlesPerCustomer = 0;
	/**
	 * Number of the current tag within the customer, the "n" in "n/total". It is set to 0 at each
	 * customer break and incremented before every tag header, so the third tag of five prints 3/5.
	 */
	private int c_bundle = 0;
	/**
	 * Cached garment tag header parts, rebuilt only at wearer or customer breaks. printGarmentLine
	 * repeats them on every new tag until the next rebuild.
	 */
	private String reportHeaderGarments1 = "";
	private String reportHeaderGarments2 = "";
	/**
	 * Finishing method code of the garment the header was last built from, printed right-aligned
	 * in 35 columns by getReportHeaderGarments2.
	 */
	private String firstFinMethodCode = "";
	/**
	 * Lines written on the open garment tag. printGarmentLine starts a new tag when it is 0 or at
	 * least 10, and printExtraEmptyLines adds to it for each blank line.
	 */
	private int totalPrintedLines = 0;
	protected String charsetName = "";
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Stays null if the PRINTBATCHPATH setting cannot be read; it is passed as is to
	 * PrintingEngineManager.printAsciiFile.
	 */
	private String printBatchPath = null;

	/**
	 * Runs after the prototype bean is created. It prepares the per-workstation file names, the
	 * date format, the localized message bundle, and the charset and batch path from plant
	 * settings.
	 */
	@PostConstruct
	public void postConstruct() {
		this.printFileName = "BUNDLETAGS";
		// Names come from ABSFileUtils using the workstation code. The run methods later replace a
		// ".~~~" part of these names with ".TXT" after writing.
		this.printFileName = ABSFileUtils.getReportFileNameTemp("BUNDLETAGS_FLATWARE", session.getWorkstation().getCode());
		this.printFileName1 = ABSFileUtils.getReportFileNameTemp("BUNDLETAGS_GARMENTS", session.getWorkstation().getCode());

		// Month, day and two-digit year, each two digits and separated by spaces, so a formatted
		// date takes 8 columns in the counter row.
		this.simpleDateFormat = new SimpleDateFormat("MM dd yy");
		
		// String Language,Country
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		// The language code is lowercased before it is combined with the JVM default country into
		// the Locale that selects the bundle.
		languageCode = languageCode.toLowerCase();
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));

		int chset = 0;
		try {
			// On any failure the setting falls back to 0, and getCharsetForSystemSetting maps that
			// number to a charset name like any other value.
			chset = systemSettingsAndModulesMgr
					.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) { // fallback
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		// Charset.forName throws for an illegal or unsupported name; nothing here catches that, so
		// the exception would leave postConstruct.
		asciiCharset = Charset.forName(charsetName);
		try {
			// A failed read is only logged and the printBatchPath field keeps its initial null.
			String printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
			this.printBatchPath = printBatchPath;
		} catch (Exception ex) { // fallback
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			printBatchPath = null;
		}

	}// ~ end PostConstruct

	/*
	 * This method formats the parameter string on a specific size by adding spaces If
	 * left alignement the formated string will have string to the left and empty spaces
	 * to the right Else the formated string will have empty spaces to the left and
	 * string to the right.
	 */
	private String formatString(String hlp, boolean leftAlign, int positions) {
		// Passes trimRight false, so text that is too long keeps its first positions characters.
		return formatString(hlp, leftAlign, positions, false);
	}

	/**
	 * Always returns exactly positions characters. Null becomes empty and the text is trimmed;
	 * overlong text is cut from the front or kept from the end, then padded. For example ("12345",
	 * false, 3, true) gives "345", and ("AB", false, 5) gives three spaces followed by "AB".
	 */
	private String formatString(String hlp, boolean leftAlign, int positions, boolean trimRight) {
		String hlpStr = "";
		if (hlp != null) {
			hlpStr = hlp.trim();
		}
		if (hlpStr.length() > positions) {
			if (trimRight) {
				hlpStr = hlpStr.substring(hlpStr.length() - positions, hlpStr.length());
			} else {
				hlpStr = hlpStr.substring(0, positions);
			}
		}
		if (leftAlign) {
			hlpStr = ABSStringUtils.rightPad(hlpStr, positions, ' ');
		} else {
			hlpStr = ABSStringUtils.LeftPad(hlpStr, positions, ' ');
		}
		return hlpStr;
	}

	/**
	 * Returns an empty string for a null customer or when no scheme is found. drivingDay must
	 * already be set, because its ID is the day key for getMaxFreqCustomerDeliverySchemeForDay.
	 */
	private String getCustomerDeliverySchemeMinFreq(Customer c) throws ServerArchipelException {
		String minDelSchemeCode = "";
		if (c == null) {
			return minDelSchemeCode;
		}
		DeliveryScheme ds = pdCustomerDeliveryScheme.getMaxFreqCustomerDeliverySchemeForDay(
				c.getID(), (int) drivingDay.getID());

		if (ds != null) {
			minDelSchemeCode = ds.getCode();
		}
		return minDelSchemeCode;
	}

	/**
	 * Counts garment tags for one day, route, stop and customer in the sorted list, matching
	 * printGarmentLine's layout. Each distinct product, size and finishing run is one two-line
	 * row, and five rows fill the 10 lines a tag holds. A new wearer also starts a new tag.
	 * Example: wearer A with 7 distinct runs and wearer B with 2 gives 1 tag after A's fifth run,
	 * a second when B starts, and a third at the end, so 3.
	 */
	private int getTotalGarmentBundlesPerCustomer(List<UniqueItemNonPool> garments, int day, long route, int stop, long cust) {

		boolean found = false;

		long previousWearer = -1;
		String previousProduct = "";
		String previousSizeDefinition = "";
		String previousFinishingMethod = "";

		boolean first_product = true;

		// Variables used in the algorithm
		int itemsPerWearer = 0;
		int count = 0;

		for (UniqueItemNonPool ui : garments) {
			int currentDay = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
			long currentRoute = ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
			int currentStop = ui.getGarmentSequenceNumber();
			long currentCustomer = ui.getCustomer().getNumber();
			long currentWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
			String currentProduct = ui.getProduct().getCode();
			String currentSizeDefinition = ui.getSizeDefinition().getCode();
			String currentFinishingMethod = ui.getFinishingMethod().getCode();
			// The list is sorted by these keys, so matching garments are contiguous; the scan
			// skips earlier garments and stops at the first non-matching one after the group.
			if ((currentDay == day) && (currentRoute == route) && (currentStop == stop)
					&& (currentCustomer == cust)) {
				found = true;
				if (previousWearer == -1) {
					previousWearer = currentWearer;
				}
				if (first_product) {
					previousProduct = currentProduct;
					previousSizeDefinition = currentSizeDefinition;
					previousFinishingMethod = currentFinishingMethod;
				}
				if (previousWearer == currentWearer) {
					// Repeated garments with the same product, size and finishing share one row,
					// so only a change of any of the three adds to itemsPerWearer.
					if (((!previousProduct.equals(currentProduct))
							|| (!previousSizeDefinition.equals(currentSizeDefinition))
							|| (!previousFinishingMethod.equals(currentFinishingMethod)))
							|| (first_product)) {
						itemsPerWearer++;
						previousProduct = currentProduct;
						previousSizeDefinition = currentSizeDefinition;
						previousFinishingMethod = currentFinishingMethod;
						first_product = false;
					}
					// at most 5 items per bundle
					if (itemsPerWearer == 5) {
						count++;
						itemsPerWearer = 0;
					}
				} else {
					// next wearer: close the open bundle
					if (itemsPerWearer != 0) {
						count++;
						itemsPerWearer = 0;
					}
					itemsPerWearer = 1;
					previousProduct = currentProduct;
					previousSizeDefinition = currentSizeDefinition;
					previousFinishingMethod = currentFinishingMethod;
					previousWearer = currentWearer;
					continue;
				}
			} else {
				// The first garment past the group ends the scan, counting a partly filled last
				// tag.
				if (found) {
					if (itemsPerWearer != 0) {
						count++;
					}
					return count;
				}
			}
		}
		// Reached when the group runs to the end of the list, so the open tag still has to be
		// counted.
		if (itemsPerWearer != 0) {
			count++;
		}
		return count;
	}

	/**
	 * Counts flatware tags for one day, route, stop, customer and plant department in the same way
	 * printPackingNoteLine emits them. Amounts are summed per product, size and finishing run, and
	 * each run needs ceil(amount / bundle size) tags, or one tag when the size is 0 or 1. The list
	 * must not be empty, since its last element is read directly. Example: 23 items with bundle
	 * size 10 give 2 full tags plus a remainder tag, so 3.
	 */
	private int getTotalBundlesPerCustomer(ArrayList<PackingNoteLine> pnLines, int day, long route, int stop,
			long cust, String plant) {
		// Variables
		int count = 0;
		int totalAmount = 0;
		// Each line is compared with the next, so the loop stops one short and the last line is
		// handled after it.
		for (int it = 0; it < pnLines.size() - 1; it++) {
			PackingNoteLine currentPackingNoteLine = pnLines.get(it);
			PackingNote currentPackingNote = currentPackingNoteLine.getPackingNote();

			PackingNoteLine nextPackingNoteLine = pnLines.get(it + 1);
			PackingNote nextPackingNote = nextPackingNoteLine.getPackingNote();

			boolean dayChanged = ABSDateUtils.getABSDayOfWeek(currentPackingNote.getRouteControl()
					.getOriginalDrivingDate()) != ABSDateUtils.getABSDayOfWeek(nextPackingNote.getRouteControl()
					.getOriginalDrivingDate());
			boolean routeChanged = currentPackingNote.getRouteControl().getRoute().getRouteNumber() != nextPackingNote
					.getRouteControl().getRoute().getRouteNumber();
			boolean stopChanged = (currentPackingNote.getStopNumber() != nextPackingNote.getStopNumber());
			boolean customerChanged = (currentPackingNote.getDistributionPoint().getDepartment().getCustomer()
					.getNumber() != nextPackingNote.getDistributionPoint().getDepartment().getCustomer().getNumber());
			boolean plantChanged = (!currentPackingNote.getPlantDepartment().getCode()
					.equals(nextPackingNote.getPlantDepartment().getCode()));
			boolean productChanged = (!currentPackingNoteLine.getProduct().getCode()
					.equals(nextPackingNoteLine.getProduct().getCode()));
			boolean sizeChanged = (!currentPackingNoteLine.getSizeDefinition().getCode()
					.equals(nextPackingNoteLine.getSizeDefinition().getCode()));
			boolean finmethChanged = (!currentPackingNoteLine.getFinishingMethod().getCode()
					.equals(nextPackingNoteLine.getFinishingMethod().getCode()));

			int currentDay = ABSDateUtils.getABSDayOfWeek(currentPackingNote.getRouteControl()
					.getOriginalDrivingDate());
			long currentRoute = currentPackingNote.getRouteControl().getRoute().getRouteNumber();
			int currentStop = currentPackingNote.getStopNumber();
			long currentCustomer = currentPackingNote.getDistributionPoint().getDepartment().getCustomer()
					.getNumber();
			String currentPlant = currentPackingNote.getPlantDepartment().getCode();
			boolean addCondition = ((currentDay == day) && (currentRoute == route) && (currentStop == stop)
					&& (currentCustomer == cust) && (currentPlant.equals(plant)));

			// The next line continues the same run, so its amount is only accumulated.
			if (!(dayChanged || routeChanged || stopChanged || customerChanged || plantChanged || productChanged
					|| sizeChanged || finmethChanged)) {
				totalAmount += currentPackingNoteLine.getToBeDeliveredAmount();
			} else {
				// A run ends here. Its total is used only when the run belongs to the requested
				// key, but it is reset for every run.
				totalAmount += currentPackingNoteLine.getToBeDeliveredAmount();
				if (addCondition) {
					int bundle = currentPackingNoteLine.getUpdateRentQty();

					// A bundle size of 1 is treated like 0, giving a single tag for the whole
					// amount rather than one tag per item.
					if (bundle == 1) {
						bundle = 0;
					}
					int totalBundles = 1;
					if (bundle > 1) {
						totalBundles = totalAmount / bundle;
						// Rounds the division up: 23 / 10 gives 2, and because 2 * 10 < 23 it
						// becomes 3. For 20 the result stays 2.
						if (totalBundles * bundle < totalAmount) {
							totalBundles++;
						}
					}
					count = count + totalBundles;
				}
				totalAmount = 0;
			}
		}
		// The last line always closes the final run, adding to whatever amount the loop left over
		// from lines of the same run.
		PackingNoteLine nextPackingNoteLine = pnLines.get(pnLines.size() - 1);
		PackingNote nextPackingNote = nextPackingNoteLine.getPackingNote();
		totalAmount += nextPackingNoteLine.getToBeDeliveredAmount();
		int currentDay = ABSDateUtils.getABSDayOfWeek(nextPackingNote.getRouteControl()
				.getOriginalDrivingDate());
		long currentRoute = nextPackingNote.getRouteControl().getRoute().getRouteNumber();
		int currentStop = nextPackingNote.getStopNumber();
		long currentCustomer = nextPackingNote.getDistributionPoint().getDepartment().getCustomer()
				.getNumber();
		String currentPlant = nextPackingNote.getPlantDepartment().getCode();
		boolean addCondition = ((currentDay == day) && (currentRoute == route) && (currentStop == stop)
				&& (currentCustomer == cust) && (currentPlant.equals(plant)));
		if (addCondition) {
			int bundle = nextPackingNoteLine.getUpdateRentQty();

			if (bundle == 1) {
				bundle = 0;
			}
			int totalBundles = 1;
			if (bundle > 1) {
				totalBundles = totalAmount / bundle;
				if (totalBundles * bundle < totalAmount) {
					totalBundles++;
				}
			}
			count = count + totalBundles;
		}
		return count;
	}

	/**
	 * Writes flatware tags for the given route controls and plant department range. It fetches the
	 * bundle packing note lines, sorts them, then walks adjacent pairs. Each product, size and
	 * finishing run is written through printPackingNoteLine with its summed amount. Customer-level
	 * state changes only at day, route, stop, customer or plant breaks. The finished file is
	 * renamed and sent to the print engine.
	 */
	public void printBundleTags(CallbackObject pl, ArrayList routeControlIDs, String minPlantCode,
			String maxPlantCode, String dialogCode) throws ServerArchipelException {
		try {
			// Create the proxy callback progress listener

			if (pl != null) {
				// The proxy forwards messages and progress-bar steps to the caller's callback
				// under dialogCode.
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
						printFileName, session);
			} else {
				proxyPL = null;
			}

			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			// Create the file in Specified folder
			this.directory = new File(ABSFolders.getInstance().getPrintJobsFolder(
					session.getCurrentBusinessUnit().getPlant().getCode())); // set file
			// directory
			File file = new File(directory, printFileName);
			// When creation succeeds or the file already exists, exists() is true, so the stream
			// opens in append mode and adds to any content already in a file of that name.
			file.createNewFile();
			this.fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			this.osw = new OutputStreamWriter(fos, asciiCharset);

			// Get a list with all packing note lines for the bundles
			ArrayList allPNLines = pdPackingNote.getBundlePackingNotesForRouteControls(
					routeControlIDs, minPlantCode, maxPlantCode);

			// With no lines, the still-empty file is renamed and the method returns without
			// printing; finally still closes the streams and ends the progress process.
			if (allPNLines == null || allPNLines.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString(" proxyPL_Message81"));
				}

				this.printFileName = this.printFileName.replace(".~~~", ".TXT");
				File fdest = new File(directory, printFileName);
				file.renameTo(fdest);

				return;
			}

			if (proxyPL != null) {
				// One bar unit per line. The loop increments once per adjacent pair and the last
				// line adds one more, which equals the list size.
				proxyPL.setNoOfUnitsBar(allPNLines.size());
			}

			// Sort the packing note lines by day,route,stop,customer,plantdep
			Collections.sort(allPNLines, new PrintBundleTagsToTextFile.MyPackingNoteComparator());

			// Variables used to break control
			int cou = 0;

			this.drivingDay = null;
			int total_Amount = 0;
			// The state for the first customer is loaded lazily at the first run end. Every later
			// customer's state is loaded at the break that precedes it, from the next line.
			boolean firstTime = true;

			// Compares line it with line it+1. A change in any key marks the end of the current
			// run; only the first five keys also end the customer.
			for (int it = 0; it < allPNLines.size() - 1; it++) {
				PackingNoteLine c_line = (PackingNoteLine) allPNLines.get(it);
				PackingNote c_pn = c_line.getPackingNote();

				PackingNoteLine n_line = (PackingNoteLine) allPNLines.get(it + 1);
				PackingNote n_pn = n_line.getPackingNote();

				boolean dayChanged = ABSDateUtils.getABSDayOfWeek(c_pn.getRouteControl()
						.getOriginalDrivingDate()) != ABSDateUtils.getABSDayOfWeek(n_pn.getRouteControl()
						.getOriginalDrivingDate());
				boolean routeChanged = c_pn.getRouteControl().getRoute().getRouteNumber() != n_pn.getRouteControl()
						.getRoute().getRouteNumber();
				boolean stopChanged = (c_pn.getStopNumber() != n_pn.getStopNumber());
				boolean customerChanged = (c_pn.getDistributionPoint().getDepartment().getCustomer().getNumber() != n_pn
						.getDistributionPoint().getDepartment().getCustomer().getNumber());
				boolean plantChanged = (!c_pn.getPlantDepartment().getCode()
						.equals(n_pn.getPlantDepartment().getCode()));
				boolean productChanged = (!c_line.getProduct().getCode().equals(n_line.getProduct().getCode()));
				boolean sizeChanged = (!c_line.getSizeDefinition().getCode().equals(n_line.getSizeDefinition().getCode()));
				boolean finmethChanged = (!c_line.getFinishingMethod().getCode().equals(n_line.getFinishingMethod().getCode()));

				if (!(dayChanged || routeChanged || stopChanged || customerChanged || plantChanged
						|| productChanged || sizeChanged || finmethChanged)) {

					total_Amount += c_line.getToBeDeliveredAmount();
				} else {
					// Uses the current line because no earlier break has loaded the state for this
					// first group.
					if (firstTime) {

						this.drivingDay = new Day(ABSDateUtils.getABSDayOfWeek(c_pn.getRouteControl()
								.getOriginalDrivingDate()));
						// Loads the Day's information before the headers and
						// getCustomerDeliverySchemeMinFreq read its code and ID.
						pdDay.loadInfo(this.drivingDay);

						// Get the total number of bundles per customer
						this.totalBundlesPerCustomer = getTotalBundlesPerCustomer(
								allPNLines, ABSDateUtils.getABSDayOfWeek(c_pn.getRouteControl()
										.getOriginalDrivingDate()), c_pn.getRouteControl().getRoute()
										.getRouteNumber(), c_pn.getStopNumber(), c_pn.getDistributionPoint()
										.getDepartment().getCustomer().getNumber(), c_pn.getPlantDepartment()
										.getCode());

						this.delAddress = c_pn.getCustomer().getVisitAddress();
						pdAddress.load(c_pn.getCustomer().getVisitAddress());

						// Tag numbering restarts for each customer group.
						c_bundle = 0;

						// Set header message
						if (proxyPL != null) {
							proxyPL.setMessage(res.getString("msgRoute")
									+ " "
									+ c_pn.getRouteControl().getRoute().getRouteNumber()
									+ " "
									+ drivingDay.getCode(session.getCurrentLanguage())
											.getDescription() + ", " + res.getString("Stop") + " "
									+ c_pn.getStopNumber() + ", " + res.getString("Customer") + " "
									+ c_pn.getCustomer().getNumber() + ", "
									+ res.getString("Plant_department") + " "
									+ c_pn.getPlantDepartment().getCode());
						}
						if (proxyPL != null) {
							proxyPL.setMessage(TAB + res.getString("msgProduct") + " "
									+ c_line.getProduct().getCode() + ", " + res.getString("Size1") + " "
									+ c_line.getSizeDefinition().getCode() + ", "
									+ res.getString("Finishing_Method") + " "
									+ c_line.getFinishingMethod().getCode());
						}

						firstTime = false;
					}
					// The closing line's amount completes the run before the run's tags are
					// written and the sum is cleared.
					total_Amount += c_line.getToBeDeliveredAmount();

					// Returns every tag for the run, and it advances c_bundle and
					// bundles_per_Route once per tag.
					String sbuff = printPackingNoteLine(c_line, total_Amount);
					this.osw.write(sbuff); // print packing note line
					cou++;
					total_Amount = 0;

					// Control break: new day, route, stop, customer or plant department
					if (dayChanged || routeChanged || stopChanged || customerChanged || plantChanged) {
						// After writing the last run of a customer group, the state switches to
						// the next line's group so that its headers are correct. A break in
						// product, size or finishing alone keeps the customer state, and c_bundle
						// keeps counting.
						this.drivingDay = new Day(ABSDateUtils.getABSDayOfWeek(n_pn.getRouteControl()
								.getOriginalDrivingDate()));
						pdDay.loadInfo(this.drivingDay);

						// Get the total number of bundles per customer
						this.totalBundlesPerCustomer = getTotalBundlesPerCustomer(
								allPNLines, ABSDateUtils.getABSDayOfWeek(n_pn.getRouteControl()
										.getOriginalDrivingDate()), n_pn.getRouteControl().getRoute()
										.getRouteNumber(), n_pn.getStopNumber(), n_pn.getDistributionPoint()
										.getDepartment().getCustomer().getNumber(), n_pn.getPlantDepartment()
										.getCode());
						this.delAddress = n_pn.getCustomer().getVisitAddress();
						pdAddress.load(n_pn.getCustomer().getVisitAddress());

						c_bundle = 0;

						// Set header message
						if (proxyPL != null) {
							proxyPL.setMessage(res.getString("msgRoute")
									+ " "
									+ n_pn.getRouteControl().getRoute().getRouteNumber()
									+ " "
									+ drivingDay.getCode(session.getCurrentLanguage())
											.getDescription() + ", " + res.getString("Stop") + " "
									+ n_pn.getStopNumber() + ", " + res.getString("Customer") + " "
									+ n_pn.getCustomer().getNumber() + ", "
									+ res.getString("Plant_department") + " "
									+ n_pn.getPlantDepartment().getCode());
						}
					}
					// Announces the run that starts with the next line, whether or not the
					// customer changed.
					if (proxyPL != null) {
						proxyPL.setMessage(TAB + res.getString("msgProduct") + " "
								+ n_line.getProduct().getCode() + ", " + res.getString("Size1") + " "
								+ n_line.getSizeDefinition().getCode() + ", "
								+ res.getString("Finishing_Method") + " "
								+ n_line.getFinishingMethod().getCode());
					}
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}

			// Last packing note line
			PackingNoteLine n_line = (PackingNoteLine) allPNLines.get(allPNLines.size() - 1);
			PackingNote n_pn = n_line.getPackingNote();

			// Still true only if the loop found no run end, such as a single line or one run
			// covering the whole list, so the state is loaded from the last line here.
			if (firstTime) {

				this.drivingDay = new Day(
						ABSDateUtils.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()));
				pdDay.loadInfo(this.drivingDay);

				// Get the total number of bundles per customer
				this.totalBundlesPerCustomer = getTotalBundlesPerCustomer(allPNLines,
						ABSDateUtils.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()), n_pn
								.getRouteControl().getRoute().getRouteNumber(), n_pn.getStopNumber(), n_pn
								.getDistributionPoint().getDepartment().getCustomer().getNumber(), n_pn
								.getPlantDepartment().getCode());

				this.delAddress = n_pn.getCustomer().getVisitAddress();
				pdAddress.load(n_pn.getCustomer().getVisitAddress());

				c_bundle = 0;

				// Route 0 is shown in the message when the route control has no route.
				long route = 0;
				if (n_pn.getRouteControl().getRoute() != null) {
					route = n_pn.getRouteControl().getRoute().getRouteNumber();
				}
				// Set header message
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgRoute")
							+ " "
							+ route
							+ " "
							+ drivingDay.getCode(session.getCurrentLanguage()).getDescription()
							+ ", " + res.getString("Stop") + " " + n_pn.getStopNumber() + ", "
							+ res.getString("Customer") + " " + n_pn.getCustomer().getNumber() + ", "
							+ res.getString("Plant_department") + " "
							+ n_pn.getPlantDepartment().getCode());
				}
				if (proxyPL != null) {
					proxyPL.setMessage(TAB + res.getString("msgProduct") + " "
							+ n_line.getProduct().getCode() + ", " + res.getString("Size1") + " "
							+ n_line.getSizeDefinition().getCode() + ", "
							+ res.getString("Finishing_Method") + " "
							+ n_line.getFinishingMethod().getCode());
				}
			}
			// Adds the last line to any amount carried from earlier lines of its run, then writes
			// the final run's tags.
			total_Amount += n_line.getToBeDeliveredAmount();
			String sbuff = printPackingNoteLine(n_line, total_Amount);
			this.osw.write(sbuff); // print packing note line
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
			cou++;

			// close
			if (osw != null) {
				// Closing before the rename flushes the writer, so the renamed file holds all
				// tags.
				osw.close();
			}
			if (fos != null) {
				fos.close();
			}
			this.printFileName = this.printFileName.replace(".~~~", ".TXT");
			File fdest = new File(directory, printFileName);
			file.renameTo(fdest);

			// cou counts runs written. The print engine receives the renamed file with the batch
			// path, workstation, the "BUNDLETAGS" job name and the plant code.
			if (cou > 0) {
				PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(),
						this.printBatchPath, session.getWorkstation().getCode(), "BUNDLETAGS",
						this.printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
			}

		} catch (ProcessCancelledException pce) {
			// A cancellation is only logged: the listener gets no error message and the method
			// returns normally.
			ExceptionHandlerServer.handleWithLogOnly(pce, res.getString("msgPrintCangelled"));
			return;
		} catch (Exception ex) {
			// Other failures are shown on the listener first, then passed to
			// ExceptionHandlerServer.handle.
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("Error") + " " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// Closes the streams again whatever the outcome, ignoring errors, and always ends the
			// progress process when a listener exists.
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			} // ignore.
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * A missing route or planned out date counts as -1, so two garments that both lack it compare
	 * as unchanged.
	 */
	private boolean dayChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		int d1 = -1;
		if ((current_ui.getUniqueItemRoute() != null)
				&& (current_ui.getUniqueItemRoute().getPlannedOutDate() != null)) {
			d1 = ABSDateUtils.getABSDayOfWeek(current_ui.getUniqueItemRoute().getPlannedOutDate());
		}
		int d2 = -1;
		if ((next_ui.getUniqueItemRoute() != null) && (next_ui.getUniqueItemRoute().getPlannedOutDate() != null)) {
			d2 = ABSDateUtils.getABSDayOfWeek(next_ui.getUniqueItemRoute().getPlannedOutDate());
		}
		return (d1 != d2);
	}

	/**
	 * A missing route record or planned out route counts as -1 on either side.
	 */
	private boolean routeChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		long r1 = -1;
		if ((current_ui.getUniqueItemRoute() != null)
				&& (current_ui.getUniqueItemRoute().getPlannedOutRoute() != null)) {
			r1 = current_ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
		}
		long r2 = -1;
		if ((next_ui.getUniqueItemRoute() != null) && (next_ui.getUniqueItemRoute().getPlannedOutRoute() != null)) {
			r2 = next_ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
		}
		return (r1 != r2);
	}

	/**
	 * The -999 sequence value is mapped to -1 before comparing.
	 */
	private boolean stopChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		int s1 = -1;
		if (current_ui.getGarmentSequenceNumber() != -999) {
			s1 = current_ui.getGarmentSequenceNumber();
		}

		int s2 = -1;
		if (next_ui.getGarmentSequenceNumber() != -999) {
			s2 = next_ui.getGarmentSequenceNumber();
		}
		return (s1 != s2);
	}

	/**
	 * A missing customer counts as -1.
	 */
	private boolean customerChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		long c1 = -1;
		if ((current_ui.getCustomer() != null)) {
			c1 = current_ui.getCustomer().getNumber();
		}
		long c2 = -1;
		if ((next_ui.getCustomer() != null)) {
			c2 = next_ui.getCustomer().getNumber();
		}
		return (c1 != c2);
	}

	/**
	 * A missing employment or wearer counts as -1.
	 */
	private boolean wearerChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		long w1 = -1;
		if ((current_ui.getWearerEmployment() != null)
				&& (current_ui.getWearerEmployment().getWearer() != null)) {
			w1 = current_ui.getWearerEmployment().getWearer().getWearerNumber();
		}
		long w2 = -1;
		if ((next_ui.getWearerEmployment() != null)
				&& (next_ui.getWearerEmployment().getWearer() != null)) {
			w2 = next_ui.getWearerEmployment().getWearer().getWearerNumber();
		}
		return (w1 != w2);
	}

	/**
	 * A missing product compares as an empty code. A product whose getCode returns null would make
	 * equals fail only if it is the left side.
	 */
	private boolean productChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		String s1 = "";
		if (current_ui.getProduct() != null) {
			s1 = current_ui.getProduct().getCode();
		}
		String s2 = "";
		if (next_ui.getProduct() != null) {
			s2 = next_ui.getProduct().getCode();
		}
		return (!s1.equals(s2));
	}

	/**
	 * A missing size definition compares as an empty code.
	 */
	private boolean sizeChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		String s1 = "";
		if (current_ui.getSizeDefinition() != null) {
			s1 = current_ui.getSizeDefinition().getCode();
		}
		String s2 = "";
		if (next_ui.getSizeDefinition() != null) {
			s2 = next_ui.getSizeDefinition().getCode();
		}
		return (!s1.equals(s2));
	}

	/**
	 * A missing finishing method compares as an empty code.
	 */
	private boolean finmethChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		String s1 = "";
		if (current_ui.getFinishingMethod() != null) {
			s1 = current_ui.getFinishingMethod().getCode();
		}
		String s2 = "";
		if (next_ui.getFinishingMethod() != null) {
			s2 = next_ui.getFinishingMethod().getCode();
		}
		return (!s1.equals(s2));
	}

	/**
	 * Writes garment tags for the given route controls. It fetches and sorts the bundled garments,
	 * then walks adjacent pairs. Each run of identical garments becomes one two-line row through
	 * printGarmentLine, and the tag header is rebuilt at wearer and customer-level breaks. The
	 * finished file is renamed and sent to the print engine under the same "BUNDLETAGS" job name
	 * as flatware.
	 */
	public void printGarmentBundleTags(CallbackObject pl, ArrayList routeControlIDs, String dialogCode)
			throws ServerArchipelException {
		try {
			// Create the proxy callback progress listener
			if (pl != null) {
				proxyPL1 = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
						"BUNDLETAGS_GARMENTS", session, true);
			} else {
				proxyPL1 = null;
			}

			if (proxyPL1 != null) {
				proxyPL1.startProcess();
			}

			// Create the file in Specified folder
			this.directory = new File(ABSFolders.getInstance().getPrintJobsFolder(
					session.getCurrentBusinessUnit().getPlant().getCode())); // set file
			// directory

			File file1 = new File(directory, printFileName1);
			// As in the flatware path, the stream then opens in append mode because the file
			// exists.
			file1.createNewFile();

			this.fos1 = new FileOutputStream(file1.getAbsolutePath(), file1.exists());
			this.osw1 = new OutputStreamWriter(fos1, asciiCharset);

			// Get all the bundled garments for the route controls
			List<UniqueItemNonPool> garments = this.uniqueItemProcessor.getBundleGarmentsForRouteControls(routeControlIDs);

			// With no garments, the empty file is renamed and nothing is printed; finally still
			// closes the streams and ends the progress process.
			if (ABSCollectionsUtils.isEmpty(garments)) {
				if (proxyPL1 != null) {
					proxyPL1.setMessage(res.getString("msgNoGarmentsFound"));
				}

				this.printFileName1 = this.printFileName1.replace(".~~~", ".TXT");
				File fdest = new File(directory, printFileName1);
				file1.renameTo(fdest);
				return;
			}

			// set number of steps in the progress bar
			if (proxyPL1 != null) {
				proxyPL1.setNoOfUnitsBar(garments.size());
			}

			// Sort the garments
			Collections.sort(garments, new PrintBundleTagsToTextFile.MyGarmentsComparator());

			// Variables used to break control
			int cou = 0;

			UniqueItemNonPool current_uinp;
			UniqueItemNonPool next_uinp;
			// Number of identical garments in the current run. It starts at 1 for the current
			// garment and is printed after the "W" on the row.
			int totals_per_product = 1;

			// Compares garment it with garment it+1. Any key change ends the run, and a change in
			// day, route, stop, customer or wearer ends the tag as well.
			for (int it = 0; it < garments.size() - 1; it++) {
				current_uinp = garments.get(it);
				next_uinp = garments.get(it + 1);

				// Breaks
				boolean dayChanged = dayChanged(current_uinp, next_uinp);
				boolean routeChanged = routeChanged(current_uinp, next_uinp);
				boolean stopChanged = stopChanged(current_uinp, next_uinp);
				boolean customerChanged = customerChanged(current_uinp, next_uinp);
				boolean wearerChanged = wearerChanged(current_uinp, next_uinp);
				boolean productChanged = productChanged(current_uinp, next_uinp);
				boolean sizeChanged = sizeChanged(current_uinp, next_uinp);
				boolean finmethChanged = finmethChanged(current_uinp, next_uinp);

				// First garment: load the data of the first customer
				if (it == 0) {
					// The first iteration loads address, counters, tag total and driving day from
					// the first garment before any header is built.
					this.delAddress = current_uinp.getCustomer().getVisitAddress();
					pdAddress.load(current_uinp.getCustomer().getVisitAddress());

					c_bundle = 0;

					this.totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer(
							garments, ABSDateUtils.getABSDayOfWeek(current_uinp.getUniqueItemRoute()
									.getPlannedOutDate()), current_uinp.getUniqueItemRoute()
									.getPlannedOutRoute().getRouteNumber(), current_uinp
									.getGarmentSequenceNumber(), current_uinp.getCustomer().getNumber());

					this.drivingDay = new Day(ABSDateUtils.getABSDayOfWeek(current_uinp
							.getUniqueItemRoute().getPlannedOutDate()));
					pdDay.loadInfo(this.drivingDay);
				}

				// New customer or wearer: rebuild the bundle tag header
				if ((it == 0) || (dayChanged) || (routeChanged) || (stopChanged) || (customerChanged)
						|| (wearerChanged)) {
					// Get the first finishing method code
					this.firstFinMethodCode = current_uinp.getFinishingMethod().getCode();

					// Get the minimum delivery scheme code
					String delSchemeCode = getCustomerDeliverySchemeMinFreq(current_uinp.getCustomer());
					// Set the bundle tag header
					this.reportHeaderGarments1 = getReportHeaderGarments1(current_uinp, delSchemeCode);

					this.reportHeaderGarments2 = getReportHeaderGarments2();

					// Only the first customer is announced here; later customers are announced at
					// the break below, from the next garment.
					if (it == 0) {
						// If this is the first customer
						// Set header message
						if (proxyPL1 != null) {
							proxyPL1.setMessage(res.getString("msgRoute")
									+ " "
									+ current_uinp.getUniqueItemRoute().getPlannedOutRoute()
											.getRouteNumber()
									+ " "
									+ drivingDay.getCode(session.getCurrentLanguage())
											.getDescription() + ", " + res.getString("Stop") + " "
									+ current_uinp.getGarmentSequenceNumber() + ", "
									+ res.getString("Customer") + " "
									+ current_uinp.getCustomer().getNumber());
						}
						if (proxyPL1 != null) {
							proxyPL1.setMessage("\tWearer "
									+ current_uinp.getWearerEmployment().getWearer()
											.getWearerNumber());
						}
					}
				}

				// The next garment is identical in every key, so only the run count grows.
				if (!(dayChanged || routeChanged || stopChanged || customerChanged || wearerChanged
						|| productChanged || sizeChanged || finmethChanged)) {
					totals_per_product++;
				} else {

					// These null checks only act while the state is still unset; otherwise the
					// state set at the first garment or at the last break stays in place.
					if (this.drivingDay == null) {
						this.drivingDay = new Day(ABSDateUtils.getABSDayOfWeek(current_uinp.getUniqueItemRoute()
								.getPlannedOutDate()));
						pdDay.loadInfo(this.drivingDay);
					}

					if (this.delAddress == null) {
						this.delAddress = current_uinp.getCustomer().getVisitAddress();
						pdAddress.load(current_uinp.getCustomer().getVisitAddress());

						c_bundle = 0;

						this.totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer(
								garments, ABSDateUtils.getABSDayOfWeek(current_uinp
										.getUniqueItemRoute().getPlannedOutDate()), current_uinp
										.getUniqueItemRoute().getPlannedOutRoute()
										.getRouteNumber(), current_uinp.getGarmentSequenceNumber(),
										current_uinp.getCustomer().getNumber());
					}

					// Set header message
					if (proxyPL1 != null) {
						proxyPL1.setMessage(TAB
								+ TAB
								+ res.getString("msgProduct")
								+ " "
								+ current_uinp.getProduct().getCode()
								+ ", "
								+ res.getString("Size1")
								+ " "
								+ current_uinp.getSizeDefinition().getCode()
								+ ", "
								+ res.getString("Finishing_Method")
								+ " "
								+ current_uinp.getFinishingMethod().getCode());
					}

					// Print each row of the bundle tags
					String sbuff = printGarmentLine(current_uinp, totals_per_product, wearerChanged || dayChanged
							|| routeChanged || stopChanged || customerChanged);
					// The last flag is true for wearer or customer-level breaks, so
					// printGarmentLine pads the tag and the next garment starts a fresh tag.
					this.osw1.write(sbuff);
					cou++;
					totals_per_product = 1;

					// Control break: new day, route, stop or customer
					if (dayChanged) {
						// drivingDay changes only with the day, because route, stop and customer
						// changes keep the same weekday.
						int day1 = ABSDateUtils.getABSDayOfWeek(next_uinp.getUniqueItemRoute().getPlannedOutDate());
						this.drivingDay = new Day(day1);

						pdDay.loadInfo(this.drivingDay);
					}

					if ((dayChanged || routeChanged || stopChanged || customerChanged)) {

						// At a customer-level break the address and tag numbering switch to the
						// next garment before its rows are written.
						this.delAddress = next_uinp.getCustomer().getVisitAddress();
						pdAddress.load(next_uinp.getCustomer().getVisitAddress());

						c_bundle = 0;

						// Set header message
						if (proxyPL1 != null) {
							proxyPL1.setMessage(res.getString("msgRoute")
									+ " "
									+ next_uinp.getUniqueItemRoute().getPlannedOutRoute()
											.getRouteNumber()
									+ " "
									+ drivingDay.getCode(session.getCurrentLanguage())
											.getDescription() + ", " + res.getString("Stop") + " "
									+ next_uinp.getGarmentSequenceNumber() + ", "
									+ res.getString("Customer") + " "
									+ next_uinp.getCustomer().getNumber());
						}
					}

					if ((dayChanged || routeChanged || stopChanged || customerChanged)) {
						// Get the first finishing method code
						this.firstFinMethodCode = next_uinp.getFinishingMethod().getCode();

						// Get the minimum delivery scheme code
						String delSchemeCode = getCustomerDeliverySchemeMinFreq(next_uinp
								.getCustomer());
						// Set the bundle tag header
						this.reportHeaderGarments1 = getReportHeaderGarments1(next_uinp,
								delSchemeCode);
						this.reportHeaderGarments2 = getReportHeaderGarments2();

						c_bundle = 0;

						this.totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer(
								garments, ABSDateUtils.getABSDayOfWeek(next_uinp
										.getUniqueItemRoute().getPlannedOutDate()), next_uinp
										.getUniqueItemRoute().getPlannedOutRoute()
										.getRouteNumber(), next_uinp.getGarmentSequenceNumber(),
										next_uinp.getCustomer().getNumber());

						// Set header message
						if (proxyPL1 != null) {
							proxyPL1.setMessage("\tWearer "
									+ next_uinp.getWearerEmployment().getWearer()
											.getWearerNumber());
						}
					}
				}

				if (proxyPL1 != null) {
					proxyPL1.incrementBar();
				}
			}

			// Last garment
			UniqueItemNonPool uinp = garments.get(garments.size() - 1);

			// Set header message
			if (proxyPL1 != null) {
				proxyPL1.setMessage("\t\t" + res.getString("msgProduct") + " "
						+ uinp.getProduct().getCode() + ", " + res.getString("Size1") + " "
						+ uinp.getSizeDefinition().getCode() + ", "
						+ res.getString("Finishing_Method") + " "
						+ uinp.getFinishingMethod().getCode());
			}

			// The final run is written with the last flag set, so the last tag is always padded
			// out. totals_per_product already includes identical garments from the loop.
			String sbuff = printGarmentLine(uinp, totals_per_product, true);
			this.osw1.write(sbuff);

			if (proxyPL1 != null) {
				proxyPL1.incrementBar();
			}
			cou++;

			// close
			if (osw1 != null) {
				osw1.close();
			}
			if (fos1 != null) {
				fos1.close();
			}
			// The rename follows the close, as in the flatware path.
			this.printFileName1 = this.printFileName1.replace(".~~~", ".TXT");
			File fdest = new File(directory, printFileName1);
			file1.renameTo(fdest);
			if (cou > 0) {
				PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(),
						this.printBatchPath, session.getWorkstation().getCode(), "BUNDLETAGS",
						this.printFileName1, session.getCurrentBusinessUnit().getPlant().getCode());
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation is only logged and the method returns normally.
			ExceptionHandlerServer.handleWithLogOnly(pce, res.getString("msgPrintCangelled"));
			return;
		} catch (Exception ex) {
			// Other failures reach the listener before ExceptionHandlerServer.handle.
			if (proxyPL1 != null) {
				proxyPL1.setErrorMessage(res.getString("Error") + " " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// Always closes the garment streams, ignoring errors, and ends the progress process.
			try {
				if (osw1 != null) {
					osw1.close();
				}
				if (fos1 != null) {
					fos1.close();
				}
			} catch (Exception e) {
			} // ignore.
			if (proxyPL1 != null) {
				proxyPL1.endProcess(session);
			}
		}
	}

	/*
	 * This method pads the parameter number with zeros to 10 digits, separates the
	 * digits by blanks and keeps the rightmost positions characters.
	 */
	private String formatNumber(long inputNr, int positions) {
		// Variables
		StringBuilder res = new StringBuilder("");
		String hlpStr = "";

		hlpStr = String.valueOf(inputNr);
		// Numbers under 10 digits get leading zeros. Each digit is followed by a blank except the
		// last, so 10 digits produce 19 characters. Example: 1234 with 16 positions gives "0 0 0 0
		// 0 0 1 2 3 4" and keeps the last 16 characters, " 0 0 0 0 1 2 3 4".
		hlpStr = ABSStringUtils.LeftPad(hlpStr, 10, '0');

		for (int k = 0; k < hlpStr.length(); k++) {
			if (k + 1 == hlpStr.length()) {
				ABSStringUtils.concatenateStringsToStringBuilder(res,
						new String[]{hlpStr.substring(k, k + 1)});
			} else {
				ABSStringUtils.concatenateStringsToStringBuilder(res, new String[]{hlpStr.substring(k, k + 1),
						BLANK});
			}
		}
		String returnedValue = res.toString();

		// Longer results keep their rightmost positions characters, so the last digits always
		// survive.
		if (returnedValue.length() > positions) {
			returnedValue = returnedValue.substring(returnedValue.length() - positions, returnedValue
					.length());
		}

		return returnedValue;
	}

	/**
	 * First header block of a garment tag: three blank lines, then the scheme code after 27
	 * columns. Next comes the name in 26, CHG for payment type 1 or COD otherwise, the route in 3,
	 * the day description in 3, the sequence in 6 and the spaced customer number in 16. Two
	 * 30-column address lines follow. The block ends without a line break, because the counter row
	 * is appended right after it.
	 */
	private String getReportHeaderGarments1(UniqueItemNonPool ui, String minDeliverySchemeCode) {
		String returnValue = "";
		String hlpStr = "";

		returnValue += CRLF;
		returnValue += CRLF;
		returnValue += CRLF;

		returnValue += ABSStringUtils.LeftPad(BLANK, 27, ' ');
		returnValue += minDeliverySchemeCode;
		returnValue += CRLF;

		// Customer name, formated as a string with 26 positions
		returnValue += formatString(ui.getCustomer().getName(), true, 26);
		returnValue += BLANK;
		if (ui.getCustomer().getPaymentType() == 1) {
			returnValue += "CHG";
		} else {
			returnValue += "COD";
		}

		returnValue += ABSStringUtils.LeftPad(BLANK, 10, ' ');

		hlpStr = BLANK;
		if ((ui.getUniqueItemRoute() != null) && (ui.getUniqueItemRoute().getPlannedOutRoute() != null)) {
			hlpStr = String.valueOf(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
		}

		// trimRight keeps the last three digits, so route 1234 prints as "234".
		returnValue += formatString(hlpStr, false, 3, true);
		returnValue += BLANK;

		hlpStr = "";
		if (drivingDay != null) {
			hlpStr = drivingDay.getCode(session.getCurrentLanguage()).getDescription();
		}
		if (hlpStr == null) {
			hlpStr = "";
		}
		returnValue += formatString(hlpStr, true, 3);
		returnValue += BLANK;

		hlpStr = BLANK;
		// -999 is treated as no stop and prints as blanks.
		if (ui.getGarmentSequenceNumber() != -999) {
			hlpStr = String.valueOf(ui.getGarmentSequenceNumber());
		}
		returnValue += formatString(hlpStr, false, 6);
		returnValue += BLANK;

		returnValue += formatNumber(ui.getCustomer().getNumber(), 16);

		returnValue += CRLF;

		// Customer address
		hlpStr = "";
		if ((delAddress != null) && (delAddress.getStreet() != null)) {
			hlpStr = delAddress.getStreet();
		}
		returnValue += formatString(hlpStr, true, 30);
		returnValue += CRLF;

		// Customer address (line 2)
		hlpStr = "";
		if ((delAddress != null) && (delAddress.getStreet2() != null)) {
			hlpStr = delAddress.getStreet2();
		}

		returnValue += formatString(hlpStr, true, 30);

		return returnValue;
	}

	/**
	 * Same layout as getReportHeaderGarments1, but the route and stop are passed in from the
	 * packing note. It expects delAddress to be set, since the second address line reads it
	 * directly.
	 */
	private String getReportHeader1(Customer c, Route r, int stopNr, String minDeliverySchemeCode) {
		String returnValue = "";
		String hlpStr = "";

		returnValue += CRLF;
		returnValue += CRLF;
		returnValue += CRLF;

		returnValue += ABSStringUtils.LeftPad(BLANK, 27, ' ');
		returnValue += minDeliverySchemeCode;
		returnValue += CRLF;

		// Customer name, formated as a string with 26 positions
		returnValue += formatString(c.getName(), true, 26);
		returnValue += BLANK;
		if (c.getPaymentType() == 1) {
			returnValue += "CHG";
		} else {
			returnValue += "COD";
		}

		returnValue += ABSStringUtils.LeftPad(BLANK, 10, ' ');

		hlpStr = BLANK;
		if (r != null) {
			hlpStr = String.valueOf(r.getRouteNumber());
		}
		returnValue += formatString(hlpStr, false, 3, true);
		returnValue += BLANK;

		hlpStr = "";
		if (drivingDay != null) {
			hlpStr = drivingDay.getCode(session.getCurrentLanguage()).getDescription();
		}
		if (hlpStr == null) {
			hlpStr = "";
		}
		returnValue += formatString(hlpStr, true, 3);
		returnValue += BLANK;

		hlpStr = BLANK;
		if (stopNr != -999) {
			hlpStr = String.valueOf(stopNr);
		}
		returnValue += formatString(hlpStr, false, 6);
		returnValue += BLANK;

		returnValue += formatNumber(c.getNumber(), 16);

		returnValue += CRLF;

		// Customer address
		hlpStr = "";
		if ((delAddress != null) && (delAddress.getStreet() != null)) {
			hlpStr = delAddress.getStreet();
		}
		returnValue += formatString(hlpStr, true, 30);
		returnValue += CRLF;

		// Customer address (line 2)
		hlpStr = "";
		if (delAddress.getStreet2() != null) {
			hlpStr = delAddress.getStreet2();
		}

		returnValue += formatString(hlpStr, true, 30);

		return returnValue;
	}

	/**
	 * Second garment header block: city in 16, state in 2 and zip in 15, then firstFinMethodCode
	 * right-aligned in 35 columns and two blank lines before the first row.
	 */
	private String getReportHeaderGarments2() {
		// Local variables
		String returnValue = "";
		String hlpStr = "";

		// City (formated as a string with 16 positions)
		hlpStr = "";
		if (delAddress != null) {
			hlpStr = delAddress.getCity();
		}
		returnValue += formatString(hlpStr, true, 16);
		returnValue += BLANK;

		// State
		hlpStr = "";
		if ((delAddress != null) && delAddress.getState() != null) {
			hlpStr = delAddress.getState();
		}
		returnValue += formatString(hlpStr, true, 2);
		returnValue += BLANK;

		// Zip code
		if (delAddress != null) {
			// With no address, the zip field prints the empty value left over from the state step.
			hlpStr = delAddress.getZipCode();
		}
		returnValue += formatString(hlpStr, true, 15);

		returnValue += CRLF;
		returnValue += formatString(this.firstFinMethodCode, false, 35);

		returnValue += CRLF;
		returnValue += CRLF;

		return returnValue;
	}

	/**
	 * Counter row of a garment tag. The tag number is right-aligned in 8, followed by "/", the
	 * total left-aligned in 6, the planned out date, the fixed "G-4" label in 6 and
	 * bundles_per_Route in 6. Example: tag 2 of 5 gives a blank, seven spaces, "2/5", then five
	 * spaces before the date.
	 */
	private String getReportHeaderGarments12(UniqueItemNonPool ui) {
		String hlpStr = "";

		if ((ui.getUniqueItemRoute() != null) && (ui.getUniqueItemRoute().getPlannedOutDate() != null)) {
			hlpStr = this.simpleDateFormat.format(ui.getUniqueItemRoute().getPlannedOutDate());
		}

		hlpStr = BLANK + formatString(String.valueOf(c_bundle), false, 8) + "/"
				+ formatString(String.valueOf(totalBundlesPerCustomer), true, 6) + BLANK + hlpStr + ABSStringUtils.LeftPad(BLANK, 4, ' ')
				+ formatString("G-4", true, 6) + BLANK + formatString(String.valueOf(bundles_per_Route), false, 6);

		hlpStr += CRLF;

		return hlpStr;
	}

	/**
	 * Second flatware header block: city, state and zip, then three blank lines. It expects
	 * delAddress to be set, because city and zip are read without a check.
	 */
	private String getReportHeader2() {
		// Local variables
		String returnValue = "";
		String hlpStr = "";

		// City (formated as a string with 16 positions
		hlpStr = delAddress.getCity();
		returnValue += formatString(hlpStr, true, 16);
		returnValue += BLANK;

		// State
		hlpStr = "";
		if (delAddress.getState() != null) {
			hlpStr = delAddress.getState();
		}
		returnValue += formatString(hlpStr, true, 2);
		returnValue += BLANK;

		// Zip code
		hlpStr = delAddress.getZipCode();
		returnValue += formatString(hlpStr, true, 15);

		returnValue += CRLF;
		returnValue += CRLF;
		returnValue += CRLF;

		return returnValue;
	}

	/**
	 * Counter row of a flatware tag. It matches the garment row but uses the route control's
	 * original driving date and the plant department code in place of the fixed label.
	 */
	private String getReportHeader12(PackingNote pn) {
		String hlpStr = "";

		if ((pn.getRouteControl() != null) && (pn.getRouteControl().getOriginalDrivingDate() != null)) {
			hlpStr = this.simpleDateFormat.format(pn.getRouteControl().getOriginalDrivingDate());
		}

		hlpStr = BLANK + formatString(String.valueOf(c_bundle), false, 8) + "/"
				+ formatString(String.valueOf(totalBundlesPerCustomer), true, 6) + BLANK + hlpStr + ABSStringUtils.LeftPad(BLANK, 4, ' ')
				+ formatString(pn.getPlantDepartment().getCode(), true, 6) + BLANK
				+ formatString(String.valueOf(bundles_per_Route), false, 6);

		hlpStr += CRLF;

		return hlpStr;
	}

	// Print a row from the bundle tag
	private String printGarmentLine(UniqueItemNonPool uinp, int totals_per_product, boolean lastWearer) {

		// Returns one two-line row for a run of identical garments, opening a new tag first when
		// needed. With the last flag set, it also pads the tag to its end.
		String returnValue = "";
		String hlpStr = "";

		// Each call adds two lines, so starting from 0 a tag takes five rows before reaching 10
		// and forcing a new header. c_bundle and bundles_per_Route advance once per header.
		if ((totalPrintedLines >= 10) || (totalPrintedLines == 0)) {
			c_bundle++;
			bundles_per_Route++;

			returnValue += this.reportHeaderGarments1 + getReportHeaderGarments12(uinp)
					+ this.reportHeaderGarments2;

			totalPrintedLines = 0;
		}

		// First row: 21 blank columns, the product description in 30, three blanks, "W", the
		// garment count right-aligned in 8, three blanks and the product code in 6.
		returnValue += ABSStringUtils.LeftPad(BLANK, 21, ' ');

		hlpStr = uinp.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
		returnValue += formatString(hlpStr, true, 30);

		returnValue += ABSStringUtils.LeftPad(BLANK, 3, ' ');

		returnValue += "W";

		hlpStr = String.valueOf(totals_per_product);
		returnValue += formatString(hlpStr, false, 8);
		returnValue += ABSStringUtils.LeftPad(BLANK, 3, ' ');

		hlpStr = uinp.getProduct().getCode();
		returnValue += formatString(hlpStr, true, 6);
		returnValue += CRLF;
		totalPrintedLines++;

		// Second row: the wearer number right-aligned in 20, the full name in 30, the size code in
		// 10 and the product's finishing code in 6.
		hlpStr = String.valueOf(uinp.getWearerEmployment().getWearer().getWearerNumber());
		returnValue += formatString(hlpStr, false, 20);
		returnValue += BLANK;

		hlpStr = String.valueOf(uinp.getWearerEmployment().getWearer().getFullName());
		returnValue += formatString(hlpStr, true, 30);
		returnValue += ABSStringUtils.LeftPad(BLANK, 2, ' ');

		hlpStr = uinp.getSizeDefinition().getCode();
		returnValue += formatString(hlpStr, true, 10);
		returnValue += ABSStringUtils.LeftPad(BLANK, 2, ' ');

		hlpStr = uinp.getProduct().getFinishingCode().getCode();
		returnValue += formatString(hlpStr, true, 6);

		returnValue += CRLF;
		totalPrintedLines++;

		// If it's the last wearer for the customer
		if (lastWearer) {
			// Fill the rest of the tag with empty lines
			returnValue += printExtraEmptyLines(11 - totalPrintedLines);
			returnValue += CRLF;
		}

		return returnValue;

	}

	// Print a row from the bundle tag
	private String printPackingNoteLine(PackingNoteLine pnl, int totalAmount)
			throws ServerArchipelException {
		// Returns every tag for one product, size and finishing run with the given total amount.
		// drivingDay and delAddress must already describe this note's customer, because the
		// headers and the scheme lookup read them.
		StringBuilder returnValue = new StringBuilder("");
		String del_sch_code = "";

		PackingNote pn = pnl.getPackingNote();

		// The row's scheme code is looked up per customer, product, size, finishing method and
		// delivery date. An empty result prints as "W" in printLine.
		del_sch_code = this.pdPackingNoteLine.getDelSchemeCodeForPackingNoteLine(pnl
				.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl
				.getFinishingMethod().getID(), pn.getDeliveryDate());

		String deliverySchemeCode = this.getCustomerDeliverySchemeMinFreq(pn.getCustomer());
		// Both header blocks are built once and reused for every tag of the run. Only the counter
		// row is rebuilt per tag, because c_bundle changes.
		String pageHeader1 = getReportHeader1(
				pn.getCustomer(),
				pn.getRouteControl().getRoute(),
				pn.getStopNumber(),
				deliverySchemeCode);

		String pageHeader2 = getReportHeader2();

		// Retrieve the number of items per bundle
		int bundle = pnl.getUpdateRentQty();

		if (bundle == 1) {
			bundle = 0;
		}
		int b = bundle;
		if (bundle > 1) {
			// Writes one full tag per complete bundle. With a size of 10 and 23 items, b takes 10
			// and 20, giving two tags of 10, and the loop ends with b at 30.
			for (b = bundle; b <= totalAmount; b = b + bundle) {
				c_bundle++;
				bundles_per_Route++;

				ABSStringUtils.concatenateStringsToStringBuilder(returnValue, new String[]{pageHeader1,
						getReportHeader12(pn), pageHeader2});

				ABSStringUtils.concatenateStringsToStringBuilder(returnValue, new String[]{printLine(pnl, bundle,
						true, del_sch_code, totalAmount)});
				// Each tag ends with 11 blank lines, which are also added to the totalPrintedLines
				// counter shared with the garment path.
				ABSStringUtils.concatenateStringsToStringBuilder(returnValue,
						new String[]{printExtraEmptyLines(11)});
			}
		}

		// Remaining items, or one tag when items are not bundled
		if ((b - bundle < totalAmount) || (bundle == 0)) {
			// The remainder is totalAmount - b + bundle: 23 - 30 + 10 gives 3. With size 0, b is
			// 0, so one tag holds the whole amount. An exact multiple such as 20 writes no
			// remainder tag, because 20 < 20 is false.
			c_bundle++;
			bundles_per_Route++;

			ABSStringUtils.concatenateStringsToStringBuilder(returnValue, new String[]{pageHeader1,
					getReportHeader12(pn), pageHeader2});

			ABSStringUtils.concatenateStringsToStringBuilder(returnValue, new String[]{printLine(pnl, totalAmount
					- b + bundle, (bundle > 1), del_sch_code, totalAmount)});
			ABSStringUtils.concatenateStringsToStringBuilder(returnValue,
					new String[]{printExtraEmptyLines(11)});
		}

		return returnValue.toString();
	}

	/**
	 * Builds the single item row of a flatware tag. It has 21 blank columns and the description in
	 * 23, then "T=" with the total when bundling applies, or 9 blanks. The scheme code or "W"
	 * takes 6 columns, followed by a blank, the quantity right-aligned in 3, two blanks and the
	 * product code in 7.
	 */
	private String printLine(PackingNoteLine pnl, int bundleQty, boolean bundleBiggerThanOne,
			String del_sch_code, int totalAmount) {
		String retValue = "";
		retValue = ABSStringUtils.LeftPad(BLANK, 21, ' ');

		String hlpStr = pnl.getProduct().getDescription(session.getCurrentLanguage())
				.getDescription();
		retValue += formatString(hlpStr, true, 23);

		if (bundleBiggerThanOne) {
			retValue += "T=";

			retValue += formatString(String.valueOf(totalAmount), true, 7);
		} else {
			retValue += ABSStringUtils.LeftPad(BLANK, 9, ' ');
		}

		if ("".equals(del_sch_code)) {
			// With no scheme code, "W" is padded to six columns in its place.
			retValue += ABSStringUtils.LeftPad("W", 6, ' ');
		} else {
			retValue += formatString(del_sch_code, true, 6);
		}
		retValue += BLANK;

		retValue += formatString(String.valueOf(bundleQty), false, 3);
		retValue += "  "; // 2 spaces

		hlpStr = pnl.getProduct().getCode();
		retValue += formatString(hlpStr, true, 7);

		retValue += CRLF;

		return retValue;
	}

	// Appends empty lines and counts them as printed lines
	private String printExtraEmptyLines(int noOfLines) {
		// A count of zero or less adds nothing.
		StringBuilder returnValue = new StringBuilder("");
		for (int k = 1; k <= noOfLines; k++) {
			ABSStringUtils.concatenateStringsToStringBuilder(returnValue, new String[]{CRLF});
			totalPrintedLines++;
		}
		return returnValue.toString();
	}

	/**
	 * Inner class: used to compare packing note lines. Useful for sorting.
	 * 
	 */
	private static class MyPackingNoteComparator implements Comparator {

		/**
		 * Orders packing note lines by weekday, route number, stop, customer number, plant
		 * department, product, size and finishing code. This places each run and each customer
		 * group in contiguous blocks for the break logic. A missing route control, date or route
		 * counts as 0, and stop -999 counts as 0.
		 */
		public int compare(Object o1, Object o2) {

			PackingNoteLine l1 = (PackingNoteLine) o1;
			PackingNoteLine l2 = (PackingNoteLine) o2;

			PackingNote pn1 = l1.getPackingNote();
			PackingNote pn2 = l2.getPackingNote();

			long type1 = -1;
			long type2 = -1;

			String s1 = "";
			String s2 = "";

			// Day
			if (pn1.getRouteControl() != null) {
				if (pn1.getRouteControl().getOriginalDrivingDate() != null) {
					type1 = ABSDateUtils.getABSDayOfWeek(pn1.getRouteControl().getOriginalDrivingDate());
				} else {
					type1 = 0;
				}
			} else {
				type1 = 0;
			}

			if (pn2.getRouteControl() != null) {
				if (pn2.getRouteControl().getOriginalDrivingDate() != null) {
					type2 = ABSDateUtils.getABSDayOfWeek(pn2.getRouteControl().getOriginalDrivingDate());
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}

			int compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Route number
			if (pn1.getRouteControl() != null) {
				if (pn1.getRouteControl().getRoute() != null) {
					type1 = pn1.getRouteControl().getRoute().getRouteNumber();
				} else {
					type1 = 0;
				}
			} else {
				type1 = 0;
			}

			if (pn2.getRouteControl() != null) {
				if (pn2.getRouteControl().getRoute() != null) {
					type2 = pn2.getRouteControl().getRoute().getRouteNumber();
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}

			compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Stop number
			if (pn1.getStopNumber() != -999) {
				type1 = pn1.getStopNumber();
			} else {
				type1 = 0;
			}

			if (pn2.getStopNumber() != -999) {
				type2 = pn2.getStopNumber();
			} else {
				type2 = 0;
			}

			boolean sortASC = true;

			// Stops are ascending when the route's getBundleTagsFlatw is 1 and descending
			// otherwise. The route numbers are already equal here, so pn1's route decides for both
			// lines.
			if ((pn1.getRouteControl() != null) && (pn1.getRouteControl().getRoute() != null)) {
				sortASC = pn1.getRouteControl().getRoute().getBundleTagsFlatw() == 1;
			}

			if (sortASC) {
				compValue = this.compareNumbers(type1, type2);
			} else {

				compValue = this.compareNumbers(type2, type1);
			}
			if (compValue != 0) {
				return compValue;
			}

			// Customer number
			type1 = pn1.getDistributionPoint().getDepartment().getCustomer().getNumber();
			type2 = pn2.getDistributionPoint().getDepartment().getCustomer().getNumber();
			compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Plant department
			s1 = pn1.getPlantDepartment().getCode();
			s2 = pn2.getPlantDepartment().getCode();
			compValue = this.compareStrings(s1, s2);
			if (compValue != 0) {
				return compValue;
			}

			// Product code
			s1 = l1.getProduct().getCode();
			s2 = l2.getProduct().getCode();
			compValue = this.compareStrings(s1, s2);
			if (compValue != 0) {
				return compValue;
			}

			// Size definition
			s1 = l1.getSizeDefinition().getCode();
			s2 = l2.getSizeDefinition().getCode();
			compValue = this.compareStrings(s1, s2);
			if (compValue != 0) {
				return compValue;
			}

			// Finishing method
			s1 = l1.getFinishingMethod().getCode();
			s2 = l2.getFinishingMethod().getCode();
			compValue = this.compareStrings(s1, s2);

			return compValue;
		}

		/**
		 * Nulls sort before all other strings, and two nulls are equal.
		 */
		private int compareStrings(String s1, String s2) {
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;

			return s1.compareTo(s2);
		}

		/**
		 * Returns -1, 0 or 1 by comparing the values directly, so large long values cannot
		 * overflow as a subtraction would.
		 */
		private int compareNumbers(long n1, long n2) {
			if (n1 == n2)
				return 0;

			return n1 < n2 ? -1 : 1;
		}
	}// ~ end MyPackingNoteComparator

	/**
	 * Inner class: used to compare garments. Useful for sorting.
	 * 
	 */
	private static class MyGarmentsComparator implements Comparator {

		/**
		 * Orders garments by weekday, route, stop, customer, wearer, product, size and finishing
		 * code. This keeps the runs, wearers and customers contiguous for printGarmentBundleTags
		 * and getTotalGarmentBundlesPerCustomer. A missing route record, date or route counts as
		 * 0, and sequence -999 counts as 0.
		 */
		public int compare(Object o1, Object o2) {

			UniqueItemNonPool uinp1 = (UniqueItemNonPool) o1;
			UniqueItemNonPool uinp2 = (UniqueItemNonPool) o2;

			long type1 = -1;
			long type2 = -1;

			String s1 = "";
			String s2 = "";

			// Day
			if (uinp1.getUniqueItemRoute() != null) {
				if (uinp1.getUniqueItemRoute().getPlannedOutDate() != null) {
					type1 = ABSDateUtils.getABSDayOfWeek(uinp1.getUniqueItemRoute().getPlannedOutDate());
				} else {
					type1 = 0;
				}
			} else {
				type1 = 0;
			}

			if (uinp2.getUniqueItemRoute() != null) {
				if (uinp2.getUniqueItemRoute().getPlannedOutDate() != null) {
					type2 = ABSDateUtils.getABSDayOfWeek(uinp2.getUniqueItemRoute().getPlannedOutDate());
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}

			int compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Route number
			if (uinp1.getUniqueItemRoute() != null) {
				if (uinp1.getUniqueItemRoute().getPlannedOutRoute() != null) {
					type1 = uinp1.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
				} else {
					type1 = 0;
				}
			} else {
				type1 = 0;
			}

			if (uinp2.getUniqueItemRoute() != null) {
				if (uinp2.getUniqueItemRoute().getPlannedOutRoute() != null) {
					type2 = uinp2.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}

			compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Stop number
			if (uinp1.getGarmentSequenceNumber() != -999) {
				type1 = uinp1.getGarmentSequenceNumber();
			} else {
				type1 = 0;
			}

			if (uinp2.getGarmentSequenceNumber() != -999) {
				type2 = uinp2.getGarmentSequenceNumber();
			} else {
				type2 = 0;
			}

			boolean sortASC = true;

			// The stop order follows the route's getBundleTagsGarm flag, which gives ascending
			// order when it is 1. Both garments already share the route number at this point.
			if ((uinp1.getUniqueItemRoute() != null)
					&& (uinp1.getUniqueItemRoute().getPlannedOutRoute() != null)) {
				sortASC = uinp1.getUniqueItemRoute().getPlannedOutRoute().getBundleTagsGarm() == 1;
			}

			if (sortASC) {
				compValue = this.compareNumbers(type1, type2);
			} else {

				compValue = this.compareNumbers(type2, type1);
			}

			if (compValue != 0) {
				return compValue;
			}

			// Customer number
			type1 = uinp1.getCustomer().getNumber();
			type2 = uinp2.getCustomer().getNumber();
			compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Wearer number
			type1 = uinp1.getWearerEmployment().getWearer().getWearerNumber();
			type2 = uinp2.getWearerEmployment().getWearer().getWearerNumber();
			compValue = this.compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// Product code
			s1 = uinp1.getProduct().getCode();
			s2 = uinp2.getProduct().getCode();
			compValue = this.compareStrings(s1, s2);
			if (compValue != 0) {
				return compValue;
			}

			// Size definition
			s1 = uinp1.getSizeDefinition().getCode();
			s2 = uinp2.getSizeDefinition().getCode();
			compValue = this.compareStrings(s1, s2);
			if (compValue != 0) {
				return compValue;
			}

			// Finishing method
			s1 = uinp1.getFinishingMethod().getCode();
			s2 = uinp2.getFinishingMethod().getCode();
			compValue = this.compareStrings(s1, s2);

			return compValue;
		}

		/**
		 * Nulls sort first, as in the packing note comparator.
		 */
		private int compareStrings(String s1, String s2) {
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;

			return s1.compareTo(s2);
		}

		/**
		 * Compares directly rather than subtracting, so extreme long values keep their correct
		 * order.
		 */
		private int compareNumbers(long n1, long n2) {
			if (n1 == n2)
				return 0;

			return n1 < n2 ? -1 : 1;
		}
	}// ~ end MyGarmentsComparator

}

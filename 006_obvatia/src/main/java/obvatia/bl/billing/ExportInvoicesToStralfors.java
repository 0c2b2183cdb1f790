/*
 * Builds one pipe-delimited, CRLF-terminated text file of invoice records for a scheduled invoice
 * job, and writes progress to a separate log file. exportInvoices is the entry point: it loads the
 * job's invoice DTOs and reads export settings from the first invoice's plant. It then walks the
 * invoices in query order and writes, for each one, a header, its lines grouped by business unit
 * and delivered-to customer, tax records, the customer's appendixes and a footer. Plant, pay-by
 * and file trailer records are interleaved with these. The record builders share instance state
 * (record and invoice counters, the plant sequence number, six year/week slots and the
 * garment-charge totals), so they must run in the order exportInvoices calls them. Several of
 * those counters are never reset, so each run needs a fresh instance.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.Main;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import java.util.Collections;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.PersistentObjectDesc;
import java.time.LocalDate;
import java.util.List;
import obvatia.util.ABSFolders;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Prototype scope gives a new instance on every lookup. That matters here because
 * numberOfRecordsPerPlant, numberOfInvoicesPerPlant and the printed pay-by list set are instance
 * fields that nothing resets when exportInvoices starts; reusing one instance would carry them
 * into the next file's trailer counts.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    /**
     * Bundle for log texts, loaded in the constructor with the locale of the current session's
     * language, so log lines follow the user's language while record labels in the file do not.
     */
    protected ABSResourceBundle res;

    public static final String CRLF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";
    public static final String SPACE = " ";
    public static final String PIPE = "|";
    public static final String TAB = "    ";

    /**
     * Drives numberFormatAmount: every amount written to the file has exactly two fraction digits,
     * so 12.5 becomes 12.50 and 3.456 is rounded to two places.
     */
    public static final int NO_OF_DECIMALS = 2;

    /**
     * Final name of the export file, built from the run date with the day-month-year pattern of
     * dateFormat; the finally block of exportInvoices rebuilds it before renaming the working file
     * to it.
     */
    private String printFileName;

    /**
     * Encoding of the output writer, taken from the EXPORTCHARSET setting in readSettings;
     * characters the charset cannot encode are replaced by the writer's standard replacement, so
     * non-ASCII letters in names and fixed texts depend on this choice.
     */
    private Charset asciiCharset;
    protected String charsetName = "";

    /**
     * Opened in exportInvoices once the target directory is known and closed in its finally block;
     * every record builder returns a string that exportInvoices writes here.
     */
    private FileOutputStream fos;
    private OutputStreamWriter osw;

    /**
     * Prefix of the log file name; createLogFile appends a timestamp and .txt. logProcessing stays
     * null until exportInvoices opens it, and showMessage silently ignores a null writer.
     */
    protected String PROCESSING_FILE_NAME = "ExportInvoicesToStralfors";
    private FileWriter logProcessing = null;

    /**
     * Captured when the instance is created and read by the constructor for the language code, so
     * the bean must be obtained on a thread that already has a current server session.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    /**
     * Persistence helpers used to read invoices, lines, appendix data and settings lookups, and to
     * mark invoices as exported.
     */
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDBankInstitution pdBankInstitution;
    private PDOutOfCirculationHistory pdOutOfCirculationHistory;
    private PDGarmentSalesHistory pdGarmentSalesHistory;
    private PDIssueHistory pdIssueHistory;
    private PDRepairHistory pdRepairHistory;
    private PDEmblemHistory pdEmblemHistory;
    private PDCustomerBillingComment pdCustomerBillingComment;

    /**
     * Amount formatter with two fixed decimals and no grouping; nf0 prints whole quantities;
     * dateFormat prints dates as day, month and four-digit year with no separators and is used
     * both for file names and for every date field.
     */
    private NumberFormat numberFormatAmount;
    private NumberFormat nf0;
    private SimpleDateFormat dateFormat;

    /**
     * Counts every record written in the run; it is bumped by each builder (PH and FT included)
     * and printed in the file trailer, and no code resets it.
     */
    private long numberOfRecordsPerPlant = 0;
    /**
     * Incremented once per invoice header record and printed in the file trailer.
     */
    private long numberOfInvoicesPerPlant = 0;
    /**
     * Set to 1 by the pay-by customer record and incremented by most later records; the pay-by
     * trailer prints it.
     */
    private long numberOfRecordsPerPayBy = 0;
    /**
     * Incremented per invoice header and printed by the pay-by trailer.
     */
    private long numberOfInvoicesPerPayBy = 0;
    /**
     * Reset to 1 by each invoice header record and incremented by every record belonging to that
     * invoice; the invoice footer prints the final value.
     */
    private long numberOfRecordsPerInvoice = 0;

    // GLOBAL VARIABLES / CONSTANTS FOR USE IN ALL FUNCTIONS
    private Date currentDate = null;
    /**
     * Output directory from the EXPDIREXTINVOICE setting; null or blank makes exportInvoices
     * return before any file is opened.
     */
    private String expDirExtInvoice = null;
    /**
     * From ACCEPTGIROFORMAT; only the value 4 makes the invoice header and pay-by records fill the
     * 30-character code-line field.
     */
    private int acceptGiroFormat = 0;

    /**
     * Reset at the start of each run and incremented by each plant header record, so all records
     * up to the next plant change carry the same number in their second field.
     */
    private int plantSeqNr = 0;
    /**
     * Up to six distinct year/week pairs for the current invoice, recomputed before each header is
     * written; 0 means the slot is empty. The header, line and cost-centre detail records use them
     * for their six per-week quantity columns.
     */
    private int year1 = 0, year2 = 0, year3 = 0, year4 = 0, year5 = 0, year6 = 0;
    private int week1 = 0, week2 = 0, week3 = 0, week4 = 0, week5 = 0, week6 = 0;

    private static final boolean debug = false;

    /**
     * Running garment-charge totals for the current appendix: the RV, RF, SA, PC, RP and EM detail
     * builders add to them, and the appendix trailer record prints them, adds their sum to
     * totalGarmentCharge and sets them back to zero.
     */
    private double totalResidualValue = 0.0;
    private double totalRepairs = 0.0;
    private double totalRestockingFee = 0.0;
    private double totalEmblems = 0.0;
    private double totalSales = 0.0;
    private double totalPrepCharge = 0.0;
    private double totalGarmentCharge = 0.0;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds the formatters once per instance. NumberFormat.getInstance uses the JVM default
     * locale, which may print a comma as the decimal separator; formatAmount replaces it with a
     * dot. The run date is fixed here, so a run that crosses midnight keeps the start date in file
     * names and exported-date updates.
     */
    public ExportInvoicesToStralfors() {
        res = ABSResourceBundle.getBundle("ExportInvoicesToStralfors_Res",
                ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
        dateFormat = new SimpleDateFormat("ddMMyyyy");

        numberFormatAmount = NumberFormat.getInstance();
        numberFormatAmount.setMinimumFractionDigits(NO_OF_DECIMALS);
        numberFormatAmount.setMaximumFractionDigits(NO_OF_DECIMALS);
        numberFormatAmount.setGroupingUsed(false);

        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
    }

    // IDs of the pay-by customers whose pay-by list has already been printed
    ArrayList payByLists = new ArrayList();

    /**
     * Returns true when this pay-by customer's list was already written earlier in the run and
     * logs that fact. The long ID is autoboxed to Long, and ArrayList.contains compares with
     * Long.equals, so matching is by value.
     */
    private boolean payByWasPrintedForPayByCustomer(long payByCustID, long payByNr) {
        boolean alreadyPrinted = payByLists == null ? false : payByLists.contains(payByCustID);
        if (alreadyPrinted) {
            showMessage(logProcessing, TAB + "PayByList already printed for pay by customer " + formatNumber(payByNr));
        }
        return alreadyPrinted;
    }

    /**
     * Records a pay-by customer ID once its list has been written, so exportInvoices does not
     * print the list again when the same customer shows up later, even non-consecutively.
     */
    private void addPayByCustToPrintedPayByLists(long payByCustID) {
        if (payByLists == null) {
            payByLists = new ArrayList();
        }
        payByLists.add(payByCustID);
    }

    /**
     * Reads the three export settings separately, so one failing lookup does not block the others.
     * Each failure is logged and replaced by a default: charset index 0, a null directory (which
     * stops the export) and Accept Giro format 0.
     */
    private void readSettings(final Plant plant, final FileWriter fw) {
        int chset = 0;
        try {
            chset = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
            chset = 0;
        }
        // The numeric setting is mapped to a charset name, and Charset.forName turns it into the
        // charset used by the output writer.
        charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);

        asciiCharset = Charset.forName(charsetName);

        expDirExtInvoice = "";
        try {
            expDirExtInvoice = systemSettingsAndModulesMgr.getStringSettingValue(plant, "EXPDIREXTINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIREXTINVOICE");
            expDirExtInvoice = null;
            showMessage(fw, res.getString("msgErrSystemSetting") + " EXPDIREXTINVOICE");
        }

        try {
            acceptGiroFormat = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ACCEPTGIROFORMAT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " ACCEPTGIROFORMAT");
            showMessage(fw, res.getString("msgErrSystemSetting") + " ACCEPTGIROFORMAT");
            acceptGiroFormat = 0;
        }
    }

    /**
     * Runs in its own transaction that commits at the end, so the exported-date updates made for
     * each invoice persist independently of the caller's transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void exportInvoices(long invoiceJobSchedulerID) throws ServerArchipelException {

		// file is the working file when no export existed yet; file2 is the .abs name used when an
		// existing .csv was renamed. isFileRenamed tells the finally block which of the two to
		// rename back to the final .csv name.
		File file = null;
		File file2 = null;
		boolean isFileRenamed = false;
		try {
			// The export is written under a temporary .abs name and renamed to .csv when finished
			printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";

			// Working name used while writing; it only becomes the .csv name in the finally block,
			// so a reader looking for the .csv sees no half-written output.
			final String checkFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".abs";
			// The log file is opened before anything else, so even an empty job or a missing
			// directory leaves a log with start and end messages.
			logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
			showMessage(logProcessing, res.getString("msgStartProcess") + " " + ABSDateUtils.getDateTime());
			// The job's invoices as DTOs, in the order the query returns them. All change
			// detection below compares only with the previous invoice, so grouping into plants,
			// envelopes and pay-by lists depends on that order. The same list is later passed to
			// the pay-by builders, and processed entries are removed from it, so pay-by sums only
			// cover the current invoice and the ones after it.
			final ArrayList invoices = pdInvoiceHeader.getInvoicesForStralforsExportDTO(-1, -1, invoiceJobSchedulerID);
			if (invoices != null && !invoices.isEmpty()) {
				// The first invoice's plant supplies the charset, directory and Accept Giro
				// settings for the whole file, even when later invoices belong to other plants;
				// plant header records are still written per plant.
				final InvoiceHeader ihInit = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) invoices.get(0));
				final Plant pl = ihInit.getInvoiceBusinessUnit().getPlant();
				readSettings(pl, logProcessing);
				final AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
				// Accept Giro defaults are loaded for that plant before any pay-by code line is
				// computed in the loop.
				acceptGiroReferenceProcedures.loadDefaultsOnce(pl);
				// A missing directory ends the run here; the finally block then finds both file
				// handles null, renames nothing and only closes the log.
				if (expDirExtInvoice==null || "".equals(expDirExtInvoice.trim()))
					return;
				HelperTools.makeFolder(expDirExtInvoice);
				file = new File(expDirExtInvoice, printFileName);
				file2 = new File(expDirExtInvoice, checkFileName);
				// An export already written today under the .csv name is renamed to .abs and
				// opened in append mode, so a second run on the same day adds to the earlier
				// output rather than replacing it.
				if (file.exists()) {
					file.renameTo(file2);
					fos = new FileOutputStream(file2.getAbsolutePath(), file2.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);
					isFileRenamed = true;
					showMessage(logProcessing, res.getString("msgExportFileName") + " " + file2.getPath());
				} else {
					// Otherwise a new empty .abs file is created; after createNewFile it exists,
					// so the stream also opens in append mode, on an empty file.
					file = new File(expDirExtInvoice, checkFileName);
					file.createNewFile();
					fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);
					isFileRenamed = false;
					showMessage(logProcessing, res.getString("msgExportFileName") + " " + file.getPath());
				}
				showMessage(logProcessing, " ");
				// Loop state. envelopeNr numbers the envelopes across the file, -999 and -1 mean
				// there is no previous pay-by customer, debtor or plant, and invoiceSeqNr counts
				// exported invoices across the whole file rather than per plant.
				InvoiceHeader ih = null;
				String sbuff = "";
				int envelopeNr = 0;
				long prevPayByCustomerID = -999;
				int prevSendInvoiceTo = -999;
				long invoiceSeqNr = 0;
				long prevDebtorID = -1;
				long prevPlantID = -1;
				plantSeqNr = 0;
				int invoicePart = 0;
				int businessUnitSeqNr = 0;
				boolean loadCostReportLines = false;
				boolean changeEnvelope = true;
				boolean printPayByFooter = false;
				BankInstitution laundryBank = null;
				ArrayList lines = null;
				boolean sendPayByListToPayByCust = false;
				// One pass per invoice: close any open pay-by list, decide the envelope, write the
				// plant and pay-by records, then header, lines, tax, appendixes and footer, and
				// finally mark the invoice exported.
				for (final Iterator it = invoices.iterator(); it.hasNext();) {
					ih = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) it.next());
					lines = null;
					// Invoices numbered 0 produce no records but still fall through to the
					// exported-date update and removal below.
					if (ih.getInvoiceNumber()!=0) {
						invoiceSeqNr++;
						// An open pay-by list of type 1 is closed before this invoice when the
						// invoice has no pay-by customer or a different one. For example, if the
						// previous invoice was under type-1 pay-by customer 7 and this one is
						// under 9, a PT record is written with the envelope number still
						// unchanged.
						printPayByFooter = prevPayByCustomerID != -999
							&& prevSendInvoiceTo == 1
							&& (ih.getPayByCustomer() == null
									|| (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID));
						if (printPayByFooter) {
							sbuff = getPayByTrailerRecord(envelopeNr);
							osw.write(sbuff);
							showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
						}

						// For pay-by type 1 the invoices travel to the pay-by customer, so the
						// envelope changes when the pay-by customer changes; otherwise it changes
						// when the debtor changes. Two invoices of different debtors under the
						// same type-1 pay-by customer therefore share one envelope.
						sendPayByListToPayByCust = ih.getPayByCustomer() != null
							&& ih.getPayByCustomer().getCustomerBillingInfo() != null
							&& ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1;
						changeEnvelope = (!sendPayByListToPayByCust && prevDebtorID != ih.getDebtor().getID())
								|| (sendPayByListToPayByCust && ih.getPayByCustomer().getID() != prevPayByCustomerID);
						// The laundry bank is looked up only when the debtor changes and reused
						// for that debtor's following invoices; a failed lookup leaves it null,
						// which blanks the creditor-number fields.
						if (prevDebtorID != ih.getDebtor().getID()) {
							prevDebtorID = ih.getDebtor().getID();
							laundryBank = null;
							try {
								laundryBank = pdBankInstitution.getLaundryBankInstitutionForDebtor(ih.getDebtor().getID());
							} catch (final Exception ex) {
								laundryBank = null;
							}
						}
						// The new envelope number is logged so that log lines can be matched to
						// the envelope field of the records.
						if (changeEnvelope) {
							envelopeNr++;
							showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr));
						}
						// A plant change writes a plant header record, which also advances
						// plantSeqNr for every record that follows.
						if (ih.getInvoiceBusinessUnit().getPlant().getID() != prevPlantID) {
							showMessage(logProcessing, "  " + res.getString("msgProcessingPlant") + " " + formatString(	ih.getInvoiceBusinessUnit().getPlant().getCode(), 12, false, ' ')
									+ " " + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 40, false, ' '));
							sbuff = getInvoicePlantHeaderRecord(ih);
							osw.write(sbuff);
							prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
						}
						
						// Pay-by type 2 gets its list in an envelope of its own: PB, the PD rows
						// and PT are written together, and the envelope number then advances so
						// that the invoice itself goes into the next envelope. The printed-list
						// check keeps each such customer's list to one copy per run.
						if (!sendPayByListToPayByCust && ih.getPayByCustomer() != null
								&& ih.getPayByCustomer().getID() != prevPayByCustomerID
								&& ih.getPayByCustomer().getCustomerBillingInfo() != null
								&& ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2
								&& !payByWasPrintedForPayByCustomer(ih.getPayByCustomer().getID(), ih.getPayByCustomer().getNumber())) {
							// Registered before writing, so a later invoice for the same customer
							// skips this block even if the customer is not adjacent in the list.
							addPayByCustToPrintedPayByLists(ih.getPayByCustomer().getID());
							showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " " + formatNumber(ih.getPayByCustomer().getNumber()) + " "
									+ (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()) : "-1"));
							sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
							osw.write(sbuff);
							sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
							osw.write(sbuff);
							sbuff = getPayByTrailerRecord(envelopeNr);
							osw.write(sbuff);
							showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
							// This increment is on top of any change made above, so the invoice
							// following the list always starts a new envelope.
							envelopeNr++;
							showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr));
							prevPayByCustomerID = ih.getPayByCustomer().getID();
							if (ih.getPayByCustomer()!=null && ih.getPayByCustomer().getCustomerBillingInfo()!=null)
								prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
							else
								prevSendInvoiceTo = -999;
						}
						
						
						// Pay-by type 1: PB and the PD rows are written at the first invoice of
						// the customer, and the PT trailer is left for the close at the top of the
						// loop or after the loop, once all of the customer's invoices are in the
						// envelope.
						if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID
								&& sendPayByListToPayByCust) {
								showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " " + formatNumber(ih.getPayByCustomer().getNumber()) + " "
										+ (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()) : "-1"));
								sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
								osw.write(sbuff);
								sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
								osw.write(sbuff);
								prevPayByCustomerID = ih.getPayByCustomer().getID();
								if (ih.getPayByCustomer()!=null && ih.getPayByCustomer().getCustomerBillingInfo()!=null)
									prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
								else
									prevSendInvoiceTo = -999;
						} else if (ih.getPayByCustomer() == null) {
							// An invoice without a pay-by customer clears the pay-by state, so the
							// next pay-by invoice starts a new list even if it belongs to the
							// customer seen before the gap.
							prevPayByCustomerID = -999;
							prevSendInvoiceTo = -999;
						}

						showMessage(logProcessing, "        "
								+ formatString(
										ih.getParentInvoiceHeaderID() == ih.getID()?res.getString("msgExpConsInvoice"):res.getString("msgExpInvoice"), 40, ' ')
								+ " " + formatString(formatNumber(ih.getInvoiceNumber()), 20, true, ' ') + " " + formatString(isConsolidateLayout2(ih)?res.getString("msgLayout2"):"", 10, ' ') + " "+ res.getString("msgForDebtor") + " " + formatNumber(ih.getDebtor().getNumber()) + " "+
								 formatString(ih.getDebtor().getName(), 30));
						// The six year/week slots must be filled before the header record is
						// built, because the header, line and cost-centre detail builders all read
						// these fields.
						loadCostReportLines = true;
						// Slot N holds the year of the (N+1)-th distinct consecutive year/week
						// pair in the debtor's list, or 0 when there are fewer pairs.
						year1 = getCostCenterReportYear(0, ih.getDebtor().getAllDeliverySchemes());
						year2 = getCostCenterReportYear(1, ih.getDebtor().getAllDeliverySchemes());
						year3 = getCostCenterReportYear(2, ih.getDebtor().getAllDeliverySchemes());
						year4 = getCostCenterReportYear(3, ih.getDebtor().getAllDeliverySchemes());
						year5 = getCostCenterReportYear(4, ih.getDebtor().getAllDeliverySchemes());
						year6 = getCostCenterReportYear(5, ih.getDebtor().getAllDeliverySchemes());
						week1 = getCostCenterReportWeek(0, ih.getDebtor().getAllDeliverySchemes());
						week2 = getCostCenterReportWeek(1, ih.getDebtor().getAllDeliverySchemes());
						week3 = getCostCenterReportWeek(2, ih.getDebtor().getAllDeliverySchemes());
						week4 = getCostCenterReportWeek(3, ih.getDebtor().getAllDeliverySchemes());
						week5 = getCostCenterReportWeek(4, ih.getDebtor().getAllDeliverySchemes());
						week6 = getCostCenterReportWeek(5, ih.getDebtor().getAllDeliverySchemes());
						// The header record resets the per-invoice record count and the
						// garment-charge total, so it must come before any line, tax or appendix
						// record of the invoice.
						sbuff = getInvoiceHeaderRecord(ih, laundryBank, envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
						ArrayList childsOfConsolidated = null;

						// A consolidated parent is its own parent. Its lines are fetched through
						// the parent ID with the layout-2 flag, and each line is given its child
						// invoice header so that grouping and the CU records use the child's
						// customer and business unit.
						if (ih.getParentInvoiceHeaderID() == ih.getID()) {

							lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(-1, ih.getID(), isConsolidateLayout2(ih), -18, ih.getDebtor().getLanguage(),
									loadCostReportLines, false);

							if (lines != null && !lines.isEmpty()) {
								childsOfConsolidated = new ArrayList();
								Iterator cihIt = lines.iterator();
								InvoiceHeader child = null;
								InvoiceLine line = null;
								long prevChildID = -1;
								// A child header is loaded only when the line's invoice ID differs
								// from the previous line's, so a run of lines for one child costs
								// a single lookup.
								while (cihIt.hasNext()) {
									line = (InvoiceLine) cihIt.next();
									if (prevChildID != line.getInvoiceHeader().getID()) {
										child = pdInvoiceHeader.getInvoiceInfoForStralforsExport(line.getInvoiceHeader().getID());
										prevChildID = line.getInvoiceHeader().getID();
										// When the child header cannot be loaded, the line that
										// triggered the lookup is dropped from the list.
										if (child == null) {
											cihIt.remove();
											continue;
										}
									}
									line.setInvoiceHeader(child);
									if (!childsOfConsolidated.contains(child))
										childsOfConsolidated.add(child);
								}
							}
						} else {
							// For an ordinary or child invoice all lines belong to this header, so
							// each line gets it directly.
							lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), -1, false, -18, ih.getDebtor().getLanguage(), loadCostReportLines);
							
							if (lines != null && !lines.isEmpty()) {
								Iterator cihIt = lines.iterator();
								InvoiceLine line = null;
								while (cihIt.hasNext()) {
									line = (InvoiceLine) cihIt.next();
									line.setInvoiceHeader(ih);
								}
							}
						}

						
						// Layout 2 writes one front-page record per child before the lines;
						// invoicePart 1 makes exportAllInvoiceLines number the parts of each child
						// separately.
						if (isConsolidateLayout2(ih)) {
							invoicePart = 1;
							final ArrayList childs = pdInvoiceHeader.getChildFrontPageInfoForStralforsExport(ih.getID(), ih.getDebtor().getLanguage());
							sbuff = getFrontPageRecords(ih, childs, envelopeNr, invoiceSeqNr);
							osw.write(sbuff);
						} else
							invoicePart = 0;
						// Lines are written after the front page and before the tax records; an
						// empty line list writes nothing here.
						sbuff = exportAllInvoiceLines(lines, childsOfConsolidated, envelopeNr, invoiceSeqNr, invoicePart);
						osw.write(sbuff);
						// Tax records are always written: when no tax lines exist, a single zero
						// record is emitted instead.
						sbuff = exportTaxInvoiceLines(ih, envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
						// Direct invoices carry no appendixes. A consolidated parent writes the
						// appendixes of each child, using that child's customer; any other invoice
						// writes its own.
						if (!isDirectInvoice(ih)) {
							if (ih.getParentInvoiceHeaderID() == ih.getID()) {
								if (childsOfConsolidated != null && !childsOfConsolidated.isEmpty()) {
									InvoiceHeader childs = null;
									for (final Iterator itChild = childsOfConsolidated.iterator(); itChild.hasNext();) {
										childs = (InvoiceHeader) itChild.next();
										sbuff = exportInvoiceApendixes(childs, envelopeNr, invoiceSeqNr, businessUnitSeqNr);
										osw.write(sbuff);
									}
								}
							} else {
									sbuff = exportInvoiceApendixes(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr);
									osw.write(sbuff);
							}
						}
						// The footer closes the invoice with its record count and, when nonzero,
						// the garment-charge total gathered by the appendix trailers.
						sbuff = getInvoiceFooterRecord(envelopeNr, invoiceSeqNr);
						osw.write(sbuff);
					}
					// Marks the invoice exported with the run date; a second date is passed only
					// when the header already had an external print date. This runs for every
					// invoice, including those numbered 0.
					pdInvoiceHeader.updateInvoiceForStralfors(ih.getID(), ih.getParentInvoiceHeaderID(), currentDate, (ih.getExternalPrintDate()!=null?currentDate:null));
					// Processed entries are removed, so the pay-by sums and lists built for later
					// invoices no longer include them.
					it.remove();
				}
				// A type-1 list still open after the last invoice gets its trailer here.
				if (prevPayByCustomerID != -999 && prevSendInvoiceTo == 1) {
					sbuff = getPayByTrailerRecord(envelopeNr);
					osw.write(sbuff);
					showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr));
				}
				// One file trailer for the whole run, with the invoice and record counts gathered
				// across all plants.
				sbuff = getFileTrailerRecord();
				osw.write(sbuff);
				showMessage(logProcessing, res.getString("msgEndProcess") + " " + ABSDateUtils.getDateTime());
			} else {
				showMessage(logProcessing, res.getString("msgNoInvoices"));
			}
		} catch (final IOException ex) {
			// Only I/O failures are caught here; any other exception leaves the method after the
			// finally block has renamed the file and closed the writers and the log.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The working file is always renamed to the final .csv name, including after an
				// I/O error; a failed rename is only logged.
				printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";
				File fdest = new File(expDirExtInvoice, printFileName);
				// Only the handle that actually points at the working file is renamed.
				if (isFileRenamed) {
					if (file2 != null && !file2.renameTo(fdest)) {
						ExceptionHandlerServer.addToLogOnly("Could not rename " + file2 + " to " + fdest);
					}
				} else {
					if (file != null && !file.renameTo(fdest)) {
						ExceptionHandlerServer.addToLogOnly("Could not rename " + file + " to " + fdest);
					}
				}
				
				// The writers are closed after the rename; closing osw also closes fos, so the
				// second close has no further effect.
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception ex) {
				ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to rename the files: " + ex + " source: "
						+ (file2 != null ? file2.getAbsolutePath() : "file2=null ") + " destination: " + expDirExtInvoice + "/" + printFileName);
			}
			// The log is closed last so that the rename and close messages from the lines above
			// can still be written to it.
			closeLog(logProcessing);
		}
	}

	
	/**
	 * Writes one FP record per child of a layout-2 consolidated invoice and attaches a running
	 * subtotal to the last child of each run of the same delivered-to customer. For children A
	 * (customer 1, 10.00), B (customer 1, 5.00) and C (customer 2, 7.00), A carries no subtotal, B
	 * carries 15.00 and C carries 7.00.
	 */
	private String getFrontPageRecords(final InvoiceHeader ih, final ArrayList childs, final int envelopeNr, final long invoiceSeqNr) {
		if (childs != null && !childs.isEmpty()) {
			InvoiceHeader child = null;
			InvoiceHeader nextChild = null;
			int invoicePart = 0;
			boolean delToCustChanged = false;
			double delToCustSumAmount = 0;
			final StringBuilder sbuffSB = new StringBuilder();
			// Look-ahead: the subtotal is printed when the next child has a different customer
			// number, when exactly one of the two has no customer, or when this is the last child.
			for (int cit = 0; cit < childs.size(); cit++) {
				child = (InvoiceHeader) childs.get(cit);
				if (cit < childs.size() - 1) {
					nextChild = (InvoiceHeader) childs.get(cit + 1);
					if (nextChild.getCustomer() != null) {
						delToCustChanged = child.getCustomer() == null
								|| nextChild.getCustomer().getNumber() != child.getCustomer().getNumber();
					} else if (child.getCustomer() != null) {
						delToCustChanged = true;
					} else
						delToCustChanged = false;
				} else {
					nextChild = null;
					delToCustChanged = true;
				}
				// The part number shown on the front page comes from the child's invoice number,
				// not from its position in the list.
				invoicePart = extractSeqNrFromInvoiceNumber(child.getInvoiceNumber());
				// Each child's amount is rounded to two places before it is added, so the subtotal
				// matches the rounded amounts printed per child.
				delToCustSumAmount += ABSNumberUtils.round(child.getPayThisAmount(), 2);
				sbuffSB.append(getFrontPageRecord(ih, child, envelopeNr, invoiceSeqNr, invoicePart, delToCustChanged, delToCustSumAmount));
				// The subtotal restarts after every printed total, so each total covers exactly
				// one customer run.
				if (delToCustChanged)
					delToCustSumAmount = 0;
			}
			return sbuffSB.toString();
		} else
			return "";
	}

	/**
	 * Takes the last three digits of the invoice number as the part number: 123045 gives 45.
	 * Numbers up to 999 give 0, and a parse failure is logged and also gives 0.
	 */
	private int extractSeqNrFromInvoiceNumber(final long invoiceNumber) {
		int ret = 0;
		if (invoiceNumber <= 999)
			return 0;
		String hlp = formatNumber(invoiceNumber);
		if (hlp != null && hlp.length() > 3) {
			hlp = hlp.substring(hlp.length() - 3, hlp.length());
			try {
				ret = Integer.parseInt(hlp);
			} catch (final NumberFormatException nfe) {
				ExceptionHandlerServer.handleWithLogOnly(nfe, nfe.getMessage());
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Front-page record for one child. It counts towards the invoice, plant and pay-by record
	 * totals, and its last field is filled only when printDelToSumAmount is set.
	 */
	private String getFrontPageRecord(final InvoiceHeader parent, final InvoiceHeader child, final int envelopeNr, final long invoiceSeqNr, final int invoicePart,
			boolean printDelToSumAmount, double delToSumAmount) {
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		String sbuff = "FP" + "|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		// A child without a customer keeps its field positions by writing two empty fields.
		if (child.getCustomer() != null) {
			sbuff += formatNumber(child.getCustomer().getNumber()) + "|";
			sbuff += formatString(child.getCustomer().getName(), 40) + "|";
		} else {
			sbuff += "|";
			sbuff += "|";
		}
		sbuff += formatString(parent.getInvoiceBusinessUnit().getDescription(), 30) + "|";
		sbuff += formatString(parent.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
		sbuff += formatAmount(child.getPayThisAmount(), false) + "|";
		// The division description of the customer's default business unit, in the debtor's
		// language; empty when either is missing.
		if (child.getCustomer() != null && child.getCustomer().getDefaultBU() != null) {
			sbuff += formatString(getDescription(child.getCustomer().getDefaultBU().getDivision(), parent.getDebtor().getLanguage()), 30) + "|";
		} else {
			sbuff += "|";
		}
		sbuff += formatString(child.getSplitUpCode(), 12) + "|";
		sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
		sbuff += (printDelToSumAmount ? formatAmount(delToSumAmount, false) : "");
		sbuff += "\r\n";
		return sbuff;
	}	

	private double calculateSubTotalPerCustAndBU(ArrayList invoiceHeaders, long buID, long custID) {
		InvoiceHeader ih = null;
		double res = 0D;
		Iterator it = invoiceHeaders.iterator();
		while(it.hasNext()) {
			ih = (InvoiceHeader) it.next();
			long currentCustID = ih.getCustomer().getID();
			long currentBuID = -1;
			if(ih.getCustomer().getDefaultBU() != null) {
				currentBuID = ih.getCustomer().getDefaultBU().getID();
			}
			if(currentBuID == buID && currentCustID == custID) {
				res += ih.getTotalAmountExclVAT();
			}
		}
		
		return res;
	}
	
	
	
	/**
	 * Getting invoice lines of an invoice
	 * @param lines invoice lines
	 * @param childs children (if exists)
	 * @param envelopeNr Envelope Number
	 * @param invoiceSeqNr Invoice Sequence Number
	 * @param invoicePart greater than 0 if layout 2 must be exported
	 * @return string with the exported records
	 */
	private String exportAllInvoiceLines(ArrayList lines, ArrayList childs, int envelopeNr, long invoiceSeqNr, int invoicePart) {
		
		// No lines, or a null list, produce no records at all.
		if(lines == null || lines.isEmpty()) {
			return "";
		}
		
		// invoicePart above 0 marks a layout-2 consolidated invoice. In that case invoicePartSeqNr
		// counts the distinct child invoices met in the lines; otherwise it stays 0 in every
		// record.
		boolean isLayout2 = invoicePart > 0;
		
		int invoicePartSeqNr = 0; 
		
		String sbuff = "";
		
		// Processing relies on the invoice lines coming in the correct order
		
		boolean isChild = (childs != null && !childs.isEmpty());
		
		// The -999 and null previous values guarantee that the first line starts a new business
		// unit, customer and line-type group.
		long prevInvoiceID = -999, invoiceID = -1;
		long prevBUID = -999, buID = -1;
		boolean buChanged = false; 
		long prevDelToCustID = -999, delToCustID = -1;
		boolean delToCustChanged = false;
		int prevLineTypeNr = -999, lineTypeNr = -1;
		boolean lineTypeChanged = false;
		String prevSplitUpCode = null, splitUpCode = null;
		boolean splitUpCodeChanged = false;
		
		// Sequence numbers for the BU, CU and IL levels; each one restarts when a higher level
		// changes.
		int businessUnitSeqNr = 0, delToCustSeqNr = 0, invoiceLineSeqNr = 0;
		
		InvoiceLine il = null;
		InvoiceHeader ih = null;
		DeliveryScheme deliveryScheme = null;
		ProductListPerCustomer plpc = null;
		long productID  = -1L;
		long sizeID  = -1L;
		long finMethodID  = -1L;
		
		
		
		Iterator it = lines.iterator();
		while(it.hasNext()) {
			il = (InvoiceLine) it.next();
			
			// skip lines without an ID
			if(il.getID() == -1L) {
				// Lines with ID -1 are skipped before any change detection, so they neither start
				// groups nor produce records.
				continue;
			}
			
			// The line's header is the child for a consolidated parent and the invoice itself
			// otherwise, so customer and business unit come from the right invoice.
			ih = il.getInvoiceHeader();
			
			// Change flags are cleared per line; a flag set on an earlier line never carries over.
			invoiceID = -1L;
			buID = -1L;
			buChanged = false; 
			delToCustID = -1L;
			delToCustChanged = false;
			lineTypeNr = -1;
			lineTypeChanged = false;
			splitUpCodeChanged = false;
			
			invoiceID = ih.getID();
			
			// Without a customer, or without a default business unit, the IDs stay -1, so such
			// lines still group together under one BU and CU.
			if(ih.getCustomer() != null) {
				delToCustID = ih.getCustomer().getID();
				
				if(ih.getCustomer().getDefaultBU() != null) {
					buID = ih.getCustomer().getDefaultBU().getID();
				}
			}
			
			// layout 2 splits per invoice
			
			splitUpCode = ih.getSplitUpCode();
			
			// The line type decides the IG group and whether the line is written at all; type 18
			// is left to the tax records.
			lineTypeNr = il.getInvoiceLineType().getType();
			 
			// In layout 2 every new child invoice restarts all groups, so each part opens with its
			// own BU, CU and IG records even when the customer and business unit repeat.
			if(isLayout2 && invoiceID != prevInvoiceID) {
				prevInvoiceID = invoiceID;
				invoicePartSeqNr++;
				
				// new invoice part: all groups start again
				
				 buChanged = true; 
				 delToCustChanged = true;
				 lineTypeChanged = true;
				 splitUpCodeChanged = true;
			}
			
			// A business-unit change cascades to every lower level: a new BU record, a new CU
			// record and a new IG record.
			if(buID != prevBUID) {
				prevBUID = buID;
			
				buChanged = true; 
				delToCustChanged = true;
				splitUpCodeChanged = true;
				lineTypeChanged = true;
			}
			
			// A customer change opens a new CU and a new IG group but keeps the business unit.
			if(delToCustID != prevDelToCustID) {
				prevDelToCustID = delToCustID;
			
				delToCustChanged = true;
				lineTypeChanged = true;
			}
			
			// For consolidated invoices a change in the (non-null) split-up code also opens a new
			// CU group, since the CU record carries the split-up code and description.
			if(isChild && splitUpCode != null && !splitUpCode.equals(prevSplitUpCode)) {
				prevSplitUpCode = splitUpCode;
				splitUpCodeChanged = true;
				lineTypeChanged = true;
			}
			
			// A plain line-type change opens a new IG group only.
			if(prevLineTypeNr != lineTypeNr) {
				prevLineTypeNr = lineTypeNr;
				
				lineTypeChanged = true;
			}
			
			
			// BU numbering counts across the whole invoice and resets the CU counter. For example,
			// lines for BU 1 / customer 1 of type 1, then BU 1 / customer 2 of type 1, give BU 1,
			// CU 1, IG, IL, then CU 2, IG, IL.
			if(buChanged) {
				businessUnitSeqNr++;
	
				sbuff += getProcessingBURecord(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePartSeqNr);
				delToCustSeqNr = 0;
			}
			
			// Split-up changes only count as a new customer group for consolidated invoices,
			// matching the way they are detected above.
			if(delToCustChanged || (splitUpCodeChanged && isChild)) {
				delToCustSeqNr++;
				
				sbuff += getDelToCustomerRecord(ih, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr);
			}
			
				
			// invoice line type changed; lines of type 18 get no records here
			
			if(lineTypeChanged && lineTypeNr != 18) {
				// The IG record gives the label for the group; type 18 lines get no IG record
				// because their amounts go to the TX records.
				sbuff += getInvoiceLineTypeRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr);
				
				prevLineTypeNr = il.getInvoiceLineType().getType();
				
				invoiceLineSeqNr = 1;
			}
			
			// The frequency field is empty unless the checks below find a rent-priced product with
			// a known delivery scheme code.
			deliveryScheme = null;
			 
			// Only product lines of type 1 that carry a delivery scheme code are considered for a
			// frequency.
			if(il instanceof InvoiceLineProduct && il.getInvoiceLineType().getType() == 1) {
				if(((InvoiceLineProduct) il).getDeliverySchemeCode() != null && !"".equals(((InvoiceLineProduct) il).getDeliverySchemeCode().trim())) {
					// product invoice line with a delivery scheme code
					
					plpc = null;
					
					// find Product List Per Customer for date and Product/Size/FinMethod
					
					productID = -1L; sizeID = -1L; finMethodID = -1L;
					
					// Product, size and finishing method IDs default to -1 when absent; the
					// product-list lookup below uses them as given.
					if(((InvoiceLineProduct) il).getProduct() != null) {
						productID = ((InvoiceLineProduct) il).getProduct().getID();
					}
					
					if(((InvoiceLineProduct) il).getSizeDefinition() != null) {
						sizeID = ((InvoiceLineProduct) il).getSizeDefinition().getID();
					}
					
					if(((InvoiceLineProduct) il).getFinishingMethod() != null) {
						finMethodID = ((InvoiceLineProduct) il).getFinishingMethod().getID();
					}
					
					// The lookup needs a real product ID and uses the invoice date and customer;
					// any error is logged and leaves the frequency field empty.
					if(productID > 0) {
						try {
							plpc = pdProductListPerCustomer.getProductListPerCustomer(ih.getInvoiceDate(), ih.getCustomer().getID(), productID, sizeID, finMethodID);
						}
						catch(Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
							plpc = null;
						}
					}
					
					// Frequency only for rent products
					
					if(plpc != null && plpc.isRentPriceFrequency()) {
						// The scheme is rebuilt from its code alone, and only its frequency is
						// used by the line record.
						try {
							int frqNr = -1;
							deliveryScheme = new DeliveryScheme();
							deliveryScheme.setCode(((InvoiceLineProduct) il).getDeliverySchemeCode());
							frqNr = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliveryScheme.getCode());
							if(frqNr != -999) { // -999: no frequency found for the code
								deliveryScheme.setFrequency(frqNr);
							}
							else {
								deliveryScheme = null; // ignore record
							}
						}
						catch(Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
							deliveryScheme = null;
						}
					}
				}
			}
			
			// Tax lines never produce an IL record, even though they took part in the change
			// detection above.
			if(lineTypeNr != 18) {
				sbuff += getInvoiceLineRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr, invoiceLineSeqNr, deliveryScheme);
			}
		}
		
		return sbuff;
	}
	
	/**
	 * Plant header record
	 * @param ih
	 * @return
	 */
	private String getInvoicePlantHeaderRecord(InvoiceHeader ih) {
		// The plant header record. It advances plantSeqNr so that it and every later record carry
		// the new plant number, and it counts towards the file's record total.
		plantSeqNr++;
		
		numberOfRecordsPerPlant++;
		
		
		
		// The record starts with its code, the new plant sequence number and the run date.
		String sbuff = "PH|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatDate(currentDate) + "|";
		
		// Some fixed texts contain non-ASCII letters, so how they appear in the file depends on
		// the output charset chosen in readSettings.
		String latinOWithStroke = "ø";
		String latinOWithStrokeUpper = "Ø";
	
		String plantName = "EXAMPLE TEXTILE SERVICE A/S"; 
		String street = "Examplevej 1";
		String zip = "DK - 0000";
		String city = ""; city = "S"+latinOWithStroke+"ndrested";
		String banckAccount = "Example Bank: 0000 0000000000";
		String cvr = "00000000";
		String email = "invoice@plant.example";
		String url = "www.plant.example";
		
		// The name, address, bank, registration and contact texts are fixed in code and chosen by
		// the invoice business unit's code: code 115 selects one set, codes 675 and 685 another,
		// and every other code keeps the default set.
		if("115".equals(ih.getInvoiceBusinessUnit().getCode())) {
			plantName = "SAMPLE LINEN SERVICE A/S";
			street = "Samplevej 2";
			zip = "DK - 0001";
			city = latinOWithStrokeUpper + "lvedal";
			banckAccount = "Giro:  0000 00000000";
			cvr = "11111111";
		}
		
		if("675".equals(ih.getInvoiceBusinessUnit().getCode()) || "685".equals(ih.getInvoiceBusinessUnit().getCode())) {
			plantName = "DEMO LINEN SERVICE A/S";
			street = "Demovej 3";
			zip = "DK - 0002";
			city = "Vesterby";
			banckAccount = "Giro: 0000 0000000";
			cvr = "22222222";
		}
		
		// Fixed-field texts follow, then the plant's general invoice remark with its line breaks
		// removed; the remark is the last field and has no closing pipe.
		sbuff += formatString(plantName,60) + "|";
		sbuff += formatString(street,30) + "|";
		sbuff += formatString(zip,15) + "|";
		sbuff += formatString(city,30) + "|";
		sbuff += formatString(banckAccount,30) + "|";
		sbuff += formatString(cvr,30) + "|";
		sbuff += formatString(email, 40) + "|";
		sbuff += formatString(url, 30) + "|";
		sbuff += formatString(getInvoiceRemark(ih),300);
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	
	/**
	 * The file trailer: it counts itself first, so its record total includes the trailer. For
	 * example, one plant with one invoice of eight records gives PH (1), the eight invoice records
	 * (9) and FT (10).
	 */
	private String getFileTrailerRecord() {
		numberOfRecordsPerPlant++;
		
		String sbuff = "FT|";
		// The invoice count covers every invoice header written in the run, across all plants and
		// pay-by lists.
		sbuff += formatNumber(numberOfInvoicesPerPlant) + "|";
		sbuff += formatNumber(numberOfRecordsPerPlant);
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	
	/**
	 * The invoice header (IH) record. It resets the per-invoice record count to 1 (itself) and the
	 * invoice's garment-charge total, and it counts the invoice for the plant and pay-by totals.
	 * It reads the year/week slots, so exportInvoices fills those first.
	 */
	private String getInvoiceHeaderRecord(InvoiceHeader ih, BankInstitution laundryBank, int envelopeNr, long invoiceSeqNr) {
		boolean hasChildInvoiceInAdvance = false; // value must be calculated here once
		String invoiceType = "";

		// Every later record of this invoice adds to this count, up to and including the IT
		// footer.
		numberOfRecordsPerInvoice = 1L;
		totalGarmentCharge = 0D;
		
		numberOfRecordsPerPlant++;
		numberOfInvoicesPerPlant++;
		numberOfRecordsPerPayBy++;
		numberOfInvoicesPerPayBy++;
		
		// The record begins with the plant sequence number, the envelope number and the invoice
		// sequence number.
		String sbuff = "IH|";
		sbuff += formatNumber(plantSeqNr) + "|"; // Plant number 
		sbuff += formatNumber(envelopeNr) + "|"; // Envelope Number
		sbuff += formatNumber(invoiceSeqNr) + "|"; // Invoice Seq-Nr.
		
		// P = print immediately, A = automatic
		
		String hlp = "A";
		// The print setting comes from the debtor, unless a type-1 pay-by customer receives the
		// invoices; in that case that customer's setting applies.
		int printInvoice = ih.getDebtor().getCustomerBillingInfo().getPrintInvoice();
		
		if(ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
			if(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1) { 
				printInvoice = ih.getPayByCustomer().getCustomerBillingInfo().getPrintInvoice();
			}
		}
		
		// P is written only for an invoice that has never been printed or externally printed and
		// whose print setting is 2; every other case writes A.
		if(ih.getExternalPrintDate() == null && printInvoice == 2 && ih.getPrintDate() == null) {
			hlp = "P";
		}
		else {
			hlp = "A";
		}
		
		sbuff += hlp + "|";
		
		// This is computed once because it costs a database query and feeds both the invoice type
		// string and the advance-billing flag below.
		hasChildInvoiceInAdvance = isChildInvoiceInAdvance(ih);
		
		// Three-letter type string from getInvoiceTypeStr. It is also used as the suffix of the
		// invoice number field further on, so the two always agree.
		invoiceType = getInvoiceTypeStr(ih, hasChildInvoiceInAdvance);
		
		hlp = formatString(invoiceType, 3);
		
		sbuff += hlp + "|";
		
		// print code (layout): 0 for children, else 1 or 2
		
		hlp = "0";
		
		// Layout code: 0 whenever the header is not its own parent (children and standalone
		// invoices), otherwise 2 for form layout 2 and 1 for any other layout.
		if(ih.getParentInvoiceHeaderID() == ih.getID()) {
			if(ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode())) {
				hlp = "2";
			}
			else {
				hlp = "1";
			}
		}
		
		sbuff += hlp + "|"; 
		
		// D = direct invoice, S = invoice in advance, A = other
		
		hlp = "";
		// D for frequency 0; S for an invoice billed in advance or a parent with a child billed in
		// advance; A for all others.
		if(isDirectInvoice(ih)) {
			hlp = "D";
		}
		else if(isInvoiceInAdvance(ih) || hasChildInvoiceInAdvance) {
			hlp = "S";
		}
		else {
			hlp = "A";
		}
		
		sbuff += hlp + "|"; 
		
		// Customer's Name
		
		sbuff += formatString(ih.getDebtor().getName(), 40) + "|";
		
		// Additional Name Info
		
		sbuff += formatString(ih.getDebtor().getExtraname1(), 40) + "|"; 
		
		// Contact person
		
		sbuff += formatString(ih.getContactPerson().getName(), 40) + "|"; 
		
		sbuff += formatString(ih.getAddress().getStreet(), 30) + "|";

	
		// Country code of the debtor, while street, zip code and city come from the invoice's own
		// address.
		sbuff += formatString(ih.getDebtor().getCountry().getCode(), 3) + "|";
		
		sbuff += formatString(ih.getAddress().getZipCode(), 15) + "|";
		sbuff += formatString(ih.getAddress().getCity(), 30) + "|";
		
		// Invoice Start Date
		
		hlp = "";
		// The period start is the invoice date for direct invoices, the next-period start for
		// advance billing and the normal start date otherwise; an absent date prints as an empty
		// field.
		if(isDirectInvoice(ih)) {
			hlp = formatString(formatDate(ih.getInvoiceDate()), 8);
		}
		else if(ih.getNextPeriodStartDate() != null) {
			hlp = formatString(formatDate(ih.getNextPeriodStartDate()), 8);
		}
		else {
			hlp = formatString(formatDate(ih.getStartDate()), 8);
		}
		
		sbuff += hlp + "|";
		
		// Invoice End Date
		
		if(ih.getNextPeriodEndDate() != null) {
			// The next-period end date wins whenever it is present, which mirrors the start-date
			// choice made for advance billing.
			hlp = formatString(formatDate(ih.getNextPeriodEndDate()), 8);
		}
		else {
			hlp = formatString(formatDate(ih.getEndDate()), 8);
		}
		
		sbuff += hlp + "|";
		

		// Payment terms description
		
		hlp = "";
		
		// Line breaks are removed because a CR or LF inside a field would end the record early.
		hlp = formatString(removeCrLF(ih.getPaymentTermsDescription()), 40);
		
		sbuff += hlp + "|";
		
		// pay-by customer number and name, else the debtor's
		
		hlp = "";
		// The pay-by customer's number and name appear when there is one; otherwise the debtor's
		// number and name are repeated in this position.
		if(ih.getPayByCustomer() != null) {
			hlp = formatNumber(ih.getPayByCustomer().getNumber());
		}
		else {
			hlp = formatNumber(ih.getDebtor().getNumber());
		}
		
		sbuff += formatString(hlp, 12) + "|";
		
		hlp = "";
		if(ih.getPayByCustomer() != null) {
			hlp = ih.getPayByCustomer().getName();
		}
		else {
			hlp = ih.getDebtor().getName();
		}
		
		sbuff += formatString(hlp, 40) + "|";
			
		// Due date
		
		hlp = formatString(formatDate(ih.getPaymentTermsDueDate()), 8);
		
		sbuff += hlp + "|";
		
		// Customer number
		
		hlp = formatNumber(ih.getDebtor().getNumber());
		// The debtor number is always written here, whether or not a pay-by customer exists.
		sbuff += formatString(hlp, 12) + "|";
		
		// Invoice number
		
		hlp = getFormattedInvoiceNumber(ih, invoiceType);
		
		// Invoice number and type string joined by a dash; for number 1234 and type BEU this gives
		// 1234-BEU.
		sbuff += formatString(hlp, 16) + "|";
		
		// Invoice date

		hlp = formatString(formatDate(ih.getInvoiceDate()), 8);

		sbuff += hlp + "|";
		
		// Currency
		
		sbuff += formatString(ih.getCurrency().getCode(), 3) + "|";
		
		// Amount of the invoice without VAT
		
		sbuff += formatAmount(ih.getTotalAmountExclVAT(), false) + "|";
		
		// Amount to pay
		
		sbuff += formatAmount(ih.getPayThisAmount(),false) + "|";
		
		// Y = payment is performed by Accept Giro, N = not
		
		hlp = "N";
		
		// pay-by customers of type 1 or 2 never get an Accept Giro
		
		boolean b = false;
		
		// A pay-by customer of type 1 or 2 blocks the Accept Giro flag, whatever the payment terms
		// are.
		b = ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null && 
			(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1 || 
			 ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2);
		
		boolean hasAppendix = false;
		
		// The appendix query only runs when there is no pay-by customer or a type-3 one; for the
		// other types hasAppendix stays false.
		if( ( (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null && ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 3) 
			||  ih.getPayByCustomer() == null)
		 ) {	
			hasAppendix = existsAcceptGiroAppendixDefined(ih.getDebtor().getID());
		}
			
		// Y requires payment terms of type 5 or an Accept Giro appendix (type 18) for the debtor,
		// a positive amount to pay and no blocking pay-by type. A credit note, with an amount of 0
		// or less, always gets N.
		if((ih.getPaymentTermsType() == 5 || hasAppendix) && ih.getPayThisAmount() > 0 && !b) {
			hlp = "Y";
		}
		
		sbuff += formatString(hlp, 1) + "|";
		
		hlp = "";
		// The invoice's own bank account is only written for payment terms of type 5.
		if(ih.getPaymentTermsType() == 5) {
			hlp = ih.getBankAccount();
		}
		sbuff += formatString(hlp, 10) + "|";

		hlp = "";
		
		// code line only for Accept Giro format 4
		
		if((ih.getPaymentTermsType() == 5 || hasAppendix) && acceptGiroFormat == 4) {
			hlp = ih.getAcceptGiroCodeLine();
		}
		
		sbuff += formatString(hlp, 30) + "|";
		
		// year and week numbers
		
		if(year1 > 0) {
			// The first year slot is written once; the six week fields that follow carry the week
			// numbers.
			hlp = formatNumber(year1);
		}
		else {
			hlp = "";
		}
		
		sbuff += hlp + "|";
		
		// Advance, child-in-advance and manual invoices get six empty week fields, so the field
		// count stays the same either way.
		if(!isInvoiceInAdvance(ih) && !hasChildInvoiceInAdvance && !isManualInvoice(ih)) {
			hlp = "";
			if(week1 > 0) {
				hlp = formatNumber(week1);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week2 > 0) {
				hlp = formatNumber(week2);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week3 > 0) {
				hlp = formatNumber(week3);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week4 > 0) {
				hlp = formatNumber(week4);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week5 > 0) {
				hlp = formatNumber(week5);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week6 > 0) {
				hlp = formatNumber(week6);
			}
			
			sbuff += hlp + "|";
		}
		else {
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
		}
		
		hlp = "";
		// The bank account of the laundry bank attached to the invoice, while the creditor number
		// that follows comes from the bank looked up for the debtor in exportInvoices.
		if(ih.getLaundryBankInstitution() != null) {
			hlp = ih.getLaundryBankInstitution().getLaundryBankAccount();
		}
		
		sbuff += formatString(hlp, 30) + "|";
		
		hlp = "";
		// Spaces are stripped from the bank's internal ID code and the result is parsed as a
		// number; a value that is not numeric leaves the field empty.
		if(laundryBank != null) {
			hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
		}
		
		sbuff += formatString(hlp, 8) + "|";
		
		// billing comment, only if the debtor is not the customer
		
		hlp = "";
		
		// The billing comment is written only when the debtor is a different customer from the
		// delivered-to customer; lookup errors are logged and leave it empty.
		try {
			if(ih.getDebtor() != null && ih.getCustomer() != null && ih.getDebtor().getNumber() != ih.getCustomer().getNumber()) {
				hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getDebtor().getID());
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
		}
     	
		sbuff += formatString(removeCrLF(hlp), 300) + "|";
		
		// formatNumber turns negative values into an empty string, so a missing ILN number or EDI
		// method stored as -1 prints as an empty field.
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getIlnNumber());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getEdiMethod());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null && ih.getDebtor().getCustomerEDIInfo().getContactPerson() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getContactPerson().getName(),430);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getRequisitionNumber(),30);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getAccountingString(),30);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getInvoiceCopies());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatString(ih.getDebtor().getExtraname2(),40);
		}
		

		sbuff += hlp + "|";
		
		hlp = "";
		// The second street line of the debtor's mail address ends the record without a trailing
		// pipe; a missing mail address gives an empty last field.
		if(ih.getDebtor().getMailAddress() != null) {
			hlp = formatString(ih.getDebtor().getMailAddress().getStreet2(),30);	
		}
		
		sbuff += hlp;
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	/**
	 * Any lookup error is logged and counts as no appendix, which turns the Accept Giro flag off
	 * for that debtor.
	 */
	private boolean existsAcceptGiroAppendixDefined(long debtorID) {
		boolean b = false;
		
		try {
			// appendix type 18: Accept Giro
			b = pdInvoiceHeader.isInvoiceAppendixDefinedForCustomer(debtorID, 18);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		return b;
	}//tot. addebito capi per footer

    //------------------------------------------------------------------------------------------------
    //Processing footer record (IT)
    private String getInvoiceFooterRecord(int envelopeNr,long invoiceSeqNr)
    {
        // The IT footer counts itself before printing, so the count covers IH through IT. For
        // example, IH, BU, CU, IG, two IL and TX followed by IT print 8.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff="IT|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        // The garment-charge total field is added only when it is nonzero, so this record has one
        // field fewer for invoices without garment charges.
        sbuff+=formatNumber(numberOfRecordsPerInvoice)+"|";
        //se c'è addebito garments lo mostro a footer in totale
        if( totalGarmentCharge!=0 )
        sbuff+=formatAmount(totalGarmentCharge,false);   

        sbuff+="\r\n";
        return sbuff;
    }
    
    //Processing BU header record (BU)
    private String getProcessingBURecord(InvoiceHeader ih,int envelopeNr, long invoiceSeqNr,int businessUnitSeqNr,int invoicePart )
    {
        // Business-unit (BU) record. Its data comes from the default business unit of the
        // invoice's delivered-to customer and that unit's plant; the division description uses the
        // debtor's language.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        
        String sbuff="BU|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        sbuff+=formatNumber(invoicePart)+"|";
        sbuff+=formatNumber(businessUnitSeqNr)+"|";
        // Missing customer or missing default business unit writes only empty field separators in
        // place of the five data fields.
        if( ih.getCustomer()!=null )
        {
            if( ih.getCustomer().getDefaultBU()!=null )
            {
                //i vari campi devono avere le lunghezze prescritte in tabella di specifica
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getDescription(),30)+"|";
                //solo i primi 15 caratteri
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getPhoneNo(),15)+"|";
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getFaxNo(),15)+"|";
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getName(),30)+"|";
                sbuff+=formatString(getDescription(ih.getCustomer().getDefaultBU().getDivision(),ih.getDebtor().getLanguage()),30);   
            }
            else
            {
               //campi vuoti (mancanti)
                sbuff+="|";
                sbuff+="|";
                sbuff+="|";
                sbuff+="|"; 
               sbuff=""+sbuff;
            }
        }
        else
        {
            //campi vuoti (mancanti)
            sbuff+="|";
            sbuff+="|";
            sbuff+="|";
            sbuff+="|"; 
            sbuff=""+sbuff;
        }
        sbuff+="\r\n";
        return sbuff;
    }
    
    //Del-to-Customer header record (CU)
    private String getDelToCustomerRecord(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart,int businessUnitSeqNr,int delToCustSeqNr)
    {
        // Delivered-to customer (CU) record, also used by the appendix builders. It carries the
        // customer, the delivery address, the invoice comments and split-up data, and the invoice
        // amount excluding VAT.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        
        // The record starts with the plant, envelope, invoice, part, BU and CU sequence numbers
        // that place it in the file.
        String sbuff="CU|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        sbuff+=formatNumber(invoicePart)+"|";
        sbuff+=formatNumber(businessUnitSeqNr)+"|";
        sbuff+=formatNumber(delToCustSeqNr)+"|";
        if( ih.getCustomer()!=null )
        {
            sbuff+=formatNumber(ih.getCustomer().getNumber())+"|";
            sbuff+=formatString(ih.getCustomer().getName(),40)+"|";
        }
        else
        {
            //campi vuoti (mancanti)
            sbuff+="|";
            sbuff+="|";
        }
        //i vari campi devono avere le lunghezze prescritte in tabella di specifica
        sbuff+=formatString(ih.getDeliveryAddress().getCity(),30)+"|";
        // Line breaks are removed from the comments so the record stays on one line.
        sbuff+=formatString(removeCrLF(ih.getInvoiceComments()),300)+"|";//5 righe da 60 arrotondato a 300
        
        //splitup --> betr.onderdl
        sbuff+=formatString(ih.getSplitUpCode(),12)+"|";
        sbuff+=formatString(ih.getSplitUpDesc(),30)+"|";
        // The amount is the header's own total excluding VAT; for lines of a consolidated invoice
        // that is the child's total.
        sbuff+=formatAmount(ih.getTotalAmountExclVAT(),false)+"|";
        
        sbuff+=formatString(ih.getDeliveryAddress().getStreet(),30)+"|";
        sbuff+=formatString(ih.getDeliveryAddress().getStreet2(),30)+"|";
        sbuff+=formatString(ih.getDeliveryAddress().getZipCode(),15);//ultimo campo, senza |

        sbuff+="\r\n";
        return sbuff;
    }
    
    //Tax invoice lines (record J)
    //Sono le righe del riepilogo iva, un record per ogni aliquota
    private String exportTaxInvoiceLines(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr)
    {
        // Fetches only tax lines (type 18), using both the invoice's ID and its parent ID, and
        // writes one TX record per line. Lines are given the header before formatting.
        ArrayList lines=null;
        try
        {
            //recupero solo le linee di tipo IVA (18)
            lines=pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), ih.getParentInvoiceHeaderID(), false, 18,ih.getDebtor().getLanguage(),false);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrTaxLines")+" "+ih.getInvoiceNumber());
        }
        // A failed query is logged and handled like an empty result.
        if( lines!=null && !lines.isEmpty() )
        {
            Iterator it=lines.iterator();
            InvoiceLine il=null;
            StringBuilder sbuffSB=new StringBuilder();
            while( it.hasNext() )
            {
                il=(InvoiceLine)it.next();
                il.setInvoiceHeader(ih);
                sbuffSB.append(getTaxInvoiceLineRecord(il, envelopeNr, invoiceSeqNr));
            }
            return sbuffSB.toString();
        }
        else//se non ci sono linee ritorno un record con tot iva uguale a 0
        {
            // Without tax lines a zero-rate, zero-amount record is written, so every invoice has
            // at least one TX record.
            InvoiceLineVarious dummyTaxLine=new InvoiceLineVarious();
            dummyTaxLine.setPercentage(0);
            dummyTaxLine.setAmount(0);
            return getTaxInvoiceLineRecord(dummyTaxLine, envelopeNr, invoiceSeqNr);
        }
    }
    
    //export appendixes
    //must modify this method for each new appendix (appendix part)
    private String exportInvoiceApendixes(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int businessUnitSeqNr)
    {
        // Writes the appendixes configured for the header's customer. Part numbers start at 900
        // and advance only when an appendix actually produced records. For configured types 1 (no
        // data), 4 and 12 this gives AX 900 for type 4 and AX 901 for type 12. Unlisted appendix
        // types are ignored.
        String sbuff="";
        ArrayList appendixes=null;
        try
        {
            // A failed lookup is logged with the customer number and results in no appendix
            // records.
            appendixes=pdCustomerInvoiceAppendix.getAllAppendixesForStralforsExport(ih.getCustomer().getID());
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrCustomerAppendixes")+" "+ih.getCustomer().getNumber());
        }
        if( appendixes!=null && !appendixes.isEmpty() )
        {
            CustomerInvoiceAppendix cia=null;
            int appendixPart=900;
            boolean compressed=false;
            String hlp="";
            Iterator it=appendixes.iterator();
            while( it.hasNext() )
            {
                cia=(CustomerInvoiceAppendix)it.next();
                hlp="";
                switch(cia.getInvoiceAppendixType())
                {
                    //standard cost report
                    case 1:
                    // Types 1 and 2 are the cost-centre report; type 2 is the compressed form,
                    // without detail records.
                    case 2:
                        compressed=(cia.getInvoiceAppendixType()==2);
                        hlp=exportAppendixCostReport(ih,envelopeNr,invoiceSeqNr,appendixPart,businessUnitSeqNr,compressed);
                        // The AX record is written only after the appendix has produced output, so
                        // an empty appendix leaves no trace and uses no part number.
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            appendixPart++;
                        }
                        break;
                    //garment charges
                    case 4:
                        // The garment-charge appendix is the only one followed by an AT trailer,
                        // which also resets the running totals and adds them to the invoice
                        // footer's total.
                        hlp=exportAppendixGarmentCharges(ih,envelopeNr,invoiceSeqNr,appendixPart);
                        
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            sbuff+=getInvoiceAppendixTrialRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            appendixPart++;
                        }
                        
                        break;
                    //delivery note with prices
                    case 12:
                    case 23:
                        // Types 12 and 23 are the delivery-note appendix; type 23 is compressed
                        // and writes only group records.
                        compressed=(cia.getInvoiceAppendixType()==23);
                        hlp=exportAppendixDelNoteWithPrices(ih, envelopeNr, invoiceSeqNr, appendixPart, compressed, cia.getInvoiceAppendixType());
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            appendixPart++;
                        }
                        break;
                }
            }
            return sbuff;
        }
        else
        {
            return "";
        }
        
    }
    
    //appendix costs
    private String exportAppendixCostReport(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart,int businessUnitSeqNr,boolean compressed)
    {
        // Fetches the cost-centre report rows for this invoice in the debtor's language; a failed
        // or empty fetch gives no records.
        String sbuff="";
        ArrayList data=null;
        try
        {
            data=pdInvoiceLine.getAllInvoiceLinesForStralforsExportCostReport(ih.getID(),-1,ih.getDebtor().getLanguage());
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrCostCentreAppendix")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             data=null;
        }
        if( data!=null && !data.isEmpty() )
        {
            sbuff+=getCostReport(data, envelopeNr, invoiceSeqNr, invoicePart,businessUnitSeqNr,compressed);
         
            return sbuff;
        }
        else
        {
            return "";
        }
    }
    
    //gestisco tutte e sei le garments charges in un solo metodo
    private String exportGarmCharges(int envelopeNr,long invoiceSeqNr,int invoicePart,ArrayList data,int reportType)
    {
        // Writes one garment-charge report type (1 to 6) as BU, CU, GC, detail and GT records. It
        // expects the rows sorted by business unit and then customer, because changes are only
        // detected against the previous row. An empty or null list writes nothing.
        if( data!=null && !data.isEmpty() )
        {
            String sbuff="";
            Iterator it=data.iterator();
            
            long prevWearerNr=-1; //in realtà non lo usiamo
            long prevDepartmentNr=-1; //in realtà non lo usiamo
            // Only the customer and business-unit trackers drive the grouping here.
            long prevDelToCustID=-1; //usato per vedere se cambiano i customer del report
            long prevBUID=-1; //usato per vedere se cambiano le bu del report
            int prevYear=-1;//non utilizzato
            int prevWeek=-1;//non utilizzato
            //
            Object obj=null;
            //
            int garmChargeSeqNr=0;
            int garmChargeTrailerSeqNr=0;
            //
            boolean custChanged=false;
            boolean yearWeekDepWearerChanged=false;
            boolean buChanged=false;
            //true dopo aver scritto il primo record di apertura del report
            boolean changeReportType=false;
            //
            long delToCustID=-1;
            long buID=-1;
            //
            int delToCustSeqNr=0;
            int businessUnitSeqNr=0;
            //
            //final subtotals
            double totalSubReport=0;
            //
            //gli passo un generico Object e lo casto in base al report type
            while( it.hasNext() )
            {
                obj=it.next();
                //
                //se cambia la bu scrivo il record BU
                buID=((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader().getCustomer().getDefaultBU().getID();
                // A business-unit change writes a BU record and restarts the customer numbering;
                // it also counts as a customer change below.
                buChanged=prevBUID!=buID;
                if(buChanged)
                {
                    prevBUID=buID;
                    businessUnitSeqNr++;
                    //resetto i delToCust sequence number
                    delToCustSeqNr=0;
                    //
                    sbuff+=getProcessingBURecord(((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
                }
                //
                delToCustID=((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader().getCustomer().getID();
                // Trace for rows BU 1 / customer 1 twice, then BU 1 / customer 2: BU, CU 1, GC 1,
                // two details, CU 2, GT 1 with customer 1's subtotal, GC 2, one detail, GT 2 with
                // customer 2's subtotal.
                custChanged=buChanged || (prevDelToCustID!=delToCustID);
                if( custChanged )
                {
                    prevDelToCustID=delToCustID;
                    delToCustSeqNr++;
                    sbuff+=getDelToCustomerRecord(((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                    //se abbiamo già scritto un reportGarmentCharge devo chiudere il sottototale
                    if( changeReportType )
                    {
                        //
                        garmChargeTrailerSeqNr++;
                        // The trailer for the previous customer's subtotal is written after the
                        // new customer's CU record, with the new CU sequence number.
                        sbuff+=getGarmentChargeTrailerRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType,totalSubReport );
                    }
                    //reimposto la dettagliata
                    garmChargeSeqNr++;
                    // Each customer group opens with a GC record whose year, week and department
                    // come from its first row.
                    sbuff+=getGarmentChargeRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, reportType, obj );
                    //resetto il totale di ogni sottogruppo
                    totalSubReport=0;
                    //mi segno che ho già stampato almeno una volta lo start del report
                    changeReportType=true;
                }
                //
                //le linee di dettaglio garment charges
                switch( reportType )
                {
                    // Types 1 and 2 share one detail builder, which writes RV or RF; types 3 to 6
                    // use their own builders. The subtotal always sums the same value that the
                    // detail record prints as the charge.
                    case 1:
                        totalSubReport+=((VOutOfCirculationHistory)obj).getResidualvalue();//somma per subtotale
                        sbuff+=getResValueDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 1,obj);
                        break;
                    case 2:
                        totalSubReport+=((VOutOfCirculationHistory)obj).getResidualvalue();//somma per subtotale
                        sbuff+=getResValueDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 2,obj);
                        break;
                    case 3:
                        totalSubReport+=((VGarmentSalesHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getSalesDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 4:
                        totalSubReport+=((VIssueHistory)obj).getPrepCharge();//somma per subtotale
                        sbuff+=getPrepChargeDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 5:
                        totalSubReport+=((VRepairHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getRepairDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 6:
                        totalSubReport+=((VEmblemHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getEmblemDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                }  
            }     
            //fine dei cicli, la riga di subtot. per l'ultimo giro
            //
            garmChargeTrailerSeqNr++;
            // The last customer's subtotal is closed after the loop, so every group ends with a GT
            // record.
            sbuff+=getGarmentChargeTrailerRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport );
            
            return sbuff;
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Collects the six garment-charge lists of the invoice, sorts each with MyComparator so that
     * rows of one business unit and customer are adjacent, and merges equal neighbours for the
     * sales, preparation, repair and emblem lists. It then writes them as report types 1 to 6 in a
     * fixed order. A failing list is logged and skipped without affecting the others.
     */
    private String exportAppendixGarmentCharges(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart)
    {
        String sbuff="";
        ArrayList ochResValue=new ArrayList();
        ArrayList ochResFee=new ArrayList();
        ArrayList ochSales=new ArrayList();
        ArrayList ochPrepCharge=new ArrayList();
        ArrayList ochRepair=new ArrayList();
        ArrayList ochEmblems=new ArrayList();
        //comparator
        MyComparator myComparator=new MyComparator();

        try
        {
            // Residual values and restocking fees come from the same source with different charge
            // types; they become report types 1 and 2.
            ochResValue=pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(),-1,ih.getDebtor().getLanguage(),OutOfCirculationHistory.CHARGETYPE_RESVALUE);
            if( ochResValue!=null ) Collections.sort (ochResValue, myComparator);
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrResValue")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochResValue=null;
        }
        
        try
        {
            ochResFee=pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(),-1,ih.getDebtor().getLanguage(),OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE);
            if(ochResFee!=null) Collections.sort (ochResFee, myComparator);
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrResValue")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochResFee=null;
        }

        try
        {
            ochSales=pdGarmentSalesHistory.getLinesStralforsExport_Sales(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochSales!=null ) 
            {
                // Grouping after sorting is needed because the group methods only merge
                // neighbouring rows.
                Collections.sort (ochSales, myComparator); 
                ochSales=groupSalesLines( ochSales );
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSales")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochSales=null;
        }
        
        try
        {
            ochPrepCharge=pdIssueHistory.getLinesStralforsExport_IssueHistory(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochPrepCharge!=null )
            {
                Collections.sort (ochPrepCharge, myComparator);
                ochPrepCharge=groupPrepChargeLines(ochPrepCharge);
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrPrepCharge")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochPrepCharge=null;
        }
        
        try
        {
            ochRepair=pdRepairHistory.getLinesStralforsExport_Repairs(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochRepair!=null ) 
            {
                Collections.sort (ochRepair, myComparator); 
                ochRepair=groupRepairLines( ochRepair );
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrRepairs")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochRepair=null;
        }
        
        try
        {
            ochEmblems=pdEmblemHistory.getLinesStralforsExport_EmblemHistory(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochEmblems!=null )
            {
                Collections.sort (ochEmblems, myComparator);
                ochEmblems=groupEmblemLines( ochEmblems ); 
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrEmblem")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochEmblems=null;
        }
        
        String result="";
        
        // Each list is written as a whole; types with no rows add nothing to the appendix.
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochResValue,1);
        if( !result.isEmpty() ) sbuff+=result;

        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochResFee,2);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochSales,3);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochPrepCharge,4);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochRepair,5);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochEmblems,6);
        if( !result.isEmpty() ) sbuff+=result;
        
        return sbuff;
    }
	
	// build the out of circulation detail record
	private String getResValueDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, int reportType, Object obj) {
		// Detail record for the out-of-circulation reports: RV for report type 1 and RF otherwise.
		// It adds the residual value to the matching running total that the AT trailer prints.
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		
		// multiple out of circulation report types treated in this method therefore some field values must be set based on report type
		if (reportType == 1) {
			// The record code and the running total are chosen together, so RV rows only feed the
			// residual-value total and RF rows only feed the restocking-fee total.
			sbuff = "RV|";
			// add to the total
			totalResidualValue += ((VOutOfCirculationHistory) obj).getResidualvalue();	
		} else {
			sbuff = "RF|";
			// add to the total
			totalRestockingFee += ((VOutOfCirculationHistory) obj).getResidualvalue();
		}
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VOutOfCirculationHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getProductcode(), 12) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getProductdesc(), 30) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getReasoncode(), 6) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getReasondesc(), 30) + "|";
		sbuff += formatString(formatDate(((VOutOfCirculationHistory) obj).getIncircdate()), 8) + "|";
		sbuff += formatString(formatDate(((VOutOfCirculationHistory) obj).getOutofcircdate()), 8) + "|";
		sbuff += formatAmount(((VOutOfCirculationHistory) obj).getResidualvalue(), false) + "|";
		sbuff += formatAmount(((VOutOfCirculationHistory) obj).getTobechargedpercentage(), false) + "|";
		// add end of line
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	// build the repair detail record
	private String getRepairDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		// Repair detail (RP) record; its amount is added to the running repairs total. The price
		// per minute, unit price and minutes are printed with two decimals.
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalRepairs += ((VRepairHistory) obj).getAmount();
		
		sbuff = "RP|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VRepairHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VRepairHistory) obj).getRepairCode(), 12) + "|";
		sbuff += formatString(((VRepairHistory) obj).getRepairDesc(), 30) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getPricePerMinute(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getUnitePrice(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getMinutes(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getAmount(), false) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getCategory()) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getQuantity()) + "|";
		// The customer-owned flag is written as Y or N.
		sbuff += formatString(((VRepairHistory) obj).isCustomerOwned() ? "Y" : "N", 1) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the sales detail record
	private String getSalesDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		// Sales detail (SA) record; its amount, which after grouping is the summed amount of the
		// merged rows, feeds the running sales total.
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalSales += ((VGarmentSalesHistory) obj).getAmount();

		sbuff = "SA|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VGarmentSalesHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getSizeCode(), 12) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getSalesPrice(), false) + "|";
		sbuff += formatNumber(((VGarmentSalesHistory) obj).getQuantity()) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getAmount(), false) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getDiscountPercentage(), false) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the preparation charge detail record
	private String getPrepChargeDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		// Preparation-charge detail (PC) record; the charge, which after grouping is the summed
		// charge, feeds the running total.
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalPrepCharge += ((VIssueHistory) obj).getPrepCharge();

		sbuff = "PC|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VIssueHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VIssueHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VIssueHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VIssueHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VIssueHistory) obj).getSizeDefinitionCode(), 12) + "|";
		sbuff += formatString(((VIssueHistory) obj).getSizeDefinitionDesc(), 30) + "|";
		sbuff += formatNumber(((VIssueHistory) obj).getQuantity()) + "|";
		// The unit price is derived as charge divided by quantity: 12.00 for 4 pieces prints 3.00.
		// A zero charge prints 0.00 without dividing.
		sbuff += formatAmount(((VIssueHistory) obj).getPrepCharge() != 0 ? ((VIssueHistory) obj).getPrepCharge() / ((VIssueHistory) obj).getQuantity() : 0, false) + "|";
		sbuff += formatAmount(((VIssueHistory) obj).getPrepCharge(), false) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the emblem detail record
	private String getEmblemDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		// Emblem detail (EM) record with the distribution point and template fields; its amount
		// feeds the running emblem total.
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalEmblems += ((VEmblemHistory) obj).getAmount();
		
		sbuff = "EM|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getDistribPointNumber()) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getDistribPointDesc(), 30) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getSizeCode(), 12) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getQuantity()) + "|";
		sbuff += formatAmount(((VEmblemHistory) obj).getAmount(), false) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateLineDesc(), 80) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateCode(), 6) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateDesc(), 30) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getEmblemSpecification()) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the cost centre report records for the given cost centre report data
	private String getCostReport(ArrayList data, int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, boolean compressed) {
		// Writes the cost-centre report as a hierarchy: CU per delivered-to customer, CC per cost
		// centre, CG per line type and, unless compressed, CD per distinct product, size,
		// finishing method, price, weighing category and code. A change at one level forces new
		// records at every level below it. Totals are recomputed by scanning the full data for
		// each group record.
		String sbuff = "";
		String ilCode = null;
		String prevIlCode = null;
		long prevDelToCustID = -1;
		long prevCostCentreID = -1;
		long prevLineTypeNr = -1;
		long prevProductID = -1;
		long prevSizeID = -1;
		long prevFinMethID = -1;
		long prevWeighingCatID = -1;
		long delToCustID = -1;
		long costCentreID = -1;
		long lineTypeNr = -1;
		long productID = -1;
		long sizeID = -1;
		long finMethID = -1;
		long weighingCatID = -1;
		double price = 0;
		// -999 as the previous price makes the first row's detail key always differ.
		double prevPrice = -999;
		boolean custChanged = false;
		boolean costCentreChanged = false;
		boolean lineTypeChanged = false;
		boolean detailChanged = false;
		Iterator it = data.iterator();
		CostCenterReport cri = null;
		CostCenterReport copyCri = null;
		InvoiceLine il = null;
		InvoiceLineProduct ilp = null;
		InvoiceLineVarious ilv = null;
		InvoiceHeader cih = null;
		// Reset to 0 at each new customer and incremented before each CC record, so the first cost
		// centre of every customer is numbered 1.
		int costCentreSeqNr = 1;
		int delToCustSeqNr = 0;
		double sumQty;
		double sumAmt;
		double[] qty = new double[6];
		
		while (it.hasNext()) {
			cri = (CostCenterReport) it.next();
			il = cri.getInvoiceLine();
			ilp = null;
			ilv = null;
			if (il instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) il;
			if (il instanceof InvoiceLineVarious) ilv = (InvoiceLineVarious) il;
			cih = il.getInvoiceHeader();
			delToCustID = cih.getCustomer().getID();
			costCentreID = cri.getCostCenter().getID();
			lineTypeNr = il.getInvoiceLineType().getType();
			productID = -1;
			if (ilp != null && ilp.getProduct() != null) productID = ilp.getProduct().getID();
			sizeID = -1;
			if (ilp != null && ilp.getSizeDefinition() != null) sizeID = ilp.getSizeDefinition().getID();
			finMethID = -1;
			if (ilp != null && ilp.getFinishingMethod() != null) finMethID = ilp.getFinishingMethod().getID();
			weighingCatID = -1;
			if (ilp != null && ilp.getWeighingCategory() != null) weighingCatID = ilp.getWeighingCategory().getID();
			price = il.getPrice();
			ilCode = il.getCode();

			// Cascade: a new customer implies a new cost centre, which implies a new line type,
			// which in turn forces a new detail record.
			custChanged = (delToCustID != prevDelToCustID);
			if (custChanged) {
				costCentreChanged = true;
			} else {
				costCentreChanged = (costCentreID != prevCostCentreID);
			}
			if (costCentreChanged) {
				lineTypeChanged = true;
			} else {
				lineTypeChanged = (lineTypeNr != prevLineTypeNr);
			}
			// The detail key compares price with exact equality, so prices that differ only in a
			// low decimal still form separate detail records.
			detailChanged = ((productID != prevProductID) || (sizeID != prevSizeID) || 
					(finMethID != prevFinMethID) || (price != prevPrice) ||
					(weighingCatID != prevWeighingCatID) || !ilCode.equals(prevIlCode));

						
			// The CU record uses the row's own invoice header, which for consolidated invoices is
			// the child carrying the customer.
			if (custChanged) {
				prevDelToCustID = delToCustID;
				// generate del to cust record
				delToCustSeqNr += 1;
				sbuff += getDelToCustomerRecord(cih, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr);
				
				// reset the lower hierarchical fields
				costCentreSeqNr = 0;
				costCentreChanged = true;
			}
			if (costCentreChanged) {
				prevCostCentreID = costCentreID;
				costCentreSeqNr += 1;
				// The group amounts are set on a copy so that the row's own amount, which later
				// sums still read from data, is left unchanged.
				copyCri = (CostCenterReport) cri.makeCopy();
				// obtain the total amount for the current cost centre, delToCust combination
				copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, false));
				sbuff += getCostCentreRecord(copyCri, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr);
				copyCri = null;
				// reset the lower hierarchical fields
				lineTypeChanged = true;
			}
			// The CG amount covers only rows of this customer, cost centre and line type, whereas
			// the CC amount above sums all line types.
			if (lineTypeChanged) {
				prevLineTypeNr = lineTypeNr;
				// generate group cost center
				copyCri = (CostCenterReport) cri.makeCopy();
				// obtain the total amount for the current cost centre, 
				// delToCust, linetype combination
				copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, true));
				sbuff += getCostCentreGroupRecord(copyCri, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr);
				// reset the lower hierarchical fields
				detailChanged = true;
			}
			// The compressed form (appendix type 2) stops at the group records and writes no CD
			// lines.
			if (!compressed) {
				// A detail key is written once per run of equal keys. Its totals come from a scan
				// over all matching rows, so equal keys that are not adjacent are counted in full
				// at each occurrence.
				if (detailChanged) {
					// generate cost center detail
					prevProductID = productID;
					prevSizeID = sizeID;
					prevFinMethID = finMethID;
					prevPrice = price;
					prevWeighingCatID = weighingCatID;
					prevIlCode = ilCode;
					// obtain the total qty and amount for the current cost centre, 
					// delToCust, linetype, product, size, finishingMethod, price, weighing category, code combination
					sumQty = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr,
							productID, sizeID, finMethID, price, weighingCatID, ilCode, true);
					sumAmt = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr,
							productID, sizeID, finMethID, price, weighingCatID, ilCode, false);
					// Per-week quantities are filled only for slots that have both a year and a
					// week; empty slots stay 0.
					qty = new double[6];
					if (year1 > 0 && week1 > 0) qty[0] = getQtyPerWeek(data, cri, year1, week1);
					if (year2 > 0 && week2 > 0) qty[1] = getQtyPerWeek(data, cri, year2, week2);
					if (year3 > 0 && week3 > 0) qty[2] = getQtyPerWeek(data, cri, year3, week3);
					if (year4 > 0 && week4 > 0) qty[3] = getQtyPerWeek(data, cri, year4, week4);
					if (year5 > 0 && week5 > 0) qty[4] = getQtyPerWeek(data, cri, year5, week5);
					if (year6 > 0 && week6 > 0) qty[5] = getQtyPerWeek(data, cri, year6, week6);
					
					sbuff += getCostCentreDetailRecord(cri, envelopeNr,
							invoiceSeqNr, invoicePart, 
							businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr,
							sumQty, sumAmt, qty);
				}
			}
		}
		return sbuff;
	}
	
	// obtain the qty for a specific year and week within the generic data report
	private double getQtyPerWeek(ArrayList data, CostCenterReport ccr, 
			int year, int week) {
		// Quantity of one year/week for the detail key of the given row.
		return getQtyOrAmtPerWeek(data, ccr, year, week, true);
	}

	// obtain the qty or amount for a specific year and week within the generic data report
	private double getQtyOrAmtPerWeek(ArrayList data, CostCenterReport ccr, 
				int year, int week, boolean qtyNeeded) {
		// Sums rows matching the given row on customer, cost centre, line type, product, size,
		// finishing method, price, weighing category, code, year and week. Quantities are rounded
		// to whole numbers and amounts to two places before adding. Null data, a null row or a
		// non-positive year or week gives 0.
		if (data == null || data.isEmpty() || ccr == null || year <= 0 || week <= 0) return 0.0;
		Iterator it = data.iterator();
		double sumAmt = 0;
		long pdID = -1;
		long szID = -1;
		long fmID = -1;
		long wID = -1;

		double prc = -999;
		String ilCd = null;

		InvoiceLineProduct ilp = null;
		// The key of the reference row is computed once, outside the loop; rows that are not
		// product lines use -1 for the product-specific IDs.
		if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) ccr.getInvoiceLine();
		long productID = -1;
		if (ilp != null && ilp.getProduct() != null) productID = ilp.getProduct().getID();
		long sizeID = -1;
		if (ilp != null && ilp.getSizeDefinition() != null) sizeID = ilp.getSizeDefinition().getID();
		long finMethID = -1;
		if (ilp != null && ilp.getFinishingMethod() != null) finMethID = ilp.getFinishingMethod().getID();
		long weighingCatID = -1;
		if (ilp != null && ilp.getWeighingCategory() != null) weighingCatID = ilp.getWeighingCategory().getID();
		double price = ccr.getInvoiceLine().getPrice();
		String ilCode = ccr.getInvoiceLine().getCode();

		ilp = null;
		CostCenterReport c = null;
		
		while (it.hasNext()) {
			c = (CostCenterReport) it.next();
			ilp = null;
			if (c.getInvoiceLine() instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) c.getInvoiceLine();
			pdID = -1;
			if (ilp != null && ilp.getProduct() != null) pdID = ilp.getProduct().getID();
			szID = -1;
			if (ilp != null && ilp.getSizeDefinition() != null) szID = ilp.getSizeDefinition().getID();
			fmID = -1;
			if (ilp != null && ilp.getFinishingMethod() != null) fmID = ilp.getFinishingMethod().getID();
			wID = -1;
			if (ilp != null && ilp.getWeighingCategory() != null) wID = ilp.getWeighingCategory().getID();
			prc = c.getInvoiceLine().getPrice();
			ilCd = c.getInvoiceLine().getCode();
			if (
				(c.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == ccr.getInvoiceLine().getInvoiceHeader().getCustomer().getID())
				&& (c.getCostCenter().getID() == ccr.getCostCenter().getID())
				&& (c.getInvoiceLine().getInvoiceLineType().getType() == ccr.getInvoiceLine().getInvoiceLineType().getType())
				&& (productID == pdID) && (sizeID == szID)
				&& (finMethID == fmID) && (prc == price) && (wID == weighingCatID) && (ilCd.equals(ilCode))
				&& c.getYear() == year && c.getWeek() == week) {
				sumAmt += qtyNeeded ? ABSNumberUtils.round(c.getQuantity(), 0) : ABSNumberUtils.round(c.getAmount(), 2); 
			}
		}
		return sumAmt;
	}



  /**
   * Sums rounded amounts for one customer and cost centre: across all line types when
   * isCentreGroup is false (CC record), and only for the given line type when it is true (CG
   * record). Null or empty data, or a negative ID, gives 0.
   */
  private double getAmountPerCostCentre(ArrayList data, long delToCustID, long ccID, long invLineType, boolean isCentreGroup) {
    if ((data == null) || (data.isEmpty()) || (delToCustID < 0) || (ccID < 0)){
      return 0;
    }
    //else everything is fine
    Iterator it = data.iterator();
    CostCenterReport cri = null;
    double sumAmt = 0;
    while (it.hasNext()) {
      cri = (CostCenterReport)it.next();
      if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() ==
          delToCustID && //customer matches?
          cri.getCostCenter().getID() == ccID && //cost centre matches?
          (isCentreGroup == false || //shall all invoice groups be summed?
           //if not, value shall go to the right centre group
           cri.getInvoiceLine().getInvoiceLineType().getType() == invLineType)) {
        sumAmt += ABSNumberUtils.round(cri.getAmount(), 2);
      }
    }
    return sumAmt;
  }


  /**
   * Sums the quantity (rounded to whole units) or the amount (rounded to two places) of every row
   * matching the full detail key. Nothing is restricted by year or week, so the result covers the
   * whole invoice period.
   */
  private double getQtyOrAmountPerCostCentreDetail(ArrayList data, long delToCustID, long ccID, long lineTypeNr,
      long productID, long sizeID, long finMethID, double price, long weighingCatID, String ilCode, boolean qtyNeeded) {
    if ((data == null) || data.isEmpty()) {
      return 0;
    }

    //else everything is fine
    Iterator it = data.iterator();
    CostCenterReport cri = null;
    double sumAmt = 0;
    long pdID = -1,
        szID = -1,
        fmID = -1,
        wID = -1;
    double prc = -999;
    String ilCd = null;
    InvoiceLineProduct ilp = null;
    while (it.hasNext()) {
      cri = (CostCenterReport)it.next();
      //need to go inside invoicelineproduct!
      ilp = null;
      if (cri.getInvoiceLine() instanceof InvoiceLineProduct){
        ilp = (InvoiceLineProduct)cri.getInvoiceLine();
      }
      pdID = -1;
      if (ilp != null && ilp.getProduct() != null) {
        pdID = ilp.getProduct().getID();
      }
      szID = -1;
      if (ilp != null && ilp.getSizeDefinition() != null ) {
        szID = ilp.getSizeDefinition().getID();
      }
      fmID = -1;
      if (ilp != null && ilp.getFinishingMethod() != null) {
        fmID = ilp.getFinishingMethod().getID();
      }
      wID = -1;
      if (ilp != null && ilp.getWeighingCategory() != null) {
        wID = ilp.getWeighingCategory().getID();
      }
      prc = cri.getInvoiceLine().getPrice();
      ilCd = cri.getInvoiceLine().getCode();
      if ((  //customer matches?
              (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID)
              //cost centre matches?
              && (cri.getCostCenter().getID() == ccID)
              //line type!
              && (cri.getInvoiceLine().getInvoiceLineType().getType() == lineTypeNr)
              //product matches?
              && (productID == pdID)
              //size matches?
              && (sizeID == szID)
              //finishing matches?
              && (finMethID == fmID)
              //price matches?
              && (prc == price)
              //weighing category?
              && (wID == weighingCatID)
              //code matches?
              && (ilCd.equals(ilCode))
              )){
        sumAmt += qtyNeeded
            ? ABSNumberUtils.round(cri.getQuantity(), 0)
            : ABSNumberUtils.round(cri.getAmount(), 2);
      }
    }
    return sumAmt;
  }

  /**
   * Writes the delivery-note appendix as BU, CU, DN and, unless compressed, DD records, grouped by
   * the customer's default business unit, the customer and the note. Lines of one consignment note
   * share its ID, so all of its packing notes fall under one DN record.
   */
  private String exportAppendixDelNoteWithPrices(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr,
      int invoicePart, boolean compressed, int appendixType) {
    //returns a string with the business unit, delivered-to customer and delivery note group records,
    //and, when not compressed, the delivery note detail records
    ArrayList lines = null;
    // Set when a consignment note is first met and kept until the next one; only DN records of
    // consignment notes print it.
    String connectedNotes = "";
    try {
      // A failed fetch is logged with the invoice ID and produces an empty appendix.
      lines = pdPackingNoteLine.getAllLinesForStralforsDelNoteAppendix(ih.
          getID(),
          -1, ih.getDebtor().getLanguage());
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          res.getString("msgErrDeliveryNoteAppendix") + " (" +
          res.getString("msgInvID") + " " + ih.getID() + ")");
      lines = null;
    }

    if (lines == null || lines.isEmpty()) {
      return "";
    }
    else {
      String sbuff = "";
      //variables for loop through centregroups / detail lines
      PackingNoteLine pnl = null;
      InvoiceHeader cih = null; //current invoiceheader
      int businessUnitSeqNr = 0;
      int delToCustSeqNr = 0; //receiver
      int noteSeqNr = 0;
      double totalAmount = 0; //only needed for consignment notes
      //variables to detect changes
      long prevBUID = -999, buID = -1;
      // The change flags are cleared per line; the -999 previous IDs guarantee that the first line
      // opens all three levels.
      boolean buChanged = true;
      long prevCustID = -999, custID = -1;
      boolean custChanged = true;
      long prevNoteID = -999, noteID = -1;
      boolean noteChanged = true;
      double subTotalPerDelToCust = -999;
      boolean isConsignmentNote = false;
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        pnl = (PackingNoteLine)it.next();
        cih = pnl.getInvoiceHeader();
        // Each line's header gets the invoice's debtor, because the BU record builder reads the
        // debtor's language for the division description.
        cih.setDebtor(ih.getDebtor());
        buChanged = false;
        custChanged = false;
        noteChanged = false;
        buID = cih.getCustomer().getDefaultBU().getID();
        custID = cih.getCustomer().getID();
        // A consignment-note ID of -1 means the packing note stands alone; otherwise the
        // consignment ID is used as the grouping key.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
          noteID = pnl.getPackingNote().getConsignmentNoteID();
          isConsignmentNote = true;
        }
        else {
          noteID = pnl.getPackingNote().getID();
          isConsignmentNote = false;
        }
        //determine new bu, customer and note id
        if (buID != prevBUID) {
          buChanged = true;
          custChanged = true;
          noteChanged = true;
        }
        if (custID != prevCustID) {
          custChanged = true;
          noteChanged = true;
        }
        if (noteID != prevNoteID) {
          noteChanged = true;
          // For a new consignment note the list of connected notes and the total amount are
          // fetched once; errors are logged and keep the previous values.
          if (isConsignmentNote) {
            try {
              connectedNotes = pdPackingNoteLine.
                  getConsignmentNoteConnectedNotes(ih.getID(), -1, noteID,
                  ih.getDebtor().getLanguage());
              totalAmount = pdPackingNoteLine.
                  getConsignmentNoteTotalAmount(noteID, ih.getID(), -1);
            }
            catch (Exception ex) {
              ExceptionHandlerServer.handleWithLogOnly(ex,
                  res.getString("msgErrDeliveryNoteAppendix"));
            }
          }
        }
        //write for all changes
        if (buChanged) {
          // A new business unit restarts customer numbering; a new customer restarts note
          // numbering.
          prevBUID = buID;
          businessUnitSeqNr++;
          delToCustSeqNr = 0;
          sbuff += getProcessingBURecord(cih, envelopeNr, invoiceSeqNr,
                                         businessUnitSeqNr, invoicePart);
        }
        if (custChanged) {
          prevCustID = custID;
          delToCustSeqNr++;
          noteSeqNr = 0;
          sbuff = sbuff + getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart,
                                                 businessUnitSeqNr, delToCustSeqNr);
        }
        if (noteChanged) {
          prevNoteID = noteID;
          noteSeqNr++;
          sbuff += getDeloNoteGroupRecord(pnl, envelopeNr, invoiceSeqNr,
                                          invoicePart, businessUnitSeqNr,
                                          delToCustSeqNr, noteSeqNr,
                                          appendixType, connectedNotes,
                                          totalAmount);
        }
        // Compressed appendixes (type 23) get only the group records, without one DD record per
        // packing-note line.
        if (!compressed) { //detail records only for an appendix that is not compressed
          sbuff += getDeloNoteDetailRecord(pnl, ih.getDebtor().getLanguage(),
                                           envelopeNr, invoiceSeqNr,
                                           invoicePart, businessUnitSeqNr,
                                           delToCustSeqNr, noteSeqNr);
        }
      }
      lines = null;
      return sbuff;
    }
  }



  private double getDelToCustSubTotal(ArrayList lines, long businessUnitID,
                                      long customerID) {
    double subTotalPerDelToCust = 0;
    long buID = -1;
    long custID = -1;
    long prevNoteID = -1, noteID = -999;
    if (lines != null && !lines.isEmpty()) {
      PackingNoteLine pnl = null;
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        pnl = (PackingNoteLine)it.next();
        buID = pnl.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        custID = pnl.getInvoiceHeader().getCustomer().getID();
        noteID = pnl.getPackingNote().getID();
        //need to filter on the current instance of businessunit and customer
        //and not to count twice PN's that have more than 1 detail record on it
        if (buID == businessUnitID &&
            custID == customerID &&
            noteID != prevNoteID) {
          //now count header total
          subTotalPerDelToCust +=
              ABSNumberUtils.round(pnl.getPackingNote().getTotalAmount(), 2);
          //and store note id so not to count it twice
          prevNoteID = noteID;
        }
      }
      return subTotalPerDelToCust;
    }
    return 0;
  }


  /**
   * Delivery-note group (DN) record. It carries a fixed English label for the note kind, the
   * delivery date, the note number and an amount: the fetched total for a consignment note,
   * otherwise the note's total excluding VAT.
   */
  private String getDeloNoteGroupRecord(PackingNoteLine pnl, int envelopeNr,
                                        long invoiceSeqNr, int invoicePart,
                                        int businessUnitSeqNr,
                                        int delToCustSeqNr, int noteSeqNr,
                                        int appendixtype,
                                        String connectedNotes,
                                        double totalAmount) {
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    String sbuff = "DN|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(noteSeqNr) + "|";
    String hlp = "";
    //consignment note, correction ticket or delivery note
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
      // The consignment check comes first, so a consignment note is never labelled as a correction
      // ticket, whatever its origin.
      hlp = "Consignment Note";
    }
    else if (pnl.getPackingNote().getOrigin() == 3) {
      hlp = "Correction ticket";
    }
    else {
      hlp = "Delivery note";
    }
    // The label is padded to 25 characters only if formatString pads, which it does when it is
    // given a filler.
    sbuff += formatString(hlp, 25) + "|";
    sbuff += formatDate(pnl.getPackingNote().getDeliveryDate()) + "|";
    //always the note number
    sbuff += formatNumber(pnl.getPackingNote().getNoteNumber()) + "|";
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) { //consignment note: total amount for entire header
      sbuff += formatAmount(totalAmount, false) + "|";
    }
    else { //usual stock delivery: total amount excl VAT
      sbuff += formatAmount(pnl.getPackingNote().getTotalAmountExcludingVat(), false) + "|";
    }

    //remark
    if (appendixtype == 1 ||
        appendixtype == 2 ||
        appendixtype == 4) {
      // The remark field is empty for cost-centre and garment-charge types and holds the note's
      // remark for delivery-note types; for any other type it is left out entirely.
      sbuff += formatString("", 1000);
    }
    if (appendixtype == 12 ||
        appendixtype == 23) { //remark from delivery note
      sbuff += formatString(pnl.getPackingNote().getRemark(), 1000);
    }
    //connected notes, only for consignment notes
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
      // The connected-notes field is filled only for consignment notes and is the last field, with
      // no closing pipe.
      sbuff += formatString(connectedNotes, 1000);
    }
    else {
      sbuff += formatString("", 1000);
    }

    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }



  /**
   * Delivery-note detail (DD) record for one packing-note line, with code, description, price,
   * delivered amount, line amount and discount.
   */
  private String getDeloNoteDetailRecord(PackingNoteLine pnl, Language lang,
                                         int envelopeNr, long invoiceSeqNr,
                                         int invoicePart,
                                         int businessUnitSeqNr,
                                         int delToCustSeqNr, int noteSeqNr) {
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;

    String hlp;
    String sbuff = "DD|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(noteSeqNr) + "|";
    //code (12), name (100), price, qty, amount and discount
    hlp = "";
    // A non-blank custom code replaces the product code.
    if (pnl.getCustomCode() != null && !"".equals(pnl.getCustomCode().trim())) {
      hlp = pnl.getCustomCode();
    }
    else {
      hlp = pnl.getProduct().getCode();
    }
    sbuff += formatString(hlp, 12) + "|";
    hlp = getPackingNoteLineDescription(pnl, lang);
    sbuff += formatString(hlp, 100) + "|";
    // A missing price prints as 0.00 instead of an empty field.
    double thePrice = 0;
    if (pnl.getPrice() != null){
      thePrice = pnl.getPrice();
    }
    sbuff += formatAmount(thePrice, false) + "|";
    sbuff += formatNumber(pnl.getDeliveredAmount()) + "|";
    sbuff += formatAmount(pnl.getAmount(), false) + "|";
    sbuff += formatAmount(pnl.getDiscount(), false);

    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }


  /**
   * Appendix header (AX) record: part number and appendix type, counted in all three record
   * totals.
   */
  private String getInvoiceAppendixRecord(int envelopeNr, long invoiceSeqNr,
                                          int appendixPart, int appendixType) {
    //appendix record with the appendix part and type
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    String sbuff = "AX|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(appendixPart) + "|";
    sbuff += formatNumber(appendixType);
    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }

   /**
    * Appendix trailer (AT) record for the garment-charge appendix. It prints the six running
    * totals and their sum, adds that sum to the invoice's garment-charge total and zeroes the
    * running totals. Residual 10.00 and sales 5.00 give a group total of 15.00, which the footer
    * later prints.
    */
   private String getInvoiceAppendixTrialRecord(int envelopeNr,
                                               long invoiceSeqNr,
                                               int appendixPart,
                                               int appendixType) {
     numberOfRecordsPerInvoice++;
     numberOfRecordsPerPlant++;
     numberOfRecordsPerPayBy++;

     // Added rather than assigned, so a consolidated invoice whose children each have garment
     // charges reports the combined total in its footer.
     totalGarmentCharge += totalResidualValue +
                         totalRestockingFee +
                         totalSales +
                         totalPrepCharge +
                         totalRepairs +
                         totalEmblems;

     String sbuff = "AT|";
     sbuff += formatNumber(plantSeqNr) + "|";
     sbuff += formatNumber(envelopeNr) + "|";
     sbuff += formatNumber(invoiceSeqNr) + "|";
     sbuff += formatNumber(appendixPart) + "|";
     sbuff += formatNumber(appendixType) + "|";
     sbuff += formatAmount(totalResidualValue, false) + "|";
     sbuff += formatAmount(totalRestockingFee, false) + "|";
     sbuff += formatAmount(totalSales, false) + "|";
     sbuff += formatAmount(totalPrepCharge, false) + "|";
     sbuff += formatAmount(totalRepairs, false) + "|";
     sbuff += formatAmount(totalEmblems, false) + "|";
     //GARMENT CHARGE total per group
     sbuff += formatAmount(totalResidualValue +
                           totalRestockingFee +
                           totalSales +
                           totalPrepCharge +
                           totalRepairs +
                           totalEmblems, false) + "|";
     //reset for next invoice
     totalResidualValue = 0;
     // The reset lets the next appendix or the next child invoice start from zero.
     totalRestockingFee = 0;
     totalSales = 0;
     totalPrepCharge = 0;
     totalRepairs = 0;
     totalEmblems = 0;

     sbuff += "\r\n"; //end of detail record
     return sbuff;
   }

  private String getInvoiceLineTypeRecord(InvoiceLine il, int envelopeNr,
                                          long invoiceSeqNr, int invoicePart,
                                          int businessUnitSeqNr,
                                          int delToCustSeqNr) {
    //adds a list of used invoice line types, so Stralfors knows what labels (description)
    //should be presented next to the amounts on the invoice
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    // The record starts with its code and the sequence numbers of its BU and CU group, followed by
    // the line type number.
    String sbuff = "IG|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(il.getInvoiceLineType().getType()) + "|";
    //types 12 and 6 use the subtype description
    if (il.getInvoiceLineType().getType() == 12 ||
        il.getInvoiceLineType().getType() == 6) {
      //take over created subtype with discount info
      String hlp = il.getInvoicelineSubTypeDescription();
      // Types 12 and 6 show the subtype description of the line; other types show the line type's
      // description in the debtor's language.
      sbuff += formatString(hlp, 40);
    }
    else { //all other types
      sbuff += formatString(getDescription(il.getInvoiceLineType(),
                                           il.getInvoiceHeader().getDebtor().
                                           getLanguage()), 40);
    }
    sbuff += "\r\n"; //end of detail record

    return sbuff;
  }

    /**
     * Invoice line (IL) record. After the keys come code, description, delivery frequency, six
     * per-week quantities, billed quantity or amount, price, discount, amount and adjustment, plus
     * week range and weekly quantity for advance billing.
     */
    private String getInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr,
                                        int invoicePart, int businessUnitSeqNr, int delToCustSeqNr,
                                        int invoiceLineSeqNr, DeliveryScheme deliveryScheme) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IL|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(il.getInvoiceLineType().getType()) + "|";
        sbuff = sbuff + formatNumber(invoiceLineSeqNr) + "|";
        String hlp = "";
        // Only product lines carry a code, and type 10 product lines leave it empty.
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
        }
        sbuff = sbuff + formatString(hlp, 12) + "|";
        // Types 12 and 6 are labelled with the line type's description; product lines combine
        // their description with size and finishing method; others use the plain line description.
        if (il.getInvoiceLineType().getType() == 12
                || il.getInvoiceLineType().getType() == 6) {
            hlp = getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage());
        } else if (il instanceof InvoiceLineProduct) {
            hlp = getLineDescription(il);
        } else {
            hlp = il.getDescription();
        }
        sbuff = sbuff + formatString(hlp, 100) + "|";
        // The frequency field is empty unless exportAllInvoiceLines found a rent-priced delivery
        // scheme for the line.
        if (deliveryScheme != null) {
            sbuff = sbuff + formatNumber(deliveryScheme.getFrequency()) + "|";
        } else {
            sbuff = sbuff + "|";
        }
        // A type 16 InvoiceLineVarious with a percentage is a charge based on a percentage
        boolean isSpecialChargeBasedOnPercentage = (il.getInvoiceLineType().getType() == 16)
                && (il instanceof InvoiceLineVarious) && (((InvoiceLineVarious) il).getPercentage() != 0.0);
        // Advance, direct and percentage-based charge lines get six empty week columns; all others
        // get quantities from the line's cost-centre rows for the six year/week slots, where an
        // empty slot prints 0.
        boolean shouldNOTPrintQtys = isInvoiceInAdvance(il.getInvoiceHeader())
                || isDirectInvoice(il.getInvoiceHeader())
                || isSpecialChargeBasedOnPercentage;
        double qty = 0;
        if (shouldNOTPrintQtys) {
            sbuff = sbuff + "|"; // no qty week 1
            sbuff = sbuff + "|"; // no qty week 2
            sbuff = sbuff + "|"; // no qty week 3
            sbuff = sbuff + "|"; // no qty week 4
            sbuff = sbuff + "|"; // no qty week 5
            sbuff = sbuff + "|"; // no qty week 6
        } else {
            qty = getCostCenterReportQuantity(year1, week1, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year2, week2, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year3, week3, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year4, week4, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year5, week5, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year6, week6, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
        }
        // The billed quantity is written in one of two columns: types 3 and 4 put it in the amount
        // column with two decimals, other types in the quantity column as a whole number;
        // percentage charges leave both empty.
        if (isSpecialChargeBasedOnPercentage) {
            sbuff = sbuff + "|"; // no qty
            sbuff = sbuff + "|"; // no amount
        } else if ((il.getInvoiceLineType().getType() == 3)
                || (il.getInvoiceLineType().getType() == 4)) {
            sbuff = sbuff + "|"; // no qty
            sbuff = sbuff + formatAmount(il.getBilledQty(), false) + "|"; // the BilledQty of type 3 or 4 lines acts as amount
        } else {
            sbuff = sbuff + formatQuantity(il.getBilledQty(), false) + "|";
            sbuff = sbuff + "|"; // no amount
        }
        // Percentage charges and type 6 lines leave the price empty.
        if (isSpecialChargeBasedOnPercentage ||
                (il.getInvoiceLineType().getType() == 6)) {
            sbuff = sbuff + "|";
        } else {
            sbuff = sbuff + formatAmount(il.getPrice(), false) + "|";
        }
        sbuff = sbuff + formatAmount(il.getDiscountPercentage(), false) + "|";
        sbuff = sbuff + formatAmount(il.getAmount(), false) + "|";
        sbuff = sbuff + formatAmount(il.getAdjustmentBilledQty(), false) + "|";
        // For advance billing the first and last week of the line's cost-centre rows are added,
        // where 0 prints as empty.
        if (isInvoiceInAdvance(il.getInvoiceHeader())) {
            int week = getMinWeek(il.getAllCostCenterReportLines());

            if (week > 0) {
                sbuff = sbuff + formatNumber(week) + "|";
            } else {
                sbuff = sbuff + "|";
            }

            week = getMaxWeek(il.getAllCostCenterReportLines());

            if (week > 0) {
                sbuff = sbuff + formatNumber(week) + "|";
            } else {
                sbuff = sbuff + "|";
            }

            // For type 1 lines the weekly quantity is the billed quantity divided by the number of
            // distinct weeks: 52 over 4 weeks prints 13. With no weeks the full billed quantity is
            // used.
            if (il.getInvoiceLineType().getType() == 1) {
                int noOfWeeks = getNumberOfWeeks(il.getAllCostCenterReportLines());
                double qtyPerWeek = 0;
                if (noOfWeeks != 0) {
                    qtyPerWeek = il.getBilledQty() / noOfWeeks;
                } else {
                    qtyPerWeek = il.getBilledQty();
                }
                sbuff = sbuff + formatQuantity(qtyPerWeek, false);
            } else {
                sbuff = "" + sbuff;
            }
        } else {
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = "" + sbuff;
        }
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Tax (TX) record with the VAT rate and amount. A line that is not an InvoiceLineVarious
     * writes a single empty field instead of the two values.
     */
    private String getTaxInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "TX|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";

        if (il instanceof InvoiceLineVarious ilv) {

            sbuff = sbuff + formatAmount(ilv.getPercentage(), false) + "|";
            sbuff = sbuff + formatAmount(ilv.getAmount(), false);
        } else {
            sbuff = sbuff + "|";

            sbuff = "" + sbuff;
        }

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Cost centre (CC) record; its amount is the group total that getCostReport placed on the
     * copied row.
     */
    private String getCostCentreRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr,
                                       int invoicePart, int businessUnitSeqNr,
                                       int delToCustSeqNr, int costCentreSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "CC|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        sbuff = sbuff + formatString(cri.getCostCenter().getCode(), 6) + "|";
        sbuff = sbuff + formatString(cri.getCostCenter().getDescription(), 30) + "|";
        sbuff = sbuff + formatAmount(cri.getAmount(), false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Garment-charge header (GC) record opening a customer group; the year, week and department
     * come from the group's first row.
     */
    private String getGarmentChargeRecord(int envelopeNr, long invoiceSeqNr,
                                          int invoicePart, int businessUnitSeqNr,
                                          int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "GC|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(garmChargeSeqNr) + "|";
        sbuff = sbuff + formatNumber(reportType) + "|";
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getYear()) + "|";
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getWeek()) + "|";
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getDepartmentNumber()) + "|";
        sbuff = sbuff + formatString(((IGarmentChargesAppxRptStralfors) obj).getDepartmentDesc(), 40) + "|";

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Garment-charge trailer (GT) record with the subtotal of one customer group.
     */
    private String getGarmentChargeTrailerRecord(int envelopeNr, long invoiceSeqNr,
                                                 int invoicePart, int businessUnitSeqNr,
                                                 int delToCustSeqNr, int garmChargeSeqNr, int reportType, double total) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "GT|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(garmChargeSeqNr) + "|";
        sbuff = sbuff + formatNumber(reportType) + "|";
        sbuff = sbuff + formatAmount(total, false) + "|";
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Cost-centre group (CG) record per line type, labelled in the debtor's language and carrying
     * the group total set on the copied row.
     */
    private String getCostCentreGroupRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr,
                                            int invoicePart, int businessUnitSeqNr,
                                            int delToCustSeqNr, int costCentreSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "CG|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        sbuff = sbuff + formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType()) + "|";
        sbuff = sbuff + formatString(getDescription(cri.getInvoiceLine().getInvoiceLineType(),
                cri.getInvoiceLine().getInvoiceHeader().getDebtor().getLanguage()), 40) + "|";
        sbuff = sbuff + formatAmount(cri.getAmount(), false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Cost-centre detail (CD) record: codes, description, delivery scheme code, six per-week
     * quantities, total quantity, price and total amount of one detail key.
     */
    private String getCostCentreDetailRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr,
                                             int delToCustSeqNr, int costCentreSeqNr, double sumQty, double sumAmt, double[] qtyPerWeek) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfInvoicesPerPayBy = 0;
        numberOfRecordsPerPayBy++;

        String sbuff = "CD|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        sbuff = sbuff + formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType()) + "|";
        String hlp = "";
        String sizeCode = "";
        String finishingMethodCode = "";

        InvoiceLine il = cri.getInvoiceLine();
        // Size and finishing-method codes are only available on product lines; other lines leave
        // them empty.
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
            sizeCode = ((InvoiceLineProduct)il).getSizeDefinition() != null ? ((InvoiceLineProduct)il).getSizeDefinition().getCode() : "";
            finishingMethodCode = ((InvoiceLineProduct)il).getFinishingMethod() != null ? ((InvoiceLineProduct)il).getFinishingMethod().getCode() : "";
        }

        sbuff = sbuff + formatString(hlp, 12) + "|";
        sbuff = sbuff + formatString(sizeCode, 12) + "|";
        sbuff = sbuff + formatString(finishingMethodCode, 6) + "|";
        if ((il.getInvoiceLineType().getType() == 12) ||
                (il.getInvoiceLineType().getType() == 6)) {
            hlp = il.getInvoicelineSubTypeDescription();
        } else if (il instanceof InvoiceLineProduct) {
            hlp = getLineDescription(il);
        } else {
            hlp = il.getDescription();
        }
        sbuff = sbuff + formatString(hlp, 100) + "|";
        hlp = "";
        // The delivery scheme code is written only for type 1 product lines with subtype 0.
        if ((il instanceof InvoiceLineProduct) &&
                (il.getInvoiceLineType().getType() == 1) &&
                (il.getInvoiceLineSubType() == 0)) {
            hlp = ((InvoiceLineProduct) il).getDeliverySchemeCode();
        }
        sbuff = sbuff + formatString(hlp, 6) + "|";

        double qty1 = 0;
        double qty2 = 0;
        double qty3 = 0;
        double qty4 = 0;
        double qty5 = 0;
        double qty6 = 0;

        // Direct invoices, and calls without per-week data, get six empty columns. Manual invoices
        // place the whole quantity in the sixth column; other invoices take each column from its
        // slot only when that slot has a year and a week.
        if (!isDirectInvoice(il.getInvoiceHeader()) && qtyPerWeek != null) {
            if (isManualInvoice(il.getInvoiceHeader())) {
                qty6 = sumQty;
            } else {
                if ((year1 > 0) && (week1 > 0) &&
                        (qtyPerWeek.length >= 1)) {
                    qty1 = qtyPerWeek[0];
                }
                if ((year2 > 0) && (week2 > 0) &&
                        (qtyPerWeek.length >= 2)) {
                    qty2 = qtyPerWeek[1];
                }
                if ((year3 > 0) && (week3 > 0) &&
                        (qtyPerWeek.length >= 3)) {
                    qty3 = qtyPerWeek[2];
                }
                if ((year4 > 0) && (week4 > 0) &&
                        (qtyPerWeek.length >= 4)) {
                    qty4 = qtyPerWeek[3];
                }
                if ((year5 > 0) && (week5 > 0) &&
                        (qtyPerWeek.length >= 5)) {
                    qty5 = qtyPerWeek[4];
                }
                if ((year6 > 0) && (week6 > 0) &&
                        (qtyPerWeek.length >= 6)) {
                    qty6 = qtyPerWeek[5];
                }
            }
            sbuff = sbuff + formatQuantity(qty1, false) + "|";
            sbuff = sbuff + formatQuantity(qty2, false) + "|";
            sbuff = sbuff + formatQuantity(qty3, false) + "|";
            sbuff = sbuff + formatQuantity(qty4, false) + "|";
            sbuff = sbuff + formatQuantity(qty5, false) + "|";
            sbuff = sbuff + formatQuantity(qty6, false) + "|";
        } else {
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
        }

        // The total quantity is followed by an empty field, then the price, another empty field
        // and the total amount.
        sbuff = sbuff + formatQuantity(sumQty, false) + "|";
        sbuff = sbuff + "|";
        // A zero price on type 12, 6 or 16 lines prints as an empty field instead of 0.00.
        if ( (((il.getInvoiceLineType().getType() == 12) ||
                (il.getInvoiceLineType().getType() == 6) ||
                (il.getInvoiceLineType().getType() == 16)) &&
                (cri.getInvoiceLine().getPrice() == 0)) ) {
            sbuff = sbuff + formatString("", 8) + "|"; // blank instead of a zero amount
        } else {
            sbuff = sbuff + formatAmount( cri.getInvoiceLine().getPrice() , false) + "|";
        }
        sbuff = sbuff + "|";
        sbuff = sbuff + formatAmount(sumAmt, false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Pay-by trailer (PT) record with the invoice and record counts of the current pay-by list; it
     * counts towards the plant and pay-by totals but not towards any invoice.
     */
    private String getPayByTrailerRecord(int envelopeNr) {
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "PT|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(numberOfInvoicesPerPayBy) + "|";
        sbuff = sbuff + formatNumber(numberOfRecordsPerPayBy);
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Pay-by detail (PD) record for one invoice in a pay-by list. It holds the service employee of
     * the child's customer, the split-up description, the debtor number, the invoice number (of
     * the parent when one is given) and the child's business-unit data and amounts.
     */
    private String getPayByDetailRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr) {
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "PD|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        String hlp = "";
        if (child.getCustomer() != null &&
                child.getCustomer().getServiceEmployee() != null) {
            hlp = child.getCustomer().getServiceEmployee().getName();
        }
        sbuff = sbuff + formatString(hlp, 40) + "|";
        sbuff = sbuff + formatString(child.getSplitUpDesc(), 30) + "|";
        sbuff = sbuff + formatNumber(child.getDebtor().getNumber()) + "|";
        hlp = "";
        if (parent != null) {
            hlp = getFormattedInvoiceNumber(parent);
        } else {
            hlp = getFormattedInvoiceNumber(child);
        }
        sbuff = sbuff + formatString(hlp, 16) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getDivision().getCode(), 6) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getDescription(), 30) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
        sbuff = sbuff + formatAmount(child.getTotalAmountExclVAT(), false) + "|";
        sbuff = sbuff + formatAmount(child.getPayThisAmount(), false);
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getPayByCustomerRecord(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr)
    {
    	numberOfRecordsPerPlant += 1;
    	numberOfRecordsPerPayBy = 1;
    	
    	Date maxDueDate = ih.getPaymentTermsDueDate();
    	Date maxInvoiceDate = ih.getInvoiceDate();
    	Date minStartDate = ih.getStartDate();
    	Date maxEndDate = ih.getEndDate();
    	Date nullDate = ABSDateUtils.getABSMaxDate();
    	double sumTotalAmountExclVat = 0.0;
    	double sumTaxAmount = 0.0;
    	double sumPayThisAmount = 0.0;
    	
    	/* verify dates and amounts that should be added to the payBy recipient record 
    	   (and should reflect only the amounts and dates that belongs to this payBy) */
    	if (allInvoices != null && !allInvoices.isEmpty() && ih.getPayByCustomer() != null)
    	{
    		InvoiceHeader oih = null;
    		Iterator it = allInvoices.iterator();
    		
    		while (it.hasNext())
    		{
    			oih = (InvoiceHeader)it.next();
    			
    			if (oih != null && oih.getPayByCustomer() != null && oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID())
    			{
                    sumTotalAmountExclVat += ABSNumberUtils.round(oih.getTotalAmountExclVAT(), 2);

                    sumTaxAmount += 
                            ABSNumberUtils.round(ABSNumberUtils.round(oih.getPayThisAmount(), 2) - 
                                                 ABSNumberUtils.round(oih.getTotalAmountExclVAT(), 2), 2);

                    sumPayThisAmount += ABSNumberUtils.round(oih.getPayThisAmount(), 2);

        			if (oih.getPaymentTermsDueDate() != null && 
                            ABSDateUtils.compareSQLDates(oih.getPaymentTermsDueDate(), nullDate) != 0
                        && ABSDateUtils.compareSQLDates(oih.getPaymentTermsDueDate(), maxDueDate) > 0)
        			{
        				maxDueDate = oih.getPaymentTermsDueDate();
        			}
        			
        			if (oih.getInvoiceDate() != null && 
                            ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0 
                        && ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0)
        			{
        				maxInvoiceDate = oih.getInvoiceDate();
        			}
        			
        			if (oih.getEndDate() != null && ABSDateUtils.compareSQLDates(oih.getEndDate(), nullDate) != 0
                                && ABSDateUtils.compareSQLDates(oih.getEndDate(), maxEndDate) > 0)
        			{
        				maxEndDate = oih.getEndDate();
        			}
        			
        			if (oih.getStartDate() != null && ABSDateUtils.compareSQLDates(oih.getStartDate(), nullDate) != 0 
                                && ABSDateUtils.compareSQLDates(oih.getStartDate(), minStartDate) < 0)
        			{
        				minStartDate = oih.getStartDate();
        			} 
    			}
    		}
    	}
    	
        String sbuff = "PB|";

        sbuff += formatNumber(this.plantSeqNr) + "|";
        
        sbuff += formatNumber(envelopeNr) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getName(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getExtraname1(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getExtraname2(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getContactPersonName(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(), 30) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(), 30) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getCountry().getCode(), 3)  + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(), 15) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(), 30) + "|";
        
        String hlp = "";
        
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
        {
        	hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
        	hlp = removeCrLF(hlp);
        }
        
        sbuff += formatString(hlp, 40) + "|";
        
        sbuff += formatNumber(ih.getPayByCustomer().getNumber()) + "|";
        
        sbuff += formatDate(maxDueDate) + "|";
        
        sbuff += formatDate(maxInvoiceDate) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";
        
        sbuff += formatAmount(sumTotalAmountExclVat, false) + "|";
        
        sbuff += formatAmount(sumTaxAmount, false) + "|";
        
        sbuff += formatAmount(sumPayThisAmount, false) + "|";
        
        sbuff += formatDate(minStartDate) + "|";
        
        sbuff += formatDate(maxEndDate) + "|";
        
        hlp = "N";
        String hlp2 = "";
        
        if (ih.getPayByCustomer().getPaymentType() == 5 && existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID()))
        {
        	hlp = "Y";
        	
        	if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
            {
        		hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
            }
        }
        
        sbuff += formatString(hlp, 1) + "|";
        
        sbuff += formatString(hlp2, 10) + "|";
        
        hlp = "";
        
        if (ih.getPayByCustomer().getPaymentType() == 5 && acceptGiroFormat == 4)
        {
        	hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber());
        }
        
        sbuff += formatString(hlp, 30) + "|";
        
        hlp = "";
        
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null && 
                            ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)
        {
        	hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();
        }
        
        sbuff += formatString(hlp, 30) + "|";
        
        hlp = "";
        
        if (laundryBank != null)
        	hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        
        sbuff += formatString(hlp, 8);
        
        /* Remarks */
        hlp = "";
        try 
        {
        	if (ih.getPayByCustomer() != null)
        		hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
        }
        catch (Exception ex) 
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        hlp = removeCrLF(hlp);
        sbuff += formatString(hlp, 300) + "|";
        
        hlp = "";
        
        if (ih.getPayByCustomer() != null)
        	hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies()); 
        
        sbuff += hlp;

        sbuff += "\r\n";

        return sbuff;
    }
    
    /**
     * Asks the Accept Giro procedures for the payment fields of this invoice's debtor and amount
     * under the pay-by customer's number. The code line is the second of exactly two results; any
     * other result, or an error, returns null, which formatString writes as an empty field.
     */
    private String computeOCRLineForPayByCustomer(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, long payByCustomerNumber)
	{
		String acceptGiroCodeLine = null;
		
		try
		{
			ArrayList result = acceptGiroReferenceProcedures.fillAcceptGiroFields(ih.getDebtor().getID(), ih.getPayThisAmount(),
																 ih.getDebtor().getNumber(), payByCustomerNumber,
																 ih.getCurrency().getID(), ih.getInvoiceDate());

			if (result != null && result.size() == 2) 
			{
				acceptGiroCodeLine = (String)result.get(1); 
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return acceptGiroCodeLine;
	}
    
    private String getPayByListDetails(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr)
    {
    	ArrayList payByInvoices = new ArrayList();
    	Iterator itp = null;
    	InvoiceHeader oih = null;
    	
    	if (allInvoices != null && ih.getPayByCustomer() != null)
    	{
    		itp = allInvoices.iterator();
    		
    		while (itp.hasNext())
    		{
    			oih = (InvoiceHeader)itp.next();
    			
    			if (oih.getPayByCustomer() != null && oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID())
    			{
    				payByInvoices.add(oih);
    			}
    		}
    	}
    	
    	if (payByInvoices == null || payByInvoices.isEmpty())
    	{
    		return "";
    	}
    	
    	InvoiceHeader child = null;
    	Iterator itc = null;
    	ArrayList childs = null;
    	
    	itp = payByInvoices.iterator();
    	
    	StringBuilder sbuffSB = new StringBuilder(); 
    	
    	while (itp.hasNext())
    	{
    		oih = (InvoiceHeader)itp.next();
    		
    		if (oih.getParentInvoiceHeaderID() == oih.getID())
    		{
	    		childs = null;
	    		
	    		try 
	    		{
	    			childs = pdInvoiceHeader.getAllChildsForPayByDeatilStralforsExport(oih.getParentInvoiceHeaderID());
				} 
	    		catch (Exception ex)
	    		{
	    			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrChildInvoicesPayByDetails") + " (" + res.getString("msgInvID") + " " + oih.getID() + ")");
	    			childs = null;
				}
	    		
	    		if (childs != null && !childs.isEmpty())
	    		{
	    			itc = childs.iterator();
	    			
	    			while (itc.hasNext())
	    			{
	    				child = (InvoiceHeader)itc.next();
	    				sbuffSB.append(getPayByDetailRecord(oih, child, envelopeNr));
	    			}
	    		}
    		}
    		else
    		{
    			sbuffSB.append(getPayByDetailRecord(null, oih, envelopeNr));
    		}
    	}
    	
    	return sbuffSB.toString();
    }
    
    /**
     * First and last week among cost-centre rows, used for the week range of advance invoice
     * lines.
     */
    private int getMinWeek(List data)
    {
    	return getMinMaxWeek(data, true);
    }
    
    private int getMaxWeek(List data)
    {
    	return getMinMaxWeek(data, false);
    } 
    
    /**
     * Compares year*100+week so that years order first. For rows (Y, 50), (Y, 52) and (Y+1, 1) the
     * minimum is week 50 and the maximum week 1 of the next year. Only the week is returned, and
     * empty data gives 0.
     */
    private int getMinMaxWeek(List data, boolean needMin)
    {
    	if (data == null || data.isEmpty())
    	{
    		return 0;
    	}
    	else 
    	{
    		int minYearWeek = 999999;
    		int maxYearWeek = 000000;
    		int yearWeek = 0;
    		int minWeek = 0;
    		int maxWeek = 0;
    		
    		CostCenterReport ccr = null;
    		Iterator it = data.iterator();
    		
    		while (it.hasNext())
    		{
    			ccr = (CostCenterReport)it.next();
    			
    			// On equal year/week keys the first row seen is kept for both the minimum and the
    			// maximum.
    			yearWeek = (ccr.getYear() * 100) + ccr.getWeek();
    			
    			if (yearWeek > maxYearWeek)
    			{
    				maxYearWeek = yearWeek;
    				maxWeek = ccr.getWeek();
    			}
    			
    			if (yearWeek < minYearWeek)
    			{
    				minYearWeek = yearWeek;
    				minWeek = ccr.getWeek();
    			}
    		}
    		
    		if (needMin == true)
    		{
    			return minWeek;
    		}
    		else 
    		{
    			return maxWeek;
    		}
    	}
    }
    
    /**
     * Counts distinct year/week pairs among the rows; repeated pairs count once, and empty or null
     * data gives 0.
     */
    private int getNumberOfWeeks(List data)
    {
    	if (data == null || data.isEmpty())
    	{
    		return 0;
    	}
    	else 
    	{
    		ArrayList weeks = new ArrayList();
    		Integer yearWeek = null;
    		CostCenterReport ccr = null;
    		Iterator it = data.iterator();
    		
    		while (it.hasNext())
    		{
    			ccr = (CostCenterReport)it.next();
    			yearWeek = (ccr.getYear() * 100) + ccr.getWeek();
    			
    			if (!weeks.contains(yearWeek))
    			{
    				weeks.add(yearWeek);
    			}
    		}
    		
    		return weeks.size();
    	}
    }
    
    private String getYearWeekAsString(ArrayList data, int index)
    {
    	int yw = 0;
    	
    	if (data != null && data.size() > index)
    	{
    		yw = (Integer)data.get(index);
    	}
    	
    	String hlp = "";
    	
    	if (yw != 0)
    	{
    		hlp = formatNumber(yw);
    	}
    	
    	return hlp;
    }
    
    private int getCostCenterReportYear(int index, List costReportLines)
    {
    	return getCostCenterReportYearOrWeek(index, costReportLines, 0);
    }
    
    private int getCostCenterReportWeek(int index, List costReportLines)
    {
    	return getCostCenterReportYearOrWeek(index, costReportLines, 1);
    }
    
    /**
     * Walks the rows in list order and counts runs of equal year/week; it returns the year
     * (typeOfNeed 0) or week of the run numbered index. Weeks 10, 10, 11, 12 give week 10 for
     * index 0, 11 for index 1, 12 for index 2 and 0 for index 3. A pair that reappears after a
     * different one counts as a new run.
     */
    private int getCostCenterReportYearOrWeek(int index, List lines, int typeOfNeed)
    {
    	if (lines == null)
    	{
    		return 0;
    	}
    	
    	boolean found = false;
    	
    	Iterator it = lines.iterator();
    	CostCenterReport ccr = null;
    	int cIdx = -1;
    	int prevYear = -1;
    	int prevWeek = -1;
    	
    	while (it.hasNext() && !found)
    	{
    		ccr = (CostCenterReport)it.next();
    		
    		if (prevYear != ccr.getYear() || prevWeek != ccr.getWeek())
    		{
    			cIdx++;
    			prevYear = ccr.getYear();
    			prevWeek = ccr.getWeek();
    		}
    		
    		// Returns as soon as the requested run is reached, so the rest of the list is not
    		// read.
    		if (cIdx == index)
    		{
    			if (typeOfNeed == 0)
    			{
    				return ccr.getYear();
    			}
    			else 
    			{
    				return ccr.getWeek();
    			}
    		}
    	}
    	
    	return 0;
    }
    
    private double getCostCenterReportQuantity(int year, int week, List costReportLines)
    {
    	return getCostCenterReportQuantityOrAmount(year, week, costReportLines, false);
    }
    
    /**
     * Sums the quantity (or amount) of the rows with exactly this year and week. A year or week of
     * 0 marks an empty slot and returns 0 at once.
     */
    private double getCostCenterReportQuantityOrAmount(int year, int week, List costReportLines, boolean needAmount)
    {
    	if (costReportLines == null || costReportLines.isEmpty())
    	{
    		return 0.0;
    	}
    	
    	if (year == 0 || week == 0)
    	{
    		return 0.0;
    	}
    	
    	Iterator it = costReportLines.iterator();
    	CostCenterReport ccr = null;
    	double qty = 0.0;
    	
    	while (it.hasNext())
    	{
    		ccr = (CostCenterReport)it.next();
    		if (ccr.getYear() == year && ccr.getWeek() == week)
    		{
    			qty += needAmount ? ccr.getAmount() : ccr.getQuantity();
    		}
    	}
    	
    	return qty;
    }
    
    /**
     * Line description followed by the localized size and finishing-method descriptions, each
     * after a comma; blank or "-" descriptions are skipped. A null line description starts as
     * empty text.
     */
    private String getLineDescription(InvoiceLine il)
    {
    	String hlp = il.getDescription();
    	if (hlp == null)
    	{
    		hlp = "";
    	}
    	
    	if (il instanceof InvoiceLineProduct ilp)
    	{
    		String hlp2 = getDescription(ilp.getSizeDefinition(), ilp.getInvoiceHeader().getDebtor().getLanguage());
    		
    		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
    		{
    			hlp = hlp + ", " + hlp2;
    		}
    		
    		hlp2 = getDescription(ilp.getFinishingMethod(), ilp.getInvoiceHeader().getDebtor().getLanguage());
    		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
    		{
    			hlp = hlp + ", " + hlp2;
    		}
    	}    			
    	
    	return hlp;
    }
    
    /**
     * The custom description wins over the product's localized one when it is not blank; size and
     * finishing method are appended after a comma under the same rules as for invoice lines.
     */
    private String getPackingNoteLineDescription(PackingNoteLine pnl, Language lang)
    {
    	String hlp = pnl.getCustomDesc();
    	if (hlp == null || "".equals(hlp.trim()))
    	{
    		hlp = getDescription(pnl.getProduct(), lang);
    	}
    	
    	String hlp2 = getDescription(pnl.getSizeDefinition(), lang);
		
		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
		{
			hlp = hlp + ", " + hlp2;
		}
		
		hlp2 = getDescription(pnl.getFinishingMethod(), lang);
		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
		{
			hlp = hlp + ", " + hlp2;
		}
		
		return hlp;
    }
    
    /**
     * General invoice remark, fetched only while today lies within the plant's remark window: from
     * the start date inclusive to the end date exclusive, where a null end date means open-ended.
     * This check uses today's date rather than the run date. Line breaks are removed, and errors
     * give an empty remark.
     */
    private String getInvoiceRemark(InvoiceHeader ih)
    {
    	String remark = "";
    	
		// get description from general remark for this invoice header
		Date currentDate = Date.valueOf(LocalDate.now());
    	Date minDate = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkStartDate();
    	Date maxDate = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkEndDate();
    	
    	if (maxDate == null)
    	{
    		maxDate = ABSDateUtils.getABSMaxDate();
    	}
    	
    	if (ABSDateUtils.compareSQLDates(minDate, currentDate) <= 0   
                && ABSDateUtils.compareSQLDates(currentDate, maxDate) < 0)
		{
    		try
    		{
    			remark = pdInvoiceHeader.getGeneralInvoiceRemark(ih.getID());
    		}
    		catch (Exception ex)
    		{
    			ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		}
		}
    	
    	return removeCrLF(remark);
    }
    
    /**
     * Description in the given language, or empty text when the object, its translation or the
     * text is missing, so callers never receive null.
     */
    private String getDescription(PersistentObjectDesc obj, Language lang)
	{
		if (obj == null)
		{
			return "";
		}
		
		if (obj.getDescription(lang) != null && obj.getDescription(lang).getDescription() != null)
		{
			return obj.getDescription(lang).getDescription();
		}
		else
		{
			return "";
		}
	}
    
    /**
     * Turns a bank's internal ID code into a plain number. Spaces are removed, "12 34" becomes
     * 1234 and leading zeros disappear ("0012" gives 12). Blank, non-numeric or negative codes
     * give empty text.
     */
    private String getFormattedCreditorNumber(String internalIdCode)
	{
    	if (internalIdCode == null || "".equals(internalIdCode.trim()))
    	{
    		return "";
    	}
    	
    	String hlp = removeSpaces(internalIdCode);
    	long nr = 0;
    	
    	try
    	{
    		nr = Long.parseLong(hlp);
    		hlp = formatNumber(nr);
    		return hlp;
    	}
    	catch (NumberFormatException nfe)
    	{
    		nr = 0;
    		return "";
    	}
	}
    
    /**
     * Formatted number of an invoice that is not a child billed in advance: number, dash and the
     * three-letter type string.
     */
    public static String getFormattedInvoiceNumber(InvoiceHeader ih)
    {
    	return getFormattedInvoiceNumber(ih, false);
    }
    
    protected static String getFormattedInvoiceNumber(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
    	return getFormattedInvoiceNumber(ih, getInvoiceTypeStr(ih, isChildInvoiceInAdvance));
	}
    
    /**
     * The number is printed in full with its type appended, for example 1234-BEU.
     */
    private static String getFormattedInvoiceNumber(InvoiceHeader ih, String invoiceType)
	{
    	String hlp = getNumberFormatted(ih.getInvoiceNumber(), false);
    	return hlp + "-" + invoiceType;
	}
    
    /**
     * Prints the number without grouping; negative numbers come out as empty text.
     */
    private static String getNumberFormatted(long number, boolean noDash)
	{
    	String hlp = formatNumber(number).trim();
    	if (noDash == true && hlp.length() > 3)
    	{
    		hlp = hlp.substring(0, 3) + "-" + hlp.substring(3, hlp.length());
    	}
    	return hlp;
	}
    
    /**
     * Builds the three-letter type string. The first letter is D for a direct invoice, A for
     * advance billing (of the invoice or a child) and B otherwise. The second is E when the
     * invoice has no parent (ID below 0), F for a consolidated parent with layout 2 and K
     * otherwise. The third comes from the frequency number. A standalone, non-advance invoice with
     * frequency 10 gives BEU.
     */
    private static String getInvoiceTypeStr(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
    	String type = "";
    	if (isDirectInvoice(ih))
    	{
    		type = "D";
    	}
    	else if (isInvoiceInAdvance(ih) || isChildInvoiceInAdvance)
    	{
    		type = "A";
    	}
    	else 
    	{
    		type = "B";
    	}
    	
    	String layout = "";
    	if (ih.getParentInvoiceHeaderID() < 0)
    	{
    		layout = "E";
    	}
    	else if (ih.getParentInvoiceHeaderID() == ih.getID() 
    			 && ih.getFormLayoutCode() != null && "2".equals(ih.getFormLayoutCode()) )
    	{
    		layout = "F";
    	}
    	else 
    	{
			layout = "K";
		}
    	
    	String frqPeriod = "";
    	// The frequency numbers are grouped into letters; one group maps to a non-ASCII letter, so
    	// its output depends on the charset, and numbers not listed give a space.
    	int frqNr = ih.getInvoiceFrequency().getInvoiceFrequencyNumber();
    	
    	switch (frqNr)
    	{
    		case 0:
    		case 200:
    		{
    			frqPeriod = "D";
    			break;
    		}
    		case 10:
    		case 20:
    		case 30:
    		case 40:
    		case 45:
    		{
    			frqPeriod = "U";
    			break;
    		}
    		case 60:
    		case 130:
    		{
    			frqPeriod = "K";
    			break;
    		}
    		case 70:
    		case 160:
    		{
    			frqPeriod = "H";
    			break;
    		}
    		case 80:
    		case 170:
    		{
    			frqPeriod = "\u00c5";
    			break;
    		}
    		case 110:
    		case 140:
    		{
    			frqPeriod = "M";
    			break;
    		}
    		default: frqPeriod = " ";
    	}
    	
    	return type + layout + frqPeriod;
	}
    
    /**
     * True only for a consolidated parent, which is its own parent, whose form layout code is 2.
     */
    private boolean isConsolidateLayout2(InvoiceHeader ih)
    {
    	return (ih != null && ih.getParentInvoiceHeaderID() == ih.getID() 
    				       && ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode()));
    }

    /**
     * Frequency number 200 marks manual invoices: their header leaves the week columns empty and
     * their CD records put the whole quantity in the last week column.
     */
    private boolean isManualInvoice(InvoiceHeader ih)
	{
    	return ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 200;
	}
    
    /**
     * Frequency number 0 marks direct invoices, which get type letter D, no week columns and no
     * appendixes.
     */
    private static boolean isDirectInvoice(InvoiceHeader ih)
	{
    	return ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 0;
	}
    
    /**
     * Asks whether any child of the header's parent is billed in advance; a lookup error is logged
     * and treated as no.
     */
    private boolean isChildInvoiceInAdvance(InvoiceHeader ih)
   	{
       	try 
       	{
			return pdInvoiceHeader.hasChildInvoiceInAdvance(ih.getParentInvoiceHeaderID()) > 0;
		} 
       	catch (Exception e) 
       	{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
   	}
    
    /**
     * An invoice counts as billed in advance whenever it has a next-period start date.
     */
    private static boolean isInvoiceInAdvance(InvoiceHeader ih)
   	{
       	return ih.getNextPeriodStartDate() != null;
   	}
    
    private boolean isLineInAdvance(InvoiceLine il)
    {
    	return isInvoiceInAdvance(il.getInvoiceHeader())
    			&& il.getInvoiceLineType().getType() == 1
    			&& il.getInvoiceLineSubType() == 7L;
    }
    
    /**
     * Day-month-year without separators; a null date gives empty text, because formatString
     * without a filler does not pad.
     */
    private String formatDate(Date inDate)
    {
        if (inDate == null)
        {
            return formatString("", 8);
        }
        
        return dateFormat.format(inDate);
    }
    
    private String formatString(String str, int strLen, boolean rightAlign)
    {
        return formatString(str, strLen, rightAlign, '\0');
    }

    /**
     * Pads to strLen with the filler, on the left when right-aligned and on the right otherwise,
     * after trimming the text. With the '\0' filler, which all two-argument calls use, the text is
     * returned unchanged, apart from null becoming empty, so the widths given in those calls do
     * not affect the output.
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler)
    {
        String hlp = str;

        if (hlp == null)
                hlp = "";

        if (filler != '\0')
        {
            if (rightAlign == true)
                hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, filler);
            else
                hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, filler);
        }

        return hlp;
    }
    
  private String formatString(String str, int strLen) {
    return formatString(str, strLen, false, (char)0);
  }
  
  private String formatString(String str, int strLen, char filler) {
    return formatString(str, strLen, false, filler);
  }
  
  /**
   * Plain decimal text of a number; negative values such as the -1 used for missing IDs become
   * empty text.
   */
  public static String formatNumber(long nr) {
    String hlp = String.valueOf(nr);
    if (nr < 0) hlp = "";
    hlp = hlp.trim();
    return hlp;
  }
  
  /**
   * Two decimals in the default locale, with a comma separator turned into a dot, so 1234.5 always
   * comes out as 1234.50. The flag returns empty text for zero; every caller here passes false.
   */
  private String formatAmount(double amount, boolean ifZeroReturnSpaces) {
    String hlp ="";

    if ((amount == 0) && (ifZeroReturnSpaces)) {
      hlp = "";
    }
    else {
      hlp = this.numberFormatAmount.format(amount);
    }
    if (hlp.indexOf(",") >= 0) {
      hlp = hlp.replace(",", ".");
    };

    return hlp;
  }
  
  /**
   * Whole numbers without grouping; NumberFormat rounds half to even, so 2.5 gives 2 and 3.5 gives
   * 4.
   */
  private String formatQuantity(double qty, boolean ifZeroReturnSpaces) {
    String hlp ="";

    if ((qty == 0) && (ifZeroReturnSpaces)) {
      hlp = "";
    }
    else {
      hlp = this.nf0.format(qty);
    }
    return hlp;
  }
  
  /**
   * Strips every CR and LF so that free text cannot break a record across lines; null gives empty
   * text.
   */
  private String removeCrLF(String input) {
    String sbuf="";
    if (input == null) return "";
    
    sbuf = input.replace("\n", "");
    sbuf = sbuf.replace("\r", "");
    sbuf = sbuf.replace("\r\n", "");
    return sbuf;
  }
  
  /**
   * Removes plain spaces only; tabs and other whitespace stay.
   */
  private String removeSpaces(String input) {
    String sbuf="";
    if (input == null) return "";
    
    sbuf = input.replace(" ", "");
    return sbuf;
  }
    

  /**
   * Writes a line to the log when there is one; write errors are logged elsewhere and never stop
   * the export.
   */
  protected void showMessage(FileWriter fw, String message) {
      if (fw != null) {
          try {
              this.addToLog(fw, message);
          } catch (IOException ex) {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
          }
      }
  }
  
  /**
   * Every log message ends with CR LF, matching the line ends of the export file.
   */
  protected void addToLog(FileWriter fw, String message) throws IOException {
      fw.write(message + "\r\n");
  }
  
  /**
   * Log name: the given prefix, the current day and time down to minutes, and .txt. The file goes
   * to the configured log folder, or to a relative fallback folder when none is set, and the
   * folder is created if missing.
   */
  protected File createLogFile(String fileName) {
      Calendar cal = ABSCalendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy'_'HH'h'mm");
      String logMask;
      logMask = sdf.format(cal.getTime());
      fileName = fileName + "_" + logMask + ".txt";
      String folder = null;
      if (ABSFolders.getInstance().getLogFolder().length() > 0) {
          folder = ABSFolders.getInstance().getLogFolder();
      } else {
          folder = "STRALFORS";
      }
      HelperTools.makeFolder(folder);
      return new File(folder, fileName);
  }
  
/**
 * Closing errors are logged and swallowed, because this runs in the finally block of
 * exportInvoices.
 */
private void closeLog(FileWriter fw) {
      try {
          if (fw != null) {
              fw.close();
          }
      } catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToStralfors"));
      }
  }

/**
 * Orders garment-charge rows by the customer's default business unit, then the customer, because
 * exportGarmCharges groups on exactly these two keys. Emblem rows then order by customer number,
 * department, distribution point, wearer, product and size; all other rows by year, week,
 * department and wearer, plus type-specific code tie-breakers.
 */
private static class MyComparator implements Comparator<IGarmentChargesAppxRptStralfors>, Serializable {
    public int compare(IGarmentChargesAppxRptStralfors obj1, IGarmentChargesAppxRptStralfors obj2) {
        long type1 = -1, type2 = -1;
        int compValue = 0;
        type1 = obj1.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        type2 = obj2.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        compValue = compareNumbers(type1, type2);
        if (compValue != 0) return compValue;
        type1 = obj1.getInvoiceHeader().getCustomer().getID();
        type2 = obj2.getInvoiceHeader().getCustomer().getID();
        compValue = compareNumbers(type1, type2);
        if (compValue != 0) return compValue;
        // The year/week/department/wearer branch applies to every row type except emblems, which
        // use their own order instead.
        if (!(obj1 instanceof VEmblemHistory)) {
            int integ1 = obj1.getYear();
            int integ2 = obj2.getYear();
            compValue = compareNumbers(integ1, integ2);
            if (compValue != 0) return compValue;
            integ1 = obj1.getWeek();
            integ2 = obj2.getWeek();
            compValue = compareNumbers(integ1, integ2);
            if (compValue != 0) return compValue;
            type1 = obj1.getDepartmentNumber();
            type2 = obj2.getDepartmentNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = obj1.getWearerNumber();
            type2 = obj2.getWearerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
        } else {
            type1 = ((VEmblemHistory)obj1).getCustomerNumber();
            type2 = ((VEmblemHistory)obj2).getCustomerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = ((VEmblemHistory)obj1).getDepartmentNumber();
            type2 = ((VEmblemHistory)obj2).getDepartmentNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = ((VEmblemHistory)obj1).getDistribPointNumber();
            type2 = ((VEmblemHistory)obj2).getDistribPointNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = obj1.getWearerNumber();
            type2 = obj2.getWearerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VEmblemHistory)obj1).getProductCode(), ((VEmblemHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VEmblemHistory)obj1).getSizeCode(), ((VEmblemHistory)obj2).getSizeCode());
            if (compValue != 0) return compValue;
        }
        // The tie-breakers check the type of the first row only; both lists being sorted are of
        // one type, so the second row has the same type.
        if (obj1 instanceof VIssueHistory) {
            compValue = ABSStringUtils.compareStrings(((VIssueHistory)obj1).getProductCode(), ((VIssueHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
        }
        if (obj1 instanceof VRepairHistory) {
            compValue = ABSStringUtils.compareStrings(((VRepairHistory)obj1).getRepairCode(), ((VRepairHistory)obj2).getRepairCode());
            if (compValue != 0) return compValue;
        }
        if (obj1 instanceof VGarmentSalesHistory) {
            compValue = ABSStringUtils.compareStrings(((VGarmentSalesHistory)obj1).getProductCode(), ((VGarmentSalesHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VGarmentSalesHistory)obj1).getSizeCode(), ((VGarmentSalesHistory)obj2).getSizeCode());
            if (compValue != 0) return compValue;
        }
        return compValue;
    }

    /**
     * Compares as numbers instead of subtracting, so large long IDs cannot overflow into the wrong
     * sign.
     */
    private int compareNumbers(long n1, long n2) {
        if (n1 == n2) return 0;
        if (n1 < n2) {
            return -1;
        }
        return 1;
    }
}

    /**
     * Merges runs of neighbouring sales rows that are equal in product, department and wearer into
     * the last row of each run, which receives the summed quantity and amount. Rows with
     * quantities 1, 2, 1 and amounts 10, 20, 10 become one row with 4 and 40. The input rows are
     * modified, and null input returns null.
     */
    private ArrayList groupSalesLines(ArrayList salesLines) {
        if (salesLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = salesLines.iterator();
        VGarmentSalesHistory salesHist = null;
        VGarmentSalesHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VGarmentSalesHistory)it.next();
            // The first row is compared with null and, with no previous row, writes nothing; later
            // differences flush the finished run before the new row is added to the sums.
            if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                if (prev != null) {
                    prev.setQuantity(qty);
                    prev.setAmount(amount);
                    sorted.add(prev);
                    qty = 0;
                    amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Same merge for issue rows: quantity and preparation charge are summed per run of equal
     * product, department and wearer, and the last row of each run carries the sums.
     */
    private ArrayList groupPrepChargeLines(ArrayList prepChargeLines) {
        if (prepChargeLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = prepChargeLines.iterator();
        VIssueHistory salesHist = null;
        VIssueHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VIssueHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setQuantity(qty);
                prev.setPrepCharge(amount);
                sorted.add(prev);
                qty = 0;
                amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getPrepCharge();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setPrepCharge(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Same merge for emblem rows, with quantity and amount summed per run of equal product,
     * department and wearer.
     */
    private ArrayList groupEmblemLines(ArrayList emblemLines) {
        if (emblemLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = emblemLines.iterator();
        VEmblemHistory salesHist = null;
        VEmblemHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VEmblemHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setQuantity(qty);
                prev.setAmount(amount);
                sorted.add(prev);
                qty = 0;
                amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Merge for repair rows keyed by repair, department and wearer: quantity, minutes and amount
     * are summed, so the minutes in the RP record cover the whole run.
     */
    private ArrayList groupRepairLines(ArrayList repairLines) {
        if (repairLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = repairLines.iterator();
        VRepairHistory salesHist = null;
        VRepairHistory prev = null;
        double minutes = 0;
        double amount = 0;
        int quantity = 0;
        while (it.hasNext()) {
            salesHist = (VRepairHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsRepairDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setMinutes(minutes);
                prev.setAmount(amount);
                prev.setQuantity(quantity);
                sorted.add(prev);
                minutes = 0;
                amount = 0;
                quantity = 0;
                }
            }
            quantity += salesHist.getQuantity();
            minutes += salesHist.getMinutes();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(quantity);
            prev.setMinutes(minutes);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
   
    /**
     * Pay-by customer (PB) record from the DTO list. It sums, over the DTOs linked to this pay-by
     * customer, the amount excluding VAT, the tax (amount to pay minus amount excluding VAT) and
     * the amount to pay, each rounded to two places. It also finds the latest due, invoice and end
     * dates and the earliest start date. It resets the pay-by record count to 1.
     */
    private String getPayByCustomerRecordDTO(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr) {
    numberOfRecordsPerPlant += 1L;  
    numberOfRecordsPerPayBy = 1L;
    Date maxDueDate = ih.getPaymentTermsDueDate();
    Date maxInvoiceDate = ih.getInvoiceDate();
    Date minStartDate = ih.getStartDate();
    Date maxEndDate = ih.getEndDate();
    Date nullDate = ABSDateUtils.getABSMaxDate();
    double sumTotalAmountExclVat = 0;
    double sumTaxAmount = 0;
    double sumPayThisAmount = 0;
    
    // Without a list or a pay-by customer, the dates and zero sums come from the current header
    // alone.
    if ((allInvoices==null) || (allInvoices.isEmpty()) || (ih.getPayByCustomer() == null)) {
      // no related invoices to sum up
    } else {
      //searching for the related childs
      DTOInvoiceHeaderForExportStralfors oih = null;
      Iterator it = allInvoices.iterator();

      while (it.hasNext()) {
        oih = (DTOInvoiceHeaderForExportStralfors)it.next();
        // Example: two linked invoices with 100.00/125.00 and 50.00/62.50 give 150.00 excluding
        // VAT, 37.50 tax and 187.50 to pay.
        if ((oih != null) && (oih.getPaybycustomer_link_id() > 0) && (oih.getPaybycustomer_link_id() == ih.getPayByCustomer().getID())) {
          sumTotalAmountExclVat += ABSNumberUtils.round(oih.getTotalamountexclvat(), 2);
          sumTaxAmount += ABSNumberUtils.round(ABSNumberUtils.round(oih.getPaythisamount(), 2) - ABSNumberUtils.round(oih.getTotalamountexclvat(), 2), 2);
          sumPayThisAmount += ABSNumberUtils.round(oih.getPaythisamount(), 2);
          // Dates equal to the system's maximum date stand for "no date" and are ignored. The
          // search starts from the current header's own dates, so these are always included.
          if ((oih.getPaymenttermsduedate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getPaymenttermsduedate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getPaymenttermsduedate(), maxDueDate) > 0)) {
            maxDueDate = oih.getPaymenttermsduedate();
          }
          if ((oih.getInvoiceDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0)) {
            maxInvoiceDate = oih.getInvoiceDate();
          }
          if ((oih.getEndDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getEndDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getEndDate(), maxEndDate) > 0)) {
            maxEndDate = oih.getEndDate();
          }
          if ((oih.getStartDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getStartDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getStartDate(), minStartDate) < 0)) {
            minStartDate = oih.getStartDate();
          }
        }
      }
    } 
    
        // The record starts with the plant and envelope numbers, followed by the pay-by customer's
        // names, contact person and invoice address.
        String sbuff = "PB|";
        sbuff += formatNumber( plantSeqNr ) + "|";
        sbuff += formatNumber( envelopeNr ) + "|";
        sbuff += formatString( ih.getPayByCustomer().getName(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getExtraname1(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getExtraname2(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getContactPersonName(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getStreet(), 30) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getStreet2(), 30) + "|";
        sbuff += formatString( ih.getPayByCustomer().getCountry().getCode(), 3) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getZipCode(), 15) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getCity(), 30) + "|";
        String hlp = "";
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null) {
            hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
            hlp = removeCrLF( hlp );
        }
        sbuff += formatString( hlp , 40) + "|";
        sbuff += formatNumber( ih.getPayByCustomer().getNumber() ) + "|";
        sbuff += formatDate( maxDueDate ) + "|";
        sbuff += formatDate( maxInvoiceDate ) + "|";
        sbuff += formatString( ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";
       
        sbuff += formatAmount( sumTotalAmountExclVat, false ) + "|";
        sbuff += formatAmount( sumTaxAmount, false ) + "|"; 
        sbuff += formatAmount( sumPayThisAmount, false ) + "|"; 

        sbuff += formatDate( minStartDate ) + "|";
        sbuff += formatDate( maxEndDate ) + "|";
        // The Accept Giro flag is Y only for payment type 5 with an Accept Giro appendix for the
        // pay-by customer; in that case the pay-by customer's bank account is added.
        hlp = "N"; String hlp2 = "";
        if ((ih.getPayByCustomer().getPaymentType() == 5) && existsAcceptGiroAppendixDefined( ih.getPayByCustomer().getID() )) {
            hlp = "Y";
            if (ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
            }
        }
        sbuff += formatString( hlp, 1 ) + "|";
        sbuff += formatString( hlp2, 10 ) + "|";
        hlp = ""; 
        // The code line is computed only for payment type 5 under format 4, and it uses the
        // current invoice's amount and date.
        if ((ih.getPayByCustomer().getPaymentType() == 5) && (acceptGiroFormat == 4)) {
            hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber()  ); 
        }
        sbuff += formatString( hlp, 30 ) + "|";
        hlp = ""; 
        if ((ih.getPayByCustomer().getCustomerBillingInfo() != null) && (ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)) {
            hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();
        }
        sbuff += formatString( hlp, 30 ) + "|";
        hlp = ""; 
        // The creditor number comes from the bank looked up for the current debtor in
        // exportInvoices.
        if (laundryBank != null) hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        sbuff += formatString( hlp, 8 ) + "|";
        hlp = "";
        // The billing comment of the pay-by customer; errors are logged and leave the field empty.
        try {
          if (ih.getPayByCustomer() != null) hlp = pdCustomerBillingComment.getDescriptionForStralfors( ih.getPayByCustomer().getID() );
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        hlp = removeCrLF( hlp );
        sbuff += formatString( hlp, 300 ) + "|";
        hlp = "";
        if (ih.getPayByCustomer() != null) {
          hlp = formatNumber( ih.getPayByCustomer().getInvoiceCopies() );
        }
        sbuff += hlp;
        return (sbuff + "\r\n");
    }

    /**
     * Builds the PD rows of a pay-by list: one row per DTO that belongs to this pay-by customer,
     * each converted to a header first. Any error is logged and returns empty text, dropping the
     * whole list.
     */
    private String getPayByListDetailsDTO(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr) throws ServerArchipelException {
        ArrayList payByInvoices = new ArrayList();
        Iterator itp = null;
        DTOInvoiceHeaderForExportStralfors oih = null;
        String sbuff = "";
    try {
    if ((allInvoices == null) || (ih.getPayByCustomer() == null)) {
      // no invoices to collect
    } else {
      itp = allInvoices.iterator();

      while (itp.hasNext()) {
         oih = (DTOInvoiceHeaderForExportStralfors)itp.next();
         // Only positive customer IDs can match, so DTOs without a pay-by customer are never
         // listed.
         if ((oih.getPayBycbicustomer_id() > 0) && (oih.getPayBycbicustomer_id() == ih.getPayByCustomer().getID())) {
           payByInvoices.add(oih);    
         }
      }  //payByInvoices contructed
    }
     
    // With no matching DTOs the result is empty text, and no PD records are written.
    if ((payByInvoices == null) || (payByInvoices.isEmpty())) {
      return sbuff;  //nothing  
    } else {
        InvoiceHeader child = null;
        Iterator itc = null;
        ArrayList childs = null;

        //contruct the invoices per paybycustomer
        itp = payByInvoices.iterator();
        StringBuilder sbuffSB = new StringBuilder();
        while (itp.hasNext()) {
            oih = (DTOInvoiceHeaderForExportStralfors) itp.next();
            // Each DTO is converted on its own and written without a parent, so every listed
            // invoice shows its own invoice number.
            InvoiceHeader oihIH = pdInvoiceHeader.fromDTOToInvoiceHeader(oih);
            sbuffSB.append(getPayByDetailRecord( null , oihIH, envelopeNr));  //each invoice a new payby detail record                                                                                             
        }
        sbuff += sbuffSB.toString();
    }
    } catch (Exception e) {
        // The error goes to the full exception handler instead of the log-only one, but the export
        // still goes on with an empty list.
        ExceptionHandlerServer.handle(e);
    }
    return sbuff;
    }
}

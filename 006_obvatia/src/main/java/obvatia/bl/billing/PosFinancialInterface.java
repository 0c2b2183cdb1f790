/*
 * Writes one semicolon-separated export file per run, covering customers, invoices, purchase
 * orders, stock receipts or daily invoices as chosen by an EXPORT_* code, plus a fixed-width text
 * log showing every record and its status. export() is the entry point: it reads plant settings
 * (charset, debug level, target directory), opens the log and the output file, and hands the
 * writer and the shared NumberFormat and SimpleDateFormat instances to one export method. Each
 * export method loads pending records through the pd* fields, checks and cleans them with format,
 * formatCSV and formatString, writes the valid records and logs totals. The customer, invoice and
 * purchase-order exports also pass what they wrote to update methods on those objects. After the
 * dispatch export() commits the transaction, closes the streams, deletes an output file left
 * empty, and throws if the purchase-order export cleared the shared success flag.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Service;

/**
 *
 * <p>Title: POS_Interface</p>
 *
 */
@Service
public class PosFinancialInterface implements MethodObject {
    /**
     * CRLF ends every log line and every output record except those in exportInvoices. CR and LF
     * are also stripped from text fields by removeCrLF so that a value cannot break a record
     * across lines.
     */
    private static final String CRLF = "\r\n";
    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String SPACE = " ";
    private static final String DASH = "-";

    /**
     * Filler character for the dashed separator lines in the log, whose width is the sum of a
     * report's column widths.
     */
    private static final char DASH_CH = '-';
    /**
     * Field separator of the output records; format() deletes it and formatCSV() turns it into a
     * comma, so text values cannot shift the fields. exportPurchaseOrders also uses it and
     * DOUBLEQUOTES to reject remarks.
     */
    private static final String SEMICOLON = ";";
    private static final String DOUBLEQUOTES = "\"";
    /**
     * Export codes passed to export(); each one picks the file prefix, the log-name suffix and the
     * export method, and is also given to getARTransactionType together with "C" or "D".
     * IMPORT_PAYMENTS is only used here to name a log file.
     */
    public static final int EXPORT_TYPE_CUSTOMERS = 1;
    public static final int EXPORT_TYPE_INVOICES = 2;
    public static final int EXPORT_TYPE_PURCHASEORDERS = 3;
    public static final int EXPORT_TYPE_RECEIPTS = 4;
    public static final int EXPORT_INVDAILY = 5;
    public static final int IMPORT_PAYMENTS = 6;

    /**
     * Amounts are rounded with ABSNumberUtils.round and printed by nfAmount with exactly this many
     * decimals.
     */
    private static final int MAX_NUMBER_OF_DECIMALS = 2;
    /**
     * Largest customer number that fits the seven-character zero-padded number field;
     * isCustomerNumberLengthValid rejects anything above it.
     */
    private static final int MAX_CUSTOMER_NUMBER = 9999999;

    /**
     * Objects from the dal package through which the export methods load pending records and
     * report exported ones; export() also loads the plant through pdPlant before reading settings.
     */
    private PDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;
    private PDPlant pdPlant;
    private PDCustomer pdCustomer;

    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDPurchaseOrderLine pdPurchaseOrderLine;

    private PDReceiveInStockHistory pdReceiveInStockHistory;
    private PDARTransactionType pdARTransactionType;
    private PDSysUserProfile pdSysUserProfile;
	private PDWorkOrder pdWorkOrder;
    /**
     * export() prints the looked-up AR transaction type IDs only when the DEBUG_LEVEL setting is
     * greater than this value.
     */
    private static final int SHOWMSG_DEBUG_LEVEL = 2;

    /**
     * Day-month-four-digit-year pattern with dashes, used with DateTimeFormatter for the invoice
     * date in the daily CSV records and their log rows.
     */
    private static final String DATE_TIME_FORMATTER_PATTERN = "dd-MM-yyyy";

    //Constructor
    public PosFinancialInterface() {

	}

    /**
     *  export
     *
     * @param exportType int
     * @param plant Plant
     * @throws ServerArchipelException
     */
    public void export(int exportType, Plant plant) throws ServerArchipelException {
        // The streams and the output file are declared outside the try so the finally block can
        // close them and delete an output file left empty.
        FileWriter logProcessing = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        File directory = null;
        String printFileName = "";
        File file = null;

        // Every log text and status comes from this bundle, chosen by the code of the current
        // language.
        ABSResourceBundle res = ABSResourceBundle.getBundle("PosFinancialInterface_Res",
                                                        ABSStringUtils.getLocale(getCurrentLanguage().getCode()));

        // No locale is passed, so the month abbreviation follows the JVM default locale; this
        // instance is shared by the customer, invoice, purchase-order and receipt exports.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

        // Whole-number format without grouping, so 1234567 prints as "1234567"; used for customer,
        // invoice, PO and line numbers and districts in both records and log rows.
        NumberFormat nf0 = NumberFormat.getInstance(); // For Whole integers
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false); // Don't use grouping

        // Amount format with exactly two decimals and no grouping, so 12.5 prints as "12.50"; its
        // decimal separator comes from the default locale.
        NumberFormat nfAmount = NumberFormat.getInstance(); // For Amounts
        nfAmount.setMinimumFractionDigits(MAX_NUMBER_OF_DECIMALS);
        nfAmount.setMaximumFractionDigits(MAX_NUMBER_OF_DECIMALS);
        nfAmount.setGroupingUsed(false);

        // Loads the plant's details before its settings are read below.
        pdPlant.loadInfo(plant);

        // A failed EXPORTCHARSET lookup is only logged; code 0 is then passed to
        // getCharsetForSystemSetting.
        int chset = 0;
        try{
            chset = getIntSettingValue(plant, "EXPORTCHARSET");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
            chset = 0;
        }

        // A failed DEBUG_LEVEL lookup leaves the level at 0, which keeps the debug output below
        // switched off.
        int debugLevel;
        try{
            debugLevel = getIntSettingValue(plant, "DEBUG_LEVEL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " DEBUG_LEVEL");
            debugLevel = 0;
        }

        // Four AR transaction types, fetched by type letter and export code; within this method
        // they are only printed in debug mode.
        ARTransactionType credit5 = pdARTransactionType.getARTransactionType("C", EXPORT_INVDAILY);
        ARTransactionType credit2 = pdARTransactionType.getARTransactionType("C", EXPORT_TYPE_INVOICES);
        ARTransactionType debit1 = pdARTransactionType.getARTransactionType("D", EXPORT_TYPE_CUSTOMERS);
        ARTransactionType debit2 = pdARTransactionType.getARTransactionType("D", EXPORT_TYPE_INVOICES);

        // Console output only when the plant's DEBUG_LEVEL is above SHOWMSG_DEBUG_LEVEL (2).
        if (debugLevel > SHOWMSG_DEBUG_LEVEL) {
            System.out.println("CREDIT2 = " + credit2.getID() + ", CREDIT5 = " + credit5.getID());
            System.out.println("DEBIT1 = " + debit1.getID() + ", DEBIT2 = " + debit2.getID());
        }

        // The output file is encoded in this charset. Charset.forName throws an unchecked
        // exception for an unknown or unsupported name, which the IOException catch below does not
        // handle.
        String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
        final Charset asciiCharset = Charset.forName(charsetName);

        // Mutable flag handed to exportPurchaseOrders, which is the only export method that can
        // clear it; it is read after cleanup to decide whether export() throws.
        final AtomicBoolean success = new AtomicBoolean(true);

        try{
            //Log File
            File logF = createLogFile("PosFinancialInterface", exportType);
            // The log file is opened in append mode when it already exists, so runs of the same
            // export type within the same minute share one log.
            logProcessing = new FileEncodingWriter(logF, logF.exists());
            String dirPath = "";
            // The daily export reads its directory from FINEXPDIRDAILYSYSTEM and all other types
            // from FINEXPORTDIRECTORY; a failed lookup becomes null.
            try{
                if (exportType == EXPORT_INVDAILY) {
                    dirPath = getStringSettingValue(plant, "FINEXPDIRDAILYSYSTEM");
                } else {
                    dirPath = getStringSettingValue(plant, "FINEXPORTDIRECTORY");
                }
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " FINEXPORTDIRECTORY  OR FINEXPDIRDAILYSYSTEM");
                dirPath = null;
            }

            // With no directory the run stops here. The output file is still null, so the finally
            // block deletes nothing, and success is still true, so nothing is thrown.
            if(dirPath == null|| "".equals(dirPath.trim())){
                showMessage(logProcessing, res.getString("msgNoDirectory"), res);
                closeLog(logProcessing, res);
                return;
            }
            // Creates the export directory when it does not exist yet.
            HelperTools.makeFolder(dirPath);


            //Export file
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
            // The file prefix defaults to "POSINTERFACE" for a code that the switch does not list.
            String hlp = "POSINTERFACE";
            switch (exportType) {
                case EXPORT_TYPE_CUSTOMERS: {
                    hlp = "posarbcus";
                    break;
                }
                case EXPORT_TYPE_INVOICES: {
                    hlp = "posarbinv";
                    break;
                }
                case EXPORT_TYPE_PURCHASEORDERS: {
                    hlp = "pospobord";
                    break;
                }
                case EXPORT_TYPE_RECEIPTS: {
                    hlp = "pospobrct";
                    break;
                }
                case EXPORT_INVDAILY : {
                    hlp = "pos_artrans";
                    break;
                }
            }

            // The name is the prefix plus a twelve-digit ddMMyyHHmmss timestamp; the daily export
            // gets ".csv" and every other type ".dat", as in "posarbcus" followed by the digits
            // and ".dat".
            if (exportType == EXPORT_INVDAILY) {
                printFileName = hlp + sdf.format(ABSCalendar.getInstance().getTime()) + ".csv";
            } else {
                printFileName = hlp + sdf.format(ABSCalendar.getInstance().getTime()) + ".dat";
            }

            directory = new File(dirPath);
            file = new File(directory, printFileName);
            // createNewFile just returns false when the file already exists; an IOException (for
            // example an unusable directory) is logged, the log is closed and the exception is
            // rethrown to the outer catch.
            try{
                file.createNewFile();
            }catch(IOException ioe){
                showMessage(logProcessing, res.getString("msgDirectoryInvalid"), res);
                closeLog(logProcessing, res);
                throw ioe;
            }
            // After createNewFile the file normally exists, so the stream opens in append mode,
            // and a same-named file from the same second is extended instead of replaced.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            // An OutputStreamWriter built from a Charset replaces characters it cannot encode
            // instead of failing.
            osw = new OutputStreamWriter(fos, asciiCharset);

            // An export code not listed here writes nothing, so the empty file is deleted in the
            // finally block.
            switch (exportType) {
                case EXPORT_TYPE_CUSTOMERS: {
                    exportCustomers(plant, osw, logProcessing, res, nf0, dateFormat);
                    break;
                }
                case EXPORT_TYPE_INVOICES: {
                    exportInvoices(osw, logProcessing, res, dateFormat,
                                   nf0,nfAmount);
                    break;
                }
                case EXPORT_TYPE_PURCHASEORDERS : {
                    exportPurchaseOrders(osw, logProcessing, res, dateFormat,
                                         nf0, nfAmount, success);
                    break;
                }
                case EXPORT_TYPE_RECEIPTS : {
                    exportReceipts(plant, osw, logProcessing, res, dateFormat, nf0, nfAmount);
                    break;
                }
                case EXPORT_INVDAILY : {
                    exportInvDaily(plant, osw, logProcessing, res, nf0);
                    break;
                }
            }
            // Reached only when the export method returned normally; a ServerArchipelException or
            // an IOException skips the commit. The commit comes before the success check, so
            // purchase orders marked earlier in a failing run stay marked.
            Transaction.commit();
        }catch(IOException ex){
            // IOExceptions from the file setup or from writing are passed to
            // ExceptionHandlerServer.handle here and are not rethrown by this method.
            ExceptionHandlerServer.handle(ex);
        }finally{
            try{
                // The writer is closed before the length check so that its buffered characters
                // reach the file first.
                if(osw != null){osw.close();}
                if(fos != null){fos.close();}
                // delete the file if the length is < 1
                if (file != null) {
                    // An output file with no bytes (nothing exported) is removed. A failed delete
                    // raises an exception that the catch below only logs.
                    if (file.length() < 1) {
                        boolean isDeleted = file.delete();
                        if (isDeleted == false){
                            throw new ServerArchipelException("Error deleting directory!");
                        }
                    }
                }
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            try{
                // The log is closed in its own try so that a failure while closing or deleting the
                // output file still lets the log close.
                if(logProcessing != null){logProcessing.close();}
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        // Raised after the files are closed and the transaction committed, when
        // exportPurchaseOrders rejected at least one purchase order.
        if(!success.get()){
            throw new ServerArchipelException("POS process failed");
        }

    }

    /**
     * addToLog
     *
     * @param fw FileWriter
     * @param message String
     * @throws IOException
     */
    protected void addToLog(FileWriter fw, String message) throws
            IOException {
        // Each message becomes its own CRLF-terminated line; an IOException goes back to the
        // caller, which is showMessage in this class.
        fw.write(message + CRLF);
    }

    /**
     * createLogFile
     *
     * @param fileName String
     * @param exportType int
     * @return File
     */
    public File createLogFile(String fileName, int exportType) {
        // The log name is the base name, a suffix for the export code, "_" and a yyyyMMdd_HHhmm
        // timestamp, with ".txt" appended; its resolution is one minute.
        Calendar cal = ABSCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        String logMask = sdf.format(cal.getTime());

        // A code that is not listed adds no suffix.
        switch (exportType) {
            case EXPORT_TYPE_CUSTOMERS: {
                fileName = fileName + "CUST";
                break;
            }
            case EXPORT_TYPE_INVOICES: {
                fileName = fileName + "INV";
                break;
            }
            case EXPORT_TYPE_PURCHASEORDERS: {
                fileName = fileName + "PO";
                break;
            }
            case EXPORT_TYPE_RECEIPTS: {
                fileName = fileName + "RECEIPTS";
                break;
            }
            case EXPORT_INVDAILY : {
                fileName = fileName + "INVDAILY";
                break;
            }
            case IMPORT_PAYMENTS : {
                fileName = fileName + "IMPPAYMENTS";
                break;
            }
        }
        fileName = fileName + "_" + logMask + ".txt";

        // Logs go to a "processes" subfolder of the application log folder, created when needed;
        // the file itself is only named here and is opened by the caller.
        String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * closeLog
     *
     * @param fw FileWriter
     */
    public void closeLog(FileWriter fw, ABSResourceBundle res) {
        // Accepts a null writer; a failure while closing is logged with the "expToPos" text and
        // not thrown.
        try {
            if (fw != null) {
                fw.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToPos"));
        }
    }


    public void showMessage(FileWriter fw, String message, ABSResourceBundle res){
        // A null writer is ignored, and write failures are logged but never thrown, so a log
        // problem cannot stop an export.
        if (fw != null) {
            try {
                addToLog(fw, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * exportCustomers
     * Do the export operations
     * @param plant Plant
     * @param osw OutputStreamWriter
     * @param log FileWriter
     * @param res ABSResourceBundle
     * @param nf0 NumberFormat
     * @param dateFormat SimpleDateFormat
     */
    public void exportCustomers(Plant plant, OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
                                NumberFormat nf0, SimpleDateFormat dateFormat) throws
            ServerArchipelException, IOException {
        // Writes a header with the export time and column titles, sends every pending customer
        // through processCustomer and ends with exported and failed totals.
        String hlp = "";

        showMessage(log, res.getString("logExpCustomers"), res);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        hlp = sdf.format(ABSCalendar.getInstance().getTime());

        showMessage(log, res.getString("logExportDateTime") + hlp, res);
        showMessage(log, "", res);

        // Log column widths for action, plant, customer number, name, city, active date and
        // status.
        int[] col = {
                10, 10, 20, 30, 30, 14, 100};

        // The separator is as long as all widths plus one character per column: 214 + 7 = 221
        // dashes.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] +
                        col[6] + col.length;
        hlp = formatString(res.getString("colCust_Action"), col[0]) +
              SPACE +
              formatString(res.getString("colCust_Plant"), col[1]) +
              SPACE +
              formatString(res.getString("colCust_CustomerNumber"), col[2]) +
              SPACE +
              formatString(res.getString("colCust_Name"), col[3]) +
              SPACE +
              formatString(res.getString("colCust_City"), col[4]) +
              SPACE +
              formatString(res.getString("colCust_DateActive"), col[5]) +
              SPACE +
              formatString(res.getString("colCust_Status"), col[6]);
        showMessage(log, hlp, res);
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);

        int totalExported = 0;
        int totalErrors = 0;
        // Customers are loaded in the plant's language; with a null or empty list the loop is
        // skipped and the footer reports zero for both totals.
        ArrayList<Customer> customers = pdCustomer.getAllCustomersForPosExport(plant.getLanguage());
        if (customers != null && customers.size()>0){
            Customer cust = null;
            boolean ok = false;
            for (Iterator<Customer> it=customers.iterator(); it.hasNext(); ){
                cust = it.next();
                // Only a customer whose record was written is passed to updateCustomerForPosExport
                // and counted as exported; every other one counts as an error.
                ok = processCustomer(osw, log, res, nf0, dateFormat, col, cust);
                if (ok) {
                    pdCustomer.updateCustomerForPosExport(cust.getID());
                    totalExported++;
                } else {
                    totalErrors++;
                }
            }
        }
        // Footer: separator line, then the exported and not-exported counts.
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);
        hlp = res.getString("logExportedLines") + SPACE +
              nf0.format(totalExported);
        showMessage(log, hlp, res);
        hlp = res.getString("logNotExportedLines") + SPACE +
              nf0.format(totalErrors);
        showMessage(log, hlp, res);
        showMessage(log, SPACE, res);
    }

    /**
     * Builds one record for a customer, writes it only when the customer number passed validation,
     * always writes a log row, and returns whether the record was written.
     */
    private boolean processCustomer(OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
            NumberFormat nf0, SimpleDateFormat dateFormat, final int[] col, Customer cust)
            throws IOException {
        StringBuilder line = new StringBuilder("");
        // The status starts as OK and is replaced by the number error or by the state-truncation
        // warning.
        String status = res.getString("logStatusOK");
        boolean ok = true;

        // Every customer record starts with the constant "ABS" field followed by the action.
        line.append("ABS;");
        String action;
        // The action is CREATE when getExportDateFin is null and UPDATE otherwise.
        if (cust.getExportDateFin() == null) {
            action = "CREATE";
        } else {
            action = "UPDATE";
        }
        line.append(action + ";");
        // Numbers up to 9999999 are padded to seven characters with '0'. A larger number leaves
        // the field out and sets ok to false, which skips the guarded fields below and keeps the
        // record from being written.
        if (isCustomerNumberLengthValid(cust)) {
            line.append(formatString(nf0.format(cust.getNumber()), 7, true, '0') + ";");
        } else {
            ok = false;
            status = res.getString("msgError") + SPACE + res.getString("errCustomerNumber");
        }
        // The business-unit code loses CR, LF and semicolons and is then cut or padded to three
        // characters; formatString cuts "1234" to "123".
        line.append(formatString(format(cust.getDefaultBU().getCode()), 3,
                                 true,
                                 '0') + ";");
        // District and active date follow, both written even when the number check failed,
        // although such a record is never written to the file.
        line.append(nf0.format(cust.getCustomerBillingInfo().getDistrict()) +
                    ";");
        line.append(dateFormat.format(cust.getDateActive()) + ";");

        // checkPhoneNumber returns [area, phone], either of which may be null; format() turns a
        // null into an empty field.
        ArrayList checkPhone = checkPhoneNumber(cust.getPhoneNo());
        String area = (String) checkPhone.get(0);
        String ph = (String) checkPhone.get(1);

        line.append(format(area) + ";");
        line.append(format(ph) + ";");

        // The remaining fields are built only for a customer that passed the number check.
        if (ok) {
            line.append(format(cust.getLegalName()) + ";");
        }
        if (ok) {
            line.append(format(cust.getMailAddress().getStreet()) + ";");
            line.append(format(cust.getMailAddress().getStreet2()) + ";");
            line.append(format(cust.getMailAddress().getCity()) + ";");
            // The state is cut to two characters. When that changes it (for example "Texas"
            // becomes "Te"), the status becomes a warning, but the record is still written.
            String state = cust.getMailAddress().getState();
            String truncState = truncState(state);
            if (!truncState.equals(state)) {
                // State has been truncated
                status = res.getString("msgWarning") + SPACE + res.getString("errCustState") + SPACE + format(String.valueOf(cust.getNumber()));
            }
            line.append(format(truncState) + ";");
        }

        if (ok) {
            // Zip code, country code and remark follow, each with CR, LF and semicolons removed.
            line.append(format(cust.getMailAddress().getZipCode()) + ";");
            line.append(format(cust.getCountry().getCode()) + ";");
            line.append(format(cust.getRemark()) + ";");
        }
        if (ok) {
            // Fixed payment-term text for every exported customer.
            line.append("30 NET;");
        }

        if (ok) {
            // A constant "YES", the statement flag code and the active date (written again)
            // follow.
            line.append("YES;");
            line.append(nf0.format(cust.getCustomerBillingInfo().getStatementFlagCode()) + ";");
            line.append(dateFormat.format(cust.getDateActive()) + ";");
            // The inactive date is written empty when it equals ABSDateUtils.getABSMaxDate() and
            // formatted with dateFormat otherwise; the record ends with CRLF.
            line.append((ABSDateUtils.compareSQLDates(cust.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0 ? "" :
                                                                                                                           dateFormat.format(cust.getDateInactive())) + "\r\n");
        }

        // Each record is flushed on its own, so records already written stay in the file if a
        // later customer fails.
        if (ok) {
            osw.write(line.toString());
            osw.flush();
        }
        // The log row uses the raw values, cut and padded to the column widths, and is written for
        // failed customers too.
        String msg = formatString(action, col[0]) + SPACE;
        msg += formatString(cust.getDefaultBU().getCode(), col[1]) + SPACE;
        msg += formatString(nf0.format(cust.getNumber()), col[2]) + SPACE;
        msg += formatString(cust.getLegalName(), col[3]) + SPACE;
        msg += formatString(cust.getMailAddress().getCity(), col[4]) + SPACE;
        msg += formatString(dateFormat.format(cust.getDateActive()), col[5]) + SPACE;
        msg += formatString(status, col[6]);

        showMessage(log, msg, res);
        return ok;
    }

    private String truncState(String state) {
        // A null state becomes an empty string; any other value keeps at most its first two
        // characters.
        if (state == null) {
            return "";
        }

        if (state.length() >= 2) {
            return state.substring(0, 2);
        } else {
            return state;
        }
    }

    /**
     * Splits a free-form phone text into an area code and a local number, working on its digits
     * only.
     */
    private ArrayList checkPhoneNumber(String input){
        String myString = input;
        // A null input is treated as empty, so the result is [null, null].
        if (myString == null){
            myString = "";
        }

        String hlp = "";
        StringBuilder sb = new StringBuilder(hlp);
        for (int i=0; i<myString.length(); i++) {
            char c = myString.charAt(i);
            // Keeps only the ASCII digits; spaces, brackets, dashes, plus signs and letters are
            // dropped.
            if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' ||
                c == '5' || c == '6' || c == '7' || c == '8' || c == '9') {
                sb.append(myString.charAt(i));
            }
        }
        hlp = sb.toString();
        String area = null;
        String phone = null;
        // With more than seven digits, the first three become the area code, e.g. "(555) 123-4567"
        // gives "5551234567", area "555".
        if (hlp.length() > 7){
            area = hlp.substring(0, 3);
            // From ten digits on, the phone is the last seven ("1234567" above); with eight or
            // nine it is everything after the area, so "12345678" gives area "123" and phone
            // "45678".
            if (hlp.length()>=10){
                phone = hlp.substring((hlp.length() - 7), hlp.length());
            }else{
                phone = hlp.substring(3, hlp.length());
            }
        }else{
            // Seven digits or fewer give no area, and the digits are the phone, e.g. "555-1234"
            // gives "5551234"; an input without digits gives a null phone.
            area = null;
            phone = "".equals(hlp.trim())?null:hlp;

        }
        // Position 0 holds the area and position 1 the phone; processCustomer reads them in that
        // order.
        ArrayList result = new ArrayList(2);
        result.add(0, area);
        result.add(1, phone);
        return result;
    }

    /**
     * exportInvoices
     *
     * @param osw OutputStreamWriter
     * @param log FileWriter
     * @param res ABSResourceBundle
     * @param dateFormat SimpleDateFormat
     * @param nf0 NumberFormat
     * @param nfAmount NumberFormat
     */
    public void exportInvoices(OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
                               SimpleDateFormat dateFormat, NumberFormat nf0,
                               NumberFormat nfAmount) throws
            ServerArchipelException, IOException {
        // Exports each pending invoice as one record per invoice line, but only when every line of
        // that invoice passes validation; it logs every line and the totals.
        String hlp = "";

        showMessage(log, res.getString("logExpInvoices"), res);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        hlp = sdf.format(ABSCalendar.getInstance().getTime());

        showMessage(log, res.getString("logExportDateTime") + hlp, res);
        showMessage(log, "", res);

        // Widths of the log columns; two header rows share them, the second holding the sub-labels
        // under the first.
        int col[] = new int[7];
        col[0] = 10;
        col[1] = 20;
        col[2] = 20;
        col[3] = 14;
        col[4] = 8;
        col[5] = 20;
        col[6] = 100;

        // Separator length: 10 + 20 + 20 + 14 + 8 + 20 + 100 = 192 plus 7 = 199 dashes.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] +
                        col[6] + col.length;
        hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE +
              formatString(res.getString("colInv_Customer"), col[1], true, ' ') + SPACE +
              formatString(res.getString("colInv_Invoice"), col[2], true, ' ') + SPACE +
              formatString(SPACE, col[3]) + SPACE +
              formatString(res.getString("colInv_Line"), col[4], true, ' ') + SPACE +
              formatString(res.getString("colInv_InvoiceAmount"), col[5], true, ' ') + SPACE +
              formatString(res.getString("colInv_Status"), col[6]);
        showMessage(log, hlp, res);
        hlp = formatString(SPACE, col[0]) + SPACE +
              formatString(res.getString("colInv_CustNr"), col[1], true, ' ') + SPACE +
              formatString(res.getString("colInv_InvNr"), col[2], true, ' ') + SPACE +
              formatString(res.getString("colInv_Date"), col[3]) + SPACE +
              formatString(res.getString("colInv_LineNr"), col[4], true, ' ') + SPACE +
              formatString(res.getString("colInv_InvAmount"), col[5], true, ' ') + SPACE +
              formatString(SPACE, col[6]);
        showMessage(log, hlp, res);
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);

        int totalExported = 0;
        int totalErrors = 0;
        // Pending invoice headers come in a raw list; their lines are loaded one header at a time
        // below.
        ArrayList invoices = pdInvoiceHeaderForExport.getInvoicesForPosExport();
        if (invoices != null && invoices.size()>0) {
            InvoiceHeader ih = null;
            InvoiceLine il = null;
            Iterator itLines = null;
            String status = "";
            boolean ok = false;
            String msg = "";
            String action = "";
            boolean invOK = true;
            for (Iterator<InvoiceHeader> it = invoices.iterator(); it.hasNext(); ) {
                ih = it.next();
                // The lines are loaded again for each header and replace whatever list the header
                // held.
                ih.setInvoiceLines(pdInvoiceHeaderForExport.getInvoiceLinesForPosExport(ih.getID()));
                // A header without lines skips both passes, is counted nowhere and is only removed
                // from the list.
                if (ih != null && ih.getInvoiceLines() != null &&
                    ih.getInvoiceLines().size() > 0) {
                    // First pass, validation only: the loop condition stops at the first failing
                    // line, and each failure is logged.
                    invOK = true;
                    for (itLines = ih.getInvoiceLines().iterator(); invOK && itLines.hasNext(); ) {
                        il = (InvoiceLine) itLines.next();
                        // Links the line back to its header.
                        il.setInvoiceHeader(ih);
                        action = "CREATE";

                        // A null debtor or a debtor number above 9999999 fails the whole invoice.
                        if (!isCustomerNumberLengthValid(ih.getDebtor())) {
                            invOK = false;
                            status = res.getString("errCustomerNumber");
                        } else if ((il.getTurnoverGroup() == null ||
                                        ABSStringUtils.containsJustDigits(il.
                                    getTurnoverGroup().getCode()))
                            ) {

                        }else {
                                // A turnover-group code containing anything but digits fails the
                                // invoice; a line without a turnover group passes and is later
                                // exported as "000000".
                                invOK = false;
                            status = res.getString("errInvTurnoverGroupCode") +
                                     il.getTurnoverGroup().getCode();
                        }
                        // A failed line is logged with its amount, which is the adjustment amount
                        // whenever the line has an adjustment reason.
                        if (!invOK) {
                            double amountToExport = il.getAmount();
                            if (il.getAdjustmentReason() != null) {
                                amountToExport = il.getAdjustmentAmount();
                            }
                            msg = formatString(action, col[0]) + SPACE +
                                  formatString(nf0.format(ih.getDebtor().
                                    getNumber()), col[1], true, ' ') + SPACE +
                                  formatString(nf0.format(ih.getInvoiceNumber()),
                                    col[2], true, ' ') + SPACE +
                                  formatString(dateFormat.format(ih.getInvoiceDate()),
                                    col[3]) + SPACE +
                                  formatString(nf0.format(il.getLineNumber()),
                                    col[4], true, ' ') + SPACE +
                                  formatString(nfAmount.format(ABSNumberUtils.round(amountToExport, 2)),
                                    col[5], true, ' ') + SPACE +
                                  formatString(status, col[6]);
                            showMessage(log, msg, res);
                        }
                    }
                    // Second pass, reached only when every line passed: one output record per
                    // invoice line.
                    if (invOK) {
                        for (itLines = ih.getInvoiceLines().iterator();
                                 itLines.hasNext(); ) {
                            il = (InvoiceLine) itLines.next();
                            StringBuilder line = new StringBuilder("");
                            status = res.getString("logStatusOK");
                            ok = true;
                            // Invoice line data
                            line.append("ABS;");
                            action = "CREATE";
                            line.append(action + ";");
                            line.append(formatString(format(nf0.format(ih.getDebtor().
                                getNumber())), 7, true, '0') + ";");
                            line.append("INVOICE;");
                            // The padded plant code is kept because it also becomes the second
                            // segment of the account number below.
                            String plantStr = formatString(ih.getInvoiceBusinessUnit().getCode(), 3, true, '0');
                            line.append(plantStr + ";");
                            // District and invoice number follow, then the invoice date twice.
                            line.append(format(nf0.format(ih.getDebtor().
                                    getCustomerBillingInfo().getDistrict())) +
                                        ";");
                            line.append(format(nf0.format(ih.getInvoiceNumber())) +
                                        ";");
                            line.append(dateFormat.format(ih.getInvoiceDate()) +
                                        ";");
                            line.append(dateFormat.format(ih.getInvoiceDate()) +
                                        ";");
                            // The header's pay-this amount, rounded to two decimals, is repeated
                            // on every line record of the invoice.
                            line.append(format(nfAmount.format(ABSNumberUtils.round(ih.getPayThisAmount(),MAX_NUMBER_OF_DECIMALS))) +
                                        ";");
                            // The reference is the cleaned line description cut to 30 characters,
                            // so a 45-character description keeps its first 30.
                            String reference = format(il.getDescription());
                            if (reference != null && !"".equals(reference)) {
                                reference = reference.substring(0,
                                        Math.min(30, reference.length()));
                            }
                            line.append(reference + ";");

                            line.append(format(nf0.format(il.getLineNumber())) + ";");
                            hlp = "";
                            // A turnover code longer than six characters keeps its first six, a
                            // shorter one is padded to six with '0', and no turnover group gives
                            // "000000".
                            if (il.getTurnoverGroup() != null) {
                                hlp = il.getTurnoverGroup().getCode();
                                if (hlp.length() > 6) {
                                    hlp = hlp.substring(0, 6);
                                } else {
                                    hlp = formatString(hlp, 6, true, '0' );
                                }
                            }

                            if (hlp == null || "".equals(hlp)) {
                              hlp = "000000";
                            }
                            // The code is checked for digits again after cutting and padding; a
                            // failure drops only this record.
                            if (!ABSStringUtils.containsJustDigits(hlp)) {
                                ok = false;
                                status = res.getString("errInvTurnoverGroupCode") +
                                            hlp;
                          }

                            // The account is "01." + plant + "." + turnover code +
                            // ".01.000.00000"; plant "007" with code "001234" gives
                            // "01.007.001234.01.000.00000".
                            StringBuilder temp = new StringBuilder("01." + plantStr + ".");
                            temp.append(hlp+".01.000.00000");
                            hlp = temp.toString();
                            line.append(hlp + ";");
                            // The exported amount is the adjustment amount when an adjustment
                            // reason is set, otherwise the line amount, followed by a constant "1"
                            // field.
                            double amountToExport = il.getAmount();
                            if (il.getAdjustmentReason() != null) {
                                amountToExport = il.getAdjustmentAmount();
                            }
                            line.append(format(nfAmount.format(ABSNumberUtils.round(amountToExport, 2)))+";");
                            line.append("1;");

                            hlp = "";
                            // A product line with a wearer employment starts this field with the
                            // wearer number and name; every line adds its code and description,
                            // separated by spaces.
                            if (il instanceof InvoiceLineProduct) {
                                if (((InvoiceLineProduct)il).getWearerEmployment() != null) {
                                hlp = format(nf0.format(((InvoiceLineProduct)il).getWearerEmployment().getWearer().getWearerNumber())) +
                                      SPACE + format(((InvoiceLineProduct)il).getWearerEmployment().getWearer().getFullName()) + SPACE;
                            }
                            }
                            temp = new StringBuilder(hlp);
                            temp.append((format(il.getCode()) + SPACE +
                                 format(il.getDescription())));
                            hlp = temp.toString();
                            line.append(hlp + ";");

                            // The customer (not the debtor) number, padded to ten characters with
                            // spaces.
                            line.append(formatString(format(nf0.format(ih.getCustomer().
                                    getNumber())), 10, true, ' ') + ";");
                            // String.valueOf of a double always has a '.', so cutting there keeps
                            // the whole part: 12.0 gives "12".
                            hlp = String.valueOf(il.getBilledQty());
                            hlp = hlp.substring(0, hlp.indexOf('.'));
                            line.append(formatStringSeparator(hlp) + ";");
                            // A positive price is formatted with two decimals, and its whole part
                            // goes through formatStringSeparator before the decimals are appended
                            // again; zero or a negative price gives "0".
                            if (il.getPrice() > 0) {
                                hlp = nfAmount.format(ABSNumberUtils.round(il.getPrice(), 2));
                                int firstPosition = hlp.indexOf('.');
                                if (firstPosition < 0) {
                                    line.append(formatStringSeparator(hlp) + ";");
                                } else {
                                    line.append(formatStringSeparator(hlp.substring(0, firstPosition)) +
                                                hlp.substring(firstPosition, hlp.length()) + ";");
                                }
                            } else {
                                line.append("0;");
                            }
                            hlp = "";

                            // The purchase-order reference is the last field and has no trailing
                            // semicolon.
                            if (ih.getPurchaseOrder() != null) {
                              hlp = ih.getPurchaseOrder();
                            }
                            line.append(hlp);
                            // CRLF is added only when another line or another invoice follows, so
                            // the last record of the file has no line break.
                            if(it.hasNext() || itLines.hasNext()){
                                line.append(CRLF);
                            }
                            // Only records that passed the re-check are written; each one is
                            // flushed at once.
                            if (ok){
                                osw.write(line.toString());
                                osw.flush();
                            }
                            msg = formatString(action, col[0]) + SPACE +
                                  formatString(nf0.format(ih.getDebtor().
                                    getNumber()), col[1], true, ' ') + SPACE +
                                  formatString(nf0.format(ih.getInvoiceNumber()),
                                    col[2], true, ' ') + SPACE +
                                  formatString(dateFormat.format(ih.getInvoiceDate()),
                                    col[3]) + SPACE +
                                  formatString(nf0.format(il.getLineNumber()),
                                    col[4], true, ' ') + SPACE +
                                  formatString(nfAmount.format(ABSNumberUtils.round(amountToExport, 2)),
                                    col[5], true, ' ') +SPACE +
                                  formatString(status, col[6]);

                            showMessage(log, msg, res);
                            // invOK also picks up failures from this second pass.
                            invOK = invOK && ok;
                            if (ok){
                                totalExported++;
                            }else{
                                totalErrors++;
                            }
                        }
                        // The header is passed to updateInvoiceForPosExport once its second pass
                        // is done.
                        pdInvoiceHeaderForExport.updateInvoiceForPosExport(ih.getID());
                    } else {
                        // An invoice that failed the first pass counts as one error, whatever its
                        // number of lines.
                        totalErrors++;
                    }

                }
                // Removing through the iterator drops the processed header from the list without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
        // Footer with the per-line exported count and the error count.
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);
        hlp = res.getString("logExportedLines") + SPACE +
              nf0.format(totalExported);
        showMessage(log, hlp, res);
        hlp = res.getString("logNotExportedLines") + SPACE +
              nf0.format(totalErrors);
        showMessage(log, hlp, res);
        showMessage(log, SPACE, res);
	}



	private boolean isCustomerNumberLengthValid(Customer customer){
	

	    // A null customer fails, and so does any number above MAX_CUSTOMER_NUMBER.
	    return (customer != null && customer.getNumber() <= MAX_CUSTOMER_NUMBER) ;
	}

    private String formatStringSeparator(String hlp) {
    	StringBuilder newHlp = new StringBuilder("");
        for (int i=0; i<hlp.length(); i++) {
            if (i != 0 && i%3==0){
            	newHlp.append(",");
            }
            newHlp.append(hlp.charAt(i));
        }
        return newHlp.toString();
    }

    /**
     * exportPurchaseOrders
     *
     * @param osw OutputStreamWriter
     * @param log FileWriter
     * @param res ABSResourceBundle
     * @param dateFormat SimpleDateFormat
     * @param nf0 NumberFormat
     * @param nfAmount NumberFormat
     * @param success AtomicBoolean
     */
    public void exportPurchaseOrders(OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
                                     SimpleDateFormat dateFormat,
                                     NumberFormat nf0,
                                     NumberFormat nfAmount, final AtomicBoolean success) throws
            ServerArchipelException, IOException {
        // Exports each pending purchase order line by line, building all records of one pass first
        // and writing them only when every line is valid. A rejected pass clears success, which
        // makes export() throw after cleanup.
        String hlp = "";

        showMessage(log, res.getString("logExpPOH"), res);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        hlp = sdf.format(ABSCalendar.getInstance().getTime());

        showMessage(log, res.getString("logExportDateTime") + hlp, res);
        showMessage(log, "", res);

        // Eight log column widths; the loop below adds them up to 10 + 6 × 15 + 40 = 140, plus 8
        // separators gives 148 dashes.
        int col[] = new int[8];
        col[0] = 10;
        col[1] = 15;
        col[2] = 15;
        col[3] = 15;
        col[4] = 15;
        col[5] = 15;
        col[6] = 15;
        col[7] = 40;

        int maxLength = 0;
        for (int i = 0; i <= 7; i++) {
            maxLength += col[i];
        }
        maxLength += col.length;
        hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE +
              formatString(res.getString("colSupplier"), col[1]) + SPACE +
              formatString(res.getString("colPoh_Number"), col[2]) + SPACE +
              formatString(res.getString("colInv_Date"), col[3]) + SPACE +
              formatString(res.getString("colPol_Line"), col[4]) + SPACE +
              formatString(res.getString("colQty"), col[5]) + SPACE +
              formatString(res.getString("colPol_Amount"), col[6]) + SPACE +
              formatString(res.getString("colCust_Status"), col[7]);
        showMessage(log, hlp, res);
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);

        int totalExported = 0;
        int totalErrors = 0;
        // With a null or empty list the log gets "errNoRows" and the method returns without a
        // footer.
        ArrayList pohList = pdPurchaseOrderHeader.getPOHForPosExport();
        if (pohList != null && pohList.size()>0) {
            PurchaseOrderHeader poh = null;
            PurchaseOrderLine pol = null;
            Iterator itLines = null;
            String status = "";
            boolean okPOH = false;
            boolean okPOL = false;
            StringBuilder line = new StringBuilder("");
            String msg = "";
            String action = "";
			StringBuilder purchaseOrderLine = new StringBuilder("");
			ArrayList polForUpdate = null;
			HashMap itemPolForUpdate = null;
            for (Iterator<PurchaseOrderHeader> itPOH = pohList.iterator(); itPOH.hasNext(); ) {
                // The header fields shared by every line record of this purchase order are
                // collected in this builder, which is reset for each purchase order.
                purchaseOrderLine = new StringBuilder("");
                poh = itPOH.next();
                // Purchase orders without lines are skipped without any log entry.
                if (poh != null && poh.getAllPurchaseOrderLines() != null &&
                    !poh.getAllPurchaseOrderLines().isEmpty()) {

                    // The header code (0, 1, 2 or -1) decides the action and the quantity rule;
                    // see getActionPurchaseOrderHeader.
                    int intAction = getActionPurchaseOrderHeader(poh);
                    int maxActionPO = 0;

                    line  = new StringBuilder("");
                    // PO is CREATE if (0, 1) or (2) CANCEL
                    // Extra loop if action = 0 to CANCEL POH.

                    if (intAction == 0) {
                        // Code 0 gets a second pass (k = 1) that sends the same lines again as
                        // CANCEL records.
                        maxActionPO = 1;
                    }

                    // Codes 0 and 1 export CREATE records and code 2 CANCEL records in one pass;
                    // for code -1 the action is chosen per line below.
                    if (intAction == 0 || intAction == 1) {
                        action = "CREATE";
                    } else if (intAction == 2) {
                        action = "CANCEL";
                        maxActionPO = 0;
                    }

                    // First line is for CREATION OR UPDATE + CANCEL POL lines
                    // Second line is for CANCEL POH.
                    for (int k=0; k<=maxActionPO; k++) {
                        // The record's line number restarts at 1 for each pass and counts the
                        // lines in order; the log column shows pol.getLineNumber() instead.
                        int lineNumber = 1;

                        // In the second pass code 4 is used, for which getQty returns the negated
                        // cancelled quantity.
                        if (k == 1) {
                            intAction = 4;
                            action = "CANCEL";
                        }

                        // Header fields: PO number, supplier number, approval date and the
                        // constant "Standard".
                        purchaseOrderLine.append(nf0.format(poh.getPurchaseOrderNumber()) +
                                PosFinancialInterface.SEMICOLON);
                        purchaseOrderLine.append(nf0.format(poh.getSupplier().
                                getSupplierNumber()) + PosFinancialInterface.SEMICOLON);
                        purchaseOrderLine.append(dateFormat.format(poh.getApprovalDate()) +
                                                     PosFinancialInterface.SEMICOLON);
                        purchaseOrderLine.append("Standard;");

                        // okPOH and the buffer of line entries are reset for each pass, so one
                        // pass can be written while the other is rejected.
                        okPOH = true;
                        polForUpdate = new ArrayList();
                        for (itLines = poh.getAllPurchaseOrderLines().iterator();itLines.hasNext();) {
                            // Per-line copies, so that deciding one line's action leaves the
                            // header's values untouched for the next line.
                            int polIntAction = intAction;
                            String polAction = action;
                            pol = (PurchaseOrderLine) itLines.next();
                            // For header code -1 the line starts as code 3, which getQty only
                            // gives a quantity for a line that has not been exported yet.
                            if (polIntAction == -1) {
                                polIntAction = 3;
                                // A line exported before with an unchanged ordered quantity
                                // becomes CANCEL (code 6) when its cancelled quantity changed:
                                // cancelled 3 against an exported 1 gives a quantity of 2.
                                if(pol.getFinExpDate()!= null
                                        && ABSDateUtils.compareTimestamps(pol.getFinExpDate(), ABSDateUtils.getABSMaxTimestamp(), false) != 0
                                        && pol.getQuantityOrdered() == pol.getFinExpQtyOrdered()){
                                    if(pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()){
                                        polAction = "CANCEL";
                                        polIntAction = 6;
                                    }
                                }else{
                                    // Otherwise the line is an UPDATE, with code 5 when the
                                    // ordered quantity differs from the exported one: 12 against
                                    // 10 gives 2.
                                    polAction="UPDATE";
                                    if(pol.getQuantityOrdered() != pol.getFinExpQtyOrdered()) {
                                        polIntAction = 5;
                                    }
                                }
                            }
                            // after an update if we cancel product it has precedence over update
                            if(pol.getQuantityOrdered() != pol.getFinExpQtyOrdered()
                                    && pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()) {
                                polAction = "CANCEL";
                                polIntAction = 6;
                            }
                            // The line's work order, when it has a business unit, supplies the
                            // location and address, and a work order also supplies the account's
                            // plant code.
                            WorkOrder workorder = pdWorkOrder.getWOInfoForPOExportPOS(pol.getID());
                            line = new StringBuilder();
                            // Each record starts with "ABS", the line action and the shared header
                            // fields.
                            line.append("ABS;"+polAction+";");
                            line.append(purchaseOrderLine);
                            msg = "";
                            status = res.getString("logStatusOK");
                            okPOL = true;


                            // Location and address default to the purchase order's business unit
                            // and its plant.
                            String sLocation = poh.getBusinessUnit().getCode();
                            String sAddressLine1 = poh.getBusinessUnit().getPlant().getAddress().getStreet();
                            String sAddressLine2 = poh.getBusinessUnit().getPlant().getAddress().getStreet2();
                            String sCity = poh.getBusinessUnit().getPlant().getAddress().getCity();
                            String sState = poh.getBusinessUnit().getPlant().getAddress().getState();
                            String sZip = poh.getBusinessUnit().getPlant().getAddress().getZipCode();
                            String sCounty = poh.getBusinessUnit().getPlant().getAddress().getCounty();

                            if ( workorder != null && workorder.getBusinessUnit() != null)
                            {
                                sLocation = workorder.getBusinessUnit().getCode();
                                sAddressLine1 = workorder.getBusinessUnit().getPlant().getAddress().getStreet();
                                sAddressLine2 = workorder.getBusinessUnit().getPlant().getAddress().getStreet2();
                                sCity = workorder.getBusinessUnit().getPlant().getAddress().getCity();
                                sState = workorder.getBusinessUnit().getPlant().getAddress().getState();
                                sZip = workorder.getBusinessUnit().getPlant().getAddress().getZipCode();
                                sCounty = workorder.getBusinessUnit().getPlant().getAddress().getCounty();
                            }
                            // Location "999" is written as "000"; any other code is cut or padded
                            // to three characters with '0'.
                            line.append("999".equals(sLocation)?"000;":formatString(sLocation, 3, true, '0') + ";");
                            line.append(format(sAddressLine1!=null?sAddressLine1:"")  + ";");
                            line.append(format(sAddressLine2!=null?sAddressLine2:"")  + ";");
                            // After cleaning, the city is cut to 25 characters, the state to 2 and
                            // the zip code to 10.
                            String city = format(sCity!=null?sCity:"");
                            if (!"".equals(city) && city.length() >25){
                                city = city.substring(0, 25);
                            }
                            line.append(city + ";");
                            String state = format(sState!=null?sState:"");
                            if (!"".equals(state) && state.length() >2){
                                state = state.substring(0, 2);
                            }
                            line.append(state + ";");
                            String zipcode = format(sZip!=null?sZip:"");
                            if (!"".equals(zipcode) && zipcode.length() >10){
                                zipcode = zipcode.substring(0, 10);
                            }
                            line.append(zipcode+ ";");
                            // The county is written without a length limit.
                            line.append(format(sCounty!=null?sCounty:"") + ";"); //COUNTY

                            // Only tax codes "T" and "R" are accepted; any other, or none, marks
                            // the line invalid, which rejects the whole pass.
                            if(pol.getTaxCode() != null && ("T".equals(pol.getTaxCode()) || "R".equals(pol.getTaxCode()))){
                                line.append(pol.getTaxCode() + ";");
                            }else{
                                status = res.getString("errTaxCode");
                                okPOL = false;
                            }
                            // The supplier's payment terms are checked only when the tax code
                            // passed, and must match one of the texts in isValidPaymentTerms
                            // exactly.
                            if(okPOL){
                                String descPaymentTerm = poh.getSupplier().getPaymentTerms();
                               if(!isValidPaymentTerms(descPaymentTerm)){
                                   status = res.getString("errPaymentTerms");
                                   okPOL = false;
                               }else{
                                   line.append(format(descPaymentTerm)+";");
                               }
                            }
                            // A remark containing a double quote or a semicolon, or longer than
                            // 100 characters, is written as an empty field; any other has CR and
                            // LF removed.
                            if (poh.getRemark() != null && !"".equals(poh.getRemark())) {
                                String remark = poh.getRemark();
                                if (remark.contains(DOUBLEQUOTES) || remark.contains(SEMICOLON) || remark.length() > 100) {
                                    line.append(";");
                                } else {
                                    remark = format(poh.getRemark());
                                    line.append(remark.substring(0,
                                            Math.min(100, remark.length())) + ";");
                                }
                            } else {
                                line.append(";");
                            }
                            // Approval user -999 gives an empty field; otherwise the approver's
                            // profile remark is written. Load failures are swallowed, and the
                            // finally block still adds the separator so the field count stays the
                            // same.
                            if (poh.getApprovalUser_id() != -999) {
                                try {
                                    SysUserProfile systemUser = new SysUserProfile(poh.getApprovalUser_id());
                                    pdSysUserProfile.loadInfo(systemUser);
                                    line.append(format(systemUser.getRemark() ));
                                }catch(Exception e){}
                                finally {
                                    line.append(";");
                                }
                            } else {
                                line.append(";");
                            }
                            line.append(nf0.format(lineNumber++) + ";");

                            // The description joins the supplier product code, product code and
                            // size code with spaces, without format().
                            String lineDesc = pol.getSupplierProductCode() + " " + pol.getProduct().getCode() + " " + pol.getSizeDefinition().getCode();
                            line.append(lineDesc +";");
                            // The quantity comes from getQty for the line's code, and the
                            // estimated value is quantity × purchase price: 7 × 4.5 gives "31.50".
                            long qtyPOL = getQty(pol, polIntAction);
                            line.append(nfAmount.format(ABSNumberUtils.round(qtyPOL*pol.getPurchasePrice(),2))+";"); //Estimated value - Total Quantity * Purchase price.

                            // Quantity with two decimals, the unit "EACH" and the unit price
                            // follow.
                            line.append(nfAmount.format(ABSNumberUtils.round(qtyPOL,2))+";");
                            line.append("EACH;");
                            line.append(nfAmount.format(ABSNumberUtils.round(pol.getPurchasePrice(),2))+";");
                            hlp = "";
                            // A missing or empty turnover code becomes "000000" and marks the line
                            // invalid; a code with anything but digits does too.
                            if (pol.getTurnoverGroup() != null) {
                              hlp = pol.getTurnoverGroup().getCode();
                            }
                            if(hlp == null || "".equals(hlp)){
                                hlp = "000000";
                                okPOL = false;
                                status = res.getString("msgErrTurnoverGroup");
                            }
                            if (okPOL && !ABSStringUtils.containsJustDigits(hlp)){
                                okPOL = false;
                                status = res.getString("errInvTurnoverGroupCode") + hlp;
                            }
                            // The account's plant is the purchase order's business unit, or the
                            // work order's when there is one. Plant "999" maps to "000" with the
                            // fixed code "132100", so "01.000.132100.01.000.00000"; plant "007"
                            // with code "123456" gives "01.007.123456.01.000.00000".
                            String plantStr = formatString(poh.getBusinessUnit().getCode(), 3, true, '0');
                            if ( workorder != null)
                               {
                                        plantStr = formatString(workorder.getBusinessUnit().getCode(), 3, true, '0');
                                }
                             hlp = "01."+ ("999".equals(plantStr)?"000":plantStr)+"."+ ("999".equals(plantStr)?"132100":hlp)+".01.000.00000";

                            line.append(hlp + ";");
                            // The log row shows the header's last export date, or an empty column
                            // when it has none.
                            msg = formatString(polAction, col[0]) + SPACE +
                                  formatString(nf0.format(poh.getSupplier().
                                    getSupplierNumber()), col[1]) + SPACE +
                                  formatString(nf0.format(poh.getPurchaseOrderNumber()),
                                               col[2]) + SPACE +
                                  formatString(poh.getFinExpDate()==null?"":dateFormat.format(poh.getFinExpDate()), col[3]) + SPACE +
                                  formatString(nf0.format(pol.getLineNumber()),col[4]) + SPACE +
                                  formatString(nfAmount.format(ABSNumberUtils.round(qtyPOL,2)),col[6]) + SPACE +
                                  formatString(nfAmount.format(ABSNumberUtils.round(qtyPOL*pol.getPurchasePrice(),2)),col[5])+ SPACE;

                            // A valid line records the current time and its ordered and cancelled
                            // quantities, the values that the next run compares against; any
                            // invalid line rejects the whole pass.
                            if(okPOL){
                                pol.setFinExpDate(Timestamp.valueOf(LocalDateTime.now()));
                                pol.setFinExpQtyOrdered(pol.getQuantityOrdered());
                                pol.setFinExpQtyCancelled(pol.getQuantityCancelled());
                            }else{
                                okPOH = false;
                            }

                            // Each line is buffered with its record, log text and status so the
                            // pass can be written, or rejected, as one unit.
                            itemPolForUpdate = new HashMap();
                            itemPolForUpdate.put("POL", pol);
                            itemPolForUpdate.put("msgDatFile", line);
                            itemPolForUpdate.put("msgLogFile", msg);
                            itemPolForUpdate.put("status", status);
                            polForUpdate.add(itemPolForUpdate);
                        }
                        // Lines are written and updated only when every line of the PO is valid
                        if(okPOH){
                            // Every buffered record is written with CRLF and logged, and each line
                            // is passed to updatePOLForPosExport; the header follows after the
                            // loop.
                            for (Iterator itPolForUpdate = polForUpdate.iterator(); itPolForUpdate.hasNext();) {
                                HashMap h = (HashMap)itPolForUpdate.next();
                                osw.write(h.get("msgDatFile").toString() + CRLF);
                                osw.flush();
                                String logMsg = (String) h.get("msgLogFile") +
                                        formatString((String)h.get("status"), col[7]);
                                showMessage(log, logMsg, res);
                                pdPurchaseOrderLine.updatePOLForPosExport((PurchaseOrderLine)h.get("POL"));
                                totalExported++;
                            }

                            pdPurchaseOrderHeader.updatePOHForPosExport(poh.getID());
                        }else{
                            // In a rejected pass, lines that were valid on their own get the
                            // "logStatusOKNotExported" status, every line counts as an error, and
                            // the run is marked failed.
                            for (Iterator itPolForUpdate = polForUpdate.iterator(); itPolForUpdate.hasNext();) {
                                HashMap h = (HashMap)itPolForUpdate.next();
                                String newStatus = (String)h.get("status");
                                if(newStatus.equals(res.getString("logStatusOK"))){
                                    newStatus = res.getString("logStatusOKNotExported");
                                }
                                String logMsg = (String) h.get("msgLogFile") + formatString(newStatus, col[7]);
                                showMessage(log, logMsg, res);
                                totalErrors++;
                            }
                            success.set(false);
                        }
                    }

                }
            }
        }
        else{
            // Nothing pending: only the "errNoRows" message is logged.
            hlp = res.getString("errNoRows");
            showMessage(log, hlp, res);
            return;
        }

        // Footer with the per-line exported and error counts.
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);
        hlp = res.getString("logExportedLines") + SPACE +
              nf0.format(totalExported);
        showMessage(log, hlp, res);
        hlp = res.getString("logNotExportedLines") + SPACE +
              nf0.format(totalErrors);
        showMessage(log, hlp, res);
        showMessage(log, SPACE, res);
    }


    public int getActionPurchaseOrderHeader(PurchaseOrderHeader poh){

        // Returns 0 for status "50" when the header was never exported, meaning no export date or
        // the ABS maximum date.
        if ("50".equals(poh.getStatus().getCode()) && (poh.getFinExpDate()==null || ABSDateUtils.compareSQLDates(poh.getFinExpDate(), ABSDateUtils.getABSMaxDate()) ==0)){ //NEW
            return 0;
        }else if(poh.getFinExpDate()!=null && ABSDateUtils.compareSQLDates(poh.getFinExpDate(), ABSDateUtils.getABSMaxDate()) !=0){
            if ("50".equals(poh.getStatus().getCode()) && poh.getFinExpDate()!= null
                     && ABSDateUtils.compareSQLDates(poh.getFinExpDate(), ABSDateUtils.getABSMaxDate()) != 0
                     && ABSDateUtils.compareSQLDates(poh.getFinExpDate(), poh.getTimestamp()) < 0) { //Header has cancellations
                return 2; // POH with action CANCEL
            }else{
                return -1; //CANCEL or UPDATE POL Lines
            }
        }else{
             // Returns 1 for a header that was never exported and whose status is not "50".
             return 1; //CANCEL POL --POL with action CANCEL
        }

    }
    private long getQty(PurchaseOrderLine pol, int action) {
         // With ordered 10 and cancelled 3: code 4 gives -3, code 0 gives 10, code 1 gives 7.
         if(action==4){
            return 0-pol.getQuantityCancelled(); //CANCEL POH
        }else if(action == 0){
            return pol.getQuantityOrdered(); //CREATE
        }else if(action == 1){
            return pol.getQuantityOrdered() - pol.getQuantityCancelled(); // CANCEL POL --POL with action CANCEL
        }else if(action == 2){
            return pol.getQuantityCancelled() - pol.getFinExpQtyCancelled(); // CANCEL Line .. POL with action CANCEL (First time POH)
        }else if(action == 3 && (pol.getFinExpDate()==null
                    || ABSDateUtils.compareTimestamps(pol.getFinExpDate(), ABSDateUtils.getABSMaxTimestamp(), false) == 0  )) {
            return Math.abs(pol.getQuantityOrdered() - pol.getQuantityCancelled()); // UPDATE first time POL
        }else if(action == 5 && pol.getQuantityOrdered() != pol.getFinExpQtyOrdered()) { // UPDATE another time POL
            return Math.abs(pol.getQuantityOrdered() - pol.getFinExpQtyOrdered());
        }else if(action == 6 && pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()){ //CANCEL UPDATED POL
            return Math.abs(pol.getFinExpQtyCancelled() - pol.getQuantityCancelled());
        }else{
            return 0;
        }
    }


    /**
     * exportReceipts
     *
     * @param plant Plant
     * @param osw OutputStreamWriter
     * @param log FileWriter
     * @param res ABSResourceBundle
     * @param dateFormat SimpleDateFormat
     * @param nf0 NumberFormat
     * @param nfAmount NumberFormat
     */
    public void exportReceipts(Plant plant, OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
                               SimpleDateFormat dateFormat,
                               NumberFormat nf0,
                               NumberFormat nfAmount) throws ServerArchipelException, IOException {
        // Writes one record for every non-null receipt row, with no validation and no marking
        // afterwards, so the error total always stays 0.
        String hlp = "";

        showMessage(log, res.getString("logExpPOH"), res);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        hlp = sdf.format(ABSCalendar.getInstance().getTime());

        showMessage(log, res.getString("logExportDateTime") + hlp, res);
        showMessage(log, "", res);

        // Log column widths; the separator is 132 + 7 = 139 dashes long.
        int col[] = new int[7];
        col[0] = 12;
        col[1] = 20;
        col[2] = 20;
        col[3] = 20;
        col[4] = 30;
        col[5] = 30;

        int maxLength = col[0] + col[1] + col[2] + col[3]
                        + col[4] + col[5] + col.length;
        hlp = formatString(res.getString("colPoh_Number"), col[0]) + SPACE +
              formatString(res.getString("colSupplier"), col[1]) + SPACE +
              formatString(res.getString("colReceiptNr"), col[2]) + SPACE +
              formatString(res.getString("colInv_Date"), col[3]) + SPACE +
              formatString(res.getString("colPol_Line"), col[4]) + SPACE +
              formatString(res.getString("colQty"), col[5]);
        showMessage(log, hlp, res);
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);

        int totalExported = 0;
        int totalErrors = 0;
        // Only receipt rows of the given plant are loaded.
        ArrayList<ReceiveInStockHistory> srhList = pdReceiveInStockHistory.getRSHForPosExport(plant);
        if (srhList != null && srhList.size()>0) {
            ReceiveInStockHistory rsh = null;
            for (Iterator<ReceiveInStockHistory> itSRH = srhList.iterator(); itSRH.hasNext(); ) {
                rsh = itSRH.next();
                if (rsh != null) {
                    StringBuilder line = new StringBuilder("");
                    // Fields: "ABS", "CREATE", PO number, system user ID, receipt number,
                    // processing business unit ("999" becomes "000"), PO line number, receive
                    // date, quantity, "EACH", location code and row code. The last field has no
                    // trailing semicolon and every record ends with CRLF.
                    line.append("ABS;CREATE;");
                    line.append(nf0.format(rsh.getPurchaseOrderNumber()) + ";");
                    line.append(nf0.format(rsh.getSystemUserID()) + ";");
                    line.append(nf0.format(rsh.getReceiptNumber()) + ";");
                    line.append( ("999".equals(rsh.getProcessBusinessUnit().getCode())?"000":formatString(rsh.getProcessBusinessUnit().getCode(), 3, true, '0' )) + ";");
                    line.append(nf0.format(rsh.getPurchaseOrderLine().getLineNumber()) + ";");
                    line.append(dateFormat.format(rsh.getReceiveDate()) + ";");
                    line.append(nfAmount.format(ABSNumberUtils.round(rsh.getQuantity(),2)) + ";");
                    line.append("EACH;");
                    line.append(format(rsh.getLocationCode()) + ";");
                    line.append(format(rsh.getRowCode()));
                    osw.write(line + CRLF);
                    osw.flush();

                    // The log row shows the PO number, user ID, receipt number, receive date
                    // (empty when null), row ID and quantity.
                    String msg = formatString(nf0.format(rsh.getPurchaseOrderNumber()), col[0]) + SPACE +
                            formatString(nf0.format(rsh.getSystemUserID()), col[1]) + SPACE +
                            formatString(nf0.format(rsh.getReceiptNumber()),
                                         col[2]) + SPACE +
                            formatString(rsh.getReceiveDate()==null?"":dateFormat.format(rsh.getReceiveDate()),
                              col[3])+ SPACE +
                            formatString(nf0.format(rsh.getID()), col[4]) + SPACE +
                            formatString(nfAmount.format(ABSNumberUtils.round(rsh.getQuantity(),2)),col[4]);
                    showMessage(log, msg, res);
                    totalExported++;
                }
            }

            // The footer is written only when rows existed.
            hlp = formatString(DASH, maxLength, false, DASH_CH);
            showMessage(log, hlp, res);
            hlp = res.getString("logExportedLines") + SPACE +
              nf0.format(totalExported);
            showMessage(log, hlp, res);
            hlp = res.getString("logNotExportedLines") + SPACE +
                            nf0.format(totalErrors);
            showMessage(log, hlp, res);
            showMessage(log, SPACE, res);
        }
        else
        {
            // Nothing to export: "errNoRows" is logged and no footer follows.
            hlp = res.getString("errNoRows");
            showMessage(log, hlp, res);
            return;
        }
    }

    //DAILY INVOICE EXPORT METHOD
    public ArrayList exportoneInvDailyLine(Plant plant, InvoiceHeader ih, OutputStreamWriter osw, FileWriter log) throws IOException {
        // Writes one "IH" header record and then one "ID" record per invoice line for a single
        // invoice, logs each line, and returns a two-element list of Longs: records written, then
        // errors.
        ArrayList result;

        // Builds its own bundle and formats from the server session's language, as none are passed
        // in.
        ABSResourceBundle res = ABSResourceBundle.getBundle("PosFinancialInterface_Res",
                ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));

        NumberFormat nf0 = NumberFormat.getInstance(); // For Whole integers
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false); // Don't use grouping

        NumberFormat nfAmount = NumberFormat.getInstance(); // For Amounts
        nfAmount.setMinimumFractionDigits(MAX_NUMBER_OF_DECIMALS);
        nfAmount.setMaximumFractionDigits(MAX_NUMBER_OF_DECIMALS);
        nfAmount.setGroupingUsed(false);

        result = new ArrayList();

        // An invoice that is null or has no lines returns [0, 0] without writing or logging
        // anything.
        if(ih == null || ih.getInvoiceLines() == null || ih.getInvoiceLines().isEmpty())
        {
            result.add((0L));
            result.add((0L));

            return result;
        }

        StringBuilder line = new StringBuilder("");
        InvoiceLine ihl = null;
        Product prod = null;
        String msg = "", status = "";

        boolean okExp = true;
        long statusResultOk = 0;
        long statusError = 0;

        // The header is rejected when the debtor number is over 9999999 or when the debtor or the
        // customer lacks a legacy customer number.
        status = res.getString("logStatusOK");
        line.append("IH;");
        if (!isCustomerNumberLengthValid(ih.getDebtor()))
        {
            okExp = false;
            status = res.getString("errCustomerNumber");
        }
		
		if (ih.getDebtor().getLegacyCustomerNumber()==null || "".equals(ih.getDebtor().getLegacyCustomerNumber()) ||
			ih.getCustomer().getLegacyCustomerNumber() == null || "".equals(ih.getCustomer().getLegacyCustomerNumber()))			
		{
			status = res.getString("msgErrLegacyCode");
			okExp = false;
		}


        String accKey = "";
        String billToCustNr = "";
        if(okExp)
        {
			// The account key is the first 8 characters of the debtor's legacy number, and the
			// bill-to number the first 7 of the customer's, padded to seven with '0'; both are
			// uppercased by formatCSV.
			accKey = formatCSV(ih.getDebtor().getLegacyCustomerNumber().substring(0,Math.min(8, ih.getDebtor().getLegacyCustomerNumber().length())));
            billToCustNr = formatCSV(ih.getCustomer().getLegacyCustomerNumber().substring(0,Math.min(7, ih.getCustomer().getLegacyCustomerNumber().length())));
            billToCustNr = formatString(billToCustNr, 7, true, '0');
        }
        // The constant "0000" sits between the account key and the bill-to number.
        line.append(accKey+";0000;");
        line.append(billToCustNr+";");

        // Debtor name, cut to 25 characters and uppercased; a null name gives an empty field.
        line.append(formatCSV(ih.getDebtor().getName()!=null?ih.getDebtor().getName().substring(0,Math.min(25, ih.getDebtor().getName().length())):"") + ";");
        // Grouping is off, so the only comma nfAmount can produce is a decimal comma; replacing it
        // makes the CSV always use a dot.
        line.append(String.valueOf(nfAmount.format(ABSNumberUtils.round(ih.getPayThisAmount(), MAX_NUMBER_OF_DECIMALS))).replace(",",".") + ";");
        line.append(nf0.format(ih.getInvoiceNumber()) + ";");

        // The invoice date is written as day-month-year with dashes.
        line.append(DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(ih.getInvoiceDate().toLocalDate()) + ";");

        // House number -1 becomes an empty field.
        line.append((ih.getHouseNumber() != -1?nf0.format(ih.getHouseNumber()):"") + ";");
        line.append(ih.getInvoiceBusinessUnit().getCode() + ";");
        line.append(ih.getCustomer().getNumber() + ";");
        // Delivery-address fields end the header record, with null street, street2, state and zip
        // replaced by an empty string.
        line.append((ih.getDeliveryAddress().getStreet()==null?"":ih.getDeliveryAddress().getStreet()) + ";");
        line.append((ih.getDeliveryAddress().getStreet2()==null?"":ih.getDeliveryAddress().getStreet2()) + ";");
        line.append(ih.getDeliveryAddress().getCity() + ";");
        line.append((ih.getDeliveryAddress().getState()==null?"":ih.getDeliveryAddress().getState()) + ";");
        line.append((ih.getDeliveryAddress().getZipCode()==null?"":ih.getDeliveryAddress().getZipCode()) + ";");

        // Only a valid header is written; it counts as one exported record, and its lines follow.
        if(okExp)
        {
            osw.write(line + CRLF);
            osw.flush();
            
            statusResultOk ++;

            Iterator<InvoiceLine> itLines = ih.getInvoiceLines().iterator();
            while(itLines.hasNext())
            {
                ihl = itLines.next();
                double amountToExport = ihl.getAmount();
                if (ihl.getAdjustmentReason() != null) {
                    amountToExport = ihl.getAdjustmentAmount();
                }

                // Each line record starts with "ID", the invoice number, the account key, a wearer
                // number and the bill-to number.
                line = new StringBuilder("ID;"+nf0.format(ih.getInvoiceNumber())+";");
                prod = null;
                String wearerName = "";
                // Default wearer number "000". A product line with a wearer uses its number, with
                // "-1" turned into "000" and anything else cut to three characters, so 12345 gives
                // "123" and 7 gives "7".
                String wearerNr = "000";
                //Wearer retrieve if wearer NOT NULL else "000"
                if(ihl instanceof InvoiceLineProduct ihlp){
                    if( (ihlp.getWearerEmployment()!=null) &&
                                    ihlp.getWearerEmployment().getWearer() != null )
                    {
                        wearerNr = String.valueOf(ihlp.getWearerEmployment().getWearer().getWearerNumber());
                        if(wearerNr ==null || "".equals(wearerNr) || "-1".equals(wearerNr)){
                            wearerNr = "000";
                        }else{
                            wearerNr = wearerNr.substring(0,Math.min(3, wearerNr.length()));
                        }
                    }
                }

                line.append(accKey + ";" + wearerNr + ";" + billToCustNr + ";");
                // Product lines add their billing method and take the product and the uppercased
                // wearer name; other lines add an empty field.
                if(ihl instanceof InvoiceLineProduct ihlp){
                    line.append(String.valueOf((((InvoiceLineProduct)ihl).getBillingMethod())) + ";");
                    prod = ((InvoiceLineProduct)ihl).getProduct();
                    wearerName = formatCSV(((InvoiceLineProduct)ihl).getWearerEmployment()!=null?
                                           ((InvoiceLineProduct)ihl).getWearerEmployment().getWearer().getFullName():"");
                }else{
                    line.append(";");
                }
                status = res.getString("logStatusOK");

				// A product line writes the first three characters of its product group's legacy
				// code.
				if(ihl instanceof InvoiceLineProduct)  {
					if(prod != null && prod.getProductGroup() != null && 
						prod.getProductGroup().getLegacyProductGroupCode() != null && !"".equals(prod.getProductGroup().getLegacyProductGroupCode())){
							String prodCode = prod.getProductGroup().getLegacyProductGroupCode();
							prodCode = prodCode.substring(0,Math.min(3, prodCode.length()));
							line.append(prodCode + ";");
					}else if(prod != null && prod.getProductGroup() != null && 
						(prod.getProductGroup().getLegacyProductGroupCode() == null || "".equals(prod.getProductGroup().getLegacyProductGroupCode()))){
							// A product group without a legacy code makes the line an error: it is
							// logged and counted, and continue skips its record.
							status = res.getString("msgErrLegacyCode");
							msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE +
								  formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE +
								  formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE +
								  formatString(ih.getInvoiceDate()==null?"":DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(ih.getInvoiceDate().toLocalDate()), 15) + SPACE +
								  formatString(ihl.getCode(),22) + SPACE +
								  formatString(nfAmount.format(ABSNumberUtils.round(amountToExport,2)),22) + SPACE +
								  formatString(status, 25);

							showMessage(log, msg, res);
							statusError++;
							continue;
					}else
					{
						// Without a product or product group, the first three characters of the
						// line type's description in the plant's language are used; an empty
						// description gives an empty field.
						if(ihl.getInvoiceLineType()!= null){ 
						   String desc =  ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription();
						   if(desc == null || "".equals(desc)){
							line.append(";");
						   }else{
							line.append(desc.substring(0, Math.min(3, desc.length()))+";");
						   }
				   }
					}										
				}else if (ihl.getInvoiceLineType()!= null ) {					
					// Other lines with a line type use the same three-character description rule;
					// a line without a line type adds no field here.
					String desc =  ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription(); 
					if(desc == null || "".equals(desc)){
						line.append(";");
					}else{
						line.append(desc.substring(0, Math.min(3, desc.length()))+";");
					}
				}

                // Without a wearer name, the cleaned line description is used in its place.
                if("".equals(wearerName) && ihl.getDescription() != null){
                    //Without a wearer name, the line description is used
                    wearerName = formatCSV(ihl.getDescription());
                }

                // The name is cut to 15 characters and appended only when it is not empty.
                if(!"".equals(wearerName)){
                    wearerName = wearerName.substring(0, Math.min(15, wearerName.length()));
                    line.append(wearerName+";");
                }

                // Line code cut to nine characters and uppercased; a null code gives an empty
                // field.
                line.append((ihl.getCode()!=null?formatCSV(ihl.getCode().substring(0,Math.min(9, ihl.getCode().length()))):"") + ";");
                // Billed plus adjustment-billed quantity with two decimals and a dot, so 3 and -1
                // give "2.00"; the line type's numeric type follows.
                line.append(String.valueOf(nfAmount.format(ABSNumberUtils.round(ihl.getBilledQty()+ihl.getAdjustmentBilledQty(),2))).replace(",",".") + ";");
                line.append(nf0.format(ihl.getInvoiceLineType().getType()) + ";");
                // The amount (the adjustment amount when a reason is set) has no trailing
                // separator; product lines add ";" and the delivery scheme code when there is one.
                line.append(String.valueOf(nfAmount.format(ABSNumberUtils.round(amountToExport,2))).replace(",","."));
                if(ihl instanceof InvoiceLineProduct ihlp)
                {
				   line.append( ihlp.getDeliverySchemeCode() != null?";"+ihlp.getDeliverySchemeCode():"");
                }

                // Every written line gets a log row with invoice, debtor, customer, date, line
                // code, amount and status.
                msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE +
                      formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE +
                      formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE +
                      formatString(ih.getInvoiceDate()==null?"":DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(ih.getInvoiceDate().toLocalDate()), 15) + SPACE +
                      formatString(ihl.getCode(),22) + SPACE +
                      formatString(nfAmount.format(ABSNumberUtils.round(amountToExport,2)),22) + SPACE +
                      formatString(status, 25);

                showMessage(log, msg, res);
					
				// The line counts as exported and its record is written with CRLF.
				statusResultOk ++;
                osw.write(line + CRLF);
                osw.flush();
            }

            // Position 0 holds the written count (the header plus each written line) and position
            // 1 the skipped lines.
            result.add((statusResultOk));
            result.add((statusError));

            return result;
        }else{
            // A rejected header gives one log row with empty line columns and returns [0, 1].
            msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE +
                  formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE +
                  formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE +
                  formatString(ih.getInvoiceDate()==null?"":DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(ih.getInvoiceDate().toLocalDate()), 15) + SPACE +
                  formatString("", 22) + SPACE +
                  formatString("", 22) + SPACE +
                  formatString(status, 25);

            showMessage(log, msg, res);
            
            result.add((0L));
            result.add((1L));
            
            return result;
        }

    }

    /**
     * exportInvDaily
     *
     * @param plant Plant
     * @param osw OutputStreamWriter
     * @param log FileWriter
     * @param res ABSResourceBundle
     * @param nf0 NumberFormat
     */
    public void exportInvDaily(Plant plant, OutputStreamWriter osw, FileWriter log, ABSResourceBundle res,
								NumberFormat nf0) throws ServerArchipelException {


        // Writes the header of the daily log and leaves the records and their log rows to
        // getDailyInvoicesForPosExport, which receives the output and log writers.
        String hlp = "";

        showMessage(log, res.getString("logExpInvDaily"), res);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        hlp = sdf.format(ABSCalendar.getInstance().getTime());

        showMessage(log, res.getString("logExportDateTime") + hlp, res);
        showMessage(log, "", res);


        // Seven log column widths are set in an array of eight; the separator is 144 + 8 = 152
        // dashes long.
        int col[] = new int[8];
        col[0] = 10; //Invoice Number
        col[1] = 25; //Debtor Number
        col[2] = 25; //Customer Number
        col[3] = 15; //Date
        col[4] = 22; //Invoice Line
        col[5] = 22; //Invoice Line Amount
        col[6] = 25; //Status

        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] +
                        col[6] + col.length ;
        hlp = formatString(res.getString("colInv_Invoice"), col[0]) + SPACE +
              formatString(res.getString("colDebtor"), col[1]) + SPACE +
              formatString(res.getString("colBill"), col[2]) + SPACE +
              formatString(res.getString("colInv_Date"), col[3]) + SPACE +
              formatString(res.getString("colInvLine"), col[4]) + SPACE +
              formatString(res.getString("colInvLineAmount"), col[5]) + SPACE +
              formatString(res.getString("colInv_Status"), col[6]);
        showMessage(log, hlp, res);
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);

        long totalExported = 0;
        long totalErrors = 0;
        // The call returns [exported, errors] as Longs; a null result counts as zero for both.
        ArrayList dataExport = pdInvoiceHeaderForExport.getDailyInvoicesForPosExport(plant, osw, log);
        if (dataExport != null){
            totalExported = (Long)dataExport.get(0);
            totalErrors   = (Long)dataExport.get(1);
        }
        // When nothing was exported, "errNoRows" is logged and no footer follows, even if errors
        // were counted.
        if(totalExported == 0){
            hlp = res.getString("errNoRows");
            showMessage(log, hlp, res);
            return;
        }

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp, res);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp, res);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp, res);
        showMessage(log, SPACE, res);
    }

    public boolean isValidPaymentTerms(String desc){
        // Exact, case-sensitive match against six accepted payment-term texts; null is invalid.
        if(desc == null){return false;}
        if("1% 10 NET 30".equals(desc) ||
           "1% 15 NET 30".equals(desc)||
           "2% 10 NET 30".equals(desc)||
           "2% 15 NET 30".equals(desc)||
           "IMMEDIATE".equals(desc)||
           "NET 30".equals(desc)){
            return true;
        }else{
            return false;
        }
    }

    private static String formatString(String str, int strLen,
                                       boolean rightAlign, char filler) {
        // A null string becomes empty, and one longer than strLen is cut first, so "ABCDEFG" at
        // width 3 becomes "ABC".
        String hlp = str;
        if (hlp == null) {
            hlp = "";
        }
        if (hlp.length() > strLen) {
            hlp = hlp.substring(0, strLen);
        }

        // The value is trimmed and then filled with the filler to strLen through
        // ABSStringUtils.LeftPad when rightAlign is set, otherwise through rightPad.
        if (rightAlign) {
            hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, filler);
        }else {
            hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, filler);
        }

        return hlp;
    }

    private static String formatString(String str, int strLen) {
        // Log columns use left alignment with spaces.
        return formatString(str, strLen, false, ' ');
    }
    private String removeCrLF(String input){
           String sbuf = "";
            // A null input becomes empty; every CR and every LF character is removed, so "a\r\nb"
            // becomes "ab".
            if (input == null){
                return "";
            }
            sbuf = input.replace(LF, "");
            sbuf = sbuf.replace(CR, "");
            sbuf = sbuf.replace(CRLF, "");
            return sbuf;
    }
    private String format(String input){
        // A null input becomes empty; CR, LF and semicolons are removed, so "Suite 5;\nRear"
        // becomes "Suite 5Rear".
        if (input == null){
            return "";
        }

        String out = removeCrLF(input);
        out = out.replace(PosFinancialInterface.SEMICOLON, "");
        return out;
    }

    private String formatCSV(String input){
        // A null input becomes empty; CR and LF are removed, semicolons become commas, and the
        // result is uppercased in the default locale, so "a;b\nc" becomes "A,BC".
        if (input == null){
            return "";
        }

        String out = removeCrLF(input);
        out = out.replace(PosFinancialInterface.SEMICOLON, ",");
        out = out.toUpperCase();
        return out;
    }
}

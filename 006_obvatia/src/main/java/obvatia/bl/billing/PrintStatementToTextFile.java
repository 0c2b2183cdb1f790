/*
 * Writes customer statements as a fixed-width text print job and passes the finished file to the
 * print engine. printStatements wraps printStatementsOnTrans with progress reporting, error
 * handling and closing of the streams. printStatementsOnTrans loads each requested statement,
 * sorts the set with MyStatementComparator, pads each statement's lines to whole pages of 18 and
 * appends the text built by printStatement to one file. printStatement calls initStatementData to
 * fill the shared per-statement fields, then emits rows that are mostly 132 columns wide:
 * printStatementLine supplies the middle 63 columns, and header, address and footer blocks fill
 * the sides. The writers, the file name and every per-statement value live in instance fields, so
 * one instance serves one run.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDChain;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, which matters because the streams, totals
 * and current-statement fields below are per-run state.
 */
@Service
@Scope("prototype")
public class PrintStatementToTextFile implements MethodObject
{
    /**
     * Body rows per printed page, and also the unit each statement's line list is padded to. A
     * statement with 20 lines becomes 36 entries, which is two pages.
     */
    public static final int STATEMENTLINESPERPAGE = 18;
    /**
     * Matches the physical lines each page emits: 4 from row 1 (three blank lines plus the row
     * itself), 16 from rows 2 to 17, and 8 from the footer that row 18 writes.
     */
    public static final int PRINTEDLINESPERPAGE = 28;
    /**
     * Lines end in CR LF whatever the server platform is.
     */
    public static final String CRLF = "\r\n";
    public static final String BLANK = " ";

	/**
	 * Holds the temporary report name while the file is written. After writing,
	 * printStatementsOnTrans replaces .~~~ with .TXT, and that final name is what the print engine
	 * receives.
	 */
	private String printFileName;
    /**
     * Progress wrapper shared by both entry points. It is null when the caller gave no callback,
     * so every use is null-checked.
     */
    private ProxyCallbackProgressListenerWithLogger proxyPL;
    /**
     * Print-jobs folder of the current plant. The temporary file and its renamed copy are both
     * placed here.
     */
    private File directory = null;
    /**
     * Encoding of the output file. postConstruct derives it from the EXPORTCHARSET setting.
     */
    private Charset asciiCharset;
    /**
     * Session captured when the object is built. It supplies the workstation code, the current
     * business unit and the plant for file naming, settings and folders.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    /**
     * Opened by printStatementsOnTrans and closed there after the last statement. printStatements'
     * finally block closes them again, which covers runs that stop early.
     */
    private FileOutputStream fos;
    private OutputStreamWriter osw;

    /**
     * Data-access objects used to fetch the statement header, its lines and the related plant,
     * address, business unit, customer, chain, route and transaction type records.
     */
    private PDInvoiceHeader pdInvoiceHeader;
    private PDStatementLine pdStatementLine;
    private PDPlant pdPlant;
    private PDAddress pdAddress;
    private PDBusinessUnit pdBussinesUnit;
    private PDCustomer pdCustomer;
    private PDChain pdChain;
    private PDRoute pdRoute;
    private PDARTransactionType pdARTransactionType;
    
    /**
     * Chooses what fills the 37-column left block of rows 1 to 4. When true it holds the plant
     * name and address; otherwise it is left blank.
     */
    private boolean printPlantAddress = false;

    /**
     * nf0 prints whole numbers without grouping, so 1234567 becomes "1234567". nf2 prints exactly
     * two decimals, so 5 becomes "5.00". Both use the default locale, which decides the decimal
     * separator.
     */
    private NumberFormat nf0;
    private NumberFormat nf2;

    /**
     * Per-statement values set by initStatementData and then read by printStatement and
     * printStatementLine. They must be refreshed before each statement is printed.
     */
    private BusinessUnit statementBU;
    private Plant statementPlant;
    private Address statementPlantAddress;
    private Address billtoAddress;
    private Customer billtoCust;
    private Customer deltoCust;
    private Date statementDate;
    private String statementDateStr;
    private Chain billtoChain;
    /**
     * Seven characters, one per weekday, built by getCustomerDeliveryDays. It is empty when there
     * is no bill-to customer or no delivery-day list.
     */
    private String customerDeliveryDays;

    /**
     * Balance carried into the statement. It is printed on every page footer.
     */
    private double prevBalance;
    /**
     * Set by the totals pass in printStatement. The footer prints a charge or credit total only
     * when at least one line of that kind exists, so a statement with no credits shows a blank
     * credit field instead of 0.
     */
    private boolean hasChargeLines;
    private boolean hasCreditLines;
    /**
     * Statement-wide totals in whole cents across all real lines. The footer prints them without a
     * decimal point.
     */
    private long totalCharges;
    private long totalCredits;
    /**
     * Per-page sums in cents. initStatementData resets them and printStatementLine adds to them.
     */
    private double totalChargesPerPage;
    private double totalCreditsPerPage;

    /**
     * Route taken from the statement's route stop. It is null when there is none, and then every
     * route field prints blank.
     */
    private Route statementRoute;
	protected String charsetName = "";
	/**
	 * Batch path passed to the print engine. It stays null if the PRINTBATCHPATH setting cannot be
	 * read.
	 */
	private String printBatchPath = null;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs once after construction. It sets the temporary file name, the two number formats, the
     * output charset and the batch path for this instance.
     */
    @PostConstruct
    public void postConstruct() {
    	printFileName = "STATEMENT"; 
    	// The temporary report name is tied to the workstation code, so each workstation writes
    	// its own STATEMENT file.
    	printFileName = ABSFileUtils.getReportFileNameTemp("STATEMENT", session.getWorkstation().getCode());
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        nf2 = NumberFormat.getInstance();
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);
        nf2.setGroupingUsed(false);
        // If EXPORTCHARSET cannot be read, the error is only logged and setting value 0 is used,
        // so the run continues with that fallback charset.
        int chset = 0;
        try {
            chset = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }
    	charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
        // Charset.forName throws if the mapped name is not supported by the JVM, so the mapping
        // must return a valid charset name.
        asciiCharset = Charset.forName(charsetName);

        try {
            printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
            printBatchPath = null;
        }

    }

    /**
     * Entry point for a print run. The raw ArrayList is handed on as a List<Long>, so every
     * element must be a Long or the unboxing cast fails. sortingType selects the secondary order
     * in MyStatementComparator.
     */
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType,
                                String dialogCode) throws ServerArchipelException {
        try {
            // A progress wrapper is created only when the caller supplied a callback. Its dialog
            // code ties the messages to the caller's dialog.
            if (pl != null) proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
                                                       "PrintInvoiceReport", session, true);
            else proxyPL = null;
            if (proxyPL != null) proxyPL.startProcess();
            printStatementsOnTrans(proxyPL, statementNumberList, sortingType);
        }
        catch (ProcessCancelledException e) {
        }
        catch (Exception ex) {
            // Any other failure goes to the server exception handler. Any part of the file written
            // before the failure is left under the temporary name.
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            // The writer is closed before the underlying stream. Errors from closing are ignored
            // so that endProcess below is still reached.
            try {
                if (osw!=null) osw.close();
                if (fos!=null) fos.close();
            }
            catch (Exception e) {
            }

            if (proxyPL != null) proxyPL.endProcess(session);
        }
    }

    /**
     * Does the actual work of a run, in this order: open the temporary file, read the plant-info
     * flag, load and sort the statements, write each one, close the file, rename it to .TXT and
     * send it to the print engine.
     */
    public void printStatementsOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> statementNumberList,
                                       int sortingType) throws Exception {
        directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
        File file = new File(directory, printFileName);
        // createNewFile does nothing if the file already exists. After this call exists() is true,
        // so the stream below opens in append mode and adds to whatever the file already holds.
        file.createNewFile();
        fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
        osw = new OutputStreamWriter(fos, asciiCharset);
        try {
            // Reads the flag that puts plant details on rows 1 to 4. A failure is reported to the
            // progress listener and the handler, and the run continues with the field's current
            // value, which is false on a new instance.
            printPlantAddress = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLANTINFOATASCIISTATEMENT");

        } catch (Exception ex) {
            if (proxyPL != null) {
                String errMsg = "Error getting PLANTINFOATASCIISTATEMENT system setting.";
                proxyPL.setErrorMessage(errMsg);
            }
            ExceptionHandlerServer.handle(ex, "", "Error getting PLANTINFOATASCIISTATEMENT system setting!", false, true);
        }

        ArrayList<InvoiceHeader> statementsList = new ArrayList<InvoiceHeader>();

        // Construct a new list with only the valid statements (the ones that exist in the database)

        InvoiceHeader st;
        int listSize = statementNumberList.size();
        // Statement numbers with no matching header are dropped. For each found header the debtor
        // and its chain are loaded now, because the comparator reads the debtor's number, name and
        // chain code.
        for (int k=0; k < listSize; k++) {
            long statementNumber = statementNumberList.get(k);

            st = pdInvoiceHeader.getDocumentHeaderByNumber(statementNumber, 2);

            pdInvoiceHeader.loadInfo(st);
            if (st!=null) {
                pdInvoiceHeader.loadInfo(st);
                if (st.getDebtor() != null) {
                    pdCustomer.loadInfo(st.getDebtor());
                    if (st.getDebtor().getChain() != null)
                        pdChain.load(st.getDebtor().getChain());
                }
                statementsList.add(st);
            }
        }

        // The progress bar counts only the statements that were found, not the numbers requested.
        if (proxyPL!=null) proxyPL.setNoOfUnitsBar(statementsList.size());
        // Orders the statements by chain code first, then by the criterion that sortingType
        // selects.
        if (statementsList != null) Collections.sort(statementsList, new MyStatementComparator(sortingType));

        Iterator stIterator = statementsList.iterator();
        int cou = 0;
        while (stIterator.hasNext()) {
            st = (InvoiceHeader) stIterator.next();

            cou += 1;
            ArrayList statementLines = new ArrayList();
            SelectionCriteria sc = new SelectionCriteria();
            // Builds a selection on the statementHeader field using this statement's ID, so only
            // this statement's lines are fetched.
            sc.addCondition("statementHeader", 1, st.getID(), 9);
            statementLines = pdStatementLine.getCollection(sc);

            // Sorts the lines by transaction date and then by transaction type code. This runs
            // before the null dummy lines are appended, because the comparator reads every element
            // and would fail on null.
            if (statementLines != null) Collections.sort(statementLines, new MyStatementLineComparator());

            // Add the Dummy Lines to the ArrayList
            StatementLine dummyStatementLine = null;
            // When no line list is returned, one full page of blank entries is used, so the
            // statement still prints its header, address and footer blocks.
            if (statementLines == null)
            {
                statementLines = new ArrayList();
                for (int k = 0; k < STATEMENTLINESPERPAGE; k++)
                    statementLines.add(dummyStatementLine);
            }
            else
            {
                // Pads up to the next multiple of 18. For 25 lines, 25 % 18 = 7, so 11 are added
                // to give 36. An exact multiple gets no padding, and an empty non-null list also
                // gets none, so nothing is printed for that statement.
                int linesToAdd = 0;
                if ( (statementLines.size() % STATEMENTLINESPERPAGE) !=0)
                    linesToAdd = STATEMENTLINESPERPAGE - (statementLines.size() % STATEMENTLINESPERPAGE);
                for (int k = 1; k <= linesToAdd; k++)
                    statementLines.add(dummyStatementLine);
            }

            if (proxyPL != null) proxyPL.setMessage("Printing statement " + st.getInvoiceNumber());
            // The whole statement is built as one string and then written to the file in a single
            // call.
            String sbuff = printStatement(st, statementLines);
            osw.write(sbuff);
            statementLines.clear();
            // Processed statements are removed as the loop runs, so statementsList is empty when
            // the loop ends.
            stIterator.remove();
            if (proxyPL!=null) proxyPL.incrementBar();
        }

        // The file is closed before it is renamed, so all buffered text is on disk when the print
        // engine reads it.
        if (osw!=null) osw.close();
        if (fos!=null) fos.close();

        // Turns the temporary name into the final .TXT name. A name without .~~~ is left
        // unchanged.
        printFileName = printFileName.replace(".~~~", ".TXT");

        File fdest = new File(this.directory, printFileName);
        file.renameTo(fdest);
        // Queues the renamed file for printing. The call passes the error log, the batch path, the
        // workstation code, the STATEMENT report code, the file name and the plant code.
        PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(), printBatchPath, session.getWorkstation().getCode(),
                                             "STATEMENT", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
    }

    /**
     * Returns the printed text of one statement. It first computes statement-wide totals in a
     * separate pass, then walks the padded line list, and the row counter decides which side
     * blocks surround each 63-column body line.
     */
    private String printStatement(InvoiceHeader st, ArrayList stLines) throws ServerArchipelException {
        String sbuf = "";
        String hlpStr = "";

        // This must run first, because every case below reads the bill-to, plant, route and date
        // fields that it sets.
        initStatementData(st);

        // Totals and flags are reset for each statement so that values from the previous statement
        // do not carry over.
        totalCredits = 0;
        totalCharges = 0;
        hasChargeLines = false;
        hasCreditLines = false;
        double lineCents;

        // Totals in cents over all real lines of the statement
        Iterator totalsIt = stLines.iterator();
        // The totals are computed before any row is written because the footer at row 18 of the
        // first page already shows the statement-wide charge and credit totals. Null padding
        // entries are skipped.
        while (totalsIt.hasNext())
        {
            StatementLine stLine = (StatementLine) totalsIt.next();
            if (stLine == null)
                continue;

            // Rounds to 6 decimals, scales to cents and rounds again before the long cast. Without
            // the second round, 12.34 * 100 can come out just under 1234 in floating point, and
            // the cast would truncate it to 1233.
            lineCents = ABSNumberUtils.round( ABSNumberUtils.round(stLine.getAmount(), 6) * 100d, 0);
            // Only "D" counts as a charge. Any other value, including null, is added to credits.
            if ("D".equals(stLine.getDebitCredit())) {
                totalCharges += (long) lineCents;
                hasChargeLines = true;
            }
            else {
                totalCredits += (long) lineCents;
                hasCreditLines = true;
            }
        }

        // Second pass. currentLineSeq1 cycles from 1 to 18, and each pass through the cycle
        // produces one page.
        Iterator it = stLines.iterator();
        int currentLineSeq1  = 1;
        while (it.hasNext()) {
            StatementLine sl = (StatementLine) it.next();

            switch (currentLineSeq1)
            {
                case 1: {
                    // Three blank lines open every page, before the first body row.
                    sbuf += CRLF;
                    sbuf += CRLF;
                    sbuf += CRLF;
                    hlpStr = "";
                    // The left block is 2 spaces plus 35 columns, either the plant name (25) with
                    // 10 spaces or 35 blanks. That puts the body line at column 38.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
                    if (printPlantAddress) {
                        // Plant name
                        hlpStr = "";
                        if (statementPlant != null)
                            hlpStr = statementPlant.getName().trim();
                        if (hlpStr.length() > 25)
                            hlpStr = hlpStr.substring(0, 25);
                        sbuf += ABSStringUtils.rightPad(hlpStr, 25, BLANK.charAt(0));
                        hlpStr = "";    // Padding 10
                        sbuf += ABSStringUtils.rightPad(hlpStr, 10, BLANK.charAt(0));
                    }
                    else {
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 35, BLANK.charAt(0));
                    }
                    // 37 + 63 + 32 blank columns gives a 132-column row.
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));
                    // Now print the Line Feed
                    sbuf += CRLF;
                }
                break;

                case 2: {
                    // Plant street
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
                    if (printPlantAddress) {
                        hlpStr = "";
                        if (statementPlantAddress != null && statementPlantAddress.getStreet() != null)
                            hlpStr = statementPlantAddress.getStreet().trim();
                        if (hlpStr.length() > 25)
                            hlpStr = hlpStr.substring(0, 25);

                        sbuf += ABSStringUtils.rightPad(hlpStr, 25, BLANK.charAt(0));
                        // Padding 10
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 10, BLANK.charAt(0));
                    }
                    else {
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 35, BLANK.charAt(0));
                    }

                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));
                    // Now print the Line Feed
                    sbuf += CRLF;
                }
                break;

                case 3: {
                    // Plant street 2 and bill-to name

                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
                    if (printPlantAddress) {
                        hlpStr = "";
                        // print plant.Street2
                        // substr 1-25

                        if (statementPlantAddress != null && statementPlantAddress.getStreet2() != null)
                            hlpStr = statementPlantAddress.getStreet2().trim();
                        if (hlpStr.length() > 25)
                            hlpStr = hlpStr.substring(0, 25);
                        sbuf += ABSStringUtils.rightPad(hlpStr, 25, BLANK.charAt(0));
                        // Padding 10
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 10, BLANK.charAt(0));
                    }
                    else {
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 35, BLANK.charAt(0));
                    }
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    // The bill-to name fills the right block: 6 spaces plus 26 columns, so the row
                    // is 2 + 35 + 63 + 6 + 26 = 132. A null debtor name fails here.
                    hlpStr = billtoCust.getName().trim();
                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));
                    // Now print the Line Feed
                    sbuf += CRLF;

                }

                break;

                case 4: {
                    // Plant city, state, zip and bill-to street
//  Statement Print Layout -- Line #4
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
                    if (printPlantAddress) {                
                        hlpStr = "";
                        // print plant.City
                        // substr 1-16

                        if (statementPlantAddress != null && statementPlantAddress.getCity() != null)
                            hlpStr = statementPlantAddress.getCity().trim();
                        if (hlpStr.length() > 16)
                            hlpStr = hlpStr.substring(0, 16);
                        // The plant city gets 16 characters in 17 columns, the state 2 in 3 and
                        // the zip 5 in 5. With 10 spaces that makes 35, keeping the 37-column left
                        // block.
                        sbuf += ABSStringUtils.rightPad(hlpStr, 17, BLANK.charAt(0));
                        // print plant.State
                        // substr 1-2
                        hlpStr = "";
                        if (statementPlantAddress != null && statementPlantAddress.getState() != null)
                            hlpStr = statementPlantAddress.getState().trim();
                        if (hlpStr.length() > 2)
                            hlpStr = hlpStr.substring(0, 2);
                        sbuf += ABSStringUtils.rightPad(hlpStr, 3, BLANK.charAt(0));
                        // Plant's zip 1-5
                        hlpStr = "";
                        if (statementPlantAddress != null && statementPlantAddress.getZipCode() != null)
                            hlpStr = statementPlantAddress.getZipCode().trim();
                        if (hlpStr.length() > 5) hlpStr = hlpStr.substring(0, 5);
                        sbuf += ABSStringUtils.rightPad(hlpStr, 5, BLANK.charAt(0));
                        // padding 10
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 10, BLANK.charAt(0));
                    }
                    else {
                        hlpStr = "";
                        sbuf += ABSStringUtils.rightPad(hlpStr, 35, BLANK.charAt(0));
                    }
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getStreet() != null)
                        hlpStr = billtoAddress.getStreet().trim();
                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 5: {
                    // Fifth line, bill-to street 2
                    hlpStr = "";
                    // On this row and on rows 6 to 9, 14 and 15 the left block is 37 blanks.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    //CUSTOMER ST 2

                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getStreet2() != null)
                        hlpStr = billtoAddress.getStreet2().trim();
                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));
                    // Now print the Line Feed
                    sbuf += CRLF;
                }
                break;

                case 6: {
                    // Sixth line, bill-to city, state, zip
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    // CUST.CITY
                    if (billtoAddress != null && billtoAddress.getCity() != null)
                        hlpStr = billtoAddress.getCity().trim();
                    if (hlpStr.length() > 16) hlpStr = hlpStr.substring(0, 16);
                    // The bill-to city takes 16 characters in 17 columns, the state 3 in 4 and the
                    // zip 5 in 5, filling the 26-column right field.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 17, BLANK.charAt(0));
                    hlpStr = "";
                    // CUST.STATE
                    if (billtoAddress != null && billtoAddress.getState() != null)
                        hlpStr = billtoAddress.getState().trim();
                    if (hlpStr.length() > 3) hlpStr = hlpStr.substring(0, 3);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    hlpStr = "";
                    // CUST.ZIP
                    if (billtoAddress != null && billtoAddress.getZipCode() != null)
                        hlpStr = billtoAddress.getZipCode().trim();
                    if (hlpStr.length() > 5) hlpStr = hlpStr.substring(0, 5);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 5, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 7: {
                    // Seventh Address Line
                    hlpStr = "";
                    // Rows 7 to 9 carry only the body line, with 32 blank columns after it.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 8: {
                    //Eighth Address Line
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 9: {
                    //Ninth Address Line
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 10: {
                    //Tenth Address Line
                    hlpStr = "";
                    // Rows 10 to 13 repeat the bill-to name and address on the left, starting at
                    // column 12 after 11 spaces, in 26 columns.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 11, BLANK.charAt(0));
                    hlpStr = billtoCust.getName().trim();
                    if (hlpStr.length() > 25)
                        hlpStr = hlpStr.substring(0, 25);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 11: {
                    //Eleventh Address Line
                    //Line 1 - Bill To address
                    // Columns 1 - 11
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 11, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getStreet() != null)
                        hlpStr = billtoAddress.getStreet().trim();
                    if (hlpStr.length() > 25)
                        hlpStr = hlpStr.substring(0, 25);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";

                    sbuf += ABSStringUtils.LeftPad(hlpStr, 6, BLANK.charAt(0));
                    // Last 6 digits of the statement number
                    hlpStr = nf0.format(st.getInvoiceNumber()).trim();
                    if (hlpStr.length() > 6)
                        hlpStr = hlpStr.substring(hlpStr.length() - 6, hlpStr.length());

                    sbuf += ABSStringUtils.LeftPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 1, BLANK.charAt(0));
                    // The MM-dd-yy date is 8 characters and is padded to 9.
                    hlpStr = statementDateStr;
                    sbuf += ABSStringUtils.rightPad(hlpStr, 9, BLANK.charAt(0));
                    hlpStr = "";
                    // The chain code is cut to 3 characters in a 4-column field. A statement whose
                    // bill-to has no chain prints blanks here.
                    if (billtoChain != null)
                        hlpStr = billtoChain.getCode().trim();
                    if (hlpStr.length() > 3) hlpStr = hlpStr.substring(0, 3);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    // The customer number keeps its first six digits, unlike the statement number,
                    // which keeps its last six. The right block is 6 + 6 + 1 + 9 + 4 + 6 = 32
                    // columns.
                    hlpStr = nf0.format(billtoCust.getNumber()).trim();
                    if (hlpStr.length() > 6) hlpStr = hlpStr.substring(0, 6);
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 6, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 12: {
                    //Twelfth Address Line
                    //Line 2 - Bill To address
                    // Columns 1 - 11
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 11, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getStreet2() != null)
                        hlpStr = billtoAddress.getStreet2().trim();
                    if (hlpStr.length() > 25)
                        hlpStr = hlpStr.substring(0, 25);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));

                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 13: {
                    //Thirteenth Address Line
                    //Line 3 - Bill To address
                    // Columns 1 - 11
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 11, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getCity() != null)
                        hlpStr = billtoAddress.getCity().trim();
                    // The city is 15 characters in 16 columns, the state 3 in 4 and the zip 5 in
                    // 6. After 11 leading spaces the left block is again 37 columns.
                    if (hlpStr.length() > 15) hlpStr = hlpStr.substring(0, 15);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 16, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getState() != null)
                        hlpStr = billtoAddress.getState().trim();
                    if (hlpStr.length() > 3) hlpStr = hlpStr.substring(0, 3);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    hlpStr = "";
                    if (billtoAddress != null && billtoAddress.getZipCode() != null)
                        hlpStr = billtoAddress.getZipCode().trim();
                    if (hlpStr.length() > 5) hlpStr = hlpStr.substring(0, 5);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));

                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 14: {
                    //Fourteenth Address Line
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 15: {
                    //Fifteenth Address Line
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 32, BLANK.charAt(0));

                    sbuf += CRLF;
                }
                break;

                case 16: {// Sixteenth Address Line
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    // Rows 16 to 18 place the plant's name, street and second street in the right
                    // block. Row 18 then adds the plant city line beneath them.
                    if (statementPlant != null)
                        hlpStr = statementPlant.getName().trim();
                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));

                    sbuf += CRLF;
                }

                break;

                case 17: {//Seventeenth Address Line

                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 37, BLANK.charAt(0));
                    sbuf += printStatementLine(sl);

                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    // Plant street
                    hlpStr = "";
                    if (statementPlantAddress != null && statementPlantAddress.getStreet() != null)
                        hlpStr = statementPlantAddress.getStreet().trim();

                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));
                    sbuf += CRLF;

                }

                break;

                // Row 18 replaces the left blank block with the statement number, date and
                // purchase order (6 + 1 + 9 + 21 = 37). It then writes the page footer: the plant
                // city line, the totals, the comments with route and delivery days, the aging
                // headings and the aging amounts.
                case 18: {//Eighteenth Address Line

                    // Last 6 digits of the statement number
                    hlpStr = nf0.format(st.getInvoiceNumber()).trim();
                    if (hlpStr.length() > 6)
                        hlpStr = hlpStr.substring(hlpStr.length() - 6, hlpStr.length());
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 1, BLANK.charAt(0));
                    hlpStr = statementDateStr;
                    sbuf += ABSStringUtils.rightPad(hlpStr, 9, BLANK.charAt(0));
                    hlpStr = "";
                    if (st.getPurchaseOrder() != null)
                        hlpStr = st.getPurchaseOrder().trim();
                    if (hlpStr.length() > 21)
                        hlpStr = hlpStr.substring(0, 21);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 21, BLANK.charAt(0));

                    sbuf += printStatementLine(sl);
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
                    hlpStr = "";
                    // Plant street 2
                    if (statementPlantAddress != null && statementPlantAddress.getStreet2() != null)
                        hlpStr = statementPlantAddress.getStreet2().trim();
                    if (hlpStr.length() > 26)
                        hlpStr = hlpStr.substring(0, 26);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 26, BLANK.charAt(0));

                    sbuf += CRLF;

                    hlpStr = "";
                    // 106 spaces move the plant city, state and zip under the right block, and 106
                    // + 18 + 3 + 5 gives 132 columns.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 106, BLANK.charAt(0));
                    hlpStr = "";
                    // Plant CITY
                    if (statementPlantAddress != null && statementPlantAddress.getCity() != null)
                        hlpStr = statementPlantAddress.getCity().trim();
                    if (hlpStr.length() > 17)
                        hlpStr = hlpStr.substring(0, 17);

                    sbuf += ABSStringUtils.rightPad(hlpStr, 18, BLANK.charAt(0));
                    hlpStr = "";
                    // Plant STATE
                    if (statementPlantAddress != null && statementPlantAddress.getState() != null)
                        hlpStr = statementPlantAddress.getState().trim();
                    if (hlpStr.length() > 2) hlpStr = hlpStr.substring(0, 2);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 3, BLANK.charAt(0));
                    hlpStr = "";
                    // Plant Zip
                    if (statementPlantAddress != null && statementPlantAddress.getZipCode() != null)
                        hlpStr = statementPlantAddress.getZipCode().trim();
                    if (hlpStr.length() > 5) hlpStr = hlpStr.substring(0, 5);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 5, BLANK.charAt(0));

                    sbuf += CRLF;
                    // Previous Balance
                    hlpStr = nf2.format(prevBalance).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 59, BLANK.charAt(0));
                    hlpStr = "";
                    // Charges
                    if (hasChargeLines) {
                        // The totals are in cents with no decimal point, so charges of 1234.50
                        // print as "123450".
                        hlpStr = nf0.format(totalCharges).trim();
                    }
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 15, BLANK.charAt(0));
                    hlpStr = "";
                    // Credits
                    if (hasCreditLines) {
                        hlpStr = nf0.format(totalCredits).trim();
                    }
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 8, BLANK.charAt(0));

                    sbuf += CRLF;
                    // Comments
                    hlpStr = "";
                    if (st.getInvoiceComments() != null)
                        hlpStr = st.getInvoiceComments().trim();
                    if (hlpStr.length() > 16)
                        hlpStr = hlpStr.substring(0, 16);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 17, BLANK.charAt(0));
                    // RT #
                    hlpStr = "";
                    // The route number is cut to its first two digits and right-aligned in 2
                    // columns.
                    if (statementRoute != null) hlpStr = nf0.format(statementRoute.getRouteNumber()).trim();
                    if (hlpStr.length() > 2) hlpStr = hlpStr.substring(0, 2);
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 2, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 1, BLANK.charAt(0));
                    // The delivery-day string is 7 characters, or empty; in both cases it is
                    // padded to 7 columns. The row is 17 + 2 + 1 + 7 + 105 = 132.
                    hlpStr = customerDeliveryDays;
                    sbuf += ABSStringUtils.rightPad(hlpStr, 7, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 105, BLANK.charAt(0));

                    sbuf += CRLF;
                    sbuf += CRLF;
                    // Aging headings
                    hlpStr = "";
                    // The four aging labels start at column 20, each 7 columns wide, with 4-space
                    // gaps between them.
                    sbuf += ABSStringUtils.rightPad(hlpStr, 19, BLANK.charAt(0));
                    hlpStr = "90 DAYS";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 7, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    hlpStr = "60 DAYS";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 7, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    hlpStr = "30 DAYS";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 7, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));
                    hlpStr = "CURRENT";
                    sbuf += ABSStringUtils.rightPad(hlpStr, 7, BLANK.charAt(0));
                    sbuf += CRLF;
                    hlpStr = "";
                    if (billtoChain != null)
                        hlpStr = billtoChain.getCode().trim();
                    if (hlpStr.length() > 4)
                        hlpStr = hlpStr.substring(0, 4);
                    sbuf += ABSStringUtils.rightPad(hlpStr, 5, BLANK.charAt(0));
                    // The customer number keeps up to 9 leading digits, right-aligned, after a
                    // 5-column chain code.
                    hlpStr = nf0.format(billtoCust.getNumber()).trim();
                    if (hlpStr.length() > 9)
                        hlpStr = hlpStr.substring(0, 9);
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 9, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 2, BLANK.charAt(0));
                    // Aging amounts
                    double amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 999, 90);
                    hlpStr = "";
                    if (amt != 0.0) hlpStr = nf2.format(amt).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 10, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 1, BLANK.charAt(0));
                    amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 90, 60);
                    hlpStr = "";
                    if (amt != 0.0) hlpStr = nf2.format(amt).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 10, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 1, BLANK.charAt(0));
                    amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 60, 30);
                    hlpStr = "";
                    if (amt != 0.0) hlpStr = nf2.format(amt).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 10, BLANK.charAt(0));
                    hlpStr = "";
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 1, BLANK.charAt(0));
                    amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 30, 0);
                    hlpStr = "";
                    if (amt != 0.0) hlpStr = nf2.format(amt).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 10, BLANK.charAt(0));

                    hlpStr = "";
                    // The pre-billed amount is formatted with two decimals. It is written
                    // right-aligned in a 20-column field and then again in an 18-column field.
                    hlpStr = nf2.format(st.getPreBilledAmount()).trim();
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 20, BLANK.charAt(0));
                    sbuf += ABSStringUtils.LeftPad(hlpStr, 18, BLANK.charAt(0));

                    sbuf += CRLF;
                    sbuf += CRLF;				}
                break;
            }

            // After row 18 the counter returns to 1, so the next entry starts a new page with the
            // three blank lines and the header blocks again.
            if (++currentLineSeq1 > STATEMENTLINESPERPAGE) {
                currentLineSeq1 = 1;
            }

        }

        return sbuf;
    }

    /**
     * Returns the 63-column body segment for one line. A null entry becomes blanks of the same
     * width, so the side blocks stay aligned on padded rows.
     */
    private String printStatementLine(StatementLine sl) throws ServerArchipelException {
        String returnValue = "";
        if (sl == null)
        {
            returnValue = "";
            returnValue = ABSStringUtils.LeftPad(returnValue, 63);
        }
        else
        {
            // The line is loaded before its transaction type is read, and the type is loaded
            // before its number and code are printed.
            pdStatementLine.load(sl);
            ARTransactionType transType = sl.getTransaction();

            if (transType != null) {
                pdARTransactionType.loadInfo(transType);
            }

            String hlpStr = "";
            // print Route's number left padded to 2
            if (statementRoute != null) hlpStr = nf0.format(statementRoute.getRouteNumber()).trim();
            if (hlpStr.length() > 2) hlpStr = hlpStr.substring(0, 2);
            returnValue += ABSStringUtils.LeftPad(hlpStr, 2, BLANK.charAt(0));
            hlpStr = "";
            // The transaction type number is left-aligned in 2 columns and the MM-dd date
            // right-aligned in 5. For example, March 5 prints as "03-05".
            if (transType != null) hlpStr = nf0.format(transType.getTypeNumber());
            if (hlpStr.length() > 2) hlpStr = hlpStr.substring(0, 2);
            returnValue += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
        // transaction date as MM-dd
            hlpStr = "";
            if (sl.getTransactionDate() != null)
            {
                SimpleDateFormat df = new SimpleDateFormat("MM-dd");
                hlpStr = df.format(sl.getTransactionDate());
            }

            returnValue += ABSStringUtils.LeftPad(hlpStr, 5, BLANK.charAt(0));
            hlpStr = "";
            // The type code takes 3 characters in 4 columns, and the reference 15 characters in 16
            // columns.
            if (transType != null) hlpStr = transType.getCode().trim();
            if (hlpStr.length() > 3) hlpStr = hlpStr.substring(0, 3);
            returnValue += ABSStringUtils.rightPad(hlpStr, 4, BLANK.charAt(0));

            hlpStr = "";
            if (sl.getTransactionReference() != null) hlpStr = sl.getTransactionReference().trim();
            if (hlpStr.length() > 15) hlpStr = hlpStr.substring(0, 15);
            returnValue += ABSStringUtils.rightPad(hlpStr, 16, BLANK.charAt(0));

            // Uses the same cent rounding as the totals pass. amtp keeps the decimal value for the
            // last field.
            double amtp = ABSNumberUtils.round(sl.getAmount(), 6);
            double amt = ABSNumberUtils.round(amtp * 100d, 0);
            long amtInt = (long) amt;

            // Debits and credits land in different columns of the 16-column field. A debit is
            // right-aligned in its first 8 columns; a credit is right-aligned at its end. A 5.00
            // credit puts "500" in columns 14 to 16.
            if ("D".equals(sl.getDebitCredit())) {
                hasChargeLines = true;
                // Adds the line to the per-page sums. initStatementData resets these for each
                // statement.
                totalChargesPerPage += amtInt;
                hlpStr = nf0.format(amtInt);
                hlpStr = ABSStringUtils.LeftPad(hlpStr, 8, BLANK.charAt(0));
                returnValue += ABSStringUtils.rightPad(hlpStr, 16, BLANK.charAt(0));
            }
            else {
                hasCreditLines = true;
                totalCreditsPerPage += amtInt;
                hlpStr = nf0.format(amtInt);
                returnValue += ABSStringUtils.LeftPad(hlpStr, 16, BLANK.charAt(0));
            }
            hlpStr = "";
            returnValue += ABSStringUtils.rightPad(hlpStr, 2, BLANK.charAt(0));
            hlpStr = "";
            // The first 6 characters of the reference are repeated after a 2-space gap.
            if (sl.getTransactionReference() != null) hlpStr = sl.getTransactionReference().trim();
            if (hlpStr.length() > 6) hlpStr = hlpStr.substring(0, 6);
            returnValue += ABSStringUtils.rightPad(hlpStr, 6, BLANK.charAt(0));
        // amount with two decimals, credits negated
            if ("D".equals(sl.getDebitCredit()))
                hlpStr = nf2.format(amtp);
            else
                hlpStr = nf2.format(-1d * amtp);
            // The decimal amount fills the last 10 columns and credits are negated, so a 5.00
            // credit prints as "-5.00". The widths add up to 2 + 2 + 5 + 4 + 16 + 16 + 2 + 6 + 10
            // = 63.
            returnValue += ABSStringUtils.LeftPad(hlpStr, 10, BLANK.charAt(0));
        }
        return returnValue;
    }

    /**
     * Builds a 7-character string with one slot per weekday. Each slot holds that day's delivery
     * type, or a blank when there is no delivery that day.
     */
    private String getCustomerDeliveryDays() throws ServerArchipelException
    {
        String returnValue = "";
        char [] custDelDays = {' ', ' ', ' ', ' ', ' ', ' ', ' '};

        // Without a bill-to customer the result is empty, and row 18 pads it to 7 spaces.
        if (billtoCust == null)
            return returnValue;

        ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(billtoCust.getID(), 1);
        if (customerDeliveryDays != null)
        {
            DeliveryDay delDay;
            Iterator it = customerDeliveryDays.iterator();
            while (it.hasNext())
            {
                delDay = (DeliveryDay) it.next();
                // Day numbers must be 1 to 7, because any other value throws an index exception. A
                // repeated day overwrites the earlier entry. Days 1 and 3 with type 'D' give "D D
                // ".
                custDelDays[delDay.getDayNumber()-1] = delDay.getDeliveryType();
            }

            StringBuilder sb = new StringBuilder("");
            for (int k = 0; k < 7; k++) {
                sb.append(custDelDays[k]);
            }
            returnValue = sb.toString();
        }
        else
            returnValue = "";

        return returnValue;
    }

    /**
     * Fills the per-statement fields that both printing methods read. Each related record is
     * loaded before it is used, and route and per-page state are reset so nothing carries over
     * from the previous statement.
     */
    private void initStatementData(InvoiceHeader st) throws ServerArchipelException {

        statementBU = st.getInvoiceBusinessUnit();
        if (statementBU != null) pdBussinesUnit.loadInfo(statementBU);
        // A missing business unit leaves the plant and plant address null, and the printing code
        // then prints those fields blank.
        statementPlant = statementBU != null ? statementBU.getPlant() : null;
        if (statementPlant != null) pdPlant.loadInfo(statementPlant);
        statementPlantAddress = statementPlant != null ? statementPlant.getAddress() : null;
        if (statementPlantAddress != null) pdAddress.loadInfo(statementPlantAddress);

        // The statement must have a debtor, because its chain here and its name and number in
        // printStatement are read without null checks.
        billtoCust = st.getDebtor();
        pdCustomer.loadInfo(billtoCust);

        billtoAddress = st.getAddress();
        billtoChain = billtoCust.getChain();
        if (billtoChain!=null) pdChain.load(billtoChain);

        statementDate = st.getInvoiceDate();
        statementDateStr = "";
        // The statement date is printed as MM-dd-yy, for example "03-05-24"; an 8-character value.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
        statementDateStr = "";
        statementDateStr = df.format(statementDate);

        deltoCust = st.getCustomer();
        if (deltoCust != null) pdCustomer.loadInfo(deltoCust);
        // The previous balance is looked up from the statement date, the bill-to customer and the
        // deliver-to customer, which may be null.
        prevBalance = pdInvoiceHeader.getPreviousBalanceForStatement(st.getInvoiceDate(), billtoCust, deltoCust);

        statementRoute = null;
        if (st.getRouteStop()!=null) {
            statementRoute = st.getRouteStop().getRoute();
            if (statementRoute != null)
                pdRoute.loadInfo(statementRoute);
        }

        totalChargesPerPage = 0;
        totalCreditsPerPage = 0;
        // Delivery days are computed after billtoCust has been set, since getCustomerDeliveryDays
        // reads it.
        customerDeliveryDays = getCustomerDeliveryDays();
    }

    /**
     * Orders statements by the debtor's chain code, then by sortingType: 1 by debtor number, 2 by
     * debtor name, 3 by address zip, 4 by route number, then invoice weekday, then stop number.
     * Any other value keeps the order by chain code only.
     */
    private static class MyStatementComparator implements Comparator
    {
        int sortingType;
        MyStatementComparator(int sortingType) {
            this.sortingType = sortingType;
        }

        public int compare(Object o1, Object o2)
        {
            InvoiceHeader statement1;
            InvoiceHeader statement2;
            statement1 = (InvoiceHeader) o1;
            statement2 = (InvoiceHeader) o2;

            long type1 = -1;
            long type2 = -1;
            int compValue = 0;
            Customer b1 = statement1.getDebtor();
            Customer b2 = statement2.getDebtor();

            Chain c1 = null;
            Chain c2 = null;
            if (b1 != null) c1 = b1.getChain();
            if (b2 != null) c2 = b2.getChain();

            // Statements are always grouped by chain code first
            String s1, s2;
            // A missing debtor or chain counts as an empty code. That sorts before any non-empty
            // code, so statements without a chain come first.
            if (c1 != null)  	s1 = c1.getCode();
            else  				s1 = "";
            if (c2 != null)  	s2 = c2.getCode();
            else  				s2 = "";

            compValue = compareStrings(s1, s2);
            if (compValue != 0)
                return compValue;

            switch (sortingType)
            {
                case 1:
                    // A missing debtor counts as number 0 and sorts before positive numbers.
                    if (statement1.getDebtor() != null) 	type1 = statement1.getDebtor().getNumber();
                    else  							type1 = 0;

                    if (statement2.getDebtor() != null)  	type2 = statement2.getDebtor().getNumber();
                    else  							type2 = 0;

                    compValue = compareNumbers(type1, type2);
                    break;

                case 2:
                    if (statement1.getDebtor() != null)  	s1 = statement1.getDebtor().getName();
                    else  							s1 = "";

                    if (statement2.getDebtor() != null)  	s2 = statement2.getDebtor().getName();
                    else  							s2 = "";

                    compValue = compareStrings(s1, s2);
                    break;

                // Zip codes compare as strings, so "02134" sorts before "10001", and "9" sorts
                // after "10001".
                case 3:
                    if (statement1.getAddress() != null)
                    {
                        if (statement1.getAddress().getZipCode() != null)  s1 = statement1.getAddress().getZipCode();
                        else  											s1 = "";
                    }
                    else
                        s1 = "";

                    if (statement2.getAddress() != null)
                    {
                        if (statement2.getAddress().getZipCode() != null)  	s2 = statement2.getAddress().getZipCode();
                        else  												s2 = "";
                    }
                    else
                        s2 = "";

                    compValue = compareStrings(s1, s2);
                    break;

                case 4:
                    if (statement1.getRouteStop() != null)
                    {
                        if (statement1.getRouteStop().getRoute() != null)  	type1 = statement1.getRouteStop().getRoute().getRouteNumber();
                        else  	type1 = 0;
                    }
                    else
                        type1 = 0;

                    if (statement2.getRouteStop() != null)
                    {
                        if (statement2.getRouteStop().getRoute() != null)  	type2 = statement2.getRouteStop().getRoute().getRouteNumber();
                        else  type2 = 0;
                    }
                    else
                        type2 = 0;
                    // Route number decides first. Ties fall back to the weekday of the invoice
                    // date and then to the stop number, with a missing route stop counting as 0.
                    compValue = compareNumbers(type1, type2);
                    if (compValue != 0)
                        return compValue;

                    type1 = ABSDateUtils.getABSDayOfWeek(statement1.getInvoiceDate());
                    type2 = ABSDateUtils.getABSDayOfWeek(statement2.getInvoiceDate());
                    compValue = compareNumbers(type1, type2);
                    if (compValue == 0) {
                        if (statement1.getRouteStop() != null) 	type1 = statement1.getRouteStop().getStopNumber();
                        else type1 = 0;

                        if (statement2.getRouteStop() != null)  	type2 = statement2.getRouteStop().getStopNumber();
                        else 	type2 = 0;

                        compValue = compareNumbers(type1, type2);
                    }

                    break;

                // Collections.sort is stable, so with an unknown sortingType, statements in the
                // same chain keep their input order.
                default:
                    break;
            }

            return compValue;
        }

        /**
         * Returns -1, 0 or 1 without subtracting the two numbers, so long values cannot overflow.
         */
        private int compareNumbers(long n1, long n2)
        {
            if (n1 == n2) return 0;
            else
                return n1 < n2 ? -1 : 1;
        }

        /**
         * Null sorts before any string. Other strings use String.compareTo, which is
         * case-sensitive, so "Z" sorts before "a".
         */
        private int compareStrings(String s1, String s2)
        {
            if (s1 == null  &&  s2 == null)  	return 0;
            else if (s1 == null)  	return -1;
            else if (s2 == null)  	return 1;
            else  	return s1.compareTo(s2);
        }
    }

    /**
     * Orders statement lines by transaction date and then by transaction type code. Lines with no
     * transaction use an empty code, which sorts first among lines with the same date.
     */
    private static class MyStatementLineComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            StatementLine sl1;
            StatementLine sl2;
            sl1 = (StatementLine) o1;
            sl2 = (StatementLine) o2;

            Date d1 = sl1.getTransactionDate();
            Date d2 = sl2.getTransactionDate();
            int compValue = ABSDateUtils.compareSQLDates(d1, d2);
            if (compValue != 0)
                return compValue;

            String s1 = "";
            String s2 = "";
            if (sl1.getTransaction() != null) s1 = sl1.getTransaction().getCode();
            if (sl2.getTransaction() != null) s2 = sl2.getTransaction().getCode();
            compValue = compareStrings(s1, s2);

            return compValue;
        }

        private int compareStrings(String s1, String s2)
        {
            if (s1 == null  &&  s2 == null)  	return 0;
            else if (s1 == null)  	return -1;
            else if (s2 == null)  	return 1;
            else  	return s1.compareTo(s2);
        }
    }
}

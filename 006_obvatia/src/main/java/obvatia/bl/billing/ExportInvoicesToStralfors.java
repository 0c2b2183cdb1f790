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

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    protected ABSResourceBundle res;

    public static final String CRLF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";
    public static final String SPACE = " ";
    public static final String PIPE = "|";
    public static final String TAB = "    ";

    public static final int NO_OF_DECIMALS = 2;

    private String printFileName;

    private Charset asciiCharset;
    protected String charsetName = "";

    private FileOutputStream fos;
    private OutputStreamWriter osw;

    protected String PROCESSING_FILE_NAME = "ExportInvoicesToStralfors";
    private FileWriter logProcessing = null;

    /**
     * The session is taken once at construction; with prototype scope each new instance picks up
     * the session current at that time.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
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

    private NumberFormat numberFormatAmount;
    private NumberFormat nf0;
    private SimpleDateFormat dateFormat;

    private long numberOfRecordsPerPlant = 0;
    private long numberOfInvoicesPerPlant = 0;
    private long numberOfRecordsPerPayBy = 0;
    private long numberOfInvoicesPerPayBy = 0;
    private long numberOfRecordsPerInvoice = 0;

    // GLOBAL VARIABLES / CONSTANTS FOR USE IN ALL FUNCTIONS
    private Date currentDate = null;
    private String expDirExtInvoice = null;
    private int acceptGiroFormat = 0;

    private int plantSeqNr = 0;
    private int year1 = 0, year2 = 0, year3 = 0, year4 = 0, year5 = 0, year6 = 0;
    private int week1 = 0, week2 = 0, week3 = 0, week4 = 0, week5 = 0, week6 = 0;

    private static final boolean debug = false;

    private double totalResidualValue = 0.0;
    private double totalRepairs = 0.0;
    private double totalRestockingFee = 0.0;
    private double totalEmblems = 0.0;
    private double totalSales = 0.0;
    private double totalPrepCharge = 0.0;
    private double totalGarmentCharge = 0.0;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public ExportInvoicesToStralfors() {
        // The resource bundle follows the language of the session captured when this object was
        // created.
        res = ABSResourceBundle.getBundle("ExportInvoicesToStralfors_Res",
                ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
        // The day-month-year pattern without separators gives, for example, 05032024 for 5 March
        // 2024.
        dateFormat = new SimpleDateFormat("ddMMyyyy");

        numberFormatAmount = NumberFormat.getInstance();
        // Exactly two decimals with no grouping, so 1234.5 is written as 1234.50 (the decimal mark
        // depends on the default locale).
        numberFormatAmount.setMinimumFractionDigits(NO_OF_DECIMALS);
        numberFormatAmount.setMaximumFractionDigits(NO_OF_DECIMALS);
        numberFormatAmount.setGroupingUsed(false);

        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        // Whole numbers only with no grouping, so 12345.6 is written as 12346 using the format's
        // default rounding.
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
    }

    // IDs of the pay-by customers whose pay-by list has already been printed
    ArrayList payByLists = new ArrayList();

    private boolean payByWasPrintedForPayByCustomer(long payByCustID, long payByNr) {
        // A null list counts as nothing printed yet, so the first pay-by customer is never
        // reported as a duplicate.
        boolean alreadyPrinted = payByLists == null ? false : payByLists.contains(payByCustID);
        if (alreadyPrinted) {
            // The pay-by number is logged, not the customer ID used for the lookup, so the log
            // shows the number users know.
            showMessage(logProcessing, TAB + "PayByList already printed for pay by customer " + formatNumber(payByNr));
        }
        return alreadyPrinted;
    }

    private void addPayByCustToPrintedPayByLists(long payByCustID) {
        // The list is created lazily here as well, so adding still works if the field was cleared
        // to null between runs.
        if (payByLists == null) {
            payByLists = new ArrayList();
        }
        payByLists.add(payByCustID);
    }

    private void readSettings(final Plant plant, final FileWriter fw) {
        int chset = 0;
        try {
            chset = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
            // A failed read falls back to setting value 0, which is then mapped to a charset like
            // any other setting value.
            chset = 0;
        }
        charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);

        // Charset.forName throws if the mapped name is unknown or unsupported; that exception is
        // not caught here.
        asciiCharset = Charset.forName(charsetName);

        expDirExtInvoice = "";
        try {
            expDirExtInvoice = systemSettingsAndModulesMgr.getStringSettingValue(plant, "EXPDIREXTINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIREXTINVOICE");
            // On failure this is null, not the empty string set just before, so callers must check
            // for null to detect a missing export directory.
            expDirExtInvoice = null;
            // Unlike the charset failure, this one is also written to the processing log passed
            // in, so the run shows why no directory was found.
            showMessage(fw, res.getString("msgErrSystemSetting") + " EXPDIREXTINVOICE");
        }

        try {
            acceptGiroFormat = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ACCEPTGIROFORMAT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " ACCEPTGIROFORMAT");
            showMessage(fw, res.getString("msgErrSystemSetting") + " ACCEPTGIROFORMAT");
            // Zero is the fallback value when the setting cannot be read.
            acceptGiroFormat = 0;
        }
    }
}

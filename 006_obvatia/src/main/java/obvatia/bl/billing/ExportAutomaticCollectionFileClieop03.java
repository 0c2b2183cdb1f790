/*
 * Writes a Clieop03 collection file through callbacks: the PDInvoiceHeader query receives this
 * instance and drives the public writers in the order header, invoices, closing. The open writer,
 * file, laundry account, running totals and record count are held in fields shared across those
 * calls, so one instance serves one export. writeRecord pads each record and counts it, and the
 * totals feed the batch closing. The file is closed in finally, and skipped invoices are reported
 * as warnings only afterwards.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Writes the automatic collection file in the Dutch Clieop03 format (fixed records of 50 characters): file header,
 * one collection batch with its header lines, one transaction per settled invoice, batch and file closing. The
 * invoices are selected by PDInvoiceHeader.collectDataAndCallExportClieop03, which calls back the record writers.
 */
@Service
@Scope("prototype")
public class ExportAutomaticCollectionFileClieop03 implements MethodObject {

    /**
     * writeRecord pads every record with spaces or cuts it to this length.
     */
    private static final int RECORD_LENGTH = 50;

    /** transaction type of a collection ("incasso") */
    private static final String TRANSACTION_TYPE_COLLECTION = "1002";

    private PDInvoiceHeader pdInvoiceHeader;

    /**
     * When null, getProxyPL creates one on first use.
     */
    private ProxyCallbackProgressListener proxyPL;

    /**
     * This stays null when the header failed, and writeClosingLines then writes nothing.
     */
    private BufferedWriter writer;

    private File file;

    /**
     * Digits only. It is the counter account in every transaction and is added into the account
     * total.
     */
    private String laundryBankAccount;

    /**
     * The sum of the written transactions, reported in the batch closing.
     */
    private long totalAmountInCents;

    /**
     * For each invoice, the payer account plus the laundry account; only the last 10 digits are
     * reported.
     */
    private long totalAccountNumbers;

    /**
     * Counts every record written, from the file header on.
     */
    private int numberOfRecords;

    /**
     * Only written invoices are counted; this decides whether the file is returned.
     */
    private int numberOfInvoices;

    /**
     * Collected during the export and shown as warnings after the file is closed.
     */
    private final ArrayList<String> skippedInvoices = new ArrayList<>();

    /**
     * Exports the settled, not yet exported (or with reSend the already exported) invoices with automatic collection.
     *
     * @return the written file, null when no invoice was found or the file could not be written
     */
    public File exportAutomaticCollectionFile(ProxyCallbackProgressListener proxyPL, ArrayList selectedBUs, Date fromInvoiceDate, Date toInvoiceDate,
            long fromInvoiceNumber, long toInvoiceNumber, boolean reSend) throws ServerArchipelException {
        this.proxyPL = proxyPL;
        try {
            pdInvoiceHeader.collectDataAndCallExportClieop03(this, selectedBUs, fromInvoiceDate, toInvoiceDate, fromInvoiceNumber, toInvoiceNumber,
                    reSend);
        } finally {
            // Releases the file even when the query throws.
            close();
        }
        for (String skipped : skippedInvoices) {
            proxyPL.setWarningMessage(skipped);
        }
        // A file holding only headers is not returned.
        return numberOfInvoices > 0 ? file : null;
    }

    public ProxyCallbackProgressListener getProxyPL() {
        // Created lazily so that callbacks work even when the caller passed no listener.
        if (proxyPL == null) {
            proxyPL = new ProxyCallbackProgressListener();
        }
        return proxyPL;
    }

    public File getFile() {
        return file;
    }

    public int getNumberOfInvoices() {
        return numberOfInvoices;
    }

    /** Opens the file and writes the file header and the batch header records; false when the file cannot be written. */
    public boolean createAndWriteHeaderFile(DTOExportClieop03 dto) {
        LocalDate today = LocalDate.now();
        String creationDate = today.format(DateTimeFormatter.ofPattern("ddMMyy"));
        // The day plus the sequence modulo 100; on day 07 with sequence 123 this gives "0723".
        String fileID = today.format(DateTimeFormatter.ofPattern("dd")) + zeros(dto.getDaySequenceNo() % 100, 2);
        File folder = new File(ABSFolders.getInstance().getLogFolder() + File.separator + "clieop03");
        // Fails only when the folder is missing and cannot be created.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            getProxyPL().setErrorMessage("Folder " + folder.getPath() + " could not be created.");
            return false;
        }
        // Sequence 5 is padded to "0005". An existing file of the same name is truncated by
        // newBufferedWriter.
        file = new File(folder, "CLIEOP03_" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + zeros(dto.getDaySequenceNo(), 4) + ".txt");
        laundryBankAccount = digits(dto.getLaundryBankAccount());
        // The eleven proof applies only when the DTO asks for it.
        if (dto.getElevenProofBankInstitution() && !isElevenProof(laundryBankAccount)) {
            getProxyPL().setErrorMessage("Laundry bank account " + dto.getLaundryBankAccount() + " is not valid.");
            return false;
        }
        try {
            writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1);
            String sender = left(dto.getInvoiceBUCode() == null ? "" : dto.getInvoiceBUCode(), 5);
            writeRecord("0001A" + creationDate + "CLIEOP03" + sender + fileID + "1");
            // The account is padded with leading zeros to 10 digits, the batch is numbered 0001,
            // and the currency defaults to EUR.
            writeRecord("0010B" + "10" + zeros(laundryBankAccount, 10) + zeros(1, 4) + left(currency(dto), 3));
            writeRecord("0030B" + "1" + "000000" + left(dto.getOriginator(), 35) + "P");
            return true;
        } catch (IOException e) {
            getProxyPL().setErrorMessage("File " + file.getPath() + " could not be written: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the transaction records of the invoice and marks it exported. An invoice whose bank account fails the eleven
     * proof is skipped (and logged); false only when the file cannot be written.
     */
    public boolean exportInvoice(DTOExportClieop03 dto) throws ServerArchipelException {
        // Counted before validation, so skipped invoices also advance the bar.
        getProxyPL().incrementBar();
        // A non-blank customer billing account wins over the general bank account.
        String payerAccount = digits(dto.getCustomerBillingInfoBankAccount() != null && !dto.getCustomerBillingInfoBankAccount().trim().isEmpty()
                ? dto.getCustomerBillingInfoBankAccount() : dto.getBankAccount());
        // An empty account is always skipped; the eleven proof applies only when the flag is set,
        // because && binds tighter than ||.
        if (payerAccount.isEmpty() || dto.getElevenProofCustomerBillInfo() && !isElevenProof(payerAccount)) {
            skippedInvoices.add("Invoice " + dto.getInvoiceNumber() + " of customer " + dto.getBillToCustomerNumber()
                    + " skipped: bank account not valid.");
            // Returns true so that the export goes on with the next invoice.
            return true;
        }
        // 12.345 with 2 decimals gives 1235.
        long cents = toCents(dto.getPayThisAmount(), dto.getInvoiceAmountDecimals());
        try {
            // Amount in 12 digits, then the payer and laundry accounts in 10 digits each.
            writeRecord("0100A" + TRANSACTION_TYPE_COLLECTION + zeros(cents, 12) + zeros(payerAccount, 10) + zeros(laundryBankAccount, 10));
            writeRecord("0110B" + left(dto.getBillToCustomerName(), 35));
            writeRecord("0113B" + left(dto.getCustomerCity(), 35));
            writeRecord("0150A" + left(String.valueOf(dto.getInvoiceNumber()), 16));
            writeRecord("0160B" + left("Invoice " + dto.getInvoiceNumber() + " customer " + dto.getBillToCustomerNumber(), 32));
        } catch (IOException e) {
            getProxyPL().setErrorMessage("File " + file.getPath() + " could not be written: " + e.getMessage());
            return false;
        }
        // Totals change only after all records of the invoice are written.
        totalAmountInCents += cents;
        // Only the last 10 digits are added; "123456789012" adds 3456789012. The account is known
        // to be non-empty here.
        totalAccountNumbers += Long.parseLong(payerAccount.length() > 10 ? payerAccount.substring(payerAccount.length() - 10) : payerAccount);
        // The laundry account is never checked for emptiness, so an empty one adds 0.
        totalAccountNumbers += laundryBankAccount.isEmpty() ? 0 : Long.parseLong(laundryBankAccount);
        numberOfInvoices++;
        // Marked exported as soon as its records are written, before the closing records.
        pdInvoiceHeader.updateExportClieop03(dto.getInvoiceHeaderID());
        return true;
    }

    /** Writes the batch closing (totals) and file closing records. */
    public void writeClosingLines(int invoiceAmountDecimals) {
        if (writer == null) {
            return;
        }
        // The account total keeps its last 10 digits, so 12345678901 gives 2345678901.
        try {
            // the batch closing counts its own record too
            writeRecord("9990A" + zeros(totalAmountInCents, 18) + zeros(totalAccountNumbers % 10_000_000_000L, 10) + zeros(numberOfRecords + 1, 7));
            writeRecord("9999A" + "9");
        } catch (IOException e) {
            // Only logged; the caller still gets the file.
            ExceptionHandlerServer.handleWithLogOnly(e, "Clieop03 file");
        }
    }

    private void writeRecord(String record) throws IOException {
        // Each record ends with CR LF after being padded to 50 characters.
        writer.write(left(record, RECORD_LENGTH));
        writer.write("\r\n");
        numberOfRecords++;
    }

    private void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Clieop03 file");
            }
            // Setting it to null makes a second close harmless.
            writer = null;
        }
    }

    private static String currency(DTOExportClieop03 dto) {
        return dto.getCurrencyCode() == null ? "EUR" : dto.getCurrencyCode();
    }

    private static long toCents(double amount, int decimals) {
        // Negative decimals count as 0; with 0 decimals, 12.5 rounds to 13.
        return BigDecimal.valueOf(amount).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).movePointRight(Math.max(decimals, 0)).longValue();
    }

    /** The eleven proof of Dutch bank account numbers of 9 or 10 digits. */
    static boolean isElevenProof(String account) {
        // Only 9 or 10 digits can pass.
        if (account.length() < 9 || account.length() > 10) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < account.length(); i++) {
            // Weights run from the length down to 1; "123456789" sums to 165, which is divisible
            // by 11, so it passes.
            sum += (account.length() - i) * (account.charAt(i) - '0');
        }
        return sum % 11 == 0;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static String zeros(long value, int length) {
        return zeros(String.valueOf(value), length);
    }

    private static String zeros(String value, int length) {
        // Null or empty becomes "0"; longer values keep their last digits, so "12345" with length
        // 4 gives "2345".
        String digits = value == null || value.isEmpty() ? "0" : value;
        if (digits.length() > length) {
            return digits.substring(digits.length() - length);
        }
        return "0".repeat(length - digits.length()) + digits;
    }

    private static String left(String value, int length) {
        String text = value == null ? "" : value;
        if (text.length() > length) {
            // Overlong text keeps its first characters; shorter text is padded with spaces on the
            // right.
            return text.substring(0, length);
        }
        return text + " ".repeat(length - text.length());
    }
}

package obvatia.bl.billing;

import java.io.IOException;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds the Dutch accept giro payment reference ("betalingskenmerk") and the OCR code line of an invoice.
 * <p>
 * The reference has 16 digits: a check digit (weighted modulo 11) followed by the customer number (7 digits) and the
 * invoice number (8 digits); format 3 uses the short reference of 7 digits (check digit and 6 digits of the invoice
 * number). The code line holds the reference, the amount in cents with its check digit and the laundry bank account of
 * the debtor; it is filled for format 4 only on invoices (always in the list variant used by the export).
 */
@Service
@Scope("prototype")
public class AcceptGiroReferenceProcedures implements MethodObject {

    /** weights of the modulo 11 check digit, from the rightmost digit on */
    private static final int[] WEIGHTS = { 2, 4, 8, 5, 10, 9, 7, 3, 6, 1 };

    private static final int FORMAT_SHORT_REFERENCE = 3;

    private static final int FORMAT_WITH_CODE_LINE = 4;

    private PDBankInstitution pdBankInstitution;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private Plant loadedPlant;

    private int acceptGiroFormat;

    private final Map<Long, String> laundryAccountPerDebtor = new HashMap<>();

    /** Reads the accept giro format of the plant; later calls for the same plant do nothing. */
    public void loadDefaultsOnce(Plant plant) throws ServerArchipelException {
        // Plants are compared by id, so another Plant object for the same plant also skips the
        // reload. A null plant always reloads.
        if (loadedPlant != null && plant != null && loadedPlant.getID() == plant.getID()) {
            return;
        }
        loadedPlant = plant;
        // With no plant the format is 0. The list variant of fillAcceptGiroFields reads this
        // field, not a parameter.
        acceptGiroFormat = plant == null ? 0 : systemSettingsAndModulesMgr.getIntSettingValue(plant, "ACCEPTGIROFORMAT");
        // The account cache holds one plant's debtors only, so it is emptied when the plant
        // changes.
        laundryAccountPerDebtor.clear();
    }

    /**
     * Fills the accept giro reference (and for format 4 the code line) of the invoice. Invoices in another currency than
     * the plant's are not paid by accept giro: they are logged and left empty.
     */
    public void fillAcceptGiroFields(ABSResourceBundle res, InvoiceHeader ih, int acceptGiroFormat, ScheduledProcessLogFile logProcessing,
            Currency plantCurrency) throws ServerArchipelException, IOException {
        // Format 0 means the plant uses no accept giro.
        if (acceptGiroFormat == 0) {
            return;
        }
        // An invoice is skipped only when both currencies are known and the invoice currency id is
        // above 0. An invoice without a currency is treated as the plant's.
        if (plantCurrency != null && ih.getCurrency() != null && ih.getCurrency().getID() > 0 && ih.getCurrency().getID() != plantCurrency.getID()) {
            if (logProcessing != null) {
                logProcessing.addMessageLinePlusNewLine("Invoice " + ih.getInvoiceNumber() + ": no accept giro, currency "
                        + ih.getCurrency().getCode() + " differs from " + plantCurrency.getCode());
            }
            return;
        }
        // With no debtor the customer number is 0, giving seven zero digits in the reference.
        long customerNumber = ih.getDebtor() != null ? ih.getDebtor().getNumber() : 0;
        String reference = acceptGiroFormat == FORMAT_SHORT_REFERENCE ? shortReference(ih.getInvoiceNumber())
                : reference(customerNumber, ih.getInvoiceNumber());
        ih.setAcceptGiroReference(reference);
        // The code line needs the debtor's laundry account, so it is set only for format 4 with a
        // debtor.
        if (acceptGiroFormat == FORMAT_WITH_CODE_LINE && ih.getDebtor() != null) {
            ih.setAcceptGiroCodeLine(codeLine(reference, ih.getPayThisAmount(), laundryAccount(ih.getDebtor().getID())));
        }
    }

    /**
     * Reference and code line of the invoices paid by another customer (pay-by statement): the reference is built from
     * the debtor and the pay-by customer numbers.
     *
     * @return [reference, code line]
     */
    public ArrayList<String> fillAcceptGiroFields(long debtorID, double payThisAmount, long debtorNumber, long payByCustomerNumber, long currencyID,
            Date invoiceDate) throws ServerArchipelException {
        // This variant always builds the code line, whatever the format. Call loadDefaultsOnce
        // first to set the format.
        ArrayList<String> result = new ArrayList<>();
        String reference = acceptGiroFormat == FORMAT_SHORT_REFERENCE ? shortReference(payByCustomerNumber)
                : reference(debtorNumber, payByCustomerNumber);
        result.add(reference);
        result.add(codeLine(reference, payThisAmount, laundryAccount(debtorID)));
        return result;
    }

    private String laundryAccount(long debtorID) throws ServerArchipelException {
        String account = laundryAccountPerDebtor.get(debtorID);
        if (account == null) {
            BankInstitution bank = pdBankInstitution.getLaundryBankInstitutionForDebtor(debtorID);
            account = bank == null || bank.getLaundryBankAccount() == null ? "" : bank.getLaundryBankAccount().replaceAll("[^0-9]", "");
            // Empty accounts are cached too, so each debtor is looked up at most once per plant.
            laundryAccountPerDebtor.put(debtorID, account);
        }
        return account;
    }

    /** @return the 16 digit reference: check digit, customer number (7 digits), number (8 digits) */
    static String reference(long customerNumber, long number) {
        // The modulo keeps only the last 7 and 8 digits. For example, customer 1234 and invoice 56
        // give "0001234" + "00000056".
        String digits = pad(customerNumber % 10_000_000L, 7) + pad(number % 100_000_000L, 8);
        return checkDigit(digits) + digits;
    }

    /** @return the 7 digit reference: check digit and 6 digits of the number */
    static String shortReference(long number) {
        // Only the last 6 digits count. For example, invoice 56 gives "000056" and reference
        // "1000056".
        String digits = pad(number % 1_000_000L, 6);
        return checkDigit(digits) + digits;
    }

    /** @return reference, amount in cents (10 digits) with check digit and account (10 digits), separated by blanks */
    static String codeLine(String reference, double amount, String account) {
        // Negative amounts become 0. Rounding is half up to cents, so 12.345 becomes 1235 cents,
        // padded to "0000001235".
        long cents = BigDecimal.valueOf(Math.max(amount, 0)).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValue();
        String amountDigits = pad(cents, 10);
        // An empty account gives ten zeros. A longer account keeps its last 10 digits.
        return reference + " " + amountDigits + checkDigit(amountDigits) + " " + pad(account.isEmpty() ? 0 : Long.parseLong(account), 10);
    }

    /** Weighted modulo 11 check digit (11 - remainder; 10 gives 1, 11 gives 0). */
    static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // The rightmost digit gets weight 2, and the weights repeat after 10 digits.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            sum += digit * WEIGHTS[i % WEIGHTS.length];
        }
        // For "000056": 6×2 + 5×4 = 32, and 32 % 11 = 10, so 11 − 10 = 1. A remainder of 0 gives
        // 0, and a remainder of 1 gives 1.
        int check = 11 - sum % 11;
        return check == 11 ? 0 : check == 10 ? 1 : check;
    }

    private static String pad(long value, int length) {
        String text = String.valueOf(value);
        // pad(42, 5) gives "00042". A longer value is cut from the left, so pad(1234567, 6) gives
        // "234567".
        return text.length() >= length ? text.substring(text.length() - length) : "0".repeat(length - text.length()) + text;
    }
}

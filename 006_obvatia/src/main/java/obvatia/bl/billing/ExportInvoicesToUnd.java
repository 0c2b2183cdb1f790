package obvatia.bl.billing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * FOAPAL accounting codes (Fund, Organization, Account, Program, Activity, Location) of the invoices of university
 * customers: splitting a code into its parts and validating it. Used when invoices are finalized for the UND company.
 * <p>
 * A code is written with its parts separated by "-" (or blanks), e.g. "100010-251000-720000-1000". The validation list
 * (system setting FOAPALVALIDATION, "\\" when there is none) is a file of the valid codes, one per line, optionally
 * followed by ";" and the date (yyyy-MM-dd) the code expires.
 */
public final class ExportInvoicesToUnd {

    /** the parts of a FOAPAL code, in order */
    public static final String[] PARTS = { "Fund", "Organization", "Account", "Program", "Activity", "Location" };

    /** parts a code needs at least (fund, organization, account) */
    private static final int MINIMUM_PARTS = 3;

    /** the message of the last failed validation */
    public static String lastErrorMsg = "";

    private ExportInvoicesToUnd() {
    }

    /** @return the parts of the code (upper case, without separators); empty for an empty code */
    public static ArrayList<String> getFoapalOperationCodesAndParts(String foapalCode) {
        ArrayList<String> parts = new ArrayList<>();
        if (foapalCode == null || foapalCode.trim().isEmpty()) {
            return parts;
        }
        // A run of hyphens and blanks is one separator: "100010 - 251000-720000" gives three
        // parts. A leading "-" yields an empty part, which is dropped below.
        for (String part : foapalCode.trim().toUpperCase().split("[-\\s]+")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * @param foapalValidation the file of the valid codes, "\\" or null for none
     * @param foapalValidationResponse 1 when all six parts are required, else the first three
     * @param checkExpiry an expired code is refused
     * @return 0 valid, -1 not found (empty or not in the list), -2 parts missing or too long, -3 illegal characters, -4
     *         expired
     */
    public static int isFoapalCodeValid(String foapalValidation, int foapalValidationResponse, List<String> parts, String foapalCode,
            boolean checkExpiry) {
        // Shared by all callers and reset by every validation.
        lastErrorMsg = "";
        // parts are supplied by the caller; the code string itself is only checked for its
        // characters.
        if (foapalCode == null || foapalCode.trim().isEmpty() || parts == null || parts.isEmpty()) {
            return -1;
        }
        if (!foapalCode.trim().matches("[A-Za-z0-9\\-\\s]+")) {
            // The message lists the characters that are not allowed, e.g. "/" for "100010/251000".
            lastErrorMsg = foapalCode.replaceAll("[A-Za-z0-9\\-\\s]", "");
            return -3;
        }
        int required = foapalValidationResponse == 1 ? PARTS.length : MINIMUM_PARTS;
        if (parts.size() < required || parts.size() > PARTS.length) {
            // Since the size is below required (at most 6), the index is in range: two parts give
            // "Account missing".
            lastErrorMsg = parts.size() < required ? PARTS[parts.size()] + " missing" : "too many parts";
            return -2;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).length() > 6) {
                lastErrorMsg = PARTS[i] + " " + parts.get(i) + " too long";
                return -2;
            }
        }
        // One backslash, two backslashes, or a blank name all mean there is no list. The code is
        // then accepted once its format checks pass.
        if (foapalValidation == null || foapalValidation.trim().isEmpty() || "\\\\".equals(foapalValidation) || "\\".equals(foapalValidation)) {
            return 0;
        }
        Path list = Paths.get(foapalValidation.trim());
        // A missing list file gives -2, not -1.
        if (!Files.isRegularFile(list)) {
            lastErrorMsg = "validation list " + list + " not found";
            return -2;
        }
        // List entries are split and upper-cased the same way, so "100010 251000 720000" matches a
        // line "100010-251000-720000;..."; parts must be upper case to match.
        String normalized = String.join("-", parts);
        try {
            for (String line : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                String[] fields = line.split(";");
                // The first matching line decides. A blank line never matches because it yields no
                // parts.
                if (!normalized.equals(String.join("-", getFoapalOperationCodesAndParts(fields[0])))) {
                    continue;
                }
                // A code stays valid on its expiry date itself. A date that cannot be parsed gives
                // -2, but only on the matching line and with checkExpiry.
                if (checkExpiry && fields.length > 1 && !fields[1].trim().isEmpty()
                        && LocalDate.parse(fields[1].trim()).isBefore(LocalDate.now())) {
                    return -4;
                }
                return 0;
            }
        } catch (IOException | DateTimeParseException e) {
            lastErrorMsg = e.getMessage();
            return -2;
        }
        return -1;
    }
}

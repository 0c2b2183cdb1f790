package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.database.DatabaseScript;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Runs the invoice scripts (module INVOICESCRIPT) for an invoice, e.g. to produce electronic invoices: each script is a
 * database call taking the invoice header ID and language code and returning the document (CLOB), a status (0 = ok)
 * and a message. The document is written to a file named with the script's prefix, the invoice number and the script's
 * extension, in the script's specific location (store location 2) or else the log folder's "invoicescripts" folder.
 */
@Service
@Scope("prototype")
public class RunInvoiceDatabaseScripts implements MethodObject {

    /** usage of the database scripts run for invoices */
    public static final int USAGE_INVOICE = 2;

    /** store location: the script's specific location */
    private static final int STORE_SPECIFIC_LOCATION = 2;

    private PDDatabaseScript pdDatabaseScript;

    /**
     * @param script the script to run, null for all active invoice scripts
     * @param outputFolder folder of the documents, null for the script's location
     * @param fileName name of the document, null for prefix + invoice number + extension
     * @param fileMode 'A' appends to an existing document, any other value replaces it
     * @return whether every script ran with status 0
     */
    public boolean runInvoiceScript(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, String languageCode, DatabaseScript script,
            String outputFolder, String fileName, char fileMode) throws ServerArchipelException {
        // The list holds either the one given script or all active scripts of usage 2. When no
        // script matches, nothing runs and true is returned.
        List<DatabaseScript> scripts = new ArrayList<>();
        if (script != null) {
            scripts.add(script);
        } else {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("active", 1, "Y", 9);
            sc.addCondition("usage", 1, Integer.valueOf(USAGE_INVOICE), 9);
            scripts.addAll(pdDatabaseScript.getCollection(sc));
        }
        boolean allOK = true;
        for (DatabaseScript current : scripts) {
            List<?> result = pdDatabaseScript.executeInvoiceScript(current, invoiceHeader.getID(), languageCode);
            // A result needs the document, the status and the message in that order. A shorter or
            // null result counts as a failure, and the loop goes on so one failing script does not
            // stop the others.
            if (result == null || result.size() < 3) {
                allOK = false;
                message(proxyPL, true, "Script " + current.getCode() + " failed for invoice " + invoiceHeader.getInvoiceNumber());
                continue;
            }
            // A null status counts as 0, i.e. ok.
            int status = result.get(1) == null ? 0 : ((Number) result.get(1)).intValue();
            if (status != 0) {
                allOK = false;
                message(proxyPL, true, "Script " + current.getCode() + " for invoice " + invoiceHeader.getInvoiceNumber() + ": " + result.get(2));
                continue;
            }
            // A successful script without a document writes no file and leaves allOK as it is.
            if (result.get(0) != null) {
                // &= always calls writeDocument, so later documents are still written after an
                // earlier failure, but allOK stays false once set.
                allOK &= writeDocument(proxyPL, current, invoiceHeader, (Clob) result.get(0), outputFolder, fileName, fileMode == 'A');
            }
        }
        return allOK;
    }

    private boolean writeDocument(ProxyCallbackProgressListener proxyPL, DatabaseScript script, InvoiceHeader invoiceHeader, Clob document,
            String outputFolder, String fileName, boolean append) {
        // The output folder given wins. Next comes the specific location, used only when store
        // location is 2 and a location is set. Last comes the log folder's "invoicescripts"
        // folder.
        String folderName = outputFolder != null ? outputFolder
                : script.getStoreLocation() == STORE_SPECIFIC_LOCATION && script.getSpecificLocation() != null ? script.getSpecificLocation()
                        : ABSFolders.getInstance().getLogFolder() + File.separator + "invoicescripts";
        File folder = new File(folderName);
        if (!folder.isDirectory()) {
            // When the folder cannot be made, the write below fails and is reported as an
            // unwritten document.
            folder.mkdirs();
        }
        // Example: prefix "EI", invoice number 1234 and extension "xml" or ".xml" both give
        // "EI1234.xml". Without an extension the name is "EI1234", and a null prefix adds nothing.
        String name = fileName != null ? fileName
                : (script.getFileNamePrefix() == null ? "" : script.getFileNamePrefix()) + invoiceHeader.getInvoiceNumber()
                        + (script.getFileNameExtension() == null || script.getFileNameExtension().isEmpty() ? ""
                                : (script.getFileNameExtension().startsWith(".") ? "" : ".") + script.getFileNameExtension());
        File file = new File(folder, name);
        // CREATE makes the file in both modes; TRUNCATE_EXISTING clears an existing file before
        // writing, APPEND adds to it. Both streams are closed by the try.
        try (Reader reader = document.getCharacterStream();
                Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            reader.transferTo(writer);
            return true;
        } catch (IOException | java.sql.SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Invoice script document " + file.getPath());
            message(proxyPL, true, "Document " + file.getPath() + " could not be written: " + e.getMessage());
            return false;
        }
    }

    /**
     * Without a progress listener the messages are dropped.
     */
    private static void message(ProxyCallbackProgressListener proxyPL, boolean error, String text) {
        if (proxyPL == null) {
            return;
        }
        if (error) {
            proxyPL.setErrorMessage(text);
        } else {
            proxyPL.setMessage(text);
        }
    }
}

package obvatia.x.controller.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * A page that scans ID codes through the scan panel. For each code typed, the panel asks
 * shouldScan, then actionScan; unless the page waits for the user's answer, it processes the scan
 * (actionProcessScan, actionAfterProcessScan).
 */
public interface ITSScanController {

    /**
     * The questions a scan page asks before going on.
     */
    enum WarningTypes {
        ROUTE_CHANGE, REOPEN_ROUTE, ID_CODE_CHANGE, VALIDATION, COMPLETE_ROUTE, SAME_BARCODE
    }

    /**
     * False stops the scan of the code in the panel (e.g. a question is asked first).
     */
    boolean shouldScan();

    /**
     * Called only after shouldScan returned true; the code is then processed by actionProcessScan,
     * at once unless waitForUserInput is true.
     */
    void actionScan(String idCode) throws ServerArchipelException;

    /**
     * True while a question or selection dialog is open, so the scan is processed later.
     */
    boolean waitForUserInput();

    /**
     * Runs once the scan may go on, either right after actionScan or after the user has answered;
     * actionAfterProcessScan follows it.
     */
    void actionProcessScan() throws ServerArchipelException;

    void actionAfterProcessScan();

    void handleException(Exception e);

    void resetForm();

    /**
     * The flags shown in the panel's flag area.
     */
    List<Flag> getFlagList();

    /**
     * Prepares the item scanned for display; nothing to prepare by default.
     */
    default void prepareUI(UniqueItem ui) {
    }
}

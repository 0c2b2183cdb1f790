package obvatia.proxy;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.exceptions.ServerArchipelException;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client side helper over the application access manager, for work that takes more than one
 * server call.
 */
public class ApplicationAccessHelperMgr {

    private static final Logger log = LogManager.getLogger();

    private final IApplicationAccessMgr applicationAccessMgr;

    public ApplicationAccessHelperMgr(IApplicationAccessMgr applicationAccessMgr) {
        this.applicationAccessMgr = applicationAccessMgr;
    }

    /**
     * Queues the labels of the unique items replaced by the web client. With one label file per
     * unique item the items are queued one by one, so that each gets its own print queue record
     * (and file); otherwise they are queued together.
     */
    public void createPrinterQueueRecordFromWebClientReplaceSmartBarcodes(List<? extends PersistentObject> uniqueItems,
            int labelTypeCodeOrName, long labelPrinterID, long labelLayoutID, int quantity, boolean freeOfCharge,
            String nsServer, int nsPort, boolean separateFilePerUniqueItem) throws ServerArchipelException {
        // A null or empty list makes no server call and queues nothing.
        if (uniqueItems == null || uniqueItems.isEmpty()) {
            return;
        }
        // nsServer and nsPort are used only in this log line.
        log.debug("Queueing labels for " + uniqueItems.size() + " unique item(s) on application server " + nsServer + ":" + nsPort
                + (separateFilePerUniqueItem ? ", one file per unique item" : ""));
        // With n items this makes n server calls. If one of them throws, the loop stops, and the
        // items before it stay queued.
        if (separateFilePerUniqueItem) {
            for (PersistentObject uniqueItem : uniqueItems) {
                // A one-element list makes each call produce its own print queue record.
                applicationAccessMgr.createPrinterQueueRecord(Collections.singletonList(uniqueItem), labelTypeCodeOrName,
                        labelPrinterID, labelLayoutID, quantity, freeOfCharge);
            }
        } else {
            applicationAccessMgr.createPrinterQueueRecord(uniqueItems, labelTypeCodeOrName, labelPrinterID, labelLayoutID,
                    quantity, freeOfCharge);
        }
    }

    /**
     * Called when the proxy drops its connection. The helper makes its server calls on the
     * caller's thread, so it has no thread of its own left to stop.
     */
    public void stopRunningThreads() {
        // There is nothing to stop. The method exists so the proxy can release every helper the
        // same way.
        log.debug("Application access helper released");
    }
}

package obvatia.x.model.scan;

import obvatia.x.controller.scan.ITSScanController;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import java.io.Serializable;

/**
 * The ID code input of a scan page: each page's controller has its own, registers as its parent and
 * gives it to the page; the scan controller runs the scan of the typed code through it.
 */
@Named
@Dependent
public class ScanPanel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the page's controller registers itself. doScan() does nothing while it is null.
     */
    private ITSScanController parentController;
    private String idCode = "";
    private boolean scanNotPossible;
    private boolean showFlagPanel = true;

    /**
     * This is an inner class so the scan actions reach this panel's code and parent. There is one
     * controller per panel.
     */
    private final ScanController scanController = new ScanController();

    /**
     * Runs the scan of the code in the panel for the parent controller.
     */
    public class ScanController implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Scans the code unless the parent stops it; the scan is processed at once unless the
         * parent waits for the user.
         */
        public void doScan() {
            // With no parent, with scanning blocked, or with a blank code, nothing happens and the
            // typed code stays in the panel.
            if (parentController == null || scanNotPossible || idCode == null || idCode.isBlank()) {
                return;
            }
            try {
                if (!parentController.shouldScan()) {
                    return;
                }
                // Surrounding spaces are cut only for the scan; idCode itself keeps them.
                parentController.actionScan(idCode.trim());
                // When the parent waits for the user, the code stays in the panel until
                // processScan() or rejectScan() runs.
                if (!parentController.waitForUserInput()) {
                    processScan();
                }
            } catch (Exception e) {
                parentController.handleException(e);
                // After a failure the code is dropped, so the next scan starts from an empty
                // field.
                resetScannedIdCode();
            }
        }

        /**
         * Processes the scanned code; the panel is then ready for the next code.
         */
        public void processScan() {
            try {
                parentController.actionProcessScan();
                parentController.actionAfterProcessScan();
            } catch (Exception e) {
                parentController.handleException(e);
            } finally {
                // Runs in finally, so the code is cleared even when processing fails.
                resetScannedIdCode();
            }
        }

        /**
         * Drops the scanned code without processing it.
         */
        public void rejectScan() {
            resetScannedIdCode();
        }
    }

    public ScanController getScanController() {
        return scanController;
    }

    public void setParentController(ITSScanController parentController) {
        this.parentController = parentController;
    }

    public ITSScanController getParentController() {
        return parentController;
    }

    public void resetScannedIdCode() {
        idCode = "";
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public boolean isScanNotPossible() {
        return scanNotPossible;
    }

    public void setScanNotPossible(boolean scanNotPossible) {
        this.scanNotPossible = scanNotPossible;
    }

    public boolean isShowFlagPanel() {
        return showFlagPanel;
    }

    public void setShowFlagPanel(boolean showFlagPanel) {
        this.showFlagPanel = showFlagPanel;
    }
}

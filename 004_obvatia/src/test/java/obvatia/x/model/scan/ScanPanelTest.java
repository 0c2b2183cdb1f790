/*
 * Tests that a ScanPanel's scan controller drives its parent page through a fixed order of calls.
 * A recording implementation of the page interface logs each callback as a string, and the tests
 * assert that list exactly. The first test checks that a scanned code passes through shouldScan,
 * actionScan, processing and after-processing, and that the panel's code is emptied afterwards.
 * The second test covers two stops. While the page waits for user input, the scan stops after
 * actionScan. When the page refuses the scan, it stops after shouldScan.
 */
package obvatia.x.model.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.garment.Flag;
import obvatia.x.controller.scan.ITSScanController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScanPanelTest {

    /** Records what the panel asks of the page. */
    static class RecordingPage implements ITSScanController {
        /**
         * handleException adds "error", so an exception during a scan shows up here and fails the
         * exact-order checks.
         */
        final List<String> calls = new ArrayList<>();
        boolean scanAllowed = true;
        /**
         * Returned by waitForUserInput, which is not logged.
         */
        boolean waiting;

        @Override
        public boolean shouldScan() {
            calls.add("shouldScan");
            return scanAllowed;
        }

        @Override
        public void actionScan(String idCode) {
            calls.add("scan " + idCode);
        }

        @Override
        public boolean waitForUserInput() {
            return waiting;
        }

        @Override
        public void actionProcessScan() {
            calls.add("process");
        }

        @Override
        public void actionAfterProcessScan() {
            calls.add("after");
        }

        @Override
        public void handleException(Exception e) {
            calls.add("error");
        }

        @Override
        public void resetForm() {
        }

        @Override
        public List<Flag> getFlagList() {
            return Collections.emptyList();
        }
    }

    @Test
    void aScannedCodeIsProcessedAndThePanelCleared() {
        ScanPanel panel = new ScanPanel();
        RecordingPage page = new RecordingPage();
        panel.setParentController(page);
        // The surrounding spaces are dropped before actionScan, since the expected call is "scan
        // 0012345678".
        panel.setIdCode(" 0012345678 ");

        panel.getScanController().doScan();

        assertThat(page.calls).containsExactly("shouldScan", "scan 0012345678", "process", "after");
        assertThat(panel.getIdCode()).isEmpty();
    }

    @Test
    void aScanWaitsWhileThePageAsksTheUser() {
        ScanPanel panel = new ScanPanel();
        RecordingPage page = new RecordingPage();
        page.waiting = true;
        panel.setParentController(page);
        panel.setIdCode("0012345678");

        panel.getScanController().doScan();
        // No "process" or "after": waiting for the user halts the scan after actionScan.
        assertThat(page.calls).containsExactly("shouldScan", "scan 0012345678");

        // With shouldScan returning false, actionScan is no longer called.
        page.scanAllowed = false;
        page.calls.clear();
        panel.getScanController().doScan();
        assertThat(page.calls).containsExactly("shouldScan");
    }
}

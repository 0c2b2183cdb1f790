/*
 * Carries one callback's server state and log lines to a console; both values are returned exactly
 * as the constructor received them.
 */
package obvatia.reportserver.callback;

import java.util.ArrayList;

/**
 * The state of the report server for a console; see ICallbackObjectReportServerElements.
 */
public class CallbackObjectReportServerElements implements ICallbackObjectReportServerElements {

    private static final long serialVersionUID = 1L;

    private final int reportServerState;
    private final ArrayList<String> logs;

    public CallbackObjectReportServerElements(int reportServerState, ArrayList<String> logs) {
        this.reportServerState = reportServerState;
        // The list is kept as given and not copied, so a later change by the caller shows in
        // getLogs; null means there are no new lines.
        this.logs = logs;
    }

    @Override
    public int getReportServerState() {
        return reportServerState;
    }

    @Override
    public ArrayList<String> getLogs() {
        return logs;
    }
}

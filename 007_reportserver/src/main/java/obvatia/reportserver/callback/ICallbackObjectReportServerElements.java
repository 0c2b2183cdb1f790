package obvatia.reportserver.callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a report server console receives with each callback: the server state (see
 * IReportServerMgr) and the log lines written since the previous callback, or null when there are
 * none.
 */
public interface ICallbackObjectReportServerElements extends Serializable {

    int getReportServerState();

    ArrayList<String> getLogs();
}

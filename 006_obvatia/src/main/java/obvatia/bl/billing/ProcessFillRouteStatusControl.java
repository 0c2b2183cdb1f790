/*
 * Runs the plant's route status control fill through the data layer and records the outcome in its
 * own log, closing the log in every case. Both a nonzero result and an exception set the process
 * to status 3. An exception is logged and reported and does not reach the caller.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.PDRouteControl;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process filling the route status control (database procedure FILLROUTESTATUSCONTROL) of the plant.
 */
@Service
@Scope("prototype")
public class ProcessFillRouteStatusControl implements MethodObject {

    /**
     * Calls the database procedure and returns its result code.
     */
    private PDRouteControl pdRouteControl;

    /** Runs the procedure; a result other than 0, or a database error, marks the process failed (status 3). */
    public void callFillRouteStatusControl(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "FillRouteStatusControl");
        try {
            // The whole plant process is passed, so the procedure's parameters come from it.
            int result = pdRouteControl.processFillRouteStatusControl(plantProcess);
            if (result != 0) {
                plantProcess.setStatus(3);
                log.addMessageLinePlusNewLine("Filling the route status control ended with result " + result, 3);
            } else {
                log.addMessageLinePlusNewLine("Route status control filled", 1);
            }
        } catch (Exception e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            // Logged only, not rethrown; status 3 is what tells the scheduler that the run failed.
            ExceptionHandlerServer.handleWithLogOnly(e, "FillRouteStatusControl");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }
}

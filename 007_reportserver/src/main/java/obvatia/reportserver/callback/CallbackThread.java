package obvatia.reportserver.callback;

import obvatia.reportserver.FrameReportServer;
import obvatia.reportserver.MainUI;

import java.rmi.RemoteException;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a report server console up to date: asks the report server for its state and new log
 * lines at a fixed interval and shows them in the window, until the server stops answering or the
 * window is closed.
 */
public class CallbackThread extends Thread {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Milliseconds between two callbacks.
     */
    static final long REFRESH_INTERVAL = 1000;

    private final String identifier;
    private final FrameReportServer frameServer;

    /**
     * @param identifier identifies this console to the server, which keeps the log lines for it
     */
    public CallbackThread(String identifier, FrameReportServer frameServer) {
        super("CallbackThread-" + identifier);
        this.identifier = identifier;
        this.frameServer = frameServer;
        // A daemon, so a polling console does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (frameServer.getInstance() != null) {
            try {
                // The remote call stays off the event thread; only showing its result is queued to
                // it.
                final ICallbackObjectReportServerElements elements =
                        MainUI.getInstance().getReportServerManager().getCallbackObjectReportServerElements(identifier);
                SwingUtilities.invokeLater(() -> {
                    try {
                        frameServer.processCallbackObjectsServerElements(elements);
                    } catch (RemoteException e) {
                        logger.error("", e);
                    }
                });
            } catch (Exception e) {
                // Any failure ends polling after one message in the window; the thread does not
                // retry.
                logger.error("The report server does not answer", e);
                SwingUtilities.invokeLater(() -> {
                    try {
                        frameServer.addMessage("Connection with Report Server interrupted");
                        frameServer.showState(5);
                    } catch (RemoteException re) {
                        logger.error("", re);
                    }
                });
                return;
            }
            try {
                Thread.sleep(REFRESH_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops polling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import java.rmi.RemoteException;

import javax.swing.SwingUtilities;

/**
 * Passes the calls to a report server window on the Swing event thread, so any thread may call
 * it; a failing call is logged.
 */
public class ProxyReportServerUI implements IReportServerUI {

    private final IReportServerUI ui;

    private interface UICall {
        void run() throws RemoteException;
    }

    public ProxyReportServerUI(IReportServerUI ui) {
        this.ui = ui;
    }

    @Override
    public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) {
        invoke(() -> ui.setTitle(hostName, portNumber, dbSID, dbUser));
    }

    @Override
    public void showState(int state) {
        invoke(() -> ui.showState(state));
    }

    @Override
    public void addMessage(String msg) {
        invoke(() -> ui.addMessage(msg));
    }

    private void invoke(UICall call) {
        // Returns at once and keeps the call order. A failure is only logged and never reaches the
        // caller, nor is it thrown on the event thread.
        SwingUtilities.invokeLater(() -> {
            try {
                call.run();
            } catch (RemoteException | RuntimeException e) {
                ExceptionHandler.handleWithLogOnly(e, "The report server window could not be updated");
            }
        });
    }
}

package obvatia.callback.server;

import obvatia.forms.FrameServer;

import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the server window up to date: asks for the state of the application server at a fixed
 * interval and shows it in the window, until stopped.
 */
public class CallbackThreadFrameServer extends Thread {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Milliseconds between two updates of the window.
	 */
	static final long REFRESH_INTERVAL = 1000;

	private final FrameServer frameServer;
	private final Supplier<ICallbackObjectServerElements> serverState;
	private volatile boolean running = true;

	/**
	 * @param serverState gives the current state of the application server, null while it is
	 *        not reachable
	 */
	public CallbackThreadFrameServer(FrameServer frameServer, Supplier<ICallbackObjectServerElements> serverState) {
		super("CallbackThreadFrameServer");
		this.frameServer = frameServer;
		this.serverState = serverState;
		// As a daemon it does not keep the JVM alive.
		setDaemon(true);
	}

	/**
	 * Ends the updates after the current one.
	 */
	public void stopRunning() {
		running = false;
		// The interrupt wakes the sleep, so stopping takes effect without waiting up to 1000 ms.
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				// Read on this thread; only the drawing goes to the Swing event thread.
				final ICallbackObjectServerElements state = serverState.get();
				SwingUtilities.invokeLater(() -> {
					if (state != null) {
						frameServer.processCallbackObjectsServerElements(state);
					}
					// Runs even without state, so the window keeps redrawing while the server
					// cannot be reached.
					frameServer.updateUI();
				});
			} catch (RuntimeException e) {
				logger.error("Reading the state of the application server failed", e);
			}
			try {
				Thread.sleep(REFRESH_INTERVAL);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and ends the loop.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}

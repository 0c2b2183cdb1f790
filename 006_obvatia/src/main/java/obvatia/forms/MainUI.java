package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

/**
 * The console of an application server that runs elsewhere: the server window (FrameServer)
 * connected through the server's remote bridge. Arguments: host and RMI port of the server.
 */
public class MainUI {

	private static final int STATE_CONNECTING = 4;
	private static final int STATE_NOT_CONNECTED = 5;

	/**
	 * volatile, so other threads see the manager that the connect thread sets.
	 */
	private static volatile IServerMgr serverManager;

	private final String host;
	private final int port;
	private FrameServer frame;
	private volatile Thread connecting;

	public MainUI(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static void main(String[] args) {
		// Host defaults to localhost and port to 1099. A port that is not a number ends main with
		// NumberFormatException.
		MainUI console = new MainUI(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 1099);
		// The window is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			console.frame = new FrameServer(console, "");
			console.frame.setVisible(true);
			console.connect();
		});
	}

	/**
	 * The server manager of the connected server, null while not connected.
	 */
	public static IServerMgr getServerManager() {
		return serverManager;
	}

	/**
	 * Looks the server up in the background; the window shows connecting until it answers.
	 */
	public void connect() {
		frame.setGuiState(STATE_CONNECTING);
		connecting = new Thread(() -> {
			try {
				IRemoteBridge bridge = ProxyAppServerCommon.retrieveRemoteBridge(true, host, port);
				IServerMgr manager = (IServerMgr) Proxy.newProxyInstance(IServerMgr.class.getClassLoader(), new Class<?>[] { IServerMgr.class },
						new RemoteBridgeProxy(IServerMgr.class, bridge::invoke, null, null, null));
				// Only the latest attempt applies its result. cancel or a newer connect replaces
				// this thread, so a late answer is dropped.
				if (connecting == Thread.currentThread()) {
					serverManager = manager;
					// The frame is updated through invokeLater because this code runs on the
					// connect thread.
					SwingUtilities.invokeLater(() -> {
						frame.setServerManager(manager);
						frame.showServerState();
					});
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "No application server at " + host + ":" + port);
				SwingUtilities.invokeLater(() -> frame.setGuiState(STATE_NOT_CONNECTED));
			}
		}, "console-connect");
		connecting.start();
	}

	/**
	 * Gives up connecting.
	 */
	public void cancel() {
		// The running lookup is not interrupted. Its result is only ignored.
		connecting = null;
		frame.setGuiState(STATE_NOT_CONNECTED);
	}
}

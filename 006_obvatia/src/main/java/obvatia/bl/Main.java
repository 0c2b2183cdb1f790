package obvatia.bl;

import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.forms.FrameServer;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSFolders;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * Starts the application server: reads the settings (AppServer.properties in the configuration
 * folder, or the file given as first argument), creates the Spring context over the obvatia
 * packages with the REST controllers on the REST port (RESTPort), then starts the server
 * (ServerMgr.startServer) from the server window when there is a display, else at once with the
 * log on the console. Argument -console: no window even with a display.
 */
@SpringBootApplication(scanBasePackages = "obvatia", nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class,
		exclude = { DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
				UserDetailsServiceAutoConfiguration.class })
public class Main {

	private static final Logger log = LogManager.getLogger();

	private static ConfigurableApplicationContext context;

	public static void main(String[] args) throws Exception {
		List<String> arguments = Arrays.asList(args);
		// The window is used only when there is a display and -console is not given.
		boolean window = !GraphicsEnvironment.isHeadless() && !arguments.contains("-console");
		// The first argument not starting with '-' names the settings file. Any further ones are
		// ignored.
		String settingsFile = arguments.stream().filter(a -> !a.startsWith("-")).findFirst().orElse(null);

		// Must run before ServerConfig.load, which without a file looks in the configuration
		// folder.
		ABSFolders.getInstance().initFolderSettings(System.getProperty("user.dir"));
		// Read before the Spring context starts, because the REST port of the context comes from
		// these settings.
		ServerConfig.load(settingsFile);
		context = new SpringApplicationBuilder(Main.class).headless(!window)
				.properties("server.port=" + ServerConfig.getInt("RESTPort", 8080), "spring.main.allow-circular-references=true")
				.run();

		ServerMgr serverMgr = getBean(ServerMgr.class);
		// Stops the server when the JVM exits. stopServer returns at once when the server is not
		// started.
		Runtime.getRuntime().addShutdownHook(new Thread(serverMgr::stopServer, "shutdown"));
		boolean autoStart = ServerConfig.getSettings().getBooleanProperty("AutoStart", true);
		if (window) {
			String version = getBean(ServerVersionCheckMgr.class).getServerVersion();
			// Lines are collected from here on, so the start-up log shows in the window when it
			// opens.
			serverMgr.keepLogForWindow();
			SwingUtilities.invokeLater(() -> {
				FrameServer frame = new FrameServer(serverMgr, version);
				CallbackThreadFrameServer callbackThread = new CallbackThreadFrameServer(frame, serverMgr::getServerElements);
				frame.setCallbackThreadFrameServer(callbackThread);
				callbackThread.start();
				frame.setVisible(true);
			});
			// With a window and AutoStart off, the start is left to the window's button. Without a
			// window the server always starts.
			if (!autoStart) {
				return;
			}
		}
		// A failed start is only logged. The Spring context and the REST port keep running.
		try {
			serverMgr.startServer();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Start of the application server");
			log.error("The application server did not start: {}", e.getMessage());
		}
	}

	public static <T> T getBean(Class<T> type) {
		// Fails until main or setContext has set the context.
		return context.getBean(type);
	}

	/**
	 * A prototype bean built with the given constructor arguments.
	 */
	public static <T> T getBean(Class<T> type, Object... args) {
		return context.getBean(type, args);
	}

	/**
	 * Sets the context the beans come from (the started server's, or a test's).
	 */
	public static void setContext(ConfigurableApplicationContext applicationContext) {
		context = applicationContext;
	}
}

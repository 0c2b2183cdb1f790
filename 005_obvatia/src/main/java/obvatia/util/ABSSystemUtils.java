package obvatia.util;

import obvatia.bl.ResumableProcessingMethod;
import obvatia.bl.applicationaccess.CheckProcessLogThread;
import obvatia.bl.applicationaccess.DTODialogInfo;
import obvatia.bl.session.UserSession;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.DialogsAccessRightsDetails;
import obvatia.proxy.IRemoteBridgeClientInvoker;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.log.IRemoteBridgeProxyLogger;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ABS System Utilities class contains utility functions for the usage of the
 * application in the context of an operating system environment.
 *
 */
public class ABSSystemUtils {

    /** defines a flag to check the available memory when trying to read data from the stream */
    private static boolean checkForAvailableMemoryDuringDeserialization = false;
    
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * The memory threshold value (in bytes), a twentieth of the maximum memory.
     */
    public static final long MEMORY_THRESHOLD = (long)Math.ceil(MAX_MEMORY/20.0);

    /** default path to the dump file, specified at the startup of the application */
    private static String defaultDumpFileDirectory;

    /**Constants for the self test status: not available*/
    public static final int SELF_TEST_STATUS_NOT_AVAILABLE = -1;
    /**Constants for the self test status: ok*/
    public static final int SELF_TEST_STATUS_OK = 1;
    /**Constants for the self test status: a test was performed and failed*/
    public static final int SELF_TEST_STATUS_ERROR = 2;
    /**Constant indicating the type of dialogs tests (for table dialogs), representing the fact that we 
     * want to count the number of records of the database table.*/
    public static final long TABLE_COUNT_RECORDS = 0l;
    /**Constant indicating the type of dialogs tests (for table dialogs), representing the fact that we 
     * want to read all records of the database table.*/
    public static final long TABLE_ALL_RECORDS = -1l;
    /**Constant representing the interval (in seconds) used for checking the server side process log.*/
    public static final int INTERVAL_SECONDS = 30;
    
    /**
     * Holds every measured proxy creation duration in milliseconds, keyed by interface. Lists are
     * only grown, never cleared, so each scheduled log reports totals since startup.
     */
    private static final Map<Class<?>, List<Long>> PROXY_CREATION_TIME = new ConcurrentHashMap<>();
    
    public static final String SRC           = "src";
    public static final String META_INF      = "META-INF";
    public static final String MANIFEST_MF   = "MANIFEST.MF";
    public static final String SLASH         = "/";
    public static final String WEB_INF       = "WEB-INF";
    public static final String BOOT_INF      = "BOOT-INF";
    public static final String CLASSES       = "classes";
    public static final String LIB           = "lib";
    
    public static final String APPLICATION_SERVER_CODEBASE_PATH = SLASH + BOOT_INF + SLASH + CLASSES;
    public static final String APPLICATION_SERVER_LIB_PATH      = BOOT_INF + SLASH + LIB + SLASH;
    public static final String MANIFEST_PATH                    = SLASH + META_INF + SLASH + MANIFEST_MF;

    private static final Logger logger = LogManager.getLogger();

    private static ScheduledExecutorService proxyCreationTimeLogger;
    
    private ABSSystemUtils(){
        // no instance allowed
    }

    /**
     * Returns true if the current operation system is
     * linux based.
     * @return true if the current operation system is linux based.
     */
    public static boolean isLinuxOS() {
        return "linux".equalsIgnoreCase(System.getProperty("os.name"));
    }

    /** 
     * @return the currently used memory in bytes
     */
    public static long usedMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * @return the available free memory in bytes
     */
    public static long getAvailableFreeMemoryInMegaBytes() {
        // Free memory plus the heap not yet claimed from the JVM (max minus total). The result is
        // in bytes, not megabytes. Example: max 1024 MB, total 512 MB, free 100 MB gives 612 MB.
        return Runtime.getRuntime().freeMemory() + MAX_MEMORY
                - Runtime.getRuntime().totalMemory();
    }

    /**
     * Helper method which asks JVM to perform GC.
     */
    public static void tryToRunGc() {
        System.gc();
    }

    /**
     * The method runs GC to put the application in some definite state.
     */
    public static void runGC(){
        for(int r=0; r < 4; ++r)
            runGarbageCollector();
    }

    /**
     * Runs Garbage collector trying to get most memory back.
     */
    public static void runGarbageCollector(){
        long usedMem1 = usedMemory();
        long usedMem2 = Long.MAX_VALUE;
        int i=0;
        // Repeats GC while each pass frees memory, stopping at the first pass that frees nothing
        // or after 500 passes. The first pass always runs because usedMem2 starts at
        // Long.MAX_VALUE.
        while(usedMem1 < usedMem2 && i<500){
            Runtime.getRuntime().runFinalization();
            tryToRunGc();
            Thread.currentThread();
            Thread.yield(); 
            usedMem2 = usedMem1;
            usedMem1 = usedMemory();
            ++i;
        }
    }

    /**
     * Launch the associated application for a given file name. For example if the file is <BR>
     * <B>to do.doc</B><BR>
     * it would open an application like
     * Microsoft Office Word associated with this extension.
     * Without Desktop support, only non-Linux (Windows) systems are handled.
     * @param fileName : the pathname of the file
     * @throws Exception if executing the command raises an error
     */
    public static void launchAssociatedApp(String fileName) throws Exception {
        Desktop desktop = null;
        // Before more Desktop API is used,
        // first check whether Desktop is supported by JVM
        if (Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();
            File file = new File(fileName);
            desktop.open(file);
        } else if (!isLinuxOS()) { //not Linux OS
            String systemRoot = System.getenv("SystemRoot");
            if (systemRoot == null) {
                throw new Exception("SystemRoot environment variable is missing!");
            }
            String cmdPath = systemRoot + "\\System32\\cmd.exe";
            // The placeholder last element is always replaced with fileName before exec, so only
            // fileName reaches "start".
            String[] command = { cmdPath, "/c", "start", "file:\"c:\\to do.doc\"" };
            command[command.length - 1] = fileName;
            Runtime.getRuntime().exec(command);
        }
    }

    /**
     * Compress a list of files to a zip file named <code>destFileName</code>
     *
     * @param files String list of file names
     * @param destFileName destination file name
     * @param deleteFilesAfterCompress If true, the files listed in <code>files</code> will be erased
     * @throws Exception : if no files are found, or any IO error
     */
    public static void packToZip(List files, String destFileName, boolean deleteFilesAfterCompress)
            throws Exception {
        File zipFile = new File(destFileName);
        BufferedInputStream bis = null;

        try (FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[2048];
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                String name = (String)it.next();
                File file = new File(name);
                // bis is kept outside the try-with-resources so the finally block can close the
                // stream of a file that failed part way through the copy.
                bis = new BufferedInputStream(new FileInputStream(file));
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setMethod(ZipEntry.DEFLATED);
                entry.setSize(file.length());
                zos.putNextEntry(entry);
                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
                bis.close();
                if (deleteFilesAfterCompress == true) {
                    // Each file is deleted right after its own entry is written. If a later file
                    // fails, earlier files are already gone and the zip is incomplete.
                    Files.delete(Paths.get(file.getPath()));
                }
            } // for
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
    }

    /**
     * Read a long from a property. If the
     * property is not available or not a long,
     * the default value is returned.
     * @param props from which to get the property
     * @param propertyName the name of the property
     * @param defaultValue default value to be returned if property is not available.
     * @return the read value, or the default value
     */
    public static long readLongProperty(Properties props, String propertyName, long defaultValue) {
        String val = props.getProperty(propertyName);
        // A blank or whitespace-only value counts as missing and gives the default.
        if (val == null || "".equalsIgnoreCase(val.trim())) {
            return defaultValue;
        }
        return ABSNumberUtils.toLong(val, defaultValue);
    }

    /**
     * Read an integer from a property. If the
     * property is not available or not an integer,
     * the default value is returned.
     * @param props from which to read the property
     * @param propertyName the name of the property
     * @param defaultValue default value to be returned if property is not available
     * @return the read value, or the default value
     */
    public static int readIntProperty(Properties props, String propertyName, int defaultValue) {
        String val = props.getProperty(propertyName);
        if (val == null || "".equalsIgnoreCase(val.trim())) {
            return defaultValue;
        }

        return ABSNumberUtils.toInt(val, defaultValue);
    }

    /**
     * shutdown executor service pool: call and wait: if not successful, try shutdown now and wait
     * @param pool to be shot down
     * @param timeout in millis seconds
     */
    public static void shutdownAndAwaitTerminationExecutorService(ExecutorService pool, long timeout) {
        if (pool == null) {
            return; //nothing to do
        }
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait 'timeout' millis seconds for existing tasks to terminate
            if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }
            // Wait again 'timeout' millis seconds for tasks to respond
            if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                Exception ex = new Exception("Executor Service failed to shut down!");
                ExceptionHandler.handle(ex);
            }
        } catch (InterruptedException ie) {
            pool.shutdownNow();// (Re-)Cancel if current thread also interrupted
            Thread.currentThread().interrupt();// Preserve interrupt status
        }
    }

    /**
     * Convenience method to execute a {@link Runnable} on the Event Dispatch
     * Thread (EDT). This method is just a wrapper around
     * {@link SwingUtilities#invokeAndWait(Runnable)} to handle the thread-check
     * in the case the current thread already is the EDT.
     * Clients are free to either use
     * this method or {@link SwingUtilities#invokeAndWait(Runnable)}.
     *
     * @param runnable {@link Runnable} to be executed in the EDT.
     * @throws InterruptedException see {@link SwingUtilities#invokeAndWait(Runnable)}.
     * @throws InvocationTargetException see {@link SwingUtilities#invokeAndWait(Runnable)}.
     */
    public static void executeOnEventDispatchThread(Runnable runnable)
            throws InterruptedException, InvocationTargetException {

        // Runs directly on the EDT, because invokeAndWait called from the EDT throws an Error.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    /**
     * Convenience method to execute a {@link Runnable} on the Event Dispatch
     * Thread (EDT). This method is just a wrapper around
     * {@link SwingUtilities#invokeAndWait(Runnable)} to handle the thread-check
     * in the case the current thread already is the EDT.
     * Exceptions thrown by the runnable are passed to the exception handler.
     *
     * @param runnable {@link Runnable} runnable.
     */
    public static void executeOnEventDispatchThreadSilently(Runnable runnable) {
        try {
            executeOnEventDispatchThread(runnable);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it. The runnable may not have
            // run.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            ExceptionHandler.handle(e);
        }
    }

    public static ArrayList<ServerConfiguration> parseAvailableServers(String nsServer, String nsPort){
        ArrayList<ServerConfiguration> servers = new ArrayList<>();
        nsServer   = nsServer!=null ? nsServer.trim() : nsServer;
        nsPort     = nsPort!=null ? nsPort.trim()     : nsPort;
        // A non-blank port takes priority. In that case nsServer is used as a single host as is,
        // even if it contains commas. A non-numeric port throws NumberFormatException.
        if ( nsPort!=null && !"".equals(nsPort.trim()) ) {
            ServerConfiguration serverConfiguration = new ServerConfiguration(nsServer, Integer.parseInt(nsPort));
            servers.add(serverConfiguration);
        } else if ( nsServer!=null && !"".equals(nsServer.trim()) ) {
            ServerConfiguration serverConfiguration = null;
            // Expects "host:port" pairs separated by commas, for example "a:1, b:2". Entries with
            // no host or no port are skipped silently. A non-numeric port throws
            // NumberFormatException.
            StringTokenizer st = new StringTokenizer(nsServer,",");
            while ( st.hasMoreTokens() ) {
               String crtHostAndPort = st.nextToken().trim();
               StringTokenizer st2 = new StringTokenizer(crtHostAndPort,":");
               if( st2.hasMoreTokens() ){
                  String crtHost = st2.nextToken().trim();
                  if ( crtHost!=null && !"".equals(crtHost.trim()) ) {
                     String crtPort = "";
                     if( st2.hasMoreTokens() ){
                         crtPort = st2.nextToken().trim();
                     }
                     if ( crtPort!=null && !"".equals(crtPort.trim()) ) {
                         serverConfiguration = new ServerConfiguration(crtHost,Integer.parseInt(crtPort));
                         servers.add(serverConfiguration);
                     }
                  }
               }
            }
        }
        // Returns an empty list when both server and port are null or blank.
        return servers;
    }

    public static boolean isBUCodeFromLST(String buCode) {
        // Exact string comparison: a null or padded code returns false.
        return "2430".equals(buCode) ||
                      "2440".equals(buCode) ||
                      "3210".equals(buCode) ||
                      "3610".equals(buCode) ||
                      "3910".equals(buCode) ||
                      "8600".equals(buCode) ||
                      "8700".equals(buCode) ||
                      "8900".equals(buCode) ||
                      "8400".equals(buCode) ||
                      "8300".equals(buCode) ||
                      "7410".equals(buCode) ||
                      "2630".equals(buCode) ||
                      "3440".equals(buCode) ||
                      "7440".equals(buCode) ||
                      "7450".equals(buCode) ||
                      "3730".equals(buCode);
    }

    /**
     * Serializes the given argument to a String supposed to be logged.
     * @param args
     * @return the string representing the arguments which is suitable for logging
     */
    public static String getArgumentsAsString(List<Object> args) {
        // Placeholders distinguish a missing list from an empty one in the log output.
        if (args == null){
            return "!NULL!";
        }

        if (args.isEmpty()){
            return "!EMPTY LIST!";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(args);
        return sb.toString();
    }

    public static final void setDefaultDumpFileDirectory(String defaultDumpFileDirectory) {
        ABSSystemUtils.defaultDumpFileDirectory = defaultDumpFileDirectory;
    }

    public static final String getDefaultDumpFileDirectory() {
        return defaultDumpFileDirectory;
    }
    
    public static boolean isCheckForAvailableMemoryDuringDeserialization() {
        return checkForAvailableMemoryDuringDeserialization;
    }

    public static void setCheckForAvailableMemoryDuringDeserialization(boolean checkForAvailableMemoryDuringDeserialization) {
        ABSSystemUtils.checkForAvailableMemoryDuringDeserialization = checkForAvailableMemoryDuringDeserialization;
    }

    public static long getMaxMemory() {
        return MAX_MEMORY;
    }
    
    public static boolean isApplicationServerStartedFromStructure() {
        // A non-null stream means the classes directory exists inside a Spring Boot style BOOT-INF
        // layout.
        return ABSSystemUtils.class.getResourceAsStream(APPLICATION_SERVER_CODEBASE_PATH) != null;
    }
    
    public static JarInputStream getJarFromInsideApplicationServerJarForWS(String jarNamePattern) throws IOException {
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(APPLICATION_SERVER_LIB_PATH);
        
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // The opened JarFile is not closed here and stays open after return.
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile(); // file opened here!
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".jar") && entry.getName().contains(jarNamePattern)) {
                    // To get nested jar's inputStream, URL to it is needed. This is done using the parent jar URL and the nested jar file name and using it as jar URL spec part prefixed by jar:file:
                    URL entryUrl = new URL(url, "jar:file:" + jar.getName() + "!/" + entry.getName());
                    // Returns the first nested jar whose name contains the pattern, so the pattern
                    // should be specific enough to match only one. Returns null when nothing
                    // matches.
                    return new JarInputStream(entryUrl.openStream());
                }
            }
        }
        
        return null;
    }
    
    public static JarInputStream getJarFromInsideApplicationServerJar(String jarName) throws IOException, JarNotFoundException {
        // The path becomes "/BOOT-INF/lib/" plus jarName and is resolved against this class's
        // loader.
        InputStream is = ABSSystemUtils.class.getResourceAsStream(SLASH + APPLICATION_SERVER_LIB_PATH + jarName);
        if (is == null) {
            throw new JarNotFoundException(jarName);
        }
        return new JarInputStream(is);
    }
    
    public static boolean isResumableProcessingMethod(RemoteInvocation invocation) {
        return invocation != null 
                && invocation.getLocalMethod() != null 
                && invocation.getLocalMethod().isAnnotationPresent(ResumableProcessingMethod.class);
    }
    
    public static CallbackObject retrieveCallbackObjectFromRemoteInvocation(RemoteInvocation remoteInvocation) {
        List<Object> args = remoteInvocation.getArguments();
        // Takes the first CallbackObject among the arguments. The arguments list must not be null.
        Optional<Object> callbackObjectArgument = args.stream().filter(argument -> argument instanceof CallbackObject).findFirst();
        if (callbackObjectArgument.isPresent()) {
            return (CallbackObject) callbackObjectArgument.get();
        }
		return null;
    }
    
    @SuppressWarnings("unchecked")
    public static final <T> T createProxy(Class<T> mgrClass, IRemoteBridgeClientInvoker invoker, String sessionUUID, 
            IRemoteBridgeProxyLogger remoteBridgeProxyLogger, DialogsAccessRightsDetails dialogsAccessRightsDetails) {
        LocalDateTime start = LocalDateTime.now();
        try {
            return (T) Proxy.newProxyInstance(mgrClass.getClassLoader(), 
			new Class[]{mgrClass},
			new RemoteBridgeProxy(mgrClass, invoker, sessionUUID, remoteBridgeProxyLogger, dialogsAccessRightsDetails));
        } finally {
            // Combine current duration with the map entry
            LocalDateTime end = LocalDateTime.now();
            // compute runs atomically per key on the ConcurrentHashMap, so concurrent proxy
            // creations for the same class do not lose entries. It runs in finally, so failed
            // creations are timed too.
            PROXY_CREATION_TIME.compute(mgrClass, (key, value) -> updateDurationForProxy(start, end, value));
        }
    }

    private static List<Long> updateDurationForProxy(LocalDateTime start, LocalDateTime end,
            List<Long> value) {
        long duration = start.until(end, ChronoUnit.MILLIS);
        if (value == null) {
            // Wrapped in a new ArrayList because Arrays.asList is fixed-size and later add calls
            // on it would throw.
            return new ArrayList<>(Arrays.asList(duration));
        }
        value.add(duration);
        return value;
    }


	public static <T> T getProxy(Class<T> mgrClass, IRemoteBridgeClientInvoker invoker, UserSession session, 
	        DialogsAccessRightsDetails dialogsAccessRightsDetails) {
	    // A null session sends a null session UUID to the proxy. No logger is passed here.
	    return createProxy(mgrClass, invoker, (session == null) ? null : session.getSessionUUID(), null, 
                dialogsAccessRightsDetails);
	}
    
    public static <T> T getProxy(Class<T> mgrClass, IRemoteBridgeClientInvoker invoker, String sessionUUID, 
            IRemoteBridgeProxyLogger remoteBridgeProxyLogger, DialogsAccessRightsDetails dialogsAccessRightsDetails) {

        return createProxy(mgrClass, invoker, sessionUUID, remoteBridgeProxyLogger, dialogsAccessRightsDetails);
    }

    private static void logProxyCreationTimes() {
        LongSummaryStatistics statistics = PROXY_CREATION_TIME
                .entrySet()
                .stream()
                .flatMap(entry -> entry.getValue().stream())
                .mapToLong(Long::longValue)
                .summaryStatistics();

       logger.debug("Proxy creation was invoked for " + statistics.getCount() + " times and took " + statistics.getSum() + " milliseconds "
               + "(for an average of " + statistics.getAverage() + " milliseconds per call)."); 
       
       // Logs each class separately after the overall summary. With no proxies created yet, the
       // summary reports count 0, sum 0 and average 0.0.
       PROXY_CREATION_TIME
           .entrySet()
           .forEach(entry -> logProxyCreationTimeForEntry(entry));
    }

    private static void logProxyCreationTimeForEntry(Map.Entry<Class<?>, List<Long>> entry) {
        LongSummaryStatistics statistics = entry.getValue().stream().mapToLong(Long::longValue).summaryStatistics();
        logger.debug("  Proxy for class " + entry.getKey() + " was invoked " + statistics.getCount() + " times and took " + statistics.getSum() + " milliseconds "
                + "(for an average of " + statistics.getAverage() + " milliseconds per call).");
    }
    
    /**
     * Checks whether the scheduled executor service logging the proxy creation times
     * was already started. If not it will be started.
     */
    public static void startScheduledExecutorServiceIfNeeded() {
        // Only one logger executor is kept. The check and the assignment are not synchronized, so
        // callers should start it from a single thread.
        if (proxyCreationTimeLogger != null) {
            return;
        }

        proxyCreationTimeLogger = Executors
                .newSingleThreadScheduledExecutor();

        // First run comes one minute after start, then one minute after each run finishes.
        proxyCreationTimeLogger
                .scheduleWithFixedDelay(ABSSystemUtils::logProxyCreationTimes, 1, 1, TimeUnit.MINUTES);
    }
    
    public static CheckProcessLogThread startProcessLog(DTODialogInfo dialogInfo, JGenerationProgress progress, 
            Map<Long, String> plantIdCode, String processIdentifier) throws ServerArchipelException {
        // start monitoring
        ProxyAppServer.getInstance().getApplicationAccessMgr(dialogInfo).startProgressListenerMonitoring(progress.getCallbackObject());
        // start process
        progress.getCallbackObject().startProcess();

        // monitor server side log
        ScheduledExecutorService checkLogService = Executors.newSingleThreadScheduledExecutor();
        CheckProcessLogThread checkProcessLogThread = new CheckProcessLogThread(dialogInfo, progress,
            plantIdCode, ProxyAppServer.getInstance().getSysUserProfile().getID(), checkLogService, processIdentifier);
        // Runs immediately, then every INTERVAL_SECONDS. CheckProcessLogThread is given the
        // executor, so the thread itself is in charge of stopping it.
        checkLogService.scheduleAtFixedRate(checkProcessLogThread, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        
        return checkProcessLogThread;
    }
    
    public static void endProcessLog(DTODialogInfo dialogInfo, JGenerationProgress progress) {
        // Monitoring is stopped last, so events raised by ending the process still reach the
        // listener. A failure to stop is only logged.
        progress.endProcess();
        progress.getCallbackObject().endProcess();
        
        try {
            ProxyAppServer.getInstance().getApplicationAccessMgr(dialogInfo).stopProgressListenerMonitoring(progress.getCallbackObject());
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleWithLogOnly(ex, "An exception has occurred while trying to stop the monitoring thread: " + ex.getMessage());
        }
    }
    
    public static void markProcessLogAsCompleted(CheckProcessLogThread checkProcessLogThread, List<String> messageList) {
        checkProcessLogThread.setResultMessageList(messageList);
    }
    
    /**
     * Returns the name of the given class without its package prefix.
     * @param type
     * @return the class name without package
     */
    public static String getClassNameNoPackage(Class<?> type) {
        // Assumes the class is in a named package. A class in the default package has no package
        // name to strip, so this would fail rather than return the plain name.
        return type.getName().substring(type.getPackage().getName().length() + 1, type.getName().length());
    }
}

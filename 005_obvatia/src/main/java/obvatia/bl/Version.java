/*
 * Collects the version strings and git hashes of the application's jars and web modules into one
 * shared singleton, and checks them against each other and against the remote server. The fill
 * methods find each component's version by loading a marker class and reading its package's
 * specification version, falling back to manifest files. setVersion or setWebVersion parses the
 * dotted string into a VersionDto, and getGitHashNumberFromJar adds the Hash or HashOfPatch
 * manifest value. Results are stored in instance fields as a base entry plus an optional patch
 * entry per component. checkVersion reads those fields for one application type and throws
 * InvalidVersionException, with texts from the resource bundle, on the first mismatch, so a fill
 * method (or the setters plus setRes) has to run first. Static helpers compare version lists,
 * decide whether a database version can be upgraded and check Android app versions against fixed
 * minimums.
 */
package obvatia.bl;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.server.IServerVersionCheckMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.MessageQueueThread;
import obvatia.util.WrongClassPathOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version {

	/**
	 * Two loggers, logger and log, are declared; LogManager.getLogger() with no argument names
	 * each after the calling class, so both write under the same logger name.
	 */
	private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger();
	/**
	 * Base name of the resource bundle that fillVersionWebService, fillClientGeneralVersion and
	 * fillVersionForWebModule load into res; every message key used by checkVersion and its
	 * helpers, such as msgCheckVersion_1, is looked up in that bundle.
	 */
	private static final String MAIN_FRAME_RES = "MainFrame_Res";
	private static final String VERSION_GET_VERSION_FROM_WEB_JAR_FILE = "==VERSION==== getVersionFromWEBJarFile ";
	private static final String VERSION_GET_GIT_HASH_NUMBER_FROM_JAR = "==Version==== getGitHashNumberFromJar ";
	/**
	 * Main-attribute keys read from jar manifests: Hash by getHashFromJar, HashOfPatch by
	 * getPatchHashFromPatchedJar, and Revision as the fallback in getHashNumberFromRevision when
	 * Hash is absent.
	 */
	public static final String MF_KEY_HASH = "Hash";
	public static final String MF_KEY_REVISION = "Revision";
	public static final String MF_KEY_HASH_OF_PATCH = "HashOfPatch";
	public static final String MF_KEY_RELEASE = "RELEASE";

	/**
	 * Version type codes stored in VersionDto by setVersion and compared with
	 * VersionEnum.getVersionType(). They are a separate numbering from the application type codes
	 * further down, so the value 5 means VER_TS here but WEBPORTAL there, and the two sets must
	 * not be mixed.
	 */
	public static final int VER_UNKNOWN = 0;
	public static final int VER_DB = 1;
	public static final int VER_SERVER_IMPL = 3;
	public static final int VER_CLIENT = 4;
	public static final int VER_TS = 5;
	public static final int VER_REPORTSERVER = 6;
	public static final int VER_RESOURCES = 7;
	public static final int VER_MENU_APP = 10;
	public static final int VER_COMM_API = 11;
	public static final int VER_ICONS = 12;
	public static final int VER_SNMP = 13;
	public static final int VER_ORACLE = 17;
	public static final int VER_SERVER_API = 18;
	public static final int VER_SERVER_COMMON = 19;
	public static final int VER_WEBPORTAL = 20;
	public static final int VER_ABSWS4MOBILE = 21;
	public static final int VER_UHFMONITOR = 22;
	public static final int VER_RESTSERVICES = 24;
	public static final int VER_WEBCLIENTX = 25;
	public static final int VER_WEBCLIENTAPI = 26;
	public static final int VER_WEBCLIENTROUTERETURNS = 29;
	public static final int VER_WEBCLIENTREPLACESMARTBARCODE = 30;
	public static final int VER_MOBILE_RESTSERVICES = 31;
	public static final int VER_MOBILE_FIREBASESERVICES = 32;
	public static final int VER_WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS = 33;

	/**
	 * Application type codes passed as clientType to checkVersion and its predicates; each
	 * predicate, such as isApplicationDeployedAsWar, decides membership by comparing against these
	 * constants one by one.
	 */
	public static final int CLIENT = 0;
	public static final int ROUTEASSISTANT = 3;
	public static final int GENERICWEBSERVICES = 4;
	public static final int WEBPORTAL = 5;
	public static final int ABSWS4MOBILE = 6;
	public static final int UHFMONITOR = 7;
	public static final int RESTSERVICES = 8;
	public static final int WEBCLIENTX = 9;
	public static final int WEBCLIENTROUTERETURNS = 12;
	public static final int WEBCLIENTREPLACESMARTBARCODE = 13;
	public static final int MOBILERESTSERVICES = 14;
	public static final int MOBILEFIREBASESERVICES = 15;
	public static final int WEBCLIENTCLEANROOMPACKINGINSTRUCTIONS = 16;

	/**
	 * Minimum Android app versions, compared by isAndroidAppVersionCompatible against the app
	 * version with every non-digit removed; for example 6.0.5 becomes 605 and meets the LA minimum
	 * exactly.
	 */
	public static final int MIN_ANDROID_LA_SUPPORTED_VERSION = 605;
	public static final int MIN_ANDROID_RA_SUPPORTED_VERSION = 900;
	public static final int MIN_ANDROID_GA_SUPPORTED_VERSION = 200;
	public static final int MIN_ANDROID_PA_SUPPORTED_VERSION = 100;
	public static final int MIN_ANDROID_BPA_SUPPORTED_VERSION = 100;
	public static final int MIN_ANDROID_TLA_SUPPORTED_VERSION = 100;

	private static final Logger log = LogManager.getLogger();

	/**
	 * State collected by the fill methods and read by checkVersion and the getters; null means the
	 * component was not collected, and each check decides on its own whether a null is skipped or
	 * dereferenced.
	 */
	private VersionDto absWebVersion = null;
	private VersionDto absWebPatchVersion = null;
	private VersionDto absWebClientApiVersion = null;
	private VersionDto absSkinVersion = null;
	private VersionDto serverApiVersion = null;
	private VersionDto clientVersion = null;
	private VersionDto patchVersion = null;
	private VersionDto serverPatchApiVersion = null;
	private VersionDto remoteServerVersion = null;
	private VersionDto remoteServerPatchVersion = null;
	private VersionDto resourcesVersion = null;
	/**
	 * Each list holds the base version at index 0 and, when a patch was found, the patch version
	 * at index 1; compareVersions and compareBaseAndPatchVersions rely on that layout.
	 */
	private List<VersionDto> commApiVersion = null;
	private List<VersionDto> iconsVersion = null;
	private List<VersionDto> snmpVersion = null;
	/**
	 * Directory, ending in a separator, that holds a web module's jars; while it is non-null,
	 * getManifestForJar and getVersionFromWEBJarFile open jars from it by name instead of
	 * searching the class path. setWebJarsPathForWebService sets it and fillClientGeneralVersion
	 * clears it.
	 */
	private String webJarsPath = null;
	private String webJarsPathAbsSkin = null;
	private ABSResourceBundle res;
	/**
	 * When set, its full version string replaces the version read from package metadata in the
	 * client, resources and library paths, and those paths then leave the hash unset instead of
	 * reading it from a jar.
	 */
	private VersionDto manualVersionArgument = null;

	/**
	 * Fallback lookup from the numeric Revision manifest attribute to a hash string, used when a
	 * jar's manifest has no Hash attribute. hashToRevision holds the same pairs reversed and is
	 * exposed through getHashToRevision, so an entry added to one map has to be added to the other
	 * to keep them consistent.
	 */
	private static final Map<Long, String> revisionToHash = new HashMap<>();
	private static final Map<String, Long> hashToRevision;
	static {
		revisionToHash.put(82534L, "8120bca3b71");
		revisionToHash.put(98589L, "248953f83fc");
		revisionToHash.put(116155L, "9f4a8b42131");
		revisionToHash.put(129980L, "5b10f02e1bd");
		revisionToHash.put(141322L, "84906cfa8ee");
		revisionToHash.put(143264L, "6d6927d6a07");
		revisionToHash.put(145186L, "dd0c86e3180");
		revisionToHash.put(147645L, "a2c5466dea1");
		revisionToHash.put(149636L, "33e1dbaa514");
	}
	static {
		hashToRevision = new HashMap<>();
		hashToRevision.put("8120bca3b71", 82534L);
		hashToRevision.put("248953f83fc", 98589L);
		hashToRevision.put("9f4a8b42131", 116155L);
		hashToRevision.put("5b10f02e1bd", 129980L);
		hashToRevision.put("84906cfa8ee", 141322L);
		hashToRevision.put("6d6927d6a07", 143264L);
		hashToRevision.put("dd0c86e3180", 145186L);
		hashToRevision.put("a2c5466dea1", 147645L);
		hashToRevision.put("33e1dbaa514", 149636L);
	}

	/**
	 * Private so the holder class below is the only place an instance is created.
	 */
	private Version() {
		// Empty Version constructor.
	}

	/**
	 * Holder idiom: the nested class is initialised on the first getInstance call, and the JVM's
	 * class initialisation rules create exactly one Version even when several threads make that
	 * first call at once.
	 */
	private static final class SingletonHolder {
		private static final Version SINGLETON = new Version();
	}

	/**
	 * Gets Version singleton.
	 *
	 * @return Version singleton.
	 */
	public static Version getInstance() {
		return SingletonHolder.SINGLETON;
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionEnum
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<VersionDto> fillServerVersion(MessageQueueThread errorLog, VersionEnum versionEnum)
			throws ServerArchipelException {

		// The result is either a single dummy entry when no base version string is found, or the
		// base entry followed by the patch entry when a patch package is present. Exceptions from
		// the base search propagate, while any patch failure only leaves the patch out.
		VersionDto serverVersion = null;
		VersionDto patchJarFileVersion = null;
		List<VersionDto> ver = new ArrayList<>();

		// Throws JarNotFoundException only when both the package lookup and the manifest fallback
		// fail; a package that was simply never loaded yields null and takes the dummy branch.
		String version = searchBaseVersionInJarOrClassPath(versionEnum);

		if (version == null) {
			return getDummyVersion(versionEnum, ver);
		} else {
			serverVersion = buildServerVersion(errorLog, versionEnum, version);
			ver.add(serverVersion);
		}

		// Besides returning the patch entry, this call stores the patch hash on serverVersion, so
		// it has to run after serverVersion exists.
		patchJarFileVersion = fillServerPatchVersion(errorLog, versionEnum, serverVersion);
		if (patchJarFileVersion != null) {
			ver.add(patchJarFileVersion);
		}
		return ver;
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionEnum
	 * @param serverVersion
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto fillServerPatchVersion(MessageQueueThread errorLog, VersionEnum versionEnum,
			VersionDto serverVersion) throws ServerArchipelException {
		VersionDto patchJarFileVersion;
		String version = null;
		try {
			// Loading the Dummy class defines the patch package so getVersionPackage can see it;
			// if the class is missing, ClassNotFoundException reaches the catch below and no patch
			// entry is made.
			searchForDummyClass(versionEnum.getPatchPackage() + ".Dummy");
			version = getVersionPackage(versionEnum.getPatchPackage(), true);
			// The patched server API variant reads the HashOfPatch key of its patch jar, every
			// other type reads the Hash key. Either value is stored on the base entry before the
			// null check below, so the base gets a patch hash even when the patch package has no
			// version.
			if (VersionEnum.PATCHED_SERVER_API.equals(versionEnum)) {
				serverVersion.setHashOfPatch(getPatchHashFromPatchedJar(errorLog, versionEnum.getPatchJarName()));
			} else {
				serverVersion.setHashOfPatch(getHashFromJar(errorLog, versionEnum.getPatchJarName()));
			}
			if (version == null) {
				return null;
			}

			// The patch entry reuses the base entry's hash and patch hash, so both entries of the
			// list carry the same pair of hashes.
			patchJarFileVersion = createGenericPatchVersionObject(versionEnum, version, serverVersion);
			return patchJarFileVersion;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionEnum
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto buildServerVersion(MessageQueueThread errorLog, VersionEnum versionEnum, String version)
			throws ServerArchipelException {
		VersionDto serverVersion;
		serverVersion = new VersionDto();
		setVersion(serverVersion, version, versionEnum.getVersionType(), versionEnum.getLibraryName());
		serverVersion.setHash(getHashFromJar(errorLog, versionEnum.getLibraryName()));
		return serverVersion;
	}

	/**
	 * 
	 * @param versionEnum
	 * @return
	 * @throws JarNotFoundException
	 */
	private String searchBaseVersionInJarOrClassPath(VersionEnum versionEnum) throws JarNotFoundException {
		// try searching in the jar for package version
		try {
			// getVersionPackage returns null for a package that was never loaded, so the catch is
			// reached only when it throws, for example when the package exists but carries no
			// specification version and trim is called on null.
			return getVersionPackage(versionEnum.getPackageToCheck(), true);
		} catch (Exception e) {
			// if not found there try searching in classpath
			try (final InputStream is = getInputStreamForManifest(versionEnum)) {
				// The fallback reads the named section of the manifest chosen by
				// getInputStreamForManifest; a missing section leaves at null, the dereference
				// throws, and the outer catch turns that into JarNotFoundException for the
				// library.
				Manifest mf = new Manifest(is);
				Attributes at = mf.getEntries().get(versionEnum.getManifestEntry());
				return at.getValue(Attributes.Name.SPECIFICATION_VERSION);
			} catch (Exception ex) {
				log.error("An exception has occurred while searching for " + Attributes.Name.SPECIFICATION_VERSION
						+ " in jar file: " + versionEnum.getLibraryName());
				throw new JarNotFoundException(versionEnum.getLibraryName());
			}
		}
	}

	/**
	 * Acquires input stream based on if server is started from strucure, or built
	 * from jar file.
	 * 
	 * @param versionEnum
	 * @return
	 * @throws JarNotFoundException
	 */
	private InputStream getInputStreamForManifest(VersionEnum versionEnum) throws JarNotFoundException {
		try {
			InputStream is;
			// Started from structure, the manifest is the class path resource found through this
			// class; otherwise it is src/META-INF/MANIFEST.MF relative to the working directory,
			// and a missing file becomes JarNotFoundException.
			if (ABSSystemUtils.isApplicationServerStartedFromStructure()) {
				is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			} else {
				is = new FileInputStream("src/META-INF/MANIFEST.MF");
			}
			return is;
		} catch (FileNotFoundException fnfe) {
			log.error("An exception has occurred while searching for manifest in jar file: "
					+ versionEnum.getLibraryName());
			throw new JarNotFoundException(versionEnum.getLibraryName());
		}
	}

	/**
	 * Used when no base version is found.
	 * 
	 * @param versionEnum
	 * @param ver
	 * @return
	 * @throws ServerArchipelException
	 */
	private List<VersionDto> getDummyVersion(VersionEnum versionEnum, List<VersionDto> ver)
			throws ServerArchipelException {
		VersionDto serverVersion;
		serverVersion = new VersionDto();
		// setVersion parses this into major 0, minor 0, micro 0 and release nothing, with no hash,
		// so the caller gets a one-element list instead of null.
		setVersion(serverVersion, "0.0.0.nothing", versionEnum.getVersionType(), versionEnum.getLibraryName());
		ver.add(serverVersion);
		return ver;
	}

	/**
	 * 
	 * 
	 * @param errorLog
	 * @return
	 * @throws ServerArchipelException
	 */
	public VersionDto fillResourcesVersion(MessageQueueThread errorLog) throws ServerArchipelException {

		// Returns null when the version search yields no string; a missing resources marker class
		// instead throws JarNotFoundException from searchBaseResourcesVersion.
		VersionDto manualVersion = getVersionManualArgument();
		String version = searchBaseResourcesVersion(manualVersion);

		if (version != null) {
			return createResourcesVersionAndFillHash(errorLog, manualVersion, version);
		}

		return null;
	}

	/**
	 * 
	 * @param errorLog
	 * @param manualVersion
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createResourcesVersionAndFillHash(MessageQueueThread errorLog, VersionDto manualVersion,
			String version) throws ServerArchipelException {
		VersionDto resourcesJarFileVersion;
		resourcesJarFileVersion = createResourcesVersionObject(version);
		// With a manual version set the hash stays unset, matching the client and library paths.
		if (manualVersion == null) {
			resourcesJarFileVersion.setHash(getHashFromJar(errorLog, "resources.jar"));
		}
		return resourcesJarFileVersion;
	}

	/**
	 * 
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createResourcesVersionObject(String version) throws ServerArchipelException {
		VersionDto resourcesJarFileVersion = new VersionDto();
		setVersion(resourcesJarFileVersion, version, VER_RESOURCES, "resources.jar");
		return resourcesJarFileVersion;
	}

	/**
	 * 
	 * @param manualVersion
	 * @return
	 * @throws JarNotFoundException
	 */
	private String searchBaseResourcesVersion(VersionDto manualVersion) throws JarNotFoundException {
		String version = null;
		try {
			// Unlike the patch lookups, a missing resources class is an error here: the
			// ClassNotFoundException is wrapped into JarNotFoundException for resources.jar.
			this.searchForDummyClass(VersionEnum.RESOURCES.getClassToInstantiate());
			if (manualVersion == null) {
				version = getVersionPackage(VersionEnum.RESOURCES.getPackageToCheck(), true);
			} else {
				version = manualVersion.getFullAbsVersion();
			}
		} catch (Exception e) {
			throw new JarNotFoundException("resources.jar", e);
		}
		return version;
	}

	/**
	 * 
	 * @param errorLog
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<VersionDto> fillClientVersion(MessageQueueThread errorLog) throws ServerArchipelException {
		VersionDto clientJarFileVersion;
		VersionDto patchClientJarFileVersion;
		// The client base entry is always added; if no version string is found, StringTokenizer in
		// setVersion fails on the null string and InvalidVersionException propagates to the
		// caller.
		List<VersionDto> ver = new ArrayList<>();
		String version = null;
		if (manualVersionArgument == null) {
			version = getClientVersionIfThereIsNotManualVersion();
		} else {
			version = manualVersionArgument.getFullAbsVersion();
		}
		clientJarFileVersion = createClientVersionObject(errorLog, version);

		ver.add(clientJarFileVersion);

		// Looking for the client patch also stores the patchclient jar hash on the base entry as
		// hashOfPatch, which createClientPatchVersionObject then copies onto the patch entry.
		version = findClientPatchAndSetHashOfPatch(errorLog, clientJarFileVersion);
		if (version != null) {

			patchClientJarFileVersion = createClientPatchVersionObject(clientJarFileVersion, version);

			ver.add(patchClientJarFileVersion);
		}

		return ver;
	}

	/**
	 * 
	 * @param clientVersion
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createClientPatchVersionObject(VersionDto clientVersion, String version)
			throws ServerArchipelException {
		VersionDto patchClientJarFileVersion = new VersionDto();
		setVersion(patchClientJarFileVersion, version, VER_CLIENT, "client.jar");
		// Both hashes come from the base client entry, so the patch entry never reads a jar
		// itself.
		patchClientJarFileVersion.setHash(clientVersion.getHash());
		patchClientJarFileVersion.setHashOfPatch(clientVersion.getHashOfPatch());
		return patchClientJarFileVersion;
	}

	/**
	 * Looks up the patch client version and sets the hash of patch on the client
	 * version.
	 * 
	 * @param errorLog
	 * @param clientVersion
	 * @return
	 */
	private String findClientPatchAndSetHashOfPatch(MessageQueueThread errorLog, VersionDto clientVersion) {
		String version = null;
		try {
			// A missing patchclient marker class is the usual case for an unpatched client: it is
			// logged and null is returned, so fillClientVersion returns a one-element list.
			searchForDummyClass("obvatia.patchclient.Dummy");
			version = getVersionPackage("obvatia.patchclient", true);
			clientVersion.setHashOfPatch(this.getHashFromJar(errorLog, "patchclient.jar"));
		} catch (Exception e) {
			//may not have patch client. nothing to worry.
			log.error("An exception has occurred while trying to retrieve version of patch client jar file: " + e);
		}
		return version;
	}

	/**
	 * 
	 * @param errorLog
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createClientVersionObject(MessageQueueThread errorLog, String version)
			throws ServerArchipelException {
		VersionDto clientJarFileVersion;
		clientJarFileVersion = new VersionDto();
		setVersion(clientJarFileVersion, version, VER_CLIENT, "client.jar");

		// A manual version leaves the client hash unset; unless checkVersion runs with noRevision,
		// doMainHashChecks then treats that null against a non-null server hash as a mismatch.
		if (manualVersionArgument == null) {
			clientJarFileVersion.setHash(this.getHashFromJar(errorLog, "client.jar"));
		}
		return clientJarFileVersion;
	}

	/**
	 * 
	 * @return
	 * @throws JarNotFoundException
	 */
	private String getClientVersionIfThereIsNotManualVersion() throws JarNotFoundException {
		String version = null;
		try {
			// Only an exception from the package lookup leads to the manifest fallback, and only
			// in debug working mode; outside it the client jar is reported missing. An unloaded
			// package returns null without reaching the catch.
			version = getVersionPackage("obvatia.forms", true);
		} catch (Exception ex) {
			//If no match, check in class path if in debug mode.
			if (ExceptionHandlerBase.isDebugWorkingMode()) {
				version = searchClientVersionInClassPath();
			} else {
				throw new JarNotFoundException("client.jar");
			}
		}
		return version;
	}

	/**
	 * 
	 * @return
	 */
	private String searchClientVersionInClassPath() {
		// Relative path resolved against the process working directory; the version is taken from
		// the obvatia/forms/ section of that manifest.
		String srcPath = "src" + File.separatorChar + "META-INF" + File.separatorChar + "MANIFEST.MF";
		try (FileInputStream fis = new FileInputStream(srcPath)) {
			java.util.jar.Manifest mf = new java.util.jar.Manifest();
			mf.read(fis);
			// A missing "obvatia/forms/" section gives a NullPointerException. It is caught
			// below, and null is returned.
			Attributes at = mf.getEntries().get("obvatia/forms/");
			return at.getValue(Attributes.Name.SPECIFICATION_VERSION);
		} catch (Exception ex) {
			log.error("An exception has occurred while trying to retrieve the " + Attributes.Name.SPECIFICATION_VERSION
					+ " for client version in classpath: " + ex);
			return null;
		}
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionType
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<VersionDto> fillVersion(MessageQueueThread errorLog, int versionType) throws ServerArchipelException {
		// Returns null for a version type VersionEnum does not know, an empty list when neither
		// base nor patch version is found, and otherwise the base entry possibly followed by the
		// patch entry.
		VersionEnum version = VersionEnum.getVersion(versionType);
		if (version == null) {
			return null;
		}

		VersionDto libraryVersion = null;
		List<VersionDto> versions = new ArrayList<>();
		// May throw JarNotFoundException for a required library, or return null, which leaves the
		// base entry out of the list.
		String versionStr = searchForLibraryVersion(version);

		if (versionStr != null) {
			libraryVersion = createLibraryVersionObjectAndSetHash(errorLog, version, versionStr);
			versions.add(libraryVersion);
		}

		// A patch is looked for only when the enum names a patch jar; its package is obvatia.
		// followed by that jar name without the .jar suffix.
		if (libraryHasPatch(version)) {
			String patchPackage = extractPatchJarFileName(version);
			versionStr = getPatchVersionAndSetLibraryHash(errorLog, version, libraryVersion, patchPackage);
			if (versionStr != null) {
				// The library patch version is only added to the list. It does not touch the
				// client patch version field.
				versions.add(createPatchVersionObject(version, versionStr));
			}
		}

		return versions;
	}

	/**
	 * 
	 * 
	 * @param version
	 * @param versionStr
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createPatchVersionObject(VersionEnum version, String versionStr) throws ServerArchipelException {
		VersionDto patchJarFileVersion;
		patchJarFileVersion = new VersionDto();
		// The patch entry is labelled with the patch jar name and carries no hashes of its own;
		// the patch hash is stored on the base entry instead.
		setVersion(patchJarFileVersion, versionStr, version.getVersionType(), version.getPatchJarName());
		return patchJarFileVersion;
	}

	/**
	 * 
	 * @param errorLog
	 * @param version
	 * @param libraryVersion
	 * @param patchPackage
	 * @return
	 */
	private String getPatchVersionAndSetLibraryHash(MessageQueueThread errorLog, VersionEnum version,
			VersionDto libraryVersion, String patchPackage) {
		String versionStr = null;
		try {
			// Any failure here, including a missing marker class, is swallowed; a version string
			// already read before a later step fails is still returned.
			searchForDummyClass("obvatia." + patchPackage + ".Dummy");
			versionStr = getVersionPackage("obvatia." + patchPackage, true);
			libraryVersion.setHashOfPatch(this.getHashFromJar(errorLog, version.getPatchJarName()));
		} catch (Exception e) {
			//A missing patch library is not critical
		}
		return versionStr;
	}

	/**
	 * 
	 * @param version
	 * @return
	 */
	private String extractPatchJarFileName(VersionEnum version) {
		// This drops the 4-character ".jar" suffix to get the package leaf. For example,
		// "patchicons.jar" becomes "patchicons", which is then checked as "obvatia.patchicons".
		return version.getPatchJarName().substring(0, version.getPatchJarName().length() - 4);
	}

	/**
	 * Checks if version number is set to be read from patch jar file or not.
	 * 
	 * @param version
	 * @return
	 */
	private boolean libraryHasPatch(VersionEnum version) {
		// A null or empty patch jar name means the library has no patch to look for.
		return version.getPatchJarName() != null && !version.getPatchJarName().isEmpty();
	}

	/**
	 * 
	 * @param version
	 * @return
	 * @throws InvalidVersionException
	 * @throws JarNotFoundException
	 */
	private String searchForLibraryVersion(VersionEnum version) throws InvalidVersionException, JarNotFoundException {
		String versionStr;
		try {
			// A missing marker class sends the search to the manifest fallback; a present marker
			// class whose package has a null version returns null without any fallback.
			searchForDummyClass(version.getClassToInstantiate());
			if (manualVersionArgument == null) {
				versionStr = getVersionPackage(version.getPackageToCheck(), true);
			} else {
				versionStr = manualVersionArgument.getFullAbsVersion();
			}
		} catch (Exception e) {
			//If no match, check in class path.
			versionStr = searchVersionOfTheLibraryInClassPath(version);
			if (versionStr == null) {
				return null;
			}
		}
		return versionStr;
	}

	/**
	 * 
	 * @param errorLog
	 * @param version
	 * @param versionStr
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createLibraryVersionObjectAndSetHash(MessageQueueThread errorLog, VersionEnum version,
			String versionStr) throws ServerArchipelException {
		VersionDto libraryVersion;
		libraryVersion = new VersionDto();

		setVersion(libraryVersion, versionStr, version.getVersionType(), version.getLibraryName());

		// As in the client path, a manual version leaves the library hash unset.
		if (manualVersionArgument == null) {
			libraryVersion.setHash(this.getHashFromJar(errorLog, version.getLibraryName()));
		}
		return libraryVersion;
	}

	/**
	 * @param version
	 * @return Version number for library.
	 * @throws JarNotFoundException
	 */
	public String searchVersionOfTheLibraryInClassPath(VersionEnum version) throws JarNotFoundException {
		java.util.jar.Manifest mf;
		Attributes at;
		String versionStr = null;
		// The manifest stream is opened even when a manual version is set, so a missing manifest
		// still ends in the catch, which decides between null and JarNotFoundException.
		try (InputStream is = getInputStreamForManifest(version)) {
			if (manualVersionArgument == null) {
				mf = new java.util.jar.Manifest(is);
				at = mf.getEntries().get(version.getManifestEntry());
				versionStr = at.getValue(Attributes.Name.SPECIFICATION_VERSION);
			} else {
				versionStr = manualVersionArgument.getFullAbsVersion();
			}
		} catch (Exception ex) {
			// SNMP is treated as optional: its absence gives null, which makes
			// searchForLibraryVersion return null; for every other type the library is reported
			// missing.
			if (version.getVersionType() == VER_SNMP) {
				return null;
			} else {
				throw new JarNotFoundException(version.getLibraryName() + " not found!");
			}
		}
		return versionStr;
	}

	/**
	 * Returns the static map itself rather than a copy, so a caller's changes are seen by every
	 * other caller.
	 */
	public static Map<String, Long> getHashToRevision() {
		return hashToRevision;
	}

	/**
	 * 
	 * 
	 * @param jarName
	 * @throws ServerArchipelException
	 */
	public static void checkOrderOfPatch(String jarName) throws ServerArchipelException {
		// A missing java.class.path property is treated as an empty string, which makes both
		// indexes -1 and lets the check pass.
		String classPath = System.getProperty("java.class.path");
		if (classPath == null) {
			classPath = "";
		}

		// Only first positions in the class path string are compared. With jar x.jar and class
		// path a/patchx.jar;a/x.jar, indexOf finds x.jar at 7 inside the patch name and the patch
		// at 2, so nothing is thrown; with a/x.jar;a/patchx.jar the indexes are 2 and 10 and
		// WrongClassPathOrder is thrown. An absent patch jar gives -1 and passes.
		int idxNormalJar = classPath.indexOf(jarName);
		int idxPatchJar = classPath.indexOf("patch" + jarName);

		if (idxPatchJar > idxNormalJar) {
			throw new WrongClassPathOrder("Patch should be in front of " + jarName + " in classpath!");
		}
	}

	/**
	 * Reads the version of a loaded java package.
	 * 
	 * @param packageName          java package to check for existence
	 * @param specificationVersion true - specification version false -
	 *                             implementation version
	 * @return specification version or implementation version, null if the
	 *         package is not found
	 */
	public String getVersionPackage(String packageName, boolean specificationVersion) {
		// Package.getPackages() lists only packages already defined by the caller's class loader
		// and its ancestors, which happens once one of their classes is loaded; that is why
		// callers load a Dummy marker class first. The first package with an equal name wins, and
		// a found package with a null version makes trim throw NullPointerException.
		Package[] packages = Package.getPackages();
		log.debug("==VERSION============ getVersionPackage " + packageName);
		for (int i = 0; i < packages.length; i++) {
			if (packages[i].getName().equals(packageName)) {
				if (specificationVersion) {
					log.debug(packageName + " - specification version: " + packages[i].getSpecificationVersion());
					return packages[i].getSpecificationVersion().trim();
				} else {
					log.debug(packageName + " - implementation version: " + packages[i].getImplementationVersion());
					return packages[i].getImplementationVersion().trim();
				}
			}
		}
		log.debug("==VERSION============ " + packageName + " -> package NOT FOUND!!!");
		return null;
	}

	/**
	 * @param errorLog - error message log
	 * @param jarName  - jar name of the jar file containing the hash number
	 * @return String - hash number
	 */
	public String getHashFromJar(MessageQueueThread errorLog, String jarName) {
		// A missing Hash attribute falls back to the Revision attribute through revisionToHash;
		// the result is an empty string when neither gives a value.
		return getGitHashNumberFromJar(errorLog, jarName, MF_KEY_HASH);
	}

	/**
	 * 
	 * @param errorLog
	 * @param jarName
	 * @return
	 */
	public String getPatchHashFromPatchedJar(MessageQueueThread errorLog, String jarName) {
		// Reads HashOfPatch with no Revision fallback, because getGitHashNumberFromJar applies
		// that fallback only to the Hash key.
		return getGitHashNumberFromJar(errorLog, jarName, MF_KEY_HASH_OF_PATCH);
	}

	/**
	 * 
	 * @param errorLog
	 * @param jarName
	 * @param manifestKeyName
	 * @return
	 */
	public static String getGitHashNumberFromJar(MessageQueueThread errorLog, String jarName, String manifestKeyName) {
		// Returns the attribute value, the revision-mapped hash, or an empty string after adding a
		// note to errorLog. When the manifest cannot be found the exception goes to errorLog and
		// the initial empty string is returned. A non-numeric Revision makes Long.valueOf throw
		// while hashNumber still holds the null from the missing attribute, so null is returned in
		// that case.
		Manifest mf;

		String hashNumber = "";

		try {
			// getManifestForJar chooses between the web jars directory, a jar nested in the
			// application server jar and a class path search, and throws JarNotFoundException when
			// no manifest is found.
			mf = Version.getManifestForJar(jarName);
			Attributes at = mf.getMainAttributes();
			hashNumber = at.getValue(manifestKeyName);

			if (hashNumber == null || hashNumber.isEmpty()) {
				if (MF_KEY_HASH.equals(manifestKeyName)) {
					// For example, a manifest with no Hash but Revision 82534 gets the hash stored
					// for 82534 in revisionToHash; a revision not in the map gives null and takes
					// the empty-string branch below.
					hashNumber = getHashNumberFromRevision(at);
				}

				if (hashNumber == null || hashNumber.isEmpty()) {
					if (errorLog != null) {
						errorLog.add("Hash not found in Manifest file of " + jarName);
					}
					log.debug(VERSION_GET_GIT_HASH_NUMBER_FROM_JAR + jarName + " " + manifestKeyName
							+ " returns empty string");
					return "";
				}
			}
		} catch (Exception ex) {
			log.debug(VERSION_GET_GIT_HASH_NUMBER_FROM_JAR + jarName + " " + manifestKeyName + " Exception "
					+ ex.getMessage());
			if (errorLog != null) {
				errorLog.add("", "", "", ex);
			}
		}
		log.debug(VERSION_GET_GIT_HASH_NUMBER_FROM_JAR + jarName + " " + manifestKeyName + " returns " + hashNumber);
		return hashNumber;
	}

	/**
	 * For web applications
	 * 
	 * @param errorLog
	 * @param jarName
	 * @param manifestKeyName
	 * @return
	 */
	private String getGitHashNumberFromWebAppManifest(MessageQueueThread errorLog, String jarName,
			String manifestKeyName, Manifest mf) {

		// Same lookup and fallback rules as getGitHashNumberFromJar, applied to a manifest the
		// caller already holds; a null manifest throws inside the try, is passed to errorLog and
		// yields an empty string.
		String hashNumber = "";

		try {
			Attributes at = mf.getMainAttributes();
			hashNumber = at.getValue(manifestKeyName);

			if (hashNumber == null || hashNumber.isEmpty()) {
				if (MF_KEY_HASH.equals(manifestKeyName)) {
					hashNumber = getHashNumberFromRevision(at);
				}

				if (hashNumber == null || hashNumber.isEmpty()) {
					if (errorLog != null) {
						errorLog.add("Hash not found in Manifest file of " + jarName);
					}
					log.debug("==Version==== getGitHashNumberFromJar {} {} returns empty string", jarName,
							manifestKeyName);
					return "";
				}
			}
		} catch (Exception ex) {
			log.debug("==Version==== getGitHashNumberFromJar {}  {} Exception {}", jarName, manifestKeyName,
					ex.getMessage());
			if (errorLog != null) {
				errorLog.add("", "", "", ex);
			}
		}
		log.debug("==Version==== getGitHashNumberFromJar {}  {} returns {}", jarName, manifestKeyName, hashNumber);
		return hashNumber;
	}

	/**
	 * 
	 * @param at
	 * @return
	 */
	private static String getHashNumberFromRevision(Attributes at) {
		// Returns null when Revision is absent or not in the map, an empty string when Revision is
		// present but empty, and throws NumberFormatException when it is not a number.
		String hashNumber;
		hashNumber = at.getValue(MF_KEY_REVISION);
		if (hashNumber != null && !hashNumber.isEmpty()) {
			hashNumber = revisionToHash.get(Long.valueOf(hashNumber));
		}
		return hashNumber;
	}

	/**
	 * 
	 * @param jarName
	 * @return
	 * @throws JarNotFoundException
	 * @throws IOException
	 */
	private static Manifest getManifestForJar(String jarName) throws JarNotFoundException, IOException {
		Manifest mf = null;

		// A web jars path takes priority; otherwise a structure start reads the jar nested inside
		// the application server jar, except for the two server jars matched by isServer, which
		// are looked up on the class path like every jar in a normal start.
		if (getInstance().getWebJarsPath() == null) {
			if (ABSSystemUtils.isApplicationServerStartedFromStructure() && !isServer(jarName)) {
				mf = getManifestForApplicationServerJarStartedFromStructure(jarName);
			} else {
				// getJarPathFromClasspath returns an empty string when nothing matches; that path
				// names no existing file, so getManifestForJarInClasspath throws
				// JarNotFoundException.
				mf = getManifestForJarInClasspath(getInstance().getJarPathFromClasspath(jarName));
			}
		} else {
			mf = Version.getManifestForJarInClasspath(getInstance().getWebJarsPath() + jarName);
		}

		// Also catches jars that exist but have no manifest, which JarFile and JarInputStream
		// report as null.
		if (mf == null) {
			throw new JarNotFoundException(jarName);
		}
		return mf;
	}

	/**
	 * Same routing as getManifestForJar, except that a web application reads the manifest of the
	 * WAR itself through getWarManifest whenever a web jars path is set or the server started from
	 * structure.
	 */
	private Manifest getManifestForWebApplication(String jarName) throws JarNotFoundException, IOException {
		Manifest mf = null;

		if (getInstance().getWebJarsPath() == null) {
			if (ABSSystemUtils.isApplicationServerStartedFromStructure()) {
				mf = getWarManifest();
			} else {
				mf = getManifestForJarInClasspath(getInstance().getJarPathFromClasspath(jarName));
			}
		} else {
			mf = getWarManifest();
		}

		if (mf == null) {
			throw new JarNotFoundException(jarName);
		}
		return mf;
	}

	/**
	 * Retrieves the manifest for a web application by looking for the MANIFEST.MF
	 * inside the WAR file.
	 *
	 * @return the Manifest object
	 */
	public Manifest getWarManifest() {
		// Reads the first META-INF/MANIFEST.MF visible to this class's loader; a missing resource
		// or read error is logged and null is returned, which getManifestForWebApplication turns
		// into JarNotFoundException.
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");) {

			if (inputStream != null) {
				return new Manifest(inputStream);
			} else {
				throw new JarNotFoundException("Manifest file not found in the WAR");
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	/**
	 * 
	 * @param jarName
	 * @return
	 */
	private static boolean isServer(String jarName) {
		// Case-insensitive match against the server implementation and report server library
		// names.
		return VersionEnum.SERVER_IMPL.getLibraryName().equalsIgnoreCase(jarName)
				|| VersionEnum.REPORTSERVER.getLibraryName().equalsIgnoreCase(jarName);
	}

	/**
	 * 
	 * @param jarName
	 * @return
	 * @throws JarNotFoundException
	 * @throws IOException
	 */
	private static Manifest getManifestForJarInClasspath(String jarName) throws JarNotFoundException, IOException {
		Manifest mf;
		File jarFile = new File(jarName);
		// A missing file is reported before JarFile opens it; the try-with-resources closes the
		// jar once its manifest has been read.
		if (!jarFile.exists()) {
			throw new JarNotFoundException(jarName);
		}

		try (JarFile jar = new JarFile(jarFile)) {
			mf = jar.getManifest();
		}
		return mf;
	}

	/**
	 * 
	 * @param jarName
	 * @return
	 * @throws JarNotFoundException
	 * @throws IOException
	 */
	private static Manifest getManifestForApplicationServerJarStartedFromStructure(String jarName)
			throws JarNotFoundException, IOException {
		Manifest mf;
		// The manifest comes from the JarInputStream that ABSSystemUtils opens on the nested jar;
		// a nested jar without manifest gives null, which getManifestForJar rejects.
		final JarInputStream jarInputStream = ABSSystemUtils.getJarFromInsideApplicationServerJar(jarName);
		mf = jarInputStream.getManifest();
		return mf;
	}

	/**
	 * 
	 * @param dummyClassPath
	 * @throws ClassNotFoundException
	 */
	public void searchForDummyClass(String dummyClassPath) throws ClassNotFoundException {
		// Class.forName loads and initialises the class, which defines its package for
		// getVersionPackage; a missing class throws ClassNotFoundException, which callers use to
		// decide that a jar or patch is absent.
		Class.forName(dummyClassPath);
	}

	/**
	 * 
	 * @param errorLog
	 * @param contextPath
	 * @param webEnumType
	 * @param mf
	 * @return
	 * @throws ServerArchipelException
	 */
	private List<VersionDto> getVersionForWebModule(MessageQueueThread errorLog, String contextPath,
			VersionEnum webEnumType, Manifest mf) throws ServerArchipelException {

		// Builds the list in a fixed order: the web module entry, then a client API entry for the
		// three web client types, then the patch entry if found; fillVersionForWebModule picks
		// entries by index and depends on this order.
		VersionDto webAbsVersion = null;
		VersionDto webApplicationPatchVersion = null;
		VersionDto webClientApiVersion = null;
		List<VersionDto> ver = new ArrayList<>();

		String version = null;
		try {
			// getVersionPackage returns null rather than throwing for an unloaded package, so the
			// debug fallback below runs only when it throws.
			version = getVersionPackage(webEnumType.getPackageToCheck(), true);
		} catch (Exception e) {
			log.debug("An exception has occurred while trying to get the version package: " + e);
			// A null result from this fallback makes setWebVersion throw InvalidVersionException
			// in the next step.
			version = getVersionForWebModuleWhenDebugModeIsOn(contextPath, webEnumType, version);
		}

		webAbsVersion = createWebVersionObjectAndSetHash(errorLog, webEnumType, version, mf);
		ver.add(webAbsVersion);

		// also create version for AbsApi
		if (webEnumType.getVersionType() == VER_WEBCLIENTX) {
			webClientApiVersion = createWebClientApiVersionObjectAndSetHash(errorLog, version);
			ver.add(webClientApiVersion);
		}

		// also create version for AbsApi
		if (webEnumType.getVersionType() == VER_WEBCLIENTROUTERETURNS) {
			webClientApiVersion = createWebClientApiVersionObjectAndSetHash(errorLog, version);
			ver.add(webClientApiVersion);
		}

		if (webEnumType.getVersionType() == VER_WEBCLIENTREPLACESMARTBARCODE) {
			webClientApiVersion = createWebClientApiVersionObjectAndSetHash(errorLog, version);
			ver.add(webClientApiVersion);
		}

		// The patch lookup stores the patch hash on webAbsVersion, so the patch entry created next
		// copies a value that is already filled.
		version = getPatchVersionForWebApplications(errorLog, webEnumType, webAbsVersion);

		if (version != null) {
			webApplicationPatchVersion = createWebApplicationPatchVersionObject(webAbsVersion, version,
					webEnumType.getVersionType());
			ver.add(webApplicationPatchVersion);
		}

		return ver;
	}

	/**
	 * 
	 * @param webAbsVersion
	 * @param version
	 * @param versionType
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createWebApplicationPatchVersionObject(VersionDto webAbsVersion, String version, int versionType)
			throws ServerArchipelException {
		VersionDto patchWebVersion;
		patchWebVersion = new VersionDto();
		this.setWebVersion(patchWebVersion, version);
		patchWebVersion.setHashOfPatch(webAbsVersion.getHashOfPatch());
		patchWebVersion.setHash(webAbsVersion.getHash());
		// setWebVersion leaves the version type unset, so it is set here; the patch entry takes
		// both hashes from the base web entry.
		patchWebVersion.setVersionType(versionType);

		return patchWebVersion;
	}

	/**
	 * 
	 * @param errorLog
	 * @param webEnumType
	 * @param webAbsVersion
	 * @return
	 */
	private String getPatchVersionForWebApplications(MessageQueueThread errorLog, VersionEnum webEnumType,
			VersionDto webAbsVersion) {
		String version = null;
		try {
			// Loading the patch Dummy class defines the patch package; a missing class skips the
			// rest and returns null, meaning no patch entry, while a found one stores the patch
			// jar's HashOfPatch value on the base web entry.
			searchForDummyClass(webEnumType.getPatchPackage() + ".Dummy");
			version = getVersionPackage(webEnumType.getPatchPackage(), true);

			webAbsVersion.setHashOfPatch(this.getPatchHashFromPatchedJar(errorLog, webEnumType.getPatchJarName()));
		} catch (Exception e) {
			//we don't care if some patch version is not found. we just don't have one.
		}
		return version;
	}

	/**
	 * 
	 * @param errorLog
	 * @param webEnumType
	 * @param version
	 * @param mf
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createWebVersionObjectAndSetHash(MessageQueueThread errorLog, VersionEnum webEnumType,
			String version, Manifest mf) throws ServerArchipelException {
		VersionDto webVersion;
		webVersion = new VersionDto();
		this.setWebVersion(webVersion, version);
		webVersion.setVersionType(webEnumType.getVersionType());
		// The hash comes from the manifest passed in by the caller, not from locating the module's
		// jar.
		webVersion.setHash(this.getGitHashNumberFromWebAppManifest(errorLog, webEnumType.getLibraryName(), MF_KEY_HASH,
				mf));
		return webVersion;
	}

	/**
	 * 
	 * @param errorLog
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createWebClientApiVersionObjectAndSetHash(MessageQueueThread errorLog, String version)
			throws ServerArchipelException {
		VersionEnum webEnumType;
		VersionDto webVersion;
		webEnumType = VersionEnum.WEBCLIENTAPI;
		webVersion = new VersionDto();
		this.setWebVersion(webVersion, version);
		webVersion.setVersionType(webEnumType.getVersionType());
		// Hash and HashOfPatch are both read from the WEBCLIENTAPI library jar; a missing value
		// becomes an empty string, and doWebClientApiHashChecks skips an empty patch hash.
		webVersion.setHash(this.getHashFromJar(errorLog, webEnumType.getLibraryName()));
		webVersion.setHashOfPatch(this.getPatchHashFromPatchedJar(errorLog, webEnumType.getLibraryName()));
		return webVersion;
	}

	/**
	 * 
	 * @param contextPath
	 * @param manifestEntry
	 * @return
	 * @throws IOException
	 */
	private String readVersionFromManifest(String contextPath, String manifestEntry) throws IOException {
		String version;
		// For context path /srv/app on a slash-separated system this is
		// /srv/app/WEB-INF/classes/META-INF/MANIFEST.MF; the version is the Specification-Version
		// of the named section.
		String manifestFileName = contextPath + File.separator + "WEB-INF" + File.separator + "classes"
				+ File.separator + "META-INF" + File.separator + "MANIFEST.MF";
		try (FileInputStream fis = new FileInputStream(manifestFileName)) {
			java.util.jar.Manifest mf = new java.util.jar.Manifest();
			mf.read(fis);
			Attributes at = mf.getEntries().get(manifestEntry);
			version = at.getValue(Attributes.Name.SPECIFICATION_VERSION);
		}
		return version;
	}

	/**
	 * 
	 * @param contextPath
	 * @param webEnumType
	 * @param version
	 * @return
	 * @throws JarNotFoundException
	 */
	private String getVersionForWebModuleWhenDebugModeIsOn(String contextPath, VersionEnum webEnumType, String version)
			throws JarNotFoundException {
		//If no match, check in class path if in debug mode.
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			try {
				// The listed cases try the module jar in WEB-INF/lib first and then the
				// WEB-INF/classes manifest; every other type reads only the WEB-INF/classes
				// manifest.
				switch (webEnumType.getVersionType()) {
				case ABSWS4MOBILE:
				case VER_WEBPORTAL:
				case VER_UHFMONITOR:
				case VER_RESTSERVICES:
				case VER_WEBCLIENTX:
				case VER_WEBCLIENTROUTERETURNS:
				case VER_WEBCLIENTREPLACESMARTBARCODE:
				case VER_MOBILE_RESTSERVICES:
				case VER_MOBILE_FIREBASESERVICES:
					version = retrieveVersionForWebApplications(contextPath, webEnumType);
					break;
				default:
					version = readVersionFromManifest(contextPath, webEnumType.getManifestEntry());
					break;
				}
			} catch (IOException ex) {
				log.error("Error reading Manifest version: " + ex.toString());
			}
		} else {
			throw new JarNotFoundException(webEnumType.getLibraryName());
		}

		return version;
	}

	/**
	 * 
	 * @param contextPath
	 * @param webEnumType
	 * @return
	 * @throws IOException
	 */
	private String retrieveVersionForWebApplications(String contextPath, VersionEnum webEnumType) throws IOException {
		String version;
		try {
			// Jar lookup failures arrive as JarNotFoundException and fall back to the
			// WEB-INF/classes manifest; a jar without manifest returns null and does not fall
			// back.
			version = getVersionFromWEBJarFile(webEnumType.getLibraryName(), webEnumType.getManifestEntry());
		} catch (JarNotFoundException jnfe) {
			version = readVersionFromManifest(contextPath, webEnumType.getManifestEntry());
		}
		return version;
	}

	/**
	 * @param jarFileName - name of the jar file
	 * @param name        - name of the manifest entry
	 * @return String - version number
	 * @throws JarNotFoundException
	 */
	public String getVersionFromWEBJarFile(String jarFileName, String name) throws JarNotFoundException {

		File jarFile = null;

		try {
			// Without a web jars path the jar is searched on the class path; with one, an empty
			// jar name leaves jarFile null and ends in JarNotFoundException.
			if (getInstance().getWebJarsPath() == null) {
				jarFile = new File(getInstance().getJarPathFromClasspath(jarFileName));
			} else {
				if (jarFileName.length() > 0) {
					jarFile = new File(getInstance().getWebJarsPath() + jarFileName);
				}
			}

			if (jarFile == null || !jarFile.exists()) {
				throw new JarNotFoundException(jarFileName);
			}

			try (JarFile jar = new JarFile(jarFile)) {
				Manifest mf = jar.getManifest();
				// A jar without manifest returns null directly; this return is not turned into an
				// exception.
				if (mf == null) {
					log.debug(VERSION_GET_VERSION_FROM_WEB_JAR_FILE + jarFileName + " " + name + " returns null!");
					return null;
				}
				// The version is read from the named manifest section, not the main attributes; a
				// missing section or empty Specification-Version is reported, and the catch below
				// re-wraps every failure as JarNotFoundException with the jar name in front.
				Attributes attributes = mf.getAttributes(name);
				if (attributes == null) {
					throw new JarNotFoundException("Please check the manifest file" + " for the '" + name + "' entry.");
				}

				String version = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);

				if (version == null || "".equals(version)) {
					throw new JarNotFoundException("Please check the manifest file.");
				}
				log.debug(VERSION_GET_VERSION_FROM_WEB_JAR_FILE + jarFileName + " " + name + " returns " + version);
				return version;
			}
		} catch (Exception ex) {
			log.debug(VERSION_GET_VERSION_FROM_WEB_JAR_FILE + jarFileName + " " + name + " exception "
					+ ex.getMessage());
			throw new JarNotFoundException(jarFileName + " " + ex.getMessage());
		}
	}

	/**
	 * 
	 * @param serverVersionCheckMgr
	 * @param errorLog
	 * @param contextPath
	 */
	public void fillVersionWebService(IServerVersionCheckMgr serverVersionCheckMgr, MessageQueueThread errorLog,
			String contextPath) {
		// The jars path is set first so that hash lookups made while filling read jars from
		// contextPath/WEB-INF/lib.
		setWebJarsPathForWebService(contextPath);
		fillVersionWebService(serverVersionCheckMgr, errorLog);
	}

	/**
	 * 
	 * @param serverVersionCheckMgr
	 * @param errorLog
	 */
	private void fillVersionWebService(IServerVersionCheckMgr serverVersionCheckMgr, MessageQueueThread errorLog) {
		// Collects the remote server versions, the local patched server API, SNMP and resources in
		// that order; any exception ends the sequence silently, so fields assigned before it hold
		// new values and the rest keep what they held before.
		res = ABSResourceBundle.getBundle(MAIN_FRAME_RES);
		List<VersionDto> ver = null;
		try {
			remoteServerVersion = serverVersionCheckMgr.getServerVer();
			remoteServerPatchVersion = serverVersionCheckMgr.getPatchServerVer();
			ver = fillServerVersion(errorLog, VersionEnum.PATCHED_SERVER_API);
			// fillServerVersion returns at least one entry whenever it does not throw, the dummy
			// one when nothing is found, so index 0 exists.
			serverApiVersion = ver.get(0);
			if (ver.size() > 1) {
				serverPatchApiVersion = ver.get(1);
			}
			snmpVersion = fillVersion(errorLog, VER_SNMP);
			resourcesVersion = fillResourcesVersion(errorLog);
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * @param serverVersionCheckMgr
	 * @param errorLog
	 * @throws ServerArchipelException
	 */
	public void fillClientGeneralVersion(IServerVersionCheckMgr serverVersionCheckMgr, MessageQueueThread errorLog)
			throws ServerArchipelException {
		// Clears both web jars paths so that hash lookups for the desktop client search the class
		// path instead of a web module directory left from an earlier call.
		res = ABSResourceBundle.getBundle(MAIN_FRAME_RES);
		List<VersionDto> ver = null;
		webJarsPath = null;
		webJarsPathAbsSkin = null;
		// The remote versions come from the server version check manager and are compared later in
		// checkVersion.
		remoteServerVersion = serverVersionCheckMgr.getServerVer();
		remoteServerPatchVersion = serverVersionCheckMgr.getPatchServerVer();

		ver = fillClientVersion(errorLog);
		// fillClientVersion puts the client base entry first and the patch entry second only when
		// a patch package was found; patchVersion is not reset when there is no patch.
		clientVersion = ver.get(0);
		if (ver.size() > 1) {
			patchVersion = ver.get(1);
		}

		ver.clear();
		// The desktop client path uses the plain SERVER_API enum, while fillVersionWebService uses
		// PATCHED_SERVER_API, which reads the patch hash from the HashOfPatch key instead of Hash.
		ver = fillServerVersion(errorLog, VersionEnum.SERVER_API);

		serverApiVersion = ver.get(0);
		if (ver.size() > 1) {
			serverPatchApiVersion = ver.get(1);
		}

		// Resources, comm API and icons follow; checkAbsCommApi and checkIconsBaseAndPatchVersion
		// read commApiVersion and iconsVersion when checking the CLIENT type.
		resourcesVersion = fillResourcesVersion(errorLog);
		commApiVersion = fillVersion(errorLog, VER_COMM_API);
		iconsVersion = fillVersion(errorLog, VER_ICONS);
	}

	/**
	 * 
	 * @param serverVersionCheckMgr
	 * @param errorLog
	 * @param contextPath
	 * @param clientType
	 * @param mf
	 * @throws ServerArchipelException
	 */
	public void fillVersionForWebModule(IServerVersionCheckMgr serverVersionCheckMgr, MessageQueueThread errorLog,
			String contextPath, VersionEnum clientType, Manifest mf) throws ServerArchipelException {
		// Loads the bundle and remote versions, points jar lookups at the module's WEB-INF/lib,
		// then collects the module, the server API, resources, icons for the types that take them,
		// and SNMP.
		res = ABSResourceBundle.getBundle(MAIN_FRAME_RES);
		List<VersionDto> ver = null;

		remoteServerVersion = serverVersionCheckMgr.getServerVer();
		remoteServerPatchVersion = serverVersionCheckMgr.getPatchServerVer();

		setWebJarsPathForWebService(contextPath);

		ver = getVersionForWebModule(errorLog, contextPath, clientType, mf);

		absWebVersion = ver.get(0);

		// Example: WEBCLIENTX with a patch yields web, client API, patch, so the API entry is
		// index 1 and the patch index 2; WEBPORTAL with a patch yields web, patch, so the patch is
		// index 1.
		if (clientType.getVersionType() == VER_WEBCLIENTX || clientType.getVersionType() == VER_WEBCLIENTROUTERETURNS
				|| clientType.getVersionType() == VER_WEBCLIENTREPLACESMARTBARCODE) {
			absWebClientApiVersion = ver.get(1);
			if (ver.size() > 2) {
				absWebPatchVersion = ver.get(2);
			}
		} else {
			if (ver.size() > 1) {
				absWebPatchVersion = ver.get(1);
			}
		}

		ver.clear();
		// Only the server API base entry is taken here; serverPatchApiVersion keeps whatever value
		// it already had.
		ver = fillVersion(errorLog, VER_SERVER_API);
		serverApiVersion = ver.get(0);

		resourcesVersion = fillResourcesVersion(errorLog);

		// Icons are skipped for the mobile, REST and web client module types and collected for the
		// rest.
		if (clientType.getVersionType() != VER_ABSWS4MOBILE && clientType.getVersionType() != VER_RESTSERVICES
				&& clientType.getVersionType() != VER_WEBCLIENTX
				&& clientType.getVersionType() != VER_WEBCLIENTROUTERETURNS
				&& clientType.getVersionType() != VER_WEBCLIENTREPLACESMARTBARCODE
				&& clientType.getVersionType() != VER_MOBILE_RESTSERVICES
				&& clientType.getVersionType() != VER_MOBILE_FIREBASESERVICES) {
			iconsVersion = fillVersion(errorLog, VER_ICONS);
		}

		// SNMP is collected for every web module; a missing SNMP library is not an error, since
		// searchVersionOfTheLibraryInClassPath returns null for it.
		snmpVersion = fillVersion(errorLog, VER_SNMP);
	}

	/**
	 * Checks the versions of the components for the given application type.
	 * 
	 * @param clientType
	 * @param noRevision
	 * @throws ServerArchipelException
	 */
	public void checkVersion(int clientType, boolean noRevision) throws ServerArchipelException {

		VersionDto patchJarFileVersion;
		// The base and patch under test are chosen by application type: the client fields for
		// CLIENT, the web module fields for the web front-ends and services, and null for the
		// remaining types.
		VersionDto version = getBaseVersionBasedOnApplicationType(clientType);
		patchJarFileVersion = getPatchVersionBasedOnApplicationType(clientType);

		log.debug("====== CHECK VERSION method: ");
		log.debug(" version = " + version);
		log.debug(" patch_version = " + patchJarFileVersion);
		log.debug("==================================");

		// Every later check dereferences serverApiVersion, so its absence is reported first with
		// the msgNotFound text.
		thowExceptionIfServerApiVersionIsNotSet();

		if (isApplicationDeployedAsWar(clientType)) {
			// WAR-deployed types fail if any URL class loader in the context chain still lists an
			// existing server API patch jar.
			checkWebModuleForPatchJars();
		}

		if (applicationNeedsBaseAndPatchVersionChecks(clientType)) {
			// noRevision skips only the hash checks; the compatibility checks below run
			// regardless.
			if (!noRevision) {

				doMainHashChecks(clientType, version);

				// absWebClientApiVersion is set only by fillVersionForWebModule for the three web
				// client module types, so this check is skipped while it is null.
				if (absWebClientApiVersion != null) {
					doWebClientApiHashChecks();
				}
			}

			// Resources, server API, own patch, remote patch, server API patch and icons are
			// checked in this order, each throwing on the first mismatch, which decides the
			// message shown.
			checkResourcesVersionWithLocalVersion(clientType, version);

			checkLocalVersionWithServerApiVersion(clientType, version);

			checkLocalVersionWithPatchVersion(clientType, version, patchJarFileVersion);

			checkRemotePatchVersionWithLocalPatchVersion(clientType, version, patchJarFileVersion);

			checkLocalPatchVersionWithServerApiPatchVersion(clientType, version, patchJarFileVersion);

			if (applicationNeedsIconsJar(clientType)) {
				checkIconsBaseAndPatchVersion(clientType, noRevision, version, patchJarFileVersion);
			}
		}

		// Runs for every application type, comparing the local server API with the remote server
		// by version only.
		checkServerApiVersionWithRemoteVersion();

		// ====================== WEB
		if (isWebServiceApplication(clientType)) {
			// Web service types compare their local server API pair with the remote pair and with
			// SNMP, then resources by version and, unless noRevision, by hash.
			doVersionChecksForWebServices(clientType, noRevision);

			checkResourcesVersionWithLocalVersion(clientType, serverApiVersion);

			if (!noRevision) {
				checkResourcesRevisionWithLocalVersion(clientType, serverApiVersion);
			}
		}

		// ====================== NORMAL CLIENT ONLY
		if (clientType == CLIENT) {
			// Only the desktop client checks the comm API library against its own base and patch.
			checkAbsCommApi(noRevision, version, patchJarFileVersion);
		}

		// ===================== SNMP
		if (applicationNeedsSNMPVersionChecks(clientType)) {
			// SNMP is checked for WEBPORTAL, ABSWS4MOBILE and UHFMONITOR against the base and
			// patch chosen above.
			checkSNMPBaseAndPatchVersion(noRevision, version, patchJarFileVersion);
		}
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	public static boolean applicationNeedsIconsJar(int clientType) {
		// Returns true for CLIENT, ROUTEASSISTANT, GENERICWEBSERVICES, WEBPORTAL, UHFMONITOR and
		// any code not listed.
		return !(clientType == ABSWS4MOBILE || clientType == RESTSERVICES || clientType == WEBCLIENTX
				|| clientType == WEBCLIENTROUTERETURNS || clientType == WEBCLIENTREPLACESMARTBARCODE
				|| clientType == MOBILERESTSERVICES || clientType == MOBILEFIREBASESERVICES);
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private boolean applicationNeedsBaseAndPatchVersionChecks(int clientType) {
		// ROUTEASSISTANT, GENERICWEBSERVICES and ABSWS4MOBILE are left out, so their own base and
		// patch are never compared in checkVersion's first block.
		return (clientType == CLIENT || clientType == WEBPORTAL || clientType == UHFMONITOR || clientType == RESTSERVICES
				|| clientType == WEBCLIENTX || clientType == WEBCLIENTROUTERETURNS
				|| clientType == WEBCLIENTREPLACESMARTBARCODE || clientType == MOBILERESTSERVICES
				|| clientType == MOBILEFIREBASESERVICES);
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	public static boolean applicationNeedsSNMPVersionChecks(int clientType) {
		return (clientType == WEBPORTAL || clientType == ABSWS4MOBILE || clientType == UHFMONITOR);
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private boolean isWebServiceApplication(int clientType) {
		// These types get doVersionChecksForWebServices; RESTSERVICES, MOBILERESTSERVICES and
		// MOBILEFIREBASESERVICES also pass applicationNeedsBaseAndPatchVersionChecks, so both
		// blocks of checkVersion run for them.
		return (clientType == ROUTEASSISTANT || clientType == GENERICWEBSERVICES || clientType == ABSWS4MOBILE
				|| clientType == RESTSERVICES || clientType == MOBILERESTSERVICES || clientType == MOBILEFIREBASESERVICES);
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private boolean isApplicationDeployedAsWar(int clientType) {
		// Of the defined application types, only CLIENT and ROUTEASSISTANT are left out of the WAR
		// patch jar scan.
		return (clientType == WEBPORTAL || clientType == ABSWS4MOBILE || clientType == UHFMONITOR
				|| clientType == GENERICWEBSERVICES || clientType == RESTSERVICES || clientType == WEBCLIENTX
				|| clientType == WEBCLIENTROUTERETURNS || clientType == WEBCLIENTREPLACESMARTBARCODE
				|| clientType == MOBILERESTSERVICES || clientType == MOBILEFIREBASESERVICES);
	}

	/**
	 * 
	 * @param version
	 * @param patchJarFile
	 * @return
	 */
	private List<VersionDto> createClientVersionArray(VersionDto version, VersionDto patchJarFile) {
		// The base goes first even when null; the patch is added only when present, so the list
		// length tells compareVersions whether a patch exists.
		List<VersionDto> verArray = new ArrayList<>();

		verArray.add(version);
		if (patchJarFile != null) {
			verArray.add(patchJarFile);
		}
		return verArray;
	}

	/**
	 * 
	 * @param clientType
	 * @param noRevision
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkIconsBaseAndPatchVersion(int clientType, boolean noRevision, VersionDto version,
			VersionDto patchJarFileVersion) throws InvalidVersionException {

		List<VersionDto> verArray = createClientVersionArray(version, patchJarFileVersion);

		// iconsVersion must hold at least one entry here. When its base reports being patched, the
		// icons base is checked against its own patch first; then the client pair is compared with
		// the icons pair.
		if (iconsVersion.get(0).isPatched() && !compareBaseAndPatchVersions(iconsVersion)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_23") + "\n"
					+ res.getString("msgCheckVersion_24") + " " + iconsVersion.get(0).toString() + "\n"
					+ res.getString("msgCheckVersion_25") + " " + iconsVersion.get(1).toString());
		}

		if (!compareVersions(verArray, iconsVersion, noRevision)) {
			// Patch lines are added to the message only when both sides have two entries;
			// otherwise only the bases are shown.
			boolean displayPatchInfo = verArray.size() == 2 && iconsVersion.size() == 2;
			throw new InvalidVersionException(res.getString("msgCheckVersion_23") + "\n"
					+ res.getString("msgCheckVersion_24") + " " + iconsVersion.get(0).toString()
					+ (displayPatchInfo
							? "\n" + res.getString("msgCheckVersion_25") + " "
									+ iconsVersion.get(1).toString()
							: "")
					+ "\n" + getClientVersionString(clientType) + " "
					+ displayVersion(version)
					+ (displayPatchInfo
							? "\n" + getClientPatchVersionString(clientType) + " "
									+ displayVersion(patchJarFileVersion)
							: ""));
		}
	}

	/**
	 * 
	 * @param noRevision
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkSNMPBaseAndPatchVersion(boolean noRevision, VersionDto version, VersionDto patchJarFileVersion)
			throws InvalidVersionException {
		List<VersionDto> verArray = createClientVersionArray(version, patchJarFileVersion);

		// Both checks are skipped when SNMP was not collected or its list is empty; unlike the
		// icons check, the base-against-patch test runs without asking whether the base is
		// patched, and compareBaseAndPatchVersions passes a single-entry list.
		if (snmpVersion != null && !snmpVersion.isEmpty() && !compareBaseAndPatchVersions(snmpVersion)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_29") + "\n"
					+ res.getString("msgCheckVersion_30") + " " + snmpVersion.get(0).toString() + "\n"
					+ res.getString("msgCheckVersion_31") + " " + snmpVersion.get(1).toString());
		}

		if (snmpVersion != null && !snmpVersion.isEmpty() && !compareVersions(verArray, snmpVersion, noRevision)) {
			boolean displayPatchInfo = verArray.size() == 2 && snmpVersion.size() == 2;
			throw new InvalidVersionException(res.getString("msgCheckVersion_29") + "\n"
					+ res.getString("msgCheckVersion_30") + " " + snmpVersion.get(0).toString()
					+ (displayPatchInfo
							? "\n" + res.getString("msgCheckVersion_31") + " "
									+ snmpVersion.get(1).toString()
							: "")
					+ "\n" + res.getString("msgCheckVersion_15") + " "
					+ displayVersion(version)
					+ (displayPatchInfo
							? "\n" + res.getString("msgCheckVersion_9") + " "
									+ displayVersion(patchJarFileVersion)
							: ""));
		}
	}

	/**
	 * 
	 * @param noRevision
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkAbsCommApi(boolean noRevision, VersionDto version, VersionDto patchJarFileVersion)
			throws InvalidVersionException {
		List<VersionDto> verArray = createClientVersionArray(version, patchJarFileVersion);

		// commApiVersion must hold at least one entry here; the comm API base is checked against
		// its own patch only when that base reports being patched.
		if (commApiVersion.get(0).isPatched() && !compareBaseAndPatchVersions(commApiVersion)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_20") + "\n"
					+ res.getString("msgCheckVersion_21") + " " + commApiVersion.get(0).toString() + "\n"
					+ res.getString("msgCheckVersion_22") + " " + commApiVersion.get(1).toString());
		}

		if (!compareVersions(verArray, commApiVersion, noRevision)) {
			boolean displayPatchInfo = verArray.size() == 2 && commApiVersion.size() == 2;
			throw new InvalidVersionException(res.getString("msgCheckVersion_20") + "\n"
					+ res.getString("msgCheckVersion_21") + " " + commApiVersion.get(0).toString()
					+ (displayPatchInfo
							? "\n" + res.getString("msgCheckVersion_22") + " "
									+ commApiVersion.get(1).toString()
							: "")
					+ "\n" + res.getString("msgCheckVersion_7") + " "
					+ displayVersion(version)
					+ (displayPatchInfo
							? "\n" + res.getString("msgCheckVersion_9") + " "
									+ displayVersion(patchJarFileVersion)
							: ""));
		}
	}

	/**
	 * 
	 * @param version
	 * @return
	 */
	private String displayVersion(VersionDto version) {
		// Gives the text null for a missing version so messages can still name a base or patch
		// that was not found.
		return version != null ? version.toString() : "null";
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkLocalPatchVersionWithServerApiPatchVersion(int clientType, VersionDto version,
			VersionDto patchJarFileVersion) throws InvalidVersionException {
		// Passes when neither side has a patch, or both have one and the local patch is compatible
		// with the server API patch; a patch on exactly one side fails. Example: a local patch
		// with serverPatchApiVersion null makes the XOR true, the outer test false, and the
		// exception below is thrown.
		if (!(patchJarFileVersion != null ^ serverPatchApiVersion != null)) {
			if (patchJarFileVersion == null
					|| patchJarFileVersion.isVersionCompatibleTo(serverPatchApiVersion)) {
				return;
			}
		}
		// The message falls back to the base version on whichever side has no patch, so it always
		// shows two values.
		throw new InvalidVersionException(getInvalidPatchClientVersionVSLocalServerPatchVersionString(clientType)
				+ "\n" + getClientPatchVersionString(clientType) + " "
				+ displayVersion((patchJarFileVersion == null ? version : patchJarFileVersion))
				+ "\n" + res.getString("msgCheckVersion_10") + " "
				+ displayVersion((serverPatchApiVersion == null ? serverApiVersion : serverPatchApiVersion)));
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkRemotePatchVersionWithLocalPatchVersion(int clientType, VersionDto version,
			VersionDto patchJarFileVersion) throws InvalidVersionException {
		// Same presence rule as the server API patch check, applied to the remote server: both
		// patches absent passes, both present must be compatible, and one present alone fails.
		if (!(remoteServerPatchVersion != null ^ patchJarFileVersion != null)) {
			if (remoteServerPatchVersion == null
					|| remoteServerPatchVersion.isVersionCompatibleTo(patchJarFileVersion)) {
				return;
			}
		}
		throw new InvalidVersionException(getInvalidPatchClientVersionVSRemoteServerPatchVersionString(clientType)
				+ "\n" + res.getString("msgCheckVersion_13") + " " + displayVersion(
						(remoteServerPatchVersion == null ? remoteServerVersion : remoteServerPatchVersion))
				+ "\n" + getClientPatchVersionString(clientType) + " "
				+ displayVersion((patchJarFileVersion == null ? version : patchJarFileVersion)));
	}

	/**
	 * Returns patch version check message depending on the clientType parameter.
	 * 
	 * @param clientType
	 * @return
	 */
	public String getInvalidPatchClientVersionVSRemoteServerPatchVersionString(int clientType) {
		// The default label shares WEBPORTAL's text, so every unlisted type, including
		// ROUTEASSISTANT and the mobile types, gets msgCheckVersion_18.
		switch (clientType) {
		case CLIENT:
			return res.getString("msgCheckVersion_12");
		case WEBPORTAL:
		default:
			return res.getString("msgCheckVersion_18");
		case WEBCLIENTX:
			return res.getString("msgCheckVersion_51");
		case WEBCLIENTROUTERETURNS:
			return res.getString("msgCheckVersion_59");
		case WEBCLIENTREPLACESMARTBARCODE:
			return res.getString("msgCheckVersion_64");
		}
	}

	/**
	 * 
	 * Returns patch version check message depending on the clientType parameter.
	 * 
	 * @param clientType
	 * @return
	 */
	public String getInvalidPatchClientVersionVSLocalServerPatchVersionString(int clientType) {
		// Unlisted types fall through the shared default label to WEBPORTAL's text
		// msgCheckVersion_19.
		switch (clientType) {
		case CLIENT:
			return res.getString("msgCheckVersion_14");
		case WEBPORTAL:
		default:
			return res.getString("msgCheckVersion_19");
		case WEBCLIENTX:
			return res.getString("msgCheckVersion_52");
		case WEBCLIENTROUTERETURNS:
			return res.getString("msgCheckVersion_56");
		case WEBCLIENTREPLACESMARTBARCODE:
			return res.getString("msgCheckVersion_61");
		}
	}

	/**
	 * Returns patch version check message depending on the clientType parameter
	 * 
	 * @param clientType
	 * @return
	 */
	public String getClientPatchVersionString(int clientType) {
		// Every type not listed, WEBPORTAL included, gets msgCheckVersion_17 as its patch label.
		if (clientType == CLIENT) {
			return res.getString("msgCheckVersion_9");
		} else if (clientType == WEBCLIENTX) {
			return res.getString("msgCheckVersion_49");
		} else if (clientType == WEBCLIENTROUTERETURNS) {
			return res.getString("msgCheckVersion_55");
		} else if (clientType == WEBCLIENTREPLACESMARTBARCODE) {
			return res.getString("msgCheckVersion_60");
		}

		else {
			return res.getString("msgCheckVersion_17");
		}
	}

	/**
	 * 
	 * @param clientType
	 * @param noRevision
	 * @throws InvalidVersionException
	 */
	private void doVersionChecksForWebServices(int clientType, boolean noRevision) throws InvalidVersionException {
		// Checks in order: local server API against remote by version and hash, patch presence and
		// compatibility on both sides, the full local pair against the remote pair, the SNMP base
		// against its patch, and the local pair against SNMP.
		List<VersionDto> verArrayLocalServer = new ArrayList<>();
		verArrayLocalServer.add(serverApiVersion);
		if (serverPatchApiVersion != null) {
			verArrayLocalServer.add(serverPatchApiVersion);
		}

		// The hash is compared only when the local hash is non-null; a null local hash passes
		// whatever the remote holds.
		if (!serverApiVersion.isVersionCompatibleTo(remoteServerVersion)
				|| (serverApiVersion.getHash() != null && !serverApiVersion.getHash().equals(remoteServerVersion.getHash()))) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_5") + "\n"
					+ res.getString("msgCheckVersion_10") + " " + serverApiVersion.toString() + "\n"
					+ res.getString("msgCheckVersion_11") + " " + remoteServerVersion.toString());
		}

		// A patch on only one side goes to the outer else at the end, and two present but
		// incompatible patches go to the inner else; both give the same message.
		if (!(remoteServerPatchVersion != null ^ serverPatchApiVersion != null)) {
			if (remoteServerPatchVersion == null
					|| remoteServerPatchVersion.isVersionCompatibleTo(serverPatchApiVersion)) {
				List<VersionDto> verArrayRemoteServer = new ArrayList<>();
				verArrayRemoteServer.add(remoteServerVersion);
				if (remoteServerPatchVersion != null) {
					verArrayRemoteServer.add(remoteServerPatchVersion);
				}

				boolean displayPatchInfo = false;

				// compareVersions repeats the base and patch compatibility checks and adds the
				// hash checks unless noRevision is set.
				if (!compareVersions(verArrayLocalServer, verArrayRemoteServer, noRevision)) {
					displayPatchInfo = verArrayLocalServer.size() == 2 && verArrayRemoteServer.size() == 2;
					throw new InvalidVersionException(
							res.getString("msgCheckVersion_5")
									+ (displayPatchInfo
											? "\n" + res.getString("msgCheckVersion_13") + " "
													+ verArrayRemoteServer.get(1).toString()
											: "\n" + res.getString("msgCheckVersion_11") + " "
													+ remoteServerVersion.toString())
									+ (displayPatchInfo
											? "\n" + getVersionCheckMessageForClientType(clientType)
													+ " " + verArrayLocalServer.get(1).toString()
											: "\n" + res.getString("msgCheckVersion_10") + " "
													+ verArrayLocalServer.toString()));
				}

				// A single-entry or empty SNMP list passes this test, because
				// compareBaseAndPatchVersions needs two entries to compare.
				if (snmpVersion != null && !compareBaseAndPatchVersions(snmpVersion)) {
					throw new InvalidVersionException(res.getString("msgCheckVersion_29") + "\n"
							+ res.getString("msgCheckVersion_30") + " " + snmpVersion.get(0).toString()
							+ "\n" + res.getString("msgCheckVersion_31") + " "
							+ snmpVersion.get(1).toString());
				}

				//Server Versions vs SNMP Version
				if (snmpVersion != null && !snmpVersion.isEmpty()
						&& !compareVersions(verArrayLocalServer, snmpVersion, noRevision)) {
					displayPatchInfo = verArrayLocalServer.size() == 2 && snmpVersion.size() == 2;
					throw new InvalidVersionException(res.getString("msgCheckVersion_29") + "\n"
							+ res.getString("msgCheckVersion_30") + " " + snmpVersion.get(0).toString()
							+ (displayPatchInfo
									? "\n" + res.getString("msgCheckVersion_31") + " "
											+ snmpVersion.get(1).toString()
									: "")
							+ "\n"
							+ (clientType == ROUTEASSISTANT ? res.getString("msgCheckVersion_42")
									: getVersionCheckMessageForMobileClientType(clientType))
							+ " " + verArrayLocalServer.get(0).toString()
							+ (displayPatchInfo
									? "\n" + getVersionCheckMessageForClientType(clientType) + " "
											+ verArrayLocalServer.get(1).toString()
									: ""));
				}
			} else {
				throw new InvalidVersionException(res.getString("msgCheckVersion_32") + "\n"
						+ res.getString("msgCheckVersion_13") + " "
						+ (remoteServerPatchVersion == null ? remoteServerVersion : remoteServerPatchVersion)
								.toString()
						+ "\n" + res.getString("msgCheckVersion_33")
						+ (serverPatchApiVersion == null ? serverApiVersion : serverPatchApiVersion).toString());
			}
		} else {
			throw new InvalidVersionException(res.getString("msgCheckVersion_32") + "\n"
					+ res.getString("msgCheckVersion_13") + " "
					+ (remoteServerPatchVersion == null ? remoteServerVersion : remoteServerPatchVersion).toString()
					+ "\n" + res.getString("msgCheckVersion_33")
					+ (serverPatchApiVersion == null ? serverApiVersion : serverPatchApiVersion).toString());
		}
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private String getVersionCheckMessageForMobileClientType(int clientType) {
		// ABSWS4MOBILE gets msgCheckVersion_44; every other type, including the REST types, gets
		// msgCheckVersion_40.
		return (clientType == ABSWS4MOBILE ? res.getString("msgCheckVersion_44") : res.getString("msgCheckVersion_40"));
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private String getVersionCheckMessageForClientType(int clientType) {
		// ROUTEASSISTANT gets its own patch label; every other web service uses
		// msgCheckVersion_41.
		return clientType == ROUTEASSISTANT ? res.getString("msgCheckVersion_43") : res.getString("msgCheckVersion_41");
	}

	/**
	 * 
	 * @throws InvalidVersionException
	 */
	private void checkServerApiVersionWithRemoteVersion() throws InvalidVersionException {
		// Compares versions only; hashes against the remote server are checked in doMainHashChecks
		// and doVersionChecksForWebServices.
		if (!serverApiVersion.isVersionCompatibleTo(remoteServerVersion)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_5") + "\n"
					+ res.getString("msgCheckVersion_10") + " " + serverApiVersion.toString() + "\n"
					+ res.getString("msgCheckVersion_11") + " " + remoteServerVersion.toString());
		}
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @param patchJarFileVersion
	 * @throws InvalidVersionException
	 */
	private void checkLocalVersionWithPatchVersion(int clientType, VersionDto version, VersionDto patchJarFileVersion)
			throws InvalidVersionException {
		// Skipped when there is no local patch; otherwise the patch must be compatible with its
		// own base, which is dereferenced for the message.
		if (patchJarFileVersion != null && !patchJarFileVersion.isVersionCompatibleTo(version)) {
			throw new InvalidVersionException(getInvalidPatchClientVersionString(clientType) + "\n"
					+ getClientVersionString(clientType) + " " + version.toString() + "\n"
					+ getClientPatchVersionString(clientType) + " " + patchJarFileVersion.toString());
		}
	}

	/**
	 * Returns patch version check message depending on the clientType parameter
	 * 
	 * @param clientType
	 * @return
	 */
	public String getInvalidPatchClientVersionString(int clientType) {
		// Unlisted types, including WEBPORTAL and the web services, get msgCheckVersion_16.
		if (clientType == CLIENT) {
			return res.getString("msgCheckVersion_4");
		} else if (clientType == WEBCLIENTX) {
			return res.getString("msgCheckVersion_47");
		} else if (clientType == WEBCLIENTROUTERETURNS) {
			return res.getString("msgCheckVersion_58");
		} else if (clientType == WEBCLIENTREPLACESMARTBARCODE) {
			return res.getString("msgCheckVersion_63");
		} else {
			return res.getString("msgCheckVersion_16");
		}
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @throws InvalidVersionException
	 */
	private void checkLocalVersionWithServerApiVersion(int clientType, VersionDto version)
			throws InvalidVersionException {
		// A null base skips this check; a non-null one must be compatible with the local server
		// API.
		if (version != null && !version.isVersionCompatibleTo(serverApiVersion)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_2") + "\n"
					+ res.getString("msgCheckVersion_10") + " " + serverApiVersion.toString() + "\n"
					+ getClientVersionString(clientType) + " " + displayVersion(version));
		}
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @throws InvalidVersionException
	 */
	private void checkResourcesVersionWithLocalVersion(int clientType, VersionDto version)
			throws InvalidVersionException {
		// Called twice from checkVersion, with the client or web module base and, for web
		// services, with the server API base; missing resources skip it.
		if (resourcesVersion != null && !resourcesVersion.isVersionCompatibleTo(version)) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_1") + "\n"
					+ res.getString("msgCheckVersion_6") + " " + displayVersion(resourcesVersion)
					+ "\n" + getClientVersionString(clientType) + " " + displayVersion(version));
		}
	}

	/**
	 *
	 * @param clientType
	 * @param version
	 * @throws InvalidVersionException
	 */
	private void checkResourcesRevisionWithLocalVersion(int clientType, VersionDto version)
			throws InvalidVersionException {
		// Only hashes are compared, and only when both resources and a local hash exist; the label
		// is chosen by type as in the SNMP message.
		if (resourcesVersion != null && version.getHash() != null
				&& !version.getHash().equals(resourcesVersion.getHash())) {
			throw new InvalidVersionException(res.getString("msgCheckVersion_1") + "\n"
					+ res.getString("msgCheckVersion_6") + " " + displayVersion(resourcesVersion)
					+ "\n"
					+ (clientType == ROUTEASSISTANT ? res.getString("msgCheckVersion_42")
							: getVersionCheckMessageForMobileClientType(clientType))
					+ " " + displayVersion(version));
		}
	}

	/**
	 * 
	 * @param clientType
	 * @param version
	 * @throws InvalidVersionException
	 */
	private void doMainHashChecks(int clientType, VersionDto version) throws InvalidVersionException {
		// check this versions hash with Server API version
		if ((version.getHash() != null && !version.getHash().equals(serverApiVersion.getHash()))
				|| (version.getHash() == null && serverApiVersion.getHash() != null)) {
			// Thrown when the local hash differs from the server API hash; like the four checks
			// below, two nulls count as equal, while one null against a value counts as a
			// mismatch.
			throw new InvalidVersionException(res.getString("msgCheckHash_5") + serverApiVersion.toString()
					+ "\n"
					+ (clientType == CLIENT ? res.getString("msgCheckHash_1") : res.getString("msgCheckHash_2"))
					+ version.toString());
		}

		// check this versions hash with remote server version
		if ((version.getHash() != null && !version.getHash().equals(remoteServerVersion.getHash()))
				|| (version.getHash() == null && remoteServerVersion.getHash() != null)) {
			throw new InvalidVersionException(res.getString("msgCheckHash_6") + remoteServerVersion.toString()
					+ "\n"
					+ (clientType == CLIENT ? res.getString("msgCheckHash_1") : res.getString("msgCheckHash_2"))
					+ version.toString());
		}

		// check this versions hash of patch with Server API version
		if ((version.getHashOfPatch() != null && !version.getHashOfPatch().equals(serverApiVersion.getHashOfPatch()))
				|| (version.getHashOfPatch() == null && serverApiVersion.getHashOfPatch() != null)) {
			throw new InvalidVersionException(res.getString("msgCheckHash_7") + serverApiVersion.toString()
					+ "\n"
					+ (clientType == CLIENT ? res.getString("msgCheckHash_3") : res.getString("msgCheckHash_4"))
					+ version.toString());
		}

		// check this versions hash of patch with remote server version
		if ((version.getHashOfPatch() != null
				&& !version.getHashOfPatch().equals(remoteServerVersion.getHashOfPatch()))
				|| (version.getHashOfPatch() == null && remoteServerVersion.getHashOfPatch() != null)) {
			throw new InvalidVersionException(res.getString("msgCheckHash_8") + remoteServerVersion.toString()
					+ "\n"
					+ (clientType == CLIENT ? res.getString("msgCheckHash_3") : res.getString("msgCheckHash_4"))
					+ version.toString());
		}

		// check resources version
		if ((version.getHash() != null && !version.getHash().equals(resourcesVersion.getHash()))
				|| (version.getHash() == null && resourcesVersion.getHash() != null)) {
			// This last check dereferences resourcesVersion, so resources must have been collected
			// before hashes are checked.
			throw new InvalidVersionException(res.getString("msgCheckVersion_1") + "\n"
					+ res.getString("msgCheckVersion_6") + " " + resourcesVersion.toString() + "\n"
					+ getClientVersionString(clientType) + " " + version.toString());
		}
	}

	/**
	 * Returns client version message depending on the clientType parameter
	 * 
	 * @param clientType
	 * @return
	 */
	public String getClientVersionString(int clientType) {
		// Unlisted types get msgCheckVersion_15 as their version label.
		if (clientType == CLIENT) {
			return res.getString("msgCheckVersion_7");
		} else if (clientType == WEBCLIENTX) {
			return res.getString("msgCheckVersion_45");
		} else if (clientType == WEBCLIENTROUTERETURNS) {
			return res.getString("msgCheckVersion_57");
		} else if (clientType == WEBCLIENTREPLACESMARTBARCODE) {
			return res.getString("msgCheckVersion_62");
		} else {
			return res.getString("msgCheckVersion_15");
		}
	}

	/**
	 * 
	 * @throws InvalidVersionException
	 */
	private void doWebClientApiHashChecks() throws InvalidVersionException {
		// Fails when the client API version is incompatible with the server API, when its non-null
		// hash differs, or when its patch hash is non-empty and differs; a null or empty API patch
		// hash skips the last comparison.
		if (!absWebClientApiVersion.isVersionCompatibleTo(serverApiVersion)
				|| (absWebClientApiVersion.getHash() != null
						&& !absWebClientApiVersion.getHash().equals(serverApiVersion.getHash()))
				|| (absWebClientApiVersion.getHashOfPatch() != null
						&& !absWebClientApiVersion.getHashOfPatch().isEmpty() &&
						(!absWebClientApiVersion.getHashOfPatch().equals(serverApiVersion.getHashOfPatch())))) {
			throw new InvalidVersionException(res.getString("msgCheckHash_5") + serverApiVersion.toString()
					+ "\n" + res.getString("msgCheckHash_2") + absWebClientApiVersion.toString());
		}
	}

	/**
	 * 
	 * @throws InvalidVersionException
	 */
	private void thowExceptionIfServerApiVersionIsNotSet() throws InvalidVersionException {
		if (serverApiVersion == null) {
			throw new InvalidVersionException(
					VersionEnum.SERVER_API.getLibraryName() + " " + res.getString("msgNotFound"));
		}
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private VersionDto getPatchVersionBasedOnApplicationType(int clientType) {
		// CLIENT uses patchVersion and the web module types use absWebPatchVersion;
		// ROUTEASSISTANT, GENERICWEBSERVICES and unknown codes get null.
		VersionDto patchJarFileVersion = null;
		if (clientType == CLIENT) {
			patchJarFileVersion = patchVersion;
		} else if (clientType == WEBPORTAL || clientType == ABSWS4MOBILE || clientType == UHFMONITOR
				|| clientType == RESTSERVICES || clientType == WEBCLIENTX || clientType == WEBCLIENTROUTERETURNS
				|| clientType == WEBCLIENTREPLACESMARTBARCODE || clientType == MOBILERESTSERVICES
				|| clientType == MOBILEFIREBASESERVICES) {
			patchJarFileVersion = absWebPatchVersion;
		}
		return patchJarFileVersion;
	}

	/**
	 * 
	 * @param clientType
	 * @return
	 */
	private VersionDto getBaseVersionBasedOnApplicationType(int clientType) {
		// Mirrors the patch selection for the base: clientVersion for CLIENT, absWebVersion for
		// the web module types, null otherwise.
		VersionDto version = null;
		if (clientType == CLIENT) {
			version = clientVersion;
		} else if (clientType == WEBPORTAL || clientType == ABSWS4MOBILE || clientType == UHFMONITOR
				|| clientType == RESTSERVICES || clientType == WEBCLIENTX || clientType == WEBCLIENTROUTERETURNS
				|| clientType == WEBCLIENTREPLACESMARTBARCODE || clientType == MOBILERESTSERVICES
				|| clientType == MOBILEFIREBASESERVICES) {
			version = absWebVersion;
		}
		return version;
	}

	/**
	 * Checks the context class loader urls of a web module for the server api
	 * patch jar. If such a jar exists, an exception is thrown.
	 * 
	 * @throws InvalidVersionException
	 */
	public void checkWebModuleForPatchJars() throws InvalidVersionException {
		// Walks the context class loader and each parent up to the root; only URLClassLoader
		// instances are inspected, so other loaders in the chain are passed over.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String patchServerApiJarName = VersionEnum.SERVER_API.getPatchJarName().toLowerCase();
		while (loader != null) {

			if (loader instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) loader).getURLs();
				for (URL u : urls) {
					String jarPath = u.getPath().toLowerCase();
					// The match is a lowercase substring test on the URL path, and an existing
					// file at that path is required before the exception is raised.
					if (jarPath.contains(patchServerApiJarName)) {
						checkFileExists(u.getPath());
						if (checkFileExists(u.getPath()) == true) {
							throw new InvalidVersionException(res.getString("msgCheckPatchServerWar1") + " "
									+ new File(u.getPath()).getName() + " " + res.getString("msgCheckPatchServerWar2"));
						}
					}
				}
			}
			loader = loader.getParent();
		}
	}

	/**
	 * Checks if there is a file existing at the given path.
	 * 
	 * @param path
	 * @return
	 */
	public boolean checkFileExists(String path) {
		File jarFile = new File(path);
		return jarFile.exists();
	}

	/**
	 * Gets client version as string with default param values.
	 * 
	 * @return Client version.
	 */
	public String getClientVersion() {

		// Defaults: checkPatch and addHash on, shortHash off; the flags are passed through to
		// VersionDto.toString.
		return getClientVersion(true, true, false);
	}

	/**
	 * Get client version as string.
	 * 
	 * @param checkPatch flag check patch
	 * @param addHash    flag add hash
	 * @param shortHash  flag short hash
	 * @return Client version.
	 */
	public String getClientVersion(boolean checkPatch, boolean addHash, boolean shortHash) {
		if (clientVersion == null) {
			return null;
		}

		// When a client patch was found, its entry is shown instead of the base.
		if (patchVersion != null) {
			return patchVersion.toString(checkPatch, addHash, shortHash);
		} else {
			return clientVersion.toString(checkPatch, addHash, shortHash);
		}
	}

	/**
	 * 
	 * @return
	 */
	public String getAbsWebVersion() {
		if (absWebVersion == null) {
			return null;
		}

		// Differs from getAbsWebVersionFull only in the third flag, which this one passes as true.
		return absWebVersion.toString(true, true, true);
	}

	/**
	 * 
	 * @return
	 */
	public String getAbsWebVersionFull() {
		if (absWebVersion == null) {
			return null;
		}

		return absWebVersion.toString(true, true, false);
	}

	/**
	 * 
	 * @return
	 */
	public String getServerVersion() {
		if (serverApiVersion == null) {
			return null;
		}
		// Prefers the server API patch entry when present, as getClientVersion does for the
		// client.
		if (serverPatchApiVersion != null) {
			return serverPatchApiVersion.toString();
		} else {
			return serverApiVersion.toString();
		}
	}

	/**
	 * 
	 * @return
	 */
	public String getResourcesVersion() {
		if (resourcesVersion == null) {
			return null;
		}

		return resourcesVersion.toString();
	}

	/**
	 * 
	 * @return
	 */
	public String getRemoteServerVersion() {
		// Asks the proxy's version check manager on each call, whereas
		// getRemoteServerVersionSetLocally returns the value stored by the last fill call.
		return ProxyAppServer.getInstance().getServerVersionCheckMgr(null).getServerVersion();
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getRemoteServerVersionSetLocally() {
		return remoteServerVersion;
	}

	/**
	 * 
	 * @return
	 */
	public String getAbsSkinVersion() {
		if (absSkinVersion == null) {
			return null;
		}

		return absSkinVersion.toString();
	}

	/**
	 * 
	 * @param contextPath
	 */
	public void setWebJarsPathForWebService(String contextPath) {
		// Both paths get the same value; for context path /srv/app on a slash-separated system
		// they become /srv/app/WEB-INF/lib/, ready for a jar name to be appended.
		this.webJarsPath = contextPath + File.separatorChar + "WEB-INF" + File.separatorChar + "lib"
				+ File.separatorChar;
		this.webJarsPathAbsSkin = contextPath + File.separatorChar + "WEB-INF" + File.separatorChar + "lib"
				+ File.separatorChar;
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getVersionManualArgument() {
		return manualVersionArgument;
	}

	/**
	 * 
	 * @param manualVersionArgument
	 */
	public void setManualVersionArgument(VersionDto manualVersionArgument) {
		this.manualVersionArgument = manualVersionArgument;
	}

	/**
	 * This fills version for generic version types which are primarily web
	 * applications (but can be classes in server in general as well).
	 * 
	 * @param errorLog
	 * @param versionType
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<VersionDto> fillVersionGeneric(MessageQueueThread errorLog, VersionEnum versionType)
			throws ServerArchipelException {
		// A null base version string makes setVersion throw InvalidVersionException; patch
		// failures only leave the patch out of the list.
		List<VersionDto> ver = new ArrayList<>();

		String version = searchForGenericBaseVersion(versionType);
		VersionDto genericVersion = createGenericBaseVersionObject(errorLog, versionType, version);
		ver.add(genericVersion);

		version = getGenericPatchVersion(errorLog, versionType, genericVersion);
		if (version != null) {
			VersionDto patchJarFileVersion = createGenericPatchVersionObject(versionType, version, genericVersion);
			ver.add(patchJarFileVersion);
		}

		return ver;
	}

	/**
	 * 
	 * @param versionType
	 * @return
	 * @throws InvalidVersionException
	 */
	private String searchForGenericBaseVersion(VersionEnum versionType) throws InvalidVersionException {
		String version = null;
		try {
			// Falls back only when the package lookup throws; in debug mode a failed manifest read
			// returns null, which setVersion then rejects.
			version = getVersionPackage(versionType.getPackageToCheck(), true);
		} catch (Exception e) {
			//If no match, check in class path if in debug mode.
			if (ExceptionHandlerBase.isDebugWorkingMode()) {
				version = searchVersionInClassPath(versionType, version);
			} else {
				throw new InvalidVersionException(versionType.getLibraryName());
			}
		}
		return version;
	}

	/**
	 * 
	 * @param versionType
	 * @param version
	 * @param genericVersion
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createGenericPatchVersionObject(VersionEnum versionType, String version,
			VersionDto genericVersion) throws ServerArchipelException {
		VersionDto patchJarFileVersion;
		patchJarFileVersion = new VersionDto();
		setVersion(patchJarFileVersion, version, versionType.getVersionType(), versionType.getLibraryName());
		patchJarFileVersion.setHash(genericVersion.getHash());
		patchJarFileVersion.setHashOfPatch(genericVersion.getHashOfPatch());
		return patchJarFileVersion;
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionType
	 * @param genericVersion
	 * @return
	 */
	private String getGenericPatchVersion(MessageQueueThread errorLog, VersionEnum versionType,
			VersionDto genericVersion) {
		String version = null;
		try {
			// Unlike the other patch lookups, no Dummy class is loaded first, so the patch package
			// is found only if another class from it was already loaded.
			version = getVersionPackage(versionType.getPatchPackage(), true);

			String patchJar = versionType.getPatchJarName();

			// A blank patch jar name skips the patch hash; otherwise the patch jar's Hash key, not
			// HashOfPatch, becomes the base entry's patch hash.
			if (patchJar != null && !patchJar.trim().isEmpty()) {
				genericVersion.setHashOfPatch(this.getHashFromJar(errorLog, patchJar));
			}
		} catch (Exception e) {
			/**
			 * This will raise exceptions in most cases because searching for the patch
			 * version on non-patched applications.
			 */
			log.error(
					"An exception has occurred while trying to retrieve the generic patch version for type " + versionType
							+ " and version " + genericVersion);
		}
		return version;
	}

	/**
	 * 
	 * @param errorLog
	 * @param versionType
	 * @param version
	 * @return
	 * @throws ServerArchipelException
	 */
	private VersionDto createGenericBaseVersionObject(MessageQueueThread errorLog, VersionEnum versionType,
			String version) throws ServerArchipelException {
		VersionDto genericVersion;
		genericVersion = new VersionDto();
		setVersion(genericVersion, version, versionType.getVersionType(), versionType.getLibraryName());
		genericVersion.setHash(this.getHashFromJar(errorLog, versionType.getLibraryName()));
		return genericVersion;
	}

	/**
	 * 
	 * @param versionType
	 * @param version
	 * @return
	 */
	private String searchVersionInClassPath(VersionEnum versionType, String version) {
		// On any failure the passed-in version is returned unchanged, which is null when called
		// from searchForGenericBaseVersion.
		try (FileInputStream fis = new FileInputStream(
				"src" + File.separatorChar + "META-INF" + File.separatorChar + "MANIFEST.MF")) {
			java.util.jar.Manifest mf = new java.util.jar.Manifest();
			mf.read(fis);
			Attributes at = mf.getEntries().get(versionType.getManifestEntry());
			version = at.getValue(Attributes.Name.SPECIFICATION_VERSION);
		} catch (Exception ex) {
			log.error("An exception has occurred while searching for " + Attributes.Name.SPECIFICATION_VERSION
					+ ", for type " + versionType + " and version " + version);
		}
		return version;
	}

	public String getWebJarsPath() {
		return webJarsPath;
	}

	public String getWebJarsPathAbsSkin() {
		return webJarsPathAbsSkin;
	}

	/**
	 * 
	 * @param version
	 * @param column1
	 * @param column2
	 * @param column3
	 * @param column4
	 * @throws ServerArchipelException
	 */
	public void setDBVersion(VersionDto version, String column1, String column2, String column3, String column4)
			throws ServerArchipelException {
		try {
			// Each column keeps the text after its first underscore: columns X_4, X_2, X_1 and X_7
			// give 4, 2, 1 and patch p7, and a column with no underscore is kept whole because
			// indexOf gives -1. A null column4 means no patch, while a null in the first three
			// throws InvalidVersionException.
			version.setMajor(column1.substring(column1.indexOf('_') + 1));
			version.setMinor(column2.substring(column2.indexOf('_') + 1));
			version.setMicro(column3.substring(column3.indexOf('_') + 1));
			if (column4 != null) {
				version.setPatchNo("p" + column4.substring(column4.indexOf('_') + 1));
			}
			version.setVersionType(VER_DB);
		} catch (Exception ex) {
			throw new InvalidVersionException("Invalid database version - see ABSSOLUTEDBVERSION table.", ex);
		}
	}

	/**
	 * 
	 * @param versionDto
	 * @param version
	 * @throws ServerArchipelException
	 */
	public void setMenuAppVersion(VersionDto versionDto, String version) throws ServerArchipelException {
		try {
			// Example: 5.2.1 gives major 5, minor 2, micro 1; extra parts are ignored, and fewer
			// than three make the array access fail, reported as InvalidVersionException.
			String[] versionArray = version.split("\\.");

			versionDto.setMajor(versionArray[0]);
			versionDto.setMinor(versionArray[1]);
			versionDto.setMicro(versionArray[2]);
			versionDto.setVersionType(VER_MENU_APP);
		} catch (Exception ex) {
			throw new InvalidVersionException(
					"Invalid specification version in Manifest file of MenuApplication.jar: " + version, ex);
		}
	}

	/**
	 * 
	 * @param versionDto
	 * @param version
	 * @param versionType
	 * @param libraryName
	 * @throws ServerArchipelException
	 */
	public void setVersion(VersionDto versionDto, String version, int versionType, String libraryName)
			throws ServerArchipelException {
		try {
			// Dot-separated parts fill major, minor, micro, release and patch number in that
			// order: 7.3.1.12.p2 gives 7, 3, 1, 12 and p2. StringTokenizer skips empty parts, so
			// 1..2 gives major 1 and minor 2, and a null string throws NullPointerException,
			// reported as InvalidVersionException.
			StringTokenizer st = new StringTokenizer(version, ".");
			byte index = 0;
			while (st.hasMoreTokens()) {
				switch (index++) {
				case 0:
					versionDto.setMajor(st.nextToken());
					break;
				case 1:
					versionDto.setMinor(st.nextToken());
					break;
				case 2:
					versionDto.setMicro(st.nextToken());
					break;
				case 3:
					versionDto.setRelease(st.nextToken());
					break;
				case 4:
					versionDto.setPatchNo(st.nextToken());
					break;
				default:
					break;
				}
			}

			// The version type is set only after the parse succeeded.
			versionDto.setVersionType(versionType);
		} catch (Exception ex) {
			throw new InvalidVersionException(
					"Invalid specification version in Manifest file of " + libraryName + ": " + version, ex);
		}
	}

	/**
	 * 
	 * @param versionDto
	 * @param version
	 * @throws ServerArchipelException
	 */
	public void setWebVersion(VersionDto versionDto, String version) throws ServerArchipelException {
		// Parses exactly like setVersion but leaves the version type untouched; callers set it
		// afterwards.
		try {
			StringTokenizer st = new StringTokenizer(version, ".");
			byte index = 0;
			while (st.hasMoreTokens()) {
				switch (index++) {
				case 0:
					versionDto.setMajor(st.nextToken());

					break;
				case 1:
					versionDto.setMinor(st.nextToken());
					break;
				case 2:
					versionDto.setMicro(st.nextToken());
					break;
				case 3:
					versionDto.setRelease(st.nextToken());
					break;
				case 4:
					versionDto.setPatchNo(st.nextToken());
					break;
				default:
					break;
				}
			}

		} catch (Exception ex) {
			throw new InvalidVersionException("Invalid specification version in Manifest file of jar: " + version, ex);
		}
	}

	/**
	 * 
	 * @param versionDto
	 * @param version
	 * @throws ServerArchipelException
	 */
	public void setOracleVersion(VersionDto versionDto, String version) throws ServerArchipelException {
		try {
			StringTokenizer st = new StringTokenizer(version, ".");
			versionDto.setMajor(st.nextToken());
			versionDto.setMinor(st.nextToken());
			versionDto.setOther(st.nextToken(""));
			versionDto.setVersionType(VER_ORACLE);
		} catch (Exception ex) {
			throw new InvalidVersionException("Invalid oracle version.", ex);
		}
	}

	/**
	 * Compares component server versions and client versions.
	 * 
	 * @param ver1       List versions containing first one base version, and second
	 *                   one patch version (if there is a patch version).
	 * @param ver2       List versions containing first one base version, and second
	 *                   one patch version (if there is a patch version).
	 * @param noRevision telling if hash should not be compared
	 * @return true if versions are compatible, false otherwise
	 */
	public static boolean compareVersions(List<VersionDto> ver1, List<VersionDto> ver2, boolean noRevision) {
		// Null or empty lists are never compatible. Bases must be compatible, and patches are
		// compared only when both lists hold exactly two entries, so a patch on one side only does
		// not fail here.
		if (ver1 == null || ver1.isEmpty() || ver2 == null || ver2.isEmpty()) {
			return false;
		}

		VersionDto ver1Base = ver1.get(0);
		VersionDto ver2Base = ver2.get(0);

		if (!ver1Base.isVersionCompatibleTo(ver2Base)) {
			return false;
		}

		VersionDto ver1Patch = null;
		VersionDto ver2Patch = null;

		if (ver1.size() == 2) {
			ver1Patch = ver1.get(1);
		}

		if (ver2.size() == 2) {
			ver2Patch = ver2.get(1);
		}

		if (ver1Patch != null && ver2Patch != null && !ver1Patch.isVersionCompatibleTo(ver2Patch)) {
			return false;
		}

		if (!noRevision) {
			// The base hash is checked only when the first list's base has one; patch hashes only
			// when both bases report being patched, and then one null against a value also counts
			// as a mismatch.
			if (ver1Base.getHash() != null && !ver1Base.getHash().equals(ver2Base.getHash())) {
				return false;
			}

			if (ver2Base != null) {
				if ((ver1Base.isPatched() && ver2Base.isPatched()) && ((ver1Base.getHashOfPatch() != null
						&& ver2Base.getHashOfPatch() != null
						&& !ver1Base.getHashOfPatch().equals(ver2Base.getHashOfPatch()))
						|| (ver1Base.getHashOfPatch() == null && ver2Base.getHashOfPatch() != null)
						|| (ver1Base.getHashOfPatch() != null && ver2Base.getHashOfPatch() == null))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 
	 * @param ver
	 * @return
	 */
	public static boolean compareBaseAndPatchVersions(List<VersionDto> ver) {
		// A missing list or one without a patch entry counts as consistent; otherwise the base
		// must be compatible with the patch.
		if (ver == null || ver.size() < 2) {
			return true;
		}

		VersionDto verBase = ver.get(0);
		VersionDto verPatch = ver.get(1);

		return (verBase.isVersionCompatibleTo(verPatch));
	}

	/**
	 * 
	 * @param res
	 */
	public void setRes(ABSResourceBundle res) {
		// Lets a caller supply the message bundle without running a fill method; checkVersion
		// needs res for every message it builds.
		this.res = res;
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getServerApiVersion() {
		return serverApiVersion;
	}

	/**
	 * 
	 * @param serverApiVersion
	 */
	public void setServerApiVersion(VersionDto serverApiVersion) {
		this.serverApiVersion = serverApiVersion;
	}

	/**
	 * 
	 * @param absWebVersion
	 */
	public void setAbsWebVersion(VersionDto absWebVersion) {
		this.absWebVersion = absWebVersion;
	}

	/**
	 * 
	 * @param clientVersion
	 */
	public void setClientVersion(VersionDto clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * 
	 * @param remoteServerVersion
	 */
	public void setRemoteServerVersion(VersionDto remoteServerVersion) {
		this.remoteServerVersion = remoteServerVersion;
	}

	/**
	 * 
	 * @param resourcesVersion
	 */
	public void setResourcesVersion(VersionDto resourcesVersion) {
		this.resourcesVersion = resourcesVersion;
	}

	/**
	 * 
	 * @param patchVersion
	 */
	public void setPatchVersion(VersionDto patchVersion) {
		this.patchVersion = patchVersion;
	}

	/**
	 * 
	 * @param absWebPatchVersion
	 */
	public void setAbsWebPatchVersion(VersionDto absWebPatchVersion) {
		this.absWebPatchVersion = absWebPatchVersion;
	}

	/**
	 * 
	 * @param serverPatchApiVersion
	 */
	public void setServerPatchApiVersion(VersionDto serverPatchApiVersion) {
		this.serverPatchApiVersion = serverPatchApiVersion;
	}

	/**
	 * 
	 * @param remoteServerPatchVersion
	 */
	public void setRemoteServerPatchVersion(VersionDto remoteServerPatchVersion) {
		this.remoteServerPatchVersion = remoteServerPatchVersion;
	}

	/**
	 * 
	 * @param commApiVersion
	 */
	public void setCommApiVersion(List<VersionDto> commApiVersion) {
		this.commApiVersion = commApiVersion;
	}

	/**
	 * 
	 * @param iconsVersion
	 */
	public void setIconsVersion(List<VersionDto> iconsVersion) {
		this.iconsVersion = iconsVersion;
	}

	/**
	 * 
	 * @param snmpVersion
	 */
	public void setSnmpVersion(List<VersionDto> snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	/**
	 * 
	 * @return
	 */
	public List<VersionDto> getIconsVersion() {
		return iconsVersion;
	}

	/**
	 * 
	 * @return
	 */
	public List<VersionDto> getSnmpVersion() {
		return snmpVersion;
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getServerPatchApiVersion() {
		return serverPatchApiVersion;
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getRemoteServerPatchVersion() {
		return remoteServerPatchVersion;
	}

	/**
	 * 
	 * @return
	 */
	public VersionDto getAbsWebPatchVersion() {
		return absWebPatchVersion;
	}

	/**
	 * 
	 * @param errorLog
	 * @param jarName
	 * @return
	 */
	public String getClassPathFromManifestFile(MessageQueueThread errorLog, String jarName) {
		Manifest mf;

		String classPath = null;
		JarFile jar = null;
		try {
			// Returns the Class-Path main attribute, or null when it is missing, the jar has no
			// manifest or any step fails; failures go to errorLog when one is given, otherwise to
			// the logger. The server implementation jar started from structure uses this class's
			// own manifest, every other jar is opened from the install directory.
			if (VersionEnum.SERVER_IMPL.getLibraryName().equals(jarName)
					&& ABSSystemUtils.isApplicationServerStartedFromStructure()) {
				mf = new Manifest(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
			} else {
				File jarFile = new File(ABSFolders.getInstance().getInstallDir() + jarName);
				if (!jarFile.exists()) {
					throw new JarNotFoundException(jarName);
				}
				jar = new JarFile(jarFile);
				mf = jar.getManifest();
			}

			if (mf == null) {
				return null;
			}
			Attributes a = mf.getMainAttributes();
			classPath = a.getValue(Attributes.Name.CLASS_PATH);

		} catch (Exception ex) {
			if (errorLog != null) {
				errorLog.add(" ", " ", " ", ex);
			} else {
				logger.error("", ex);
			}
		} finally {
			try {
				if (jar != null) {
					// The jar is opened outside a try-with-resources, so it is closed here in
					// finally.
					jar.close();
				}
			} catch (IOException io) {
				logger.error("", io);
			}
		}
		return classPath;
	}

	/**
	 * 
	 * @param jarName
	 * @return
	 */
	public String getJarPathFromClasspath(String jarName) {
		log.debug("===getJarPathFromClasspath: {}", jarName);

		// A known jar whose marker class cannot be loaded is reported as not found without
		// scanning the class path.
		if (!canJarBeFound(jarName)) {
			return "";
		}

		String classPath = System.getProperty("java.class.path");
		if (classPath == null) {
			classPath = "";
		}

		log.debug("====class path: {}", classPath);

		// Splits on the platform path separator, with a semicolon if that property is missing, and
		// keeps only entries ending in .jar.
		List<String> pathsList = Arrays.asList(classPath.split(System.getProperty("path.separator", ";")));

		List<String> jarPathsList = pathsList.stream().filter(p -> p.toLowerCase().endsWith(".jar")).toList();

		// First pass: a case-insensitive substring match on the file name, so client.jar also
		// matches patchclient.jar, and the earlier entry in the class path wins.
		Optional<String> jarPath = jarPathsList.stream().filter(j -> {
			File f = new File(j);
			return f.getName().toLowerCase().contains(jarName.toLowerCase());
		}).findFirst();

		if (jarPath.isPresent()) {
			String retrievedJarPath = jarPath.get();
			log.debug("==== return {}", retrievedJarPath);
			return retrievedJarPath;
		}

		// The second pass looks for a class-path jar whose manifest Class-Path mentions the jar.
		// It then expects the jar as a sibling file in the same directory and returns that file.
		List<String> readableJarPathsWithJarName = jarPathsList.stream().filter(j -> {
			File f = new File(j);
			if (f.exists() && f.canRead()) {
				try (JarFile jf = new JarFile(f)) {

					String classPathFromManifest = jf.getManifest().getMainAttributes()
							.getValue(Attributes.Name.CLASS_PATH);
					return classPathFromManifest != null
							&& classPathFromManifest.toLowerCase().contains(jarName.toLowerCase());

				} catch (IOException io) {
					return false;
				}
			}
			return false;
		}).toList();

		Optional<String> finalJarPath = readableJarPathsWithJarName.stream()
				.map(j -> j.substring(0, j.lastIndexOf(File.separator) + 1) + jarName).filter(j -> {
			File file = new File(j);
			return file.exists() && file.canRead();
		}).sorted(Collections.reverseOrder()).findFirst();

		if (finalJarPath.isPresent()) {
			String pathToJar = finalJarPath.get();
			log.debug("==== \tpathToJar: {}", pathToJar);
			return pathToJar;
		}
		log.debug("==== return NOTHING ");
		// An empty string means not found; callers build a File from it, which does not exist.
		return "";
	}

	public boolean canJarBeFound(String jarName) {
		// Jar names that VersionEnum does not know count as findable; for known ones the
		// representative class has to load.
		VersionEnum ve = VersionEnum.getVersion(jarName);
		if (ve != null) {
			try {
				Class.forName(ve.getClassToInstantiate());
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param jarFileName
	 * @param name
	 * @return
	 * @throws JarNotFoundException
	 */
	public String getVersionFromJarFile(String jarFileName, String name) throws JarNotFoundException {

		JarFile jar = null;
		try {
			Manifest mf = null;
			// Unlike getVersionFromWEBJarFile, the main attributes are read and their Name value
			// must equal name. The jar comes from the install directory, except the server
			// implementation jar started from structure, whose manifest is found through
			// getManifest; a missing manifest returns null and every other failure becomes
			// JarNotFoundException.
			if (VersionEnum.SERVER_IMPL.getLibraryName().equals(jarFileName)
					&& ABSSystemUtils.isApplicationServerStartedFromStructure()) {
				mf = getManifest(jarFileName);
			} else {
				File jarFile = new File(ABSFolders.getInstance().getInstallDir() + jarFileName);
				if (!jarFile.exists()) {
					throw new JarNotFoundException(jarFileName);
				}
				jar = new JarFile(jarFile);
				mf = jar.getManifest();
			}

			if (mf == null) {
				return null;
			}

			Attributes attributes = mf.getMainAttributes();
			if (attributes == null) {
				throw new JarNotFoundException("Please check the manifest file" + " for the '" + name + "' entry.");
			}

			String nameAttributeValue = attributes.getValue("Name");

			if (nameAttributeValue == null || "".equals(nameAttributeValue) || !name.equals(nameAttributeValue)) {
				throw new JarNotFoundException("Please check the manifest file.");
			}

			String version = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);

			if (version == null || "".equals(version)) {
				throw new JarNotFoundException("Please check the manifest file.");
			}

			return version;
		} catch (Exception ex) {
			throw new JarNotFoundException(jarFileName + " " + ex.getMessage(), ex);
		} finally {
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (IOException io) {
				log.error(this.getClass().toString(), io);
			}
		}
	}

	/**
	 * 
	 * @param jarFileName
	 * @return
	 */
	private static Manifest getManifest(String jarFileName) {
		try {
			// Returns the first manifest on the context class loader whose URL text contains the
			// jar file name; with no match, or after a logged IOException, it returns null.
			final Enumeration<URL> resEnum = Thread.currentThread().getContextClassLoader()
					.getResources("META-INF/MANIFEST.MF");
			while (resEnum.hasMoreElements()) {
				final URL url = resEnum.nextElement();
				if (!url.toString().contains(jarFileName)) {
					continue;
				}
				final InputStream is = url.openStream();
				return new Manifest(is);
			}
		} catch (IOException e2) {
			log.error(e2);
		}
		return null;
	}

	/**
	 * Checks if the DB version can be upgraded to the server version.
	 * 
	 * @param versionDb
	 * @param versionSrv
	 * @param isForcedUpdate
	 * @return boolean true if the DB version is not later than the server version.
	 */
	public static boolean isDbVersionUpgradable(VersionDto versionDb, VersionDto versionSrv, boolean isForcedUpdate) {
		// The base versions are compared part by part: major, then minor, then micro, each as a
		// number.
		int baseComparison = compareBaseVersions(versionDb, versionSrv);

		// A later database base is never upgradable and an earlier one always is. With equal bases
		// an unpatched database passes, a patched database against an unpatched server fails, and
		// two patches pass when the database number is lower, such as p4 against p5, or equal with
		// isForcedUpdate.
		if (baseComparison > 0) {
			return false;
		} else if (baseComparison == 0) {
			if (versionDb.isPatched()) {
				if (versionSrv.isPatched()) {

					// Removes every p before parsing, so p12 becomes 12; any other non-digit makes
					// parseInt throw NumberFormatException to the caller.
					int dbPatch = Integer.parseInt(versionDb.getPatchNo().replace("p", ""));
					int srvPatch = Integer.parseInt(versionSrv.getPatchNo().replace("p", ""));

					if (isForcedUpdate && (dbPatch == srvPatch)) {
						return true;
					}

					return dbPatch < srvPatch ? true : false;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	private static int compareBaseVersions(VersionDto a, VersionDto b) {
		// Compares numbers, not text, so micro 10 is later than micro 9; a non-numeric part throws
		// NumberFormatException. The sign of the result follows Integer.compare.
		int c = Integer.compare(Integer.parseInt(a.getMajor()), Integer.parseInt(b.getMajor()));
		if (c == 0) {
			c = Integer.compare(Integer.parseInt(a.getMinor()), Integer.parseInt(b.getMinor()));
		}
		if (c == 0) {
			c = Integer.compare(Integer.parseInt(a.getMicro()), Integer.parseInt(b.getMicro()));
		}
		return c;
	}

	/**
	 * Used for level of support checks on Android level.
	 * 
	 * @param appCode
	 * @param appAndroidVersion
	 * @return
	 */
	public static boolean isAndroidAppVersionCompatible(MobileAppCode appCode, String appAndroidVersion) {

		// A null or blank version is never compatible.
		if (appAndroidVersion != null && appAndroidVersion.trim().isEmpty() == false) {

			int minVersionToCheck;

			// Codes not listed fall back to the PA minimum.
			switch (appCode) {
			case LA:
				minVersionToCheck = MIN_ANDROID_LA_SUPPORTED_VERSION;
				break;
			case RA:
				minVersionToCheck = MIN_ANDROID_RA_SUPPORTED_VERSION;
				break;
			case GA:
				minVersionToCheck = MIN_ANDROID_GA_SUPPORTED_VERSION;
				break;
			case PA:
				minVersionToCheck = MIN_ANDROID_PA_SUPPORTED_VERSION;
				break;
			case BPA:
				minVersionToCheck = MIN_ANDROID_BPA_SUPPORTED_VERSION;
				break;
			case TLA:
				minVersionToCheck = MIN_ANDROID_TLA_SUPPORTED_VERSION;
				break;
			default:
				minVersionToCheck = MIN_ANDROID_PA_SUPPORTED_VERSION;
			}

			// All non-digits are dropped before parsing: 9.0.0 becomes 900 and meets the RA
			// minimum, while 10.1 becomes 101. A string with no digits, or more digits than an int
			// holds, throws NumberFormatException to the caller.
			int intMobileAppVersion = Integer.parseInt(appAndroidVersion.replaceAll("[^\\d]", ""));
			return intMobileAppVersion >= minVersionToCheck;

		}
		return false;

	}

}

package obvatia.bl;

/**
 * The libraries and programs whose version is checked. For each: the version type (Version.VER_*),
 * the jar it ships in, the package whose manifest specification version is its version, a class
 * of the library that is loaded to define that package, the manifest section read when the package
 * has no version, and the patch jar with its package (a patch jar is named "patch" + jar name and
 * holds a class Dummy in its package).
 */
public enum VersionEnum {

	/**
	 * SERVER_API and PATCHED_SERVER_API share the version type and the jar name. Both lookups by
	 * type and by jar name therefore always return SERVER_API, which is declared first.
	 */
	SERVER_API(Version.VER_SERVER_API, "server-api.jar", "obvatia.bl", "obvatia.bl.Version", "obvatia/bl/",
			"patchserver-api.jar", "obvatia.patchserverapi"),
	/** The server API whose jar itself was patched; the hash of its patch is read from that jar. */
	PATCHED_SERVER_API(Version.VER_SERVER_API, "server-api.jar", "obvatia.bl", "obvatia.bl.Version", "obvatia/bl/",
			"server-api.jar", "obvatia.patchserverapi"),
	SERVER_COMMON(Version.VER_SERVER_COMMON, "server-common.jar", "obvatia.util", "obvatia.util.ABSSystemUtils",
			"obvatia/util/", "patchserver-common.jar", "obvatia.patchservercommon"),
	SERVER_IMPL(Version.VER_SERVER_IMPL, "server-impl.jar", "obvatia.dal", "obvatia.dal.PersistenceDelegate",
			"obvatia/dal/", "patchserver-impl.jar", "obvatia.patchserverimpl"),
	REPORTSERVER(Version.VER_REPORTSERVER, "reportserver.jar", "obvatia.reportserver",
			"obvatia.reportserver.Main", "obvatia/reportserver/", "patchreportserver.jar", "obvatia.patchreportserver"),
	RESOURCES(Version.VER_RESOURCES, "resources.jar", "obvatia.resources", "obvatia.resources.Dummy",
			"obvatia/resources/", null, null),
	COMM_API(Version.VER_COMM_API, "commapi.jar", "obvatia.comm", "obvatia.comm.Dummy", "obvatia/comm/",
			"patchcommapi.jar", "obvatia.patchcommapi"),
	ICONS(Version.VER_ICONS, "icons.jar", "obvatia.icons", "obvatia.icons.Dummy", "obvatia/icons/",
			"patchicons.jar", "obvatia.patchicons"),
	SNMP(Version.VER_SNMP, "ABSSnmpAgent.jar", "obvatia.snmp.agent", "obvatia.snmp.agent.Dummy",
			"obvatia/snmp/agent/", null, null),
	WEBCLIENTAPI(Version.VER_WEBCLIENTAPI, "webclient-api.jar", "obvatia.proxy", "obvatia.proxy.ProxyAppServer",
			"obvatia/proxy/", null, null),
	/**
	 * The library itself ships as a war, but its patch is a jar.
	 */
	UHFMONITOR(Version.VER_UHFMONITOR, "uhfmonitor.war", "obvatia.uhfmonitor", "obvatia.uhfmonitor.AppClient",
			"obvatia/uhfmonitor/", "patchuhfmonitor.jar", "obvatia.patchuhfmonitor");

	private final int versionType;
	private final String libraryName;
	private final String packageToCheck;
	private final String classToInstantiate;
	private final String manifestEntry;
	private final String patchJarName;
	private final String patchPackage;

	VersionEnum(int versionType, String libraryName, String packageToCheck, String classToInstantiate,
			String manifestEntry, String patchJarName, String patchPackage) {
		this.versionType = versionType;
		this.libraryName = libraryName;
		this.packageToCheck = packageToCheck;
		this.classToInstantiate = classToInstantiate;
		this.manifestEntry = manifestEntry;
		this.patchJarName = patchJarName;
		this.patchPackage = patchPackage;
	}

	public int getVersionType() {
		return versionType;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getPackageToCheck() {
		return packageToCheck;
	}

	public String getClassToInstantiate() {
		return classToInstantiate;
	}

	public String getManifestEntry() {
		return manifestEntry;
	}

	public String getPatchJarName() {
		return patchJarName;
	}

	public String getPatchPackage() {
		return patchPackage;
	}

	/**
	 * @return the library of the version type, the first one when several share it; null when
	 *         none has it
	 */
	public static VersionEnum getVersion(int versionType) {
		for (VersionEnum v : values()) {
			// Where entries share a type, declaration order decides which one is returned.
			if (v.versionType == versionType) {
				return v;
			}
		}
		return null;
	}

	/**
	 * @return the library shipped in the jar of that name (case ignored), null when none is
	 */
	public static VersionEnum getVersion(String jarName) {
		for (VersionEnum v : values()) {
			// A null jarName matches nothing, because equalsIgnoreCase returns false for null, so
			// the result is null.
			if (v.libraryName.equalsIgnoreCase(jarName)) {
				return v;
			}
		}
		return null;
	}
}

/*
 * Holds server-wide lookup tables for the rest of the server: user names by user id, status ids by
 * type and code, stay ids by type and number, modification groups, automatic flags, and dialog ids
 * by name. Setters fill these tables and the interface methods read them. Most lookups first call
 * appServer.checkAppServerStopped, so a stopped server is reported before any table is read.
 * Failed status, stay and modification-group lookups become localized messages for
 * ExceptionHandlerServer.handle. Automatic-flag reads and updates lock one shared monitor, and
 * getFlagSynchronizedAutomaticFlags exposes it so other code can lock the same object.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

@Component
public class AppServerCache implements IAppServerCache, IABSServerConfigurationManager {

	/**
	 * Separator placed between the parts of the localized error messages.
	 */
	private static final String SPACE = " ";

	/**
	 * Maps each system user id to that user's name.
	 */
	private ConcurrentMap<Long, String> sysUsersInfo;

	/**
	 * Two levels: status type, then status code, then the status id.
	 */
	private ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT;
	/**
	 * Two levels: stay type, then stay number, then the stay id.
	 */
	private ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT;

	private Map<Long, ModificationGroup> modificationGroupsHT;

	/**
	 * Starts empty rather than null; setAutomaticFlags may later replace it, even with null.
	 */
	private List<AutomaticFlag> automaticFlags = new ArrayList<>();

	/**
	 * Monitor shared by every read and write of automaticFlags.
	 */
	private final Object flagSynchronizedAutomaticFlags = new Object();

	/* dialogs cache: String dialogName, Long dialogID */
	private Map<String, Long> dialogsIDByCode;

	private AppServer appServer;

	/**
	 * Supplies the customer locale for modification-group error messages.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	public AppServerCache() {
	}

	/* IAppServerCache interface */

	@Override
	public ConcurrentMap<Long, String> getAllSysUsersInfo() throws ServerArchipelException {
		// If appServer is stopped throw nice exception!
		appServer.checkAppServerStopped();
		return sysUsersInfo;
	}

	@Override
	public long getStatusID(String statusType, String statusCode, Locale locale)
			throws ServerArchipelException {
		appServer.checkAppServerStopped();
		try {
			ConcurrentMap<String, Long> innerHT = statusesHT.get(statusType);
			// An unknown type leaves innerHT null, and an unknown code makes get return null,
			// which fails when unboxed to long. Both NullPointerExceptions land in the catch. The
			// message joins the msgStatus_type text, the type, the _code text, the code and the
			// msgnot_defined_ text with single spaces.
			return innerHT.get(statusCode);
		} catch (Exception e) {
			ABSResourceBundle resLocale =
					ABSResourceBundle.getBundle("ServerMessages_Res", locale);

			ExceptionHandlerServer.handle(e, (resLocale.getString("msgStatus_type") + SPACE
					+ statusType + SPACE + resLocale.getString("_code") + SPACE + statusCode + SPACE +
					resLocale.getString("msgnot_defined_")));
			// Reached only if the handler call returns instead of throwing.
			return -1;
		}
	}

	@Override
	public long getStayID(int stayType, int stayNr, Locale locale) throws ServerArchipelException {
		appServer.checkAppServerStopped();
		try {
			ConcurrentMap<Integer, Long> innerHT = staysHT.get(stayType);
			// Same two-level lookup as getStatusID, with the same unboxing failure for an unknown
			// stay number.
			return innerHT.get(stayNr);
		} catch (Exception e) {
			ABSResourceBundle resLocale =
					ABSResourceBundle.getBundle("ServerMessages_Res", locale);

			ExceptionHandlerServer.handle(e, (resLocale.getString("msgStay_type") + SPACE
					+ stayType + SPACE + resLocale.getString("_code") + SPACE + stayNr + SPACE +
					resLocale.getString("msgnot_defined_")));
			return -1;
		}
	}

	@Override
	public void updateSysUsersInfo(long sysUserID, SysUserProfile sysUserProfile) {

		if (sysUserProfile == null) {
			// A null profile drops the user from the cache.
			sysUsersInfo.remove(sysUserID);
		} else {
			String sysUserName = sysUserProfile.getName();
			// ConcurrentMap.replace only changes an entry whose key is already present, so an id
			// not yet in the cache is not added here.
			sysUsersInfo.replace(sysUserID, sysUserName);
		}
	}

	private AutomaticFlag getAutomaticFlagFromCache(int automaticFlagType) {
		String event = AutomaticFlag.getEvent(automaticFlagType);

		Optional<AutomaticFlag> optAutoFlagForPlantNull = findAutomaticFlagInList(event);

		// Null when no cached flag carries the event mapped to this type.
		return (optAutoFlagForPlantNull.isPresent()) ? optAutoFlagForPlantNull.get() : null;
	}

	private Optional<AutomaticFlag> findAutomaticFlagInList(String event) {
		// On a parallel stream, findAny may return any of several flags that share the event, not
		// necessarily the first one.
		return automaticFlags.parallelStream()
				.filter(autoFlag -> autoFlag.getEvent().equals(event)).findAny();
	}


	@Override
	public Flag getAutoFlag(int autoFlagType) {
		appServer.checkAppServerStopped();

		synchronized (flagSynchronizedAutomaticFlags) {
			// A null list means no flags are cached, so every type yields null before its range is
			// checked.
			if (automaticFlags == null) {
				return null;
			}

			// Types outside 1 to 43 are rejected: 0 or 44 throws IllegalArgumentException, while
			// 43 goes on to the event lookup.
			if (autoFlagType < 1 || autoFlagType > 43) {
				throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
			}

			AutomaticFlag cachedFlag = getAutomaticFlagFromCache(autoFlagType);

			return cachedFlag != null ? cachedFlag.getFlag() : null;
		}

	}

	@Override
	public void updateAutoFlag(AutomaticFlag automaticFlag) {
		synchronized (flagSynchronizedAutomaticFlags) {
			if (automaticFlags == null) {
				return;
			}

			if (automaticFlag.getID() < 1 || automaticFlag.getID() > 43 &&
					!automaticFlags.contains(automaticFlag)) {
				throw new IllegalArgumentException("Auto flag of type " + automaticFlag.getID() + " unknown !");
			}

			// Replaces the element equal to the given flag in place, keeping list order. indexOf
			// relies on AutomaticFlag.equals, and a flag with no equal element gives -1, which
			// List.set rejects with IndexOutOfBoundsException.
			automaticFlags.set(automaticFlags.indexOf(automaticFlag), automaticFlag);
		}
	}

	@Override
	public ModificationGroup getModificationGroup(long mgID) throws ServerArchipelException {
		appServer.checkAppServerStopped();
		try {
			// The catch only sees exceptions raised by the map access itself. Its message uses the
			// customer locale from databaseSettingsCache, because this method receives no caller
			// locale.
			return modificationGroupsHT.get(mgID);
		} catch (Exception e) {

			ABSResourceBundle resServerMessages = ABSResourceBundle.getBundle(
					"ServerMessages_Res", databaseSettingsCache.getCustomerLocale());

			ExceptionHandlerServer.handle(e, (resServerMessages
					.getString("msgModificationGroup") + SPACE + mgID + SPACE
					+ resServerMessages.getString("msgnot_defined_")));
			return null;
		}
	}

	@Override
	public String getSysUserName(long sysUserID) {
		// Unlike getAllSysUsersInfo, this skips the server-state check and returns null until the
		// map is set.
		if (sysUsersInfo == null) {
			return null;
		}

		return sysUsersInfo.get(sysUserID);
	}

	public void setSysUsersInfo(ConcurrentMap<Long, String> sysUsersInfo) {
		this.sysUsersInfo = sysUsersInfo;
	}

	public void setStatusesHT(ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT) {
		this.statusesHT = statusesHT;
	}

	/**
	 * @param staysHT the staysHT to set
	 */
	public void setStaysHT(ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT) {
		this.staysHT = staysHT;
	}

	@Override
	public ConcurrentMap<String, ConcurrentMap<String, Long>> getStatusesHT() {
		appServer.checkAppServerStopped();
		return statusesHT;
	}

	@Override
	public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> getStaysHT() {
		appServer.checkAppServerStopped();
		return staysHT;
	}

	/**
	 * @param modificationGroupsHT the modificationGroupsHT to set
	 */
	public void setModificationGroupsHT(Map<Long, ModificationGroup> modificationGroupsHT) {
		this.modificationGroupsHT = modificationGroupsHT;
	}

	/**
	 * @param automaticFlags the automaticFlags to set
	 */
	public void setAutomaticFlags(List<AutomaticFlag> automaticFlags) {

		this.automaticFlags = automaticFlags;
	}

	/**
	 * @return the flagSynchronizedAutomaticFlags
	 */
	public Object getFlagSynchronizedAutomaticFlags() {
		// Code that touches the list passed to setAutomaticFlags should lock this object to stay
		// consistent with getAutoFlag and updateAutoFlag.
		return flagSynchronizedAutomaticFlags;
	}

	@Override
	public long getDialogIDByCode(String dialogName) {
		if (dialogName == null || dialogName.isEmpty()) {
			return -1;
		}

		Long dialogID = dialogsIDByCode.get(dialogName);

		// Null, empty and unknown names all map to -1, so callers test for -1 rather than catch
		// exceptions.
		return (dialogID != null) ? dialogID : -1;
	}

	/**
	 * @param dialogsIDByCode the dialogsIDByCode to set
	 */
	public void setDialogsIDByCode(Map<String, Long> dialogsIDByCode) {
		this.dialogsIDByCode = dialogsIDByCode;
	}

	/**
	 * 
	 * @return dialogsIDByCode, gets cached map containing pairs (dialogName, dialogID)
	 */
	public Map<String, Long> getDialogsIDByCode() {
		return dialogsIDByCode;
	}
}

/*
 * Contract for server-side lookups of system users, automatic flags, dialogs, modification groups,
 * statuses and stays. Status and stay data come in two forms: a keyed ID lookup that can throw
 * ServerArchipelException, and a getter for the whole nested ConcurrentMap.
 */
package obvatia.bl.session;

import java.util.Locale;
import java.util.concurrent.ConcurrentMap;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.ServerArchipelException;

public interface IAppServerCache {

	ConcurrentMap<Long, String> getAllSysUsersInfo() throws ServerArchipelException;

	Flag getAutoFlag(int autoFlagType);

	long getDialogIDByCode(String dialogName);

	ModificationGroup getModificationGroup(long mgID) throws ServerArchipelException;

	long getStatusID(String statusType, String statusCode, Locale locale) throws ServerArchipelException;

	/**
	 * Two-level map with string keys at both levels ending in long IDs; the ConcurrentMap type
	 * allows concurrent reads and writes.
	 */
	ConcurrentMap<String, ConcurrentMap<String, Long>> getStatusesHT();

	long getStayID(int stayType, int stayNr, Locale locale) throws ServerArchipelException;

	ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> getStaysHT();

	String getSysUserName(long sysUserID);

	void updateAutoFlag(AutomaticFlag automaticFlag);

	void updateSysUsersInfo(long sysUserID, SysUserProfile sysUserProfile);
}

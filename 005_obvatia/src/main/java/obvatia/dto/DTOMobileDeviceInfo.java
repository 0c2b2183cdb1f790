/*
 * Gathers the login details a mobile app sends into one serializable value: the constructor takes
 * everything except the endpoint, which is attached afterwards through setWsEndpoint. It does not
 * extend PersistentObject, so mobileDeviceID is the only ID it carries.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * What a mobile app sends to log in: app code and version, user and (encrypted) password, the
 * plant or business unit it works for and its mobile device. The endpoint names the call being
 * made, where the login depends on it.
 */
public class DTOMobileDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appCode;
	private String appVersion;
	private String mobileUser;
	private String password;
	private String plantCode;
	private String mobileDeviceCode;
	private String buCode;
	private long mobileDeviceID;
	/**
	 * The constructor does not set this, so it is null, not WsEndpoint.NONE, until setWsEndpoint
	 * is called; code reading it has to expect both.
	 */
	private WsEndpoint wsEndpoint;

	/**
	 * Seven String parameters come first in a fixed order, so swapping two of them, say plantCode
	 * and buCode, still compiles and stores the values in the wrong fields.
	 */
	public DTOMobileDeviceInfo(String appCode, String appVersion, String mobileUser, String password, String plantCode, String mobileDeviceCode, String buCode, long mobileDeviceID) {
		this.appCode = appCode;
		this.appVersion = appVersion;
		this.mobileUser = mobileUser;
		this.password = password;
		this.plantCode = plantCode;
		this.mobileDeviceCode = mobileDeviceCode;
		this.buCode = buCode;
		this.mobileDeviceID = mobileDeviceID;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getMobileUser() {
		return mobileUser;
	}

	public void setMobileUser(String mobileUser) {
		this.mobileUser = mobileUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	public void setMobileDeviceCode(String mobileDeviceCode) {
		this.mobileDeviceCode = mobileDeviceCode;
	}

	public String getBuCode() {
		return buCode;
	}

	public void setBuCode(String buCode) {
		this.buCode = buCode;
	}

	public long getMobileDeviceID() {
		return mobileDeviceID;
	}

	public void setMobileDeviceID(long mobileDeviceID) {
		this.mobileDeviceID = mobileDeviceID;
	}

	public WsEndpoint getWsEndpoint() {
		return wsEndpoint;
	}

	public void setWsEndpoint(WsEndpoint wsEndpoint) {
		this.wsEndpoint = wsEndpoint;
	}
}

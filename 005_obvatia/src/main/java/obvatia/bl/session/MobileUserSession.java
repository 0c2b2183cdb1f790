package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.MobileDevice;

/**
 * A session opened for a mobile app user; it has no workstation address or client port of its own.
 */
public class MobileUserSession extends Session {

	private MobileDevice mobileDevice;

	/**
	 * A mobile session has no conversion flag, no workstation, no IP address and port 0. So
	 * getWorkstationID returns -1 and getIPAddress returns null for it.
	 */
	public MobileUserSession(long sessionID, SysUserProfile sysUserProfile) {
		super(sessionID, sysUserProfile, false, null, null, 0);
	}

	/**
	 * The device the user logged in from, when the login named one.
	 */
	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}
}

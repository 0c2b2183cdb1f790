package obvatia.exceptions;

/**
 * Thrown at login when the system user is already logged in at another workstation.
 */
public class SysUserAlreadyLoggedInException extends ServerArchipelException {

	public SysUserAlreadyLoggedInException(String workstationCode) {
		// A null code leaves out the workstation, giving just "User is already logged in".
		super("User is already logged in" + (workstationCode == null ? "" : " at workstation " + workstationCode));
	}
}

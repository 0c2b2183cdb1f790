/*
 * A Serializable pair of a SysUserProfile and a separate BI user name string; the two are set
 * independently and nothing ties the name to the profile.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class BIUserAccess implements Serializable {

    private SysUserProfile biSystemUser;
    private String biUserName;

    public void setBiSystemUser(SysUserProfile biSystemUser) {
        this.biSystemUser = biSystemUser;
    }

    public SysUserProfile getBiSystemUser() {
        return biSystemUser;
    }

    public String getBiUserName() {
        return biUserName;
    }

    public void setBiUserName(String biUserName) {
        this.biUserName = biUserName;
    }
}

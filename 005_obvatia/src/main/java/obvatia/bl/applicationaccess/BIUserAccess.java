package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class BIUserAccess implements Serializable {

    private SysUserProfile biSystemUser;

    public void setBiSystemUser(SysUserProfile biSystemUser) {
        this.biSystemUser = biSystemUser;
    }
}

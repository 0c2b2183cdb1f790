package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LicenseInfoAdjustment implements Serializable {

}

package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SorTexxDeviceConfig implements Serializable {

}

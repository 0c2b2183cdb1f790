package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class WorkstationPLCConfig implements Serializable {

}

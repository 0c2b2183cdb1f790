package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class Workflow implements Serializable {

}

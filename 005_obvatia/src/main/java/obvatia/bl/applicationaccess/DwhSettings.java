package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DwhSettings implements Serializable {

}

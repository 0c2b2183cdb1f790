package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class BIUserAccess implements Serializable {

}

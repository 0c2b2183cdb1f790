package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class AccessRightsViolation implements Serializable {

}

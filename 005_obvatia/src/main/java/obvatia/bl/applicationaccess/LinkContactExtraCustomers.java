package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LinkContactExtraCustomers implements Serializable {

}

package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ViewProcessLog implements Serializable {

}

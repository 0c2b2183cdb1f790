package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DialogUseLogKey implements Serializable {

}

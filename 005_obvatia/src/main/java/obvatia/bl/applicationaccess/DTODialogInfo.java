package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DTODialogInfo implements Serializable {

}

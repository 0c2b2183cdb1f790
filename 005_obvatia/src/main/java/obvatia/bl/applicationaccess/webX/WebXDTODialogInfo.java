package obvatia.bl.applicationaccess.webX;

import java.io.Serializable;

public class WebXDTODialogInfo implements Serializable {

}

package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LabelPrintEngine implements Serializable {

}

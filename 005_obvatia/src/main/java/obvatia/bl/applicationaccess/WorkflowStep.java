package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class WorkflowStep implements Serializable {

}

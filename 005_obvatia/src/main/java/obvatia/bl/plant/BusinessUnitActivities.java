package obvatia.bl.plant;

import java.io.Serializable;

public class BusinessUnitActivities implements Serializable {

}

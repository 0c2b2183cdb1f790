package obvatia.dto.inwatec;

import java.io.Serializable;

public class DTOPriorityListResponse implements Serializable {

}

package obvatia.dto.issueworkordersinbatch;

import java.io.Serializable;

public class DTOAssignWOSelection implements Serializable {

}

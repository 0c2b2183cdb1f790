package obvatia.dto.inwatec;

import java.io.Serializable;

public class DTOPackingNote implements Serializable {

}

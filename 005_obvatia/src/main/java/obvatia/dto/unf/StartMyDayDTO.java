package obvatia.dto.unf;

import java.io.Serializable;

public class StartMyDayDTO implements Serializable {

}

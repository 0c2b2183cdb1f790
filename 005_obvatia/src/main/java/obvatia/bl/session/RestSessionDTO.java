package obvatia.bl.session;

import java.io.Serializable;

public class RestSessionDTO implements Serializable {

}

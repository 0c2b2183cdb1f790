package obvatia.bl.session;

import java.io.Serializable;

public class RefreshToken implements Serializable {

}

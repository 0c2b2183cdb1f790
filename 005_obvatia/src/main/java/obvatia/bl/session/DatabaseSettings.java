package obvatia.bl.session;

import java.io.Serializable;

public class DatabaseSettings implements Serializable {

}

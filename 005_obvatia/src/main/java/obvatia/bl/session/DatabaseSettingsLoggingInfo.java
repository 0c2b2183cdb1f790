package obvatia.bl.session;

import java.io.Serializable;

public class DatabaseSettingsLoggingInfo implements Serializable {

}

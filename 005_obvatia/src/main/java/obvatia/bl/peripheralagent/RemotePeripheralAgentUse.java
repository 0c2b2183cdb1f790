package obvatia.bl.peripheralagent;

import java.io.Serializable;

public class RemotePeripheralAgentUse implements Serializable {

}

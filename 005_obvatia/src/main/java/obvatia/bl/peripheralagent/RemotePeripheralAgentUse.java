package obvatia.bl.peripheralagent;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class RemotePeripheralAgentUse extends PersistentObject implements IPOChild {

    private char dbFlag;

    public RemotePeripheralAgentUse() {
        this(-1);
    }

    public RemotePeripheralAgentUse(long id) {
        super(id);
    }

    @Override
    public char getDbFlag() {
        return dbFlag;
    }

    @Override
    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}

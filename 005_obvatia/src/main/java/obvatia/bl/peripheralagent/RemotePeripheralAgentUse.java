/*
 * Links a workstation, read through getFromWorkstation, to this persistent object. It also carries
 * the one-character dbFlag that IPOChild requires.
 */
package obvatia.bl.peripheralagent;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class RemotePeripheralAgentUse extends PersistentObject implements IPOChild {
    /**
     * Holds the zero character until setDbFlag is called; the class gives no meaning to any flag
     * value.
     */
    private char dbFlag;
    private Workstation fromWorkstation;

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

    public Workstation getFromWorkstation() {
        return fromWorkstation;
    }

    public void setFromWorkstation(Workstation fromWorkstation) {
        this.fromWorkstation = fromWorkstation;
    }
}

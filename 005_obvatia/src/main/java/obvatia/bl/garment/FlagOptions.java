/*
 * Per-dialog options for one flag, linked to the dialog and the flag by id only, with confirm and
 * remove switches. Flag.equals compares its own id with flagID, so that field must hold the flag's
 * id for such lookups to match.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class FlagOptions extends PersistentObject {

    private boolean confirm;
    private boolean remove;
    private long dialogID;
    private long flagID;

    public FlagOptions() {
        this(-1);
    }

    public FlagOptions(long id) {
        super(id);
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public long getDialogID() {
        return dialogID;
    }

    public void setDialogID(long dialogID) {
        this.dialogID = dialogID;
    }

    public long getFlagID() {
        return flagID;
    }

    public void setFlagID(long flagID) {
        this.flagID = flagID;
    }
}

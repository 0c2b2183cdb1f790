/*
 * Pairs a template code with a dialog id under a persistent id. dialogID is a primitive long, so
 * an unset dialog reads as 0, while an unset code is null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CharacteristicsTemplate extends PersistentObject {
    private String code;
    private long dialogID;

    public CharacteristicsTemplate() {
        this(-1);
    }

    public CharacteristicsTemplate(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getDialogID() {
        return dialogID;
    }

    public void setDialogID(long dialogID) {
        this.dialogID = dialogID;
    }
}

/*
 * A named string setting made of a name and a value. Both are null until set, and the value is
 * neither parsed nor validated.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

public class MUASettings extends PersistentObject {

    private String name;
    private String value;

    public MUASettings() {
        this(-1);
    }

    public MUASettings(long id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

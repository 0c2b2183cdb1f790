/*
 * Holds one predefined value of a characteristic as a String under a persistent id; the value is
 * null until setStringValue is called.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CharacteristicPredefValue extends PersistentObject {

    private String stringValue;

    public CharacteristicPredefValue() {
        this(-1);
    }

    public CharacteristicPredefValue(long id) {
        super(id);
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}

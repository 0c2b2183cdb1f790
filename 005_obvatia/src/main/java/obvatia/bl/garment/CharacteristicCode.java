/*
 * An enum with a single constant; getName returns the constant's name, so TEAPPS.getName() gives
 * "TEAPPS".
 */
package obvatia.bl.garment;

public enum CharacteristicCode {

    TEAPPS;

    public String getName() {
        return name();
    }
}

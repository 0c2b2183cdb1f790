/*
 * Describes a characteristic definition: its code, an active flag, an integer data type, a length
 * and a number of decimals, optional minimum and maximum values, and a list of predefined values.
 * The class only stores these; no method checks a value against the bounds, the length or the
 * decimals.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.util.List;

public class Characteristic extends PersistentObject {

    private boolean active;
    /**
     * The list object is stored and returned as given, and it is null until set.
     */
    private List<CharacteristicPredefValue> characteristicsPredefValues;
    private int datatype;
    private int decimals;
    private int length;
    /**
     * Boxed Doubles, so a missing bound can be null; unboxing a null result from a getter into a
     * double throws NullPointerException.
     */
    private Double maxValue;
    private Double minValue;
    private String code;

    public Characteristic() {
        this(-1);
    }

    public Characteristic(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<CharacteristicPredefValue> getCharacteristicsPredefValues() {
        return characteristicsPredefValues;
    }

    public void setCharacteristicsPredefValues(List<CharacteristicPredefValue> characteristicsPredefValues) {
        this.characteristicsPredefValues = characteristicsPredefValues;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

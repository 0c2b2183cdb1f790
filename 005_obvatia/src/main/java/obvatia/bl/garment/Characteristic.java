package obvatia.bl.garment;

import java.util.List;
import obvatia.bl.PersistentObject;

public class Characteristic extends PersistentObject {

    private boolean active;
    private List<CharacteristicPredefValue> characteristicsPredefValues;
    private int datatype;
    private int decimals;
    private int length;
    private Double maxValue;
    private Double minValue;

    public Characteristic() {
        this(-1);
    }

    public Characteristic(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public List<CharacteristicPredefValue> getCharacteristicsPredefValues() {
        return characteristicsPredefValues;
    }

    public int getDatatype() {
        return datatype;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getLength() {
        return length;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }
}

package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A system setting of a plant: its name, its value as stored text and the data type the value is
 * read as. A setting not set for the plant carries its default value and is marked so.
 */
public class SystemSetting extends PersistentObject {

	/**
	 * These codes drive the conversion in SystemSettingMin. Any other code, including one never
	 * listed here, is read as plain text.
	 */
	public static final int DATATYPE_STRING = 1;
	public static final int DATATYPE_INTEGER = 2;
	public static final int DATATYPE_LONG = 3;
	public static final int DATATYPE_DOUBLE = 4;
	public static final int DATATYPE_BOOLEAN = 5;
	public static final int DATATYPE_CHAR = 6;

	private String name;
	private String value;
	/**
	 * Starts as a string, so a setting whose type is never set keeps its stored text unconverted.
	 */
	private int dataType = DATATYPE_STRING;
	private boolean usedAsDefault;
	/**
	 * The plant this setting belongs to. It stays null until set.
	 */
	private Plant plant;

	public SystemSetting() {
		this(-1);
	}

	public SystemSetting(long id) {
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

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}

	public void setUsedAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}

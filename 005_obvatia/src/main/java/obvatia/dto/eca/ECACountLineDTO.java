/*
 * Carries one count line for a container: norm stock level, standard amount, the actually counted
 * amount and a plpdID, each with a getter and setter.
 */
package obvatia.dto.eca;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so the JSON names
 * follow the field names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECACountLineDTO implements Serializable {

	private int normStockLevel;
	private int standardAmount;
	private int actualCount;

    private long plpdID;

    public long getPlpdID() {
        return plpdID;
    }

	public void setPlpdID(long plpdID) {
		this.plpdID = plpdID;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public int getStandardAmount() {
		return standardAmount;
	}

	public void setStandardAmount(int standardAmount) {
		this.standardAmount = standardAmount;
	}

	public int getActualCount() {
		return actualCount;
	}

	public void setActualCount(int actualCount) {
		this.actualCount = actualCount;
	}
}

/*
 * Holds one unique ID configuration: the business unit code, package type and type codes, a format
 * string, a length and a numeric range, set only through the constructor.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * An ID configuration of a business unit the device checks scanned IDs against.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueIdConfigurationDTO implements Serializable {

    private long id;
    private String businessUnitCode;
    private int packageType;
    private int type;
    private String format;
    private int length;
    private long minimumRange;
    private long maximumRange;

    /**
     * Leaves every field at its default of 0 or null, so Jackson can create the object before
     * filling the fields.
     */
    public UniqueIdConfigurationDTO() {
    }

    /**
     * Stores all eight values as given; nothing checks that minimumRange is not above
     * maximumRange.
     */
    public UniqueIdConfigurationDTO(long id, String businessUnitCode, int packageType, int type, String format, int length, long minimumRange,
            long maximumRange) {
        this.id = id;
        this.businessUnitCode = businessUnitCode;
        this.packageType = packageType;
        this.type = type;
        this.format = format;
        this.length = length;
        this.minimumRange = minimumRange;
        this.maximumRange = maximumRange;
    }
}

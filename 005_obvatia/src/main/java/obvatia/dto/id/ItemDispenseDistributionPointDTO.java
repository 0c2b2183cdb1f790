/*
 * Carries one distribution point for JSON transfer.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so customerId and
 * description appear in JSON although only id has a getter.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseDistributionPointDTO implements Serializable {

    private long id;
    private long customerId;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

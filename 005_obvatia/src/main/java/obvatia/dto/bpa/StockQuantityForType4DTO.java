/*
 * Holds a packed quantity for one product and size in a stockroom and passive stock location,
 * filled through setters only.
 */
package obvatia.dto.bpa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * With no getters, Jackson reaches the values through field visibility ANY, so serializing an
 * instance still writes all five fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StockQuantityForType4DTO implements Serializable {

    private long passiveStockLocationID;
    private long productID;
    private long sizeDefinitionID;
    private long stockroomID;
    private int quantityPacked;

    public void setPassiveStockLocationID(long passiveStockLocationID) {
        this.passiveStockLocationID = passiveStockLocationID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public void setStockroomID(long stockroomID) {
        this.stockroomID = stockroomID;
    }

    public void setQuantityPacked(int quantityPacked) {
        this.quantityPacked = quantityPacked;
    }
}

/*
 * Holds one truck stock line, keyed by product, size, quality grade and stock room location ids,
 * with a quantity; each field has a getter and a setter, and Jackson maps the private fields
 * directly.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/** The quantity of a product size and quality grade on the truck of a route. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TruckStockDTO implements Serializable {

    private long product_id;
    private long size_id;
    private long qualityGrade_id;
    private long stockRoomLocation_id;
    /**
     * The quantity is an int taken as given by its setter, with no range check, so zero or
     * negative values are stored unchanged.
     */
    private int quantity;

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getSize_id() {
        return size_id;
    }

    public void setSize_id(long size_id) {
        this.size_id = size_id;
    }

    public long getQualityGrade_id() {
        return qualityGrade_id;
    }

    public void setQualityGrade_id(long qualityGrade_id) {
        this.qualityGrade_id = qualityGrade_id;
    }

    public long getStockRoomLocation_id() {
        return stockRoomLocation_id;
    }

    public void setStockRoomLocation_id(long stockRoomLocation_id) {
        this.stockRoomLocation_id = stockRoomLocation_id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}

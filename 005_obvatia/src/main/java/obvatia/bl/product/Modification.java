package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class Modification extends PersistentObject {

    private Date dateInactive;
    private boolean stockWithStandardSize;

    public Modification() {
        this(-1);
    }

    public Modification(long id) {
        super(id);
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public boolean isStockWithStandardSize() {
        return stockWithStandardSize;
    }
}

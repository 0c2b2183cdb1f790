package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class POHeaderConfirmation extends PersistentObject {

    private Date confirmationTimestamp;

    public POHeaderConfirmation() {
        this(-1);
    }

    public POHeaderConfirmation(long id) {
        super(id);
    }

    public void setConfirmationTimestamp(Date confirmationTimestamp) {
        this.confirmationTimestamp = confirmationTimestamp;
    }
}

package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class POHeaderConfirmation extends PersistentObject {

    private Date confirmationTimestamp;
    private Date confirmedDeliveryDate;

    public POHeaderConfirmation() {
        this(-1);
    }

    public POHeaderConfirmation(long id) {
        super(id);
    }

    public Date getConfirmationTimestamp() {
        return confirmationTimestamp;
    }

    public void setConfirmationTimestamp(Date confirmationTimestamp) {
        this.confirmationTimestamp = confirmationTimestamp;
    }

    public Date getConfirmedDeliveryDate() {
        return confirmedDeliveryDate;
    }

    public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
        this.confirmedDeliveryDate = confirmedDeliveryDate;
    }
}

/*
 * Pairs two ClientDeliveryNoteLine references, a delivery line and a delivered line, with a credit
 * date as one persistent record. The two lines are set independently and may be null or even the
 * same object.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class ClientDelNoteLineDelayed extends PersistentObject {

    private Date creditDate;
    private ClientDeliveryNoteLine deliveredLine;
    private ClientDeliveryNoteLine deliveryLine;

    public ClientDelNoteLineDelayed() {
        this(-1);
    }

    public ClientDelNoteLineDelayed(long id) {
        super(id);
    }

    public Date getCreditDate() {
        return creditDate;
    }

    public void setCreditDate(Date creditDate) {
        this.creditDate = creditDate;
    }

    public ClientDeliveryNoteLine getDeliveredLine() {
        return deliveredLine;
    }

    public void setDeliveredLine(ClientDeliveryNoteLine deliveredLine) {
        this.deliveredLine = deliveredLine;
    }

    public ClientDeliveryNoteLine getDeliveryLine() {
        return deliveryLine;
    }

    public void setDeliveryLine(ClientDeliveryNoteLine deliveryLine) {
        this.deliveryLine = deliveryLine;
    }
}

package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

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

    public void setCreditDate(Date creditDate) {
        this.creditDate = creditDate;
    }

    public void setDeliveredLine(ClientDeliveryNoteLine deliveredLine) {
        this.deliveredLine = deliveredLine;
    }

    public void setDeliveryLine(ClientDeliveryNoteLine deliveryLine) {
        this.deliveryLine = deliveryLine;
    }
}

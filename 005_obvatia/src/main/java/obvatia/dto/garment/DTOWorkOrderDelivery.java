package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;

public class DTOWorkOrderDelivery implements Serializable {

    private Date defaultDeliveryDate;

    public Date getDefaultDeliveryDate() {
        return defaultDeliveryDate;
    }
}

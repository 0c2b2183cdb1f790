package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;

public class DeliveryDateDTO implements Serializable {

    private long deliveryDate;
    private ArrayList wearerAccountabilityList;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public ArrayList getWearerAccountabilityList() {
        return wearerAccountabilityList;
    }

    public void setWearerAccountabilityList(ArrayList wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }
}

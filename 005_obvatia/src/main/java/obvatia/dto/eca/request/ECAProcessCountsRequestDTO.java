package obvatia.dto.eca.request;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import obvatia.dto.eca.ECACountLineDTO;

public class ECAProcessCountsRequestDTO implements Serializable {

    private Date deliveryDate;
    private long containerID;
    private List<ECACountLineDTO> countLines;

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public long getContainerID() {
        return containerID;
    }

    public List<ECACountLineDTO> getCountLines() {
        return countLines;
    }
}

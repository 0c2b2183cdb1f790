package obvatia.dto.eca.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import obvatia.dto.eca.ECACountLineDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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

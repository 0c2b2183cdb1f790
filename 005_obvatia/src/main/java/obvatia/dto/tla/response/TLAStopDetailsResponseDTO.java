/*
 * Response to a stop details request: an error code and a list of TLAContainerDetailsDTO entries.
 * The list is stored by reference and stays null until set, and Jackson writes both fields
 * directly.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import obvatia.dto.tla.TLAContainerDetailsDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAStopDetailsResponseDTO implements Serializable {

    private String errorCode;
    private List<TLAContainerDetailsDTO> containerDetailList;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setContainerDetailList(List<TLAContainerDetailsDTO> containerDetailList) {
        this.containerDetailList = containerDetailList;
    }
}

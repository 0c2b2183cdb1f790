/*
 * Result of validating the finish of a truck loading: an error code plus container and note
 * counts, both ints that read 0 until set. Only errorCode has a getter, and Jackson writes the
 * counts through field visibility.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAValidateFinishTruckLoadingResponseDTO implements Serializable {

    private String errorCode;
    private int containersNumber;
    private int notesNumber;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setContainersNumber(int containersNumber) {
        this.containersNumber = containersNumber;
    }

    public void setNotesNumber(int notesNumber) {
        this.notesNumber = notesNumber;
    }
}

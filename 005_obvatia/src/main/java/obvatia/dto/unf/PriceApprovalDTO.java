/*
 * Carries three approval flags; with setters only, Jackson reads the private fields directly
 * through the annotated field visibility.
 */
package obvatia.dto.unf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PriceApprovalDTO implements Serializable {

    private boolean recordFound;
    private boolean timestampMatch;
    /**
     * Set on its own; nothing here derives it from recordFound and timestampMatch.
     */
    private boolean allOk;

    public void setRecordFound(boolean recordFound) {
        this.recordFound = recordFound;
    }

    public void setTimestampMatch(boolean timestampMatch) {
        this.timestampMatch = timestampMatch;
    }

    public void setAllOk(boolean allOk) {
        this.allOk = allOk;
    }
}

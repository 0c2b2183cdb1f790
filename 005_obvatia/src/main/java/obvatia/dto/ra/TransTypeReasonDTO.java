package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A reason code the driver may give for a route transaction type.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TransTypeReasonDTO implements Serializable {

    /**
     * Both ids are primitives, so an unset id is sent as 0 rather than left out.
     */
    private long routeTransactionTypeID;
    private long reasonCodeID;

    public void setRouteTransactionTypeID(long routeTransactionTypeID) {
        this.routeTransactionTypeID = routeTransactionTypeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }
}

package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A route number and sort sequence a customer had on a route day from a start date on, as the
 * Route Assistant gets it to read older smart barcodes.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerSmartBarcodeHistoryDTO implements Serializable {

    private long customerID;
    private long routeDay;
    private long routeNumber;
    private long sortSequence;
    /**
     * Every field is a long with no getter. All five are serialized by field access and read as 0
     * when never set.
     */
    private long startDate;

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setRouteDay(long routeDay) {
        this.routeDay = routeDay;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setSortSequence(long sortSequence) {
        this.sortSequence = sortSequence;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }
}

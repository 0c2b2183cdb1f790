/*
 * Represents one article line at a route stop. It holds the stop number and stop id, the customer
 * id, a display name, a container description, the transport article id, and total and done
 * counts. Full getters and setters let it be filled and read field by field, and Jackson can also
 * serialize the private fields directly.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLARouteStopOrderLineDTO implements Serializable {

    private long stopNumber;
    /**
     * total and done are ints, while the matching counts in TLAContainerDeliveryDTO are longs.
     * Nothing here links done to total: with total 5 and done 3, the 2 outstanding exist only in
     * the reader's arithmetic.
     */
    private int total;
    private int done;
    private long customerID;
    private String name;
    private String containerDescription;
    /**
     * stopID and stopNumber are separate fields, and both must be set for a line to carry both.
     */
    private long stopID;
    private long transportArticleID;

    public long getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(long stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContainerDescription() {
        return containerDescription;
    }

    public void setContainerDescription(String containerDescription) {
        this.containerDescription = containerDescription;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setTransportArticleID(long transportArticleID) {
        this.transportArticleID = transportArticleID;
    }

    public long getTransportArticleID() {
        return transportArticleID;
    }
}

/*
 * Result of looking up an id code. It carries the code itself, whether it is a container, and
 * whether the customer is not on the route. It also holds customer, route and delivery point
 * details with a container count. Only errorCode and the container flag have getters; Jackson
 * serializes every field through field visibility.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAScanIDResponseDTO implements Serializable {

    private String errorCode;
    private String idCode;
    private boolean container;
    /**
     * Negative flag: its default, false, is what an unset value reports, meaning the customer
     * counts as on the route.
     */
    private boolean customerNotOnRoute;
    private String customerName;
    private String routeDescription;
    /**
     * routeNumber is a String while routeDay is an int. routeDay reads 0 when it is not set.
     */
    private String routeNumber;
    private int routeDay;
    private int numberOfContainers;
    private String deliveryPointDesc;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public void setCustomerNotOnRoute(boolean customerNotOnRoute) {
        this.customerNotOnRoute = customerNotOnRoute;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteDay(int routeDay) {
        this.routeDay = routeDay;
    }

    public void setNumberOfContainers(int numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }
}

/*
 * Holds one customer entry with a customer name, a lastSeen value as a long, counts of containers
 * and scans, and a route number.
 */
package obvatia.rest.client.dtos;

public class MultiReadSoilScanRecentCustomerDTO {

    private String customerName;
    private long lastSeen;
    /**
     * The two counts are independent ints. No relation between containers and scans is checked,
     * and negative values are accepted.
     */
    private int numberOfContainers;
    private int numberOfScans;
    /**
     * The routeNumber is a bare long, so no other route details travel with it.
     */
    private long routeNumber;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getNumberOfContainers() {
        return numberOfContainers;
    }

    public void setNumberOfContainers(int numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }

    public int getNumberOfScans() {
        return numberOfScans;
    }

    public void setNumberOfScans(int numberOfScans) {
        this.numberOfScans = numberOfScans;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }
}

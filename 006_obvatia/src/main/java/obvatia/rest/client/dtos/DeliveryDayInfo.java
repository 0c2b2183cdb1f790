/*
 * Describes one delivery date with a day name, the date as a long, completed and total item
 * counts, a percentage and a DeadlineDetailsFlags value. Every field is set independently, and
 * nothing here derives one field from another.
 */
package obvatia.rest.client.dtos;

public class DeliveryDayInfo {

    private int completedItems;
    private String dayName;
    private long deliveryDate;
    /**
     * The percentage is stored, not computed: setting completedItems to 3 and totalItems to 4
     * leaves it at whatever was last set (0.0 if never set), not 75.
     */
    private double percentage;
    private int totalItems;
    /**
     * Starts null rather than NO_FLAG until setDeadlineFlag is called.
     */
    private DeadlineDetailsFlags deadlineFlag;

    public int getCompletedItems() {
        return completedItems;
    }

    public void setCompletedItems(int completedItems) {
        this.completedItems = completedItems;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public DeadlineDetailsFlags getDeadlineFlag() {
        return deadlineFlag;
    }

    public void setDeadlineFlag(DeadlineDetailsFlags deadlineFlag) {
        this.deadlineFlag = deadlineFlag;
    }
}

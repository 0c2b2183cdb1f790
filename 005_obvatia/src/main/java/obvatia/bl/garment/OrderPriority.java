/*
 * Describes an order priority as a PersistentObjectDesc subclass. It holds a code, a priority
 * code, a colour string, a short sequence number, active and default flags, and the OrderType it
 * applies to. The nested OrderType enum maps each kind of order to the int stored for it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class OrderPriority extends PersistentObjectDesc {

    private boolean active;
    /**
     * Holds the enum constant itself, and OrderType.WORKORDER.getValue() gives 1, the int behind
     * it.
     */
    private OrderType orderType;
    private String code;
    private String priorityCode;
    private String priorityColor;
    /**
     * As a short, this holds values from -32768 to 32767, and a new priority starts at 0.
     */
    private short sequenceNumber;
    /**
     * This is only a flag here, and nothing stops several priorities from having it set.
     */
    private boolean defaultPriority;

    public OrderPriority() {
        this(-1);
    }

    public OrderPriority(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPriorityCode() {
        return priorityCode;
    }

    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

    public void setPriorityColor(String priorityColor) {
        this.priorityColor = priorityColor;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * The kind of order a priority applies to, stored as ORDERPRIORITY.ORDERTYPE.
     */
    public enum OrderType {
        /**
         * This is the only constant, so getValue returns 1 for every OrderType value.
         */
        WORKORDER(1);

        private final int value;

        OrderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public boolean isDefaultPriority() {
        return defaultPriority;
    }

    public void setDefaultPriority(boolean defaultPriority) {
        this.defaultPriority = defaultPriority;
    }
}

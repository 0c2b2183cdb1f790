package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class OrderPriority extends PersistentObject {

    private boolean active;
    private int orderType;

    public OrderPriority() {
        this(-1);
    }

    public OrderPriority(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public int getOrderType() {
        return orderType;
    }
}

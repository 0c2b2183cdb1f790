package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryTerm;

public class StockRoomServicingBU extends PersistentObject {

    private int logicalDaysDay1;
    private int logicalDaysDay2;
    private int logicalDaysDay3;
    private int logicalDaysDay4;
    private int logicalDaysDay5;
    private int logicalDaysDay6;
    private int logicalDaysDay7;
    private DeliveryTerm poDeliveryTerm;
    private int serviceDays;

    public StockRoomServicingBU() {
        this(-1);
    }

    public StockRoomServicingBU(long id) {
        super(id);
    }

    public int getLogicalDaysDay1() {
        return logicalDaysDay1;
    }

    public int getLogicalDaysDay2() {
        return logicalDaysDay2;
    }

    public int getLogicalDaysDay3() {
        return logicalDaysDay3;
    }

    public int getLogicalDaysDay4() {
        return logicalDaysDay4;
    }

    public int getLogicalDaysDay5() {
        return logicalDaysDay5;
    }

    public int getLogicalDaysDay6() {
        return logicalDaysDay6;
    }

    public int getLogicalDaysDay7() {
        return logicalDaysDay7;
    }

    public DeliveryTerm getPoDeliveryTerm() {
        return poDeliveryTerm;
    }

    public int getServiceDays() {
        return serviceDays;
    }
}

package obvatia.dto.bpa.response;

import java.io.Serializable;

public class BPARouteControlBulkPackInfoDTO implements Serializable {

    private String routeCode;
    private String routeDay;
    private long bulkPackingLineId;

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public void setRouteDay(String routeDay) {
        this.routeDay = routeDay;
    }

    public void setBulkPackingLineId(long bulkPackingLineId) {
        this.bulkPackingLineId = bulkPackingLineId;
    }
}

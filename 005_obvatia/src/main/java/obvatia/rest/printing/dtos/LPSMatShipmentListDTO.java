/*
 * Holds a shipment list ID, BU code, system user, WS code and printer name, all getter-only;
 * Jackson fills the private fields through field visibility ANY.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSMatShipmentListDTO implements Serializable {

    /**
     * A primitive long, so it reads 0 rather than null when the JSON does not carry it.
     */
    private long matShipmentListID;
    private String buCode;
    private String sysUser;
    private String wsCode;
    private String printerName;

    public long getMatShipmentListID() {
        return matShipmentListID;
    }

    public String getBuCode() {
        return buCode;
    }

    public String getSysUser() {
        return sysUser;
    }

    public String getWsCode() {
        return wsCode;
    }

    public String getPrinterName() {
        return printerName;
    }
}

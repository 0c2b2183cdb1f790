/*
 * Carries a bundle ID with BU and WS codes; field visibility ANY lets Jackson fill the private
 * fields, and an absent ID stays 0.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSBundleStickerDTO implements Serializable {

    private long bundleID;
    private String buCode;
    private String wsCode;

    public long getBundleID() {
        return bundleID;
    }

    public String getBuCode() {
        return buCode;
    }

    public String getWsCode() {
        return wsCode;
    }
}

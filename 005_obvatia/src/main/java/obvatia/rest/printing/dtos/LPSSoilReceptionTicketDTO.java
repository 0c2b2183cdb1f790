/*
 * Holds the values of a soil reception ticket print request, which Jackson writes into the fields
 * directly; callers only read them.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSSoilReceptionTicketDTO implements Serializable {

    private String buCode;
    /**
     * Stays 0 when the JSON omits it.
     */
    private long weighingTransactionID;
    private String wsCode;

    public String getBuCode() {
        return buCode;
    }

    public long getWeighingTransactionID() {
        return weighingTransactionID;
    }

    public String getWsCode() {
        return wsCode;
    }
}

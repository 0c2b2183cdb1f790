/*
 * Extends RAGeneralRequestDTO with a route control ID and a list of TransactionDTO. It has no
 * setters, so Jackson fills both fields directly, and transactionsList stays null when the JSON
 * omits it.
 */
package obvatia.dto.ra;

import java.util.List;
import obvatia.dto.ra.request.RAGeneralRequestDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactDataSyncRequest extends RAGeneralRequestDTO implements Serializable {

    private long routeControlID;
    private List<TransactionDTO> transactionsList;

    public long getRouteControlID() {
        return routeControlID;
    }

    public List<TransactionDTO> getTransactionsList() {
        return transactionsList;
    }
}

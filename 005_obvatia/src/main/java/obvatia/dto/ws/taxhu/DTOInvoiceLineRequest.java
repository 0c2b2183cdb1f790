package obvatia.dto.ws.taxhu;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.bl.billing.Amount;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOInvoiceLineRequest implements Serializable {

    private Amount amount;

    public Amount getAmount() {
        return amount;
    }
}

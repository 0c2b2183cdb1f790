package obvatia.dto.ws.taxhu;

import java.io.Serializable;
import obvatia.bl.billing.Amount;

public class DTOInvoiceLineRequest implements Serializable {

    private Amount amount;

    public Amount getAmount() {
        return amount;
    }
}

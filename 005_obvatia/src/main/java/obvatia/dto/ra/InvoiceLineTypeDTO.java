package obvatia.dto.ra;

import java.io.Serializable;
import obvatia.ws.taxhu.types.LineType;

public class InvoiceLineTypeDTO implements Serializable {

    private LineType lineType;

    public void setLineType(LineType lineType) {
        this.lineType = lineType;
    }
}

/*
 * Carries one invoice line type code and a subjectToMin flag; both are primitives, so a JSON
 * document missing either key leaves 0 or false.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InvoiceLineTypeDTO implements Serializable {
    private int lineType;
    private boolean subjectToMin;

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public void setSubjectToMin(boolean subjectToMin) {
        this.subjectToMin = subjectToMin;
    }
}

/*
 * Holds one print queue ID, which Jackson writes into the field directly; when absent it stays 0.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LabelPrintJobDTO implements Serializable {

    private long printQueueID;

    public long getPrintQueueID() {
        return printQueueID;
    }
}

/*
 * Holds the values of a packing note print request, which Jackson writes straight into the private
 * fields because field visibility is ANY and there are no setters; callers only read them through
 * the getters.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSPackingNoteDTO implements Serializable {

    private String noteNr;

    private String buCode;
    /**
     * Primitive flags stay false when the JSON leaves them out, so an absent flag reads as off.
     */
    private boolean reprint;
    private boolean parked;
    private boolean printPackingNote;
    private boolean suppressBulkPutUp;
    private String printerName;
    private String wsCode;

    public String getBuCode() {
        return buCode;
    }

    public boolean isReprint() {
        return reprint;
    }

    public boolean isParked() {
        return parked;
    }

    public boolean isPrintPackingNote() {
        return printPackingNote;
    }

    public boolean isSuppressBulkPutUp() {
        return suppressBulkPutUp;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getWsCode() {
        return wsCode;
    }

    public String getNoteNr() {
        return noteNr;
    }
}

/*
 * Getter-only note number, BU code and WS code; with field visibility ANY, Jackson sets these
 * private fields without needing setters.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSCorrectionNoteDTO implements Serializable {

    private String noteNr;
    private String buCode;
    private String wsCode;

    public String getNoteNr() {
        return noteNr;
    }

    public String getBuCode() {
        return buCode;
    }

    public String getWsCode() {
        return wsCode;
    }
}

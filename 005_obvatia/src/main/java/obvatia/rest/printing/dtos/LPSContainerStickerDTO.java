/*
 * Holds a note number, a sequence number, BU and WS codes and a count of containers on the note,
 * all getter-only and filled by Jackson through field visibility ANY.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSContainerStickerDTO implements Serializable {

    private String noteNr;
    /**
     * Like numberOfContainersOnNote, an int that reads 0 when the JSON leaves it out.
     */
    private int sequenceNumber;
    private String buCode;
    private String wsCode;
    private int numberOfContainersOnNote;

    public String getNoteNr() {
        return noteNr;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getBuCode() {
        return buCode;
    }

    public String getWsCode() {
        return wsCode;
    }

    public int getNumberOfContainersOnNote() {
        return numberOfContainersOnNote;
    }
}

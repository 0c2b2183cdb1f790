/*
 * Wraps a list of packing notes as one response object. The list is final, starts empty and is
 * filled through getNotes, which returns the list itself and not a copy.
 */
package obvatia.dto.inwatec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOPriorityListResponse implements Serializable {

    private final List<DTOPackingNote> notes = new ArrayList<>();

    public List<DTOPackingNote> getNotes() {
        return notes;
    }
}

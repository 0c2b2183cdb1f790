/*
 * Holds two int selections that other code reads through the getters. There are no setters, so the
 * fields are written only by Jackson's field access; otherwise they stay at 0.
 */
package obvatia.dto.issueworkordersinbatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOAssignWOSelection implements Serializable {

    private int issue;
    private int startRent;

    public int getIssue() {
        return issue;
    }

    public int getStartRent() {
        return startRent;
    }
}

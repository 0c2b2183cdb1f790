package obvatia.dto.issueworkordersinbatch;

import java.io.Serializable;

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

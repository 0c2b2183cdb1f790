package obvatia.dto.ra;

import java.io.Serializable;

public class FinishingMethodDTO implements Serializable {

    private long id;
    private String finishingMethodCode;
    private String finishingMethodDescription;

    public void setId(long id) {
        this.id = id;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }
}

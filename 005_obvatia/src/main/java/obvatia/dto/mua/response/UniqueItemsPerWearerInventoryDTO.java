/*
 * One unique item within a wearer's inventory: its ID code, a future-action text, a stay-change
 * date and a numeric location. Only idCode and futureAction can be read back in code, but Jackson
 * writes all four fields.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueItemsPerWearerInventoryDTO implements Serializable {

    private String idCode;
    private String futureAction;
    private Date stayChangeDate;
    private int location;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getFutureAction() {
        return futureAction;
    }

    public void setFutureAction(String futureAction) {
        this.futureAction = futureAction;
    }

    public void setStayChangeDate(Date stayChangeDate) {
        this.stayChangeDate = stayChangeDate;
    }

    public void setLocation(int location) {
        this.location = location;
    }
}

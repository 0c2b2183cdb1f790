/*
 * Template record for a customer: ID, customer ID, code, description and active flag, all filled
 * only by setters.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EmblemTemplateDTO implements Serializable {

    private long id;
    private long customerID;
    private String templateCode;
    private String templateDescription;
    /**
     * This field is spelled activeYN, while DepartmentDTO and DistributionPointDTO use activeYn.
     * JSON keys follow each exact spelling.
     */
    private boolean activeYN;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }
}

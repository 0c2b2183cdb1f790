/*
 * Describes one work order line for a response: product code and description, size code, finishing
 * method, an instruction and a prewash value, keyed by an ID fixed at construction.
 */
package obvatia.dto.wof.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderLineDTO implements Serializable {

    private String productCode;
    private String productDescription;
    private String sizeDefinitionCode;
    private String finishingMethodDescription;
    private String workOrderLineInstruction;
    /**
     * An int rather than a boolean; this class gives its values no meaning.
     */
    private int prewash;

    private long id;
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDefinitionCode(String sizeDefinitionCode) {
        this.sizeDefinitionCode = sizeDefinitionCode;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public void setWorkOrderLineInstruction(String workOrderLineInstruction) {
        this.workOrderLineInstruction = workOrderLineInstruction;
    }

    public void setPrewash(int prewash) {
        this.prewash = prewash;
    }

    public long getId() {
        return id;
    }

    /**
     * The only constructor, so each instance gets its id here, and no setter changes it
     * afterwards.
     */
    public WorkOrderLineDTO(long id) {
        this.id = id;
    }
}

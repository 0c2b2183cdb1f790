/*
 * Result of a repair scan: the unique item's ID, ID code, product and size descriptions, image,
 * the repair types to choose from, and an error code. Only the error code, image and repair type
 * list can be read back in code. The rest can only be set, and Jackson writes every field through
 * field access.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RepairScanResponseDTO implements Serializable {

    private long uniqueItemID;
    private String idCode;
    private String productDescription;
    private String sizeDescription;

    private String errorCode;
    private String productImage;
    /**
     * Keeps the list reference given to the setter. Left unset, it is sent as null rather than as
     * an empty list.
     */
    private List<RepairTypeDTO> repairTypes;
    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public List<RepairTypeDTO> getRepairTypes() {
        return repairTypes;
    }

    public void setRepairTypes(List<RepairTypeDTO> repairTypes) {
        this.repairTypes = repairTypes;
    }
}

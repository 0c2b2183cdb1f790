/*
 * One product master row: id, code, description, group id, merchandise type code, sort group and
 * two flags. Jackson serializes the private fields, and getId is the only accessor Java callers
 * get.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ProductDTO implements Serializable {

    private long id;
    private String productCode;
    private String productDesc;
    private long productGroupID;
    /**
     * Int code whose values are defined outside this class; RSContractProdDTO carries a field of
     * the same name.
     */
    private int typeOfMerchandise;
    private boolean activeYN;
    /**
     * Boolean primitive, so false when the key is absent.
     */
    private boolean allowOneOffOrderingOnRA;
    private String productSortGroup;

    public void setId(long id) {
        this.id = id;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductGroupID(long productGroupID) {
        this.productGroupID = productGroupID;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setAllowOneOffOrderingOnRA(boolean allowOneOffOrderingOnRA) {
        this.allowOneOffOrderingOnRA = allowOneOffOrderingOnRA;
    }

    public void setProductSortGroup(String productSortGroup) {
        this.productSortGroup = productSortGroup;
    }

    public long getId() {
        return id;
    }
}

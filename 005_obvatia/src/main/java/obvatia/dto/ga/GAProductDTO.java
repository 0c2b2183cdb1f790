/*
 * Describes one customer product: the customer, and the product, size definition and finishing
 * method each as an id plus a code and a description, along with merchandise type, size sequence
 * and two further strings. Every field has a setter and none a getter, so values are read back
 * only through the field access the Jackson annotation allows.
 */
package obvatia.dto.ga;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GAProductDTO implements Serializable {

    private long customerProductID;
    private long customerID;
    /**
     * Each id is set independently of the matching code and description below, so nothing here
     * keeps the three in step.
     */
    private long productID;
    private long sizeDefinitionID;
    private long finishingMethodID;
    private String productCode;
    private String sizeCode;
    private String finishingMethodCode;
    private String productDescription;
    private String sizeDescription;
    private String finishingMethodDescription;
    /**
     * Held as a long here, while DTOCheckinMonitor holds merchandise type as an int, so copying
     * from here into that field needs a narrowing cast.
     */
    private long typeOfMerchandise;
    private long sizeSequence;
    /**
     * Both codeUniquely and onSiteInventory are plain strings; this class gives no set of allowed
     * values for them.
     */
    private String codeUniquely;
    private String onSiteInventory;

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public void setTypeOfMerchandise(long typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public void setSizeSequence(long sizeSequence) {
        this.sizeSequence = sizeSequence;
    }

    public void setCodeUniquely(String codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public void setOnSiteInventory(String onSiteInventory) {
        this.onSiteInventory = onSiteInventory;
    }
}

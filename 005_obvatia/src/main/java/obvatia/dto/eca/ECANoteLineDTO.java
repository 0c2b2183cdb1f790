package obvatia.dto.eca;

import java.io.Serializable;

public class ECANoteLineDTO implements Serializable {

    private String productDescription;
    private String sizeDescription;

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }
}

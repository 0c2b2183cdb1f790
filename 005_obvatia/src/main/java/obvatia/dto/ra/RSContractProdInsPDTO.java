package obvatia.dto.ra;

import java.io.Serializable;

public class RSContractProdInsPDTO implements Serializable {

    private long id;
    private String insuranceTypeCode;

    public void setId(long id) {
        this.id = id;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }
}

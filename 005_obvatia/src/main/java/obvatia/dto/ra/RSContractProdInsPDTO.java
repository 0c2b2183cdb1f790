/*
 * One insurance price entry keyed by id and insurance type code, holding a nullable Double price
 * and a primitive double percentage that reads 0.0 when unset, so only the price can express
 * absence.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractProdInsPDTO implements Serializable {

    private long id;
    private String insuranceTypeCode;
    private Double price;
    private double percentage;

    public void setId(long id) {
        this.id = id;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }
}

/*
 * Carries one wearer function of a customer: its id, code, description and a pair of special grade
 * ids; it has setters only and is serialized through its private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerFunctionDTO implements Serializable {

    private long id;
    private long customer_id;
    private String functionCode;
    private String functionDescription;
    /**
     * The two special grade ids are stored as given; nothing checks that they form an ordered
     * pair.
     */
    private long specialMinGradeId;
    private long specialMaxGradeId;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    public void setSpecialMinGradeId(long specialMinGradeId) {
        this.specialMinGradeId = specialMinGradeId;
    }

    public void setSpecialMaxGradeId(long specialMaxGradeId) {
        this.specialMaxGradeId = specialMaxGradeId;
    }
}

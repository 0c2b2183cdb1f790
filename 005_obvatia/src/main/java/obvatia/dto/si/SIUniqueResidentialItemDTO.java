/*
 * Carries one item record with an id and code, a customer name, a department description, a room
 * number, a client name, a gender and a product description. The record is filled by setters and
 * exposed to JSON through its fields. No serialVersionUID is declared, so Java serialization
 * derives the version from the class shape.
 */
package obvatia.dto.si;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so these values
 * serialize even though the class has no getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SIUniqueResidentialItemDTO implements Serializable {

    private long id;
    private String idCode;
    private String customerName;
    private String departmentDescription;
    private String roomNumber;
    private String clientName;
    private String gender;
    private String productDescription;

    public void setId(long id) {
        this.id = id;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }
}

/*
 * Read-only pair of a system user id and an employee id. With no setters, it can only be filled
 * through field access such as Jackson's private-field detection.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PASystemUserDTO implements Serializable {

    private long id;
    private long employeeID;

    public long getId() {
        return id;
    }

    public long getEmployeeID() {
        return employeeID;
    }
}

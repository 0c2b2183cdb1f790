/*
 * Links one web user to one customer and one department by numeric IDs, so each instance is one
 * pairing. The setters fill it, Jackson serializes it straight from the fields, and any unset ID
 * stays 0.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAWebUserDepartmentDTO implements Serializable {

    private long webUserID;
    private long customerID;
    private long departmentID;

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }
}

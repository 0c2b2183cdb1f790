package obvatia.dto.pa;

import java.io.Serializable;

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

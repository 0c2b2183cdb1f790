/*
 * Builds a read-only copy of an employee's id, number and name. The DTO has getters only, so its
 * fields are filled by the nested mapper, which as a nested class may write the private fields
 * directly, or by Jackson through field access.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

import obvatia.bl.plant.Employee;

/**
 * An employee that can take over a route as relief driver.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReliefDriverDTO implements Serializable {

    private long employeeID;
    private long employeeNumber;
    private String name;

    public long getEmployeeID() {
        return employeeID;
    }

    public long getEmployeeNumber() {
        return employeeNumber;
    }

    public String getName() {
        return name;
    }

    /**
     * Makes the device's copy of a relief driver.
     */
    public static final class ReliefDriverMapper {

        private ReliefDriverMapper() {
        }

        /**
         * Passing null throws NullPointerException at the first getter call, before any DTO is
         * returned.
         */
        public static ReliefDriverDTO convert(Employee employee) {
            ReliefDriverDTO dto = new ReliefDriverDTO();
            dto.employeeID = employee.getID();
            dto.employeeNumber = employee.getEmployeeNumber();
            dto.name = employee.getName();
            return dto;
        }
    }
}

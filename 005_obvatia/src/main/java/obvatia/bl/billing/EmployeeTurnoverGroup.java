/*
 * Links an employee to a commission percentage as a persistent entity. Both constructors pass the
 * id on and reset the commission to 0 and the employee to null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

public class EmployeeTurnoverGroup extends PersistentObject {
    /**
     * An int, so only whole percentages fit, and no 0–100 bound is enforced here.
     */
    private int commissionPercentage;
    private Employee employee;

    public EmployeeTurnoverGroup() {
        this(-1);
    }

    public EmployeeTurnoverGroup(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getCommissionPercentage() {
        return commissionPercentage;
    }

    public void setCommissionPercentage(int commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    /**
     * This method is public, so calling it later clears both the employee and the commission.
     */
    public void fillDefaultValues() {
        commissionPercentage = 0;
        employee = null;
    }
}

/*
 * Holds an allowedInDialog yes/no value next to an employee ID, a plant ID, a workspot number, two
 * date values and an employeeFunctionActive flag. The class checks none of these values against
 * each other.
 */
package obvatia.rest.client.dtos;

public class EmployeeAllowedInDialogDTO {

    /**
     * Defaults to false, so an instance whose setter was never called reads as not allowed.
     */
    private boolean allowedInDialog;
    private long employeeDateActive;
    /**
     * No order between the active and inactive dates is enforced; an inactive date earlier than
     * the active date is stored as given.
     */
    private long employeeDateInactive;
    private boolean employeeFunctionActive;
    private long employeeID;
    private long plantID;
    /**
     * The workspot is an int while the IDs are longs; all are kept as given with no range check.
     */
    private int workspot;

    public boolean isAllowedInDialog() {
        return allowedInDialog;
    }

    public void setAllowedInDialog(boolean allowedInDialog) {
        this.allowedInDialog = allowedInDialog;
    }

    public long getEmployeeDateActive() {
        return employeeDateActive;
    }

    public void setEmployeeDateActive(long employeeDateActive) {
        this.employeeDateActive = employeeDateActive;
    }

    public long getEmployeeDateInactive() {
        return employeeDateInactive;
    }

    public void setEmployeeDateInactive(long employeeDateInactive) {
        this.employeeDateInactive = employeeDateInactive;
    }

    public boolean isEmployeeFunctionActive() {
        return employeeFunctionActive;
    }

    public void setEmployeeFunctionActive(boolean employeeFunctionActive) {
        this.employeeFunctionActive = employeeFunctionActive;
    }

    public long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(long employeeID) {
        this.employeeID = employeeID;
    }

    public long getPlantID() {
        return plantID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public int getWorkspot() {
        return workspot;
    }

    public void setWorkspot(int workspot) {
        this.workspot = workspot;
    }
}

package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

public class NoBudgetClient extends PersistentObject {
    private Client client;
    private Department department;

    public NoBudgetClient() {
        this(-1);
    }

    public NoBudgetClient(long id) {
        super(id);
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }
}

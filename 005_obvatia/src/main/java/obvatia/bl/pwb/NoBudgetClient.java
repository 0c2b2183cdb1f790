/*
 * Persistent child record (IPOChild) that links a Client and a Department and carries a
 * one-character database flag.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

public class NoBudgetClient extends PersistentObject implements IPOChild {
    private Client client;
    /**
     * Every new instance starts with 'X' before any setter runs; setDbFlag accepts any char
     * without checking it.
     */
    private char dbFlag = 'X';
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

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}

/*
 * Carries a customer's ID, stop number, name and number, all fixed at construction, and builds a
 * display label from number and name.
 */
package obvatia.dto.billing;

import obvatia.bl.customer.Customer;

import java.io.Serializable;

public class DTOCustomerInvoiceAdjustments implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private int stopNb;
    private String name;
    private long number;

    public long getId() {
        return id;
    }

    public int getStopNb() {
        return stopNb;
    }

    public String getName() {
        return name;
    }

    public long getNumber() {
        return number;
    }

    public DTOCustomerInvoiceAdjustments(long id, int stopNb, String name, long number) {
        this.id = id;
        this.stopNb = stopNb;
        this.name = name;
        this.number = number;
    }

    /**
     * Customer number and name, as shown in the customer selection.
     */
    public String getLabel() {
        // Number 1045 and name North Ward give "1045 - North Ward"; a null name gives "1045 -
        // null".
        return number + " - " + name;
    }
}

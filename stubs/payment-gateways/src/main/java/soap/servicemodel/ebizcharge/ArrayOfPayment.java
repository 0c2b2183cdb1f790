/*
 * Stand-in for the eBizCharge SOAP service binding type ArrayOfPayment (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPayment {
    protected List<Payment> payment;

    public List<Payment> getPayment() {
        if (payment == null) {
            payment = new ArrayList<>();
        }
        return payment;
    }
}

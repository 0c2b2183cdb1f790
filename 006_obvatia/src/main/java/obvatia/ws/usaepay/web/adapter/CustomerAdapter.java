package obvatia.ws.usaepay.web.adapter;

import obvatia.bl.customer.Customer;
import obvatia.exceptions.WebPaymentProcessException;

/**
 * The customer is registered with the eBiz service under its customer number, the same key
 * USAEPayWebClient uses to look it up again.
 */
public class CustomerAdapter implements IUsaEPayWebAdapter<Customer, soap.servicemodel.ebizcharge.Customer> {
    @Override
    public soap.servicemodel.ebizcharge.Customer convert(Customer customer) throws WebPaymentProcessException {
        soap.servicemodel.ebizcharge.Customer webCustomer = new soap.servicemodel.ebizcharge.Customer();
        // eBiz knows the customer by its number as text, e.g. 4711 as "4711". Changing this key
        // loses customers already registered.
        webCustomer.setCustomerId(String.valueOf(customer.getNumber()));
        webCustomer.setCompanyName(customer.getName());
        return webCustomer;
    }
}

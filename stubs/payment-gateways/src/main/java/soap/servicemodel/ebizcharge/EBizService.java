/*
 * Stand-in for the eBizCharge SOAP service (generated service class and the remote service behind
 * it). The payment gateway is not rebuilt here: customers are known by their own customer id, the
 * hosted payment form answers every payment as declined (its URL is the form's declined return
 * address) and no payment is ever received.
 */
package soap.servicemodel.ebizcharge;

import java.net.URL;

import javax.xml.datatype.XMLGregorianCalendar;

public class EBizService {

    /**
     * This stub ignores the URL, while a JAX-WS generated service loads its WSDL from it when
     * constructed.
     */
    public EBizService(URL wsdlLocation) {
    }

    public IeBizService getEBizService() {
        return new DecliningService();
    }

    private static class DecliningService implements IeBizService {

        @Override
        public CustomerResponse addCustomer(SecurityToken securityToken, Customer customer) {
            CustomerResponse response = new CustomerResponse();
            response.setCustomerInternalId(customer.getCustomerId());
            return response;
        }

        @Override
        public Customer getCustomer(SecurityToken securityToken, String customerId, String customerInternalId) {
            Customer customer = new Customer();
            customer.setCustomerId(customerId);
            customer.setCustomerInternalId(customerInternalId != null ? customerInternalId : customerId);
            return customer;
        }

        @Override
        public String getEbizWebFormURL(SecurityToken securityToken, EbizWebForm ebizWebForm) {
            return ebizWebForm.getDeclinedURL();
        }

        @Override
        public ArrayOfPayment searchEbizWebFormReceivedPayments(SecurityToken securityToken, String customerId, XMLGregorianCalendar fromDateTime,
                XMLGregorianCalendar toDateTime, ArrayOfSearchFilter filters, int start, int limit, String sort) {
            return new ArrayOfPayment();
        }
    }
}

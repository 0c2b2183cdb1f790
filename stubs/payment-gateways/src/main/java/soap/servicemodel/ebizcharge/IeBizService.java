/*
 * Stand-in for the eBizCharge SOAP service port interface IeBizService (generated client code, not
 * available here); called operations only.
 */
package soap.servicemodel.ebizcharge;

import javax.xml.datatype.XMLGregorianCalendar;

public interface IeBizService {

    CustomerResponse addCustomer(SecurityToken securityToken, Customer customer);

    Customer getCustomer(SecurityToken securityToken, String customerId, String customerInternalId);

    String getEbizWebFormURL(SecurityToken securityToken, EbizWebForm ebizWebForm);

    ArrayOfPayment searchEbizWebFormReceivedPayments(SecurityToken securityToken, String customerId, XMLGregorianCalendar fromDateTime,
            XMLGregorianCalendar toDateTime, ArrayOfSearchFilter filters, int start, int limit, String sort);
}

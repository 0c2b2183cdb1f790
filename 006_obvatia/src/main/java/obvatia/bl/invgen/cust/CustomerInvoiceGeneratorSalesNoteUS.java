package obvatia.bl.invgen.cust;

import obvatia.bl.customer.Customer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorSalesNoteUS extends AbstractCustomerInvoiceGenerator<Customer> {
}

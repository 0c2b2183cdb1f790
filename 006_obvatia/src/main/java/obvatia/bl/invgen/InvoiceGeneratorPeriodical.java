package obvatia.bl.invgen;

import obvatia.bl.customer.Customer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceGeneratorPeriodical extends AbstractInvoiceGenerator<Customer> {
}

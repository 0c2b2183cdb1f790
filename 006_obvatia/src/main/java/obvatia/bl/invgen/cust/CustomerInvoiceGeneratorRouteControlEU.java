package obvatia.bl.invgen.cust;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlEU extends CustomerInvoiceGeneratorRouteControlParent {
}

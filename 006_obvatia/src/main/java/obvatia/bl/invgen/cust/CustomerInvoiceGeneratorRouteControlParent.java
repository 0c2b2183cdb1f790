package obvatia.bl.invgen.cust;

import obvatia.bl.delivery.RouteStop;

public abstract class CustomerInvoiceGeneratorRouteControlParent extends AbstractCustomerInvoiceGenerator<RouteStop> {
}

package obvatia.bl.invgen;

import obvatia.bl.PersistentObject;

public abstract class InvoiceGeneratorSalesNote extends AbstractInvoiceGenerator<PersistentObject> {
}

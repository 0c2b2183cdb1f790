package obvatia.bl.invgen.line.rent;

public class InvoiceLineRentInvoiceEntities {
}

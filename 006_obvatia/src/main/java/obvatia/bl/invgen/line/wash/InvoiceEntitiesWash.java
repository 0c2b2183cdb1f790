package obvatia.bl.invgen.line.wash;

public class InvoiceEntitiesWash {
}

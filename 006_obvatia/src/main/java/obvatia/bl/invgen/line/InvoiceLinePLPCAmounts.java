package obvatia.bl.invgen.line;

public class InvoiceLinePLPCAmounts {
}

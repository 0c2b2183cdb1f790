package obvatia.bl.invgen.line;

public abstract class AbstractInvoiceLineRentGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	protected AbstractInvoiceLineRentGenerator(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}
}

package obvatia.bl.invgen.line.sales;

import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineSalesOrderDiscount extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSalesOrderDiscount() {
		super(5, 2);
	}
}

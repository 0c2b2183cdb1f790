package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineTaxes extends AbstractInvoiceLineGenerator {

	protected InvoiceLineTaxes() {
		super(7, 0);
	}
}

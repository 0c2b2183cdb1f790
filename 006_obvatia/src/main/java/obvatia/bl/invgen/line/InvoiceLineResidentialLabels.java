package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineResidentialLabels extends AbstractInvoiceLineGenerator {

	protected InvoiceLineResidentialLabels() {
		super(27, 0);
	}
}

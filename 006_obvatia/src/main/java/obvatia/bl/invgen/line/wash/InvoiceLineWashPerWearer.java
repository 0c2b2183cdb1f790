package obvatia.bl.invgen.line.wash;

import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineWashPerWearer extends AbstractInvoiceLineGenerator {

	protected InvoiceLineWashPerWearer() {
		super(2, 0);
	}
}

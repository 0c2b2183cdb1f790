package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMinimum extends AbstractInvoiceLineGenerator {

	protected InvoiceLineMinimum() {
		super(18, 0);
	}
}

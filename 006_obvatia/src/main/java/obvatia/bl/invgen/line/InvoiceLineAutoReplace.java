package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineAutoReplace extends AbstractInvoiceLineGenerator {

	protected InvoiceLineAutoReplace() {
		super(4, 0);
	}
}

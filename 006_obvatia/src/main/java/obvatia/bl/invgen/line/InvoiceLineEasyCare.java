package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineEasyCare extends AbstractInvoiceLineGenerator {

	protected InvoiceLineEasyCare() {
		super(11, 0);
	}
}

package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineUnderuse extends AbstractInvoiceLineGenerator {

	protected InvoiceLineUnderuse() {
		super(2, 1);
	}
}

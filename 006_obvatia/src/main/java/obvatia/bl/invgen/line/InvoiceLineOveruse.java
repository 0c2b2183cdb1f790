package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineOveruse extends AbstractInvoiceLineGenerator {

	protected InvoiceLineOveruse() {
		super(1, 1);
	}
}

package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineEmblem extends AbstractInvoiceLineGenerator {

	protected InvoiceLineEmblem() {
		super(34, 0);
	}
}

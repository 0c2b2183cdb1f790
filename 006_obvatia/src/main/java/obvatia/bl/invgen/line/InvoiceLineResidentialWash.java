package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineResidentialWash extends AbstractInvoiceLineGenerator {

	protected InvoiceLineResidentialWash() {
		super(2, 0);
	}
}

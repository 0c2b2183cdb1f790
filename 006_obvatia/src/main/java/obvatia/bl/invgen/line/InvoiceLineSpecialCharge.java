package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineSpecialCharge extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSpecialCharge() {
		super(4, 0);
	}
}

package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineResidentialRepair extends AbstractInvoiceLineGenerator {

	protected InvoiceLineResidentialRepair() {
		super(6, 0);
	}
}

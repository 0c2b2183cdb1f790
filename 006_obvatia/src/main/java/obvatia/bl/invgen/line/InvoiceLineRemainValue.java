package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRemainValue extends AbstractInvoiceLineGenerator {

	protected InvoiceLineRemainValue() {
		super(10, 0);
	}
}

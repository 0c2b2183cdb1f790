package obvatia.bl.invgen.line.rent;

import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentalChargeForLostGarments extends AbstractInvoiceLineGenerator {

	protected InvoiceLineRentalChargeForLostGarments() {
		super(1, 2);
	}
}

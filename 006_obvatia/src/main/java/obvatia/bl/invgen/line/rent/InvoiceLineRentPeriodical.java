package obvatia.bl.invgen.line.rent;

import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentPeriodical extends AbstractInvoiceLineRentGenerator {

	protected InvoiceLineRentPeriodical() {
		super(1, 0);
	}
}

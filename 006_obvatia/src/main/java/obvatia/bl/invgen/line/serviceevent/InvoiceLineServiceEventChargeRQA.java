/*
 * A prototype-scoped Spring service with no logic of its own; it only hands 1 and 3 to the base
 * generator's constructor.
 */
package obvatia.bl.invgen.line.serviceevent;

import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineServiceEventChargeRQA extends AbstractInvoiceLineGenerator {

	protected InvoiceLineServiceEventChargeRQA() {
		super(1, 3);
	}
}

/*
 * Line generator for line type 3, sub type 0, with all behavior inherited from the base class.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineExchange extends AbstractInvoiceLineGenerator {

	protected InvoiceLineExchange() {
		super(3, 0);
	}
}

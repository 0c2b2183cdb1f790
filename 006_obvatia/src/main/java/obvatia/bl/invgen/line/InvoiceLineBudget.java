/*
 * Line generator for line type 31, sub type 0; it defines nothing beyond its constructor.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineBudget extends AbstractInvoiceLineGenerator {

	protected InvoiceLineBudget() {
		super(31, 0);
	}
}

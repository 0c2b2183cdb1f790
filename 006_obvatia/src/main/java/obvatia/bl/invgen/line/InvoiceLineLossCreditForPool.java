/*
 * Line generator for line type 9, sub type 2; its generation is inherited from the base class.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLossCreditForPool extends AbstractInvoiceLineGenerator {

	protected InvoiceLineLossCreditForPool() {
		super(9, 2);
	}
}

/*
 * A prototype-scoped generator for line type 3, sub type 1; it shares its line type with sub type
 * 0.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineReplaceLoss extends AbstractInvoiceLineGenerator {

	protected InvoiceLineReplaceLoss() {
		super(3, 1);
	}
}

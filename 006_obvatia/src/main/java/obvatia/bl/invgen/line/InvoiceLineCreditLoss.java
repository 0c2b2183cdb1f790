/*
 * Line generator for line type 9, sub type 0, inheriting all generation from the base class.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineCreditLoss extends AbstractInvoiceLineGenerator {

	protected InvoiceLineCreditLoss() {
		super(9, 0);
	}
}

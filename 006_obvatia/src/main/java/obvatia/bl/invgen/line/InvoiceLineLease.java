/*
 * Line generator for line type 22, sub type 0; it inherits all generation logic.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLease extends AbstractInvoiceLineGenerator {

	protected InvoiceLineLease() {
		super(22, 0);
	}
}

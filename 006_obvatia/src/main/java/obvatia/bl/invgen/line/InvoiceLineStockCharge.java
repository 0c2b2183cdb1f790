/*
 * A prototype-scoped generator for line type 21, sub type 0; all of its behaviour is inherited.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineStockCharge extends AbstractInvoiceLineGenerator {

	protected InvoiceLineStockCharge() {
		super(21, 0);
	}
}

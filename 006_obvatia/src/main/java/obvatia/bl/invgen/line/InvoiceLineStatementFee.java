/*
 * A prototype-scoped generator for line type 20, sub type 0; all of its behaviour is inherited.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineStatementFee extends AbstractInvoiceLineGenerator {

	protected InvoiceLineStatementFee() {
		super(20, 0);
	}
}

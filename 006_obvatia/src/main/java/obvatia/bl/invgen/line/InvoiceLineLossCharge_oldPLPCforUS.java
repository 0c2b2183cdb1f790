/*
 * Line generator for line type 9, sub type 0, the same pair as the credit loss generator.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLossCharge_oldPLPCforUS extends AbstractInvoiceLineGenerator {

	protected InvoiceLineLossCharge_oldPLPCforUS() {
		super(9, 0);
	}
}

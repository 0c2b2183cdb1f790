/*
 * Line generator for line type 9, sub type 4, with no behavior of its own beyond the constructor.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_NonGarments extends AbstractInvoiceLineGenerator {

	protected InvoiceLineMerchandiseBuyoutCharge_NonGarments() {
		super(9, 4);
	}
}

/*
 * Line generator for line type 9, sub type 3, with no behavior of its own beyond the constructor.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_Garments extends AbstractInvoiceLineGenerator {

	protected InvoiceLineMerchandiseBuyoutCharge_Garments() {
		super(9, 3);
	}
}

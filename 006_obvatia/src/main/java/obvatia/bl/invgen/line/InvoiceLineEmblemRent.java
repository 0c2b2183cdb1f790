/*
 * Line generator for line type 34, sub type 2; everything else comes from the base class.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineEmblemRent extends AbstractInvoiceLineGenerator {

	protected InvoiceLineEmblemRent() {
		super(34, 2);
	}
}

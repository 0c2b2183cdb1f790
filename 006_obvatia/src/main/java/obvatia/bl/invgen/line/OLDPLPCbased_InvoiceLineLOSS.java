/*
 * Prototype-scoped Spring generator for invoice lines of line type 9, sub type 0; every behaviour
 * comes from the base generator.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class OLDPLPCbased_InvoiceLineLOSS extends AbstractInvoiceLineGenerator {

	protected OLDPLPCbased_InvoiceLineLOSS() {
		super(9, 0);
	}
}

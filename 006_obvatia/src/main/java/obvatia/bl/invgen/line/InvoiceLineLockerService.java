/*
 * Line generator for line type 25, sub type 1, relying fully on the inherited base behavior.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLockerService extends AbstractInvoiceLineGenerator {

	protected InvoiceLineLockerService() {
		super(25, 1);
	}
}

package obvatia.bl.invgen.line;

import obvatia.bl.MethodObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineTaxGenerator implements MethodObject {
}

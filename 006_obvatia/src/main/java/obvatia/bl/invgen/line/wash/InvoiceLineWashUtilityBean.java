package obvatia.bl.invgen.line.wash;

import obvatia.bl.MethodObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineWashUtilityBean implements MethodObject {
}

package obvatia.bl.invgen.costcenter;

import obvatia.bl.MethodObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CostCenterInvoiceLineProcess implements MethodObject {
}

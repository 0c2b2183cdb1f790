package obvatia.bl.invgen;

import obvatia.bl.MethodObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceUtilityBean implements MethodObject {
}

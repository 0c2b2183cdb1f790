package obvatia.bl.invgen.cust;

import obvatia.bl.MethodObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceUtillityBean implements MethodObject {
}

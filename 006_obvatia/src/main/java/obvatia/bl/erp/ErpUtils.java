package obvatia.bl.erp;

import obvatia.bl.MethodObject;
import org.springframework.stereotype.Service;

@Service
public class ErpUtils implements MethodObject {
}

package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import org.springframework.stereotype.Service;

@Service
public class ProcessCreditCardTransactionOrbital implements MethodObject {
}

package obvatia.bl.customer.containerbilling;

import org.springframework.stereotype.Service;

@Service
public class ContainerPricesProcessing {
}

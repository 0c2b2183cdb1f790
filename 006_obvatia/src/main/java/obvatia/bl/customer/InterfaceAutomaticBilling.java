package obvatia.bl.customer;

import org.springframework.stereotype.Service;

@Service
public class InterfaceAutomaticBilling {
}

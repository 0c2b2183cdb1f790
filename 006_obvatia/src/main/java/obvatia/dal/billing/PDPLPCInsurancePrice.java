package obvatia.dal.billing;

import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCInsurancePrice extends PersistenceDelegate<PLPCInsurancePrice> {
}

package obvatia.dal.customer;

import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCChargePercentage extends PersistenceDelegate<PLPCChargePercentage> {
}

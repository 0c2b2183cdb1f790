package obvatia.dal.customer.containerbilling;

import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerCharge extends PersistenceDelegate<ContainerCharge> {
}

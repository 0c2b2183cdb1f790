package obvatia.dal.customer.serviceevent;

import obvatia.bl.customer.serviceevent.ServiceEventCharge;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDServiceEventCharge extends PersistenceDelegate<ServiceEventCharge> {
}

package obvatia.dal.customer;

import obvatia.bl.customer.PhaseOutCPL;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPhaseOutCPL extends PersistenceDelegate<PhaseOutCPL> {
}

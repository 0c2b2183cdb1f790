package obvatia.dal.billing;

import obvatia.bl.billing.SoilTicket;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSoilTicket extends PersistenceDelegate<SoilTicket> {
}

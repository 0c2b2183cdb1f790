package obvatia.dal.billing;

import obvatia.bl.billing.SoilTicketLine;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSoilTicketLine extends PersistenceDelegate<SoilTicketLine> {
}

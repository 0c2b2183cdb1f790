package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteLine extends PersistenceDelegate<ClientDeliveryNoteLine> {
}

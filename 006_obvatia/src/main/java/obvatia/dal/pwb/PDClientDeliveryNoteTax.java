package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteTax;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteTax extends PersistenceDelegate<ClientDeliveryNoteTax> {
}
